package com.sollaza.flighttrack.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.data.FlightsContainer;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app's job tests share: the local replacement server the app is pointed at, the app,
 * and a way to let background work deliver on the main looper.
 */
public abstract class AppTestBase {

	protected FlightTrackApp mApp;
	private LocalServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new LocalServer();
		System.setProperty(NetUtils.SERVER_PROPERTY, mServer.start());
		mApp = (FlightTrackApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		System.clearProperty(NetUtils.SERVER_PROPERTY);
		mServer.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets background work finish and deliver on the main looper, for up to ten seconds.
	 */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	/**
	 * Today's flight of the given number, as the server's FlightStats stand-in reports it now.
	 */
	protected Flight serverFlight(String airline, String number) {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return FlightSource.getFlightsByUri(Uri.parse("flight://search/bynumber?departuredate=" + date + "&airline="
				+ airline + "&flightnum=" + number), mApp).get(0);
	}

	/**
	 * The flights as the app's files hold them now.
	 */
	protected List<Flight> savedFlights() {
		FlightsContainer container = new FlightsContainer();
		container.loadSavedFlights(mApp);
		return new ArrayList<Flight>(container.getFlightList());
	}
}
