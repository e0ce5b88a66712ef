/*
 * Exercises three screens with Robolectric against the server: the notice list opened from the
 * conversation tab's header, the group info screen, and the add-members screen. Helpers read
 * private fields by reflection, so a test can change the server's seed data and call a refresh
 * listener directly. Each test waits with idleUntil for the asynchronous loads before asserting.
 */
package com.priratia.yingyu.module.chat.activity;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.widget.SwipeRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.Notice;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.util.ACache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The notices opened from the conversations tab, and the group info and add-members pair nothing reaches. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared by that exact class.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an AssertionError instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    private static JsonObject seed() {
        // Returns the server's seed object itself, so changes made to it change what the server
        // answers afterwards, as the added notice shows.
        return (JsonObject) field(server(), "seed");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void noticesFromTheHeaderShowTheCacheThenTheServersAndTheNewestInTheHeader() {
        signIn(app);
        // The cached notice is stored before MainActivity starts, so the notice screen has it to
        // show before any answer arrives.
        ACache.get(app).put("OFFLINE_PUSH", "[{\"content\":\"离线公告\",\"createtime\":\"2016-01-01 08:00:00\"}]");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView tab = (ListView) Yingyu_Fragment.activityInstance.getView().findViewById(R.id.yingyu_xlistview);
        // Position 1 of the conversation tab is the notice header; its unread badge is visible
        // before the notice screen is opened.
        View header = tab.getAdapter().getView(1, null, tab);
        assertEquals(View.VISIBLE, header.findViewById(R.id.push_unread_msg_number).getVisibility());
        header.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());

        // Only create runs here: the list already holds the cached notice and the header badge is
        // INVISIBLE, both before start or resume.
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class, intent).create();
        ListView list = (ListView) push.get().findViewById(R.id.push_list);
        assertEquals("离线公告", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));
        assertEquals(View.INVISIBLE, header.findViewById(R.id.push_unread_msg_number).getVisibility());
        // Start and resume bring the server's two notices, which replace the cached one, are
        // written back to OFFLINE_PUSH, and put the last row's notice in PUSH_FIRST.
        push.start().resume().visible();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("第二期创业营报名开始。", text(list.getAdapter().getView(1, null, list), R.id.tv_chatcontent));
        assertTrue(ACache.get(app).getAsString("OFFLINE_PUSH").contains("第一期"));
        assertEquals("第二期创业营报名开始。", ((Notice) ACache.get(app).getAsObject("PUSH_FIRST")).getContent());

        JsonArray notices = seed().getAsJsonArray("notices"); // an operator adds a notice
        JsonObject added = new JsonObject();
        added.addProperty("content", "第三期");
        added.addProperty("createtime", "2016-05-01 10:00:00");
        notices.add(added);
        try {
            // The listener is read by reflection from the layout and invoked with no touch events;
            // after the third row arrives the spinner must have stopped.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) push.get().findViewById(R.id.push_swipe_layout);
            ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh(); // what a pull calls
            idleUntil(() -> list.getAdapter().getCount() == 3);
            assertEquals("第三期", text(list.getAdapter().getView(2, null, list), R.id.tv_chatcontent));
            assertFalse(swipe.isRefreshing());
        } finally {
            // The added notice is removed even if an assertion fails, so the shared seed holds its
            // two notices again for anything that runs later.
            notices.remove(added);
        }

        push.get().findViewById(R.id.back_btn).performClick();
        push.pause().stop().destroy();
        // Once the notice screen is closed the header shows the newest notice, 第三期, with a
        // non-empty time.
        idleUntil(() -> "第三期".equals(text(header, R.id.yy_gonggao_desc)));
        assertFalse(text(header, R.id.yy_gonggao_time).isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void groupInfoShowsMembersOpensProfilesRenamesAndLeaves() {
        User me = signIn(app);
        User mia = register(newPhone(), "pw");
        // Gives Mia a nickname on the server so her grid cell can be found by name.
        call("user/update/?id=" + mia.id + "&nickname=Mia");
        String gid = createGroup(me, "Team", mia);
        GroupChatOtherInfoActivity a = Robolectric.buildActivity(GroupChatOtherInfoActivity.class, new Intent(app,
                GroupChatOtherInfoActivity.class).putExtra("GROUP_ID", gid).putExtra("GROUP_Name", "Team")).setup().get();
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.noScrollgridview);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The test does not rely on the order of the two members: Mia's position is 0 if cell 0
        // shows Mia, else 1.
        int at = text(grid.getAdapter().getView(0, null, grid), R.id.group_info_name).equals("Mia") ? 0 : 1;
        assertEquals("Mia", text(grid.getAdapter().getView(at, null, grid), R.id.group_info_name));
        grid.performItemClick(null, at, 0);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonalOtherInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the whole User as a Serializable extra under ADDFRIENDS.
        assertEquals(mia.phone, ((User) profile.getSerializableExtra("ADDFRIENDS")).phone);

        a.findViewById(R.id.update_group_name).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.alert_edittext)).setText("Renamed");
        // After the rename is confirmed the screen finishes, and the group record on the server
        // then holds the new name.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(a::isFinishing);
        assertTrue(chat("group", "id=" + gid).contains("Renamed"));

        // A new instance is built because the first one has finished.
        GroupChatOtherInfoActivity b = Robolectric.buildActivity(GroupChatOtherInfoActivity.class, new Intent(app,
                GroupChatOtherInfoActivity.class).putExtra("GROUP_ID", gid).putExtra("GROUP_Name", "Renamed")).setup().get();
        b.findViewById(R.id.exit_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        idleUntil(b::isFinishing);
        // Leaving removes my phone from the group's members list on the server.
        assertFalse(com.google.gson.JsonParser.parseString(chat("group", "id=" + gid)).getAsJsonObject().get("members").toString().contains(me.phone));
    }

    @Test
    public void addMembersListsTheFollowedUsersAndSubmitShowsProgress() {
        User me = signIn(app);
        User zoe = register(newPhone(), "pw");
        // Puts zoe among my followed users, whose rows the add-members list shows.
        call("user/addFocus?ownerid=" + me.id + "&refid=" + zoe.id);
        AddGroupUserActivity a = Robolectric.buildActivity(AddGroupUserActivity.class,
                new Intent(app, AddGroupUserActivity.class).putExtra("GID", "1")).setup().get();
        ListView l = (ListView) a.findViewById(R.id.create_group_list);
        idleUntil(() -> l.getAdapter() != null);
        assertEquals(zoe.phone, text(l.getAdapter().getView(0, null, l), R.id.create_group_name));
        a.findViewById(R.id.create_submit).performClick();
        // The dialog is checked at once, with no idleUntil, so the click must show it
        // synchronously.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
