/*
 * Tests the post details screen, YingyuCircleDetailsActivity: adding a comment, replying to a
 * comment and to a reply, deleting one's own comment, and opening the author's profile. Posts come
 * from CircleFeedTest helpers, and comments from comment(owner, pid, content), which adds an mtype
 * 4 message under pid. The screen is opened either by tapping a feed row or by details, which
 * hands over the post exactly as the feed JSON gives it. Assertions check both the drawn comment
 * rows, found by text, and the server's reply list. find and the first comment overload are also
 * used by CircleAlbumTest.
 */
package com.priratia.yingyu.module.yingyucircle;

import static com.priratia.yingyu.TestSupport.call;
import static com.priratia.yingyu.TestSupport.idleUntil;
import static com.priratia.yingyu.TestSupport.server;
import static com.priratia.yingyu.TestSupport.signIn;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.feed;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.host;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.list;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.post;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.row;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.text;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.user;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.util.ACache;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The details screen of a post: comments, replies, deletes and the author's profile. */
@RunWith(RobolectricTestRunner.class)
public class CircleDetailsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		server();
	}

	/**
	 * pid may be a post id or, as the reply test shows, a comment id. The content is URL-encoded
	 * as UTF-8 so characters such as & or < reach the server intact, and the new message's id is
	 * read from the JSON answer.
	 */
	static String comment(User owner, String pid, String content) throws Exception {
		return new JSONObject(call("message/addMessage?mtype=4&ownerid=" + owner.id + "&pid=" + pid
				+ "&content=" + URLEncoder.encode(content, "UTF-8"))).getString("id");
	}

	/** Signed in with a nickname the server knows too. */
	User amy() {
		User me = signIn(ctx);
		call("user/update/?id=" + me.id + "&nickname=Amy");
		me.nickname = "Amy";
		ACache.get(ctx).put("USER_INFO_ACACHE", me);
		return me;
	}

	/** The details screen as a feed row opens it, with the post as the feed gave it. */
	YingyuCircleDetailsActivity details(User me, String id) throws Exception {
		JSONArray all = new JSONArray(call("message/getAllMessages?currentUserid=" + me.id));
		for (int i = 0; ; i++)
			if (all.getJSONObject(i).getString("id").equals(id)) {
				CircleMessage post = new Gson().fromJson(all.getJSONObject(i).toString(), CircleMessage.class);
				Intent intent = new Intent(ctx, YingyuCircleDetailsActivity.class).putExtra("NEWSPAPER", post);
				return Robolectric.buildActivity(YingyuCircleDetailsActivity.class, intent).setup().get();
			}
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals text exactly, or null.
	 * EditTexts are skipped so text typed into the input box never counts as a posted row. Callers
	 * rely on the null both to wait for a row and to check that one is gone.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** The comment row showing this text, once the list has laid it out. */
	static View comment(YingyuCircleDetailsActivity det, String content) {
		View root = det.getWindow().getDecorView();
		idleUntil(() -> find(root, content) != null);
		return (View) find(root, content).getParent();
	}

	/**
	 * The comment count shown on the details screen's post header.
	 */
	static String count(YingyuCircleDetailsActivity det) {
		return ((TextView) det.findViewById(R.id.feed_item_message_commentcount_text)).getText().toString();
	}

	@Test
	public void commentIsAddedAndTheFeedCountRises() throws Exception {
		User me = amy();
		String p = post(user("Bob"), "comment me");
		FragmentActivity host = host();
		ListView list = list(feed(host));
		waitForRow(list, 1, "comment me");
		// Position 1 is the newest post (position 0 holds no post). The tap records a started
		// intent on the host, which then builds the details screen.
		list.performItemClick(row(list, 1), 1, 1);
		YingyuCircleDetailsActivity det = Robolectric.buildActivity(YingyuCircleDetailsActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		// An empty comment is refused with the "不允许为空" toast before anything is sent.
		det.findViewById(R.id.send_pinglun).performClick();
		assertEquals("不允许为空", ShadowToast.getTextOfLatestToast());

		((EditText) det.findViewById(R.id.pinglun_edit)).setText("nice");
		det.findViewById(R.id.send_pinglun).performClick();
		View row = comment(det, "nice");
		assertEquals("Amy", ((TextView) row.findViewById(R.id.pingjia_item_user_username)).getText().toString());
		assertEquals("1", count(det));
		// The feed list opened earlier must update its row's count to "1" as well, not only the
		// details screen.
		idleUntil(() -> "1".equals(text(row(list, 1), R.id.feed_item_message_commentcount_text)));
		JSONObject c = new JSONArray(call("message/getReplyMessages?id=" + p)).getJSONObject(0);
		assertEquals(me.id, c.getString("ownerid"));
		assertEquals("nice", c.getString("content"));
	}

	@Test
	public void replyGoesUnderTheTappedCommentWithTheRightNames() throws Exception {
		User me = amy();
		User bob = user("Bob");
		String p = post(bob, "reply me");
		comment(me, p, "first");
		comment(bob, p, "hi");
		YingyuCircleDetailsActivity det = details(me, p);
		// Tapping Bob's comment opens a dialog with an edit box. The reply row's name line then
		// reads "Amy 回复 Bob:".
		comment(det, "hi").performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) box.findViewById(R.id.alert_edittext)).setText("thanks");
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Amy 回复 Bob:", ((TextView) comment(det, "thanks").findViewById(R.id.pingjia_item_user_username)).getText().toString());

		JSONArray thread = new JSONArray(call("message/getReplyMessages?id=" + p));
		// Thread index 2 is Amy's "thanks" (after "first" and "hi"). Bob's comment under it must
		// show as "Bob 回复 Amy:" once onRefresh reloads the list.
		comment(bob, thread.getJSONObject(2).getString("id"), "welcome");
		det.onRefresh();
		assertEquals("Bob 回复 Amy:", ((TextView) comment(det, "welcome").findViewById(R.id.pingjia_item_user_username)).getText().toString());
		assertEquals("2", count(det));
	}

	@Test
	public void tappingMyCommentDeletesItAfterConfirmingAndTheCountFalls() throws Exception {
		User me = amy();
		User bob = user("Bob");
		String p = post(bob, "delete in me");
		comment(me, p, "mine");
		comment(bob, p, "his");
		YingyuCircleDetailsActivity det = details(me, p);
		// Both seeded comments count. Tapping her own "mine" asks to delete, and after confirming
		// the count falls to "1" and only "his" remains on the server.
		assertEquals("2", count(det));
		comment(det, "mine").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "1".equals(count(det)));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		JSONArray thread = new JSONArray(call("message/getReplyMessages?id=" + p));
		assertEquals(1, thread.length());
		assertEquals("his", thread.getJSONObject(0).getString("content"));
		assertFalse(thread.toString().contains("mine"));
	}

	@Test
	public void authorAvatarOpensTheirProfile() throws Exception {
		User me = amy();
		User bob = user("Bob");
		YingyuCircleDetailsActivity det = details(me, post(bob, "see me"));
		// The click must start PersonalOtherInfoActivity with the author in the ADDFRIENDS extra,
		// matched by phone.
		det.findViewById(R.id.feed_item_iv_avatar).performClick();
		idleUntil(() -> shadowOf(det).peekNextStartedActivity() != null);
		Intent i = shadowOf(det).getNextStartedActivity();
		assertEquals(PersonalOtherInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(bob.phone, ((User) i.getSerializableExtra("ADDFRIENDS")).phone);
	}
}
