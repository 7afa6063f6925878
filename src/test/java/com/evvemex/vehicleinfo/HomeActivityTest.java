/*
 * Drives HomeActivity under Robolectric through its search form, the WebView and page script that
 * fetch vehicle details, and the JsInterface callbacks that fill the detail table or error panel.
 * It also covers the retry dialog, image interception, menu intents and asset reading. Each test
 * gets a freshly set-up activity from start, which also takes the shadow WebView, its client and
 * the registered JsInterface, so tests can fire page events and script callbacks directly. runPage
 * joins these: it runs the evaluated page script in HtmlUnit against a fake JsInterface, then
 * replays the recorded calls on the real one.
 */
package com.evvemex.vehicleinfo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvemex.vehicleinfo.webpackage.JsInterface;
import com.evvemex.vehicleinfo.webpackage.VehicleWebViewClient;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Detail views in the same order as the JSON keys and the records.tsv columns, so DETAILS[i]
     * pairs with record column i + 1, and with the letter 'A' + i in
     * detailsResponseShowsTableErrorOrNothing.
     */
    private static final int[] DETAILS = {R.id.owner_name, R.id.maker, R.id.vehicle_class, R.id.reg_date,
            R.id.address, R.id.fuel, R.id.chasi, R.id.engine_no, R.id.insurance, R.id.fitness_upto};
    private HomeActivity activity;
    private ShadowWebView web;
    private WebViewClient client;
    private JsInterface js;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        web = shadowOf(activity.getWebView());
        client = web.getWebViewClient();
        // Robolectric's WebView runs no pages, so tests drive page events through this client and
        // script callbacks through this interface.
        js = (JsInterface) web.getJavascriptInterface("JsInterface");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The text is set exactly as given, so callers can pass padded values to test the activity's
     * own trimming.
     */
    private void search(String state, String number) {
        ((EditText) view(R.id.state)).setText(state);
        ((EditText) view(R.id.number)).setText(number);
        view(R.id.search).performClick();
    }

    /**
     * Runs all tasks queued on the main looper, so posted UI work takes effect before the next
     * assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads url in HtmlUnit, runs the script that the WebView got there and hands its calls to js. */
    private void runPage(String url) throws Exception {
        // onPageFinished makes the client evaluate the page script, which the shadow records as
        // its last evaluated JavaScript.
        client.onPageFinished(activity.getWebView(), url);
        try (WebClient browser = new WebClient()) {
            // android-all's old org.apache.http hides HtmlUnit's own, so the page is fetched here.
            MockWebConnection connection = new MockWebConnection();
            // The page is read through java.net.URL and set as MockWebConnection's default
            // response, so every request HtmlUnit makes gets this same body.
            connection.setDefaultResponse(new String(new URL(url).openStream().readAllBytes(), UTF_8));
            browser.setWebConnection(connection);
            HtmlPage page = browser.getPage(url);
            // Installs a fake JsInterface in the page: getSearchObject returns the real object's
            // value as a quoted JS string, while showLog, loadPage and onDetailsResponse only push
            // [name, arg] pairs onto calls.
            page.executeJavaScript("var calls = []; var JsInterface = {getSearchObject: function () { return "
                    + org.json.JSONObject.quote(js.getSearchObject()) + "}};"
                    + "['showLog', 'loadPage', 'onDetailsResponse'].forEach(function (name) {"
                    + " JsInterface[name] = function (arg) { calls.push([name, arg]); }; });");
            // Runs the WebView's script against the real page's DOM.
            page.executeJavaScript(web.getLastEvaluatedJavascript());
            JSONArray calls = new JSONArray(page.executeJavaScript("JSON.stringify(calls)").getJavaScriptResult().toString());
            // Recorded calls are replayed in their original order by reflection, each looked up by
            // name with one String parameter.
            for (int i = 0; i < calls.length(); i++) {
                JsInterface.class.getMethod(calls.getJSONArray(i).getString(0), String.class)
                        .invoke(js, calls.getJSONArray(i).getString(1));
            }
        }
        // The replayed calls can queue UI work, which this idle runs before the caller asserts.
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Records whether the WebView's contents were opened to remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Boxed, so null means setWebContentsDebuggingEnabled was never called.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void startShowsTheSearchScreen() {
        idle();
        // Setup must explicitly turn debugging off; if the activity never calls the method, this
        // stays null and the check fails.
        assertEquals(Boolean.FALSE, DebuggingShadow.debugging);
        Toolbar toolbar = view(R.id.toolbar);
        assertEquals("Search RC Details", activity.getSupportActionBar().getTitle());
        assertEquals("Search RC Details", toolbar.getTitle());
        // On start only the form and the ad view show; loading, table and error panel stay hidden.
        for (int id : new int[] {R.id.state, R.id.number, R.id.search, R.id.adView}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        for (int id : new int[] {R.id.loading, R.id.mainTableLayout, R.id.mainErrorLayout}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals("Rate", toolbar.getMenu().findItem(R.id.action_rate).getTitle());
        assertEquals("Share", toolbar.getMenu().findItem(R.id.action_share).getTitle());
    }

    @Test
    public void inputChecksAndBusyDrop() {
        // " GJ " is rejected with the state hint even though it is not blank, so the state check
        // requires more than non-empty text. A blank number gets the number hint.
        search(" GJ ", "1234");
        assertEquals("State field Required. Ex: GJ04AB", ShadowToast.getTextOfLatestToast());
        search("GJ04AB", " ");
        assertEquals("Number field Required. Ex: 1234", ShadowToast.getTextOfLatestToast());
        // GJ0 and 1 pass the checks and start a lookup. The next search comes while that lookup is
        // still busy and is dropped, so stateCode and reg2 keep the first values.
        search("GJ0", "1");
        search("MH12XY", "5678");
        assertEquals("GJ0", activity.stateCode);
        assertEquals("1", VehicleWebViewClient.reg2);
    }

    @Test
    public void searchStartsTheLookup() {
        // Both fields are trimmed and stored on the activity and in the client's static reg1 and
        // reg2 before base.html is loaded.
        search(" GJ04AB ", " 1234 ");
        assertEquals("GJ04AB", activity.stateCode);
        assertEquals("1234", activity.regNumber);
        assertEquals("GJ04AB", VehicleWebViewClient.reg1);
        assertEquals("1234", VehicleWebViewClient.reg2);
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
        // Starting a search resets any earlier details to placeholder text.
        assertEquals("Owner Name Unavailable", text(R.id.owner_name));
        assertEquals(" -- ", text(R.id.engine_no));
        assertEquals("file:///android_asset/base.html", web.getLastLoadedUrl());

        View form = view(R.id.mainLinearLayout);
        Animation up = form.getAnimation();
        // Sizes the form's animation for a 100x50 view in a 400x1000 parent and samples it 400 ms
        // after its start. It must have moved the form up by 450 pixels at that point.
        up.initialize(100, 50, 400, 1000);
        up.setStartTime(0);
        Transformation moved = new Transformation();
        up.getTransformation(400, moved);
        float[] values = new float[9];
        moved.getMatrix().getValues(values);
        assertEquals(-450f, values[Matrix.MTRANS_Y], 0.01f);

        // With the animation cleared and the busy flag reset, a new search must not start the
        // slide again.
        form.clearAnimation();
        activity.setSearching(false);
        search("GJ04AB", "1235");
        assertNull(form.getAnimation());
    }

    @Test
    public void everyFinishedPageGetsThePageScript() throws Exception {
        client.onPageFinished(activity.getWebView(), "file:///android_asset/base.html");
        // Compared byte for byte with base.js, read from the source tree relative to the working
        // directory.
        assertEquals(Files.readString(Path.of("src/main/js/base.js")), web.getLastEvaluatedJavascript());
    }

    @Test
    public void lookupShowsTheSiteDetailsOrItsError() throws Exception {
        // Starts the site in its own JVM using the running JDK's java launcher in source-file
        // mode, with stderr merged into stdout.
        Process site = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RcSite.java").redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, which RcSite does only after start(),
            // so no request is sent before it listens.
            new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
            // Takes the second line of records.tsv and splits its first column after six
            // characters into state and number; the URL assertion below expects GJ04AB and 1234.
            String[] record = Files.readAllLines(Path.of("stubs/records.tsv")).get(1).split("\t");
            search(record[0].substring(0, 6), record[0].substring(6));
            // On base.html the script answers through loadPage with the site URL built from the
            // search fields.
            runPage(new File("src/main/assets/base.html").toURI().toString());
            assertEquals("http://127.0.0.1:8088/rc?reg1=GJ04AB&reg2=1234", web.getLastLoadedUrl());
            // The same script then runs on the site's answer page, after which the table must hold
            // the record's columns in DETAILS order.
            runPage(web.getLastLoadedUrl());
            assertEquals(View.VISIBLE, view(R.id.mainTableLayout).getVisibility());
            for (int i = 0; i < DETAILS.length; i++) {
                assertEquals(record[i + 1], text(DETAILS[i]));
            }

            // A number with no record gets the site's error paragraph, whose text must reach
            // tvError.
            search("GJ04AB", "9999");
            runPage(new File("src/main/assets/base.html").toURI().toString());
            runPage(web.getLastLoadedUrl());
            assertEquals(View.VISIBLE, view(R.id.mainErrorLayout).getVisibility());
            assertEquals("No vehicle found for GJ04AB9999", text(R.id.tvError));
        } finally {
            // Destroyed even when an assertion fails, so the port is freed for later runs.
            site.destroy();
        }
    }

    @Test
    public void detailsResponseShowsTableErrorOrNothing() {
        search("GJ04AB", "1234");
        // A JSON object with all ten detail keys fills the DETAILS views in order with A to J and
        // hides the loading view.
        js.onDetailsResponse("{\"owner_name\": \"A\", \"model\": \"B\", \"vehicle_class\": \"C\", \"reg_date\": \"D\","
                + " \"rto\": \"E\", \"fuel_type\": \"F\", \"chassis\": \"G\", \"engine_no\": \"H\","
                + " \"insurance\": \"I\", \"fitness_upto\": \"J\"}");
        idle();
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mainTableLayout).getVisibility());
        for (int i = 0; i < DETAILS.length; i++) {
            assertEquals(String.valueOf((char) ('A' + i)), text(DETAILS[i]));
        }

        search("GJ04AB", "1235");
        // An error key shows its message in the error panel and hides the table.
        js.onDetailsResponse("{\"error\": \"Not found\"}");
        idle();
        assertEquals(View.VISIBLE, view(R.id.mainErrorLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.mainTableLayout).getVisibility());
        assertEquals("Not found", text(R.id.tvError));

        search("GJ04AB", "1236");
        // Unparseable JSON hides loading, table and error panel alike, and must also clear the
        // busy state, because the next search is accepted and sets regNumber.
        js.onDetailsResponse("{broken");
        idle();
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        assertEquals(View.GONE, view(R.id.mainErrorLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.mainTableLayout).getVisibility());
        search("GJ04AB", "1237");
        assertEquals("1237", activity.regNumber);
    }

    @Test
    public void loadPageTakesOnlyWebUrls() {
        // The https URL is loaded first, so the last loaded URL stays on it only if the
        // javascript:, file: and relative URLs are all refused.
        js.loadPage("https://example.org/rc");
        js.loadPage("javascript:alert(1)");
        js.loadPage("file:///data/x.html");
        js.loadPage("rc?reg1=GJ04AB");
        idle();
        assertEquals("https://example.org/rc", web.getLastLoadedUrl());
    }

    @Test
    public void networkErrorOffersRetryWithCurrentFields() {
        search("GJ04AB", "1234");
        // Error -2 on the site URL hides the loading view and opens a dialog. Its positive button
        // re-reads the fields, so the number typed afterwards, 5678, is the one the retry
        // searches.
        client.onReceivedError(activity.getWebView(), -2, "offline", "http://127.0.0.1:8088/rc");
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        ((EditText) view(R.id.number)).setText("5678");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5678", activity.regNumber);
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
    }

    @Test
    public void imagesGetOnePixel() throws Exception {
        // png, jpeg and ico URLs get a 1x1 image even with ;x or ?v=2 after the extension. b.PNG,
        // b.gif#x and rc get null, which lets the WebView load them itself.
        for (String url : new String[] {"http://a/b.png", "http://a/b.jpeg;x", "http://a/b.ico?v=2"}) {
            WebResourceResponse response = client.shouldInterceptRequest(activity.getWebView(), url);
            Bitmap pixel = BitmapFactory.decodeStream(response.getData());
            assertEquals(1, pixel.getWidth() * pixel.getHeight());
        }
        for (String url : new String[] {"http://a/b.PNG", "http://a/b.gif#x", "http://a/rc"}) {
            assertNull(client.shouldInterceptRequest(activity.getWebView(), url));
        }
    }

    @Test
    public void fieldsMoveFocusAndSearch() {
        EditText state = view(R.id.state);
        EditText number = view(R.id.number);
        state.requestFocus();
        // IME next on the state field moves focus to the number field, and so does setting a state
        // with a leading space. IME search on the number field then starts the lookup.
        state.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(number.isFocused());
        state.requestFocus();
        state.setText(" GJ04AB");
        assertTrue(number.isFocused());
        number.setText("1234");
        number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("1234", activity.regNumber);
    }

    @Test
    public void rateFallsBackToWebAndShareUsesChooser() {
        // With activity checking on, startActivity throws for an intent that nothing resolves.
        // Only the Play web URL is registered, so the rate action must end on that URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "http://play.google.com/store/apps/details?id=com.evvemex.vehicleinfo"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Checking is turned off so the chooser starts without a resolver; the shared text is the
        // intent inside its EXTRA_INTENT.
        shadowOf(activity.getApplication()).checkActivities(false);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Vehicle Registration Details - All India", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try Vehicle Info"));
    }

    @Test
    public void readCompressedAssetGivesNullForMissingOrPlainAssets() {
        // Returns null rather than throwing, both for a missing asset and for the plain base.html
        // asset.
        assertNull(Util.readCompressedAsset("missing.jsa", activity));
        assertNull(Util.readCompressedAsset("base.html", activity));
    }

    @Test
    public void showLogWritesThePageMessage() {
        // The page's message must be the first log under JsInterface.LOG_TAG, unchanged.
        js.showLog("page says hi");
        assertEquals("page says hi", ShadowLog.getLogsForTag(JsInterface.LOG_TAG).get(0).msg);
    }
}
