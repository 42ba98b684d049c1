/*
 * Shows one combined feed of route alerts and board/deboard history for the session's current
 * student. onCreate starts AlertsLoadTask, which fetches both sources off the UI thread and
 * bundles them into one JSON object. Its onPostExecute checks which sources answered "OK" and
 * turns their entries into timestamp/title/message objects with buildAlerts. When both sources
 * answered, mergeByTimestamp joins the two lists, and showAlerts then binds the result to the
 * RecyclerView. The options menu opens SetAlertsActivity, where alert stops are chosen.
 */
package com.jallalin.eschool.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteAlertsActivity extends AppCompatActivity {
	
	Context context;	
	com.jallalin.eschool.adapter.MessageAdapter adapter;
	RecyclerView routeList;
	JSONArray alertList;
	
	SchoolCache session;
	
	private class AlertsLoadTask extends AsyncTask <Void, JSONObject, JSONObject> {

		ProgressDialog progressDialog;
		
		@Override
		protected JSONObject doInBackground(Void... voids) {

			try {
				// Both requests run one after the other on the worker thread. If building the
				// wrapper throws, null is returned, so onPostExecute shows nothing but still
				// closes the progress dialog.
				return new JSONObject()
					.put("alerts", SchoolApi.getAlerts(context, session.getTrip(session.currentStudent).route.id))
					.put("bd_history", SchoolApi.getBoardDeboardHistory(context, session.currentStudent));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					JSONObject alerts = result.getJSONObject("alerts");
					JSONObject history = result.getJSONObject("bd_history");
					JSONArray list = null;	
					// A source counts only when its response_code is "OK". With both, the lists
					// are merged; with one, only that list is shown; with neither, an error dialog
					// appears and list stays null.
					if (alerts.getString("response_code").equals("OK") && history.getString("response_code").equals("OK")) {
						list = mergeByTimestamp(buildAlerts(alerts.getJSONArray("messages"), 1), buildAlerts(history.getJSONArray("data"), 2));
					}
					else if (alerts.getString("response_code").equals("OK") && !history.getString("response_code").equals("OK")) {
						list = buildAlerts(alerts.getJSONArray("messages"), 1);
					}
					else if (!alerts.getString("response_code").equals("OK") && history.getString("response_code").equals("OK")) {
						list = buildAlerts(history.getJSONArray("data"), 2);
					}
					else {
						Builder dialogBuilder = new Builder(context);
						dialogBuilder.setTitle("Error!");
						dialogBuilder.setMessage("Error while getting data");
						dialogBuilder.create().show();						
					}					
					
					if (list != null)
						showAlerts(list);
				}
 			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This sits after the try so the progress dialog closes even when parsing throws.
			progressDialog.cancel();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Fetching data");
			progressDialog.show();	
		}

	}
	
	/**
	 * Both sources become objects with the same keys, and the entry's route field becomes the
	 * title. fromType 1 reads alert messages, fromType 2 reads board/deboard records, and any
	 * other value produces entries with no message.
	 */
	private JSONArray buildAlerts(JSONArray messages, int fromType) throws JSONException {
		JSONArray resultList = new JSONArray();
		for (int i = 0; i < messages.length(); ++i) {
			JSONObject alert = messages.getJSONObject(i);
			JSONObject message = new JSONObject();
			// The timestamp is multiplied by 1000, so 1600 becomes 1600000. This is the value
			// mergeByTimestamp compares.
			message.put("timestamp", 1000 * alert.getLong("timestamp"));
			message.put("title", alert.getString("route"));
			if (fromType == 2) {
				// Bit 14 of type selects pickup and bit 0 of subtype selects boarding. For
				// example, type 16384 with subtype 1 gives "Boarded from <stop> while pickup", and
				// type 0 with subtype 2 gives "Deboarded at <stop> while drop".
				String routeType = ((alert.getLong("type") & (1 << 14)) > 0 ? "pickup" : "drop");
				String stopName = alert.getString("stop");
				String quickMsg = ((alert.getLong("subtype") & 1) > 0 ? "Boarded from " : "Deboarded at ") +stopName+" while "+routeType;
				message.put("message", quickMsg);
			}
			else if (fromType == 1) {
				// alert_type 4096 means the bus reached the named fence and 8192 means it left it.
				// Any other value leaves the entry without a message key.
				if (alert.getInt("alert_type") == (1 << 12))
					message.put("message", "Reached near stop '" + alert.getJSONObject("extra").getString("fence_name")+"'");
				else if (alert.getInt("alert_type") == (1 << 13))
					message.put("message", "Left from stop '" + alert.getJSONObject("extra").getString("fence_name")+"'");
			}
			resultList.put(message);
		}
		return resultList;
	}
	
	// Merges both lists, taking the entry with the later timestamp first
	private JSONArray mergeByTimestamp(JSONArray list1, JSONArray list2) throws JSONException {
		JSONArray resultList = new JSONArray();
		int i = 0, j = 0;
		while (i < list1.length() && j < list2.length()) {
			// The output is newest-first only if both inputs already are, and on equal timestamps
			// the list1 entry goes first. For example, [9, 5] and [7] give [9, 7, 5].
			if (list2.getJSONObject(j).getLong("timestamp") > list1.getJSONObject(i).getLong("timestamp"))
				resultList.put(list2.getJSONObject(j++));
			else
				resultList.put(list1.getJSONObject(i++));
		}
		// Once one list runs out, the rest of the other is appended in its own order.
		while (i < list1.length())
			resultList.put(list1.getJSONObject(i++));
		while (j < list2.length())
			resultList.put(list2.getJSONObject(j++));
		return resultList;
	}
	
	/**
	 * Each call builds a new layout manager and adapter instead of updating the old ones.
	 */
	private void showAlerts(JSONArray messages) {		
		alertList = messages;		
		routeList.setLayoutManager(new LinearLayoutManager(context));
		adapter = new com.jallalin.eschool.adapter.MessageAdapter(alertList);
		routeList.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_alerts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		context = this;
		session = SchoolCache.getInstance(context);
		// With no current student, the task never starts and routeList is never looked up, so the
		// screen stays empty.
		if (session.currentStudent < 0)
			return;
		
		routeList = findViewById(R.id.route_alerts_list);
		
		new AlertsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_route_alerts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_alerts_set:
			startActivity(new Intent(context, SetAlertsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
