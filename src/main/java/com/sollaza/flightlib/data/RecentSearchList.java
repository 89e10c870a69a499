package com.sollaza.flightlib.data;

import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The codes (airports or airlines) a user picked lately, newest first. The file holds one code a
 * line.
 */
public class RecentSearchList {

	private static final int MAX_ITEMS = 10;

	private ArrayList<String> mList = new ArrayList<String>();

	/**
	 * Loads the list from the app's file, if there is one.
	 */
	public RecentSearchList(Context context, String fileName) {
		if (context.getFileStreamPath(fileName).exists()) {
			try {
				String data = IoUtils.readStringFromFile(fileName, context);
				for (String code : data.split("\n")) {
					if (code.length() > 0 && mList.size() < MAX_ITEMS) {
						mList.add(code);
					}
				}
			}
			catch (IOException e) {
				Log.w("Could not read recent search list " + fileName, e);
			}
		}
	}

	/**
	 * Puts the code first, removing an earlier entry of it, and drops the oldest past ten.
	 */
	public void addItem(String code) {
		mList.remove(code);
		mList.add(0, code);
		while (mList.size() > MAX_ITEMS) {
			mList.remove(mList.size() - 1);
		}
	}

	public void clear() {
		mList.clear();
	}

	/**
	 * @return the live list, newest first
	 */
	public ArrayList<String> getList() {
		return mList;
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}

	public void saveList(Context context, String fileName) {
		StringBuilder sb = new StringBuilder();
		for (String code : mList) {
			sb.append(code).append('\n');
		}

		try {
			IoUtils.writeStringToFile(fileName, sb.toString(), context);
		}
		catch (IOException e) {
			Log.w("Could not save recent search list " + fileName, e);
		}
	}
}
