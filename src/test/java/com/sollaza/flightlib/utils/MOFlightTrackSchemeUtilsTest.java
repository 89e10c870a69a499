package com.sollaza.flightlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sollaza.flightlib.data.Flight;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MOFlightTrackSchemeUtilsTest {

	private static final String JSON = "{\"flights\":[{\"airline\":\"AA\",\"flightNum\":\"100\",\"origin\":\"JFK\","
			+ "\"arrival\":\"LAX\",\"originDateTime\":\"2012-03-05T08:00\",\"arrivalDateTime\":\"2012-03-05T11:30\"}]}";

	@Test
	public void customSchemeBecomesAddFlightsIntent() {
		Uri appLink = new Uri.Builder().scheme("moflighttrack").authority("flights").appendQueryParameter("json", JSON)
				.build();
		Intent intent = MOFlightTrackSchemeUtils.buildIntentFromUri(appLink);

		assertTrue(MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(intent));
		assertEquals(AddFlightsIntentUtils.ACTION_ADD_FLIGHTS, intent.getAction());
		assertEquals("flight", intent.getData().getScheme());
		assertEquals("add", intent.getData().getHost());
		assertEquals("/fromjson", intent.getData().getPath());

		ArrayList<Flight> flights = AddFlightsIntentUtils.convertSharedStringToFlightList(intent.getData()
				.getQueryParameter("json"));
		assertEquals("AA 100", flights.get(0).getPrimaryFlightCode().formatFlightCode());
		assertEquals("LAX", flights.get(0).mDestination.mAirportCode);
	}

	@Test
	public void otherIntentsStayAsTheyAre() {
		Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/abcd.app"));
		assertFalse(MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(share));
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals("http://share.example/abcd.app", share.getDataString());

		Intent noData = new Intent(Intent.ACTION_MAIN);
		assertFalse(MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(noData));
		assertEquals(Intent.ACTION_MAIN, noData.getAction());
	}
}
