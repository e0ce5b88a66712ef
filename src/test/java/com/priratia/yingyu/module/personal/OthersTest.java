/*
 * Robolectric tests cover another user's profile and the albums. other() prepares both users. It
 * signs me in, registers a second user, sets their nickname, region and company, uploads their
 * avatar, and returns the server's record. profile opens PersonalOtherInfoActivity from a given
 * intent and waits until the server details are shown. menu picks a title-popup entry, confirms it
 * and waits for the resulting toast. The tests follow, unfollow and blacklist, open the avatar
 * preview and a chat, and browse or delete album posts, checking both the screens and, through
 * call, the server.
 */
package com.priratia.yingyu.module.personal;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static com.priratia.yingyu.module.personal.MeTest.enc;
import static com.priratia.yingyu.module.personal.MeTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.contact.Contact_Fragment;
import com.priratia.yingyu.module.personal.activity.MyPhotoActivity;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.service.ServiceTest;
import com.priratia.yingyu.module.yingyucircle.activity.PicturePreViewActivity;
import com.priratia.yingyu.module.yingyucircle.activity.PublishActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Someone's profile, and albums. */
@RunWith(RobolectricTestRunner.class)
public class OthersTest {
    private ActivityController<MainActivity> mainScreen;
    /**
     * Set by other(), so every test that reads me calls other() first.
     */
    private User me;

    @After
    public void closeMain() {
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /** Me signed in, and another user, "老李" from 上海 at 青禾科技, with an avatar they uploaded. */
    private User other() throws Exception {
        server();
        me = signIn(RuntimeEnvironment.getApplication());
        User o = register(newPhone(), "pw1");
        call("user/update/?id=" + o.id + "&nickname=" + enc("老李") + "&region=" + enc("上海") + "&companyname=" + enc("青禾科技"));
        RequestParams p = new RequestParams();
        p.addBodyParameter("id", o.id);
        // The id and the picture go as a multipart body; the file path is relative to the working
        // folder.
        p.addBodyParameter("multipleFile", new File("stubs/server/placeholder.png"));
        // A one-element array lets the anonymous callback write the reply. Either callback fills
        // it, which ends the wait.
        final String[] reply = new String[1];
        new HttpUtils().send(HttpRequest.HttpMethod.POST, RequestPath.SET_PORTRAIT, p, new RequestCallBack<String>() {
            public void onSuccess(ResponseInfo<String> r) { reply[0] = r.result; }
            public void onFailure(HttpException e, String s) { reply[0] = s; }
        });
        idleUntil(() -> reply[0] != null);
        // Reads the user again so that pic holds the path the upload stored.
        return JSONUtil.fromJson(call("user/getUserInfoByPhone?phone=" + o.phone), User.class);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent i) {
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** Their profile, once the server's details are shown. */
    private static PersonalOtherInfoActivity profile(Intent i) {
        PersonalOtherInfoActivity p = open(PersonalOtherInfoActivity.class, i);
        // Waits until the region shows, then checks the name and company together.
        idleUntil(() -> "上海".equals(text(p, R.id.other_diqu)));
        assertEquals("老李|青禾科技", text(p, R.id.other_username_text) + "|" + text(p, R.id.other_company));
        return p;
    }

    private static String started(Activity a) {
        // peek leaves the intent queued, so a later getNextStartedActivity can still read it.
        return shadowOf(a).peekNextStartedActivity().getComponent().getClassName();
    }

    /** Picks a title-menu entry and confirms, then waits for the answer's toast. */
    private static void menu(PersonalOtherInfoActivity p, int item, String toast) {
        p.findViewById(R.id.yingyu_head_right_btn).performClick();
        // The right title button opens a popup window. item is the index of the entry in its list,
        // and the confirm dialog follows.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((LinearLayout) popup.findViewById(R.id.title_popup_list)).getChildAt(item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opened from a contacts list: their details; follow hides the button and the contacts tab gains them. */
    @Test
    public void follow() throws Exception {
        User other = other();
        MainActivity main = (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        Bundle b = new Bundle();
        // The user is passed as a Serializable under ADDFRIENDS, which is how the profile receives
        // someone from a contacts list.
        b.putSerializable("ADDFRIENDS", other);
        PersonalOtherInfoActivity p = profile(new Intent().putExtras(b));
        View follow = p.findViewById(R.id.add_focus_btn);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        idleUntil(() -> follow.getVisibility() == View.GONE);
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        ListView contacts = ServiceTest.tab(main, Contact_Fragment.class).getView().findViewById(R.id.friend_list);
        // The contacts adapter must reach two items, with the new contact at position 1.
        idleUntil(() -> contacts.getAdapter().getCount() == 2);
        assertEquals(other.id, ((User) contacts.getAdapter().getItem(1)).id);
    }

    /** Opened from a chat (callMeInChat) on someone I follow: unfollow and blacklist from the menu after confirming. */
    @Test
    public void unfollowAndBlacklist() throws Exception {
        User other = other();
        // Follows them on the server first, so the profile must open with the follow button
        // hidden.
        call("user/addFocus?ownerid=" + me.id + "&refid=" + other.id);
        Activity chat = open(Activity.class, null);
        PersonalOtherInfoActivity.callMeInChat(other.phone, chat);
        // callMeInChat starts the profile only after some later step, so the test waits for the
        // intent.
        idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        PersonalOtherInfoActivity p = profile(shadowOf(chat).getNextStartedActivity());
        assertEquals(View.GONE, p.findViewById(R.id.add_focus_btn).getVisibility());
        menu(p, 1, "取消关注成功");
        // An empty JSON array means no follows are left.
        assertEquals("[]", call("user/getFocus?id=" + me.id));
        menu(p, 0, "添加黑名单成功");
        assertTrue(call("user/getBlackList?id=" + me.id).contains(other.phone));
        // Blacklisting the same user a second time must get the already-listed answer.
        menu(p, 0, "用户已经在黑名单中");
    }

    /** Opened by callMe: their avatar enlarged, a chat with them, their album (titled by name, no camera, nothing to delete). */
    @Test
    public void avatarChatAndAlbum() throws Exception {
        User other = other();
        call("message/addMessage?ownerid=" + other.id + "&content=" + enc("老李的动态"));
        Activity host = open(Activity.class, null);
        PersonalOtherInfoActivity.callMe(other, host);
        PersonalOtherInfoActivity p = profile(shadowOf(host).getNextStartedActivity());

        p.findViewById(R.id.other_user_head_img).performClick();
        assertEquals(PicturePreViewActivity.class.getName(), started(p));
        // The preview gets the full URL, the server base followed by the relative pic.
        assertEquals(RequestPath.IP + other.pic, shadowOf(p).getNextStartedActivity().getStringExtra("imgPath"));
        p.findViewById(R.id.send_to_chat).performClick();
        assertEquals(ChatActivity.class.getName(), started(p));
        Intent chat = shadowOf(p).getNextStartedActivity();
        // The chat is keyed by their phone and titled with their nickname.
        assertEquals(other.phone + "|老李", chat.getStringExtra("userId") + "|" + chat.getStringExtra("userName"));

        p.findViewById(R.id.to_yingyuquan).performClick();
        MyPhotoActivity album = open(MyPhotoActivity.class, shadowOf(p).getNextStartedActivity());
        assertEquals("老李的相册", text(album, R.id.yingyuquan_head_title));
        // Another user's album hides the camera entry.
        assertEquals(View.GONE, album.findViewById(R.id.quanzi_phto).getVisibility());
        ListView list = album.findViewById(R.id.yingyu_circle_listview);
        // Their single post sits at position 1 of a count of 2, so position 0 holds another row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("老李的动态", ((CircleMessage) list.getItemAtPosition(1)).getContent());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // A long-press on another user's post must open no delete dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** My album: "我的相册" with the camera; newest first; a tap opens the post; a long-press deletes it after confirming. */
    @Test
    public void myAlbum() throws Exception {
        // A post by the other user, which must not appear in my album.
        call("message/addMessage?ownerid=" + other().id + "&content=theirs");
        call("message/addMessage?ownerid=" + me.id + "&content=one");
        call("message/addMessage?ownerid=" + me.id + "&content=two");
        MyPhotoActivity album = open(MyPhotoActivity.class, new Intent().putExtra("USER_ID", me));
        assertEquals("我的相册", text(album, R.id.yingyuquan_head_title));
        album.findViewById(R.id.quanzi_phto).performClick();
        assertEquals(PublishActivity.class.getName(), started(album));
        shadowOf(album).getNextStartedActivity();

        ListView list = album.findViewById(R.id.yingyu_circle_listview);
        // Three items: the row at 0 and my two posts; the other user's post is left out.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // "two" was posted last, and newest first puts it at position 1.
        CircleMessage newest = (CircleMessage) list.getItemAtPosition(1);
        assertEquals("two", newest.getContent());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(YingyuCircleDetailsActivity.class.getName(), started(album));
        // The details screen receives the post under NEWSPAPER; the ids are compared because the
        // object is a different instance.
        assertEquals(newest.getId(), ((CircleMessage) shadowOf(album).getNextStartedActivity().getSerializableExtra("NEWSPAPER")).getId());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the toast and the shorter list, since the row is removed only after the
        // server answers.
        idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 2);
        // The server's list of my posts no longer contains "two", so the delete reached the
        // server.
        assertFalse(call("message/getUserMessages?ownerid=" + me.id).contains("\"two\""));
        assertEquals("one", ((CircleMessage) list.getItemAtPosition(1)).getContent());
    }
}
