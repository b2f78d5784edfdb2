/*
 * Decodes bitmaps from files and streams, trying again after an OutOfMemoryError with a garbage
 * collection in between. decodeViaCacheFile copies a stream into a cache file so it can read it
 * twice: first for the image bounds, then for a downsampled decode sized to the requested
 * ImageSize. Each method returns null when no attempt yields a bitmap.
 */
package com.evririo.lockscreen.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapDecoder {
	private static final String TAG = BitmapDecoder.class.getSimpleName();

	@Nullable public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
		// For output
		Bitmap bitmap = null;

		// BitmapFactory.decodeFile might return null a low memory case,
		// so loop it
		final int loop = (opts != null && opts.inJustDecodeBounds) ? 1 : 2;
		// With inJustDecodeBounds set the decoder returns null by design and only fills the
		// options, so one pass is made; otherwise a null result or an error gets a second try.
		for (int tries = 0; bitmap == null && tries < loop; tries++) {
			try {
				bitmap = BitmapFactory.decodeFile(pathName, opts);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "decodeFile()", e);
				System.gc();
			}
		}

		return bitmap;
	}

	@Nullable public static Bitmap decodeStream(InputStream is) {
		// For output
		Bitmap bitmap = null;

		// BitmapFactory.decodeStream might return null a low memory case,
		// so loop it
		final int loop = 2;
		// Both tries read from the same InputStream, which is neither reopened nor reset.
		for (int tries = 0; bitmap == null && tries < loop; tries++) {
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "decodeStream()", e);
				System.gc();
			}
		}

		if (bitmap == null) Logger.d(TAG, "did not succeed to decode stream");
		else Logger.d(TAG, "succeeded to decode stream");

		return bitmap;
	}

	public static Bitmap decodeViaCacheFile(Context context, InputStream in,
			ImageSize spec, String configIconUrl) {
		Bitmap bitmap = null;
		File file = null;
		OutputStream out = null;
		InputStream fileIn = null;
		String cacheDirPath = context.getCacheDir().getPath();
		for (int tries = 0; bitmap == null && tries < 2; tries++)
			try {
				// The incoming stream can be read only once, so the cache file is written on the
				// first try and reused if the decode must be retried.
				if (file == null) {
					// Write the incoming stream to a cache file
					int index = configIconUrl.lastIndexOf("/");
					// The name is the current time in milliseconds plus the text after the last
					// slash, so "a/b/icon.png" becomes "<millis>_icon.png"; a string with no slash
					// is used whole.
					file = new File(cacheDirPath, String.format("%s_%s",
							System.currentTimeMillis(),
							configIconUrl.substring(index + 1)));
					out = new FileOutputStream(file);

					byte buf[] = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1)
						out.write(buf, 0, len);
					out.flush();
					out.close();

					Logger.d(TAG, "cache file " + file + " created");
				}

				// Read the file output
				fileIn = new FileInputStream(file);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// A ConfigBitmapSpec supplies its own pixel format; any other ImageSize decodes as
				// RGB_565.
				if (spec instanceof ConfigBitmapSpec)
					options.inPreferredConfig = ((ConfigBitmapSpec) spec)
							.getConfig();
				else
					options.inPreferredConfig = Bitmap.Config.RGB_565;

				options.inJustDecodeBounds = true;
				BitmapFactory
						.decodeStream(fileIn, null /* outPadding */, options);
				fileIn.close();

				// The sample size is the smaller of the two floor ratios, at least 1: a 1000x800
				// (height x width) image with a 300x300 spec gives ratios 3 and 2, so inSampleSize
				// 2.
				int heightRatio = (int) Math.floor(options.outHeight * 1.0
						/ spec.height);
				int widthRatio = (int) Math.floor(options.outWidth * 1.0
						/ spec.width);

				options.inJustDecodeBounds = false;
				options.inSampleSize = Math.max(1,
						Math.min(heightRatio, widthRatio));

				fileIn = new FileInputStream(file);

				bitmap = BitmapFactory
						.decodeStream(fileIn /* src */, null /* pad */, options);
				fileIn.close();
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "decodeStream()", e);
				System.gc();
			} catch (FileNotFoundException e) {
				Logger.e(TAG, "Can not find cache file!", e);
			} catch (IOException e) {
				Logger.e(TAG, "Error in saving file to disk from InputStream!",
						e);
			} finally {
				// out may still be open if writing failed; closing again here is harmless for the
				// streams already closed on the success path.
				closeQuietly(out);
				closeQuietly(fileIn);
				// The cache file is deleted after a successful try or after the last try.
				if (file != null && (bitmap != null || tries == 1))
					file.delete();
			}

		return bitmap;
	}

	/**
	 * Ignores null and logs, rather than throws, any IOException from close.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Logger.e(TAG, "close()", e);
		}
	}
}
