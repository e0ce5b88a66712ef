/*
 * Tests group features against the test server and chat service. These cover group creation from
 * followed users with the letter index, and the group info screen seen as owner and as member:
 * member grid, mute, pin, dissolve or leave, clear history and rename. They also cover adding
 * users through AddGroupUserActivity, the paged notice list in PushActivity, and failures while
 * offline. Shared helpers seed users and follows over the server API. openTabAfter starts
 * MainActivity before a group message arrives, so the message adds a conversation live. info opens
 * the group screen and waits for its member count to load.
 */
package com.priratia.yingyu.module.yingyu.activity;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.easemob.chat.EMChatManager;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.service.WebViewActivity;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.util.ACache;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a group, its info screen and adding members, and the notice list, against the server and chat service. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ListView conversations;

    @After
    public void close() {
        // The null check is needed because only some tests start MainActivity, through
        // openTabAfter.
        if (main != null) main.pause().stop().destroy();
    }

    private static User other(String nickname) {
        User u = register(newPhone(), "pw");
        call("user/update/?id=" + u.id + "&nickname=" + nickname);
        return u;
    }

    /**
     * Makes a follow b through addFocus, with a as the owner.
     */
    private static void follow(User a, User b) {
        call("user/addFocus?ownerid=" + a.id + "&refid=" + b.id);
    }

    /** The tab, with the conversations of a group the user has just heard from. */
    private void openTabAfter(String from, String gid) {
        // MainActivity must be running before chatSend, so that the tab receives the group message
        // live. A count of 4 is the three non-conversation positions plus that one conversation.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        conversations = (ListView) Yingyu_Fragment.activityInstance.getView().findViewById(R.id.yingyu_xlistview);
        chatSend(from, gid, true, "hi team");
        idleUntil(() -> conversations.getAdapter().getCount() == 4);
    }

    /**
     * Conversation row i sits at adapter position i + 2, after the list's two leading positions.
     */
    private String row(int i) {
        return ((TextView) conversations.getAdapter().getView(i + 2, null, conversations).findViewById(R.id.name)).getText().toString();
    }

    private GroupChatOtherInfoActivity info(String gid) {
        GroupChatOtherInfoActivity a = Robolectric.buildActivity(GroupChatOtherInfoActivity.class, new Intent(app,
                GroupChatOtherInfoActivity.class).putExtra("GROUP_ID", gid).putExtra("GROUP_Name", "Team")).setup().get();
        // The group-count label gains its prefix only once the members have loaded, so callers can
        // read the grid right away.
        idleUntil(() -> text(a, R.id.group_num).startsWith("全部成员("));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Grid cells list the members in order and are followed by the add cell. With two members the
     * add cell is at index 2, which is why addThroughTheCell taps cell 2.
     */
    private static String cell(Activity a, int i) {
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.noScrollgridview);
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.group_info_name)).getText().toString();
    }

    private static void tapCell(Activity a, int i) {
        ((AdapterView<?>) a.findViewById(R.id.noScrollgridview)).performItemClick(null, i, 0);
    }

    /**
     * Presses the positive button of the most recent custom dialog, the confirm step shared by
     * clear, dissolve and leave.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    }

    private static String name(ListView l, int i) {
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.create_group_name)).getText().toString();
    }

    private static void pick(ListView l, int i) {
        // Hands the listener a freshly built row view, and uses i as both position and id.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    private static void touch(View v, float y) {
        // A single ACTION_DOWN at x = 1 and the given y, which is all the letter index needs to
        // pick a letter.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
    }

    /** Picks the one user the add screen lists, submits, and hands its result back. */
    private void addThroughTheCell(GroupChatOtherInfoActivity a, String gid, String expected) {
        // The add screen must be started for a result, with the group id in GINFO. It lists one
        // followed user: in the owner test both Mia and Zoe are followed, yet only Zoe appears, so
        // existing members are left out.
        tapCell(a, 2);
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(gid, add.getStringExtra("GINFO"));
        AddGroupUserActivity adder = Robolectric.buildActivity(AddGroupUserActivity.class, add).setup().get();
        ListView l = (ListView) adder.findViewById(R.id.create_group_list);
        idleUntil(() -> l.getAdapter() != null);
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(expected, name(l, 0));
        pick(l, 0);
        adder.findViewById(R.id.create_submit).performClick();
        // Submitting adds the picked user on the server and finishes with RESULT_OK.
        idleUntil(adder::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
        // Robolectric does not route results between separately built activities, so the result is
        // fed back by hand to make the info screen reload.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
    }

    @Test
    public void createsAGroupOfThePickedFollowedUsersAndOpensItsChat() {
        User me = signIn(app);
        User amy = other("Amy"), bob = other("Bob");
        follow(me, bob);
        follow(me, amy);
        // Bob is followed before Amy, but Amy is listed first, so the list is ordered by name
        // rather than by follow order. Twelve extra users make the list long enough to scroll.
        for (int i = 0; i < 12; i++) follow(me, other("Cy" + i));
        ActivityController<CreateGroupChatActivity> c = Robolectric.buildActivity(CreateGroupChatActivity.class).create();
        CreateGroupChatActivity a = c.get();
        View letters = a.findViewById(R.id.right_letter);
        // Only create() has run, so the index is touched before the list is loaded. This must
        // neither crash nor jump.
        touch(letters, 0); // the side index before the list has come
        c.start().resume().visible();
        ListView l = (ListView) a.findViewById(R.id.create_group_list);
        idleUntil(() -> l.getAdapter() != null);
        assertEquals("Amy", name(l, 0));
        assertEquals("Bob", name(l, 1));
        // With 27 equal slots on the index, y at 1.5 slots lands in the second slot, which must
        // show B in the centre dialog.
        touch(letters, letters.getHeight() * 1.5f / 27);
        assertEquals("B", text(a, R.id.dialog));
        // The scroll to the chosen letter is posted to the main looper, so the looper is idled
        // before checking that Bob is the first visible row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, l.getFirstVisiblePosition());

        // Only Bob is picked, so the server group must contain the creator and Bob but not Amy.
        pick(l, 1);
        a.findViewById(R.id.create_submit).performClick();
        idleUntil(a::isFinishing);
        assertEquals("群聊创建成功", ShadowToast.getTextOfLatestToast());
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Group chats are opened with chatType 2 here, the same value the tests use when building
        // a group ChatActivity directly.
        assertEquals(2, chat.getIntExtra("chatType", 0));
        String group = chat("group", "id=" + chat.getStringExtra("groupId"));
        // The group name checked here starts with the creator's phone; the nickname test below
        // checks the nickname form.
        assertTrue(group.contains(me.phone + "的群聊") && group.contains(bob.phone) && !group.contains(amy.phone));
    }

    @Test
    public void ownerSeesMembersMutesPinsAndDissolves() {
        User me = signIn(app);
        User mia = other("Mia"), tom = other("Tom");
        // Enables new-message notifications, so the notification count below shows what the mute
        // blocks.
        com.priratia.yingyu.util.ShareUtils.putSharePre(app, "RECEIVER_NEW_MESSAGE", true);
        String gid = createGroup(me, "Team", mia);
        openTabAfter(mia.phone, gid);
        GroupChatOtherInfoActivity a = info(gid);
        // As owner, the exit button carries the dissolve label, and the member cells follow once
        // nicknames load.
        assertEquals("全部成员(2)", text(a, R.id.group_num));
        assertEquals("Team", text(a, R.id.group_name));
        assertEquals("解散群组", text(a, R.id.exit_group));
        idleUntil(() -> "Mia".equals(cell(a, 1)));

        // message_clue_slide mutes the group and message_first_slide pins it. The checks below
        // read the mute as no new notification and the pin as Team staying above a newer direct
        // message.
        a.findViewById(R.id.message_clue_slide).performClick();
        a.findViewById(R.id.message_first_slide).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size()); // "hi team" before the mute
        nm.cancelAll();
        chatSend(mia.phone, gid, true, "muted");
        // Waiting on position 2, conversation row 0, shows the muted message did arrive even
        // though nothing was notified.
        idleUntil(() -> "muted".equals(((TextView) conversations.getAdapter().getView(2, null, conversations)
                .findViewById(R.id.message)).getText().toString()));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        chatSend(tom.phone, me.phone, false, "newer");
        idleUntil(() -> conversations.getAdapter().getCount() == 5);
        assertEquals("Team", row(0));
        // Tom's row first shows no name; the wait covers the one-time nickname lookup from the
        // server.
        idleUntil(() -> "Tom".equals(row(1))); // the name comes from the server once

        // A group chat is opened before dissolving, so the test can check that dissolving also
        // finishes that chat screen.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chatType", 2).putExtra("groupId", gid)).setup();
        a.findViewById(R.id.exit_group).performClick();
        confirm();
        idleUntil(() -> a.isFinishing() && chat.get().isFinishing());
        chat.pause().stop().destroy();
        // After the dissolve, the server has no groups left for Mia, and the group's conversation
        // leaves the tab, so the count drops from 5 to 4.
        assertEquals("[]", chat("groups", "user=" + mia.phone));
        idleUntil(() -> conversations.getAdapter().getCount() == 4);
        assertEquals("Tom", row(0));
    }

    @Test
    public void ownerAddsFollowedUsersClearsHistoryAndRenames() {
        User me = signIn(app);
        User mia = other("Mia"), zoe = other("Zoe");
        follow(me, mia);
        follow(me, zoe);
        String gid = createGroup(me, "Team", mia);
        openTabAfter(mia.phone, gid);
        // This row view is kept and passed back as convertView after the clear. That shows a
        // recycled row also loses its message and time text.
        View row = conversations.getAdapter().getView(2, null, conversations);
        GroupChatOtherInfoActivity a = info(gid);
        addThroughTheCell(a, gid, "Zoe");
        assertTrue(chat("group", "id=" + gid).contains(zoe.phone));
        idleUntil(() -> "全部成员(3)".equals(text(a, R.id.group_num)));

        a.findViewById(R.id.clear_group_chat).performClick();
        confirm();
        // Clearing removes every local message of the group and finishes the info screen. That is
        // why the rename step reopens the screen through info.
        assertTrue(EMChatManager.getInstance().getAllConversations().get(gid).getAllMessages().isEmpty());
        assertTrue(a.isFinishing());
        row = conversations.getAdapter().getView(2, row, conversations);
        assertEquals("", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.time)).getText().toString());

        GroupChatOtherInfoActivity b = info(gid);
        b.findViewById(R.id.update_group_name).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.alert_edittext)).setText("Renamed");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(b::isFinishing);
        assertTrue(chat("group", "id=" + gid).contains("Renamed"));
    }

    @Test
    public void memberIsRefusedRenameOpensProfilesInvitesAndLeaves() {
        User me = signIn(app);
        User olga = other("Olga"), zoe = other("Zoe");
        follow(me, zoe);
        // Olga creates the group, so the signed-in user is a plain member and gets the leave label
        // and the refused-rename toast.
        String gid = createGroup(olga, "Team", me);
        openTabAfter(olga.phone, gid);
        GroupChatOtherInfoActivity a = info(gid);
        assertEquals("退出群组", text(a, R.id.exit_group));
        a.findViewById(R.id.update_group_name).performClick();
        assertEquals("只有群主可以修改群昵称", ShadowToast.getTextOfLatestToast());

        // Cell 0 is the owner, Olga. Her profile is started after a lookup, hence the wait, and it
        // receives her User under ADDFRIENDS.
        tapCell(a, 0);
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonalOtherInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(olga.phone, ((User) profile.getSerializableExtra("ADDFRIENDS")).phone);

        // A plain member can also add a followed user through the add cell.
        addThroughTheCell(a, gid, "Zoe");
        assertTrue(chat("group", "id=" + gid).contains(zoe.phone));

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chatType", 2).putExtra("groupId", gid)).setup();
        a.findViewById(R.id.exit_group).performClick();
        confirm();
        idleUntil(() -> chat.get().isFinishing());
        chat.pause().stop().destroy();
        // Leaving removes only the user's own phone from the server group and finishes the open
        // group chat. The tab is left with just its three non-conversation positions.
        assertFalse(chat("group", "id=" + gid).contains(me.phone));
        idleUntil(() -> conversations.getAdapter().getCount() == 3);
    }

    @Test
    public void noticesPageAndOpenTheirLinks() {
        signIn(app);
        PushActivity a = Robolectric.buildActivity(PushActivity.class).setup().get();
        ListView l = (ListView) a.findViewById(R.id.push_list);
        // A count of 4 is two notices between the header at position 0 and the footer at position
        // 3, so position 1 holds the newest notice.
        idleUntil(() -> l.getAdapter().getCount() == 4);
        View newest = l.getAdapter().getView(1, null, l);
        assertEquals("第二期创业营报名开始。", ((TextView) newest.findViewById(R.id.tv_chatcontent)).getText().toString());
        // A load-more call moves the page counter from 1 to 2.
        a.onLoadMore();
        assertEquals(2, a.page);

        // Tapping a notice's root view opens WebViewActivity with the notice's link in the url
        // extra.
        l.getAdapter().getView(2, null, l).findViewById(R.id.push_root).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/notice/1", web.getStringExtra("url"));
    }

    @Test
    public void aNicknameWithASpaceAndAPlusNamesTheGroup() {
        User me = signIn(app);
        // A nickname with a space and a plus is stored as the cached user. The server's group name
        // must keep both characters as they are.
        me.nickname = "Al+Li Wu";
        ACache.get(app).put("USER_INFO_ACACHE", me);
        follow(me, other("Bob"));
        CreateGroupChatActivity a = Robolectric.buildActivity(CreateGroupChatActivity.class).setup().get();
        ListView l = (ListView) a.findViewById(R.id.create_group_list);
        idleUntil(() -> l.getAdapter() != null);
        pick(l, 0);
        a.findViewById(R.id.create_submit).performClick();
        idleUntil(a::isFinishing);
        assertTrue(chat("group", "id=" + shadowOf(a).getNextStartedActivity().getStringExtra("groupId")).contains("Al+Li Wu的群聊"));
    }

    @Test
    public void submitOnTheAddListReopenedWithoutAGroupFails() {
        signIn(app);
        // The Intent has no GINFO, so the add screen has no group to add to, and submit must
        // report failure.
        AddGroupUserActivity a = Robolectric.buildActivity(AddGroupUserActivity.class,
                new Intent(app, AddGroupUserActivity.class)).setup().get(); // as a failed add reopens it
        a.findViewById(R.id.create_submit).performClick();
        assertEquals("添加失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupThatFailsToLoadClosesTheSpinnerAndExitStillAsks() {
        signIn(app);
        offline(() -> {
            GroupChatOtherInfoActivity a = Robolectric.buildActivity(GroupChatOtherInfoActivity.class, new Intent(app,
                    GroupChatOtherInfoActivity.class).putExtra("GROUP_ID", "1").putExtra("GROUP_Name", "Team")).setup().get();
            // The latest dialog right after setup is the loading spinner. It must close even
            // though the load fails offline.
            Dialog spinner = ShadowDialog.getLatestDialog();
            idleUntil(() -> !spinner.isShowing());
            a.findViewById(R.id.exit_group).performClick();
            // Exit must still ask for confirmation even though the group never loaded.
            assertEquals("点击确认退出群聊", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString());
        });
    }

    @Test
    public void aLoadMoreThatFailedAsksForTheSamePageAgain() {
        signIn(app);
        PushActivity a = Robolectric.buildActivity(PushActivity.class).setup().get();
        ListView l = (ListView) a.findViewById(R.id.push_list);
        idleUntil(() -> l.getAdapter().getCount() == 4);
        // Position 3 is the load-more footer, and its progress bar shows while a page is being
        // fetched.
        View more = l.getAdapter().getView(3, null, l), spinner = more.findViewById(R.id.xlistview_footer_progressbar);
        offline(() -> {
            more.performClick();
            // The bar hides once the offline request has failed, so the failed attempt is
            // complete.
            idleUntil(() -> spinner.getVisibility() == View.GONE);
        });
        more.performClick();
        // The page counter is 2 after the second click: the failed attempt did not move it on, and
        // the retry asked for page 2 again rather than page 3.
        assertEquals(2, a.page);
    }
}
