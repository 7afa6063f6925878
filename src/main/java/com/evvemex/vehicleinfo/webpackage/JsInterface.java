/*
 * Bridges the page's JavaScript and HomeActivity's screen. The page's script pulls the search
 * input from getSearchObject and posts its result back through onDetailsResponse. That callback
 * moves to the UI thread, ends the searching state, hides the loading view and hands the parsed
 * JSON to showOutput. showOutput fills either the error layout or the details table. loadPage lets
 * the script send the WebView to a new address, limited to http and https.
 */
package com.evvemex.vehicleinfo.webpackage;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.evvemex.vehicleinfo.HomeActivity;
import com.evvemex.vehicleinfo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JsInterface {
    private HomeActivity activity;
    public static String LOG_TAG = "JsInterface";

    public JsInterface(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Show JSON output in the result views of HomeActivity
     * @param json vehicle details or an "error" entry
     */
    private void showOutput(JSONObject json) {
        try {
            // toString(4) can throw JSONException, and any exception in this block is swallowed,
            // so the views set after the failing call are left as they were.
            Log.d("Found", json.toString(4));
            // optString returns an empty string for a missing key, so any non-empty "error" wins.
            // For example, {"error":"Not found"} shows the error layout and leaves the table
            // hidden even if other keys are present.
            if (!json.optString("error").equals("")) {
                activity.getRootView().findViewById(R.id.mainErrorLayout).setVisibility(View.VISIBLE);
                ((TextView) activity.getRootView().findViewById(R.id.tvError)).setText(json.optString("error"));
            } else {
                ((TextView) activity.getRootView().findViewById(R.id.owner_name)).setText(json.optString("owner_name"));
                ((TextView) activity.getRootView().findViewById(R.id.maker)).setText(json.optString("model"));
                ((TextView) activity.getRootView().findViewById(R.id.vehicle_class)).setText(json.optString("vehicle_class"));
                ((TextView) activity.getRootView().findViewById(R.id.reg_date)).setText(json.optString("reg_date"));
                ((TextView) activity.getRootView().findViewById(R.id.address)).setText(json.optString("rto"));
                ((TextView) activity.getRootView().findViewById(R.id.fuel)).setText(json.optString("fuel_type"));
                ((TextView) activity.getRootView().findViewById(R.id.chasi)).setText(json.optString("chassis"));
                ((TextView) activity.getRootView().findViewById(R.id.engine_no)).setText(json.optString("engine_no"));
                ((TextView) activity.getRootView().findViewById(R.id.insurance)).setText(json.optString("insurance"));
                ((TextView) activity.getRootView().findViewById(R.id.fitness_upto)).setText(json.optString("fitness_upto"));
                // The table is revealed only after every field is written, and a missing key
                // simply shows as empty text.
                activity.getRootView().findViewById(R.id.mainTableLayout).setVisibility(View.VISIBLE);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * WebView calls bridge methods on a background thread, so this method reads the activity's
     * fields without touching any views.
     */
    @JavascriptInterface
    public String getSearchObject() {
        JSONObject object = new JSONObject();
        try {
            // Putting a null value removes the key, so an unset stateCode produces an object
            // without "reg1".
            object.put("reg1", activity.stateCode);
            object.put("reg2", activity.regNumber);
        } catch (JSONException e) {
        }
        // The object is returned as a string because the bridge passes only primitives and strings
        // to JavaScript.
        return object.toString();
    }

    @JavascriptInterface
    public void showLog(String log) {
        Log.d(LOG_TAG, log);
    }

    /**
     * Left empty so that calls to it from the page still resolve.
     */
    @JavascriptInterface
    public void onPageLoaded(String JSONString) {
    }

    /**
     * Do not remove this
     * This method is fired from the page's JavaScript
     *
     * @param json JSONObject in String form
     */
    @JavascriptInterface
    public void onDetailsResponse(final String json) {
        // The callback arrives off the UI thread, and views may only be changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is cleared before parsing, so malformed JSON still ends the searching
                // state and simply shows nothing.
                activity.setSearching(false);
                activity.getRootView().findViewById(R.id.loading).setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    showOutput(jsonObject);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Load page in the webview under HomeActivity
     */
    @JavascriptInterface
    public void loadPage(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The WebView may not exist yet, and only http/https URLs are loaded.
                if (activity.getWebView() != null && isWebUrl(url)) {
                    activity.getWebView().loadUrl(url);
                }
            }
        });
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
