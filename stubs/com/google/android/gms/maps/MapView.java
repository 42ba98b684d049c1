// Stand-in for Google Maps (Play services) MapView: a plain FrameLayout that layouts can hold.
// It draws no map; getMapAsync hands the callback this view's one GoogleMap on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap googleMap;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {}

    /**
     * Posts the callback to the main looper. Every call gets the same GoogleMap; a view destroyed
     * before the post runs hands out nothing.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                callback.onMapReady(getMap());
            }
        });
    }

    /** The one GoogleMap of this view, made on first use. */
    public GoogleMap getMap() {
        if (googleMap == null) {
            googleMap = new GoogleMap();
        }
        return googleMap;
    }
}
