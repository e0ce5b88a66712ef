/*
 * Posts a status-bar notification for an incoming chat message, naming the sender. init must run
 * before onNewMsg, which reads the stored context. Sound and vibration follow two boolean
 * preferences; lights are always requested.
 */
package com.priratia.yingyu.easemob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.util.ShareUtils;
import com.easemob.chat.EMMessage;

/**
 * 新消息通知栏提示
 */
public class EaseNotifier {
	/**
	 * With a fixed ID, each new notification replaces the previous one instead of stacking.
	 */
	protected static int notifyID = 341;
	protected Context appContext;

	public void init(Context context) {
		appContext = context;
	}

	public void onNewMsg(EMMessage message) {
		NotificationManager manager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping opens MainActivity, and auto-cancel removes the notification once it is tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 1,
				new Intent(appContext, MainActivity.class), 0);
		Notification.Builder builder = new Notification.Builder(appContext).setSmallIcon(R.drawable.icon)
				.setContentTitle("营语").setContentText(message.getFrom() + "发来一条消息")
				.setTicker("您有新的消息请注意查收").setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentIntent(contentIntent);
		// With sound on and vibration off, defaults becomes DEFAULT_LIGHTS | DEFAULT_SOUND.
		int defaults = Notification.DEFAULT_LIGHTS;
		// 声音和震动按设置提示
		if (ShareUtils.getSharePreBoolean(appContext, "SOUND_CUE")) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (ShareUtils.getSharePreBoolean(appContext, "VIBRA_CUE")) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);
		manager.notify(notifyID, builder.build());
	}
}
