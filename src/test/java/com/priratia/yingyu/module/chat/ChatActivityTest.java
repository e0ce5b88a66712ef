/*
 * Drives ChatActivity with Robolectric against the server reached through TestSupport. The other
 * party's messages go in through chatSend or chatSendFile, and what the app sent is read back by
 * logging in as that party. Each test builds only the activities it needs into main and chat,
 * waits with idleUntil for the asynchronous loads, then asserts on list rows, badges and started
 * intents.
 */
package com.priratia.yingyu.module.chat;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.chat.activity.ShowNormalFileActivity;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.module.yingyu.activity.GroupChatOtherInfoActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chats with another user and in a group; the other side is played through the chat service. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each controller is null unless this test built it.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<ChatActivity> chat;

    @After
    public void close() {
        // Chat is torn down before main, the reverse of the order they are opened in; the null
        // checks cover tests that never build one of them.
        if (chat != null) chat.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** The texts of the other user's conversation with id, as the chat service holds it. */
    static String conversationOf(User other, String id) {
        // Logs in as the other user and scans the returned conversations for the matching id,
        // which is my phone in a one-to-one chat and the group id in a group.
        JsonObject login = JsonParser.parseString(chat("login", "user=" + other.phone + "&pwd=pw")).getAsJsonObject();
        for (JsonElement c : login.getAsJsonArray("conversations"))
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.toString();
        // An empty result makes every contains check false, so idleUntil keeps waiting until the
        // conversation shows up.
        return "";
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private ListView messages() {
        return (ListView) chat.get().findViewById(R.id.chat_list);
    }

    private String lastText() {
        ListView l = messages();
        // Renders the row at the last adapter position, count minus one, and reads its content
        // text, so it gives the newest message.
        return ((TextView) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).findViewById(R.id.chat_row_content)).getText().toString();
    }

    private void send(String text) {
        ((EditText) chat.get().findViewById(R.id.chat_input)).setText(text);
        chat.get().findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void textsGoBothWaysNotifyAndOpeningMarksRead() {
        User me = signIn(app);
        // The RECEIVER_NEW_MESSAGE preference is turned on before any message arrives; the test
        // then expects exactly one notification.
        com.priratia.yingyu.util.ShareUtils.putSharePre(app, "RECEIVER_NEW_MESSAGE", true);
        User other = register(newPhone(), "pw");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        chatSend(other.phone, me.phone, false, "hello");
        ListView list = (ListView) Yingyu_Fragment.activityInstance.getView().findViewById(R.id.yingyu_xlistview);
        // The conversation tab fills asynchronously; four rows plus one notification mean the
        // incoming "hello" has been handled.
        idleUntil(() -> notifications() == 1 && list.getAdapter().getCount() == 4);
        list.performItemClick(null, 2, 0);
        // The click only records the intent it started; building ChatActivity from that intent is
        // what actually opens the chat.
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertEquals(other.phone, ((TextView) chat.get().findViewById(R.id.chat_title)).getText().toString());
        assertEquals("hello", lastText());
        // Opening the chat hides the unread badge on the conversation row it was opened from.
        assertEquals(android.view.View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.unread_msg_number).getVisibility());

        send("fine");
        idleUntil(() -> conversationOf(other, me.phone).contains("fine"));
        // My reply counts as one unread message on the other user's side.
        assertTrue(conversationOf(other, me.phone).contains("\"unread\":1"));

        chatSend(other.phone, me.phone, false, "again");
        idleUntil(() -> "again".equals(lastText()));
        // Three rows, hello, fine and again, so the open chat appends the incoming message once.
        assertEquals(3, messages().getAdapter().getCount());
    }

    @Test
    public void groupTextReachesTheMembersAndTheInfoClearsTheChat() {
        User me = signIn(app);
        User member = register(newPhone(), "pw");
        String gid = createGroup(me, "Team", member);
        // chatType 2 with a groupId opens a group chat; the group's name is not in the intent and
        // arrives later, so the test waits for "Team" in the title.
        chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chatType", 2).putExtra("groupId", gid)).setup();
        TextView title = (TextView) chat.get().findViewById(R.id.chat_title);
        idleUntil(() -> "Team".equals(title.getText().toString()));

        send("hi all");
        idleUntil(() -> conversationOf(member, gid).contains("hi all"));

        chat.get().findViewById(R.id.chat_group_info).performClick();
        // The info screen gets the group's id and name through the GROUP_ID and GROUP_Name extras.
        Intent info = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(GroupChatOtherInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(gid, info.getStringExtra("GROUP_ID"));
        assertEquals("Team", info.getStringExtra("GROUP_Name"));

        // Pausing the chat while the info screen runs and resuming it afterwards stands for
        // leaving and coming back; the empty list is checked only after resume.
        chat.pause();
        GroupChatOtherInfoActivity a = Robolectric.buildActivity(GroupChatOtherInfoActivity.class, info).setup().get();
        a.findViewById(R.id.clear_group_chat).performClick();
        // The clear is confirmed through the positive button of the custom dialog shown last.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        chat.resume();
        assertEquals(0, messages().getAdapter().getCount());
    }

    @Test
    public void aFileMessageIsDownloadedAndOpened() throws Exception {
        User me = signIn(app);
        User other = register(newPhone(), "pw");
        chatSendFile(other.phone, me.phone, "plan.txt", "the plan");
        chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("userId", other.phone).putExtra("userName", other.phone)).setup();
        idleUntil(() -> messages().getAdapter().getCount() == 1);
        // A file message shows the text [文件] in place of its content.
        assertEquals("[文件]", lastText());

        messages().performItemClick(null, 0, 0);
        Intent show = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(ShowNormalFileActivity.class.getName(), show.getComponent().getClassName());
        ShowNormalFileActivity file = Robolectric.buildActivity(ShowNormalFileActivity.class, show).setup().get();
        // The file screen finishes once it has handed the file on; the ACTION_VIEW intent it
        // started points at a local file whose bytes must equal what was sent.
        idleUntil(() -> file.isFinishing());
        Intent view = shadowOf(file).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("the plan", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }
}
