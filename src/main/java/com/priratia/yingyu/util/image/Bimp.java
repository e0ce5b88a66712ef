/*
 * Loads bitmaps from file and makes rounded-corner copies of a given size.
 */
package com.priratia.yingyu.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class Bimp {

	/** 读本地图片，读不到返回null */
	public static Bitmap getLoacalBitmap(String path) {
		// decodeFile gives null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	/** 把图片缩放到 w x h 并切成圆角 */
	public static Bitmap createFramedPhoto(int w, int h, Bitmap image, int radius) {
		// Scaling first makes the shader bitmap exactly w x h, so CLAMP never stretches edge
		// pixels into the round rect.
		Bitmap scaled = Bitmap.createScaledBitmap(image, w, h, true);
		// ARGB_8888 keeps alpha, so the area outside the rounded corners stays transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// radius is used for both corner axes; 0 gives square corners.
		new Canvas(output).drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		return output;
	}
}
