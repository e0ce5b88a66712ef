/*
 * Stores strings and Serializable objects in a folder under the cache directory, one file per key,
 * named after the key's hashCode. Each file starts with an expiry time in milliseconds, followed
 * by the serialized value. Reads check that time first and delete the file once it has passed.
 */
package com.priratia.yingyu.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个键一个文件，存字符串或Serializable对象，可设保存秒数
 */
public class ACache {
	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public void put(String key, String value) {
		put(key, value, -1);
	}

	public void put(String key, Serializable value) {
		put(key, value, -1);
	}

	/** saveTime 秒后过期，负数表示不过期 */
	public void put(String key, Serializable value, int saveTime) {
		// saveTime 60 gives now plus 60000 ms. A negative value gives Long.MAX_VALUE, which is
		// never passed.
		long deadline = saveTime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + saveTime * 1000L;
		ObjectOutputStream out = null;
		try {
			// Any existing file for the key is overwritten, and write errors are only printed.
			out = new ObjectOutputStream(new FileOutputStream(file(key)));
			out.writeLong(deadline);
			out.writeObject(value);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public String getAsString(String key) {
		Object o = getAsObject(key);
		// A stored value that is not a String gives null.
		return o instanceof String ? (String) o : null;
	}

	/** 没有或已过期时返回null */
	public Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			if (System.currentTimeMillis() > in.readLong()) {
				// The stream is closed before the delete so the file is not held open.
				close(in);
				f.delete();
				return null;
			}
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private File file(String key) {
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception ignored) {
		}
	}
}
