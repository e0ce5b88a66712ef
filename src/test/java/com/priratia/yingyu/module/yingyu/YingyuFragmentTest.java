/*
 * Tests the conversations tab inside MainActivity. Before each test, the signed-in user hears once
 * from a new user Alice and then once from Bob through chatSend. MainActivity is then started, and
 * setup waits until the fragment's conversationList holds both, with the newest, Bob, on top.
 * Tests read rows through text, which skips the list's two leading positions, and drive long-press
 * menus, search, refresh, offline name lookups and the title popup. All state sits in fields
 * refilled by @Before and released by @After.
 */
package com.priratia.yingyu.module.yingyu;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.contact.activity.SearchFriendActivity;
import com.priratia.yingyu.module.yingyu.activity.CreateGroupChatActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.ShareUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The conversations tab, hosted by MainActivity, with other users played through the chat service. */
@RunWith(RobolectricTestRunner.class)
public class YingyuFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private Yingyu_Fragment f;
    private ListView list;
    private User me, alice, bob;

    @Before
    public void signInAndHearFromTwo() throws Exception {
        me = signIn(app);
        alice = other("Alice");
        bob = other("Bob");
        chatSend(alice.phone, me.phone, false, "one");
        // The short sleep gives Bob's message a later timestamp than Alice's, which the
        // newest-first order in every test relies on.
        Thread.sleep(5);
        chatSend(bob.phone, me.phone, false, "two");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Reads the fragment from the static activityInstance that Yingyu_Fragment exposes, rather
        // than from the fragment manager.
        f = Yingyu_Fragment.activityInstance;
        list = (ListView) f.getView().findViewById(R.id.yingyu_xlistview);
        // The wait covers the names as well as the count, because nicknames arrive by a separate
        // lookup after the conversations appear.
        idleUntil(() -> f.conversationList.size() == 2 && "Alice".equals(text(1, R.id.name)) && "Bob".equals(text(0, R.id.name)));
    }

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    /**
     * Registers a fresh phone with password pw, then sets the nickname on the server. The returned
     * User is the one register gave back.
     */
    static User other(String nickname) {
        User u = register(newPhone(), "pw");
        call("user/update/?id=" + u.id + "&nickname=" + nickname);
        return u;
    }

    /**
     * Conversation row N is adapter position N + 2, because the list has two leading positions. A
     * view that is not VISIBLE reads as an empty string, so a hidden unread badge compares equal
     * to "".
     */
    private String text(int row, int id) {
        View v = list.getAdapter().getView(row + 2, null, list);
        TextView t = (TextView) v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void listsNewestFirstWithCachedNamesFollowsNewMessagesOpensTheChatAndPins() {
        assertEquals("Bob", text(0, R.id.name));
        assertEquals("two", text(0, R.id.message));
        assertEquals("1", text(0, R.id.unread_msg_number));
        assertFalse(text(0, R.id.time).isEmpty());
        assertEquals("one", text(1, R.id.message));
        // The nickname is cached in ACache under the user's phone, which is the key the offline
        // test later clears.
        assertEquals("Alice", ((User) ACache.get(app).getAsObject(alice.phone)).nickname);

        // Alice's newer message must lift her above Bob and raise her unread count from 1 to 2.
        chatSend(alice.phone, me.phone, false, "three");
        idleUntil(() -> "three".equals(text(0, R.id.message)));
        assertEquals("Alice", text(0, R.id.name));
        assertEquals("2", text(0, R.id.unread_msg_number));

        // Position 2 is conversation row 0, which is Alice at this point. The chat Intent carries
        // her phone as userId and her nickname as userName.
        list.performItemClick(null, 2, 0);
        Intent chat = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(alice.phone, chat.getStringExtra("userId"));
        assertEquals("Alice", chat.getStringExtra("userName"));

        // Position 3 is row 1 (Bob). Pinning him puts him on top even though Alice's message is
        // newer, and the next click on position 2 opens his chat.
        longPress(3);
        f.builder.findViewById(R.id.top_chat).performClick();
        assertEquals("Bob", text(0, R.id.name));
        list.performItemClick(null, 2, 0);
        assertEquals(bob.phone, shadowOf(main.get()).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void longPressDuringASearchActsOnTheRowShownAndPullKeepsThePin() {
        search().setText("Alice");
        // The adapter count minus its three non-conversation positions gives the number of rows
        // left by the filter. Here that is 1, just Alice.
        assertEquals(1, list.getAdapter().getCount() - 3);
        // Under the filter, position 2 is Alice, although it held Bob unfiltered. The menu must
        // act on the row shown, since longPress passes no view, only the position.
        longPress(2);
        f.builder.findViewById(R.id.mark_chat).performClick();
        // Marking the chat read hides the badge, which text reports as empty.
        assertEquals("", text(0, R.id.unread_msg_number));
        longPress(2);
        // The pin item still shows its unpinned label, so the filtered long-press is read as Alice
        // not yet pinned. Pinning her stores her phone under CHAT_FIRST_POS.
        assertEquals("置顶该聊天", ((TextView) f.builder.findViewById(R.id.top_chat)).getText().toString());
        f.builder.findViewById(R.id.top_chat).performClick();
        assertEquals(alice.phone, ShareUtils.getSharePreStr(app, "CHAT_FIRST_POS"));

        search().setText("");
        // After the filter is cleared, a pull must keep Alice pinned on top and leave Bob's unread
        // count at 1.
        f.onRefresh();
        assertEquals("Alice", text(0, R.id.name));
        assertEquals("1", text(1, R.id.unread_msg_number));

        // Position 3 is Bob here. Deleting his conversation leaves only Alice in conversationList.
        longPress(3);
        f.builder.findViewById(R.id.delete_chat).performClick();
        assertEquals(1, f.conversationList.size());
        assertEquals("Alice", text(0, R.id.name));
    }

    @Test
    public void aNameLookupThatFailedOfflineIsMadeAgainOnTheNextPull() {
        ACache.get(app).put(alice.phone, (String) null); // not cached
        // The refresh runs with the network down, and the wait ends on the logged lookup failure,
        // so the failed attempt has fully happened.
        offline(() -> {
            f.onRefresh();
            idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("获取本地用户失败")));
        });
        // Back online, the same pull must ask for the name again and store Alice in ACache. A
        // failed lookup must therefore not be remembered as done.
        f.onRefresh();
        idleUntil(() -> ACache.get(app).getAsObject(alice.phone) != null);
    }

    private android.widget.EditText search() {
        return ((com.priratia.yingyu.customview.SearchButton) f.getView().findViewById(R.id.SearchButton)).search_content;
    }

    /**
     * Calls the listener directly with a null view, as a long-press at that adapter position
     * would.
     */
    private void longPress(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void titleMenuOpensGroupCreationAndFriendSearch() {
        // The popup's first entry starts group creation. The menu is opened again from the title
        // button before its second entry is tapped.
        f.getView().findViewById(R.id.yingyu_head_right_btn).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        ((android.view.ViewGroup) menu.findViewById(R.id.title_popup_list)).getChildAt(0).performClick();
        assertEquals(CreateGroupChatActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        f.getView().findViewById(R.id.yingyu_head_right_btn).performClick();
        menu = shadowOf(app).getLatestPopupWindow().getContentView();
        ((android.view.ViewGroup) menu.findViewById(R.id.title_popup_list)).getChildAt(1).performClick();
        Intent search = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), search.getComponent().getClassName());
        // Friend search is opened with a TYPE extra that names the mode.
        assertEquals("添加好友", search.getStringExtra("TYPE"));
    }
}
