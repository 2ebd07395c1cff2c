/*
 * Exposes native calls to the web layer as a Capacitor plugin named Core: analytics events,
 * opening and closing a separate web container activity, calendar entry creation, a
 * payment-request chooser, clipboard reading, text zoom and an installed-app check. Much of its
 * state is static and shared across instances and with other classes: the member and deeplink
 * maps, the environment and debug flags, the bridge captured in load, and one pending kept-alive
 * call that dismiss, finish and forceDismiss resolve. Analytics go to an injected listener when
 * one is set, and otherwise to Firebase Analytics through cached reflective lookups. Permission
 * and activity callbacks are wired by method-name strings, so renaming those private methods
 * breaks the flow.
 */
package com.elvovia.sdk.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.elvovia.sdk.WebContainerActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar alias groups the read and write calendar permissions, so addCalendar checks and
 * requests both under one name; the alias must equal the CALENDAR_PERMISSION constant.
 */
@CapacitorPlugin(
    name = "Core",
    permissions = {
        @Permission(
            strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR },
            alias = CorePlugin.CALENDAR_PERMISSION
        )
    }
)
public class CorePlugin extends Plugin {

    // When non-null, every analytics event from setScreenName and logEvent goes here instead of
    // Firebase; being static, one listener serves all plugin instances.
    public static AnalyticsListener analyticsListener = null;
    static final String CALENDAR_PERMISSION = "calendarPermission";

    // Defaults to true; openBrowser overwrites it from the call's ENVIRONMENT_PRODUCTION option,
    // and getIsProductionEnvironment reads it back.
    private static boolean ENVIRONMENT_PRODUCTION = true;
    // Assigned only through setDeeplink and setMember; getDeeplink and getMember serialize them
    // with new JSONObject(Map), so their values must be representable as JSON.
    private static Map deeplink;
    private static Map member;
    // Captured in load so static code can reach the Core plugin without holding an instance; see
    // getCoreInstance.
    public static Bridge staticBridge;
    // Request code under which openBrowser launches WebContainerActivity.
    public static final int REQUEST_CODE_OPEN_URL = 100001;

    // Gates the debug helper's console output and is passed to the container activity as its debug
    // extra.
    public static boolean DEBUG = false;
    // The single call parked by getFinishData; a later getFinishData replaces it, and each
    // resolution path clears it so it is resolved at most once.
    private static PluginCall dismissCall;

    // Firebase Analytics is reached through reflection
    private static Object analyticsInstance;
    // Both are filled lazily by initFirebaseAnalytics and checked together before use; if either
    // is null, tracking is skipped.
    private static Method logEventMethod;

    // Resolves display as "granted" or "denied", the same strings Capacitor uses for permission
    // states, based only on whether notifications are enabled for the app.
    @PluginMethod
    public void checkNotificationPermissions(final PluginCall call) {
        Context context = this.getContext();
        NotificationHelper notificationHelper = new NotificationHelper(context);
        boolean isEnabled = notificationHelper.notificationManager.areNotificationsEnabled();
        JSObject ret = new JSObject();
        try {
            if (isEnabled) {
                ret.put("display", "granted");
            } else {
                ret.put("display", "denied");
            }
        } catch (Exception e) {
            ret.put("display", "denied");
            e.printStackTrace();
        }
        call.resolve(ret);
    }

    @PluginMethod()
    public void echo(PluginCall call) {
        // Returns the string under the same key, printing it first when DEBUG is on.
        String value = call.getString("value");
        debug("CorePlugin echo:" + value);
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void setScreenName(final PluginCall call) {
        try {
            // A missing name counts as a no-op success, not an error.
            String screenName = call.getString("name", null);
            if (screenName == null) {
                call.resolve();
                return;
            }
            Activity currentActivity = bridge.getActivity();
            // Tracking is posted to the UI thread as a screen_view event with a screen_name
            // parameter, while the call resolves right away, so the web side never learns whether
            // logging worked.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", screenName);
                    callTracking("screen_view", bundle);
                }
            });
            call.resolve();
        } catch (Exception ex) {
            // Only failures before the post land here, such as a null activity making
            // runOnUiThread throw.
            call.reject(ex.getLocalizedMessage());
        }
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        String name = call.getString("name", null);
        if (name == null) {
            call.resolve();
            return;
        }
        // params is optional; without it the event is logged with a null bundle, and nested
        // objects and arrays are converted by convertJsonToBundle.
        JSObject params = call.getData().getJSObject("params");
        Bundle bundle = null;
        if (params != null) {
            bundle = convertJsonToBundle(params);
        }
        callTracking(name, bundle);
        call.resolve();
    }

    @PluginMethod
    public void getMember(PluginCall call) {
        debug("CorePlugin getMember:" + member);
        JSObject ret = new JSObject();
        // new JSONObject(Map) builds a fresh JSON object from the stored map on every call.
        ret.put("member", member != null ? new JSONObject(member) : null);
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeeplink(PluginCall call) {
        debug("CorePlugin getDeeplink:" + deeplink);
        JSObject ret = new JSObject();
        ret.put("deeplink", deeplink != null ? new JSONObject(deeplink) : null);
        call.resolve(ret);
    }

    @PluginMethod
    public void getIsProductionEnvironment(PluginCall call) {
        // The flag stays true until openBrowser or setENVIRONMENT_PRODUCTION changes it.
        debug("CorePlugin getIsProductionEnvironment:" + ENVIRONMENT_PRODUCTION);
        JSObject ret = new JSObject();
        ret.put("isPrd", ENVIRONMENT_PRODUCTION);
        call.resolve(ret);
    }

    @PluginMethod
    public void openSecondBrowser(PluginCall call) {
        String url = call.getString("url", null);
        // serviceName is optional and is passed to the container unchanged.
        String serviceName = call.getString("serviceName", null);
        if (url == null) {
            call.reject("url is missing");
            return;
        }
        Activity currentActivity = null;
        // The container is found only when the app's first task has WebContainerActivity on top;
        // otherwise currentActivity stays null and the call is rejected below.
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            call.reject("activityManager is missing");
            return;
        }
        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
        if (appTaskList != null && !appTaskList.isEmpty()) {
            ActivityManager.RecentTaskInfo recentTaskInfo = appTaskList.get(0).getTaskInfo();
            if (recentTaskInfo.topActivity.getClassName().equals(WebContainerActivity.class.getName())) {
                try {
                    // Look up the live activity instance of the top task through ActivityThread
                    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
                    Object currentActivityThread = currentActivityThreadMethod.invoke(null);
                    // mActivities holds one record per live activity; each record's activity field
                    // is read, and the first non-finishing instance whose class name matches the
                    // task's top activity is chosen. Any reflective failure is printed and leaves
                    // currentActivity null.
                    Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                    activitiesField.setAccessible(true);
                    ArrayMap<Object, Object> activities = (ArrayMap<Object, Object>) activitiesField.get(currentActivityThread);
                    for (Object activityRecord : activities.values()) {
                        Class<?> activityRecordClass = activityRecord.getClass();
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        Activity activity = (Activity) activityField.get(activityRecord);
                        if (activity.getClass().getName().equals(recentTaskInfo.topActivity.getClassName()) && !activity.isFinishing()) {
                            currentActivity = activity;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (currentActivity == null) {
            call.reject("currentActivity is missing");
            return;
        }
        if (currentActivity instanceof WebContainerActivity) {
            WebContainerActivity webContainerActivity = (WebContainerActivity) currentActivity;
            // The call is not resolved here: it stays pending until the container fires one of
            // these two callbacks.
            webContainerActivity.openSecondBrowser(url, serviceName, new WebContainerActivity.SecondBrowserInterface() {
                @Override
                public void customHandler(View view, String params1, String params2) {
                    JSObject ret = new JSObject();
                    ret.put("params1", params1);
                    ret.put("params2", params2);
                    call.resolve(ret);
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }

                @Override
                public void secondBrowserInterfaceYuuLoginCallback(View webView, String status, String yuuToken, String cardNo, String warning, boolean cancel) {
                    JSObject ret = new JSObject();
                    ret.put("cancel", cancel);
                    ret.put("yuuToken", yuuToken);
                    ret.put("cardNo", cardNo);
                    ret.put("warning", warning);
                    ret.put("status", status);
                    call.resolve(ret);
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                }
            });
        }
    }

    @PluginMethod
    public void openBrowser(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("url is missing");
            return;
        }
        // member and deeplink are optional objects, copied key by key into HashMaps below so they
        // can travel as Serializable intent extras; a key whose value cannot be read is printed
        // and skipped.
        JSONObject memberObj = call.getObject("member", null);
        JSONObject deeplinkObj = call.getObject("deeplink", null);
        boolean clearCache = call.getBoolean("clearCache", false);
        // These options overwrite the static environment and DEBUG state before launch, so
        // omitting debug turns debug output off again for the whole plugin.
        boolean environment = call.getBoolean("ENVIRONMENT_PRODUCTION", true);
        setENVIRONMENT_PRODUCTION(environment);
        DEBUG = call.getBoolean("debug", false);
        // These locals shadow the static member and deeplink fields, which this method leaves
        // untouched.
        HashMap<String, Object> member = new HashMap<>();
        HashMap<String, Object> deeplink = new HashMap<>();
        if (memberObj != null) {
            Iterator<String> keys = memberObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    member.put(key, memberObj.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (deeplinkObj != null) {
            Iterator<String> keys = deeplinkObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    deeplink.put(key, deeplinkObj.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final AppCompatActivity activity = getActivity();
        Intent intent = new Intent(activity, WebContainerActivity.class);
        // Each of the three link lists is added only when present, converted with toList; a
        // conversion error drops just that list.
        JSArray externalProtocols = call.getArray("externalProtocols");
        if (externalProtocols != null) {
            try {
                intent.putExtra("externalProtocols", (Serializable) externalProtocols.toList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSArray excludedUniversalLinks = call.getArray("excludedUniversalLinks");
        if (excludedUniversalLinks != null) {
            try {
                intent.putExtra("excludedUniversalLinks", (Serializable) excludedUniversalLinks.toList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSArray exitUniversalLinks = call.getArray("exitUniversalLinks");
        if (exitUniversalLinks != null) {
            try {
                intent.putExtra("exitUniversalLinks", (Serializable) exitUniversalLinks.toList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("url", url);
        intent.putExtra("clearCache", clearCache);
        intent.putExtra("debug", DEBUG);
        intent.putExtra("member", member);
        intent.putExtra("deeplink", deeplink);
        intent.putExtra("ENVIRONMENT_PRODUCTION", environment);

        // The result returns to the host activity under REQUEST_CODE_OPEN_URL; the plugin call
        // resolves at once with success true, without waiting for the container to close.
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_URL);
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    private void debug(Object object) {
        if (DEBUG) {
            System.out.println(object);
        }
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        // closedData defaults to an empty object, so unlike finish the result and resolution steps
        // run even when the caller sends none.
        JSObject closedData = call.getObject("closedData", new JSObject());
        if (closedData != null) {
            Intent intent = new Intent();
            // closedData goes back as a JSON-string extra with RESULT_OK, and the same object is
            // delivered to any pending getFinishData call, which is then cleared.
            intent.putExtra("closedData", closedData.toString());
            getActivity().setResult(Activity.RESULT_OK, intent);
            try {
                if (dismissCall != null) {
                    JSObject data = new JSObject();
                    data.put("closedData", closedData);
                    dismissCall.resolve(data);
                    dismissCall = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The activity is finished last so the result set above is delivered with it.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // Counterpart of dismiss for native code with no plugin call: it returns an empty closedData
    // object with RESULT_OK and resolves any pending getFinishData call the same way.
    public void forceDismiss() {
        JSObject closedData = new JSObject();
        Intent intent = new Intent();
        intent.putExtra("closedData", closedData.toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        try {
            if (dismissCall != null) {
                JSObject data = new JSObject();
                data.put("closedData", closedData);
                dismissCall.resolve(data);
                dismissCall = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // closedData has no default here: when it is absent no result is set, the pending
        // getFinishData call stays open, and the activity still finishes.
        JSObject closedData = call.getObject("closedData");
        if (closedData != null) {
            Intent intent = new Intent();
            intent.putExtra("closedData", closedData.toString());
            getActivity().setResult(Activity.RESULT_OK, intent);
            try {
                if (dismissCall != null) {
                    JSObject data = new JSObject();
                    data.put("closedData", closedData);
                    dismissCall.resolve(data);
                    dismissCall = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // Receives the activity result for makeHKFPSPayment, matched by its name string: result is
    // true for RESULT_OK, false for RESULT_CANCELED and absent for any other code, while intent
    // holds only the returned intent's toString text, not its extras.
    @ActivityCallback
    private void hkfpsExcuteCallback(final PluginCall call, final ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        JSObject ret = new JSObject();
        if (data != null) {
            ret.put("intent", data.toString());
        }
        if (resultCode == Activity.RESULT_OK) {
            ret.put("result", true);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            ret.put("result", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void makeHKFPSPayment(PluginCall call) {
        // The empty default lets one isEmpty check reject both a missing and an empty URL.
        String paymentRequestUrl = call.getString("paymentRequestUrl", "");
        if (paymentRequestUrl.isEmpty()) {
            call.reject("missing paymentRequestUrl");
            return;
        }
        // typeIdentifier becomes the intent action, the URL goes in the url extra, and
        // createChooser lets the user pick the handling app, with title as the chooser heading
        // (empty when not given).
        String typeIdentifier = call.getString("typeIdentifier", "hk.com.hkicl");
        String title = call.getString("title", "");
        final Intent intent = new Intent();
        intent.setAction(typeIdentifier);
        intent.putExtra("url", paymentRequestUrl);
        // The launch is posted to the UI thread; the call stays pending until hkfpsExcuteCallback
        // resolves it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(call, Intent.createChooser(intent, title), "hkfpsExcuteCallback");
            }
        });
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("missing the url");
            return;
        }
        // The URL goes to the system as an ACTION_VIEW intent, and the call resolves with open
        // true as soon as startActivity returns.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getActivity().startActivity(intent);
        JSObject ret = new JSObject();
        ret.put("open", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void addCalendar(PluginCall call) {
        // Without both calendar permissions, the call is parked and calendarPermsCallback
        // continues it after the system prompt; otherwise the event editor opens directly.
        if (getPermissionState(CALENDAR_PERMISSION) != PermissionState.GRANTED) {
            requestPermissionForAlias(CALENDAR_PERMISSION, call, "calendarPermsCallback");
            return;
        }
        presentCalendar(call);
    }

    @PermissionCallback
    private void calendarPermsCallback(PluginCall call) {
        if (getPermissionState(CALENDAR_PERMISSION) == PermissionState.GRANTED) {
            presentCalendar(call);
            return;
        }
        // Denial resolves rather than rejects, with notPermission true.
        JSObject ret = new JSObject();
        ret.put("notPermission", true);
        call.resolve(ret);
    }

    private void presentCalendar(PluginCall call) {
        // title is required; beginTime and endTime are optional epoch milliseconds and are left
        // out of the intent when absent.
        String title = call.getString("title");
        Long beginTime = call.getLong("beginTime");
        Long endTime = call.getLong("endTime");
        String location = call.getString("location");
        String notes = call.getString("notes");
        boolean isAllDay = call.getBoolean("isAllDay", false);
        if (title == null) {
            call.reject("missing title");
            return;
        }
        // ACTION_EDIT with the event item type opens the system event editor; the extra keys
        // follow the calendar provider's names, and hasAlarm is set to 1.
        Intent intent = new Intent(Intent.ACTION_EDIT)
            .setType("vnd.android.cursor.item/event")
            .putExtra("title", title)
            .putExtra("hasAlarm", 1);
        if (isAllDay) {
            intent.putExtra("allDay", true);
            // All-day events are shifted by the local offset
            if (beginTime != null) {
                // Example: in a UTC+8 zone, local midnight of a day is 16:00 UTC on the day
                // before; adding the 28,800,000 ms offset moves it to 00:00 UTC of the intended
                // day, which the editor then reads in UTC.
                intent.putExtra("beginTime", beginTime.longValue() + TimeZone.getDefault().getOffset(beginTime.longValue()));
            }
            if (endTime != null) {
                intent.putExtra("endTime", endTime.longValue() + TimeZone.getDefault().getOffset(endTime.longValue()));
            }
            intent.putExtra("eventTimezone", "UTC");
        } else {
            if (beginTime != null) {
                intent.putExtra("beginTime", beginTime);
            }
            if (endTime != null) {
                intent.putExtra("endTime", endTime);
            }
        }
        if (location != null) {
            intent.putExtra("eventLocation", location);
        }
        if (notes != null) {
            intent.putExtra("description", notes);
        }
        // The editor's result returns to presentCalendarResult, matched by name.
        startActivityForResult(call, intent, "presentCalendarResult");
    }

    // Resolves with notPermission false and the editor's raw result code; a null call is ignored.
    @ActivityCallback
    private void presentCalendarResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        ret.put("notPermission", false);
        ret.put("resultCode", result.getResultCode());
        call.resolve(ret);
    }

    @PluginMethod
    public void isInstalledApp(PluginCall call) {
        String key = call.getString("key");
        Context activity = getActivity();
        if (key == null) {
            call.reject("key is missing or is invaild key");
            return;
        }
        try {
            JSObject ret = new JSObject();
            PackageManager packageManager = activity.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            ret.put("install", false);
            if (installedPackages != null) {
                // Matching ignores case under English rules, so the lowercase mapping does not
                // shift with the device locale; the loop keeps scanning after a match, but only
                // ever sets install to true. Any exception rejects with the same message as a
                // missing key.
                String packageName = key.toLowerCase(Locale.ENGLISH);
                for (int i = 0; i < installedPackages.size(); i++) {
                    if (installedPackages.get(i).packageName.toLowerCase(Locale.ENGLISH).equals(packageName)) {
                        ret.put("install", true);
                    }
                }
            }
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("key is missing or is invaild key");
        }
    }

    @PluginMethod
    public void setTextZoom(PluginCall call) {
        // value is a scale factor: 1.25 gives Math.round(125.0f) = 125 percent text zoom.
        Float value = call.getFloat("value");
        if (value == null) {
            call.reject("missing value");
            return;
        }
        if (getBridge() != null) {
            try {
                // The WebView setting is changed on the main looper while the call resolves right
                // away; with no bridge it resolves and changes nothing.
                new Handler(getContext().getMainLooper()).post(() ->
                    getBridge().getWebView().getSettings().setTextZoom(Math.round(value.floatValue() * 100.0F))
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        call.resolve();
    }

    @Override
    public void load() {
        // Each load replaces staticBridge, so getCoreInstance uses the bridge of the most recently
        // loaded instance.
        super.load();
        staticBridge = this.bridge;
    }

    @PluginMethod
    public void readClipboard(PluginCall call) {
        JSObject ret = _readClipboard();
        call.resolve(ret);
    }

    @PluginMethod
    public void getFinishData(PluginCall call) {
        // Kept alive so dismiss, finish or forceDismiss can resolve it later with closedData;
        // nothing here resolves it.
        dismissCall = call;
        dismissCall.setKeepAlive(true);
    }

    // Always returns value and type, read from the first clip item only; with an empty clipboard
    // or on any exception they are an empty string and text/plain.
    public JSObject _readClipboard() {
        String value = "";
        String type = "text/plain";
        JSObject data = new JSObject();
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    ClipDescription description = clip.getDescription();

                    if (description != null && description.getMimeTypeCount() > 0) {
                        // The description's first MIME type replaces the text/plain default.
                        type = description.getMimeType(0);
                    }

                    if (item.getText() != null) {
                        value = item.getText().toString();
                    } else {
                        // Non-text items are coerced to text; while the type is still text/plain,
                        // a data URI supplies its own type, e.g. "data:image/png;base64,..."
                        // splits on ";" to "data:image/png", then on ":" to "image/png".
                        value = item.coerceToText(getContext()).toString();
                        if (type.equals("text/plain") && value.startsWith("data:")) {
                            String[] parts = value.split(";");
                            String[] typeParts = parts[0].split(":");
                            type = typeParts[1];
                        }
                    }
                }
            }

            data.put("value", value);
            data.put("type", type);
        } catch (Exception e) {
            data.put("value", "");
            data.put("type", "text/plain");
            e.printStackTrace();
        }
        return data;
    }

    // Recursively turns a JSON object into a Bundle for analytics; null or empty input yields an
    // empty Bundle.
    private static Bundle convertJsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();

        if (json == null || json.length() == 0) {
            return bundle;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = json.get(key);
                // JSON null comes back as JSONObject.NULL rather than Java null, matches none of
                // the branches below, and is left out as well.
                if (value == null) {
                    // ignore null values.
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof JSONObject) {
                    bundle.putBundle(key, convertJsonToBundle((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    // Arrays are typed by their first element: objects become a Bundle array,
                    // strings a String array, and Integer, Float or Double a float array; an empty
                    // array, or one starting with any other type, is skipped.
                    Object firstObject = array.length() == 0 ? null : array.get(0);
                    if (firstObject == null) {
                        continue;
                    } else if (firstObject instanceof JSONObject) {
                        Bundle[] bundles = new Bundle[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            bundles[i] = convertJsonToBundle(array.getJSONObject(i));
                        }
                        bundle.putParcelableArray(key, bundles);
                    } else if (firstObject instanceof String) {
                        String[] strings = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            strings[i] = array.getString(i);
                        }
                        bundle.putStringArray(key, strings);
                    } else if (
                        firstObject instanceof Integer || firstObject instanceof Float || firstObject instanceof Double
                    ) {
                        float[] floats = new float[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is narrowed to float, so [1, 2.5] becomes {1.0f, 2.5f};
                            // a later element of another type, as in [1, "a"], throws
                            // ClassCastException and the catch drops the whole key.
                            floats[i] = ((Number) array.get(i)).floatValue();
                        }
                        bundle.putFloatArray(key, floats);
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    // Setting an implementation on analyticsListener sends all of this plugin's events to it
    // instead of Firebase.
    public static interface AnalyticsListener {
        void logEvent(String eventName, Bundle params);
    }

    // The maps stored by these two setters are what getDeeplink and getMember return; passing null
    // makes them report null.
    public static void setDeeplink(Map deeplink) {
        CorePlugin.deeplink = deeplink;
    }

    public static void setMember(Map member) {
        CorePlugin.member = member;
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void setENVIRONMENT_PRODUCTION(boolean environment) {
        ENVIRONMENT_PRODUCTION = environment;
    }

    // The listener wins whenever one is set; only otherwise does trackEvent try Firebase,
    // initializing it lazily.
    private void callTracking(String eventName, Bundle params) {
        if (analyticsListener != null) {
            analyticsListener.logEvent(eventName, params);
        } else {
            trackEvent(getContext(), eventName, params);
        }
    }

    @Override
    public void handleOnStart() {}

    // Returns null before any load, when the bridge has no WebView, or when no plugin named Core
    // is registered.
    public static CorePlugin getCoreInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        }
        PluginHandle coreInstance = staticBridge.getPlugin("Core");
        if (coreInstance == null) {
            return null;
        }
        return (CorePlugin) coreInstance.getInstance();
    }

    public static interface CoreListener {
        boolean isInterceptedUrl(String link, WebView webView, Activity activity);
    }

    public static CoreListener coreListener;

    // Returns at once when both handles are cached; otherwise it looks up getInstance(Context) and
    // logEvent(String, Bundle) and invokes getInstance. Failures are logged, and since the
    // instance is assigned last, a failed attempt is retried on the next call.
    public static void initFirebaseAnalytics(Context context) {
        try {
            if (logEventMethod != null && analyticsInstance != null) {
                return;
            }
            Class<?>[] parameters;
            Method getInstanceMethod;
            parameters = new Class<?>[] { Context.class };
            getInstanceMethod = FirebaseAnalytics.class.getMethod("getInstance", parameters);

            parameters = new Class<?>[] { String.class, Bundle.class };
            logEventMethod = FirebaseAnalytics.class.getMethod("logEvent", parameters);
            analyticsInstance = getInstanceMethod.invoke(null, context);
        } catch (Exception e) {
            Log.e("CorePlugin", "initFirebaseAnalytics Error", e);
        }
    }

    // Runs for each event, retrying initialization until it succeeds; a failed init or invoke is
    // logged and never thrown to the caller.
    public static void trackEvent(Context context, String eventName, Bundle params) {
        initFirebaseAnalytics(context);
        if (logEventMethod == null || analyticsInstance == null) {
            Log.i("CorePlugin", "FirebaseAnalytics trackEvent failure");
            return;
        }
        try {
            logEventMethod.invoke(analyticsInstance, eventName, params);
            Log.i("CorePlugin", "trackEvent successful");
        } catch (Exception exception) {
            Log.e("CorePlugin", "FirebaseAnalytics trackEvent Error", exception);
        }
    }

}
