/*
 * Drives the album screen (MyPhotoActivity) and the image browser through Robolectric, checking
 * the rendered views and also the data read back from the server through call. Each test creates
 * users and posts on the server with helpers shared from CircleFeedTest and CircleDetailsTest. It
 * then builds the activity with the owner in the USER_ID extra and waits through idleUntil until
 * the text it expects is drawn. Rows are located by their exact visible text with
 * CircleDetailsTest.find. Cases that need no network run their steps inside offline(...).
 */
package com.priratia.yingyu.module.yingyucircle;

import static com.priratia.yingyu.TestSupport.call;
import static com.priratia.yingyu.TestSupport.idleUntil;
import static com.priratia.yingyu.TestSupport.offline;
import static com.priratia.yingyu.TestSupport.server;
import static com.priratia.yingyu.TestSupport.signIn;
import static com.priratia.yingyu.module.yingyucircle.CircleDetailsTest.comment;
import static com.priratia.yingyu.module.yingyucircle.CircleDetailsTest.find;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.post;
import static com.priratia.yingyu.module.yingyucircle.CircleFeedTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.GroupItemEntity;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.ScrollViewPager;
import com.priratia.yingyu.module.yingyucircle.activity.ImageBrowserActivity;
import com.priratia.yingyu.module.yingyucircle.activity.MyPhotoActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowToast;

/** The other version's album (dm/* calls) and image browser, opened with the extras their code reads. */
@RunWith(RobolectricTestRunner.class)
public class CircleAlbumTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		server();
	}

	/** Signed in under the other version's name field. */
	User amy() {
		User me = signIn(ctx);
		me = JSONUtil.fromJson(call("user/update/?id=" + me.id + "&name=Amy"), User.class);
		ACache.get(ctx).put("USER_INFO_ACACHE", me);
		return me;
	}

	/**
	 * setup() takes the activity through create, start and resume. The owner goes in as the
	 * USER_ID extra, and the tests expect the delete button hidden in Bob's album and usable in
	 * Amy's own.
	 */
	MyPhotoActivity album(User owner) {
		return Robolectric.buildActivity(MyPhotoActivity.class, new Intent(ctx, MyPhotoActivity.class).putExtra("USER_ID", owner)).setup().get();
	}

	/** The album row showing this post, once laid out. */
	static View row(MyPhotoActivity album, String content) {
		View root = album.getWindow().getDecorView();
		idleUntil(() -> find(root, content) != null);
		return (View) find(root, content).getParent();
	}

	/**
	 * The loop has no bound: an id missing from user 0's list ends in a JSONException once i
	 * passes the end, not in a null.
	 */
	static JSONObject theme(String id) throws Exception {
		JSONArray all = new JSONArray(call("message/getAllMessages?currentUserid=0"));
		for (int i = 0; ; i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
	}

	/**
	 * Submits the reply popup that a comment button or a comment tap has just opened. It fails at
	 * once if no popup is showing, and idles the main looper once before typing into R.id.reply
	 * and clicking send_msg.
	 */
	static void send(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) popup.getContentView().findViewById(R.id.reply)).setText(text);
		popup.getContentView().findViewById(R.id.send_msg).performClick();
	}

	/**
	 * getChildAt counts only the children laid out in the inner comment list, so position must be
	 * one of the comments on screen; 0 is the first comment shown.
	 */
	static void tapComment(MyPhotoActivity album, String post, int position) {
		ListView comments = (ListView) row(album, post).findViewById(R.id.dmcc_item_comment_list);
		comments.performItemClick(comments.getChildAt(position), position, position);
	}

	@Test
	public void othersAlbumLikesCommentsRepliesAndDeletesMyComment() throws Exception {
		User me = amy();
		// Bob gets a name as well as a nickname, because the album title and comment lines use the
		// name field: "Bob的相册" below.
		User bob = JSONUtil.fromJson(call("user/update/?id=" + user("Bob").id + "&name=Bob"), User.class);
		String p = post(bob, "album post");
		comment(bob, p, "bob says");
		MyPhotoActivity album = album(bob);
		assertEquals("Bob的相册", ((TextView) album.findViewById(R.id.yingyuquan_head_title)).getText().toString());
		assertEquals(View.GONE, row(album, "album post").findViewById(R.id.dmcc_item_delete).getVisibility());
		assertEquals("刚刚", ((TextView) row(album, "album post").findViewById(R.id.feed_item_htv_time)).getText().toString());

		// One like must add the "赞 Amy" line and relabel the button "取消赞". On the server,
		// praiseStatus is read as Amy sees the feed and praiseCount as user 0 sees it.
		row(album, "album post").findViewById(R.id.dmcc_item_zan).performClick();
		idleUntil(() -> find(album.getWindow().getDecorView(), "赞 Amy") != null);
		assertEquals("取消赞", ((TextView) row(album, "album post").findViewById(R.id.dmcc_item_zan)).getText().toString());
		idleUntil(() -> call("message/getAllMessages?currentUserid=" + me.id).contains("\"praiseStatus\":\"1\""));
		assertEquals("1", theme(p).getString("praiseCount"));

		row(album, "album post").findViewById(R.id.dmcc_item_comment).performClick();
		send("great");
		row(album, "Amy：great");
		// Position 0 is Bob's "bob says", so replying there shows "Amy回复Bob：ok". In the server
		// thread, index 0 is "bob says", 1 is "great", and 2 is the reply, whose pid is the id of
		// index 0.
		tapComment(album, "album post", 0);
		send("ok");
		row(album, "Amy回复Bob：ok");
		JSONArray thread = new JSONArray(call("message/getReplyMessages?id=" + p));
		assertEquals("great", thread.getJSONObject(1).getString("content"));
		assertEquals(thread.getJSONObject(0).getString("id"), thread.getJSONObject(2).getString("pid"));

		// Position 1 is Amy's own "great"; tapping her own comment asks to delete instead of
		// opening the reply popup, and confirming removes it on screen and on the server.
		tapComment(album, "album post", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> find(album.getWindow().getDecorView(), "Amy：great") == null);
		assertFalse(call("message/getReplyMessages?id=" + p).contains("great"));
	}

	@Test
	public void myAlbumDeletesMyPost() throws Exception {
		User me = amy();
		String p = post(me, "mine to delete");
		MyPhotoActivity album = album(me);
		// In her own album Amy's post carries a delete button. After the confirm and the success
		// toast, the post's reply query answers "0" and the row is gone.
		row(album, "mine to delete").findViewById(R.id.dmcc_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", call("message/getReplyMessages?id=" + p));
		assertTrue(find(album.getWindow().getDecorView(), "mine to delete") == null);
	}

	@Test
	public void commentWithAngleBracketsShowsAsTyped() throws Exception {
		amy();
		User bob = user("Bob");
		// comment URL-encodes the text, and the row must match "<", "&" and ">" exactly as typed.
		comment(bob, post(bob, "maths"), "x<y & y>z");
		row(album(bob), "Bob：x<y & y>z");
	}

	@Test
	public void anotherAlbumOfflineShowsNoneOfTheLastAlbumsPosts() throws Exception {
		amy();
		User bob = user("Bob"), carl = user("Carl");
		post(bob, "bob only");
		// Bob's album is loaded online first so its posts exist on the client. Carl's album,
		// opened offline afterwards, must have an empty wrapped adapter (the one inside the list's
		// header adapter), so none of Bob's posts carry over.
		row(album(bob), "bob only");
		offline(() -> {
			ListView list = (ListView) album(carl).findViewById(R.id.activity_yingyu_circle_listview);
			assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		});
	}

	@Test
	public void loadMoreAfterAFailedOneFetchesThatPage() throws Exception {
		amy();
		User bob = user("Bob");
		// Eleven posts, i from 0 to 10, newest first. A page holds 10, so the oldest, "page post
		// 0", is left for the second page and lands at index 10.
		for (int i = 0; i <= 10; i++) post(bob, "page post " + i);
		ListView list = (ListView) album(bob).findViewById(R.id.activity_yingyu_circle_listview);
		ListAdapter posts = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		idleUntil(() -> posts.getCount() == 10);
		// The last item of the outer adapter is the load-more footer. Offline, its click fails and
		// shows the footer hint; the next click online must fetch the same page, taking the count
		// from 10 to 11.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		offline(() -> {
			footer.performClick();
			idleUntil(() -> footer.findViewById(R.id.xlistview_footer_hint).getVisibility() == View.VISIBLE);
		});
		footer.performClick();
		idleUntil(() -> posts.getCount() == 11);
		assertEquals("page post 0", ((GroupItemEntity) posts.getItem(10)).content);
	}

	@Test
	public void closedAlbumUnregistersItsReceiver() {
		User me = amy();
		Intent update = new Intent("com.update.userinfo");
		// The receiver count for this action is taken before the album exists. After pause, stop
		// and destroy it must be back to that number.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size();
		ActivityController<MyPhotoActivity> album = Robolectric.buildActivity(MyPhotoActivity.class,
				new Intent(ctx, MyPhotoActivity.class).putExtra("USER_ID", me)).setup();
		album.pause().stop().destroy();
		assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
	}

	@Test
	public void imageBrowserPagesThroughItsListAndClosesOnTap() {
		ArrayList<String> images = new ArrayList<String>(Arrays.asList(RequestPath.IP + "/files/seed/banner.png", RequestPath.IP + "/files/seed/placeholder.png"));
		// IMAGE_POSITION 1 opens on the second of two images, hence "2/2"; paging to item 0 must
		// relabel it "1/2". A click on sildingFinishLayout then finishes the browser.
		Intent i = new Intent(ctx, ImageBrowserActivity.class).putExtra("IMAGE_POSITION", 1)
				.putStringArrayListExtra("IMAGE_LIST", images).putExtra("IMAGE_TYPE", 0).putExtra("IMAGE_COME", 1);
		ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, i).setup().get();
		TextView page = (TextView) browser.findViewById(R.id.imagebrowser_ptv_page);
		assertEquals("2/2", page.getText().toString());
		((ScrollViewPager) browser.findViewById(R.id.imagebrowser_svp_pager)).setCurrentItem(0);
		assertEquals("1/2", page.getText().toString());
		browser.findViewById(R.id.sildingFinishLayout).performClick();
		assertTrue(browser.isFinishing());
	}
}
