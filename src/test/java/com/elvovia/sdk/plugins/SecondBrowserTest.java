/*
 * Tests the overlay WebView that Core's openSecondBrowser call puts over the container. The
 * overlay loads the given url and exposes JavascriptInterfaces to its page. It ends by answering
 * the kept call and removing itself. openOnTop fakes the app task list so the container counts as
 * the top activity. open posts the call, and fromPage runs interface methods on a separate thread,
 * as WebView does, and then idles the main looper.
 */
package com.elvovia.sdk.plugins;

import static com.elvovia.sdk.plugins.CorePluginTest.answer;
import static com.elvovia.sdk.plugins.CorePluginTest.call;
import static com.elvovia.sdk.plugins.CorePluginTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.sdk.WebContainerActivity;
import com.elvovia.sdk.WebContainerActivityTest;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class SecondBrowserTest {

    /**
     * The tests find the overlay WebView by this view id, and a null from findViewById means it
     * has been removed.
     */
    private static final int SECOND_WEBVIEW_ID = 1000001;

    /** Opens the container and, as the system would, reports it as the top activity of the app's task. */
    static WebContainerActivity openOnTop() {
        WebContainerActivity activity = WebContainerActivityTest.open(WebContainerActivityTest.intent("https://shop.example.com/home"));
        // Without a task whose topActivity is the container, openSecondBrowser is rejected, as the
        // last test shows.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.topActivity = new ComponentName(activity, WebContainerActivity.class);
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(task);
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setAppTasks(Collections.singletonList(appTask));
        return activity;
    }

    static WebView secondWebView(WebContainerActivity activity) {
        return activity.findViewById(SECOND_WEBVIEW_ID);
    }

    static String open(WebContainerActivity activity) throws Exception {
        // The serviceName value is also the name of an extra JavascriptInterface added to the
        // overlay.
        return post(activity, "openSecondBrowser", "{\"url\":\"https://login.example.com/\",\"serviceName\":\"yuu\"}");
    }

    /** Calls the page's JavascriptInterface on a thread of its own, as WebView does. */
    static void fromPage(Runnable pageCall) throws InterruptedException {
        // An error thrown on the other thread would not fail the test by itself, so it is kept in
        // this array and asserted null after join.
        Throwable[] failure = new Throwable[1];
        Thread javaBridge = new Thread(pageCall, "JavaBridge");
        javaBridge.setUncaughtExceptionHandler((thread, error) -> failure[0] = error);
        javaBridge.start();
        javaBridge.join();
        assertNull(failure[0]);
        // Runs whatever the interface method posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET request, used to call the WebViewClient overloads that take a
        // WebResourceRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void customHandlerAnswersAndRemovesTheOverlay() throws Exception {
        WebContainerActivity activity = openOnTop();

        String browser = open(activity);
        WebView second = secondWebView(activity);
        assertEquals("https://login.example.com/", shadowOf(second).getLastLoadedUrl());
        assertNotNull(shadowOf(second).getJavascriptInterface("yuu"));
        // While the overlay is open, back does not finish the container.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        WebContainerActivity.SecondWebAppInterface page = (WebContainerActivity.SecondWebAppInterface) shadowOf(second).getJavascriptInterface("android");
        // customHandler's two strings come back as params1 and params2. The overlay is then
        // removed, and after that back finishes the container.
        fromPage(() -> page.customHandler("login", "{\"ok\":1}"));

        JSONObject data = answer(activity, browser).getJSONObject("data");
        assertEquals("login", data.getString("params1"));
        assertEquals("{\"ok\":1}", data.getString("params2"));
        assertNull(secondWebView(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yuuLoginAnswersTheLoginAndRemovesTheOverlay() throws Exception {
        WebContainerActivity activity = openOnTop();
        String browser = open(activity);

        WebContainerActivity.SecondWebAppInterface page = (WebContainerActivity.SecondWebAppInterface) shadowOf(secondWebView(activity)).getJavascriptInterface("android");
        // The four arguments map in order to status, yuuToken, cardNo and warning, and cancel
        // comes back false.
        fromPage(() -> page.yuuLoginHandler("u-1", "0", "Kit", "t-9"));

        JSONObject data = answer(activity, browser).getJSONObject("data");
        assertEquals("u-1", data.getString("status"));
        assertEquals("0", data.getString("yuuToken"));
        assertEquals("Kit", data.getString("cardNo"));
        assertEquals("t-9", data.getString("warning"));
        assertFalse(data.getBoolean("cancel"));
        assertNull(secondWebView(activity));
    }

    @Test
    public void aboutBlankCancelsASecondLater() throws Exception {
        WebContainerActivity activity = openOnTop();
        String browser = open(activity);
        WebView second = secondWebView(activity);

        // about:blank is not overridden but leads to a cancel answer. There is nothing after 900
        // ms, and the answer is there after 1000 ms in total.
        assertFalse(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, request("about:blank")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(answer(activity, browser));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(answer(activity, browser).getJSONObject("data").getBoolean("cancel"));
        assertNull(secondWebView(activity));
    }

    @Test
    public void loadErrorRemovesTheOverlayAndFreesTheBackKey() throws Exception {
        WebContainerActivity activity = openOnTop();
        open(activity);
        WebView second = secondWebView(activity);

        // A main-frame load error removes the overlay, so back finishes the container again.
        shadowOf(second).getWebViewClient().onReceivedError(second, request("https://login.example.com/"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });

        assertNull(secondWebView(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectsWithoutAUrlOrAContainerOnTop() throws Exception {
        WebContainerActivity activity = openOnTop();
        // The call is rejected when url is missing, even with the container on top.
        assertFalse(call(activity, "openSecondBrowser", "{}").getBoolean("success"));

        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty task list the container is not on top, so even a valid url is rejected and
        // no overlay is added.
        shadowOf(activityManager).setAppTasks(Collections.emptyList());
        assertFalse(call(activity, "openSecondBrowser", "{\"url\":\"https://login.example.com/\"}").getBoolean("success"));
        assertNull(secondWebView(activity));
    }
}
