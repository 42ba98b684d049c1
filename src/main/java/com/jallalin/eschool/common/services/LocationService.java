package com.jallalin.eschool.common.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jallalin.eschool.data.SchoolApi;

/**
 * A bound service that polls the location of a specific asset at regular intervals (20s)
 * and notifies the bound client using Message objects.
 * It stops itself in case authentication needs to be redone.
 */

public class LocationService extends Service {

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Message 2 starts polling and message 4 registers the client's reply Messenger.
            switch (msg.what) {
                case 2:
                    // assetId is -1 when the bind intent had no "asset_id", and no polling starts.
                    if (assetId >= 0) {
                        // Continuously send location updates
                        pollTask = new LocationPollTask();
                        // The poll loop runs until it is stopped. On the default serial executor
                        // it would block every other AsyncTask in the app.
                        pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case 4:
                    // Register the client to be notified
                    if (msg.replyTo != null) clientMessenger = msg.replyTo;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private class LocationPollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            pollLocation();
            return null;
        }
    }

    private Context appContext;
    private int assetId;
    private Messenger clientMessenger;
    final Messenger incomingMessenger = new Messenger(new IncomingHandler());
    LocationPollTask pollTask;
    boolean stopRequested;

    /**
     * Keeps request starts 20 s apart. A query that took 3 s leaves a 17 s sleep, and queries
     * slower than 20 s run back to back. On the first pass queryTime is 0, so the first query runs
     * immediately.
     */
    private void pollLocation() {
        long queryTime = 0;

        while (true) {

            long sinceLastQuery = System.currentTimeMillis() - queryTime;
            if (sinceLastQuery < 20 * 1000) {
                try {
                    Thread.sleep((20 * 1000) - sinceLastQuery);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }

            // Checked after the sleep, so a stop takes effect before another request is made.
            if (stopRequested) return;

            queryTime = System.currentTimeMillis();
            String status = SchoolApi.fetchStudent(appContext, assetId);

            // Only "OK" notifies the client. Other statuses wait for the next round.
            if (status.equals("AUTH")) {
                stopSelf();
                // A bound service outlives stopSelf, so polling ends here.
                return;
            } else if (status.equals("OK")) {
                try { clientMessenger.send(Message.obtain(null, 0)); }
                catch (RemoteException e) { e.printStackTrace(); }
            }
        }
    }

    //** Methods for this inherited 'Service' class */

    @Override
    public IBinder onBind(Intent intent) {
        assetId = intent.getIntExtra("asset_id", -1);
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate () {
        super.onCreate();
        appContext = this;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind (Intent intent) {
        if (pollTask != null) {
            stopRequested = true;
            // cancel(true) interrupts the sleep. Its InterruptedException is caught, so the loop
            // then reaches the stopRequested check. Returning true asks for onRebind on a later
            // bind.
            pollTask.cancel(true);
        }
        return true;
    }
}
