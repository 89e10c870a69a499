/*
 * Plain holder for the outcome of a mock group request: a success flag and a list of group
 * strings, which start as false and empty until set.
 */
package com.sollaza.flightlib.data.mock;

import java.util.ArrayList;
import java.util.List;

public class MockGroupResponse {
	private boolean mSuccess;
	private List<String> mGroups;

	public MockGroupResponse() {
		mSuccess = false;
		mGroups = new ArrayList<String>();
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public void setGroups(List<String> groups) {
		mGroups = groups;
	}

	public List<String> getGroups() {
		return mGroups;
	}
}
