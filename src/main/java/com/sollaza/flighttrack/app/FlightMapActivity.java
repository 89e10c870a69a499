/*
 * Map tab of the flight screen: plots one flight, rebuilt from the "CURRENT_FLIGHT" extra, on a
 * Google MapView with a weather overlay below the flight overlay, then centres and zooms to the
 * flight overlay's span. For saved flights, onResume and each REFRESHED_FLIGHTS broadcast replace
 * the plotted flight with the app's stored copy. The refresh receiver lives from onResume to
 * onPause, and the satellite-toggle and overlay-redraw receivers from onStart to onStop. Tapping
 * an airport balloon opens that airport's info screen.
 */
package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sollaza.android.Log;
import com.sollaza.android.MapUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.maps.FlightItemizedOverlay;
import com.sollaza.flighttrack.maps.WeatherOverlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightMapActivity extends FTMapActivity {

	private FlightItemizedOverlay mFlightOverlay;
	private Flight mFlight;
	private boolean mIsSavedFlight;
	
	private WeatherOverlay mWeatherOverlay;
	
	private MapView mMapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight_map);
		
		Intent i = getIntent();
		
		// Same extras that FlightInfoActivity passes to every tab.
		mIsSavedFlight = i.getBooleanExtra("IS_SAVED_FLIGHT", false);

		try {
			mFlight = new Flight(new JSONObject(i.getStringExtra("CURRENT_FLIGHT")));
		}
		catch (JSONException e) {
			Log.e("Could not recreate Flight from JSON.", e);
			finish();
			return;
		}
		
		mMapView = MapUtils.createMapView(this);
		mMapView.setBuiltInZoomControls(true);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference means basic map, so satellite view is its inverse; an unset preference
		// gives satellite view.
		mMapView.setSatellite(!settings.getBoolean(getString(R.string.basic_map_view_key), false));

		mMapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
		mMapView.setClickable(true);
		
		ViewGroup mapContainer = (ViewGroup) Ui.findView(this, R.id.map_container);
		// The container is cleared so the new MapView is the only child.
		mapContainer.removeAllViews();
		mapContainer.addView(mMapView);
		
		mFlightOverlay = new FlightItemizedOverlay(this, mMapView, this, mOnBalloonTappedListener);
		
		ArrayList<Flight> flights = new ArrayList<Flight>();
		flights.add(mFlight);
		mFlightOverlay.setFlights(flights);
		
		mWeatherOverlay = new WeatherOverlay(this);
		
		List<Overlay> mapOverlays = mMapView.getOverlays();
		
		// Overlays draw in list order, so flight markers are painted over the weather layer.
		mapOverlays.add(mWeatherOverlay);
		mapOverlays.add(mFlightOverlay);

		MapController mc = mMapView.getController();
		// Centre and span come from the flights set just above, so setFlights must come first.
		mc.setCenter(mFlightOverlay.getCenter());
		mc.zoomToSpan(mFlightOverlay.getLatSpanE6(), mFlightOverlay.getLonSpanE6());
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mWeatherOverlay.onPause();

		try {
			unregisterReceiver(mRefreshReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(mMapViewSwitchedReceiver, new IntentFilter("com.sollaza.flighttrack.CHANGE_MAP_SATTELITE_VIEW"));
		registerReceiver(mMapOverlayUpdatedReceiver, new IntentFilter("com.sollaza.flighttrack.MAP_OVERLAY_UPDATED"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(mMapViewSwitchedReceiver);
			unregisterReceiver(mMapOverlayUpdatedReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mWeatherOverlay.onResume();
		
		registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));

		// Update flight information if we can (based on the information we have)
		if (mFlight.mFlightHistoryId != -1 && mIsSavedFlight) {
			FlightTrackApp app = (FlightTrackApp) getApplication();
			Flight flight = app.getFlight(mFlight);
			if (flight != null) {
				mFlight = flight;
			}
		}
		
		ArrayList<Flight> flights = new ArrayList<Flight>();
		flights.add(mFlight);
		mFlightOverlay.setFlights(flights);
	}
	
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onFlightDataChanged();
		}
	};
	
	private FlightItemizedOverlay.OnBalloonTappedListener mOnBalloonTappedListener = new FlightItemizedOverlay.OnBalloonTappedListener() {
		public boolean onFlightBalloonTapped(Flight flight) {
			// Returning false leaves flight balloon taps unhandled here.
			boolean isHandled = false;
			
			return isHandled;
		}

		public boolean onAiportBalloonTapped(Airport airport) {
			boolean isHandled = false;
			
			// A null airport leaves the tap unhandled.
			if (airport != null) {
				Intent i = new Intent(FlightMapActivity.this, AirportInfoActivity.class);
				i.putExtra("AIRPORT_CODE", airport.mAirportCode);
				startActivity(i);
				isHandled = true;
			}
			
			return isHandled;
		}
	};

	protected void onFlightDataChanged() {
		// Search results are never refreshed. The stored copy goes only to the overlay, and
		// mFlight keeps its old value for the next lookup.
		if (mIsSavedFlight) {
			FlightTrackApp app = (FlightTrackApp) getApplication();
			Flight flight = app.getFlight(mFlight);
			if (flight != null) {
				Log.v("Updating flight information on map!");
	
				ArrayList<Flight> flights = new ArrayList<Flight>();
				flights.add(flight);
				mFlightOverlay.setFlights(flights);
				mMapView.invalidate();
			}
		}
	}

	//Receives notice to change map views based on changed preference 
	private BroadcastReceiver mMapViewSwitchedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//If receiving change event from preference change
			if(intent.hasExtra(FlightMapActivity.this.getString(R.string.basic_map_view_key))) {
				mMapView.setSatellite(!intent.getBooleanExtra(FlightMapActivity.this.getString(R.string.basic_map_view_key), false));
			}
		}
	};
	
	private BroadcastReceiver mMapOverlayUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the map so overlays show their updated content.
			mMapView.invalidate();
		}
	};
}
