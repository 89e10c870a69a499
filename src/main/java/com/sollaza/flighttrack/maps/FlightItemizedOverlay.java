/*
 * Draws a set of flights on a Google map: for each flight with enough data it adds airport pins, a
 * rotated plane marker and a geodesic route, and paints the routes as clipped canvas paths beneath
 * the item markers. setFlights rebuilds mItems and mFlightRoutes from scratch but reuses airport
 * items, keyed by airport code, across calls. It counts how many flights use each airport as
 * origin, arrival or original destination, and those counts pick the pin artwork and decide when a
 * pin is dropped. Each frame, draw projects every route to pixels, smooths away sub-pixel rounding
 * and clips each segment to the view. Taps go to a listener when one is set and to the base
 * balloons otherwise, and the item with the open balloon is tracked so setFlights can reopen it.
 */
package com.sollaza.flighttrack.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.sollaza.android.Log;
import com.sollaza.android.MapUtils;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.widget.BalloonItemizedOverlay;
import com.sollaza.android.widget.StandardBalloonAdapter;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Location;
import com.sollaza.flightlib.data.Plane;
import com.sollaza.flightlib.data.Region;
import com.sollaza.flightlib.utils.DataUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Item overlay backed by mItems; the base class reads items through createItem and size whenever
 * populate runs, which happens in invalidateOverlay.
 */
public class FlightItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	/**
	 * The casts in this class rely on AIRPORT items being AirportOverlayItem and FLIGHT items
	 * being PlaneOverlayItem, as those subclasses' constructors set.
	 */
	public static enum OverlayItemType {
		AIRPORT, FLIGHT
	}

	/**
	 * Pairs a map item with the flight that created it; mIsFlightSaved is false for items built
	 * for the extra flight passed to setFlights.
	 */
	public static class FlightOverlayItem {

		public OverlayItemType mOverlayItemType;
		public OverlayItem mOverlayItem;
		/**
		 * For an airport item this is the flight that first created the pin, and findNewTappedItem
		 * matches on it.
		 */
		public Flight mFlight;
		public boolean mIsFlightSaved;

		public FlightOverlayItem() {
		}

		public FlightOverlayItem(OverlayItemType type, OverlayItem overlayItem, Flight flight, boolean isSaved) {
			mOverlayItemType = type;
			mOverlayItem = overlayItem;
			mFlight = flight;
			mIsFlightSaved = isSaved;
		}
	}

	/**
	 * One item per airport code, shared by every flight that touches that airport. Its counters
	 * are reset and recounted by setFlights and decremented by deleteFlight, and a pin is removed
	 * once all three reach zero. It caches the rendered marker bitmap and remembers which counts
	 * were nonzero when the bitmap was drawn.
	 */
	public static class AirportOverlayItem extends FlightOverlayItem {

		public Airport mAirport;
		public int mOriginCount;
		public int mDestinationCount;
		public int mOrigDestinationCount;
		/**
		 * Set to three quarters of the rendered bitmap height, e.g. a 48 px tall pin gives 36.
		 */
		private int mBalloonOffset; // for pin markers

		private Bitmap mRenderedBitmap;

		/**
		 * These record which counters were nonzero at render time, so setupAirportPinMarker can
		 * skip rendering when the arrow layout would come out the same.
		 */
		private boolean mRenderedAsOrigin;
		private boolean mRenderedAsDestination;
		private boolean mRenderedAsOriginalDestination;

		public AirportOverlayItem(BalloonOverlayItem overlayItem, Flight flight, boolean isSaved, Airport airport) {
			super(OverlayItemType.AIRPORT, overlayItem, flight, isSaved);

			mAirport = airport;
			mOriginCount = 0;
			mDestinationCount = 0;
			mOrigDestinationCount = 0;

			mRenderedBitmap = null;
			mRenderedAsOrigin = false;
			mRenderedAsDestination = false;
			mRenderedAsOriginalDestination = false;
			mBalloonOffset = 0;
		}

		/**
		 * Recycles the cached bitmap, which the item's marker still wraps until a new one is
		 * rendered. It is only called just before re-rendering or when the pin is being removed.
		 */
		public void cleanup() {
			if (mRenderedBitmap != null) {
				mRenderedBitmap.recycle();
				mRenderedBitmap = null;
			}
		}

		/**
		 * Lays out an optional left arrow, the airport-code label and an optional right arrow on a
		 * pin background padded around them. It renders them once into a bitmap and sets that as
		 * the marker, anchored at bottom centre. Destination or original-destination airports get
		 * the destination arrow on the left, plus the origin arrow on the right if they are also
		 * an origin; origin-only airports get the origin arrow on the left.
		 */
		private void setupAirportPinMarker(Resources r) {

			boolean needToRender = false;
			if (mRenderedBitmap == null) {
				needToRender = true;
			}
			else {
				// Only whether each count is nonzero changes the artwork, so going from one flight
				// to two keeps the cached bitmap.
				boolean shouldRenderAsOrigin = (mOriginCount > 0) ? true : false;
				boolean shouldRenderAsDestination = (mDestinationCount > 0) ? true : false;
				boolean shouldRenderAsOriginalDestination = (mOrigDestinationCount > 0) ? true : false;
				if (shouldRenderAsOrigin != mRenderedAsOrigin || shouldRenderAsDestination != mRenderedAsDestination
						|| shouldRenderAsOriginalDestination != mRenderedAsOriginalDestination) {
					needToRender = true;
				}
			}

			if (needToRender) {

				// Frees the old bitmap before a replacement is allocated.
				cleanup();

				// use the diverted pin if this airport is the original destination of a diverted flight
				int pinResId = R.drawable.map_pin_normal;
				if (mOrigDestinationCount > 0) {
					pinResId = R.drawable.map_pin_diverted;
				}
				Drawable pinDrawable = r.getDrawable(pinResId);
				if (AndroidUtils.getSdkVersion() == 4) {
					// Workaround: fetch the pin drawable a second time on SDK version 4.
					pinDrawable = r.getDrawable(pinResId);
				}

				TextDrawable labelDrawable = new TextDrawable(mAirport.mAirportCode, r,
						r.getDrawable(R.drawable.map_pin_origin_arrow).getIntrinsicHeight());
				Drawable leftArrowDrawable = null;
				Drawable rightArrowDrawable = null;
				if (mDestinationCount > 0 || mOrigDestinationCount > 0) {
					leftArrowDrawable = r.getDrawable(R.drawable.map_pin_dest_arrow);
					if (mOriginCount > 0) {
						rightArrowDrawable = r.getDrawable(R.drawable.map_pin_origin_arrow);
					}
				}
				else if (mOriginCount > 0) {
					leftArrowDrawable = r.getDrawable(R.drawable.map_pin_origin_arrow);
				}

				// bounding box around entire marker
				Rect markerRect = new Rect();
				// The pin's padding becomes the margin around the content. Width and height start
				// as the left+right and top+bottom padding, and the offsets start at the top-left
				// padding; both are then moved to fit the content.
				pinDrawable.getPadding(markerRect);
				int markerWidth = markerRect.left + markerRect.right, markerHeight = markerRect.top
						+ markerRect.bottom;
				int xOffset = markerRect.left, yOffset = markerRect.top;

				// spacing between the arrows and the label
				int spacerWidth = labelDrawable.getStringWidth("X");

				Drawable toRender = null;
				if (leftArrowDrawable != null) {
					// Arrows are top-aligned at the top padding.
					leftArrowDrawable.setBounds(markerRect.left, markerRect.top, markerRect.left
							+ leftArrowDrawable.getIntrinsicWidth(), markerRect.top
							+ leftArrowDrawable.getIntrinsicHeight());
					// Example with padding 6/4/6/10, arrows 12 px wide, spacer 5 and label 30:
					// width = 12 + 12+5+30+5+12 = 76, and the label starts at x = 6+12+5 = 23.
					if (rightArrowDrawable != null) {
						// left pad + left arrow + left spacer + text + right spacer + right arrow
						markerWidth += leftArrowDrawable.getIntrinsicWidth() + spacerWidth
								+ labelDrawable.getIntrinsicWidth() + spacerWidth + rightArrowDrawable.getIntrinsicWidth();
						markerHeight += Math.max(
								leftArrowDrawable.getIntrinsicHeight(),
								Math.max(labelDrawable.getHeightWithoutDescent(),
										rightArrowDrawable.getIntrinsicHeight()));
						xOffset += leftArrowDrawable.getIntrinsicWidth() + spacerWidth;
						// When the arrow is taller than the label (measured without descent), the
						// label moves down by the difference, so the bottoms of label and arrow
						// line up.
						if (leftArrowDrawable.getIntrinsicHeight() > labelDrawable.getHeightWithoutDescent()) {
							yOffset += leftArrowDrawable.getIntrinsicHeight()
									- labelDrawable.getHeightWithoutDescent();
						}
						// The right arrow starts one spacer past the label's right edge.
						rightArrowDrawable.setBounds(labelDrawable.getIntrinsicWidth() + xOffset + spacerWidth,
								markerRect.top, labelDrawable.getIntrinsicWidth() + xOffset + spacerWidth
										+ rightArrowDrawable.getIntrinsicWidth(), markerRect.top
										+ rightArrowDrawable.getIntrinsicHeight());
						// Layers draw in array order, so the pin background sits under the arrows
						// and label.
						LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { pinDrawable,
								leftArrowDrawable, labelDrawable, rightArrowDrawable });
						toRender = layerDrawable;
					}
					else {
						// left pad + left arrow + left spacer + text
						markerWidth += leftArrowDrawable.getIntrinsicWidth() + spacerWidth
								+ labelDrawable.getIntrinsicWidth();
						markerHeight += Math.max(leftArrowDrawable.getIntrinsicHeight(),
								labelDrawable.getHeightWithoutDescent());
						xOffset += leftArrowDrawable.getIntrinsicWidth() + spacerWidth;
						if (leftArrowDrawable.getIntrinsicHeight() > labelDrawable.getHeightWithoutDescent()) {
							yOffset += leftArrowDrawable.getIntrinsicHeight()
									- labelDrawable.getHeightWithoutDescent();
						}
						LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { pinDrawable,
								leftArrowDrawable, labelDrawable });
						toRender = layerDrawable;
					}
				}
				else {
					// With no arrows the label stays at the top-left padding offset.
					markerWidth += labelDrawable.getIntrinsicWidth();
					markerHeight += labelDrawable.getHeightWithoutDescent();
					LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { pinDrawable, labelDrawable });
					toRender = layerDrawable;
				}

				// The pin drawable is stretched over the whole marker, so its padding becomes the
				// margin around the content.
				pinDrawable.setBounds(0, 0, markerWidth, markerHeight);
				labelDrawable.setBounds(xOffset, yOffset, labelDrawable.getIntrinsicWidth() + xOffset,
						labelDrawable.getHeightWithoutDescent() + yOffset);

				// The bitmap is exactly the marker size; the layers are drawn into it once here
				// rather than on every map frame.
				mRenderedBitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mRenderedBitmap);
				toRender.draw(canvas);
				Drawable rendered = new BitmapDrawable(r, mRenderedBitmap);
				// boundCenterBottom puts the bottom centre of the bitmap on the airport's point.
				mOverlayItem.setMarker(boundCenterBottom(rendered));
				mBalloonOffset = (3 * mRenderedBitmap.getHeight()) / 4;

				// Stored only after a successful render, so the next call compares against what is
				// really shown.
				mRenderedAsOrigin = (mOriginCount > 0) ? true : false;
				mRenderedAsDestination = (mDestinationCount > 0) ? true : false;
				mRenderedAsOriginalDestination = (mOrigDestinationCount > 0) ? true : false;
			}

			// Runs even when nothing was re-rendered, so the item always carries the current
			// offset.
			if (mOverlayItem instanceof BalloonOverlayItem) {
				((BalloonOverlayItem) mOverlayItem).setBalloonBottomOffset(mBalloonOffset);
			}
		}
	}

	/**
	 * mPlaneRotation is in screen degrees, where 0 points right and positive turns clockwise.
	 * mUsingAlternatePlane is true only while the alternate artwork is actually shown.
	 * mWouldUseAlternatePlane is true whenever it was asked for, even on days when the normal
	 * plane is used, and setFlights reads either flag to carry the request over to the rebuilt
	 * item.
	 */
	public static class PlaneOverlayItem extends FlightOverlayItem {

		public int mPlaneRotation;

		public boolean mUsingAlternatePlane;

		public boolean mWouldUseAlternatePlane;

		public PlaneOverlayItem(OverlayItem overlayItem, Flight flight, boolean isSaved, int planeRotation) {
			super(OverlayItemType.FLIGHT, overlayItem, flight, isSaved);
			mPlaneRotation = planeRotation;
			mUsingAlternatePlane = false;
			mWouldUseAlternatePlane = false;
		}

	}

	/**
	 * When set, onTap hands tapped items here instead of letting the base class open a balloon.
	 */
	public static interface OnFlightOverlayItemTappedListener {
		public void onFlightOverlayItemTapped(FlightOverlayItem flightOverlayItem);
	}

	// Called when a flight or airport balloon is tapped.
	public static interface OnBalloonTappedListener {
		public boolean onFlightBalloonTapped(Flight flight);
		public boolean onAiportBalloonTapped(Airport airport);
	}

	private static final int FLIGHT_ROUTE_SHADOW_COLOR = 0x80000000;

	/**
	 * draw resets the zoom to this level rather than draw at wider zooms.
	 */
	private static final int MIN_ZOOM_LEVEL = 3;

	/**
	 * Length of each route's polyline arrays, so a route is drawn as 39 segments, and estimated
	 * plane positions are capped so index + 1 stays inside the array.
	 */
	public static final int NUMBER_OF_SEGMENTS = 40;

	// Route color for unsaved flights
	private static final int TEMPORARY_FLIGHT_ROUTE_COLOR = 0xa0fde364;

	/**
	 * Chooses whether draw adds the fractional-pixel corrections from calculateXPoint and
	 * calculateYPoint.
	 */
	private static boolean USE_ROUTE_SMOOTHING = true;

	private Resources mResources;

	private ArrayList<FlightOverlayItem> mItems;
	/**
	 * Survives setFlights, so pins and their cached bitmaps are reused when an airport is still in
	 * use.
	 */
	private HashMap<String, AirportOverlayItem> mAirportItems;
	private GeoPoint mCenter;
	/**
	 * Bounding box of saved routes in E6 units, used only to compute mCenter; the extra unsaved
	 * flight is not included.
	 */
	private int mMinLat;
	private int mMinLon;
	private int mMaxLat;
	private int mMaxLon;
	/**
	 * Copied onto every BalloonOverlayItem created here; setOnTapListener switches it between the
	 * two values it uses.
	 */
	private int mItemFlags;
	/**
	 * Set while drawing: true if any route drawn in the last frame belongs to an unsaved flight.
	 */
	private boolean isUnSavedFlightOnMap;

	// For navigating map
	private FlightOverlayItem mTappedItem;

	// mapItem interaction listeners
	private GestureDetector mGestureDetector;
	private OnFlightOverlayItemTappedListener mOnOverlayTappedListener;
	private OnBalloonTappedListener mOnBalloonTappedListener;
	private StandardBalloonAdapter mBalloonAdapter;

	private Context mContext;
	/**
	 * Holds only the most recent rotated plane bitmap; each setupPlaneOverlayItem call replaces
	 * the reference, and setFlights recycles the one held before rebuilding.
	 */
	private Bitmap mPlaneBitmap;

	// Lines (flight routes)
	private ArrayList<FlightRoute> mFlightRoutes;
	/**
	 * View size taken at the start of each frame; the clipping helpers read it.
	 */
	private int mMapHeight;
	private int mMapWidth;

	private Paint mPathPaint;
	private Paint mPathBorderPaint;
	private Path mPath;
	/**
	 * True once the current route's path has a drawn line; until then addPathSegment may rewind
	 * the path to drop leading moveTo calls.
	 */
	private boolean mPathNonEmpty;

	private Paint mShadowPaint;
	private Path mShadowPath;
	private boolean mShadowPathNonEmpty;

	/**
	 * Reused projection target for route points, so the inner loop does not allocate a Point per
	 * vertex.
	 */
	private Point mPoint;

	/**
	 * The base class gets an empty ShapeDrawable as default marker, since setupAirportPinMarker
	 * and setupPlaneOverlayItem give each item built in setFlights its own.
	 */
	public FlightItemizedOverlay(Context context, MapView mapView, Activity a, OnBalloonTappedListener listener) {
		super(boundCenter(new ShapeDrawable()), mapView);

		mBalloonAdapter = new StandardBalloonAdapter(context);
		mBalloonAdapter.setShowChevron(false);
		setBalloonAdapter(mBalloonAdapter);
		// Same value setOnTapListener uses when no listener is set.
		mItemFlags = 19;

		mContext = context;
		mResources = context.getResources();
		mOnBalloonTappedListener = listener;
		mItems = new ArrayList<FlightOverlayItem>();
		mFlightRoutes = new ArrayList<FlightRoute>();
		mAirportItems = new HashMap<String, AirportOverlayItem>();

		mTappedItem = null;
		mGestureDetector = new GestureDetector(mContext, new DoubleTapToZoomListener());

		mPathPaint = new Paint();
		mPathPaint.setColor(Color.WHITE);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.MITER);
		mPathPaint.setStrokeWidth(3f);
		mPathPaint.setAntiAlias(true);

		// The black border is 2 px wider than the white line drawn over it, leaving a 1 px outline
		// on each side.
		mPathBorderPaint = new Paint(mPathPaint);
		mPathBorderPaint.setColor(Color.BLACK);
		mPathBorderPaint.setStrokeWidth(5f);

		mShadowPaint = new Paint(mPathPaint);
		mShadowPaint.setColor(FLIGHT_ROUTE_SHADOW_COLOR); // mostly transparent black -- won't work if multiple segments overlap

		// Keep these around so our Paths can recycle between draw() calls
		mPath = new Path();
		mShadowPath = new Path();
		mPoint = new Point(); // keep our point around
	}

	/**
	 * Called by the base class for each index up to size() during populate, so the order of mItems
	 * sets the indices used by onTap, showBalloon and the navigate methods.
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i).mOverlayItem;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	/**
	 * Null until setFlights runs. If no saved flight had a route, the sentinel bounds of ±91 and
	 * ±181 cancel out and the centre is (0, 0).
	 */
	public GeoPoint getCenter() {
		return mCenter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// Only the double-tap listener does anything, and the detector's result decides whether
		// the event is consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onBalloonHidden() {
		super.onBalloonHidden();
		mTappedItem = null;
	}

	/**
	 * Airport balloons are passed straight to the listener. Plane balloons first switch the plane
	 * to the alternate-icon request and force a redraw, then notify the listener.
	 */
	@Override
	public void onBalloonClicked(int i) {
		super.onBalloonClicked(i);

		FlightOverlayItem flightOverlayItem = mItems.get(i);
		switch (flightOverlayItem.mOverlayItemType) {
		case AIRPORT:
			mOnBalloonTappedListener.onAiportBalloonTapped(((AirportOverlayItem) flightOverlayItem).mAirport);
			break;
		case FLIGHT:
			PlaneOverlayItem planeOverlayItem = (PlaneOverlayItem) flightOverlayItem;
			setupPlaneOverlayItem(planeOverlayItem, true);
			getMapView().invalidate();
			mOnBalloonTappedListener.onFlightBalloonTapped(flightOverlayItem.mFlight);
			break;
		default:
			break;
		}

	}

	/**
	 * Per-flight route model: endpoint points in E6, two parallel point arrays of
	 * NUMBER_OF_SEGMENTS filled by MapUtils, and the direction flag that decides which on-screen
	 * steps are stroked.
	 */
	static class FlightRoute {
		Flight mFlight;
		boolean mIsFlightSaved;

		GeoPoint mOriginPoint;
		GeoPoint mDestPoint;
		GeoPoint mOrigDestPoint;

		GeoPoint[] mGeodesicPolyline;
		GeoPoint[] mShadowPolyline;

		boolean mIsWestToEast;
	}

	/**
	 * Only the non-shadow pass does any work. Below the minimum zoom a frame just resets the zoom
	 * and draws nothing. Otherwise each route is projected and drawn as shadow, black border and
	 * then white line, and the base markers are drawn last so pins and planes sit on top.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Don't draw over the entire globe, dude.
		if (!shadow) {
			if (mapView.getZoomLevel() < MIN_ZOOM_LEVEL) {
				mapView.getController().setZoom(MIN_ZOOM_LEVEL);
			}
			else if (!mItems.isEmpty()) {
				// TODO: only adjust for points out of range & within delta (don't draw
				// up to +/- 179). is this necessary?
				isUnSavedFlightOnMap = false;

				Projection projection = mapView.getProjection();
				GeoPoint gp, shadowGp;
				Point dot, shadowDot;
				float pixelX, pixelY, shadowPixelX, shadowPixelY;
				float lastPixelX, lastPixelY, lastShadowPixelX, lastShadowPixelY;
				GeoPoint[] polyline;
				GeoPoint[] shadowPolyline;
				int numPolyPoints;
				boolean isWestToEast;
				mMapHeight = mapView.getHeight();
				mMapWidth = mapView.getWidth();

				for (FlightRoute flightRoute : mFlightRoutes) {

					// Don't draw flight routes of zero distance.  Prevents a weirdly-colored .1 px dot on screen.
					if (flightRoute.mOriginPoint.equals(flightRoute.mDestPoint)) {
						continue;
					}

					// rewind clears the path but keeps its storage, so the two Paths are reused
					// across routes and frames.
					mPath.rewind();
					mPathNonEmpty = false;
					mShadowPath.rewind();
					mShadowPathNonEmpty = false;

					// TODO: refactor to share this with mShadowPath
					gp = flightRoute.mOriginPoint;
					// The origin is projected without smoothing, and polyline point 0 is never
					// read; the path starts at this moveTo.
					dot = projection.toPixels(gp, null);
					shadowDot = new Point();

					pixelX = dot.x;
					pixelY = dot.y;
					mPath.moveTo(pixelX, pixelY);
					mShadowPath.moveTo(pixelX, pixelY);

					polyline = flightRoute.mGeodesicPolyline;
					shadowPolyline = flightRoute.mShadowPolyline;
					numPolyPoints = polyline.length;
					isWestToEast = flightRoute.mIsWestToEast;

					lastPixelX = pixelX;
					lastPixelY = pixelY;
					lastShadowPixelX = pixelX;
					lastShadowPixelY = pixelY;

					for (int i = 1; i < numPolyPoints; i++) {

						gp = polyline[i];
						shadowGp = shadowPolyline[i];
						projection.toPixels(gp, mPoint);
						projection.toPixels(shadowGp, shadowDot);

						// Smoothing replaces the integer pixel from toPixels with a fractional
						// position, which keeps the curve from stepping between whole pixels.
						pixelX = USE_ROUTE_SMOOTHING ? calculateXPoint(gp, mPoint, projection) : mPoint.x;
						pixelY = USE_ROUTE_SMOOTHING ? calculateYPoint(gp, mPoint, projection) : mPoint.y;
						shadowPixelX = USE_ROUTE_SMOOTHING ? calculateXPoint(shadowGp, shadowDot, projection)
								: shadowDot.x;
						shadowPixelY = USE_ROUTE_SMOOTHING ? calculateYPoint(shadowGp, shadowDot, projection)
								: shadowDot.y;

						// Once a segment has drawn, the flag stays true, so later segments that
						// start off screen add a moveTo instead of rewinding the drawn part.
						boolean wasPathNonEmpty = mPathNonEmpty;
						mPathNonEmpty = addPathSegment(lastPixelX, lastPixelY, pixelX, pixelY, isWestToEast, mPath,
								mPathNonEmpty) | wasPathNonEmpty;

						// The shadow path gets the same treatment against its own flag.
						mShadowPathNonEmpty |= addPathSegment(lastShadowPixelX, lastShadowPixelY, shadowPixelX,
								shadowPixelY, isWestToEast, mShadowPath, mShadowPathNonEmpty);

						lastPixelX = pixelX;
						lastPixelY = pixelY;
						lastShadowPixelX = shadowPixelX;
						lastShadowPixelY = shadowPixelY;
					}

					// The paints are shared by all routes, so colours are set again for each
					// route. Unsaved routes get only the yellow line, with border and shadow made
					// transparent.
					if (!flightRoute.mIsFlightSaved) {
						mPathPaint.setColor(TEMPORARY_FLIGHT_ROUTE_COLOR);
						mPathBorderPaint.setColor(Color.TRANSPARENT);
						mShadowPaint.setColor(Color.TRANSPARENT);
						isUnSavedFlightOnMap = true;
					}
					else {
						mPathPaint.setColor(Color.WHITE);
						mPathBorderPaint.setColor(Color.BLACK);
						mShadowPaint.setColor(FLIGHT_ROUTE_SHADOW_COLOR);
					}

					// Order matters: the shadow goes first, then the wider black border, then the
					// white line on top of it.
					canvas.drawPath(mShadowPath, mShadowPaint);
					canvas.drawPath(mPath, mPathBorderPaint);
					canvas.drawPath(mPath, mPathPaint);
				}

				super.draw(canvas, mapView, false);
			}
		}
	}

	// Returns the x pixel of the point, shifted by the fraction of a pixel the projection rounded away
	private float calculateXPoint(GeoPoint newGeo, Point oldDot, Projection p) {
		float theX = oldDot.x;

		// We use E6 longitudes to handle dateline. We are only interested in degrees.
		int originBaseLon = newGeo.getLongitudeE6();
		int originLon = p.fromPixels(oldDot.x, oldDot.y).getLongitudeE6();

		// Artificially change base E6 value so we can account for anything
		// that spans the entire valid E6 range
		if (Math.abs(originBaseLon - originLon) > 180000000) {
			if (originBaseLon > originLon) {
				originBaseLon -= 360000000;
			}
			else {
				originLon -= 360000000;
			}
		}

		if (originBaseLon < originLon) {
			// Get point on left to interpolate within the pixel
			int leftLon = p.fromPixels(oldDot.x - 1, oldDot.y).getLongitudeE6();
			// The neighbouring pixel can fall across the dateline too, so it is unwrapped the same
			// way.
			if (leftLon > originBaseLon) {
				leftLon -= 360000000;
			}

			float originArcToBase = (float) (originLon - originBaseLon);
			float originArcToLeft = (float) (originLon - leftLon);

			// TODO: why is this sign negative?
			float theDelta = -(originArcToBase / originArcToLeft);
			// A shift of a whole pixel or more is dropped and the integer pixel kept.
			if (theDelta > -1) {
				theX += theDelta;
			}
		}
		else if (originBaseLon > originLon) {
			// Get point on right to interpolate within the pixel
			int rightLon = p.fromPixels(oldDot.x + 1, oldDot.y).getLongitudeE6();
			if (rightLon < originBaseLon) {
				rightLon += 360000000;
			}

			float originArcToBase = (float) (originBaseLon - originLon);
			float rightArcToOrigin = (float) (rightLon - originLon);

			float theDelta = originArcToBase / rightArcToOrigin;
			if (theDelta < 1) {
				theX += theDelta;
			}
		}

		return theX;
	}

	// Returns the y pixel of the point, shifted by the fraction of a pixel the projection rounded away
	private float calculateYPoint(GeoPoint newGeo, Point oldDot, Projection p) {
		float theY = oldDot.y;

		int originBaseLat = newGeo.getLatitudeE6();
		int originLat = p.fromPixels(oldDot.x, oldDot.y).getLatitudeE6();

		if (originBaseLat < originLat) {
			// Get point above to interpolate within the pixel
			int aboveLat = p.fromPixels(oldDot.x, oldDot.y - 1).getLatitudeE6();

			float originArcToBase = (float) (originLat - originBaseLat);
			float originArcToAbove = (float) (originLat - aboveLat);

			// TODO: why is this sign negative?
			float theDelta = -(originArcToBase / originArcToAbove);
			if (theDelta > -1) {
				theY += theDelta;
			}
		}
		else if (originBaseLat > originLat) {
			// Get point below to interpolate within the pixel
			int belowLat = p.fromPixels(oldDot.x, oldDot.y + 1).getLatitudeE6();

			float originArcToBase = (float) (originBaseLat - originLat);
			float belowArcToOrigin = (float) (belowLat - originLat);

			float theDelta = originArcToBase / belowArcToOrigin;
			if (theDelta < 1) {
				theY += theDelta;
			}
		}

		return theY;

	}

	/**
	 * Clips one projected segment to the view rectangle and appends it to path. If its x runs in
	 * the route's direction it adds a lineTo and returns true. Otherwise it only adds a moveTo,
	 * which leaves a gap. When alreadyDrawn is false, any moveTo first rewinds the path, so a
	 * route that has not drawn yet never piles up stray starting points.
	 */
	private boolean addPathSegment(float startX, float startY, float endX, float endY, boolean isWestToEast, Path path,
			boolean alreadyDrawn) {
		boolean drew = false;

		// Segments lying entirely outside one side of the map are not drawn.
		if (!isSegmentOutOfBounds(startX, endX, startY, endY)) {
			float slope;

			// Choose proper slope based on whether this is going to be a Y modification
			// or an X modification
			if (startX < endX) {
				// Both branches give the same dy/dx. Equal x values give an infinite slope, and
				// the x-from-y formulas below then leave x unchanged.
				slope = (endY - startY) / (endX - startX);
			}
			else {
				// Works for both negative and positive overflow.
				slope = (startY - endY) / (startX - endX);
			}

			// If the start is out, modify it.
			if (isPointOutOfBounds(startX, startY)) {
				float modStartX = 0.0f, modStartY = 0.0f;

				// A start left of the view is moved to x = 0 along the line, and then to the top
				// or bottom edge if that y is still outside. Example: start (-10, 50), end (30,
				// 90), slope 1 gives (0, 60).
				if (startX < 0) {
					modStartX = 0.0f;
					modStartY = startY + slope * (modStartX - startX);
					if (modStartY < 0) {
						modStartY = 0.0f;
						modStartX = startX + (modStartY - startY) / slope;
					}
					else if (modStartY > mMapHeight) {
						modStartY = mMapHeight;
						modStartX = startX + (modStartY - startY) / slope;
					}
				}
				else if (startY < 0) {
					modStartY = 0.0f;
					modStartX = startX + (modStartY - startY) / slope;
					if (modStartX > mMapWidth) {
						modStartX = mMapWidth;
						modStartY = startY + (modStartX - startX) * slope;
					}
					else if (modStartX < 0) {
						modStartX = 0.0f;
						modStartY = startY + (modStartX - startX) * slope;
					}
				}
				else if (startX > mMapWidth) {
					modStartX = mMapWidth;
					modStartY = endY + (modStartX - endX) * slope;
					if (modStartY > mMapHeight) {
						modStartY = mMapHeight;
						modStartX = endX + (modStartY - endY) / slope;
					}
					else if (modStartY < 0) {
						modStartY = 0;
						modStartX = endX + (modStartY - endY) / slope;
					}
				}
				// This has to be on or below the screen!
				else if (startY > mMapHeight) {
					modStartY = mMapHeight;
					modStartX = endX + (modStartY - endY) / slope;

				}

				// Nothing has been drawn yet, so the previous moveTo is discarded rather than left
				// as an empty subpath.
				if (!alreadyDrawn) {
					path.rewind();
				}

				path.moveTo(modStartX, modStartY);
			}

			// Handle the end case
			if (isPointOutOfBounds(endX, endY)) {
				float modEndX = 0.0f, modEndY = 0.0f;

				if (endX < 0) {
					modEndX = 0.0f;
					modEndY = endY + slope * (modEndX - endX);
					if (modEndY < 0) {
						modEndY = 0.0f;
						modEndX = endX + (modEndY - endY) / slope;
					}
					else if (modEndY > mMapHeight) {
						modEndY = mMapHeight;
						modEndX = endX + (modEndY - endY) / slope;
					}
				}
				else if (endY < 0) {
					modEndY = 0.0f;
					modEndX = endX + (modEndY - endY) / slope;
					if (modEndX > mMapWidth) {
						modEndX = mMapWidth;
						modEndY = endY + (modEndX - endX) * slope;
					}
					else if (modEndX < 0) {
						modEndX = 0.0f;
						modEndY = endY + (modEndX - endX) * slope;
					}
				}
				else if (endX > mMapWidth) {
					modEndX = mMapWidth;
					modEndY = startY + (modEndX - startX) * slope;
					if (modEndY > mMapHeight) {
						modEndY = mMapHeight;
						modEndX = startX + (modEndY - startY) / slope;
					}
					else if (modEndY < 0) {
						modEndY = 0;
						modEndX = startX + (modEndY - startY) / slope;
					}
				}
				// This has to be in the screen area!
				else if (endY > mMapHeight) {
					modEndY = mMapHeight;
					modEndX = startX + (modEndY - startY) / slope;
				}

				// If the segment goes in the route's direction, draw the line
				if (isWestToEast && startX <= endX || !isWestToEast && startX >= endX) {
					path.lineTo(modEndX, modEndY);
					drew = true;
				}
				else {
					// ...otherwise moveTo the new end point.
					if (!alreadyDrawn) {
						path.rewind();
					}
					path.moveTo(modEndX, modEndY);
				}
			}
			else if (isWestToEast && startX <= endX || !isWestToEast && startX >= endX) {
				// If the segment goes in the route's direction, draw the line
				path.lineTo(endX, endY);
				drew = true;
			}
			else {
				// ...otherwise moveTo the new end point.
				if (!alreadyDrawn) {
					path.rewind();
				}
				path.moveTo(endX, endY);
			}
		}

		return drew;
	}

	/**
	 * Points exactly on an edge count as inside, both here and in isPointOutOfBounds.
	 */
	private boolean isSegmentOutOfBounds(float startX, float endX, float startY, float endY) {
		return startX < 0 && endX < 0 || startX > mMapWidth && endX > mMapWidth || startY < 0 && endY < 0
				|| startY > mMapHeight && endY > mMapHeight;
	}

	private boolean isPointOutOfBounds(float X, float Y) {
		return X < 0 || X > mMapWidth || Y < 0 || Y > mMapHeight;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// The default implementation of onTap keeps the balloon open
		// if you slide from one overlay to an area with no overlay Hide.
		hideBalloon();
		return super.onTap(p, mapView);
	}

	/**
	 * -1 returns false so the tap can reach other overlays. With a listener set, the listener
	 * handles the item and the base class is bypassed, so no balloon opens.
	 */
	@Override
	public boolean onTap(int index) {
		boolean result = false;

		if (index == -1) {
			// TODO: This allows taps to pass through to anything else on the map,
			// which may behave unexpectedly...
			result = false;
		}
		else if (mOnOverlayTappedListener == null) {
			result = super.onTap(index);
		}
		else {
			FlightOverlayItem flightOverlayItem = mItems.get(index);
			// TODO: Figure out if it would be better to pass index as well?
			mOnOverlayTappedListener.onFlightOverlayItemTapped(flightOverlayItem);
			result = true;
		}

		return result;
	}

	public void setShowChevron(boolean shouldShow) {
		// The adapter is shared by every balloon this overlay shows.
		mBalloonAdapter.setShowChevron(shouldShow);
	}

	// If listener is null, then regular balloons will popup.
	public void setOnTapListener(OnFlightOverlayItemTappedListener listener) {
		// The flags are pushed onto existing items here; items created later pick up mItemFlags in
		// addRouteAndOverlayItems.
		if (listener == null) {
			mItemFlags = 19;
		}
		else {
			mItemFlags = 16;
		}

		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItem instanceof BalloonOverlayItem) {
				((BalloonOverlayItem) item.mOverlayItem).setFlags(mItemFlags);
			}
		}

		mOnOverlayTappedListener = listener;
	}

	// Return index of currently tapped item or -1.
	public int getTappedItemPosition() {
		int ret = -1;
		// Needs both a focused index and a recorded tapped item, and returns the tapped item's
		// position in mItems.
		if (getLastFocusedIndex() > -1 && mTappedItem != null) {
			ret = mItems.indexOf(mTappedItem);
		}
		return ret;
	}

	public FlightOverlayItem getOverlayItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Set overlay items, including flight routes to draw.
	 */
	public void setFlights(List<Flight> flights) {
		setFlights(flights, null);
	}

	/**
	 * Rebuilds the whole map state. Steps in order: note a plane with an alternate-icon request,
	 * clear items and routes, zero the airport counters, add the extra flight as unsaved, add the
	 * saved flights, compute the centre, drop unused airports, render the pins, repopulate, and
	 * reopen the balloon that was open.
	 */
	public void setFlights(List<Flight> flights, Flight extraFlight) {

		// TODO: only a single alternate plane flight is preserved.
		Flight alternatePlaneFlight = null;
		// The flight is matched by equals against the new list below, so its plane keeps the
		// alternate-icon request after the rebuild.
		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItemType == OverlayItemType.FLIGHT) {
				PlaneOverlayItem planeOverlayItem = (PlaneOverlayItem) item;
				if (planeOverlayItem.mUsingAlternatePlane || planeOverlayItem.mWouldUseAlternatePlane) {
					alternatePlaneFlight = item.mFlight;
					break;
				}
			}
		}

		// clear existing items
		mItems.clear();
		mFlightRoutes.clear();

		FlightRoute flightRoute;

		// Counters are zeroed but the items stay in the map, so an airport that comes back keeps
		// its cached pin bitmap.
		for (AirportOverlayItem airportOverlayItem : mAirportItems.values()) {
			airportOverlayItem.mOriginCount = 0;
			airportOverlayItem.mDestinationCount = 0;
			airportOverlayItem.mOrigDestinationCount = 0;
		}

		// Get rid of old plane drawable if it exists
		if (mPlaneBitmap != null) {
			mPlaneBitmap.recycle();
			mPlaneBitmap = null;
		}

		// Sentinels lie outside the valid latitude and longitude range, so the first route
		// replaces them.
		mMinLat = 91 * DataUtils.ONE_UNIT_E6;
		mMaxLat = -91 * DataUtils.ONE_UNIT_E6;
		mMinLon = 181 * DataUtils.ONE_UNIT_E6;
		mMaxLon = -181 * DataUtils.ONE_UNIT_E6;

		// The extra flight goes in first, so its items come before the saved flights' in mItems,
		// and its route is left out of the bounds.
		if (extraFlight != null) {
			//flightRoute will be null if the Flight does not have sufficient data.
			flightRoute = addRouteAndOverlayItems(extraFlight, false, false);
			if (flightRoute != null) {
				mFlightRoutes.add(flightRoute);
			}
		}

		for (Flight flight : flights) {
			boolean preExistingAlternatePlane = false;
			if (alternatePlaneFlight != null && alternatePlaneFlight.equals(flight)) {
				preExistingAlternatePlane = true;
			}
			//flightRoute will be null if the Flight does not have sufficient data.
			flightRoute = addRouteAndOverlayItems(flight, true, preExistingAlternatePlane);
			if (flightRoute != null) {
				//Contributes to mCenter point calculation
				Region region = DataUtils.makeMapRegion(flightRoute.mGeodesicPolyline);
				mMinLat = Math.min(mMinLat, region.mCenter.getLatitudeE6() - (region.mLatSpanE6 / 2));
				mMinLon = Math.min(mMinLon, region.mCenter.getLongitudeE6() - (region.mLonSpanE6 / 2));
				mMaxLat = Math.max(mMaxLat, region.mCenter.getLatitudeE6() + (region.mLatSpanE6 / 2));
				mMaxLon = Math.max(mMaxLon, region.mCenter.getLongitudeE6() + (region.mLonSpanE6 / 2));
				mFlightRoutes.add(flightRoute);
			}
		}

		// Midpoint of the bounds; with latitudes 35e6 and 45e6 the centre latitude is 35e6 + 5e6 =
		// 40e6.
		mCenter = new GeoPoint(mMinLat + ((mMaxLat - mMinLat) / 2), mMinLon + ((mMaxLon - mMinLon) / 2));

		// remove airports for which there are no flights
		ArrayList<String> deleteAirports = new ArrayList<String>();
		// Codes are collected first and removed afterwards, because removing from the map while
		// iterating its keySet would throw ConcurrentModificationException.
		for (String airportCode : mAirportItems.keySet()) {
			AirportOverlayItem airportOverlayItem = mAirportItems.get(airportCode);
			if (airportOverlayItem != null && airportOverlayItem.mOriginCount <= 0
					&& airportOverlayItem.mDestinationCount <= 0 && airportOverlayItem.mOrigDestinationCount <= 0) {
				airportOverlayItem.cleanup();
				deleteAirports.add(airportCode);
			}
		}
		for (String airportCode : deleteAirports) {
			mAirportItems.remove(airportCode);
		}

		// Pins are rendered only after every flight has been counted, since the artwork depends on
		// the final counts.
		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItemType == OverlayItemType.AIRPORT) {
				AirportOverlayItem aoi = (AirportOverlayItem) item;
				aoi.setupAirportPinMarker(mResources);
			}
		}

		// populate runs before showBalloon below, so the index passed to it refers to the rebuilt
		// list.
		invalidateOverlay();

		// Keep the balloon open.
		mTappedItem = this.findNewTappedItem(mTappedItem);
		if (mTappedItem != null && mItems.indexOf(mTappedItem) > -1) {
			showBalloon(mItems.indexOf(mTappedItem), 0);
		}
		else {
			mTappedItem = null;
		}
	}

	// Determine if tapped balloon is still in map items
	private FlightOverlayItem findNewTappedItem(FlightOverlayItem oldItem) {
		if (oldItem != null && oldItem.mFlight != null) {
			for (FlightOverlayItem item : mItems) {
				if (oldItem.mOverlayItemType == item.mOverlayItemType && oldItem.mFlight.equals(item.mFlight)) {
					if (item.mOverlayItemType == OverlayItemType.FLIGHT) {
						return item;
					}
					else if (item.mOverlayItemType == OverlayItemType.AIRPORT
							&& ((AirportOverlayItem) oldItem).mAirport.mAirportCode
									.equals(((AirportOverlayItem) item).mAirport.mAirportCode)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Delete a flight from the map, along with airport pins no longer used by any flight.
	 * 
	 * @param flight
	 */
	public void deleteFlight(Flight flight) {

		// The balloon is hidden first because removing items shifts every index after them.
		hideBalloon();

		List<FlightOverlayItem> deleteItems = new ArrayList<FlightOverlayItem>();
		AirportOverlayItem delAirportItem;
		for (FlightOverlayItem item : mItems) {
			// Every airport item is visited, since a shared airport may have been created by
			// another flight; other items are visited only when their own flight is this one.
			if (item.mOverlayItemType == OverlayItemType.AIRPORT || item.mFlight.equals(flight)) {
				if (item.mOverlayItemType == OverlayItemType.AIRPORT) {
					delAirportItem = (AirportOverlayItem) item;

					// decrement counts so unused origin/destination/diverted destination pins can be removed
					if (delAirportItem.mAirport.mAirportCode.equals(flight.mOrigin.mAirportCode)) {
						delAirportItem.mOriginCount--;
					}
					if (delAirportItem.mAirport.mAirportCode.equals(flight.getArrivalWaypoint().mAirportCode)) {
						delAirportItem.mDestinationCount--;
					}
					if (flight.isDiverted() && delAirportItem.mAirport.mAirportCode.equals(flight.mDestination.mAirportCode)) {
						delAirportItem.mOrigDestinationCount--;
					}

					// The pin leaves mItems only when no flight still uses it in any role.
					if (delAirportItem.mOriginCount <= 0 && delAirportItem.mDestinationCount <= 0
							&& delAirportItem.mOrigDestinationCount <= 0) {
						delAirportItem.cleanup();
						deleteItems.add(item);
					}
				}
				else {
					deleteItems.add(item);
				}
			}
		}
		// The plane and routes are removed, then invalidateOverlay repopulates the base class from
		// the shorter list.
		mItems.removeAll(deleteItems);

		List<FlightRoute> deleteRoutes = new ArrayList<FlightRoute>();
		for (FlightRoute flightRoute : mFlightRoutes) {
			if (flightRoute.mFlight.equals(flight)) {
				deleteRoutes.add(flightRoute);
			}
		}
		mFlightRoutes.removeAll(deleteRoutes);

		invalidateOverlay();
	}

	/**
	 * Iterates through plane overlays and "un-does" any alternate plane icons.
	 */
	public void revertAnyAlternatePlaneIcons() {
		boolean didSomething = false;
		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItemType == OverlayItemType.FLIGHT) {
				PlaneOverlayItem planeOverlayItem = (PlaneOverlayItem) item;
				if (planeOverlayItem.mUsingAlternatePlane) {
					setupPlaneOverlayItem(planeOverlayItem, false);
					didSomething = true;
				}
				planeOverlayItem.mWouldUseAlternatePlane = false;
			}
		}

		if (didSomething) {
			getMapView().invalidate();
		}
	}

	/**
	 * Go to an airplane that's on the map & show the balloon.
	 * 
	 * @param flightToNavigateTo
	 */
	public void navigateMapToFlight(Flight flightToNavigateTo, boolean centerHalfUp) {
		PlaneOverlayItem planeOverlayItem;
		int i = 0;
		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItemType == OverlayItemType.FLIGHT) {
				planeOverlayItem = (PlaneOverlayItem) item;
				if (planeOverlayItem.mFlight.equals(flightToNavigateTo)) {

					setupPlaneOverlayItem(planeOverlayItem, true);

					if (centerHalfUp) {
						showBalloonForItem(i);
					}
					else {
						navigateToOverlayItem(i);
					}
				}
				else if (planeOverlayItem.mUsingAlternatePlane) {
					setupPlaneOverlayItem(planeOverlayItem, false);
				}
			}
			// i counts every item, airports included, so it matches the index in mItems.
			++i;
		}
	}

	// TODO Kill this pass-through method.
	public void navigateMapToFlight(Flight flightToNavigateTo) {
		navigateMapToFlight(flightToNavigateTo, false);
	}

	/**
	 * Go to an airport that's on the map & show the balloon; does nothing if the airport isn't on the map.
	 * 
	 * @param airport
	 * @param centerHalfUp
	 */
	public void navigateMapToAirport(Airport airport, boolean centerHalfUp) {
		int i = 0;
		for (FlightOverlayItem item : mItems) {
			if (item.mOverlayItemType == OverlayItemType.AIRPORT
					&& ((AirportOverlayItem) item).mAirport.equals(airport)) {
				if (centerHalfUp) {
					showBalloonForItem(i);
				}
				else {
					navigateToOverlayItem(i);
				}
				break;
			}
			++i;
		}
	}

	// TODO Kill this pass-through method.
	public void navigateMapToAirport(Airport airport) {
		navigateMapToAirport(airport, false);
	}

	public boolean isUnsavedFlightOnMap() {
		// Reflects the last frame drawn, not the current item list.
		return isUnSavedFlightOnMap;
	}

	public void navigateToOverlayItem(int position) {
		// -1, the value indexOf returns for a missing item, is ignored.
		if (position != -1) {
			showBalloonForItem(position, true);
		}
	}

	public void showBalloonForItem(int position) {
		showBalloonForItem(position, false);
	}

	private void showBalloonForItem(int position, boolean centerHalfUp) {
		// true passes flag value 19 to showBalloon; false uses the base single-argument form.
		if (centerHalfUp) {
			showBalloon(position, 19);
		}
		else {
			showBalloon(position);
		}
	}

	@Override
	public void showBalloon(int index, int flags) {
		// set mTappedItem *before* the call to super().showBalloon
		mTappedItem = mItems.get(index);
		super.showBalloon(index, flags);
	}

	// TODO Try to kill this pass-through method.
	public void showBalloonForItem(FlightOverlayItem item) {
		// An item not in mItems is ignored.
		int ret = mItems.indexOf(item);
		if (ret != -1) {
			showBalloonForItem(ret);
		}
	}

	/**
	 * Returns null, with no state changed, when the flight lacks data. Otherwise it adds or reuses
	 * airport pins and bumps their counters, works out the route direction and polylines, places
	 * the plane, and adds its marker.
	 */
	private FlightRoute addRouteAndOverlayItems(Flight flight, boolean isSaved, boolean wasUsingAlternatePlane) {

		// Make the new map model FlightRoute
		FlightRoute flightRoute = new FlightRoute();
		flightRoute.mFlight = flight;
		flightRoute.mIsFlightSaved = isSaved;

		// Throw up the hands without sufficient data.
		if (!flight.hasSufficientData()) {
			flightRoute = null;
		}
		else {
			// Add origin, if not already present
			Airport origin = flight.mOrigin.getAirport();
			GeoPoint originPoint = getGeoPoint(origin);
			flightRoute.mOriginPoint = originPoint;
			AirportOverlayItem originOverlayItem = mAirportItems.get(origin.mAirportCode);

			if (originOverlayItem == null) {
				BalloonOverlayItem item = new BalloonOverlayItem(flightRoute.mOriginPoint,
						getWaypointTitle(origin, mContext), getWaypointSnippet(origin, mContext));
				item.setFlags(mItemFlags);
				originOverlayItem = new AirportOverlayItem(item, flight, isSaved, origin);
				mAirportItems.put(origin.mAirportCode, originOverlayItem);
			}
			else if (!isSaved) {
				originOverlayItem.mIsFlightSaved = false;
			}
			originOverlayItem.mOriginCount++;
			// The contains check keeps an airport shared by several flights from appearing twice
			// in mItems.
			if (!mItems.contains(originOverlayItem)) {
				mItems.add(originOverlayItem);
			}

			// Add destination or diverted dest, whichever is appropriate
			// TODO: enforce the non-null restriction on destinations throughout the app (since we do have to have it)
			Airport destination = flight.getArrivalWaypoint().getAirport();
			GeoPoint destPoint = getGeoPoint(destination);
			flightRoute.mDestPoint = destPoint;
			AirportOverlayItem airportOverlayItem = mAirportItems.get(destination.mAirportCode);
			if (airportOverlayItem == null) {
				BalloonOverlayItem item = new BalloonOverlayItem(flightRoute.mDestPoint, getWaypointTitle(destination,
						mContext), getWaypointSnippet(destination, mContext));
				item.setFlags(mItemFlags);
				airportOverlayItem = new AirportOverlayItem(item, flight, isSaved, destination);
				mAirportItems.put(destination.mAirportCode, airportOverlayItem);
			}
			else if (!isSaved) {
				airportOverlayItem.mIsFlightSaved = false;
			}
			airportOverlayItem.mDestinationCount++;
			if (!mItems.contains(airportOverlayItem)) {
				mItems.add(airportOverlayItem);
			}

			// For diverted flights mDestination gets its own pin, counted in
			// mOrigDestinationCount, which selects the diverted pin artwork.
			if (flight.isDiverted()) {
				Airport divDestination = flight.mDestination.getAirport();
				GeoPoint divDestPoint = getGeoPoint(divDestination);
				flightRoute.mOrigDestPoint = divDestPoint;
				airportOverlayItem = mAirportItems.get(divDestination.mAirportCode);
				if (airportOverlayItem == null) {
					BalloonOverlayItem item = new BalloonOverlayItem(flightRoute.mOrigDestPoint, getWaypointTitle(
							divDestination, mContext), getWaypointSnippet(divDestination, mContext));
					item.setFlags(mItemFlags);

					airportOverlayItem = new AirportOverlayItem(item, flight, isSaved, divDestination);
					mAirportItems.put(divDestination.mAirportCode, airportOverlayItem);
				}
				else if (!isSaved) {
					airportOverlayItem.mIsFlightSaved = false;
				}

				airportOverlayItem.mOrigDestinationCount++;
				if (!mItems.contains(airportOverlayItem)) {
					mItems.add(airportOverlayItem);
				}
			}

			// Create geodesic lines
			int originLon = originPoint.getLongitudeE6();
			int destLon = destPoint.getLongitudeE6();
			// Eastbound when the eastward gap in longitude is under 180°. Example: origin -170°,
			// destination 170° gives a 340° gap, so the route is westbound across the dateline;
			// origin 170°, destination -170° is eastbound.
			if (originLon < destLon) {
				flightRoute.mIsWestToEast = (destLon - originLon) < DataUtils.convertFloatToE6(180.0f);
			}
			else {
				flightRoute.mIsWestToEast = (originLon - destLon) > DataUtils.convertFloatToE6(180.0f);
			}

			// Fresh arrays per route, which MapUtils fills in place.
			flightRoute.mGeodesicPolyline = new GeoPoint[NUMBER_OF_SEGMENTS];
			flightRoute.mShadowPolyline = new GeoPoint[NUMBER_OF_SEGMENTS];
			MapUtils.calculateGeodesicPolyline(originPoint, destPoint, flightRoute.mGeodesicPolyline,
					flightRoute.mShadowPolyline);

			// Create airplane for current plane location (or estimated)
			boolean isApproxLoc = flight.shouldUseApproximateLocation(((FlightTrackApp) mContext
					.getApplicationContext()).mIsOnline);
			if (isApproxLoc) {
				// TODO: display to user as well
				Log.i("Using approximation for flight location.");
			}

			GeoPoint planeLoc;
			int remoteArrayIndex = 0;
			// Live plane data is preferred. Without it, status "C" and "S" place the plane at the
			// origin, a landed flight places it at the destination, and anything else falls back
			// to an estimate, which also switches the snippet to the estimated text.
			if (!isApproxLoc) {
				Plane plane = flight.mPlane;
				if (plane == null && flight.mStatusCode.equals("C")) {
					planeLoc = originPoint; // null pointer if we don't check for this one separately
				}
				else if (plane != null) {
					planeLoc = getGeoPoint(plane); // if we have remote data, most accurate method
				}
				else if (flight.mStatusCode.equals("S")) {
					planeLoc = originPoint;
				}
				else if (flight.hasLanded()) {
					planeLoc = destPoint;
				}
				else {
					isApproxLoc = true;
					remoteArrayIndex = getEstimatedLocationGeoPoint(flight);
					planeLoc = flightRoute.mGeodesicPolyline[remoteArrayIndex];
				}
			}
			else {
				if (flight.mPlane == null && flight.mStatusCode.equals("C")) {
					planeLoc = originPoint;
				}
				else {
					remoteArrayIndex = getEstimatedLocationGeoPoint(flight);
					planeLoc = flightRoute.mGeodesicPolyline[remoteArrayIndex]; // estimate the location
				}
			}

			if (planeLoc != null) {
				String snippet;

				// The snippet is the estimated-location text, or the status text plus altitude and
				// speed when plane data is present.
				if (isApproxLoc) {
					snippet = mContext.getString(R.string.estimated_location);
				}
				else {
					snippet = mContext.getString(flight.getFlightStatusStrId());
					if (flight.mPlane != null) {
						String altitudeString = FormatUtils.formatAltitude(mContext, flight.mPlane.mAltitude);
						String speedString = FormatUtils.formatSpeed(mContext, flight.mPlane.mSpeed);
						snippet = mContext.getString(R.string.plane_stats_template, snippet, altitudeString,
								speedString);
					}
				}

				BalloonOverlayItem item = new BalloonOverlayItem(planeLoc, FormatUtils.formatFlightNumber(flight, mContext),
						snippet);
				item.setFlags(mItemFlags);
				PlaneOverlayItem planeOverlayItem = new PlaneOverlayItem(item, flight, isSaved, 0);
				mItems.add(planeOverlayItem);

				// Get plane angle, preferring remote data, then approximation, falling back on slope of line as last
				// resort
				int planeAngle;
				// The bearing is used only for non-estimated positions, and -1 means there is
				// none. Example: bearing 90 gives 0, pointing right on screen.
				if (flight.mBearing != -1L && !isApproxLoc) {
					// plane angle -90 degrees because the upward vector is 0 in bearing, and to the right in android
					planeAngle = (int) flight.mBearing - 90;
				}
				else if (flight.mStatusCode.equals("S")) {
					// Without a bearing, status "S" uses the first polyline segment, "L" the last,
					// and "A" the segment at remoteArrayIndex. That index stays 0 unless the
					// position was estimated, so an "A" flight with plane data but no bearing uses
					// the first segment.
					planeAngle = getPlaneAngle(flightRoute.mOriginPoint, flightRoute.mGeodesicPolyline[1]);
				}
				else if (flight.mStatusCode.equals("L")) {
					planeAngle = getPlaneAngle(flightRoute.mGeodesicPolyline[flightRoute.mGeodesicPolyline.length - 2],
							flightRoute.mDestPoint);
				}
				else if (flight.mStatusCode.equals("A")) {
					planeAngle = getPlaneAngle(flightRoute.mGeodesicPolyline[remoteArrayIndex],
							flightRoute.mGeodesicPolyline[remoteArrayIndex + 1]);
				}
				else {
					planeAngle = getPlaneAngle(flightRoute.mOriginPoint, flightRoute.mDestPoint);
				}
				planeOverlayItem.mPlaneRotation = planeAngle;
				// The alternate icon is requested if it was in use before, or on any device that
				// is not a Honeycomb tablet.
				setupPlaneOverlayItem(planeOverlayItem,
						wasUsingAlternatePlane || !AndroidUtils.isHoneycombTablet(mContext));
			}
		}
		return flightRoute;
	}

	// Dumb algorithm to approximate location based on % complete compared to
	// number of segments we're going to draw.
	private int getEstimatedLocationGeoPoint(Flight flight) {
		double percentComplete = flight.getPercentComplete();
		int remoteArrayIndex = (int) Math.floor(percentComplete * NUMBER_OF_SEGMENTS);

		// Prevent array index out of bounds exception
		if (remoteArrayIndex >= NUMBER_OF_SEGMENTS - 1) {
			remoteArrayIndex = NUMBER_OF_SEGMENTS - 2;
		}
		else if (remoteArrayIndex < 0) {
			remoteArrayIndex = 0;
		}

		return remoteArrayIndex;
	}

	// Sets the rotated plane marker, using the holiday plane icon when enabled and in season.
	private void setupPlaneOverlayItem(PlaneOverlayItem planeOverlayItem, boolean useAlternatePlane) {
		boolean mayNeedLeftRightFlip = false;
		int resId = R.drawable.map_plane;

		planeOverlayItem.mUsingAlternatePlane = false;
		planeOverlayItem.mWouldUseAlternatePlane = useAlternatePlane;
		if (useAlternatePlane && PreferenceManager
				.getDefaultSharedPreferences(mContext)
				.getBoolean(mContext.getString(R.string.holiday_easter_egg_key), true)) {
			Calendar calendar = Calendar.getInstance();
			int monthOfYear = calendar.get(Calendar.MONTH); // inclusive range [0, 11]
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH); // inclusive range [1, 31]
			if (monthOfYear == 11 && (dayOfMonth == 24 || dayOfMonth == 25)) {
				resId = R.drawable.map_plane_santa;
				mayNeedLeftRightFlip = true;
				planeOverlayItem.mUsingAlternatePlane = true;
			}
		}

		BalloonOverlayItem item = (BalloonOverlayItem) planeOverlayItem.mOverlayItem;
		Drawable planeDrawable = mResources.getDrawable(resId);
		item.setBalloonBottomOffset(planeDrawable.getIntrinsicHeight() / 2);

		int planeAngle = planeOverlayItem.mPlaneRotation;

		Matrix mat = new Matrix();
		// Flip westward-facing alternate planes so they stay upright
		if (mayNeedLeftRightFlip && (planeAngle >= 90 && planeAngle < 270 || planeAngle < -90 && planeAngle >= -270)) {
			// horizontal flip
			mat.postScale(-1f, 1f);
			planeAngle -= 180;
		}

		// postRotate always rotates around the upper left (0, 0)
		mat.postRotate(planeAngle);

		// createBitmap sizes the result to the transformed bounds, and boundCenter centres it on
		// the point, so rotating about the corner does not move the marker.
		Bitmap planeMarker = BitmapFactory.decodeResource(mResources, resId);
		mPlaneBitmap = Bitmap.createBitmap(planeMarker, 0, 0, planeMarker.getWidth(), planeMarker.getHeight(), mat,
				true);

		Drawable rotPlaneDrawable;
		// Look up the (Resources, Bitmap) constructor by reflection, falling back to the Bitmap-only one.
		try {
			Constructor<BitmapDrawable> constructor = BitmapDrawable.class.getConstructor(Resources.class,
					Bitmap.class);
			rotPlaneDrawable = constructor.newInstance(mResources, mPlaneBitmap);
		}
		catch (Exception e) {
			rotPlaneDrawable = new BitmapDrawable(mPlaneBitmap);
		}

		item.setMarker(boundCenter(rotPlaneDrawable));
	}

	private void invalidateOverlay() {
		// Focus is cleared before populate, so no focused index carries over from the old list.
		setLastFocusedIndex(-1);
		populate();
	}

	/**
	 * Joins the non-empty city, state code and country code with ", ", e.g. a city and a country
	 * code with no state give "City, CC"; with all three missing the title is empty.
	 */
	private String getWaypointTitle(Airport airport, Context context) {
		StringBuilder sb = new StringBuilder();
		if (airport.mCity != null && airport.mCity.length() > 0) {
			sb.append(airport.mCity);
		}
		if (airport.mStateCode != null && airport.mStateCode.length() > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(airport.mStateCode);
		}
		if (airport.mCountryCode != null && airport.mCountryCode.length() > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(airport.mCountryCode);
		}
		return sb.toString();
	}

	private String getWaypointSnippet(Airport airport, Context context) {
		return FormatUtils.formatAirport(airport, context);
	}

	/**
	 * Uses atan2 on raw E6 differences, treating latitude and longitude as flat axes: 0 is due
	 * east, and the result is rounded. Example: equal positive dLat and dLon give 45°, returned as
	 * -45, pointing up and to the right.
	 */
	private int getPlaneAngle(GeoPoint origin, GeoPoint other) {
		int dLat = other.getLatitudeE6() - origin.getLatitudeE6();
		int dLon = other.getLongitudeE6() - origin.getLongitudeE6();
		double planeAngle = Math.toDegrees(Math.atan2(dLat, dLon));
		// Negative because screen y grows downward
		return (int) Math.round(-planeAngle);
	}

	/**
	 * Accepts any Location, such as an Airport or a Plane, and copies its E6 coordinates.
	 */
	private static GeoPoint getGeoPoint(Location location) {
		return new GeoPoint(location.getLatE6(), location.getLonE6());
	}

	private class DoubleTapToZoomListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// zoomInFixing zooms in while keeping the tapped pixel in place, and its result
			// becomes onTouchEvent's return value.
			return getMapView().getController().zoomInFixing((int) e.getX(), (int) e.getY());
		}

	}

}
