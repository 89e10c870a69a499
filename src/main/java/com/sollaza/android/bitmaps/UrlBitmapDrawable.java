package com.sollaza.android.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * A BitmapDrawable of an image on the web. loadImageView fetches it in the background (through the
 * app's HTTP client) and keeps it in a memory cache keyed by URL.
 */
public class UrlBitmapDrawable extends BitmapDrawable {

	private static final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public UrlBitmapDrawable(ImageView view, Bitmap bitmap) {
		super(view.getResources(), bitmap);
	}

	/**
	 * Shows the image at url in view: at once if it is cached, otherwise after it has downloaded.
	 * The view is tagged with the URL, so when it is given another URL in the meantime (a
	 * recycled view), the older image is not set. A failed download leaves the view as it is.
	 */
	public static void loadImageView(final String url, final ImageView view) {
		view.setTag(url);

		Bitmap cached;
		synchronized (mCache) {
			cached = mCache.get(url);
		}
		if (cached != null) {
			view.setImageDrawable(new UrlBitmapDrawable(view, cached));
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				synchronized (mCache) {
					mCache.put(url, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageDrawable(new UrlBitmapDrawable(view, bitmap));
						}
					}
				});
			}
		}, "UrlBitmapDrawable").start();
	}

	private static Bitmap download(String url) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Sollaza/1.0");
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w("Could not download image " + url);
				return null;
			}
			HttpEntity entity = response.getEntity();
			InputStream in = AndroidHttpClient.getUngzippedContent(entity);
			try {
				return BitmapFactory.decodeStream(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			Log.w("Could not download image " + url, e);
			return null;
		}
		finally {
			client.close();
		}
	}
}
