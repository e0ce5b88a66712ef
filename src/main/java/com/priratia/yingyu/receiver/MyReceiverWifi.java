/*
 * Shows a short toast centred on screen for each network condition it finds when the broadcast
 * arrives: one if mobile data is connected, one if WiFi is connected, and one if there is no
 * active network. The three checks are independent, so one broadcast can produce more than one
 * toast.
 */
package com.priratia.yingyu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class MyReceiverWifi extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		 	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		 	NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
           NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
          
           // 无移动数据模块的设备上没有对应的 NetworkInfo
           if (mobNetInfo != null && mobNetInfo.isConnected()) {  
        	   showToastInCenter(context, "已切换到数据流量请注意！");
           }  
           if (wifiNetInfo != null && wifiNetInfo.isConnected()) {  
        	   showToastInCenter(context, "已切换至WiFi");  
           }  
           if(cm.getActiveNetworkInfo()==null){
        	   showToastInCenter(context, "当前无网络连接");  
           }
	}

	public void showToastInCenter(Context context,String msg){
		Toast toast=Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// Centres the toast on both axes with no offset.
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0); 
		toast.show();
	}
	
}
