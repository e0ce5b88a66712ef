package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.exceptions.EaseMobException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the chat SDK's EMGroupManager. Groups live in the chat service (made by the REST call
 * group/createGroup); this keeps the local copies: those of the login, of getGroupsFromServer and of
 * createOrUpdateLocalGroup. The *FromServer and changing calls ask the service on the calling thread.
 */
public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();
    private static final Type GROUPS = new TypeToken<List<EMGroup>>() {
    }.getType();

    private final Map<String, EMGroup> groups = new ConcurrentHashMap<String, EMGroup>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    void setGroups(List<EMGroup> list) {
        groups.clear();
        for (EMGroup group : list) {
            groups.put(group.groupId, group);
        }
    }

    /** The login has already loaded the user's groups. */
    public void loadAllGroups() {
    }

    /** The local copy, or null. */
    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public List<EMGroup> getGroupsFromServer() throws EaseMobException {
        List<EMGroup> list = ChatHttp.GSON.fromJson(ChatHttp.post("groups", "user", me()), GROUPS);
        setGroups(list);
        return list;
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        return ChatHttp.GSON.fromJson(ChatHttp.post("group", "id", groupId), EMGroup.class);
    }

    public void createOrUpdateLocalGroup(EMGroup group) {
        groups.put(group.groupId, group);
    }

    public void changeGroupName(String groupId, String groupName) throws EaseMobException {
        update(ChatHttp.post("group/rename", "id", groupId, "name", groupName));
    }

    public void addUsersToGroup(String groupId, String[] members) throws EaseMobException {
        update(ChatHttp.post("group/add", "id", groupId, "members", TextUtils.join(",", members)));
    }

    public void inviteUser(String groupId, String[] members, String reason) throws EaseMobException {
        addUsersToGroup(groupId, members);
    }

    public void joinGroup(String groupId) throws EaseMobException {
        if (me() == null) throw new EaseMobException("not logged in");
        update(ChatHttp.post("group/join", "id", groupId, "user", me()));
    }

    public void exitFromGroup(String groupId) throws EaseMobException {
        ChatHttp.post("group/exit", "id", groupId, "user", me());
        leave(groupId);
    }

    /** The owner dissolves the group. */
    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        ChatHttp.post("group/dissolve", "id", groupId);
        leave(groupId);
    }

    private void update(String groupJson) {
        createOrUpdateLocalGroup(ChatHttp.GSON.fromJson(groupJson, EMGroup.class));
    }

    private void leave(String groupId) {
        groups.remove(groupId);
        EMChatManager.getInstance().deleteConversation(groupId, true);
    }

    private static String me() {
        return EMChatManager.getInstance().currentUser;
    }
}
