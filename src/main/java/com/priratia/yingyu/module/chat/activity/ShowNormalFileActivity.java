/*
 * Downloads the file attachment passed in the "msgbody" extra from its remote URL to its local
 * path through EMChatManager, showing progress as it arrives. On success the file is opened with
 * FileUtils and the screen closes. On error any file left at the local path is deleted, a toast
 * shows the message and the screen closes. Every callback posts its work with runOnUiThread before
 * it touches views.
 */
package com.priratia.yingyu.module.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.priratia.yingyu.R;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowNormalFileActivity extends Activity {

	private ProgressBar progressBar;
	private File file;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		FileMessageBody fileMessageBody = (FileMessageBody) getIntent()
				.getParcelableExtra("msgbody");

		file = new File(fileMessageBody.getLocalUrl());
		Map<String, String> maps = new HashMap<String, String>();
		// The share-secret header is sent only when the message carries a non-empty secret.
		if (!TextUtils.isEmpty(fileMessageBody.getSecret())) {
			maps.put("share-secret", fileMessageBody.getSecret());
		}
		EMChatManager.getInstance().downloadFile(
				fileMessageBody.getRemoteUrl(), fileMessageBody.getLocalUrl(),
				maps, new EMCallBack() {

					@Override
					public void onSuccess() {

						runOnUiThread(new Runnable() {
							public void run() {
								FileUtils.openFile(file,
										ShowNormalFileActivity.this);
								finish();
							}
						});
					}

					@Override
					public void onProgress(final int progress, String status) {

						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setProgress(progress);
							}
						});
					}

					@Override
					public void onError(int error, String msg) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Removes the partly written file so that a later attempt does not
								// find an incomplete copy at the local path.
								if (file != null && file.exists()
										&& file.isFile()) {
									file.delete();
								}
								String st1 = getResources().getString(
										R.string.Failed_to_download_file);
								Toast.makeText(ShowNormalFileActivity.this,
										st1 + msg, Toast.LENGTH_SHORT).show();
								finish();
							}
						});

					}
				});

	}

}
