package com.sollaza.flighttrack.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.jhlabs.map.proj.MercatorProjection;
import com.jhlabs.map.proj.Projection;
import com.larvalabs.svgandroid.SVGBuilder;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.MapUtils;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Delay;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.AirportFlightsContainer;
import com.sollaza.flighttrack.data.Point2D;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlightWallpaper extends WallpaperService implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String DOWNLOAD_KEY = "com.sollaza.flighttrack.wallpaper";

    // The number of segments to plot each flight path along
    private static final int NUMBER_SEGMENTS = 30;

    // Half the side length of the drawn plane, in pixels
    private static final float PLANE_SIZE = 3.0f;

    // Glow cycle definition - how bright to make the plane at various points
    private static final int GLOW_CYCLE[] = new int[] { 15, 30, 45, 60, 75, 90,
            105, 120, 135, 150, 165, 180, 195, 210, 210, 195, 180, 165, 150,
            135, 120, 105, 90, 75, 60, 45, 30, 15 };

    // The name of the shared preferences file
    public static final String SHARED_PREFS_NAME = "com.sollaza.flighttrack.wallpaper.settings";

    // The maximum number of flights to add
    public static final int MAX_FLIGHTS = 10;

    // Types of wallpapers - or, more precisely, what decides which flights get added
    private static final int TYPE_MY_FLIGHTS = 1;
    private static final int TYPE_AIRPORT = 2;

    private List<Flight> mFlights;
    private List<FlightState> mFlightStates;

    public static boolean running = false;

    @Override
    public Engine onCreateEngine() {
        return new FlightEngine(this);
    }

    private final Handler mHandler = new Handler();

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFlightsChanged();
        }
    };

    /**
     * One queue per engine kind, each holding at most the latest bounds after onFlightsChanged.
     */
    private ConcurrentLinkedQueue<LatLonRect> mSrcQueue;
    private ConcurrentLinkedQueue<LatLonRect> mPreviewSrcQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        FlightTrackApp app = (FlightTrackApp) getApplication();
        app.loadSavedFlights();

        mFlightStates = new ArrayList<FlightState>();
        mSrcQueue = new ConcurrentLinkedQueue<LatLonRect>();
        mPreviewSrcQueue = new ConcurrentLinkedQueue<LatLonRect>();
        onFlightsChanged();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.sollaza.flighttrack.REFRESHED_FLIGHTS");
        registerReceiver(mRefreshReceiver, iFilter);

        SharedPreferences sp = getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);

        // Make sure that updates are being forced so that we're up to date.
        setForcedBgUpdates(true);

        // Go ahead and kick off an update
        app.scheduleUpdate(2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        unregisterReceiver(mRefreshReceiver);
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Reload our list of flights
        FlightTrackApp app = (FlightTrackApp) getApplication();
        app.loadSavedFlights();

        // Turn off forced background updates and schedule one last update
        setForcedBgUpdates(false);
        app.scheduleUpdate(2000);
    }

    /**
     * commit() writes before returning, so the flag is stored before scheduleUpdate runs.
     */
    private void setForcedBgUpdates(boolean bg) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getString(R.string.force_bg_updates_key), bg);
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    private String getAirportCode() {
        return getSharedPreferences().getString(
                getString(R.string.wallpaper_airport_key), "MSP");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A settings change cancels the pending download and drops the airport's flights and both
        // queued bounds before rebuilding, so stale data is not drawn.
        BackgroundDownloader bd = BackgroundDownloader.getInstance();
        bd.cancelDownload(DOWNLOAD_KEY);

        FlightTrackApp app = (FlightTrackApp) getApplication();
        app.loadSavedFlights();
        app.mAirportFlights.clearFlights();
        mSrcQueue.clear();
        mPreviewSrcQueue.clear();
        onFlightsChanged();
    }

    /**
     * Rebuilds the flight list and per-flight draw state for the current wallpaper type, then
     * queues the bounds of all routes for both engines. Flights already on screen keep their
     * routes fully drawn; new ones grow in.
     */
    private void onFlightsChanged() {
        // Track the already-added flights - these are the ones we want to make
        // sure are drawn first
        Set<Flight> currentFlights = new HashSet<Flight>();
        if (mFlights != null) {
            currentFlights.addAll(mFlights);
        }

        mFlightStates.clear();

        boolean first = true;
        int minLat = 0;
        int maxLat = 0;
        int minLon = 0;
        int maxLon = 0;

        FlightTrackApp app = (FlightTrackApp) getApplication();
        if (getWallpaperType() == TYPE_AIRPORT) {
            String aString = getAirportCode();

            AirportFlightsContainer afc = app.mAirportFlights;
            // A refetch is also queued when the container has never queried, even if the code is
            // unchanged.
            if (!afc.getAirportCode().equals(aString) || !afc.hasQueried()) {
                // If the airport code has changed, clear out all the
                // downloaded records and queue up a download of new records
                afc.setAirportCode(aString);
                afc.clearFlights();
                app.scheduleUpdate(1000);
            }

            if (mFlights == null) {
                mFlights = new ArrayList<Flight>();
            } else {
                mFlights.clear();
            }
            // The container's flights are copied into this service's list, which the filtering
            // below then edits.
            mFlights.addAll(afc.getFlightList());
        } else {
            // The list returned by the app is used as is, so removeAll and clear below act on that
            // list.
            mFlights = app.getFlightList();
        }

        // Flights lacking data or an origin time are dropped, because the sort comparator, route
        // bounds and plane code all read them.
        List<Flight> kills = new ArrayList<Flight>();
        for (Flight f : mFlights) {
            if (!f.hasSufficientData()) {
                kills.add(f);
            } else {
                if (f.mOrigin.getMostRelevantDateTime() == null) {
                    kills.add(f);
                }
            }
        }

        mFlights.removeAll(kills);

        // Above MAX_FLIGHTS, active ("A") flights are kept first, then the rest is filled from the
        // time-ordered list.
        if (mFlights.size() > MAX_FLIGHTS) {
            // Pick out the relevant ones

            Set<Flight> killList = new HashSet<Flight>();

            // Take the active flights first, skipping all inactive ones
            DataUtils.sortFlights(this, mFlights);
            // The loop stops once the set holds MAX_FLIGHTS. The fill below runs only
            // when fewer than MAX_FLIGHTS active flights were found.
            loop: for (Flight f : mFlights) {
                if (!f.mStatusCode.equals("A")) {
                    continue loop;
                }

                killList.add(f);
                if (killList.size() >= MAX_FLIGHTS) {
                    break;
                }
            }

            if (killList.size() < MAX_FLIGHTS) {
                // Get any other relevant ones based on time from now
                final long now = Calendar.getInstance().getTimeInMillis();
                // Flights without an origin time sort after all others.
                Comparator<Flight> c = new Comparator<Flight>() {
                    @Override
                    public int compare(Flight a, Flight b) {
                        int result = 0;

                        Calendar calA = a.mOrigin.getMostRelevantDateTime();
                        Calendar calB = b.mOrigin.getMostRelevantDateTime();
                        if (calA == null) {
                            result = calB == null ? 0 : 1;
                        } else if (calB == null) {
                            result = -1;
                        } else {
                            long aDiff = Math.abs(calA.getTimeInMillis() - now);
                            long bDiff = Math.abs(calB.getTimeInMillis() - now);
                            result = aDiff < bDiff ? -1 : (aDiff == bDiff ? 0 : 1);
                        }

                        return result;
                    }
                };

                Collections.sort(mFlights, c);
                int index = 0;
                // The set ignores flights already taken, and the walk stops at MAX_FLIGHTS or at
                // the end of the list.
                while (killList.size() < MAX_FLIGHTS && index < mFlights.size()) {
                    killList.add(mFlights.get(index++));
                }
            }

            // The kept flights come from a HashSet, so their order here does not follow either
            // sort above.
            mFlights.clear();
            mFlights.addAll(killList);
        }

        for (Flight f : mFlights) {
            if (!f.hasSufficientData()) {
                continue;
            }

            FlightState fs = new FlightState();
            fs.mFlight = f;

            // Calculate a route
            GeoPoint gp[] = new GeoPoint[NUMBER_SEGMENTS];
            Airport o = f.mOrigin.getAirport();
            Airport d = f.getArrivalWaypoint().getAirport();
            GeoPoint p1 = new GeoPoint(o.getLatE6(), o.getLonE6());
            GeoPoint p2 = new GeoPoint(d.getLatE6(), d.getLonE6());
            MapUtils.calculateGeodesicPolyline(p1, p2, gp, null);
            fs.mGeoPoints = gp;

            // Travel direction comes from the longitude span, in E6 units. When start is west of
            // end, a span under 180° means the short way runs east. When start is east of end, a
            // span over 180° means the route wraps east across the antimeridian. Example: start
            // −120° (−120000000) and end 150° give a 270° span, so the flag is false and the route
            // runs west across the map edge.
            int startLon = gp[0].getLongitudeE6();
            int endLon = gp[gp.length - 1].getLongitudeE6();
            if (startLon < endLon) {
                fs.mIsWestToEast = endLon - startLon
                        < com.sollaza.flightlib.utils.DataUtils.convertFloatToE6(180);
            } else {
                fs.mIsWestToEast = startLon - endLon
                        > com.sollaza.flightlib.utils.DataUtils.convertFloatToE6(180);
            }

            double percentComplete = f.getPercentComplete();
            // Completed segments, clamped to 0..NUMBER_SEGMENTS − 1. Example: 50% gives 15; 100%
            // gives 30, clamped to 29; a negative percentage gives 0.
            int completeCutoff = (int) Math.floor(NUMBER_SEGMENTS * percentComplete);
            if (completeCutoff < 0) {
                completeCutoff = 0;
            } else {
                if (completeCutoff >= NUMBER_SEGMENTS) {
                    completeCutoff = NUMBER_SEGMENTS - 1;
                }
            }
            fs.mCompleteCutoff = completeCutoff;

            // Figure out a place in the glow cycle
            fs.mGlowPhase = (int) Math.floor(Math.random() * GLOW_CYCLE.length);

            // If this flight is one which has already been added to the view,
            // then mark all the
            // segments as already being drawn, so that they appear immediately
            // in their correct place
            if (currentFlights.contains(f)) {
                // Routes already on screen before this rebuild appear at full length instead of
                // growing again.
                fs.mDrawTo = NUMBER_SEGMENTS;
                fs.mBeenDrawn = true;
            }

            // Store this off
            mFlightStates.add(fs);

            // Keep track of the bounds
            for (GeoPoint gpo : gp) {
                int lat = gpo.getLatitudeE6();
                int lon = gpo.getLongitudeE6();
                // The first point of the first route seeds all four bounds.
                if (first) {
                    minLat = gp[0].getLatitudeE6();
                    maxLat = gp[0].getLatitudeE6();
                    minLon = gp[0].getLongitudeE6();
                    maxLon = gp[0].getLongitudeE6();
                    first = false;
                }
                if (lat < minLat) {
                    minLat = lat;
                } else if (lat > maxLat) {
                    maxLat = lat;
                }
                if (lon < minLon) {
                    minLon = lon;
                } else if (lon > maxLon) {
                    maxLon = lon;
                }
            }
        }

        // Enqueue the bounds for the engines to pick up
        mSrcQueue.clear();
        // If no flight produced a route, the bounds stay all zero, which drawBackground reads as
        // the whole map. Clearing first leaves only the newest bounds queued.
        LatLonRect latLonRect = new LatLonRect(minLat, minLon, maxLat, maxLon);
        mSrcQueue.add(latLonRect);
        mPreviewSrcQueue.clear();
        mPreviewSrcQueue.add(latLonRect);
    }

    /**
     * Any stored value other than the airport key, including none, gives TYPE_MY_FLIGHTS.
     */
    public int getWallpaperType() {
        SharedPreferences sp = getSharedPreferences();
        String defaultType = getString(R.string.wallpaper_type_my_flights_key);
        String key = sp.getString(getString(R.string.wallpaper_type_key),
                defaultType);
        String airportType = getString(R.string.wallpaper_type_airport_key);

        if (key.equals(airportType)) {
            return TYPE_AIRPORT;
        } else {
            return TYPE_MY_FLIGHTS;
        }
    }

    /**
     * Draws the map, routes, airports and planes every 40 ms while visible. Moves between route
     * bounds animate over TRANSITION_STEPS frames.
     */
    class FlightEngine extends Engine {

        private final Runnable mDrawBackground = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private boolean mVisible;

        private Bitmap mBackground;
        private Bitmap mTranslateBackground;
        private Picture mVectorBackground;

        private RectF mOldSrc;
        private RectF mSrc;

        private Projection mProjection;

        private int mSrcTransitionCount;

        private static final int TRANSITION_STEPS = 30;

        private Paint mCompletedPathPaint;
        private Paint mGlowPaint;
        private Paint mIncompletePaint;
        private Paint mAirportPaint;
        private Paint mAirportGlowPaint;
        private Paint mAirportCheckedPaint;
        private Paint mAirportGlowCheckedPaint;

        private Paint mAirplaneOnTimePaint;
        private Paint mAirplaneOnTimeGlowPaint;
        private Paint mAirplaneEnRoutePaint;
        private Paint mAirplaneEnRouteGlowPaint;
        private Paint mAirplaneDelayedPaint;
        private Paint mAirplaneDelayedGlowPaint;
        private Paint mAirplaneArrivedPaint;
        private Paint mAirplaneArrivedGlowPaint;

        final int AIRPORT_DARK = 1;
        final int AIRPORT_BRIGHT = 2;

        private static final float MIN_DIMENS = 800;
        private static final float BOUNDS_PADDING = 150;

        public FlightEngine(Context context) {
            super();

            Resources r = context.getResources();

            // No scaling - we'll handle that ourselves, thank you very much
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // Load the vector background
            mBackground = null;
            mTranslateBackground = null;
            mVectorBackground = new SVGBuilder().readFromResource(r, R.raw.wallpaper_bg_night).build().getPicture();

            // Source rect is entire image by default
            mSrc = null;

            // Initialize the projection
            mProjection = new MercatorProjection();
            // map_pixels is the equator circumference in metres. False easting and northing of
            // half of it shift the origin to the centre, and fromMetres scales one circumference
            // to the picture width, so the full longitude range spans the picture.
            double map_pixels = 2 * mProjection.getEllipsoid().getEquatorRadius() * Math.PI;
            mProjection.setFalseEasting(map_pixels / 2);
            mProjection.setFalseNorthing(map_pixels / 2);
            double degrees_per_meter = 1 / map_pixels;
            mProjection.setFromMetres(degrees_per_meter * mVectorBackground.getWidth());
            mProjection.initialize();

            // Line paints
            int seaGreen = r.getColor(R.color.wallpaper_airport);

            mCompletedPathPaint = new Paint();
            mCompletedPathPaint.setColor(Color.WHITE);
            mCompletedPathPaint.setAlpha(230);
            mCompletedPathPaint.setStyle(Paint.Style.STROKE);
            mCompletedPathPaint.setStrokeCap(Paint.Cap.ROUND);
            mCompletedPathPaint.setStrokeJoin(Paint.Join.MITER);
            mCompletedPathPaint.setStrokeWidth(1);
            mCompletedPathPaint.setAntiAlias(true);

            // Glow paint - a fatter version of the completed path paint that
            // will be used as a
            // glow behind it
            mGlowPaint = new Paint(mCompletedPathPaint);
            mGlowPaint.setStrokeWidth(4.5f);
            mGlowPaint.setAlpha(120);
            // One blur filter is shared by all glow paints.
            BlurMaskFilter mf = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
            mGlowPaint.setMaskFilter(mf);

            mIncompletePaint = new Paint(mCompletedPathPaint);
            mIncompletePaint.setColor(seaGreen);
            mIncompletePaint.setAlpha(190);

            // Airport points
            mAirportPaint = new Paint();
            mAirportPaint.setColor(seaGreen);
            mAirportPaint.setAlpha(230);
            mAirportPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mAirportPaint.setStrokeCap(Paint.Cap.ROUND);
            mAirportPaint.setStrokeJoin(Paint.Join.MITER);
            mAirportPaint.setAntiAlias(true);

            mAirportGlowPaint = new Paint(mAirportPaint);
            mAirportGlowPaint.setStrokeWidth(3.5f);
            mAirportGlowPaint.setAlpha(150);
            mAirportGlowPaint.setMaskFilter(mf);

            mAirportCheckedPaint = new Paint(mAirportPaint);
            mAirportCheckedPaint.setColor(Color.WHITE);

            mAirportGlowCheckedPaint = new Paint(mAirportGlowPaint);
            mAirportGlowCheckedPaint.setColor(Color.WHITE);

            // Airplane
            Paint airplanePaint = new Paint(mAirportPaint);
            Paint airplaneGlowPaint = new Paint(airplanePaint);
            airplaneGlowPaint.setStrokeWidth(3.5f);
            airplaneGlowPaint.setMaskFilter(mf);

            mAirplaneOnTimePaint = new Paint(airplanePaint);
            mAirplaneOnTimePaint.setColor(r.getColor(R.color.wallpaper_airplane_ontime));
            mAirplaneOnTimePaint.setAlpha(230);
            mAirplaneOnTimeGlowPaint = new Paint(airplaneGlowPaint);
            mAirplaneOnTimeGlowPaint.setColor(r.getColor(R.color.wallpaper_airplane_ontime));
            mAirplaneOnTimeGlowPaint.setAlpha(120);

            mAirplaneEnRoutePaint = new Paint(airplanePaint);
            mAirplaneEnRoutePaint.setColor(r.getColor(R.color.wallpaper_airplane_enroute));
            mAirplaneEnRoutePaint.setAlpha(230);
            mAirplaneEnRouteGlowPaint = new Paint(airplaneGlowPaint);
            mAirplaneEnRouteGlowPaint.setColor(r.getColor(R.color.wallpaper_airplane_enroute));
            mAirplaneEnRouteGlowPaint.setAlpha(120);

            mAirplaneDelayedPaint = new Paint(airplanePaint);
            mAirplaneDelayedPaint.setColor(r.getColor(R.color.wallpaper_airplane_delayed));
            mAirplaneDelayedPaint.setAlpha(230);
            mAirplaneDelayedGlowPaint = new Paint(airplaneGlowPaint);
            mAirplaneDelayedGlowPaint.setColor(r.getColor(R.color.wallpaper_airplane_delayed));
            mAirplaneDelayedGlowPaint.setAlpha(120);

            mAirplaneArrivedPaint = new Paint(airplanePaint);
            mAirplaneArrivedPaint.setColor(r.getColor(R.color.wallpaper_airplane_arrived));
            mAirplaneArrivedPaint.setAlpha(230);
            mAirplaneArrivedGlowPaint = new Paint(airplaneGlowPaint);
            mAirplaneArrivedGlowPaint.setColor(r.getColor(R.color.wallpaper_airplane_arrived));
            mAirplaneArrivedGlowPaint.setAlpha(120);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawBackground);
            if (mBackground != null && !mBackground.isRecycled()) {
                mBackground.recycle();
            }
            if (mTranslateBackground != null && !mTranslateBackground.isRecycled()) {
                mTranslateBackground.recycle();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawBackground);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawBackground);

            clearLineData();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Offsets are baked into the cached lines, so the cache is cleared before they change.
            clearLineData();
            mOffsetX = xPixelOffset;
            mOffsetY = yPixelOffset;
            drawFrame();
        }

        private void clearLineData() {
            // Clear out any bits of line, since the offset is
            // about to change and they might get misrendered
            for (FlightState fs : mFlightStates) {
                fs.mLine = null;
            }
        }

        private int mOffsetX = 0;
        private int mOffsetY = 0;

        /*
         * Draw a single frame of the wallpaper.
         */
        private void drawFrame() {
            // With no background, no frame is drawn and none is scheduled.
            if (mVectorBackground == null) {
                // Do nothing; we don't have a background defined
            } else {
                final SurfaceHolder holder = getSurfaceHolder();

                Canvas c = null;
                try {
                    // lockCanvas returns null while the surface is not ready; that frame is
                    // skipped.
                    c = holder.lockCanvas();
                    if (c != null) {
                        drawBackground(c);
                    }
                } finally {
                    if (c != null) {
                        // A failure posting the frame is ignored so the next frame is still
                        // scheduled below.
                        try {
                            holder.unlockCanvasAndPost(c);
                        } catch (Exception e) {
                        }
                    }
                }

                // Removing first leaves at most one frame pending. Once invisible, the loop stops
                // until onVisibilityChanged draws again.
                mHandler.removeCallbacks(mDrawBackground);
                if (mVisible) {
                    mHandler.postDelayed(mDrawBackground, 40);
                }
            }
        }

        private void drawBackground(Canvas c) {
            c.save();

            RectF src = mSrc;
            RectF dst = new RectF();
            RectF bgsrc = null;
            Matrix m;
            Canvas bgCanvas;
            double scalingFactor;

            int bgWidth = mVectorBackground.getWidth();
            int bgHeight = mVectorBackground.getHeight();

            int minWidth = getDesiredMinimumWidth();
            int minHeight = getDesiredMinimumHeight();

            DisplayMetrics displayMetrics = getDisplayMetrics();
            // The desired minimum size can be 0 or less; the display size is used then.
            if (minWidth <= 0) {
                minWidth = displayMetrics.widthPixels;
            }
            if (minHeight <= 0) {
                minHeight = displayMetrics.heightPixels;
            }

            // The background is a square of the longer side: minimums 960 × 800 give 960.
            int dstDimen = Math.max(minWidth, minHeight);
            dst.left = 0;
            dst.top = 0;
            dst.bottom = dst.right = dstDimen;

            // Only pick up new bounds once any running transition has finished
            if (mSrcTransitionCount == 0) {
                // Clear the translated background
                if (mTranslateBackground != null && !mTranslateBackground.isRecycled()) {
                    // This runs only when no transition is in progress. The translate bitmap
                    // belonged to the finished transition and is dropped so a fresh background can
                    // be rendered.
                    mTranslateBackground.recycle();
                    mTranslateBackground = null;
                }

                // Check for a new source bounds
                LatLonRect geoSrc;
                // The preview engine and the live engine each read their own queue, so one bounds
                // update reaches both.
                if (isPreview()) {
                    geoSrc = mPreviewSrcQueue.poll();
                } else {
                    geoSrc = mSrcQueue.poll();
                }
                if (geoSrc != null) {
                    mOldSrc = mSrc;
                    mSrc = null;

                    // onFlightsChanged sends all-zero bounds when no flight produced a route.
                    if (geoSrc.mMinLat == 0 && geoSrc.mMinLon == 0 && geoSrc.mMaxLat == 0
                            && geoSrc.mMaxLon == 0) {
                        // Rect of 0's indicates full src is what we want
                        src = new RectF(0, 0, mVectorBackground.getWidth(),
                                mVectorBackground.getHeight());
                        mSrc = src;
                    } else {
                        Point2D.Double topLeft = convertToPoint(new GeoPoint(geoSrc.mMaxLat,
                                geoSrc.mMinLon), bgHeight);
                        Point2D.Double botRight = convertToPoint(new GeoPoint(geoSrc.mMinLat,
                                geoSrc.mMaxLon), bgHeight);
                        src = new RectF();
                        src.left = (float) topLeft.x;
                        src.right = (float) botRight.x;
                        src.top = (float) topLeft.y;
                        src.bottom = (float) botRight.y;

                        // Pad the src height for the part of the square
                        // destination that is hidden off the display
                        DisplayMetrics metrics = getDisplayMetrics();
                        // shortestSide takes the larger of the two minimum sides, matching
                        // dstDimen, so the square destination can be taller than the screen.
                        int shortestSide = Math.max(minWidth, minHeight);
                        if (metrics.heightPixels < shortestSide) {
                            // Src height is grown so that the part of the square left on screen
                            // still covers the routes. Example: square 960, screen height 800:
                            // deltaRatio = 160 / 960 ≈ 0.167. A src height of 300 becomes 300 /
                            // 0.833 = 360, so 30 is added at top and at bottom.
                            float deltaRatio = (float) (shortestSide - metrics.heightPixels)
                                    / shortestSide;
                            float srcHeight = src.height();
                            float padding = srcHeight / (1 - deltaRatio) - srcHeight;
                            src.top -= padding / 2;
                            src.bottom += padding / 2;
                        }

                        // Make sure there's enough width in the border
                        // (with enough room on the sides to reasonably show
                        // cities out further)
                        float padding = MIN_DIMENS - src.width();
                        // Width is widened to at least MIN_DIMENS picture units, split evenly; a
                        // 500-wide src gains 150 on each side.
                        if (padding > 0) {
                            src.left -= padding / 2;
                            src.right += padding / 2;
                        }

                        padding = MIN_DIMENS - src.height();
                        if (padding > 0) {
                            src.top -= padding / 2;
                            src.bottom += padding / 2;
                        }

                        // BOUNDS_PADDING is added after the minimum-size step, so the smallest src
                        // is 800 + 2 × 150 = 1100 units per side before it is clamped to the
                        // picture.
                        src.left -= BOUNDS_PADDING;
                        src.right += BOUNDS_PADDING;
                        src.top -= BOUNDS_PADDING;
                        src.bottom += BOUNDS_PADDING;

                        // Make sure that it's no larger than the
                        // SVG document
                        padding = src.width() - bgWidth;
                        // Src is shrunk back to the picture size around its centre.
                        if (padding > 0) {
                            src.left += padding / 2;
                            src.right -= padding / 2;
                        }

                        padding = src.height() - bgHeight;
                        if (padding > 0) {
                            src.top += padding / 2;
                            src.bottom -= padding / 2;
                        }

                        // Make sure that the src is square, and if not, set
                        // it out
                        if (src.width() != src.height()) {
                            // The shorter side is grown, because the destination bitmap is always
                            // square.
                            float diff = Math.abs(src.width() - src.height());
                            if (src.width() < src.height()) {
                                src.left -= diff / 2;
                                src.right += diff / 2;
                            } else {
                                src.top -= diff / 2;
                                src.bottom += diff / 2;
                            }
                        }

                        // Make sure we are within the bounds of
                        // the SVG document
                        if (src.left < 0) {
                            // The rect is slid back inside the picture, keeping its size.
                            src.right -= src.left;
                            src.left = 0;
                        } else if (src.right >= bgWidth) {
                            src.left -= (src.right - bgWidth);
                            src.right = bgWidth;
                        }
                        if (src.top < 0) {
                            src.bottom -= src.top;
                            src.top = 0;
                        } else if (src.bottom >= bgHeight) {
                            src.top -= (src.bottom - bgHeight);
                            src.bottom = bgHeight;
                        }
                    }

                    // Check for a transition
                    mSrc = src;
                    // If both match, the new source is taken without an animated transition.
                    if (mOldSrc != null && mSrc.equals(mOldSrc)) {
                        Log.d("Transition would've happened, but the old and new source are the same.");
                        mOldSrc = null;
                    }

                    // Start the transition count
                    if (mOldSrc != null) {
                        // TRANSITION_STEPS frames at the 40 ms frame delay take about 1.2 s.
                        mSrcTransitionCount = FlightEngine.TRANSITION_STEPS;
                    }

                    // Check if the bitmap has been previously created... if not
                    // we'll need to create it
                    if (mBackground != null) {
                        // If the old source contains the new one (zoom in), the old bitmap is kept
                        // as the translate background and zoomed into. Otherwise it is recycled.
                        // When neither rect contains the other, the whole map is rendered into a
                        // square bitmap to pan across instead. When the new rect contains the old
                        // one (zoom out), no translate background is made and the freshly rendered
                        // background is scaled out during the transition.
                        if (mOldSrc != null) {
                            // The old bitmap can be translated if it contains
                            // the new bitmap.
                            if (mOldSrc.contains(mSrc)) {
                                mTranslateBackground = mBackground;
                            } else {
                                mBackground.recycle();
                                if (!mSrc.contains(mOldSrc)) {
                                    // Render the whole map as the background
                                    // for the transition
                                    Matrix transitionMatrix = new Matrix();
                                    transitionMatrix.setRectToRect(new RectF(0, 0, mVectorBackground
                                            .getWidth(), mVectorBackground.getHeight()), dst,
                                            Matrix.ScaleToFit.CENTER);

                                    mTranslateBackground = Bitmap.createBitmap(dstDimen, dstDimen,
                                            Bitmap.Config.ARGB_8888);
                                    bgCanvas = new Canvas(mTranslateBackground);
                                    bgCanvas.concat(transitionMatrix);
                                    bgCanvas.drawPicture(mVectorBackground);
                                }
                            }
                        } else {
                            // No transition; recycle the bitmap
                            mBackground.recycle();
                        }
                        // mBackground is cleared in every case so a new one is rendered for mSrc.
                        // While mTranslateBackground is set, that render waits until the
                        // transition ends and the translate bitmap is recycled at the top of a
                        // later pass.
                        mBackground = null;
                    }
                }
            }

            // Null-check for src; if src is null, set it to the full src size
            // available
            if (mSrc == null) {
                src = new RectF(0, 0, mVectorBackground.getWidth(), mVectorBackground.getHeight());
                mSrc = src;
            }

            // Set the source for scaling - it may be unique to the position and
            // zoom level desired or it might be dependant on the old bitmap
            // scaled to
            // a different-sized source (to emulate zooming/panning on the last
            // visible bitmap if the new source isn't available yet).
            boolean transition = false;
            if (mOldSrc != null) {
                transition = true;
                // Each frame interpolates src linearly from mOldSrc to mSrc with scale = (30 −
                // count) / 30: count 30 gives 0, count 15 gives 0.5. Once the count reaches 0, the
                // next frame drops mOldSrc in the branch below.
                if (mSrcTransitionCount > 0) {
                    // Draw the transitional frame
                    src = new RectF(mOldSrc);

                    // Want a scaling factor between 0 and 1.
                    double scale = (double) (TRANSITION_STEPS - mSrcTransitionCount)
                            / TRANSITION_STEPS;

                    // Scale the old source into the new source
                    src.left += (mSrc.left - mOldSrc.left) * scale;
                    src.right += (mSrc.right - mOldSrc.right) * scale;
                    src.top += (mSrc.top - mOldSrc.top) * scale;
                    src.bottom += (mSrc.bottom - mOldSrc.bottom) * scale;

                    if (mTranslateBackground != null) {
                        // bgsrc starts as the destination square and is moved within the bitmap
                        // being shown. scalingFactor converts picture units into that bitmap's
                        // pixels.
                        bgsrc = new RectF(dst);

                        // The background was scaled to get here based on a
                        // scaling factor
                        scalingFactor = (double) mTranslateBackground.getHeight()
                                / mVectorBackground.getHeight();

                        // Zoom in: each edge of bgsrc moves inward by its share of the distance
                        // from mOldSrc to mSrc.
                        if (mOldSrc.contains(mSrc)) {
                            // We can transition into the new background
                            // smoothly, since the new src is completely
                            // contained in the old background src
                            bgsrc.left += (mSrc.left - mOldSrc.left) * scale * scalingFactor;
                            bgsrc.right -= (mOldSrc.right - mSrc.right) * scale * scalingFactor;
                            bgsrc.top += (mSrc.top - mOldSrc.top) * scale * scalingFactor;
                            bgsrc.bottom -= (mOldSrc.bottom - mSrc.bottom) * scale * scalingFactor;
                        } else {
                            // Scale everything
                            bgsrc.left = (float) (mOldSrc.left * scalingFactor + (mSrc.left - mOldSrc.left)
                                    * scale * scalingFactor);
                            bgsrc.right = (float) (mOldSrc.right * scalingFactor + (mSrc.right - mOldSrc.right)
                                    * scale * scalingFactor);
                            bgsrc.top = (float) (mOldSrc.top * scalingFactor + (mSrc.top - mOldSrc.top)
                                    * scale * scalingFactor);
                            bgsrc.bottom = (float) (mOldSrc.bottom * scalingFactor + (mSrc.bottom - mOldSrc.bottom)
                                    * scale * scalingFactor);
                        }
                    } else {
                        // Need to effectively scale from the old bitmap size
                        // (minWidth, minHeight) to the new

                        // Using the proportion of bgsrc as dst to src, scale
                        // out to new scale in new background src
                        bgsrc = new RectF(dst);

                        // The factor stays the same when scaling out, just
                        // upside down
                        scalingFactor = (double) dst.height() / mVectorBackground.getHeight();

                        // The factor should be based on the current scaling
                        // factor, which translates the old background src rect
                        // to the current background src rect
                        bgsrc.left += (mOldSrc.left - mSrc.left) * (1 - scale) * scalingFactor;
                        // Zoom out works backwards on the new background. At scale 0, bgsrc is
                        // shrunk to the old region, and it widens toward the full square as scale
                        // nears 1.
                        bgsrc.right -= (mSrc.right - mOldSrc.right) * (1 - scale) * scalingFactor;
                        bgsrc.top += (mOldSrc.top - mSrc.top) * (1 - scale) * scalingFactor;
                        bgsrc.bottom -= (mSrc.bottom - mOldSrc.bottom) * (1 - scale)
                                * scalingFactor;
                    }

                    // Update the transition counter
                    mSrcTransitionCount--;
                } else {
                    // The transition has finished
                    mOldSrc = null;
                }
            }

            // Check if we need to draw the bitmap at all
            if (mBackground == null && mTranslateBackground == null && dstDimen > 0) {
                m = new Matrix();
                m.setRectToRect(mSrc, dst, Matrix.ScaleToFit.CENTER);
                mBackground = Bitmap.createBitmap(dstDimen, dstDimen, Bitmap.Config.ARGB_8888);
                bgCanvas = new Canvas(mBackground);
                bgCanvas.concat(m);
                bgCanvas.drawPicture(mVectorBackground);
            }

            // Set matrix for scaling
            m = new Matrix();
            // Without a transition the background was rendered at the destination size, so it is
            // drawn unscaled.
            if (transition && bgsrc != null) {
                m.setRectToRect(bgsrc, dst, Matrix.ScaleToFit.CENTER);
            }

            // If our canvas aspect ratio and our bitmap aspect ratio don't
            // match, adjust
            if (minHeight < dst.height()) {
                m.postTranslate(0, (minHeight - dst.height()) / 2);
            }

            // Apply translation
            m.postTranslate(mOffsetX, mOffsetY);

            // Draw the background bitmap
            if (mTranslateBackground != null) {
                c.drawBitmap(mTranslateBackground, m, null);
            } else if (mBackground != null) {
                c.drawBitmap(mBackground, m, null);
            } else {
                // Should never enter here
                Log.w("mBackground == null?!?");
            }

            // Time to handle drawing the paths/planes/etc
            m = new Matrix();
            // Routes are mapped with src, which during a transition is the interpolated rect, so
            // they follow the moving map.
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

            // If our canvas aspect ratio and our bitmap aspect ratio don't
            // match, adjust
            if (minHeight < dst.height()) {
                m.postTranslate(0, (minHeight - dst.height()) / 2);
            }

            // Apply translation
            m.postTranslate(mOffsetX, mOffsetY);

            // Set up paths
            Path completedPath = new Path();
            Path fullPath = new Path();

            // Keep track of already drawn airports
            // that we don't draw more than once per frame
            // This Map maps an airport code to the type of marker to be dropped
            Map<String, Integer> drawnAirports = new HashMap<String, Integer>();

            // Variable for drawing aircraft:
            //   An aircraft should only be drawn for a current flight (one that's only a little way into the past or future)
            //   (For example; don't draw en-route aircraft from 6 hours ago)
            //   Calculate a range inside which a flight should be drawn
            Calendar threeHoursFromNow = Calendar.getInstance();
            threeHoursFromNow.add(Calendar.HOUR, 3);
            Calendar threeHoursAgo = Calendar.getInstance();
            threeHoursAgo.add(Calendar.HOUR, -3);

            // Iterate over all FlightStates and draw them
            for (FlightState fs : mFlightStates) {
                // During a transition only routes drawn before are shown; new routes start growing
                // once the map settles.
                if (transition && !fs.mBeenDrawn) {
                    continue;
                }

                GeoPoint[] gp = fs.mGeoPoints;
                float[] points;
                // mLine caches screen points with the offsets already applied. It is rebuilt on
                // every transition frame because src changes, and after clearLineData when offsets
                // or the surface change.
                if (transition || fs.mLine == null) {
                    points = new float[gp.length * 2];
                    for (int i = 0; i < gp.length; i++) {
                        Point2D.Double p = convertToPoint(gp[i], bgHeight);
                        points[i * 2] = (float) p.x;
                        points[i * 2 + 1] = (float) p.y;
                    }

                    // Properly offset all the points
                    m.mapPoints(points);
                    fs.mLine = points;
                } else {
                    points = fs.mLine;
                }

                boolean goEtoW = fs.mIsWestToEast;
                int cutoff = fs.mCompleteCutoff;

                // Resetting the paths is faster than creating new instances
                completedPath.reset();
                fullPath.reset();

                completedPath.moveTo(points[0], points[1]);
                int completedPathCutoff = 0;
                float last = points[0];
                // x indexes the x coordinate of each sample (sample number x / 2). Only samples up
                // to mDrawTo are drawn, so a new route grows by one segment per frame.
                for (int x = 2; x < points.length && x / 2 <= fs.mDrawTo; x += 2) {
                    // With the flag set, screen x should grow from sample to sample. A drop means
                    // the polyline wrapped past the right edge, so the segment is split: a line to
                    // x = minWidth, then a fresh start at x = 0, both at the midpoint y of the two
                    // samples.
                    if (goEtoW && last > points[x]) {
                        // Crossing a longitude boundary from right to left

                        // Draw a line over the border and keep truckin'
                        float y = (points[x + 1] + points[x - 1]) / 2; // Pick a
                                                                       // "nice"
                                                                       // midY to
                                                                       // draw at
                        if ((x / 2) <= cutoff) {
                            completedPath.lineTo(minWidth, y);
                            completedPath.moveTo(0, y);
                            completedPath.lineTo(points[x], points[x + 1]);
                            // completedPathCutoff holds the index in points of the x coordinate of
                            // the last completed sample; the en-route plane is placed there.
                            completedPathCutoff = x;
                        } else {
                            // The incomplete path starts at the last completed sample so the two
                            // paths meet.
                            if (fullPath.isEmpty()) {
                                fullPath.moveTo(points[x - 2], points[x - 1]);
                            }
                            fullPath.lineTo(minWidth, y);
                            fullPath.moveTo(0, y);
                            fullPath.lineTo(points[x], points[x + 1]);
                        }
                    } else if (!goEtoW && last < points[x]) {
                        // Crossing a longitude boundary from left to right

                        // Draw a line over the border and keep truckin'
                        float y = (points[x + 1] + points[x - 1]) / 2; // Pick a
                                                                       // "nice"
                                                                       // midY to
                                                                       // draw at
                        if ((x / 2) <= cutoff) {
                            // Mirror of the wrap case above: x rising while the flag is clear
                            // means the route left through the left edge. The line is carried to x
                            // = 0 and resumed at minWidth.
                            completedPath.lineTo(0, y);
                            completedPath.moveTo(minWidth, y);
                            completedPath.lineTo(points[x], points[x + 1]);
                            completedPathCutoff = x;
                        } else {
                            if (fullPath.isEmpty()) {
                                fullPath.moveTo(points[x - 2], points[x - 1]);
                            }
                            fullPath.lineTo(0, y);
                            fullPath.moveTo(minWidth, y);
                            fullPath.lineTo(points[x], points[x + 1]);
                        }
                    } else {
                        if ((x / 2) <= cutoff) {
                            completedPath.lineTo(points[x], points[x + 1]);
                            completedPathCutoff = x;
                        } else {
                            if (fullPath.isEmpty()) {
                                fullPath.moveTo(points[x - 2], points[x - 1]);
                            }
                            fullPath.lineTo(points[x], points[x + 1]);
                        }
                    }
                    last = points[x];
                }

                // Incomplete part first, then the blurred glow, then the completed line on top.
                c.drawPath(fullPath, mIncompletePaint);
                c.drawPath(completedPath, mGlowPaint);
                c.drawPath(completedPath, mCompletedPathPaint);

                // Draw the airports (for both the origin and destination)
                // Origin first:
                int airportBrightness;
                if (cutoff > 0) {
                    // There is flight progress, so light the origin airport
                    airportBrightness = AIRPORT_BRIGHT;
                } else {
                    airportBrightness = AIRPORT_DARK;
                }

                String curAirport = fs.mFlight.mOrigin.mAirportCode;
                // drawnAirports keeps the brightest marker per airport code this frame. An airport
                // shared by several flights is drawn again only when a later flight lights it
                // brighter, so a dark marker never covers a bright one.
                if (!drawnAirports.containsKey(curAirport)
                        || drawnAirports.get(curAirport) < airportBrightness) {
                    drawAirport(c, points[0], points[1], airportBrightness);
                    drawnAirports.put(curAirport, airportBrightness);
                }

                // The destination marker appears only once the route has fully grown.
                if (fs.mDrawTo == NUMBER_SEGMENTS) {
                    // Destination airport...
                    if (cutoff >= NUMBER_SEGMENTS - 1) {
                        // Flight has arrived
                        airportBrightness = AIRPORT_BRIGHT;
                    } else {
                        // About to arrive...
                        airportBrightness = AIRPORT_DARK;
                    }

                    curAirport = fs.mFlight.getArrivalWaypoint().mAirportCode;
                    if (!drawnAirports.containsKey(curAirport)
                            || drawnAirports.get(curAirport) < airportBrightness) {
                        drawAirport(c, points[points.length - 2], points[points.length - 1],
                                airportBrightness);
                        drawnAirports.put(curAirport, airportBrightness);
                    }
                }

                // Now, draw the airplane
                Paint planePaint = null;
                Paint glowPaint = null;

                // Should the plane be drawn for the flight?
                boolean drawPlane = false;

                // Should the plane pulse?
                boolean pulse = false;

                // If the plane is drawn, draw at this x/y coordinate
                float planeX = 0;
                float planeY = 0;

                // save and restore keep the plane rotation to this flight only.
                c.save();
                Flight flight = fs.mFlight;
                // A scheduled flight gets a plane at its origin only when the origin time is
                // earlier than three hours from now.
                if (flight.mStatusCode.equals("S")
                        && flight.mOrigin.getMostRelevantDateTime().before(threeHoursFromNow)) {
                    // Scheduled flights within range; draw at origin (points[0], points[1])
                    // Sample point 0 and 1 for x1,y1, 2 and 3 for x2,y2
                    drawPlane = true;
                    planeX = points[0];
                    planeY = points[1];
                    double opposieLeg = points[3] - points[1];
                    double adjacentLeg = points[2] - points[0];
                    double degrees = Math.toDegrees(Math.atan2(opposieLeg, adjacentLeg));
                    // Adding 45° turns the square so one corner points from the first sample
                    // toward the second.
                    c.rotate((float) degrees + 45, points[0], points[1]);

                    // Use the delay to determine if there's an operational delay or if it's on-time
                    Delay delay = flight.mOrigin.getDelay();
                    // An mDelay above 15 switches to the delayed colours.
                    if (delay.mDelay > 15) {
                        planePaint = mAirplaneDelayedPaint;
                        glowPaint = mAirplaneDelayedGlowPaint;
                    } else {
                        planePaint = mAirplaneOnTimePaint;
                        glowPaint = mAirplaneOnTimeGlowPaint;
                    }
                } else if (flight.mStatusCode.equals("L")
                        && flight.getArrivalWaypoint().getMostRelevantDateTime()
                                .after(threeHoursAgo)
                        && fs.mDrawTo == NUMBER_SEGMENTS) {
                    // Arrived within the last three hours and being drawn at the full distance; draw at destination (points[points.length-2], points[points.length-1]
                    // Sample the last 2 points for x1,y1 and the 2 before that for x2,y2
                    drawPlane = true;
                    // A landed flight gets a plane at the destination while its arrival time is
                    // within the last three hours and the route has fully grown. The heading comes
                    // from the last two samples.
                    int len = points.length;
                    planeX = points[len - 2];
                    planeY = points[len - 1];
                    double opposieLeg = points[len - 1] - points[len - 3];
                    double adjacentLeg = points[len - 2] - points[len - 4];
                    double degrees = Math.toDegrees(Math.atan2(opposieLeg, adjacentLeg));
                    c.rotate((float) degrees + 45, points[len - 2], points[len - 1]);

                    // Arrived; not much could go wrong now!
                    planePaint = mAirplaneArrivedPaint;
                    glowPaint = mAirplaneArrivedGlowPaint;
                }

                // If the flight is en-route and within a bounds where we want to see the plane it will be drawn
                if (cutoff != 0 && cutoff != NUMBER_SEGMENTS - 1 && fs.mDrawTo >= cutoff) {
                    // En-route; draw at the last sample of the completed path
                    drawPlane = true;
                    // This block runs after the scheduled and landed cases, so when it applies it
                    // replaces their position and paints. Cutoff 0 (no progress) and
                    // NUMBER_SEGMENTS − 1 (the clamped arrival value) are excluded.
                    pulse = true;
                    // Since cutoff is at least 1 and mDrawTo has reached it, the path loop has set
                    // completedPathCutoff to 2 × cutoff, so the previous sample at −2 and −1
                    // exists. Example: cutoff 12 puts the plane at points[24], points[25], heading
                    // away from points[22], points[23].
                    planeX = points[completedPathCutoff];
                    planeY = points[completedPathCutoff + 1];
                    double opposieLeg = points[completedPathCutoff + 1]
                            - points[completedPathCutoff - 1];
                    double adjacentLeg = points[completedPathCutoff] - points[completedPathCutoff - 2];
                    double degrees = Math.toDegrees(Math.atan2(opposieLeg, adjacentLeg));
                    c.rotate((float) degrees + 45, points[completedPathCutoff],
                            points[completedPathCutoff + 1]);

                    // Use the delay to determine if there's an operational delay or if it's on-time
                    Delay delay = flight.getArrivalWaypoint().getDelay();
                    if (delay.mDelay > 15) {
                        planePaint = mAirplaneDelayedPaint;
                        glowPaint = mAirplaneDelayedGlowPaint;
                    } else {
                        planePaint = mAirplaneEnRoutePaint;
                        glowPaint = mAirplaneEnRouteGlowPaint;
                    }
                }
                if (drawPlane) {
                    if (pulse) {
                        // The pulsing glow steps once per frame through the 28 GLOW_CYCLE entries,
                        // about 1.1 s per pulse at 40 ms frames. Glow paints are shared by every
                        // flight of the same colour, so alpha is set before each draw.
                        glowPaint.setAlpha(GLOW_CYCLE[fs.mGlowPhase]);
                        fs.nextGlowPhase();
                    } else {
                        glowPaint.setAlpha(64);
                    }

                    c.drawRect(planeX - PLANE_SIZE, planeY - PLANE_SIZE, planeX + PLANE_SIZE,
                            planeY + PLANE_SIZE, glowPaint);
                    c.drawRect(planeX - PLANE_SIZE, planeY - PLANE_SIZE, planeX + PLANE_SIZE,
                            planeY + PLANE_SIZE, planePaint);
                }
                c.restore();

                // mBeenDrawn keeps this route visible through the next transition; mDrawTo stops
                // at NUMBER_SEGMENTS.
                fs.mBeenDrawn = true;
                if (fs.mDrawTo < NUMBER_SEGMENTS) {
                    fs.mDrawTo++;
                }
            }
            c.restore();
        }

        private DisplayMetrics getDisplayMetrics() {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            return dm;
        }

        private void drawAirport(Canvas c, float x, float y, int brightness) {
            boolean bright = (brightness == AIRPORT_BRIGHT);
            c.drawCircle(x, y, 3f, bright ? mAirportGlowCheckedPaint : mAirportGlowPaint);
            c.drawCircle(x, y, 3f, bright ? mAirportCheckedPaint : mAirportPaint);
        }

        private Point2D.Double convertToPoint(GeoPoint gp, int mapHeight) {
            return convertToPoint((float) MapUtils.getLatitude(gp),
                    (float) MapUtils.getLongitude(gp), mapHeight);
        }

        /**
         * Projected y grows northward; it is flipped against the map height for canvas
         * coordinates.
         */
        private Point2D.Double convertToPoint(float latitude, float longitude, int mapHeight) {
            Point2D.Double p1 = new Point2D.Double();
            p1 = mProjection.transform(longitude, latitude, p1);
            p1.y = mapHeight - p1.y;
            return p1;
        }
    }

    static class AirportCircle {
        public static final int DARK = 1;
        public static final int BRIGHT = 2;
        public float mX;
        public float mY;
        public int mType;
    }

    /**
     * Per-flight draw state. mDrawTo runs 0..NUMBER_SEGMENTS samples revealed, mCompleteCutoff
     * 0..NUMBER_SEGMENTS − 1, and a null mLine means the screen points must be recomputed.
     */
    static class FlightState {
        Flight mFlight;
        public GeoPoint[] mGeoPoints;
        public float[] mLine;
        public boolean mIsWestToEast;
        public int mCompleteCutoff;
        public int mGlowPhase;
        public boolean mBeenDrawn = false;
        public int mDrawTo = 0;

        public void nextGlowPhase() {
            mGlowPhase++;
            if (mGlowPhase == GLOW_CYCLE.length) {
                mGlowPhase = 0;
            }
        }
    }

    /**
     * Bounds in E6 degrees; all zero selects the whole map.
     */
    private class LatLonRect {
        public int mMinLat;
        public int mMinLon;
        public int mMaxLat;
        public int mMaxLon;

        public LatLonRect(int minLat, int minLon, int maxLat, int maxLon) {
            mMinLat = minLat;
            mMinLon = minLon;
            mMaxLat = maxLat;
            mMaxLon = maxLon;
        }
    }
}
