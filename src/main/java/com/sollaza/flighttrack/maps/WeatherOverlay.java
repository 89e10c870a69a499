/*
 * Downloads a single radar composite image for a fixed latitude/longitude box, makes it
 * semi-transparent, and draws it stretched over that box on a map. The image and its load time are
 * static, so every instance shares them. updateWeatherMap starts a background download under one
 * shared key, but only when no image is held or the held one is older than the refresh cutoff. The
 * result reaches setWeatherImage through the callback that onResume registers and onPause removes,
 * and setWeatherImage sends a broadcast so the map redraws. getUpdateInterval tells the caller how
 * long to wait before the next update call.
 */
package com.sollaza.flighttrack.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WeatherOverlay extends Overlay implements UpdateableOverlay {

	private static final String DOWNLOAD_KEY = "weatheroverlay";

	private static final String WUNDERGROUND_BASE_URL = "http://radblast.wunderground.com/cgi-bin/radar/WUNIDS_composite?";

	/**
	 * Bounds of the box in degrees. They are also sent in the request URL, so the returned image
	 * covers the same area that the corner points below place it on.
	 */
	private static final float MIN_LAT = 25f;
	private static final float MAX_LAT = 50f;
	private static final float MIN_LON = -125.95f;
	private static final float MAX_LON = -64.25f;

	/**
	 * Requested image size in pixels. The drawn size comes from the map projection, not from these
	 * values.
	 */
	private static final int WIDTH = 1260;
	private static final int HEIGHT = 900;

	private static final int REFRESH_CUTOFF = 600000; // 10 minutes

	/**
	 * Static, so it is shared by all overlays and clearWeatherImage can reset it without an
	 * instance.
	 */
	private static Bitmap mWeatherImage = null;
	private static Calendar mLastUpdated = null;

	private GeoPoint mUpperLeftCorner;
	private GeoPoint mBottomRightCorner;

	private Context mContext;

	/**
	 * Null results from failed or out-of-memory downloads are ignored, so the current state stays
	 * until the next attempt.
	 */
	private BackgroundDownloader.OnDownloadComplete<Bitmap> mDownloadCallback = new BackgroundDownloader.OnDownloadComplete<Bitmap>() {
		@Override
		public void onDownload(Bitmap bmp) {
			if (bmp != null) {
				Log.d("Weather radar map loaded, adding to map.");
				setWeatherImage(bmp);
			}
		}
	};

	public WeatherOverlay(Context context) {
		mContext = context;

		// GeoPoint takes latitude then longitude in microdegrees, so the upper-left corner pairs
		// the northern latitude with the western longitude.
		mUpperLeftCorner = new GeoPoint(DataUtils.convertFloatToE6(MAX_LAT), DataUtils.convertFloatToE6(MIN_LON));
		mBottomRightCorner = new GeoPoint(DataUtils.convertFloatToE6(MIN_LAT), DataUtils.convertFloatToE6(MAX_LON));
	}

	@Override
	public long getUpdateInterval() {
		long nextDesiredUpdate = REFRESH_CUTOFF;

		// With no image yet, or while a download is running, the full cutoff is returned.
		// Otherwise the remaining time is returned: an image loaded 4 minutes ago gives 600000 -
		// 240000 = 360000 ms, and an overdue one gives 0.
		if (mLastUpdated != null && !BackgroundDownloader.getInstance().isDownloading(DOWNLOAD_KEY)) {
			Calendar now = Calendar.getInstance();
			nextDesiredUpdate = REFRESH_CUTOFF - (now.getTimeInMillis() - mLastUpdated.getTimeInMillis());
			if (nextDesiredUpdate <= 0L) {
				nextDesiredUpdate = 0L;
			}
		}

		return nextDesiredUpdate;
	}

	@Override
	public void onPause() {
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_KEY, mDownloadCallback);
	}

	@Override
	public void onResume() {
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		// Skips a new request while one is already running, then registers the callback so the
		// result of the running or new download is delivered here.
		if (!downloader.isDownloading(DOWNLOAD_KEY)) {
			updateWeatherMap();
		}
		downloader.registerDownloadCallback(DOWNLOAD_KEY, mDownloadCallback);
	}

	public void update() {
		updateWeatherMap();
	}

	public void updateWeatherMap() {
		// Only update if more than 10 minutes have passed since the last update
		boolean doUpdate = false;
		if (mLastUpdated == null) {
			doUpdate = true;
		}
		else {
			Calendar now = Calendar.getInstance();
			if (Math.abs(mLastUpdated.getTimeInMillis() - now.getTimeInMillis()) > REFRESH_CUTOFF) {
				doUpdate = true;
			}
		}

		if (!doUpdate) {
			Log.d("Weather radar is up to date, not refreshing.");
		}
		else {
			// Clears the old image and timestamp before downloading, so the overlay draws nothing
			// until the new bitmap arrives.
			setWeatherImage(null);
			final String urlStr = getWundergroundUrl(MIN_LAT, MAX_LAT, MIN_LON, MAX_LON, WIDTH, HEIGHT);

			BackgroundDownloader.Download<Bitmap> download = new BackgroundDownloader.Download<Bitmap>() {
				@Override
				public Bitmap doDownload() {
					Log.d("Starting download of weather radar map: " + urlStr);
					Bitmap bitmap = null;
					try {
						try {
							URLConnection conn = new URL(urlStr).openConnection();
							conn.setDoInput(true);

							InputStream is = conn.getInputStream();

							try {
								bitmap = BitmapFactory.decodeStream(is);
							}
							finally {
								is.close();
							}
						}
						catch (MalformedURLException e) {
							Log.w("Invalid URL for weather radar map image.", e);
						}
						catch (IOException e) {
							Log.w("Could not download weather radar map image.", e);
						}

						if (bitmap != null) {
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();

							// Every non-transparent pixel keeps its rgb value and gets a fixed alpha of 0xAF
							int alpha = 0xAF000000;
							int rgbFilter = 0x00FFFFFF;

							// Copies to a mutable ARGB_4444 bitmap so its pixels can be rewritten.
							// The decoded original is recycled right after to free its memory.
							Bitmap transparentWeatherImage = bitmap.copy(Bitmap.Config.ARGB_4444, true);

							bitmap.recycle();

							// A single row buffer is reused for every row, so only w ints are held
							// rather than the whole image.
							int[] pixels = new int[w];

							for (int y = 0; y < h; y++) {
								transparentWeatherImage.getPixels(pixels, 0, w, 0, y, w, 1);
								for (int i = 0; i < w; i++) {
									int color = pixels[i];
									int pAlpha = color >> 24;
									// Fully transparent pixels are left as they are. Any other
									// pixel gets alpha 0xAF: for example, 0xFF00FF00 becomes
									// 0xAF000000 + 0x0000FF00 = 0xAF00FF00.
									if (pAlpha != 0x00) {
										pixels[i] = alpha + (color & rgbFilter);
									}
								}
								transparentWeatherImage.setPixels(pixels, 0, w, 0, y, w, 1);
							}

							return transparentWeatherImage;
						}
					}
					catch (OutOfMemoryError e) {
						Log.w("Could not load weather radar map - ran out of memory.", e);
						// Frees the shared image and timestamp to recover memory. Null is then
						// returned, so the callback does nothing.
						clearWeatherImage();
					}
					return null;
				}
			};

			BackgroundDownloader.getInstance().startDownload(DOWNLOAD_KEY, download, mDownloadCallback);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawn only in the non-shadow pass, so the image is painted once per frame.
		if (!shadow) {
			super.draw(canvas, mapView, shadow);

			if (mWeatherImage != null) {
				Projection p = mapView.getProjection();

				Point upperLeftPoint = p.toPixels(mUpperLeftCorner, null);
				Point bottomRightPoint = p.toPixels(mBottomRightCorner, null);

				// Skips drawing when the western corner projects to the right of the eastern
				// corner, so an inverted rectangle is never drawn.
				if (upperLeftPoint.x <= bottomRightPoint.x) {
					Rect desiredRect = new Rect(upperLeftPoint.x, upperLeftPoint.y, bottomRightPoint.x,
							bottomRightPoint.y);
					canvas.drawBitmap(mWeatherImage, null, desiredRect, null);
				}
			}
		}
	}

	/**
	 * Null clears the image and timestamp. A non-null bitmap is stored with the current time,
	 * which drives both the refresh check in updateWeatherMap and getUpdateInterval.
	 */
	protected void setWeatherImage(Bitmap weatherImage) {
		if (weatherImage == null) {
			clearWeatherImage();
		}
		else {
			mWeatherImage = weatherImage;
			mLastUpdated = Calendar.getInstance();
		}

		// Send out a broadcast so the map can redraw
		Intent intent = new Intent("com.sollaza.flighttrack.MAP_OVERLAY_UPDATED");
		mContext.sendBroadcast(intent);
	}

	public static void clearWeatherImage() {
		if (mWeatherImage != null) {
			mWeatherImage.recycle();
			mWeatherImage = null;
		}
		mLastUpdated = null;
	}

	/**
	 * Builds the query from fixed parameters plus the box and image size. The rand value changes
	 * on each call, so each request URL differs. The parameters are encoded as UTF-8 and then
	 * passed through NetUtils.toServerUrl.
	 */
	private String getWundergroundUrl(double minLat, double maxLat, double minLon, double maxLon, int width, int height) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type", "N0R"));
		params.add(new BasicNameValuePair("frame", "0"));
		params.add(new BasicNameValuePair("num", "1"));
		params.add(new BasicNameValuePair("delay", "25"));
		params.add(new BasicNameValuePair("smooth", "1"));
		params.add(new BasicNameValuePair("min", "2"));
		params.add(new BasicNameValuePair("noclutter", "0"));
		params.add(new BasicNameValuePair("rainsnow", "1"));
		params.add(new BasicNameValuePair("theext", ".gif"));
		params.add(new BasicNameValuePair("brand", "sollaza"));
		params.add(new BasicNameValuePair("reproj.automerc", "1"));
		params.add(new BasicNameValuePair("minlat", minLat + ""));
		params.add(new BasicNameValuePair("maxlat", maxLat + ""));
		params.add(new BasicNameValuePair("minlon", minLon + ""));
		params.add(new BasicNameValuePair("maxlon", maxLon + ""));
		params.add(new BasicNameValuePair("width", width + ""));
		params.add(new BasicNameValuePair("height", height + ""));
		params.add(new BasicNameValuePair("rand", ((int) (Math.random() * 1000000)) + ""));

		String encodedParams = URLEncodedUtils.format(params, "UTF-8");

		return NetUtils.toServerUrl(WUNDERGROUND_BASE_URL + encodedParams);
	}
}
