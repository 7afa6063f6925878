/*
 * Drives the WebView behind HomeActivity's search. Every finished page gets a script, read from a
 * compressed asset, injected into it. Image requests are answered with a prebuilt transparent 1x1
 * PNG instead of going to the network. A load error clears the searching state and asks the
 * activity to show its retry dialog, and links are kept inside this WebView.
 */
package com.evvemex.vehicleinfo.webpackage;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvemex.vehicleinfo.HomeActivity;
import com.evvemex.vehicleinfo.R;
import com.evvemex.vehicleinfo.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

public class VehicleWebViewClient extends WebViewClient {
    public static String reg1, reg2;

    /**
     * The whole URL must end in one of these lowercase extensions, optionally followed by ';' or
     * '?' and anything after. "x/a.png?v=2" matches, while "x/a.PNG" and "x/a.png#f" do not.
     */
    private static Pattern imgURLPattern = Pattern.compile(
            ".*\\.(gif|jpg|jpeg|png|ico)([;?].*)?$");

    private HomeActivity activity;

    /**
     * The PNG bytes are built once in the static initializer and shared by all instances.
     */
    private static byte[] onePixelImg;

    static {
        // Create a transparent 1x1 pixel
        final Bitmap onePixel =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        onePixel.compress(Bitmap.CompressFormat.PNG, 100, os);
        onePixelImg = os.toByteArray();
    }

    public VehicleWebViewClient(HomeActivity activity) {
        this.activity = activity;
    }

    private void stopLoadingView() {
        activity.setSearching(false);
        activity.getRootView().findViewById(R.id.loading).setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView itself load every link.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Inject the bundled script into every loaded page
        String INJECTION = new String(Util.readCompressedAsset("base.min.jsa", view.getContext()));
        // evaluateJavascript exists only from KitKat, so older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(INJECTION, null);
        } else {
            view.loadUrl("javascript:" + INJECTION);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The loading indicator is cleared before the retry dialog is shown.
        stopLoadingView();
        activity.showRetryDialog();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Replace images with a blank pixel to save loading time
        boolean isImage = imgURLPattern.matcher(url).matches();
        if (isImage) {
            // Each response gets its own stream over the shared bytes, so concurrent requests
            // don't consume one another's reads.
            return new WebResourceResponse("image/png", "utf-8", new ByteArrayInputStream(onePixelImg));
        }
        // Returning null lets the WebView fetch non-image requests normally.
        return null;
    }
}
