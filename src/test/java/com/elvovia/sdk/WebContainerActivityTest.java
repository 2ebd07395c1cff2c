/*
 * Drives WebContainerActivity under Robolectric and checks what the container does from the
 * outside: the URL it loads, which of its info, error and WebView views are visible, the
 * activities it starts and how it finishes. The static helpers build an activity from an Intent
 * carrying url, member and deeplink extras, run it through setup(), and then read the bridge's
 * WebView and that WebView's shadow. Each test feeds one callback (page start, load error, URL
 * override, new Intent, resume or back) and reads the effect. CorePluginTest and SecondBrowserTest
 * reuse intent and open, which is why those two helpers are public.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.sdk.plugins.CorePlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebContainerActivityTest {

    /**
     * member and deeplink are HashMaps, so they go in through the Serializable putExtra overload.
     * Tests that need more extras chain putExtra on the returned Intent before opening it.
     */
    public static Intent intent(String url) {
        HashMap<String, Object> member = new HashMap<>();
        member.put("name", "Alice");
        HashMap<String, Object> deeplink = new HashMap<>();
        deeplink.put("page", "offers");
        return new Intent(RuntimeEnvironment.getApplication(), WebContainerActivity.class)
                .putExtra("url", url)
                .putExtra("member", member)
                .putExtra("deeplink", deeplink);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in that order, so the returned
     * activity has already built its bridge and made its first load.
     */
    public static WebContainerActivity open(Intent intent) {
        return Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();
    }

    static WebContainerActivity open(String url) {
        return open(intent(url));
    }

    static WebView webView(WebContainerActivity activity) {
        return activity.getBridge().getWebView();
    }

    static WebViewClient client(WebContainerActivity activity) {
        // Tests call the callbacks of this client directly because Robolectric's WebView fetches
        // nothing and fires no page events of its own.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static String loadedUrl(WebContainerActivity activity) {
        // Robolectric records loadUrl calls instead of fetching them, so this is simply the last
        // URL handed to the WebView.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static int visibility(WebContainerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensThePageWithCoreWhileTheLoadingViewShows() {
        WebContainerActivity activity = open("https://shop.example.com/home?lang=en");

        // channel and ts are expected after the page's own query, in that order, and ts is matched
        // by \d+ only, so any digit string passes. For example, home?lang=en becomes
        // home?lang=en&channel=app&ts= followed by digits.
        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://shop\\.example\\.com/home\\?lang=en&channel=app&ts=\\d+"));
        assertNotNull(activity.getBridge().getPlugin("Core"));
        // The error view is expected INVISIBLE rather than GONE, so it still keeps its place in
        // the layout.
        assertEquals(View.VISIBLE, visibility(activity, R.id.info));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.error));
    }

    @Test
    public void addsTheChannelOnlyWhenItIsMissing() {
        WebContainerActivity activity = open("https://shop.example.com/home?channel=app");

        // When channel=app is already present, no second channel is appended and only ts is added.
        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://shop\\.example\\.com/home\\?channel=app&ts=\\d+"));
    }

    @Test
    public void pageStartShowsTheWebViewAndInjectsCapacitor() throws Exception {
        WebContainerActivity activity = open("https://shop.example.com/home?name=O'Brien");

        // There is no real load to raise the event, so the test calls onPageStarted itself with
        // the URL the container loaded.
        client(activity).onPageStarted(webView(activity), loadedUrl(activity), null);

        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.info));
        // This is the last script passed to evaluateJavascript. It must assign
        // window.WEBVIEW_SERVER_URL and mention both p['Core'] and openSecondBrowser.
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // Takes the text after the assignment up to the first semicolon and newline. Because the
        // URL holds an apostrophe, this checks that the value is written as a literal JSONTokener
        // can read back to exactly the loaded URL.
        String serverUrl = js.split("window.WEBVIEW_SERVER_URL = ")[1].split(";\n")[0];
        assertEquals(loadedUrl(activity), new JSONTokener(serverUrl).nextValue());
        assertTrue(js.contains("p['Core']"));
        assertTrue(js.contains("openSecondBrowser"));
    }

    @Test
    public void firstLoadErrorReloadsAndTheNextShowsTheErrorView() {
        WebContainerActivity activity = open("https://shop.example.com/home");
        WebView webView = webView(activity);

        // The first error for the page triggers one reload and leaves the loading view up while
        // the error view stays hidden.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", loadedUrl(activity));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(activity, R.id.info));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.error));

        // A second error does not reload again, so the count stays 1. Instead it swaps to the
        // error view and hides the WebView.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", loadedUrl(activity));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(activity, R.id.error));
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void errorViewReloadsAndGoesBack() {
        WebContainerActivity activity = open("https://shop.example.com/home");

        // The reload button reloads the page and brings the loading view back without closing
        // anything. The back button then finishes the activity.
        activity.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(activity, R.id.info));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeColorColoursTheViewsAndTheStatusBar() {
        // themeColor is a string that Color.parseColor accepts. The same int is expected on four
        // surfaces: the info and error backgrounds (both ColorDrawables), the WebView background
        // and the status bar.
        WebContainerActivity activity = open(intent("https://shop.example.com/home").putExtra("themeColor", "#3366CC"));
        int color = Color.parseColor("#3366CC");

        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.info).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.error).getBackground()).getColor());
        assertEquals(color, shadowOf(webView(activity)).getBackgroundColor());
        assertEquals(color, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void outsideSchemesLeaveTheWebView() {
        ArrayList<String> protocols = new ArrayList<>(Arrays.asList("mybank://"));
        WebContainerActivity activity = open(intent("https://shop.example.com/home").putExtra("externalProtocols", protocols));
        ShadowActivity shadow = shadowOf(activity);

        // Returning true means the WebView does not load the URL itself. A tel: link is expected
        // to become ACTION_DIAL with the same data string.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:12345678"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345678", dial.getDataString());

        // Each of these three URLs is expected to go out as ACTION_VIEW with the URL unchanged as
        // its data.
        for (String url : new String[]{"geo:22.3,114.1", "alipays://platformapi/startapp", "mybank://pay?id=7"}) {
            assertTrue(url, client(activity).shouldOverrideUrlLoading(webView(activity), url));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // An sms: link is split in two. The number before ? goes to the address extra, and the
        // body parameter goes to sms_body decoded, so %20 arrives as a space.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "sms:5551234?body=Hello%20there"));
        Intent sms = shadow.getNextStartedActivity();
        assertEquals("5551234", sms.getStringExtra("address"));
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
    }

    @Test
    public void pageLinksStayUnlessTheHostClaimsThemOrTheyRedirect() {
        WebContainerActivity activity = open("https://shop.example.com/home");
        WebView webView = webView(activity);

        // A plain https link returns false, so the WebView follows it and no activity is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, "https://shop.example.com/cart"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The listener returning true claims the link, so the client returns true. The static
        // listener is cleared in finally so that a failed assertion cannot leave it set for other
        // tests.
        CorePlugin.coreListener = (link, view, host) -> link.contains("/members");
        try {
            assertTrue(client(activity).shouldOverrideUrlLoading(webView, "https://shop.example.com/members"));
        } finally {
            CorePlugin.coreListener = null;
        }

        assertTrue(client(activity).shouldOverrideUrlLoading(webView,
                "https://go.example.com/link?alwayscheck=true&redirect=pay.example.com%2Forder%3Fid%3D9"));
        assertEquals("https://pay.example.com/order?id=9", loadedUrl(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.info));
    }

    @Test
    public void deepLinkRedirectLoadsTheTargetInTheRunningContainer() {
        // The controller is kept so that newIntent can deliver each later Intent to this same
        // running instance.
        ActivityController<WebContainerActivity> controller =
                Robolectric.buildActivity(WebContainerActivity.class, intent("https://shop.example.com/home")).setup();
        WebContainerActivity activity = controller.get();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?redirect=shop.example.com%2Foffers")));
        assertEquals("https://shop.example.com/offers", loadedUrl(activity));

        // The https form carries the encoded target, scheme included, as its last path segment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example.com/elvoviaRedirect/https%3A%2F%2Fshop.example.com%2Fcart")));
        assertEquals("https://shop.example.com/cart", loadedUrl(activity));

        // The redirect to other.example.net is not loaded, so the cart page from the step before
        // stays the last load.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?redirect=other.example.net%2Foffers")));
        assertEquals("https://shop.example.com/cart", loadedUrl(activity));
    }

    @Test
    public void deepLinkRedirectReachesAContainerOpenedWithoutMember() {
        // Only url is set here, with no member or deeplink, and the later redirect must still
        // load.
        ActivityController<WebContainerActivity> controller = Robolectric.buildActivity(WebContainerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebContainerActivity.class).putExtra("url", "https://shop.example.com/home")).setup();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?redirect=shop.example.com%2Foffers")));
        assertEquals("https://shop.example.com/offers", loadedUrl(controller.get()));
    }

    @Test
    public void excludedUniversalLinksLoadNothing() {
        // A link containing skipme=1 matches this list. The list goes in as a Serializable
        // ArrayList.
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("skipme=1"));
        ActivityController<WebContainerActivity> controller = Robolectric.buildActivity(WebContainerActivity.class,
                intent("https://shop.example.com/home").putExtra("excludedUniversalLinks", excluded)).setup();
        // Snapshot of the first load. Neither link below may replace it.
        String before = loadedUrl(controller.get());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?aigenshkfps=true&redirect=pay.example.com")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?skipme=1&redirect=pay.example.com")));
        assertEquals(before, loadedUrl(controller.get()));
    }

    @Test
    public void containerStartedByALinkTakesThePreviousIntent() {
        // This first container is opened only for its Intent. The second one is started by a bare
        // VIEW Intent with no url or themeColor, and it is expected to take the page from
        // redirect.
        open(intent("https://shop.example.com/home").putExtra("themeColor", "#3366CC"));

        WebContainerActivity linked = open(new Intent(Intent.ACTION_VIEW, Uri.parse("elvovia://open?redirect=shop.example.com%2Fdeal")));

        assertEquals("https://shop.example.com/deal", loadedUrl(linked));
        // The status bar colour can only come from the first Intent's themeColor, so this shows
        // that its extras were carried over.
        assertEquals(Color.parseColor("#3366CC"), linked.getWindow().getStatusBarColor());
    }

    /**
     * Gives the window focus, then runs every main-looper task due within the next 300 ms before
     * the test asserts.
     */
    static void resumeWithThePageFocused(WebContainerActivity activity) {
        // Robolectric's WebView has no size and takes no focus: the window's root takes the focus a shown page has
        View root = activity.getWindow().getDecorView();
        root.setFocusable(true);
        root.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void exitLinkOnTheClipboardClosesTheContainerOnResume() {
        // Before any clip is set, the container that is given these exit links must stay open
        // after resume.
        ArrayList<String> exitLinks = new ArrayList<>(Arrays.asList("exit.example.com/done"));
        WebContainerActivity stays = open(intent("https://shop.example.com/home").putExtra("exitUniversalLinks", exitLinks));
        resumeWithThePageFocused(stays);
        assertFalse(stays.isFinishing());

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip contains exit.example.com/done followed by a query, and a container opened
        // afterwards is expected to close on resume.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://exit.example.com/done?order=1"));
        WebContainerActivity exits = open(intent("https://shop.example.com/home").putExtra("exitUniversalLinks", exitLinks));
        resumeWithThePageFocused(exits);

        assertTrue(exits.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exits).getResultCode());
        // The container finishes with RESULT_OK, and closedData is the JSON string {}.
        assertEquals("{}", shadowOf(exits).getResultIntent().getStringExtra("closedData"));
    }

    @Test
    public void backKeyClosesTheContainer() {
        WebContainerActivity activity = open("https://shop.example.com/home");

        // Back is pressed with no overlay open, and it finishes the container.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
