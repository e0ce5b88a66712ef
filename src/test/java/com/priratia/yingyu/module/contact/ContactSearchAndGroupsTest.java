/*
 * Robolectric tests drive the contact module's screens against the server and chat service that
 * the TestSupport helpers reach. The first test covers friend search: a hit, no result, a query
 * cleared before its reply, and a failed request. The second covers the group chat list: member
 * counts filled in later, a rename broadcast, pull-to-refresh while offline, and a reused row. The
 * third covers the hot-topic list: it first shows a cached offline copy, then joins a topic or
 * fails to join one. Each test signs in first, builds the activity, acts on its views and waits on
 * a condition before it asserts.
 */
package com.priratia.yingyu.module.contact;

import static com.priratia.yingyu.TestSupport.*;
import static com.priratia.yingyu.module.contact.ContactListsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.bean.Venturecamp;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.contact.activity.ContactGroupChatActivity;
import com.priratia.yingyu.module.contact.activity.ContactHuaTiActivity;
import com.priratia.yingyu.module.contact.activity.SearchFriendActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Friend search, my chat groups and the hot topics. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchAndGroupsTest {
    /**
     * Robolectric's application, used as the context for sign-in, intents, broadcasts and the
     * cache.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The chat screen the activity opened last, checked for the group; returns its group id. */
    static String openedGroupChat(Activity a) {
        // getNextStartedActivity also removes the intent from the queue, so a later call in the
        // same test sees the start after this one, or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        // The default of 0 means a missing chatType extra fails this check just as a wrong value
        // does.
        assertEquals(2, i.getIntExtra("chatType", 0));
        return i.getStringExtra("groupId");
    }

    static void settle() {
        // The condition handed to idleUntil turns true only once 500 ms of wall-clock time have
        // passed, so late replies get that long to arrive before the test asserts.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void searchFriend() {
        signIn(app);
        // nanoTime modulo 100000 gives a suffix of at most five digits, so each run registers a
        // nickname unlikely to match an earlier user.
        User kay = user("Kay Q" + System.nanoTime() % 100000); // a space in the name
        Intent start = new Intent(app, SearchFriendActivity.class).putExtra("TYPE", "添加好友");
        SearchFriendActivity a = Robolectric.buildActivity(SearchFriendActivity.class, start).setup().get();
        ListView list = a.findViewById(R.id.search_chat_xlistview);
        type(a.getWindow().getDecorView(), kay.nickname);
        // Exactly one hit is expected because the suffix makes the nickname distinct.
        idleUntil(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(kay.id, opened(a).id);

        type(a.getWindow().getDecorView(), "无此人" + System.nanoTime());
        idleUntil(() -> "没有搜索到，请检查输入".equals(ShadowToast.getTextOfLatestToast()));

        // Typing the phone starts a search. Clearing the field straight away means its reply comes
        // back for a stale query and must not fill the list.
        type(a.getWindow().getDecorView(), kay.phone);
        type(a.getWindow().getDecorView(), ""); // cleared before the answer comes
        settle();
        assertEquals(0, list.getCount());

        // Inside offline the search request fails. The failure toast must appear, and afterwards
        // the loading view must be hidden again.
        offline(() -> {
            type(a.getWindow().getDecorView(), kay.nickname);
            idleUntil(() -> "搜索失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(View.GONE, a.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void groupChats() throws Exception {
        User me = signIn(app);
        User b = register(newPhone(), "pw");
        // Creates a group through the server with me as creator and b as a member; users%5B0%5D is
        // the URL-encoded parameter name users[0].
        String id = new JSONObject(call("group/createGroup?phone=" + me.phone + "&name=" + Uri.encode("团队一")
                + "&gdesc=d&users%5B0%5D.phone=" + b.phone)).getString("id");
        ContactGroupChatActivity a = Robolectric.buildActivity(ContactGroupChatActivity.class).setup().get();
        ListView list = a.findViewById(R.id.group_chat_xlistview);
        idleUntil(() -> list.getCount() == 3); // refresh header, the group, footer
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("团队一", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The member count is written into the row after it is built, so the test waits on this
        // same row view until it reads "(2)", for the two members.
        idleUntil(() -> "(2)".equals(((TextView) row.findViewById(R.id.message)).getText().toString()));

        // Renames the group through the chat SDK only; the broadcast has to make the screen reload
        // before position 1 shows the new name.
        EMGroupManager.getInstance().changeGroupName(id, "团队二");
        app.sendBroadcast(new Intent("com.update.group.info"));
        idleUntil(() -> "团队二".equals(((EMGroup) list.getItemAtPosition(1)).getGroupName()));
        list.performItemClick(null, 1, 0);
        assertEquals(id, openedGroupChat(a));

        offline(() -> {
            // pull returns the refresh spinner. With the network off, the spinner must hide and
            // the failure toast must show.
            View spinner = pull(list);
            idleUntil(() -> spinner.getVisibility() == View.GONE && "获取群聊失败".equals(ShadowToast.getTextOfLatestToast()));
        });

        // Adds a second group that b created with me in it. After the broadcast the list holds
        // header, two groups and footer, which makes 4.
        createGroup(b, "T3", me);
        app.sendBroadcast(new Intent("com.update.group.info"));
        idleUntil(() -> list.getCount() == 4);
        // The group at position 2 is dissolved on the server while the screen still lists it.
        chat("group/dissolve", "id=" + ((EMGroup) list.getItemAtPosition(2)).getGroupId()); // by its owner, meanwhile
        // Building position 1's row and then rebinding that same view to position 2 mimics a
        // recycled row. The first group's count arrives late and must not land in the reused view,
        // so the message stays empty.
        View reused = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(2, reused, list); // scrolled on before the first group's count came
        settle();
        assertEquals("", ((TextView) reused.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void hotTopics() throws Exception {
        User me = signIn(app);
        // Seeds the cached offline topic list so the adapter has a row before any server reply.
        // The memory cache is cleared so the icon check below passes only if this screen loads the
        // icon.
        ACache.get(app).put("OFFLINE_HOT_CHAT", "[{\"name\":\"旧话题\",\"pic\":\"/files/seed/banner.png\"}]");
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().clearMemoryCache();
        // Only create() runs here, so the saved row and its icon can be checked before start,
        // resume and visible run on the same controller.
        ActivityController<ContactHuaTiActivity> c = Robolectric.buildActivity(ContactHuaTiActivity.class).create();
        ListView list = c.get().findViewById(R.id.listview_hot_chat);
        View saved = list.getAdapter().getView(0, null, list); // the saved list, before the server answers
        // The icon URL is the server base followed by the relative pic path stored in the cached
        // entry.
        String icon = RequestPath.IP + "/files/seed/banner.png";
        idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(icon, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        ContactHuaTiActivity a = c.start().resume().visible().get();
        // Two topics from the server replace the single saved entry; the first keeps a relative
        // pic path.
        idleUntil(() -> list.getCount() == 2);
        Venturecamp topic = (Venturecamp) list.getItemAtPosition(0);
        assertEquals("融资经验交流", topic.getName());
        assertEquals("/files/seed/placeholder.png", topic.getPic());

        list.performItemClick(null, 0, 0);
        // Joining goes through the network first, so the chat screen starts later and the test
        // waits for the intent.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(topic.getId(), openedGroupChat(a));
        // Asks the server for the group's members, so the join is checked on the server and not
        // just on screen.
        assertTrue(EMGroupManager.getInstance().getGroupFromServer(topic.getId()).getMembers().contains(me.phone));

        EMChatManager.getInstance().logout(); // no chat connection
        list.performItemClick(null, 1, 0);
        idleUntil(() -> "进入热门话题失败，尝试重新进入".equals(ShadowToast.getTextOfLatestToast()));
        // When joining fails, no screen may start at all.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
