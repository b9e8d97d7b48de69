/*
 * Starts Android share choosers for plain text or for an image with text. share merges subject,
 * text and link into one message and sends it; shareImage fetches a bitmap through the shared
 * ImageLoader, and shareBitmap hands it to ShareBitmapTask, which writes it to a JPEG in the
 * external cache on a background thread and then opens the chooser with that file. Results come
 * back through ShareImageCallback, and a bitmap found recycled while saving makes shareImage start
 * over.
 */
package com.dalmevik.android.vampirediaries.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalmevik.android.vampirediaries.R;
import com.talbetec.android.core.image.ImageLoader;
import com.talbetec.android.core.image.ImageRef;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareUtils {

	private static final String TAG = "ShareUtils";
	private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();
	
	private ShareUtils() {
	}
	
	public static void shareText(
			final Activity context,
			final String subject, final String text, final String link) {
		share(context, subject, text, link, null);
	}
	
	public static void share(
			final Activity context,
			final String subject, final String text, final String link,
			final Uri imageUri) {
		
		// Parts are joined only when non-empty: subject, text and link give subject, a newline,
		// text, a space, link; text and link alone give "text link"; a link alone gives just the
		// link.
		final StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(subject)) {
			sb.append(subject);
		}
		if (!TextUtils.isEmpty(text)) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(text);
		}
		if (!TextUtils.isEmpty(link)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(link);
		}
		final String mergedMessage = sb.toString();
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, mergedMessage);
		if (imageUri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.setType("image/*");
		}
		
		context.startActivity(Intent.createChooser(shareIntent, "Share"));
	}
	
	public interface ShareImageCallback {
		void onShare();
		void onError(boolean bitmapRecycled);
	}
	
	public static void shareImage(
			final Activity context,
			final String subject, final String text, final String link,
			final ImageRef image,
			final ShareImageCallback callback) {
		
		if (DebugUtils.DEBUG) {
			Log.d(TAG, "shareImage: " + image);
		}
		
		// Turns a recycled-bitmap error into a fresh shareImage call, which loads the image again;
		// every other error reaches the caller as onError(false).
		final ShareImageCallback callbackWrapper = new ShareImageCallback() {
			@Override
			public void onShare() {
				callback.onShare();
			}
			@Override
			public void onError(final boolean bitmapRecycled) {
				if (bitmapRecycled) {
					if (DebugUtils.DEBUG) {
						Log.d(TAG, "callbackWrapper: bitmapRecycled => shareImage"
						);
					}
					shareImage(context, subject, text, link, image, callback);
				} else {
					if (DebugUtils.DEBUG) {
						Log.d(TAG, "callbackWrapper: !bitmapRecycled => onError"
						);
					}
					callback.onError(false);
				}
			}
		};
		
		// A non-null return is shared below; when it is null, only this callback's methods can
		// start the share or report the error.
		final Bitmap imageBitmap = IMAGE_LOADER.loadBitmap(image, new ImageLoader.Callback() {
			@Override
			public void onBitmapLoaded(final ImageRef imgRef, final Bitmap bitmap) {
				
				if (DebugUtils.DEBUG) {
					Log.d(TAG, "IMAGE_LOADER: onBitmapLoaded => shareBitmap");
				}
				
				shareBitmap(context, subject, text, link, bitmap, callbackWrapper);
			}
			
			@Override
			public void onError(ImageRef imgRef) {
				
				if (DebugUtils.DEBUG) {
					Log.d(TAG, "IMAGE_LOADER: onError => onError");
				}
				
				callback.onError(false);
			}
		});
		
		if (imageBitmap != null) {
			
			if (DebugUtils.DEBUG) {
				Log.d(TAG, "shareImage: imageBitmap != null => shareBitmap");
			}
			
			// The immediately available bitmap is shared on a later pass of the calling thread's
			// looper rather than inside this call; new Handler() needs the calling thread to have
			// a Looper.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					shareBitmap(context, subject, text, link, imageBitmap, callbackWrapper);
				}
			});
		}
	}
	
	public static void shareBitmap(
			final Activity context,
			final String subject, final String text, final String link,
			final Bitmap bitmap,
			final ShareImageCallback callback) {
		new ShareBitmapTask(context, subject, text, link, callback)
				.execute(bitmap);
	}
	
	private static class ShareBitmapTask extends AsyncTask<Bitmap, Void, Uri> {

		private Activity mContext;
		private ShareImageCallback mCallback;
		
		/**
		 * Set in doInBackground and read in onPostExecute, telling the callback whether a null Uri
		 * came from a recycled bitmap rather than a missing cache directory or a write failure.
		 */
		private boolean mBitmapRecycled;
		
		ShareBitmapTask(final Activity context,
				final String subject, final String text, final String link,
				final ShareImageCallback callback) {
			mContext = context;
			mCallback = callback;
		}
		
		@Override
		protected Uri doInBackground(Bitmap... params) {
			
			Uri uri = null;
			
			Bitmap bitmap = params[0];
			
			// getExternalCacheDir returns null when external storage is unavailable; the task then
			// yields a null Uri with mBitmapRecycled false.
			File cacheDir = mContext.getExternalCacheDir();

			if (cacheDir != null) {

				// Every share writes the same file name, so each save replaces the previous image.
				File tmpFile = new File(cacheDir, "caption.jpg");
				try {
					
					// The recycle check and the compress run under the bitmap's monitor, so code
					// that also synchronizes on it cannot recycle it between the two.
					synchronized (bitmap) {
						if (bitmap.isRecycled()) {
							if (DebugUtils.DEBUG) {
								Log.d(TAG, "ShareBitmapTask: bitmap.isRecycled => return null");
							}
							mBitmapRecycled = true;
							return uri;
						} else {
							
							FileOutputStream out = new FileOutputStream(tmpFile);
							bitmap.compress(
									Bitmap.CompressFormat.JPEG, 100,
									out);
							out.close();
							
							if (DebugUtils.DEBUG) {
								Log.d(TAG, "ShareBitmapTask: bitmap.compress => return");
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (DebugUtils.DEBUG) {
						Log.d(TAG, "ShareBitmapTask: IOException => return null");
					}
					return uri;
				}

				uri = Uri.fromFile(tmpFile);
		
			}
			
			return uri;
		}
		
		@Override
		protected void onPostExecute(Uri uri) {
			
			// Runs on the UI thread; a null Uri becomes onError, with true only when the bitmap
			// was recycled, which shareImage's wrapper turns into a retry.
			if (uri == null) {
				
				if (DebugUtils.DEBUG) {
					Log.d(TAG, "ShareBitmapTask: onPostExecute, uri == null => onError(mBitmapRecycled), mBitmapRecycled = " + mBitmapRecycled);
				}
				
				mCallback.onError(mBitmapRecycled);
			} else {
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						mContext.getString(R.string.shareMessage1));
			
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/*");
				
				mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
				
				// Fires as soon as the chooser has been started, not after the user picks a
				// target.
				mCallback.onShare();
				
				if (DebugUtils.DEBUG) {
					Log.d(TAG, "ShareBitmapTask: onPostExecute => onShare");
				}
			}
		     
		}
		
	}
}
