/*
 * Tests the circle tab, Yingyu_Circle_Fragment, attached to a bare FragmentActivity. It covers the
 * feed and its header, the cached feed shown offline, pull to refresh, the reload after a profile
 * broadcast, publishing text and pictures through PublishActivity and PhotoActivity, liking, and
 * the picture preview. The static helpers here create users and posts, attach the fragment and
 * read rows; CircleDetailsTest and CircleAlbumTest reuse them. Rows are built fresh from the
 * list's adapter by position instead of read from laid-out children. Every wait for asynchronous
 * loading goes through idleUntil.
 */
package com.priratia.yingyu.module.yingyucircle;

import static com.priratia.yingyu.TestSupport.call;
import static com.priratia.yingyu.TestSupport.idleUntil;
import static com.priratia.yingyu.TestSupport.newPhone;
import static com.priratia.yingyu.TestSupport.register;
import static com.priratia.yingyu.TestSupport.server;
import static com.priratia.yingyu.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.yingyucircle.activity.PhotoActivity;
import com.priratia.yingyu.module.yingyucircle.activity.PicturePreViewActivity;
import com.priratia.yingyu.module.yingyucircle.activity.PublishActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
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

/** The circle tab: feed, publish, like and picture preview against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CircleFeedTest {
	/**
	 * Returned as the gallery's pick in pick; its byte length is later compared with the uploaded
	 * copy.
	 */
	static final File PICTURE = new File("stubs/server/placeholder.png");
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		server();
	}

	/** A user with a nickname, as the server gives it. */
	static User user(String nickname) {
		User u = register(newPhone(), "pw123");
		return JSONUtil.fromJson(call("user/update/?id=" + u.id + "&nickname=" + nickname), User.class);
	}

	/**
	 * Unlike CircleDetailsTest.comment it sends no mtype, which makes a post rather than a
	 * comment; returns the new id.
	 */
	static String post(User owner, String content) throws Exception {
		return new JSONObject(call("message/addMessage?ownerid=" + owner.id + "&content=" + URLEncoder.encode(content, "UTF-8"))).getString("id");
	}

	/** The circle tab as MainActivity hosts it. */
	static Yingyu_Circle_Fragment feed(FragmentActivity host) {
		Yingyu_Circle_Fragment f = new Yingyu_Circle_Fragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f;
	}

	static FragmentActivity host() {
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	static ListView list(Yingyu_Circle_Fragment f) {
		return (ListView) f.getView().findViewById(R.id.yingyu_circle_listview);
	}

	/**
	 * Builds a new row view for position with no convertView. It returns null while there is no
	 * adapter or too few items, which text passes on as null so waitForRow keeps waiting.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter() != null && list.getAdapter().getCount() > position ? list.getAdapter().getView(position, null, list) : null;
	}

	static String text(View row, int id) {
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	static void waitForRow(ListView list, int position, String content) {
		idleUntil(() -> content.equals(text(row(list, position), R.id.feed_item_etv_content)));
	}

	@Test
	public void feedShowsHeaderNewestPostsCacheOfflineAndReloads() throws Exception {
		User me = signIn(ctx);
		// Nickname and pic are changed only in the cached copy. The header reads them from there,
		// and the avatar must load from RequestPath.IP + pic into the image loader's memory cache.
		me.nickname = "Amy";
		me.pic = "/files/seed/placeholder.png";
		ACache.get(ctx).put("USER_INFO_ACACHE", me);
		User bob = user("Bob");
		post(bob, "old");
		post(bob, "tea $_^# cake");
		Yingyu_Circle_Fragment f = feed(host());
		View header = f.getView();
		assertEquals("Amy", ((TextView) header.findViewById(R.id.user_account1)).getText().toString());
		assertEquals(me.phone, ((TextView) header.findViewById(R.id.user_name2)).getText().toString());
		idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(RequestPath.IP + me.pic, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		ListView list = list(f);
		// Newest first: "tea & cake" at position 1, "old" at 2. The row shows "tea & cake" for
		// content posted as "tea $_^# cake".
		waitForRow(list, 1, "tea & cake");
		View first = row(list, 1);
		assertEquals("Bob", text(first, R.id.feed_item_htv_name));
		assertEquals("刚刚", text(first, R.id.feed_item_htv_time));
		// A fresh post shows zero likes and zero comments.
		assertEquals("0", text(first, R.id.feeaad_item_zan_commentcount_text));
		assertEquals("0", text(first, R.id.feed_item_message_commentcount_text));
		assertEquals("old", text(row(list, 2), R.id.feed_item_etv_content));

		// offline: the cached feed shows at once, with the network dialog
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored. A null active network is how the fragment sees
		// being offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The second fragment, built offline, must show the feed cached by the first load at once
		// and raise an alert dialog. Its refresh must still end with the spinner off.
		Yingyu_Circle_Fragment off = feed(host());
		assertEquals("tea & cake", text(row(list(off), 1), R.id.feed_item_etv_content));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		SwipeRefreshLayout offSwipe = (SwipeRefreshLayout) off.getView().findViewById(R.id.id_swipe_ly);
		offSwipe.setRefreshing(true);
		off.onRefresh();
		idleUntil(() -> !offSwipe.isRefreshing());
		shadowOf(cm).setActiveNetworkInfo(online);

		// pull to refresh
		post(bob, "fresh");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.getView().findViewById(R.id.id_swipe_ly);
		swipe.setRefreshing(true);
		// The spinner is set by hand because onRefresh is called directly rather than by a swipe.
		f.onRefresh();
		waitForRow(list, 1, "fresh");
		idleUntil(() -> !swipe.isRefreshing());

		// a profile change is broadcast: header and feed reload
		me.nickname = "Amy Li";
		ACache.get(ctx).put("USER_INFO_ACACHE", me);
		post(bob, "later");
		ctx.sendBroadcast(new Intent("com.update.userinfo"));
		waitForRow(list, 1, "later");
		assertEquals("Amy Li", ((TextView) header.findViewById(R.id.user_account2)).getText().toString());
	}

	@Test
	public void feedLoadsWithNoUserCached() throws Exception {
		post(user("Bob"), "no one cached");
		waitForRow(list(feed(host())), 1, "no one cached");
	}

	/** Picks one picture through PhotoActivity, the test answering as the gallery. */
	static void pick(PublishActivity pub) {
		GridView grid = (GridView) pub.findViewById(R.id.publish_grid);
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		Intent toPhoto = shadowOf(pub).getNextStartedActivityForResult().intent;
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, toPhoto).setup().get();
		Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PICTURE)));
		assertTrue(photo.isFinishing());
		shadowOf(pub).receiveResult(toPhoto, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
	}

	/** Opens PublishActivity from the camera icon, types, picks pictures and posts. */
	static PublishActivity publish(FragmentActivity host, Yingyu_Circle_Fragment f, String text, int pictures) {
		f.getView().findViewById(R.id.quanzi_phto).performClick();
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), i.getComponent().getClassName());
		PublishActivity pub = Robolectric.buildActivity(PublishActivity.class, i).setup().get();
		((TextView) pub.findViewById(R.id.publish_content)).setText(text);
		for (int n = 0; n < pictures; n++) pick(pub);
		assertEquals(pictures + 1, ((GridView) pub.findViewById(R.id.publish_grid)).getAdapter().getCount());
		pub.findViewById(R.id.publish_send).performClick();
		idleUntil(pub::isFinishing);
		return pub;
	}

	@Test
	public void publishStoresTextAndPicturesAndTheFeedShowsThem() throws Exception {
		User me = signIn(ctx);
		FragmentActivity host = host();
		Yingyu_Circle_Fragment f = feed(host);
		f.getView().findViewById(R.id.quanzi_phto).performClick();
		PublishActivity empty = Robolectric.buildActivity(PublishActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// Sending with no text shows the toast and keeps the screen open.
		empty.findViewById(R.id.publish_send).performClick();
		assertEquals("不允许为空", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		publish(host, f, "plain & simple", 0);
		publish(host, f, "two & more", 3);
		ListView list = list(f);
		waitForRow(list, 1, "two & more");
		// With three pictures, the nine-picture layout shows the third cell of its first row and
		// hides the second row. The text-only post hides its single image view.
		LinearLayout grid = (LinearLayout) row(list, 1).findViewById(R.id.nine_pic_layout);
		assertEquals(View.VISIBLE, ((LinearLayout) grid.getChildAt(0)).getChildAt(2).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).getVisibility());
		assertEquals("plain & simple", text(row(list, 2), R.id.feed_item_etv_content));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.feed_item_imageview_content).getVisibility());

		// Index 0 is the newest post, owned by me. Its third image is downloaded byte by byte and
		// must match PICTURE's length.
		JSONObject top = new JSONArray(call("message/getAllMessages?currentUserid=" + me.id)).getJSONObject(0);
		assertEquals(me.id, top.getString("ownerid"));
		JSONArray imgs = top.getJSONArray("msgImgs");
		assertEquals(3, imgs.length());
		int size = 0;
		try (InputStream in = new URL(RequestPath.IP + imgs.getJSONObject(2).getString("path")).openStream()) {
			while (in.read() >= 0) size++;
		}
		assertEquals(PICTURE.length(), size);
	}

	@Test
	public void likeRaisesTheCountOnceAndThenRefuses() throws Exception {
		User me = signIn(ctx);
		post(user("Bob"), "like me");
		ListView list = list(feed(host()));
		waitForRow(list, 1, "like me");
		// The first like shows the success toast, raises the count to "1" and sets praiseStatus
		// and praiseCount on the server. A second tap is refused with a toast at once, without
		// waiting.
		row(list, 1).findViewById(R.id.feed_item_layout_commentcount_zan).performClick();
		idleUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(row(list, 1), R.id.feeaad_item_zan_commentcount_text));
		JSONObject top = new JSONArray(call("message/getAllMessages?currentUserid=" + me.id)).getJSONObject(0);
		assertEquals("1", top.getString("praiseStatus"));
		assertEquals("1", top.getString("praiseCount"));

		row(list, 1).findViewById(R.id.feed_item_layout_commentcount_zan).performClick();
		assertEquals("已经点过赞哦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAPictureOpensItsPreview() {
		signIn(ctx);
		FragmentActivity host = host();
		Yingyu_Circle_Fragment f = feed(host);
		publish(host, f, "one", 1);
		ListView list = list(f);
		waitForRow(list, 1, "one");
		// A one-picture post shows in the single image view. Its click starts the preview with an
		// imgPath under RequestPath.IP + "/files/". The preview must load that URL into the memory
		// cache, and a tap on the image closes it.
		row(list, 1).findViewById(R.id.feed_item_imageview_content).performClick();
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(PicturePreViewActivity.class.getName(), i.getComponent().getClassName());
		String url = i.getStringExtra("imgPath");
		assertTrue(url.startsWith(RequestPath.IP + "/files/"));
		PicturePreViewActivity preview = Robolectric.buildActivity(PicturePreViewActivity.class, i).setup().get();
		idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		preview.findViewById(R.id.picture_preview_img).performClick();
		assertTrue(preview.isFinishing());
	}

	/** Opens the details of the feed's first post the way a row tap does. */
	static YingyuCircleDetailsActivity openDetails(FragmentActivity host, ListView list) {
		list.performItemClick(row(list, 1), 1, 1);
		Intent i = shadowOf(host).getNextStartedActivity();
		assertNotNull(i.getSerializableExtra("NEWSPAPER"));
		return Robolectric.buildActivity(YingyuCircleDetailsActivity.class, i).setup().get();
	}
}
