/*
 * Activity that shows a list of mock groups and returns the chosen group's numeric id to its
 * caller. onCreate binds an adapter to an empty list and starts a background download. The
 * download's HttpGet result is handed to a completion callback, which fills the adapter. Tapping a
 * row parses the id from the row text, sets it as RESULT_OK extra data and finishes the activity.
 */
package com.sollaza.flightlib.data.mock;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

public class MockList extends ListActivity {

	private static final String BGD_KEY = "DOWNLOAD_MOCK_GROUP_LIST";
	/**
	 * Key under which the selected group id is returned to the caller as an int extra.
	 */
	public static final String EXTRA_GROUP_ID = "com.sollaza.flightboard.mock.MockList.group_id";

	public static final String BASE_URL_MOCK_LIST = "http://10.0.2.2:8000/groups/";

	private ArrayAdapter<String> adapter;
	/**
	 * Backing list of the adapter; rows appear in it only through adapter.add in the download
	 * callback.
	 */
	private List<String> mGroups = new ArrayList<String>();

	private Context mContext;
	private BackgroundDownloader mBackgroundDownloader;
	private ListView groupListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Get group list in background
		mBackgroundDownloader = BackgroundDownloader.getInstance();

		// Create adapter to display the group names
		adapter = new ArrayAdapter<String>(this, R.layout.row_mock, mGroups);
		// With notify-on-change set, each adapter.add in the callback refreshes the list view
		// without an explicit notifyDataSetChanged.
		adapter.setNotifyOnChange(true);

		setListAdapter(adapter);

		// Start downloading the group list
		mBackgroundDownloader.startDownload(BGD_KEY, mMockGroupDownload, mMockGroupDownloadCallback);

		// Return the group id when the user selects a group
		groupListView = getListView();
		// Row text "3:Alpha" splits to ["3", "Alpha"], so 3 is returned. Text whose first part is
		// not an integer makes Integer.parseInt throw.
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent results = new Intent();
				TextView tv = (TextView) v.findViewById(R.id.mock_id);
				// The row text starts with the numeric group id, followed by a colon
				String[] id_name_splitter = tv.getText().toString().split(":");
				results.putExtra(EXTRA_GROUP_ID, Integer.parseInt(id_name_splitter[0]));
				setResult(RESULT_OK, results);
				MockList.this.finish();
			}
		});
	}

	// Download list of mock groups
	private final BackgroundDownloader.Download mMockGroupDownload = new BackgroundDownloader.Download() {
		// Runs the GET with a gzip-accepting client. It returns the handler's MockGroupResponse,
		// or null when the request throws a protocol or I/O error.
		public Object doDownload() {
			HttpGet get = null;
			AndroidHttpClient client = null;

			get = new HttpGet(BASE_URL_MOCK_LIST);
			client = AndroidHttpClient.newInstance("Sollaza/1.0", mContext);

			AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);

			ResponseHandler<MockGroupResponse> rh = new MockGroupResponseHandler();

			try {
				Log.i("Querying mock flight info: " + BASE_URL_MOCK_LIST);
				return client.execute(get, rh);
			}
			catch (ClientProtocolException e) {
				Log.e("ClientProtocolException with request", e);
			}
			catch (IOException e) {
				Log.e("IOException with request", e);
			}
			finally {
				// The client is closed on every path, including after a successful return.
				client.close();
			}

			return null;
		}
	};

	// Callback for filling in group list once downloaded
	private final BackgroundDownloader.OnDownloadComplete mMockGroupDownloadCallback = new BackgroundDownloader.OnDownloadComplete() {
		// Null results (failed download) and unsuccessful responses leave the list unchanged.
		public void onDownload(Object results) {
			if (results != null) {
				MockGroupResponse response = (MockGroupResponse) results;

				if (response.getSuccess()) {
					for (String group : response.getGroups()) {
						adapter.add(group);
					}
				}
			}
		}
	};
}
