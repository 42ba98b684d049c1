/*
 * Lets the user create or edit a stop with a name, a radius in the same units the map circle uses,
 * and a position on a Google map, then sends it through SchoolApi.saveStop. onCreate reads the
 * stop from the intent extras, wires the inputs and starts the map. onMapReady draws any existing
 * stop and installs tap and drag listeners. All of these write the shared latitude, longitude and
 * radius fields. saveStop validates those fields before SaveStopTask sends them on a worker thread
 * and reports the server's answer in a dialog.
 */
package com.jallalin.eschool.parent.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditStopActivity extends AppCompatActivity implements OnMapReadyCallback {
    Context context;
    private MapView mapView;
    TextView nameInput, radiusInput;
    // data
    int stopId;
    String stopName;
    /**
     * SaveStopTask reads these fields on its worker thread. Coordinates of 0.0, 0.0 mean the stop
     * has not been placed yet.
     */
    double latitude, longitude, radius;

    // map objects
    Marker stopMarker;
    Circle stopCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_stop);

        // Use the custom toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        Intent intent = getIntent();
        // A missing "id" extra gives 0, which marks a new stop. A positive id switches on the
        // prefilling below and the drawing in onMapReady.
        stopId = intent.getIntExtra("id", 0);
        stopName = intent.getStringExtra("name");
        latitude = intent.getDoubleExtra("lat", 0.0);
        longitude = intent.getDoubleExtra("lng", 0.0);
        radius = intent.getDoubleExtra("radius", 0.0);

        nameInput = this.findViewById(R.id.stop_name);
        radiusInput = this.findViewById(R.id.stop_radius);

        // Lets the radius change live on the circle without saving. Every branch returns true, so
        // the editor action is always consumed.
        radiusInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text, or text that is no number such as a lone ".", is ignored so the
                // previous radius and circle stay as they are.
                if(TextUtils.isEmpty(v.getText().toString())) {
                    return true;
                }
                try {
                    radius = Double.parseDouble(v.getText().toString());
                } catch (NumberFormatException e) {
                    return true;
                }
                if(stopCircle != null) {
                    stopCircle.setRadius(radius);
                }
                return true;
            }
        });

        // Only an existing stop has its fields prefilled. A new stop opens with empty inputs and
        // radius 0.
        if(stopId>0) {
            nameInput.setText(stopName);
            radiusInput.setText(String.valueOf(radius));
        }

        findViewById(R.id.save_stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStop();
            }
        });

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.stop_info_bottom_sheet));
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                bottomSheet.setMinimumHeight((int)slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });

        mapView = findViewById(R.id.stops_map);
        // MapView needs the activity's onCreate forwarded before getMapAsync. onMapReady runs
        // later, so the marker fields are still null when onCreate returns.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);
    }

    /**
     * The checks run in order (name, then radius, then position), and only the first failure is
     * reported. For example, name "Gate" with radius text "30" parses to 30, fails the radius
     * check, and starts no task.
     */
    private void saveStop() {
        stopName = nameInput.getText().toString();
        // An empty radius field keeps the radius from the extras, the map tap or the editor
        // action. Text that is no number, such as a lone ".", counts as 0 and fails the check below.
        if(!TextUtils.isEmpty(radiusInput.getText().toString())){
            try {
                radius = Double.parseDouble(radiusInput.getText().toString());
            } catch (NumberFormatException e) {
                radius = 0;
            }
        }
        View focusView = null;

        if (TextUtils.isEmpty(stopName)) {
            nameInput.setError("Please enter a name");
            focusView = nameInput;
        }
        else if (radius < 50.0) {
            radiusInput.setError("Should not be less than 50.0");
            focusView = radiusInput;
        }
        // A new stop stays at 0.0, 0.0 until the map is tapped.
        else if (latitude == 0.0 && longitude == 0.0) {
            Toast.makeText(context, "Tap the map to place the stop", Toast.LENGTH_LONG).show();
            focusView = mapView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // Runs on the thread pool rather than AsyncTask's default serial executor.
            new SaveStopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Redraws the stored stop at zoom 14.5 when editing. For a new stop, the map keeps its
        // default camera until the first tap.
        if(stopId>0) {
            MarkerOptions stopMarkerOptions = new MarkerOptions();
            stopMarkerOptions.position(new LatLng(latitude, longitude));
            stopMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
            stopMarkerOptions.draggable(true);
            stopMarker = googleMap.addMarker(stopMarkerOptions);

            CircleOptions options = new CircleOptions();
            options.center(new LatLng(latitude, longitude));
            options.clickable(true);
            options.radius(radius);
            stopCircle = googleMap.addCircle(options);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14.5f));
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                // Raises the radius to at least 50, so a new stop placed only by tapping passes
                // the radius check: 0 becomes 50, while 120 stays 120. saveStop still re-reads any
                // text in the radius field, so typed "30" overrides this and fails.
                radius = (radius > 50.0) ? radius : 50.0;
                // A later tap only moves the existing pair, and the camera is left where the user
                // put it.
                if(stopCircle != null) {
                    stopMarker.setPosition(new LatLng(latitude, longitude));
                    stopCircle.setCenter(new LatLng(latitude, longitude));
                }
                else if (googleMap != null) {
                    MarkerOptions stopMarkerOptions = new MarkerOptions();
                    stopMarkerOptions.position(new LatLng(latitude, longitude));
                    stopMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                    stopMarkerOptions.draggable(true);
                    stopMarker = googleMap.addMarker(stopMarkerOptions);

                    CircleOptions options = new CircleOptions();
                    options.center(new LatLng(latitude, longitude));
                    options.clickable(true);
                    options.radius(radius);
                    stopCircle = googleMap.addCircle(options);

                    // The camera jumps to the stop only on its first placement.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14.5f));
                }
            }
        });

        // Dragging keeps the circle centred on the marker and updates the coordinates on every
        // move, so a save uses the dragged position.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
                LatLng pos = marker.getPosition();
                stopCircle.setCenter(pos);
                latitude = pos.latitude;
                longitude = pos.longitude;
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * MapView depends on the host forwarding these lifecycle calls. The null checks cover calls
     * that arrive before onCreate has assigned mapView.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Sends the field values as they stand when doInBackground runs, then turns the JSON reply
     * into a success, authentication or error dialog.
     */
    private class SaveStopTask extends AsyncTask<Void, JSONObject, JSONObject> {
        ProgressDialog progressDialog;

        @Override
        protected JSONObject doInBackground(Void... args) {
            return SchoolApi.saveStop(context, stopId, stopName, latitude, longitude, radius);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving data");
            // Not cancelable, so the user cannot dismiss it and press save again while a request
            // is in flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            super.onPostExecute(resp);
            try {
                // A null reply shows no dialog; only the progress dialog is dismissed.
                if(resp != null) {
                    Dialog dialog;
                    // A missing code or message, as when the server cannot be reached, shows the
                    // error dialog.
                    switch (resp.optString("response_code")) {
                        case "OK":
                            // Success alert
                            AlertDialog.Builder success = new AlertDialog.Builder(context);
                            success.setTitle("Success");
                            success.setMessage("Stop data saved successfully");
                            success.setCancelable(false);
                            success.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the success dialog closes the activity. The other
                                    // dialogs leave the form open for another try.
                                    finish();
                                }
                            });
                            dialog = success.create();
                            break;
                        case "AUTH":
                            // Authentication failed
                            AlertDialog.Builder invalid = new AlertDialog.Builder(context);
                            invalid.setTitle("Authentication Failed!");
                            invalid.setMessage("Please try closing and re-opening the app");
                            invalid.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog = invalid.create();
                            break;
                        default:
                            // Other errors
                            AlertDialog.Builder error = new AlertDialog.Builder(context);
                            error.setTitle("Error!");
                            error.setMessage(resp.has("error_msg") ? resp.getString("error_msg") : "Unknown Error");
                            error.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog = error.create();
                            break;
                    }
                    dialog.show();
                }
                // Dismissed after the result dialog has been shown, whether or not a reply
                // arrived.
                progressDialog.cancel();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
