/*
 * Keeps the sessionid and csrftoken cookies across app restarts by copying them between the
 * default CookieManager's store and SharedPreferences. saveCookies walks every URI in the store
 * and writes each matching cookie's fields under keys prefixed with its name, such as
 * sessionid_value. restoreCookies reads those keys back and adds a cookie only when the store
 * lacks one with that name. Both methods cast CookieHandler.getDefault() to CookieManager, so a
 * CookieManager must be installed as the default handler before either is called.
 */
package com.jallalin.eschool.data;

import android.content.SharedPreferences;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A utility class used to save and restore a session after closing/reopening the app.
 * Values are persisted in {@link SharedPreferences}.
 */
public class CookiePersistence {

    /**
     * Rebuilds a cookie from the name-prefixed keys; any missing key falls back to null, zero or
     * false.
     */
    private static HttpCookie loadCookie(SharedPreferences pref, String name) {

        HttpCookie cookie = new HttpCookie(name, null);
        cookie.setComment(pref.getString(name + "_comment", null));
        cookie.setCommentURL(pref.getString(name + "_comment_url", null));
        cookie.setDomain(pref.getString(name + "_domain", null));
        cookie.setPath(pref.getString(name + "_path", null));
        cookie.setPortlist(pref.getString(name + "_port_list", null));
        cookie.setValue(pref.getString(name + "_value", null));
        cookie.setMaxAge(pref.getLong(name + "_max_age", 0));
        cookie.setVersion(pref.getInt(name + "_version", 0));
        cookie.setDiscard(pref.getBoolean(name + "_discard", false));
        cookie.setSecure(pref.getBoolean(name + "_secure", false));

        // HttpOnly accessors exist on HttpCookie only from API level N, so older devices skip that
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cookie.setHttpOnly(pref.getBoolean(name + "_is_http_only", false));
        }

        return cookie;
    }

    public static void restoreCookies(SharedPreferences pref) {

        boolean hasSessionId, hasCsrfToken;
        hasSessionId = hasCsrfToken = false;

        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();

        // Cookies already in the store win, and stored copies only fill gaps.
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("sessionid")) {
                hasSessionId = true;
            } else if (cookie.getName().equals("csrftoken")) {
                hasCsrfToken = true;
            }
        }

        if (!hasSessionId) {
            // With nothing saved, loadCookieUri returns null and new URI(null) throws, so the
            // catch turns the restore into a logged no-op.
            try {
                HttpCookie sessionCookie = loadCookie(pref, "sessionid");
                cookieManager.getCookieStore().add(
                        new URI(loadCookieUri(pref, "sessionid")), sessionCookie);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!hasCsrfToken) {
            try {
                HttpCookie csrfCookie = loadCookie(pref, "csrftoken");
                cookieManager.getCookieStore().add(
                        new URI(loadCookieUri(pref, "csrftoken")), csrfCookie);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void saveCookie(SharedPreferences pref, URI uri, String name, HttpCookie cookie) {
        SharedPreferences.Editor editor = pref.edit();

        // The URI is stored alongside the fields because the store indexes cookies by URI, and
        // restoreCookies needs it to add them back.
        editor.putString(name + "_uri", uri.toString());
        editor.putString(name + "_comment", cookie.getComment());
        editor.putString(name + "_comment_url", cookie.getCommentURL());
        editor.putString(name + "_domain", cookie.getDomain());
        editor.putString(name + "_path", cookie.getPath());
        editor.putString(name + "_port_list", cookie.getPortlist());
        editor.putString(name + "_value", cookie.getValue());
        editor.putLong(name + "_max_age", cookie.getMaxAge());
        editor.putInt(name + "_version", cookie.getVersion());
        editor.putBoolean(name + "_discard", cookie.getDiscard());
        editor.putBoolean(name + "_secure", cookie.getSecure());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editor.putBoolean(name + "_is_http_only", cookie.isHttpOnly());
        }

        // apply writes to disk asynchronously and does not report failure.
        editor.apply();
    }

    private static String loadCookieUri(SharedPreferences pref, String name) {
        return pref.getString(name + "_uri", null);
    }

    public static void saveCookies(SharedPreferences pref) {

        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

        // If the same cookie name appears under several URIs, each save overwrites the same keys,
        // so only the last one visited is kept.
        for (URI uri : cookieManager.getCookieStore().getURIs()) {
            for (HttpCookie cookie : cookieManager.getCookieStore().get(uri)) {
                if (cookie.getName().equals("sessionid") || cookie.getName().equals("csrftoken")) {
                    saveCookie(pref, uri, cookie.getName(), cookie);
                }
            }
        }
    }
}
