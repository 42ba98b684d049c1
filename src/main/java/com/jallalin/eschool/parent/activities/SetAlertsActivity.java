/*
 * Lets the user choose, per route, which stops raise alerts, and saves only what changed.
 * LoadAlertsDataTask fetches routes, stops and existing alerts. loadData turns these into id
 * arrays and two route-by-stop flag grids: savedAlerts for the state at load or last save, and
 * pendingAlerts for edits. A long press on a route opens showStopChooser, which edits that route's
 * row of pendingAlerts. The save menu item runs SaveAlertsTask; it sends the difference between
 * the grids through sendAlertChanges and, on success, copies pendingAlerts into savedAlerts.
 */
package com.jallalin.eschool.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.touch.RecyclerItemClickListener;
import com.jallalin.eschool.adapter.RouteListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class SetAlertsActivity extends AppCompatActivity {

	Context context;
	RecyclerView recyclerView;
	RouteListAdapter adapter;
	JSONArray routes, stops;
	int[] routeIds, fenceIds;
	String[] fenceNames;
	/**
	 * Both grids are indexed [route index][stop index], matching positions in routeIds and
	 * fenceIds.
	 */
	boolean[][] savedAlerts, pendingAlerts;
	
	private class LoadAlertsDataTask extends AsyncTask <Void, JSONObject, JSONObject> {

		ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(Void... voids) {
			return SchoolApi.getAlertSettings(context);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			if (result != null) {
				try {
					// A result whose error is false must carry a data object. A parse failure is
					// only logged, and the progress dialog still closes.
					if (!result.getBoolean("error"))
						loadData(result.getJSONObject("data"));
					else {
						Builder dialogBuilder = new Builder(context);
						dialogBuilder.setTitle("Error!");
						dialogBuilder.setMessage(result.getString("error_msg"));
						dialogBuilder.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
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
	
	private void loadData(JSONObject data) throws JSONException {
		routes = data.getJSONArray("routes");
		stops = data.getJSONArray("stops");	
		JSONArray alerts = data.getJSONArray("alerts");
		// Positions in routeIds and fenceIds define the grid indexes used throughout the class.
		routeIds = new int[routes.length()];
		for (int i = 0; i < routes.length(); ++i) {
			JSONObject route = routes.getJSONObject(i);
			routeIds[i] = route.getInt("id");
		}
		
		fenceIds = new int[stops.length()];
		fenceNames = new String[stops.length()];
		for (int i = 0; i < stops.length(); ++i) {
			fenceIds[i] = stops.getJSONObject(i).getInt("fenceId");
			fenceNames[i] = stops.getJSONObject(i).getString("fenceName");
		}
		
		savedAlerts = new boolean[routes.length()][stops.length()];
		pendingAlerts = new boolean[routes.length()][stops.length()];
		
		// Existing alerts that name an unknown route or fence are dropped. Each known one sets
		// both grids, so nothing counts as changed right after loading.
		for (int i = 0; i < alerts.length(); ++i) {
			JSONObject alert = alerts.getJSONObject(i);
			int routeIndex = indexOf(routeIds, alert.getInt("route"));
			int stopIndex = indexOf(fenceIds, alert.getInt("fence"));
			if (routeIndex > -1 && stopIndex > -1) {
				savedAlerts[routeIndex][stopIndex] = true;
				pendingAlerts[routeIndex][stopIndex] = true;
			}
		}
		
		setupList();
	}
	
	/**
	 * The dialog's choices come from the route's rmap array of fence ids.
	 */
	private void showStopChooser(final int routeIndex) throws JSONException {
		JSONArray routeMap = routes.getJSONObject(routeIndex).getJSONArray("rmap");
		
		String[] stopsToChoose = new String[routeMap.length()];
		final int stopIndexes[] = new int[routeMap.length()];
		final boolean[] selected = new boolean[routeMap.length()];
		
		// A fence missing from the stops list has no name or flag, so the chooser leaves it out.
		int count = 0;
		// If rmap is [5, 9, 7] and fenceIds is [7, 5], fence 9 is skipped. The choices are then
		// fences 5 and 7 with stopIndexes [1, 0]; the skipped slot is written and then overwritten
		// by the next match.
		for (int i = 0; i < routeMap.length(); ++i) {
			if ((stopIndexes[count] = indexOf(fenceIds, routeMap.getInt(i))) < 0)
				continue;
			stopsToChoose[count] = fenceNames[stopIndexes[count]];
			selected[count] = pendingAlerts[routeIndex][stopIndexes[count]];
			++count;
		}
		final String[] choices = Arrays.copyOf(stopsToChoose, count);
		
		Builder dialogBuilder = new Builder(context);
		dialogBuilder.setTitle("Set Alerts");
		
		// Check changes go to the local selected array, so Cancel leaves pendingAlerts untouched.
		dialogBuilder.setMultiChoiceItems(choices, selected, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selected[which] = isChecked;
			}
			
		});
		
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only Ok copies the checked states back, mapping each choice to its grid column
				// through stopIndexes.
				for (int i = 0; i < choices.length; ++i) {
					pendingAlerts[routeIndex][stopIndexes[i]] = selected[i];
				}
			}
		});
		
		dialogBuilder.create().show();
	}
	
	private void setupList() {
		adapter = new RouteListAdapter(routes);
		// A long press uses the adapter position directly as the route index into routes. A plain
		// tap does nothing.
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
			
			@Override
			public void onItemLongClick(View view, int position) {
				try {
					showStopChooser(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onItemClick(View view, int position) {
				return;
			}
		}));
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);		
	}
	
	private class SaveAlertsTask extends AsyncTask <Void, JSONObject, JSONObject> {

		ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(Void... voids) {			
			try {
				return sendAlertChanges();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
			}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				String message = "Error while saving alerts";
				String title = "Failure!";
				// A null result keeps the failure title and message.
				if (result != null) {
					if (!result.getBoolean("error")) {
						title = "Success!";
						message = "Alerts saved successfully";
						// After a successful save the grids match, so the next save sends only
						// later edits.
						for (int i = 0; i < routes.length(); ++i) {
							for (int j = 0; j < stops.length(); ++j) {
								savedAlerts[i][j] = pendingAlerts[i][j];
							}
						}
					}
					else {
						message = result.getString("error_msg");
					}
				}
				
				Builder dialogBuilder = new Builder(context);
				dialogBuilder.setTitle(title);
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
					
				});
				dialogBuilder.create().show();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressDialog.cancel();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Saving data");
			progressDialog.show();	
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alerts);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		context = this;
		recyclerView = findViewById(R.id.route_list);
		
		new LoadAlertsDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_set_alerts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_save_alert_settings:
				new SaveAlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Scans in order and returns the first matching position, or -1 when the value is absent.
	 */
	int indexOf(int[] arr, int val) {
		for (int i = 0; i < arr.length; ++i) {
			if (arr[i] == val)
				return i;
		}
		return -1;
	}
	
	// Sends, per route, the fences whose alert was switched on or off since the last save
	private JSONObject sendAlertChanges() throws JSONException {
		// These arrays are set only by loadData. Saving before the data arrives returns an error
		// object without contacting the server.
		if (pendingAlerts == null || savedAlerts == null || fenceIds == null || routeIds == null)
			return new JSONObject().put("error", true).put("error_msg", "No data to process");
		JSONArray alertsToSet = new JSONArray();
		// Every route gets an entry, even when add and del are both empty. For example,
		// savedAlerts[0][1] false and pendingAlerts[0][1] true put fenceIds[1] into add for
		// routeIds[0].
		for (int i = 0; i < pendingAlerts.length; ++i) {
			JSONObject routeAlertSet = new JSONObject();
			JSONArray toAdd = new JSONArray();
			JSONArray toRemove = new JSONArray();
			for (int j = 0; j < pendingAlerts[i].length; ++j) {
				if (pendingAlerts[i][j] != savedAlerts[i][j]) {
					if (pendingAlerts[i][j])
						toAdd.put(fenceIds[j]);
					else 
						toRemove.put(fenceIds[j]);
				}
			}
			routeAlertSet.put("route", routeIds[i]);
			routeAlertSet.put("add", toAdd);
			routeAlertSet.put("del", toRemove);
			alertsToSet.put(routeAlertSet);
		}
		
		return SchoolApi.saveAlertSettings(context, alertsToSet);
	}
}
