package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the chat SDK's EMGroup: a chat group as the chat service holds it (members are chat user names, owner among them). */
public class EMGroup {
    String groupId;
    String groupName;
    String description;
    String owner;
    List<String> members = new ArrayList<String>();

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }
}
