/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package com.jallalin.eschool.data;

import android.os.AsyncTask;

/**
 * A placeholder class.
 */
final class PlaceholderTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
