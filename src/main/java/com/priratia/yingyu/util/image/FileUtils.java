/*
 * File helpers under external storage: avatar and photo directories, an existence check, directory
 * creation and recursive deletion.
 */
package com.priratia.yingyu.util.image;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/** 裁剪头像的输出目录（即 file:///sdcard/formats/） */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";
	/** 拍照的临时目录 */
	public static String SDPATH1 = Environment.getExternalStorageDirectory() + "/tempImage/";

	public static boolean isFileExist(String fileName) {
		// fileName is taken relative to SDPATH.
		return new File(SDPATH + fileName).exists();
	}

	public static File createSDDir(String dirName) throws IOException {
		File dir = new File(SDPATH + dirName);
		// exists() is also true for a plain file, which is then returned as it is.
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		return dir;
	}

	/** 删除目录下的文件和目录本身 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		// listFiles gives null when the path is not a readable directory, and then only the path
		// itself is deleted.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				// Goes depth first, so subdirectories are emptied before they are deleted.
				if (f.isDirectory())
					deleteDir(f.getPath());
				else
					f.delete();
			}
		// The result is ignored; a directory whose children could not be deleted stays in place.
		dir.delete();
	}
}
