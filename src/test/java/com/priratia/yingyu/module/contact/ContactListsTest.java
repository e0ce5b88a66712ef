/*
 * Tests the contact lists: the contacts fragment, my fans, the class directory with its member and
 * all-student lists, and the blacklist, several of which show a cached copy before the server
 * answers. Helpers create users with nicknames and follow links directly on the server, read the
 * User rows out of a list, type into the search box and replay a pull-down gesture; opened reads
 * the profile intent a row click started. Several tests rely on search text typed before or during
 * a reload still filtering the new rows.
 */
package com.priratia.yingyu.module.contact;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.MyLetterView;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.module.contact.activity.AllContactActivity;
import com.priratia.yingyu.module.contact.activity.AllUserByClasstActivity;
import com.priratia.yingyu.module.contact.activity.ContactBeidaActivity;
import com.priratia.yingyu.module.contact.activity.ContactBlackListActivity;
import com.priratia.yingyu.module.contact.activity.ContactMyFansActivity;
import com.priratia.yingyu.module.contact.activity.SearchFriendActivity;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.personal.activity.SettingActivity;
import com.priratia.yingyu.util.ACache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact lists: my contacts, my fans, the class directory, the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static User user(String nickname) {
        User u = register(newPhone(), "pw");
        // The nickname is URL-encoded for the query, which matters for names like 张三; the local
        // copy gets the same nickname so lists can be compared by name.
        call("user/update/?id=" + u.id + "&nickname=" + Uri.encode(nickname));
        u.nickname = nickname;
        return u;
    }

    static void follow(User owner, User ref) {
        call("user/addFocus?ownerid=" + owner.id + "&refid=" + ref.id);
    }

    /** Display names of the list's user rows, header and footer rows left out. */
    static List<String> names(ListView list) {
        List<String> l = new ArrayList<>();
        // getCount includes header and footer rows, whose items are not User objects, so the
        // instanceof check skips them.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof User) {
                User u = (User) list.getItemAtPosition(i);
                // A user with an empty nickname is listed by phone.
                l.add(u.nickname.isEmpty() ? u.phone : u.nickname);
            }
        return l;
    }

    static void type(View root, String text) {
        ((SearchButton) root.findViewById(R.id.SearchButton)).search_content.setText(text);
    }

    /** Pulls the list down past its refresh header and lets go; returns the header's spinner, now turning. */
    static View pull(ListView list) {
        // A press at y 10, a move to y 600 and a release there drag the list 590 pixels, enough to
        // start the refresh in the header at adapter position 0.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        View spinner = list.getAdapter().getView(0, null, list).findViewById(R.id.xlistview_header_progressbar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        return spinner;
    }

    /** The profile the activity opened last. */
    static User opened(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonalOtherInfoActivity.class.getName(), i.getComponent().getClassName());
        return (User) i.getSerializableExtra("ADDFRIENDS");
    }

    @Test
    public void contacts() {
        User me = signIn(app);
        List<User> followed = new ArrayList<>();
        for (String n : new String[]{"张三", "Hal", "Dee", "Bob", "Amy", "Gus", "Dan", "Fay", "Eve"}) followed.add(user(n));
        for (User u : followed) follow(me, u);
        // Caches one user named Old as the offline contact list, so what shows first can be told
        // apart from the server's nine.
        ACache.get(app).put("OFFLINE_MY_CONTACT", new Gson().toJson(Collections.singletonList(user("Old"))));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Contact_Fragment f = new Contact_Fragment();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ListView list = f.getView().findViewById(R.id.friend_list);
        assertEquals(Arrays.asList("Old"), names(list)); // the cache at once

        idleUntil(() -> names(list).size() == 9);
        // Dee stays before Dan, as in the follow order, so names sharing a letter are not sorted
        // further; 张三 sorts under Z, after Hal.
        assertEquals(Arrays.asList("Amy", "Bob", "Dee", "Dan", "Eve", "Fay", "Gus", "Hal", "张三"), names(list));
        // The adapter has one row ahead of the users, so Dee, the third name, is at position 3 and
        // Dan at 4.
        TextView letterOfDee = list.getAdapter().getView(3, null, list).findViewById(R.id.address_letter);
        TextView letterOfDan = list.getAdapter().getView(4, null, list).findViewById(R.id.address_letter);
        assertEquals("D", letterOfDee.getText().toString());
        // Only the first user of each letter shows the letter, so Dan's is GONE below Dee's D.
        assertEquals(View.GONE, letterOfDan.getVisibility());

        MyLetterView bar = f.getView().findViewById(R.id.right_letter);
        // 3.5/27 of the bar's height lands in the middle of the fourth of 27 equal slots; the list
        // must then scroll Dee to the top.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 3.5f / 27, 0)); // "D"
        idleUntil(() -> list.getFirstVisiblePosition() == 3);

        // The search also matches phones: 张三's phone alone leaves only that row.
        type(f.getView(), followed.get(0).phone);
        assertEquals(Arrays.asList("张三"), names(list));
        type(f.getView(), "Bob");
        // Position 1 is the first user row, here Bob, the fourth user followed.
        list.performItemClick(null, 1, 0);
        assertEquals(followed.get(3).id, opened(host).id);

        follow(me, user("Kim"));
        ListAdapter before = list.getAdapter();
        // This broadcast makes the fragment reload; a new adapter shows the reload is done.
        app.sendBroadcast(new Intent("com.update.userinfo.contact"));
        idleUntil(() -> list.getAdapter() != before);
        list.performItemClick(null, 1, 0); // the search text still filters the reloaded list
        assertEquals(((User) list.getItemAtPosition(1)).id, opened(host).id);
        type(f.getView(), "");
        // Kim, followed after the first load, appears once the filter is cleared.
        assertTrue(names(list).contains("Kim"));

        f.getView().findViewById(R.id.found_jia).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), search.getComponent().getClassName());
        // The add button opens the friend search with TYPE 添加好友, while the directory's search box
        // passes 搜索.
        assertEquals("添加好友", search.getStringExtra("TYPE"));
    }

    @Test
    public void myFans() {
        User me = signIn(app);
        User fox = user("Fox");
        follow(fox, me);
        // Building with create alone lets the filter be set first; the fans loaded after start
        // must still be filtered by F, leaving Fox.
        ActivityController<ContactMyFansActivity> c = Robolectric.buildActivity(ContactMyFansActivity.class).create();
        ContactMyFansActivity a = c.get();
        type(a.getWindow().getDecorView(), "F"); // typed before the list has come
        c.start().resume().visible();
        ListView list = a.findViewById(R.id.my_fans_xlistview);
        idleUntil(() -> names(list).equals(Arrays.asList("Fox")));
        // The loaded fans are also written to the OFFLINE_MY_FANS cache.
        assertTrue(ACache.get(app).getAsString("OFFLINE_MY_FANS").contains(fox.phone));
        type(a.getWindow().getDecorView(), "Zed");
        assertEquals(0, names(list).size());
        type(a.getWindow().getDecorView(), "");
        list.performItemClick(null, 1, 0);
        assertEquals(fox.id, opened(a).id);

        User gil = user("Gil");
        follow(gil, me);
        type(a.getWindow().getDecorView(), "Gil");
        // The reload must keep the Gil filter, so only Gil shows although Fox is still a fan.
        a.onRefresh(); // pulled down
        idleUntil(() -> names(list).equals(Arrays.asList("Gil")));
        list.performItemClick(null, 1, 0);
        assertEquals(gil.id, opened(a).id);
        // A second activity, only created, shows both fans from the cache the refresh wrote,
        // before any server answer.
        ContactMyFansActivity again = Robolectric.buildActivity(ContactMyFansActivity.class).create().get();
        assertEquals(Arrays.asList("Fox", "Gil"), names(again.findViewById(R.id.my_fans_xlistview)));
    }

    @Test
    public void classDirectory() {
        // Each of the five phones is registered only when the lookup answers "0", so a phone
        // registered earlier is not registered again.
        for (int i = 1; i <= 5; i++) // the members of the seed classes
            if ("0".equals(call("user/getUserInfoByPhone?phone=1380000000" + i))) register("1380000000" + i, "pw");
        signIn(app);
        ContactBeidaActivity beida = Robolectric.buildActivity(ContactBeidaActivity.class).setup().get();
        ListView classes = beida.findViewById(R.id.listview_class);
        idleUntil(() -> classes.getCount() == 2);
        classes.performItemClick(null, 0, 0);
        Intent byClass = shadowOf(beida).getNextStartedActivity();
        // The first class row carries classId "1" to the member list, which has three members and
        // the title 创业营第一期.
        assertEquals("1", byClass.getStringExtra("classId"));
        AllUserByClasstActivity members = Robolectric.buildActivity(AllUserByClasstActivity.class, byClass).setup().get();
        ListView ml = members.findViewById(R.id.all_students_listview);
        idleUntil(() -> ml.getCount() == 3);
        assertEquals("创业营第一期", ((TextView) members.findViewById(R.id.by_head_title)).getText().toString());
        type(members.getWindow().getDecorView(), "13800000002");
        // These lists have no row ahead of the users, so the single match is at position 0.
        ml.performItemClick(null, 0, 0);
        assertEquals("13800000002", opened(members).phone);

        beida.findViewById(R.id.all_student).performClick();
        Intent all = shadowOf(beida).getNextStartedActivity();
        ListView first = Robolectric.buildActivity(AllContactActivity.class, all).setup().get().findViewById(R.id.all_students_listview);
        idleUntil(() -> first.getCount() == 5); // now cached
        AllContactActivity everyone = Robolectric.buildActivity(AllContactActivity.class, all).create().get();
        ListView al = everyone.findViewById(R.id.all_students_listview);
        // The second instance, only created, shows the cached list first; the adapter is replaced
        // when the server answers, and that list must still honour the phone typed in between.
        ListAdapter cached = al.getAdapter();
        type(everyone.getWindow().getDecorView(), "13800000003"); // typed before the server answers
        idleUntil(() -> al.getAdapter() != cached);
        assertEquals(Arrays.asList("13800000003"), names(al));
        al.performItemClick(null, 0, 0);
        assertEquals("13800000003", opened(everyone).phone);

        ((SearchButton) beida.findViewById(R.id.SearchButton)).search_content.performClick();
        // Clicking the directory's search box starts the friend search with TYPE 搜索.
        Intent search = shadowOf(beida).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("搜索", search.getStringExtra("TYPE"));
    }

    @Test
    public void blacklist() {
        User me = signIn(app);
        User bad = user("Bad");
        // The user is blacklisted directly on the server; the list is reached through the settings
        // screen's button.
        call("user/addToBlackList?ownerid=" + me.id + "&refid=" + bad.id);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.black_list).performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactBlackListActivity.class.getName(), i.getComponent().getClassName());
        ContactBlackListActivity a = Robolectric.buildActivity(ContactBlackListActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.blacklist_xlistview);
        idleUntil(() -> names(list).equals(Arrays.asList("Bad")));
        // pull already asserts the spinner is visible; waiting for GONE then shows the refresh
        // completes.
        View spinner = pull(list);
        idleUntil(() -> spinner.getVisibility() == View.GONE); // the refresh ends

        // The long press goes straight to the listener at position 1, the first user row; the
        // dialog's positive button removes the user.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "移出黑名单成功".equals(ShadowToast.getTextOfLatestToast()) && names(list).isEmpty());
        // The server's blacklist is now the empty JSON array.
        assertEquals("[]", call("user/getBlackList?id=" + me.id));
    }
}
