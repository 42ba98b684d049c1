/*
 * Shows the current student's route on a Google map, with a marker per stop and a line of stop
 * names in a bottom sheet. onCreate sets up the toolbar, the bottom-sheet toggle and the MapView,
 * then requests the map asynchronously. onMapReady stores the map and only then starts
 * RouteInfoTask, because drawRoute draws into googleMap. The task loads the route off the UI
 * thread; on success, drawRoute adds the path polyline and stop markers, fits the camera to the
 * path and fills the stop text. The lifecycle overrides pass each event on to the MapView.
 */
package com.jallalin.eschool.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.ApiResult;
import com.jallalin.eschool.data.Route;
import com.jallalin.eschool.data.RouteStop;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class RouteInfoActivity extends AppCompatActivity implements OnMapReadyCallback {

	private Context context;
	private MapView mapView;
	private GoogleMap googleMap;
	private LayoutInflater layoutInflater;
	private SchoolCache session;
	
	private TextView stopsText;
	
	private class RouteInfoTask extends AsyncTask <Void, ApiResult, ApiResult> {

		ProgressDialog progressDialog;

		@Override
		protected ApiResult doInBackground(Void... voids) {
			// Returning null here sends onPostExecute to the generic error message.
			if (session.currentStudent < 0)
				return null;
			return SchoolApi.loadRoute(context, session.getTrip(session.currentStudent).route);
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			// error starts true, so a null result still shows a dialog. The assignment inside the
			// condition copies result.error, and only a false value draws the route; otherwise the
			// server's message is shown.
			boolean error = true;
			String errorMessage = "Could not get data, might be due to some error";
			if (result != null) {
				if (!(error = result.error))
					drawRoute((Route) result.data);
				else
					errorMessage = result.errorMessage;
			}
			if (error) {
				Builder dialogBuilder = new Builder(context);
				dialogBuilder.setTitle("Error!");
				dialogBuilder.setMessage(errorMessage);
				dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
					
				});
				dialogBuilder.create().show();
			}
			// The progress dialog is closed after every outcome.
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
	
	private void drawRoute(Route route) {
		// An empty path returns before anything is drawn, so there are no markers and no stop text
		// either.
		if (route.path.length <= 0)
			return;
				
		PolylineOptions pathBuilder = new PolylineOptions()
		.color(Color.RED)
		.width(5);
		
		// The starting values lie outside valid latitudes and longitudes, so the first point
		// replaces all four. For example, points (10, 20) and (12, 18) give south 10, north 12,
		// west 18 and east 20.
		double north = -200, south = 200, west = 200, east = -200; 
		
		for (LatLng p : route.path) {
			if (north < p.latitude)
				north = p.latitude;
			if (south > p.latitude)
				south = p.latitude;
			if (east < p.longitude)
				east = p.longitude;
			if (west > p.longitude)
				west = p.longitude;
			pathBuilder.add(p);
		}
	
		LatLngBounds bounds = new LatLngBounds(
				new LatLng(south, west), 
				new LatLng(north, east)
				);
		
		RouteStop[] stops = route.stops;
			
		// The line opens and closes with a marker symbol, and names are joined by an arrow. The
		// arrow is left out only at array index 0, and null stops are skipped for both the text
		// and the markers.
		StringBuilder stopsLine = new StringBuilder("\u25C9 ");
		for (int i = 0; i < stops.length; ++i) {
			if (stops[i] == null)
				continue;
			if (i == 0)
				stopsLine.append(stops[i].name);
			else 
				stopsLine.append(" \u21D2 ").append(stops[i].name);
			
			// Each marker icon is built from the stop name by SchoolApi.createMarkerIcon.
			googleMap.addMarker(new MarkerOptions()
				.title(stops[i].name)
				.position(stops[i].position)
				.icon(
						SchoolApi.createMarkerIcon(context, 
								layoutInflater,
								stops[i].name,
								Color.RED,
								R.drawable.map_pin)
				)
			);
		}
		stopsLine.append("\u25FC ");
		googleMap.addPolyline(pathBuilder);
		// The 30 pixel padding keeps the path's edges away from the map border.
		googleMap.animateCamera(
			CameraUpdateFactory.newLatLngBounds(bounds, 30)
			);
				
		stopsText.setText(stopsLine.toString());
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		
		// This is the same check the task makes. With no current student, the title is not set and
		// no data is fetched.
		if (session.currentStudent < 0) {
			Builder dialogBuilder = new Builder(context);
			dialogBuilder.setTitle("Error!");
			dialogBuilder.setMessage("No route selected");
			dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
				
			});
			dialogBuilder.create().show();
			return;
		}
		
		// The action bar title becomes the route number.
		this.getSupportActionBar().setTitle(session.getTrip(session.currentStudent).route.number);
		new RouteInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_info);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		
		layoutInflater = getLayoutInflater();
		
		context = this;
		session = SchoolCache.getInstance(context);
		
		
		final BottomSheetBehavior bottomSheet = BottomSheetBehavior.from(findViewById(R.id.route_info_bottom_sheet));
		final TextView headText = findViewById(R.id.route_info_bs_head_text);
		headText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only the expanded and collapsed states toggle. A tap while the sheet is dragging
				// or settling changes nothing.
				if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
					headText.setText(R.string.click_to_see_rs);
				}
				else if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
					bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
					headText.setText(R.string.click_to_hide_rs);
				}
			}
		});
		
		stopsText = findViewById(R.id.route_info_stops);
		mapView = findViewById(R.id.route_info_map);		
		// MapView needs its host to pass on onCreate and the later lifecycle calls, which is why
		// onResume, onPause, onLowMemory and onDestroy below forward theirs.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this); // ON MAP READY (CALL onMapReady Function)
		MapsInitializer.initialize(context);
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	
	
}
