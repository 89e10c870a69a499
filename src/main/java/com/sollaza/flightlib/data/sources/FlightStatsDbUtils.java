package com.sollaza.flightlib.data.sources;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.android.util.SQLiteUtils;
import com.sollaza.flightlib.data.Aircraft;
import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportMap;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The airport, airline and aircraft database. It ships as the asset flightstats.db, is copied to
 * the app's database folder on first start (and again when its version changes), and is only read.
 * 
 * The lookups share one handle and cache what they found (and what they did not), so they are
 * cheap enough for drawing code and safe to call from any thread.
 */
public class FlightStatsDbUtils {

	private static final String DB_NAME = "flightstats.db";

	/**
	 * The user_version the asset is built with (PRAGMA user_version in src/main/db/flightstats.sql).
	 * An installed copy of another version is replaced.
	 */
	private static final int DB_VERSION = 1;

	private static final int OPEN_FLAGS = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;

	private static final String AIRPORT_SQL = "SELECT a.code, a.name, a.city, a.stateCode, c.countryCode, a.latitude, a.longitude, a.timeZone, a.classification FROM airports a LEFT JOIN countries c ON c._id = a.countryId WHERE a.code = ?";
	private static final String AIRPORT_MAPS_SQL = "SELECT name, url FROM airport_maps WHERE airportCode = ? ORDER BY _id";
	private static final String AIRLINE_SQL = "SELECT code, name, phone FROM airlines WHERE code = ?";
	private static final String AIRCRAFT_SQL = "SELECT url FROM aircraft WHERE airlineCode = ? AND code = ?";
	private static final String RANDOM_AIRPORT_SQL = "SELECT code FROM airports WHERE classification <= ? ORDER BY RANDOM() LIMIT 1";
	private static final String RANDOM_AIRLINE_SQL = "SELECT code FROM airlines ORDER BY RANDOM() LIMIT 1";

	// Random airports come from the big ones (classification 1 and 2)
	private static final String RANDOM_AIRPORT_MAX_CLASSIFICATION = "2";

	// Where the installed database is; null until createDatabaseIfNotExists succeeds
	private static volatile String sDbPath;

	// The handle the lookups share
	private static SQLiteDatabase sDb;

	// Results by code; a null value records an unknown code
	private static final HashMap<String, Airport> sAirports = new HashMap<String, Airport>();
	private static final HashMap<String, Airline> sAirlines = new HashMap<String, Airline>();
	private static final HashMap<String, Aircraft> sAircraft = new HashMap<String, Aircraft>();

	/**
	 * Installs the database from the assets unless a copy of this version is there. The copy goes
	 * to a temporary file first, so a failed copy leaves no partial database; it can simply be
	 * retried.
	 */
	public static synchronized void createDatabaseIfNotExists(Context context) throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);

		// A new location (or a reinstall below) makes the open handle and the cache stale
		closeSharedDb();
		sDbPath = null;

		if (!isInstalled(dbFile)) {
			Log.i("Installing database " + dbFile);
			copyAsset(context, dbFile);
		}

		sDbPath = dbFile.getPath();
	}

	private static boolean isInstalled(File dbFile) {
		if (!dbFile.exists()) {
			return false;
		}

		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, OPEN_FLAGS);
			return db.getVersion() == DB_VERSION;
		}
		catch (SQLiteException e) {
			Log.w("Installed database cannot be read", e);
			return false;
		}
		finally {
			SQLiteUtils.closeDbSafe(db);
		}
	}

	private static void copyAsset(Context context, File dbFile) throws IOException {
		File tmpFile = new File(dbFile.getPath() + ".tmp");
		File dir = dbFile.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create " + dir);
		}

		boolean success = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(DB_NAME);
			out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			out = null;

			if (dbFile.exists() && !dbFile.delete()) {
				throw new IOException("Could not delete " + dbFile);
			}
			if (!tmpFile.renameTo(dbFile)) {
				throw new IOException("Could not rename " + tmpFile + " to " + dbFile);
			}
			success = true;
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (!success) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * @return a new read-only handle, which the caller closes; null before the database is
	 *         installed
	 */
	public static SQLiteDatabase getStaticDb() {
		String path = sDbPath;
		if (path == null) {
			return null;
		}
		return SQLiteDatabase.openDatabase(path, null, OPEN_FLAGS);
	}

	private static SQLiteDatabase getSharedDb() {
		if (sDb == null || !sDb.isOpen()) {
			sDb = getStaticDb();
		}
		return sDb;
	}

	private static void closeSharedDb() {
		SQLiteUtils.closeDbSafe(sDb);
		sDb = null;
		sAirports.clear();
		sAirlines.clear();
		sAircraft.clear();
	}

	/*
	 * LOOKUPS
	 */

	/**
	 * @return the airport with its terminal maps, or null for a null or unknown code
	 */
	public static synchronized Airport getAirport(String code) {
		if (code == null) {
			return null;
		}
		if (sAirports.containsKey(code)) {
			return sAirports.get(code);
		}
		SQLiteDatabase db = getSharedDb();
		if (db == null) {
			return null;
		}

		Airport airport = null;
		Cursor cursor = db.rawQuery(AIRPORT_SQL, new String[] { code });
		try {
			if (cursor.moveToFirst()) {
				airport = new Airport();
				airport.mAirportCode = cursor.getString(0);
				airport.mName = cursor.getString(1);
				airport.mCity = cursor.getString(2);
				airport.mStateCode = cursor.getString(3);
				airport.mCountryCode = cursor.getString(4);
				airport.mLatE6 = (int) Math.round(cursor.getDouble(5) * 1e6);
				airport.mLonE6 = (int) Math.round(cursor.getDouble(6) * 1e6);
				if (!cursor.isNull(7)) {
					airport.mTimeZone = TimeZone.getTimeZone(cursor.getString(7));
				}
				airport.mClassification = cursor.getInt(8);
			}
		}
		finally {
			cursor.close();
		}

		if (airport != null) {
			airport.mAirportMaps = new ArrayList<AirportMap>();
			cursor = db.rawQuery(AIRPORT_MAPS_SQL, new String[] { code });
			try {
				while (cursor.moveToNext()) {
					AirportMap map = new AirportMap();
					map.mName = cursor.getString(0);
					map.mUrl = NetUtils.toServerUrl(cursor.getString(1));
					airport.mAirportMaps.add(map);
				}
			}
			finally {
				cursor.close();
			}
		}

		sAirports.put(code, airport);
		return airport;
	}

	/**
	 * @return the airline, or null for a null or unknown code
	 */
	public static synchronized Airline getAirline(String code) {
		if (code == null) {
			return null;
		}
		if (sAirlines.containsKey(code)) {
			return sAirlines.get(code);
		}
		SQLiteDatabase db = getSharedDb();
		if (db == null) {
			return null;
		}

		Airline airline = null;
		Cursor cursor = db.rawQuery(AIRLINE_SQL, new String[] { code });
		try {
			if (cursor.moveToFirst()) {
				airline = new Airline();
				airline.mAirlineCode = cursor.getString(0);
				airline.mAirlineName = cursor.getString(1);
				airline.mPhone = cursor.getString(2);
			}
		}
		finally {
			cursor.close();
		}

		sAirlines.put(code, airline);
		return airline;
	}

	/**
	 * @return the seat map of the flight's equipment on its primary airline, or null when either is
	 *         unknown or there is none
	 */
	public static synchronized Aircraft getAircraft(Flight flight) {
		FlightCode code = flight.getPrimaryFlightCode();
		if (code == null || code.mAirlineCode == null || flight.mAircraftType == null) {
			return null;
		}
		String key = code.mAirlineCode + "/" + flight.mAircraftType;
		if (sAircraft.containsKey(key)) {
			return sAircraft.get(key);
		}
		SQLiteDatabase db = getSharedDb();
		if (db == null) {
			return null;
		}

		Aircraft aircraft = null;
		Cursor cursor = db.rawQuery(AIRCRAFT_SQL, new String[] { code.mAirlineCode, flight.mAircraftType });
		try {
			if (cursor.moveToFirst()) {
				aircraft = new Aircraft();
				aircraft.mInfoUrl = NetUtils.toServerUrl(cursor.getString(0));
			}
		}
		finally {
			cursor.close();
		}

		sAircraft.put(key, aircraft);
		return aircraft;
	}

	/**
	 * @return the code of a random big airport
	 */
	public static synchronized String getRandomAirport() {
		return queryCode(RANDOM_AIRPORT_SQL, new String[] { RANDOM_AIRPORT_MAX_CLASSIFICATION });
	}

	/**
	 * @return the code of a random airline
	 */
	public static synchronized String getRandomAirline() {
		return queryCode(RANDOM_AIRLINE_SQL, null);
	}

	private static String queryCode(String sql, String[] args) {
		SQLiteDatabase db = getSharedDb();
		if (db == null) {
			return null;
		}

		String code = null;
		Cursor cursor = db.rawQuery(sql, args);
		try {
			if (cursor.moveToFirst()) {
				code = cursor.getString(0);
			}
		}
		finally {
			cursor.close();
		}
		return code;
	}
}
