/*
 * Lets the user enter a state prefix and a registration number, checks them, and hands the lookup
 * to a WebView built in code that loads a bundled HTML page. search() saves the trimmed input in
 * its public fields and in static fields of VehicleWebViewClient. It then hides the soft keyboard,
 * resets the result views to placeholders, shows the loading view and starts the page load. The
 * searching flag blocks a new search until setSearching(false) clears it. getRootView, getWebView,
 * setSearching and showRetryDialog are public hooks for other code, and the JsInterface and
 * VehicleWebViewClient built in onCreate are handed this activity. The action bar menu offers
 * rating and sharing.
 */
package com.evvemex.vehicleinfo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evvemex.vehicleinfo.webpackage.JsInterface;
import com.evvemex.vehicleinfo.webpackage.VehicleWebViewClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class HomeActivity extends AppCompatActivity {
    /**
     * Holds the activity so anonymous listeners and toasts can use it, since this inside those
     * classes refers to the listener.
     */
    final Context context = this;
    WebView webView;
    View rootView;
    /**
     * searching is true from a started search until setSearching(false), and while it is set
     * search() returns right after validation. Nothing in this class clears animating, so the form
     * slides up only on the first search.
     */
    boolean searching = false, animating = false;
    /**
     * Trimmed values of the last search that passed validation; both are empty until then.
     */
    public String stateCode = "", regNumber = "";

    /**
     * Hides both the table and the error layout and sets every result field to a placeholder, so
     * details of a previous vehicle are never left visible while a new lookup loads.
     */
    private void showUnavailable() {
        rootView.findViewById(R.id.mainTableLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.mainErrorLayout).setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.owner_name)).setText("Owner Name Unavailable");
        ((TextView)rootView.findViewById(R.id.maker)).setText("Maker and Model Unavailable");
        ((TextView)rootView.findViewById(R.id.reg_date)).setText("Registration Date Unavailable");
        ((TextView)rootView.findViewById(R.id.address)).setText("Location Unavailable");
        ((TextView)rootView.findViewById(R.id.fuel)).setText("Fuel Type Unavailable");
        ((TextView)rootView.findViewById(R.id.chasi)).setText(" -- ");
        ((TextView)rootView.findViewById(R.id.engine_no)).setText(" -- ");
    }

    /**
     * Checks run in order: the trimmed state text must be longer than 2, so "GJ" is rejected but
     * "GJ04" passes, and the number needs one non-space character. The validation toasts appear
     * even during a search, because the searching check comes last.
     */
    private void search() {
        EditText stateField = (EditText)rootView.findViewById(R.id.state);
        EditText numberField = (EditText)rootView.findViewById(R.id.number);
        if(stateField.getEditableText().toString().trim().length() <= 2) {
            Toast.makeText(context, "State field Required. Ex: GJ04AB", Toast.LENGTH_SHORT).show();
            return;
        } else if(numberField.getEditableText().toString().trim().length() == 0) {
            Toast.makeText(context, "Number field Required. Ex: 1234", Toast.LENGTH_SHORT).show();
            return;
        } else if(searching) return;
        // A failure to hide the keyboard is only logged, and the search goes on.
        try {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String state = stateField.getEditableText().toString().trim();
        String number = numberField.getEditableText().toString().trim();

        // The inputs are published before the page load starts, so anything that reads them during
        // the load sees this search's values.
        VehicleWebViewClient.reg1 = state;
        VehicleWebViewClient.reg2 = number;
        stateCode = state;
        regNumber = number;

        // Set before loading so repeated taps or keyboard actions start no parallel loads.
        searching = true;
        if(!animating) animateLayoutUp();

        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        showUnavailable();
        // Each search reloads the bundled page from the start. Nothing in this class hides the
        // loading view again.
        webView.loadUrl("file:///android_asset/base.html");
    }

    /**
     * The ad is requested only inside the init-complete callback, which reads rootView, so
     * rootView must already be set when this runs, as onCreate ensures. Exceptions are logged and
     * do not stop startup.
     */
    private void initAds() {
        try {
            MobileAds.initialize(
                    HomeActivity.this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            Log.d("VehicleInfo", "MobileAds.Initialized :: ");
                            ((AdView)rootView.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns on DOM storage, file access and the app cache, which is kept under the app's private
     * data directory. LOAD_DEFAULT serves valid cached content and falls back to the network
     * otherwise.
     */
    private void configureWebView(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCachePath("/data/data/" + context.getPackageName() + "/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Slides the form from y offset 0 to -0.45 of the parent's height over 400 ms, so in a 1000 px
     * parent it rises 450 px.
     */
    public void animateLayoutUp()  {
        animating = true;
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -0.45f);
        a.setDuration(400);
        layout.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.clearAnimation();
                // Fixes the width and height at the measured size. Because the new params carry
                // only CENTER_HORIZONTAL, any vertical rule from the layout file is dropped, and
                // the parent RelativeLayout places the form at its top edge once the animation is
                // cleared.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.getWidth(), layout.getHeight());
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.setLayoutParams(params);
            }
        });
    }

    public View getRootView() { return rootView; }

    public WebView getWebView() { return webView; }

    /**
     * Clearing the flag is required before any further search can run, including the one from the
     * retry dialog.
     */
    public void setSearching(boolean searching) { this.searching = searching; }

    /**
     * The Retry button calls search() again, which rereads the current field contents, so it does
     * nothing unless searching was cleared first. Exceptions while building or showing the dialog
     * are logged instead of thrown.
     */
    public void showRetryDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Seems your Internet Connection is winky. Would you like to retry?");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { search(); }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            Log.e("VehicleInfo", "App Killed before retrying");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Search RC Details");
        final View view = findViewById(R.id.rootView);
        // The WebView is built with the application context and is not taken from the inflated
        // layout.
        webView = new WebView(context.getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);

        // Remote debugging of the page is enabled only when the app is marked debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Page scripts reach this interface object under the global name JsInterface.
        webView.addJavascriptInterface(new JsInterface(this), "JsInterface");
        webView.setWebViewClient(new VehicleWebViewClient(this));
        configureWebView(webView);

        // rootView is assigned before initAds and before the listeners are attached, because the
        // ad callback and search() both read it.
        this.rootView = view;

        initAds();

        // event handler for EnterKey on textbox
        final EditText stateField = (EditText) view.findViewById(R.id.state);
        final EditText numberField = (EditText) view.findViewById(R.id.number);
        final ImageButton searchButton = (ImageButton) view.findViewById(R.id.search);

        // Each listener is attached only if its view exists in the layout.
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }
        if (stateField != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE) {
                stateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Next action moves focus to the number field. Any other
                        // action returns false, so default handling applies.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            numberField.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }

            stateField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) { }
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Auto-advance: when the trimmed state text is exactly 6 characters, such as
                    // "GJ04AB", focus jumps to the number field. The check runs on every change,
                    // so deleting a 7th character back down to 6 moves focus again.
                    String reg1 = stateField.getEditableText().toString().trim();
                    if(reg1.length() == 6) numberField.requestFocus();
                }
            });


        }
        if (numberField != null) {
            numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Search action does the same as tapping the search button.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle action bar item clicks here.
        int id = item.getItemId();

        // Items not matched here fall through to the superclass handler.
        switch (id) {
            case R.id.action_rate:
                // Tries the market: scheme first. If no app handles it, ActivityNotFoundException
                // triggers the fallback to the store's web page over http.
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Keeps the store screen out of history and opens it as a separate document task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
                }
                return true;
            case R.id.action_share:
                // Shares plain text through a chooser, so the user picks the target each time.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Try Vehicle Info, I found it best for finding all India vehicle details. You can download the app at https://play.google.com/store/apps/details?id=com.evvemex.vehicleinfo");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Vehicle Registration Details - All India");
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
