/*
 * Exercises the Core Capacitor plugin end to end. post serializes a call the way the page does and
 * hands it to the WebView's androidBridge interface. runLoopers drains the bridge's executor and
 * then the main looper, and answer reads the reply back out of the last
 * window.Capacitor.fromNative script. Each test opens a container, calls one or more methods, and
 * checks both the reply and its effect on the activity, such as started Intents, finish results,
 * WebView settings or events sent to analyticsListener. Because analyticsListener is static, it is
 * cleared after every test.
 */
package com.elvovia.sdk.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import com.elvovia.sdk.WebContainerActivity;
import com.elvovia.sdk.WebContainerActivityTest;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {

    /**
     * JUnit runs this after each test, failed ones included, so a listener set by one test cannot
     * receive the events of another.
     */
    @After
    public void removeTheHostListener() {
        CorePlugin.analyticsListener = null;
    }

    static WebContainerActivity open() {
        return WebContainerActivityTest.open(WebContainerActivityTest.intent("https://shop.example.com/home"));
    }

    /** Runs the plugin thread, then the main thread, until both are idle. */
    public static void runLoopers(WebContainerActivity activity) throws InterruptedException {
        // The countdown task is queued on the bridge behind the plugin call that was already
        // posted. The 10 second wait makes a stuck thread fail the test instead of hanging it.
        // idle() then runs whatever was posted to the main thread, including the script that
        // carries the reply.
        CountDownLatch idle = new CountDownLatch(1);
        activity.getBridge().execute(idle::countDown);
        assertTrue(idle.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's call: what Capacitor answered it with through window.Capacitor.fromNative, or null when it has not answered. */
    public static JSONObject answer(WebContainerActivity activity, String callbackId) throws Exception {
        // Only the last evaluated script is kept, so a reply has to be read before another call
        // evaluates a newer script.
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        // Cuts off the prefix and the final character, expected to be the closing parenthesis. For
        // example, window.Capacitor.fromNative({...}) leaves {...}.
        JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        // A reply meant for a different call gives null, which is how tests check that a kept call
        // has not been answered yet.
        return callbackId.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** Calls Core the way the page does, through androidBridge.postMessage, and gives back the callback id. */
    public static String post(WebContainerActivity activity, String method, String options) throws Exception {
        // nanoTime gives consecutive calls different ids, so answer can tell their replies apart.
        String callbackId = String.valueOf(System.nanoTime());
        WebView webView = activity.getBridge().getWebView();
        // The interface registered as androidBridge is cast to Capacitor's MessageHandler. It
        // receives the same envelope the page sends: callbackId, pluginId, methodName and options.
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "Core")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // Drains the plugin thread and the main thread before returning, so any reply has already
        // been evaluated.
        runLoopers(activity);
        return callbackId;
    }

    /**
     * Posts and reads back in one step. It returns null when the method keeps the call open
     * without answering.
     */
    public static JSONObject call(WebContainerActivity activity, String method, String options) throws Exception {
        return answer(activity, post(activity, method, options));
    }

    /**
     * Asserts success, then returns the data object, or an empty object when the reply has none or
     * it is not an object, so callers can chain getters without a null check.
     */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /**
     * A rejected call still produces a reply, with success false.
     */
    static void assertRejected(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
    }

    @Test
    public void sessionDataComesBackAsObjects() throws Exception {
        // tier is an Integer in the map and must come back as the number 3 through getInt.
        HashMap<String, Object> member = new HashMap<>();
        member.put("name", "Alice");
        member.put("tier", 3);
        HashMap<String, Object> deeplink = new HashMap<>();
        deeplink.put("page", "offers");
        // ENVIRONMENT_PRODUCTION set to false is expected to come back as isPrd false. echo below
        // returns its value option unchanged.
        WebContainerActivity activity = WebContainerActivityTest.open(WebContainerActivityTest.intent("https://shop.example.com/home")
                .putExtra("member", member).putExtra("deeplink", deeplink).putExtra("ENVIRONMENT_PRODUCTION", false));

        JSONObject gotMember = data(call(activity, "getMember", "{}")).getJSONObject("member");
        assertEquals("Alice", gotMember.getString("name"));
        assertEquals(3, gotMember.getInt("tier"));
        assertEquals("offers", data(call(activity, "getDeeplink", "{}")).getJSONObject("deeplink").getString("page"));
        assertFalse(data(call(activity, "getIsProductionEnvironment", "{}")).getBoolean("isPrd"));
        assertEquals("hello", data(call(activity, "echo", "{\"value\":\"hello\"}")).getString("value"));
    }

    @Test
    public void analyticsGoToTheHostListener() throws Exception {
        List<Pair<String, Bundle>> events = new ArrayList<>();
        // The listener receives each event name along with a Bundle built from the params object.
        CorePlugin.analyticsListener = (name, params) -> events.add(new Pair<>(name, params));
        WebContainerActivity activity = open();

        data(call(activity, "setScreenName", "{\"name\":\"Home\"}"));
        // The params cover the value types asserted below. A nested object becomes a Bundle, an
        // array of objects becomes a Parcelable array of Bundles, a string array becomes a
        // String[], and a number array becomes a float[].
        data(call(activity, "logEvent", "{\"name\":\"purchase\",\"params\":{\"item\":\"shoe\",\"price\":9.5,\"qty\":2,"
                + "\"gift\":true,\"detail\":{\"color\":\"red\"},\"tags\":[\"a\",\"b\"],\"lines\":[{\"id\":\"x1\"}],\"sizes\":[40,41]}}"));
        // logEvent without a name and setScreenName without a name still succeed, but neither
        // reaches the listener, which is why only two events arrive.
        data(call(activity, "logEvent", "{\"params\":{\"item\":\"shoe\"}}"));
        data(call(activity, "setScreenName", "{}"));

        assertEquals(2, events.size());
        // setScreenName is delivered as a screen_view event, with the name stored under
        // screen_name.
        assertEquals("screen_view", events.get(0).first);
        assertEquals("Home", events.get(0).second.getString("screen_name"));
        assertEquals("purchase", events.get(1).first);
        Bundle params = events.get(1).second;
        assertEquals("shoe", params.getString("item"));
        assertEquals(9.5, params.getDouble("price"), 0);
        assertEquals(2, params.getInt("qty"));
        assertTrue(params.getBoolean("gift"));
        assertEquals("red", params.getBundle("detail").getString("color"));
        assertArrayEquals(new String[]{"a", "b"}, params.getStringArray("tags"));
        assertEquals("x1", ((Bundle) params.getParcelableArray("lines")[0]).getString("id"));
        // The number array comes back as float[], so 40 and 41 compare as 40f and 41f with a zero
        // delta.
        assertArrayEquals(new float[]{40, 41}, params.getFloatArray("sizes"), 0);
    }

    @Test
    public void analyticsWithoutAHostListenerGoToFirebase() throws Exception {
        // With no listener set, the event takes the other path, which is seen here only through
        // the "trackEvent successful" log line under the CorePlugin tag.
        WebContainerActivity activity = open();

        data(call(activity, "logEvent", "{\"name\":\"purchase\",\"params\":{\"item\":\"shoe\"}}"));

        assertTrue(ShadowLog.getLogsForTag("CorePlugin").stream().anyMatch(log -> log.msg.equals("trackEvent successful")));
    }

    @Test
    public void openBrowserStartsAContainerForResult() throws Exception {
        WebContainerActivity activity = open();

        // openBrowser is expected to copy its options into the extras of a new container Intent,
        // and each of those extras is checked below.
        JSONObject answer = call(activity, "openBrowser", "{\"url\":\"https://pay.example.com/\",\"member\":{\"name\":\"Bob\"},"
                + "\"deeplink\":{\"page\":\"cart\"},\"clearCache\":true,\"ENVIRONMENT_PRODUCTION\":false,"
                + "\"externalProtocols\":[\"mybank://\"],\"excludedUniversalLinks\":[\"skip=1\"],\"exitUniversalLinks\":[\"done.example.com\"]}");

        // This success field sits inside data, separate from the envelope success that data() has
        // already asserted.
        assertTrue(data(answer).getBoolean("success"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The child is started for result with REQUEST_CODE_OPEN_URL, so its result comes back to
        // this activity under that code.
        assertEquals(WebContainerActivity.REQUEST_CODE_OPEN_URL, started.requestCode);
        Intent intent = started.intent;
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://pay.example.com/", intent.getStringExtra("url"));
        // The member and deeplink objects arrive as HashMaps. The three lists arrive as
        // Serializable lists and are compared through their toString.
        assertEquals("Bob", ((HashMap<?, ?>) intent.getSerializableExtra("member")).get("name"));
        assertEquals("cart", ((HashMap<?, ?>) intent.getSerializableExtra("deeplink")).get("page"));
        assertTrue(intent.getBooleanExtra("clearCache", false));
        assertFalse(intent.getBooleanExtra("ENVIRONMENT_PRODUCTION", true));
        assertEquals("[mybank://]", intent.getSerializableExtra("externalProtocols").toString());
        assertEquals("[skip=1]", intent.getSerializableExtra("excludedUniversalLinks").toString());
        assertEquals("[done.example.com]", intent.getSerializableExtra("exitUniversalLinks").toString());
    }

    @Test
    public void dismissAndFinishCloseTheContainerAndAnswerTheKeptCall() throws Exception {
        // dismiss and finish are expected to behave the same way, so one loop runs each of them on
        // a fresh container.
        for (String method : new String[]{"dismiss", "finish"}) {
            WebContainerActivity activity = open();
            // getFinishData is kept open, and its answer stays null until the container closes.
            String finishData = post(activity, "getFinishData", "{}");
            assertNull(answer(activity, finishData));

            // The reply to the closing call is not read. The checks that follow are on the
            // activity result and on the kept call.
            post(activity, method, "{\"closedData\":{\"orderId\":5}}");

            assertTrue(method, activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // closedData is set as a JSON string extra on the result Intent, and the same object
            // also answers the kept getFinishData call.
            assertEquals("{\"orderId\":5}", shadowOf(activity).getResultIntent().getStringExtra("closedData"));
            assertEquals(5, data(answer(activity, finishData)).getJSONObject("closedData").getInt("orderId"));
        }
    }

    @Test
    public void hkfpsPaymentOpensAChooserAndAnswersItsResult() throws Exception {
        WebContainerActivity activity = open();

        // Both result codes run on the same activity, which shows that a second payment works
        // after the first one has been answered.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            String payment = post(activity, "makeHKFPSPayment", "{\"paymentRequestUrl\":\"https://fps.example.com/req/1\",\"title\":\"Pay\"}");
            // Expected as a chooser started for result. It wraps an Intent whose action is
            // hk.com.hkicl and whose url extra is paymentRequestUrl.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("hk.com.hkicl", target.getAction());
            assertEquals("https://fps.example.com/req/1", target.getStringExtra("url"));
            assertNull(answer(activity, payment));

            // receiveResult feeds the chooser's result back through onActivityResult, and the
            // loopers are then run so the plugin's reply is evaluated.
            shadowOf(activity).receiveResult(chooser, resultCode, null);
            runLoopers(activity);

            // result is true only for RESULT_OK.
            assertEquals(resultCode == Activity.RESULT_OK, data(answer(activity, payment)).getBoolean("result"));
        }
        // The call is rejected when paymentRequestUrl is missing.
        assertRejected(call(activity, "makeHKFPSPayment", "{}"));
    }

    @Test
    public void openExternalUrlStartsAView() throws Exception {
        WebContainerActivity activity = open();

        // The reply carries open true, and the URL is started as an ACTION_VIEW Intent with that
        // URL as data.
        assertTrue(data(call(activity, "openExternalUrl", "{\"url\":\"https://news.example.com/\"}")).getBoolean("open"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example.com/", view.getDataString());

        // The call is rejected when url is missing.
        assertRejected(call(activity, "openExternalUrl", "{}"));
    }

    @Test
    public void addCalendarOpensTheEventEditorWhenPermitted() throws Exception {
        // TimeZone.setDefault is JVM-wide, so the old zone is saved here and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            // The calendar permissions are granted before opening, so the editor is started
            // straight after the call.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            WebContainerActivity activity = open();

            // isAllDay is true in this call.
            String calendar = post(activity, "addCalendar", "{\"title\":\"Sale\",\"beginTime\":1767225600000,"
                    + "\"endTime\":1767312000000,\"location\":\"Shop\",\"notes\":\"Bring card\",\"isAllDay\":true}");
            Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_EDIT, editor.getAction());
            assertEquals("vnd.android.cursor.item/event", editor.getType());
            assertEquals("Sale", editor.getStringExtra("title"));
            // With isAllDay set and the default zone at UTC+8, both times are expected 8 * 3600000
            // = 28,800,000 ms later than the values given.
            assertEquals(1767225600000L + 8 * 3600000, editor.getLongExtra("beginTime", 0));
            assertEquals(1767312000000L + 8 * 3600000, editor.getLongExtra("endTime", 0));
            assertEquals("Shop", editor.getStringExtra("eventLocation"));
            assertEquals("Bring card", editor.getStringExtra("description"));

            // Returning RESULT_OK from the editor answers the kept call with resultCode -1, which
            // is RESULT_OK's value, and notPermission false.
            shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
            runLoopers(activity);
            JSONObject result = data(answer(activity, calendar));
            assertFalse(result.getBoolean("notPermission"));
            assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));

            // The call is rejected when title is missing.
            assertRejected(call(activity, "addCalendar", "{\"beginTime\":1767225600000}"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void addCalendarAnswersNotPermittedWhenRefused() throws Exception {
        WebContainerActivity activity = open();

        // Without granted permissions the call requests them, and the test answers that request
        // with two denials, one per entry.
        String calendar = post(activity, "addCalendar", "{\"title\":\"Sale\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        runLoopers(activity);

        assertTrue(data(answer(activity, calendar)).getBoolean("notPermission"));
        // Even after the denial, exactly one activity is started for result, under the permission
        // request's code.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // The package is installed with a lower-case name but queried in mixed case, and the
        // lookup must still report it installed.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.example.wallet";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "PROMO-42"));
        WebContainerActivity activity = open();

        assertTrue(data(call(activity, "isInstalledApp", "{\"key\":\"COM.Example.Wallet\"}")).getBoolean("install"));
        assertFalse(data(call(activity, "isInstalledApp", "{\"key\":\"com.example.other\"}")).getBoolean("install"));
        assertRejected(call(activity, "isInstalledApp", "{}"));

        // value is multiplied by 100, so 1.5 sets a text zoom of 150.
        data(call(activity, "setTextZoom", "{\"value\":1.5}"));
        assertEquals(150, activity.getBridge().getWebView().getSettings().getTextZoom());
        assertRejected(call(activity, "setTextZoom", "{}"));

        // readClipboard returns the primary clip's text together with its MIME type.
        JSONObject clip = data(call(activity, "readClipboard", "{}"));
        assertEquals("PROMO-42", clip.getString("value"));
        assertEquals("text/plain", clip.getString("type"));

        // display is granted while notifications are enabled, and denied once the shadow
        // NotificationManager turns them off.
        assertEquals("granted", data(call(activity, "checkNotificationPermissions", "{}")).getString("display"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("denied", data(call(activity, "checkNotificationPermissions", "{}")).getString("display"));
    }
}
