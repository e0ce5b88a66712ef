/*
 * Launches the system gallery picker once, then copies the chosen image into the app's cache
 * directory. The copy's path is returned under "path" with RESULT_OK. The activity finishes after
 * any result.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.priratia.yingyu.util.ShowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选一张图片：选中的图片复制到缓存目录，文件路径以 "path" 返回（RESULT_OK）；
 * 未选则 RESULT_CANCELED
 */
public class PhotoActivity extends Activity {

	/** 已选图片的位图，由放入的页面 recycle 并 clear（个人信息页的头像） */
	public static List<Bitmap> bitmap = new ArrayList<Bitmap>();

	private static final int RESULT_LOAD_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Launches only on a fresh start; after a recreate the pending result still arrives, so
		// launching again would open a second picker.
		if (savedInstanceState == null) {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancel, a missing intent or a missing URI skips to finish without setResult, so the
		// caller gets RESULT_CANCELED.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// The file is named by the current time in milliseconds.
				File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
				// The result is set only after both streams close; an IOException leaves it
				// canceled and shows a toast.
				setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
				ShowToast.showToast(this, "读取图片失败");
			}
		}
		// Finishes in every case, returning to the caller.
		finish();
	}
}
