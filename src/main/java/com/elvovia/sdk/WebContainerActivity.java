/*
 * Hosts a Capacitor bridge WebView that opens a web URL passed in the launching Intent, using
 * settings read from capacitor.config.json and plugins found in the assets or on the classpath,
 * with a custom WebViewClient that sends non-web schemes to other apps. onCreate tags the URL,
 * checks whether the intent is a redirect link, copies intent extras into CorePlugin static state
 * and the static link lists, builds the config and plugin list, then calls load() and replaces the
 * bridge's WebView client. The static previousIntent and previousInstanceState let a later launch
 * through a redirect link reuse the extras of the page opened before it. A second full-screen
 * WebView can be laid over the main one, and while it is open back presses are ignored until its
 * JavaScript interface, an error or an about:blank navigation sets shouldHandleBackPress again.
 * initLayout switches between the loading, error and WebView views as pages start, fail and
 * reload.
 */
package com.elvovia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elvovia.sdk.plugins.CorePlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSExport;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebContainerActivity extends BridgeActivity {

    public static final int REQUEST_CODE_OPEN_URL = 100001;
    /**
     * View ID given to the overlay WebView, so loadSecondBrowser can find a previous overlay and
     * destroy it before adding a new one.
     */
    private static final int SECOND_WEBVIEW_ID = 1000001;
    /**
     * Static, so it outlives this activity instance. onCreate overwrites both fields on every
     * creation, and getRedirectUrl reads the stored intent's url extra to get the host that
     * redirect links must match.
     */
    static Bundle previousInstanceState;
    static Intent previousIntent;
    /**
     * Substrings that make getRedirectUrl reject a link. The list is static and onCreate appends
     * the intent's excludedUniversalLinks to it, so entries from earlier launches in the same
     * process stay, duplicates included.
     */
    static List<String> excludedUniversalLinks = new ArrayList<String>() {{
        add("aigenshkfps=true");
        add("aigenshkfps/true");
    }};
    /**
     * Substrings looked for in the clipboard text by isExitUniversalLink. It starts empty, so no
     * clipboard read happens until an intent supplies entries through exitUniversalLinks.
     */
    static List<String> exitUniversalLinks = new ArrayList<String>() {{
    }};
    /**
     * Process-wide guard: once set, later calls to disableServiceWorker return at once and keep
     * the client that captured the first bridge.
     */
    private static boolean SW_DISABLED = false;
    private List<Class<? extends Plugin>> allPlugins;
    /**
     * Lets only the first main-frame load error trigger an automatic reload. Nothing shown resets
     * it, so every later error in this instance goes straight to the error view.
     */
    private boolean isFirstError = true;
    /**
     * Starts from CorePlugin.DEBUG but onCreate overwrites it with the intent's debug extra before
     * any page loads.
     */
    private boolean DEBUG = CorePlugin.DEBUG;
    private Map member;
    private Map deeplink;
    /**
     * Final page URL after addChannel and any redirect. It goes into the config's server.url and
     * is exported to the page as window.WEBVIEW_SERVER_URL.
     */
    private String url;
    private boolean navbar = false;
    private boolean ENVIRONMENT_PRODUCTION = true;

    private String[] shouldRedirectList = {
            "/scan?",
            "/qr?",
            "//scan",
            "/api/v1/pay",
            "/api/v1/wechat",
            "/api/v1/qfpaywechat",
    };

    /**
     * URL prefixes that BypassWebViewClient hands to another app with ACTION_VIEW instead of
     * loading them. onCreate appends the intent's externalProtocols and passes this same list
     * object to the client.
     */
    private List<String> externalProtocols = new ArrayList<String>() {{
        add("octopus://");
        add("alipay://");
        add("alipays://");
        add("alipayhk://");
        add("weixin://");
        add("tel:");
        add("mailto:");
        add("payme://");
        add("https://play.google.com");
        add("hsbcpaymepay://");
        add("mpay://");
    }};

    /**
     * False while the overlay WebView is open; onBackPressed then does nothing at all.
     */
    private boolean shouldHandleBackPress = true;
    /**
     * Last URL the overlay WebView was sent to, read one second later to detect an about:blank
     * navigation.
     */
    private String currentUrl = "";

    /*
     * Add the 'channel=app' parameter to the url if it is missing, then append a timestamp parameter
     */
    private void addChannel() {
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                String suffix = "";
                // The test accepts channel=app only as a query parameter that follows ? or &, so a
                // bare "channel=app" elsewhere in the URL does not count.
                if(!url.contains("&channel=app") && !url.contains("?channel=app")){
                    suffix = url.contains("?") ? "&" : "?";
                    this.getIntent().putExtra("url", url + suffix + "channel=app");
                }
                // The extra is read again because the channel step may have replaced it, and the
                // separator is worked out anew since that step may have added the first "?".
                url = this.getIntent().getStringExtra("url");
                suffix = url.contains("?") ? "&" : "?";
                // The timestamp is added on every call; onCreate calls this once per creation,
                // before the URL is read.
                this.getIntent().putExtra("url", url + suffix + "ts=" + System.currentTimeMillis());
            }
        }
    }

    /**
     * Each name is loaded by reflection and added only if no class with the same fully qualified
     * name is already in pluginList. A null array does nothing, and a missing class is logged and
     * skipped. A class that does not extend Plugin makes asSubclass throw ClassCastException,
     * which is not caught here.
     */
    private void addExtraPlugins(String[] extraClasspaths, List<Class<? extends Plugin>> pluginList) {
        if (extraClasspaths != null) {
            for (int i = 0; i < extraClasspaths.length; i++) {
                String clzName = extraClasspaths[i];
                try {
                    Class<? extends Plugin> clz = Class.forName(clzName).asSubclass(Plugin.class);
                    String pluginName = clz.getName();
                    Boolean isFound = false;
                    for (Class<? extends Plugin> installedPlugin : pluginList) {
                        if (installedPlugin.getName().equals(pluginName)) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        pluginList.add(clz);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Prints each argument on its own line, and only when DEBUG is true.
     */
    private void debug(Object... objs) {
        if (DEBUG == true) {
            for (Object val : objs) {
                System.out.println(val);
            }
        }
    }

    /**
     * URLDecoder also turns "+" into a space. An unsupported charset returns the input unchanged,
     * but a malformed percent sequence throws IllegalArgumentException, which this method does not
     * catch.
     */
    private String decodeURIComponent(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Installs a process-wide service worker client that passes every service worker request to
     * the bridge's local server; with no bridge the request goes to the network.
     */
    private static void disableServiceWorker(String url, Bridge bridge) {
        if (SW_DISABLED) {return;}
        ServiceWorkerController swController = ServiceWorkerController.getInstance();
        swController.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                if (bridge == null) {
                    return null;
                }
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });
        SW_DISABLED = true;
    }

    /**
     * Builds the script bundle the page needs to use the bridge. Its plugin section covers only
     * classes in allPlugins that the bridge actually registered, found through mapPlugin. Any
     * exception is logged and yields an empty string, so injectJs then evaluates nothing.
     */
    private String getJSInjectorString() {
        try {
            String globalJS = JSExport.getGlobalJS(this, config.isLoggingEnabled(), isDevMode());
            String bridgeJS = JSExport.getBridgeJS(this);
            Map<String, PluginHandle> plugins = new HashMap<>();
            mapPlugin(this.allPlugins, plugins);

            String pluginJS = JSExport.getPluginJS(plugins.values());
            String cordovaJS = JSExport.getCordovaJS(this);
            String cordovaPluginsJS = JSExport.getCordovaPluginJS(this);
            String cordovaPluginsFileJS = JSExport.getCordovaPluginsFileJS(this);
            // JSONObject.quote escapes the URL into a JavaScript string literal, so quotes or
            // backslashes in it cannot end the statement.
            String webViewServerUrl = "window.WEBVIEW_SERVER_URL = " + JSONObject.quote(url) + ";";
            // The sections are joined with blank lines in this fixed order, with the server URL
            // assignment placed before the bridge script.
            return globalJS + "\n\n" + webViewServerUrl + "\n\n" + bridgeJS + "\n\n" + pluginJS + "\n\n" + cordovaJS + "\n\n" + cordovaPluginsFileJS + "\n\n" + cordovaPluginsJS;
        } catch (Exception ex) {
            Logger.error("Unable to export Capacitor JS. App will not function!", ex);
        }
        return "";
    }


    /**
     * Takes the link from the intent's data or, when there is no intent data, from mFrom; the
     * WebViewClient passes its navigation URL that way. Returns null when there is nothing to
     * redirect to, when the link holds an excluded substring, on any exception, or when an intent
     * link points outside the current page's host.
     */
    private String getRedirectUrl(Intent fromIntent, String mFrom) {
        try {
            Uri data = fromIntent != null ? fromIntent.getData() : null;
            // With neither intent data nor a string there is no link to inspect.
            if (data == null && mFrom == null) {
                return null;
            }

            // An empty mFrom counts as absent. A null result then matches nothing below, so the
            // method returns null.
            String from = data != null ? data.toString() : (mFrom != null && !mFrom.isEmpty() ? mFrom : null);
            String universalLink = null;
            if (previousIntent != null) {
                Map member = (Map) previousIntent.getSerializableExtra("member");
                universalLink = member != null ? (String) member.get("universalLink") : null;
            }
            if (isExcludedUniversalLink(from)) {
                return null;
            }
            String redirectUrl = null;
            if (from != null && from.indexOf("redirect=") >= 0) {
                // Keeps the text after the first "redirect=" and up to any second one. If the
                // marker ends the string, split drops the empty tail, index 1 is out of range, and
                // the catch below returns null.
                redirectUrl = from.split("redirect=")[1];
            }
            if (from != null && from.indexOf("elvoviaRedirect/") >= 0) {
                // When both markers are present, this one wins because it runs second.
                redirectUrl = from.split("elvoviaRedirect/")[1];
            }
            if (redirectUrl != null) {
                redirectUrl = decodeURIComponent(redirectUrl);
                Log.i("Jason redirectUrl", redirectUrl);
            }
            if (redirectUrl != null && !redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
                redirectUrl = "https://" + redirectUrl;
            }
            // A link from outside redirects only within the host of the page the container was opened on
            String pageHost = previousIntent != null ? Uri.parse(previousIntent.getStringExtra("url")).getHost() : null;
            if (data != null && redirectUrl != null && (pageHost == null
                    || !redirectUrl.toLowerCase(Locale.ROOT).matches("https?://" + Pattern.quote(pageHost.toLowerCase(Locale.ROOT)) + "([/?#].*)?"))) {
                return null;
            }
            return redirectUrl;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Showing the error view always hides the WebView and the loading view. If R.id.info is
     * missing, the layout is inflated again before the visibilities are set. The bridge must
     * already exist, so this is only called after load().
     */
    private void initLayout(boolean showWebView, boolean showLoading, boolean showError) {
        if (showError) {
            showWebView = false;
            showLoading = false;
        }
        final View info = findViewById(R.id.info);
        if (info == null) {
            setContentView(R.layout.sdk_layout_main);
            View info2 = findViewById(R.id.info);
            if (info2 != null) {
                info2.setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            info.setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);
        }

        final View error = findViewById(R.id.error);
        if (error != null) {
            error.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
        }


        // Hidden views use INVISIBLE, not GONE, so the WebView keeps its size while the loading or
        // error view covers it.
        if (bridge.getWebView() != null) {
            bridge.getWebView().setVisibility(showWebView ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Wires the back and reload buttons of the error view; back finishes the activity rather than
     * going back in WebView history. It must run after load() because setTheme colours the bridge
     * WebView.
     */
    private void initView(Intent intent) {
        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                debug("Back Clicked");
                finish();
            }
        });
        Button reload = findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                debug("Reload Clicked");
                reload();
            }
        });
        setTheme(intent);
    }

    private boolean isDevMode() {
        // Returns true when the app is built debuggable; the result switches on the debug form of
        // Capacitor's global JS.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            return true;
        }
        return false;
    }

    /**
     * A null link is never excluded; otherwise any entry that is a substring of the link is
     * enough.
     */
    private boolean isExcludedUniversalLink(String link) {
        for (String excludedLink : excludedUniversalLinks) {
            if (link != null && link != "" && link.contains(excludedLink)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the clipboard through CorePlugin and, on the first exit substring found, calls
     * forceDismiss and returns true. It is skipped, with no clipboard read, when there is no
     * CorePlugin instance or no exit links. Callers ignore the return value.
     */
    private boolean isExitUniversalLink() {
        CorePlugin corePlugin = CorePlugin.getCoreInstance();
        if (corePlugin != null && exitUniversalLinks.size() != 0) {
            String clipboardText = corePlugin._readClipboard().getString("value");
            for (String exitLink : exitUniversalLinks) {
                if (clipboardText != null && clipboardText != "" && clipboardText.contains(exitLink)) {
                    corePlugin.forceDismiss();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        // The no-argument Handler uses the main looper here, and the 300 ms delay gives the window
        // time to get focus back, since recent Android versions only let the focused app read the
        // clipboard.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        checkFocusOnResume();
                    }
                },
                300);
    }

    /**
     * With focus the clipboard check runs at once. Without it, focus is requested and the check
     * waits for the first layout change that has focus. That listener then removes itself, but it
     * stays attached if focus never arrives, and each such resume adds another.
     */
    private void checkFocusOnResume() {
        View decorView = getWindow().getDecorView();
        if (decorView.hasFocus()) {
            isExitUniversalLink();
        } else {
            View rootView = getWindow().getDecorView();
            rootView.requestFocus();
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.hasFocus()) {
                        isExitUniversalLink();
                        v.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    /**
     * Can be called from any thread; the WebView is built on the main looper, so this returns
     * before the overlay exists and results come later through callback.
     */
    public void openSecondBrowser(String yuuLoginUrl, String jsObjectName, final SecondBrowserInterface callback) {
        try {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadSecondBrowser(callback, jsObjectName, yuuLoginUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSecondBrowser(final SecondBrowserInterface callback, String jsObjectName, String yuuLoginUrl) {
        // Any earlier overlay is removed and destroyed first, so at most one view with
        // SECOND_WEBVIEW_ID is in the layout.
        FrameLayout mainLayout = findViewById(R.id.elvovia_sdk_layout_main);
        WebView existingWebView = mainLayout.findViewById(SECOND_WEBVIEW_ID);
        if (existingWebView != null) {
            mainLayout.removeView(existingWebView);
            existingWebView.destroy();
        }

        final WebView secondWebView = new WebView(this);
        secondWebView.setId(SECOND_WEBVIEW_ID);
        WebSettings settings = secondWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Added last with MATCH_PARENT in both directions, so it covers the main bridge WebView
        // completely.
        mainLayout.addView(secondWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        secondWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // This variant of onReceivedError also fires for failed subresources, and any such
            // error removes and destroys the overlay without telling callback, while back handling
            // is switched on again.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                shouldHandleBackPress = true;
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each navigation records its URL and checks it one second later. The callback
                // fires only if the latest recorded URL is still about:blank, so a newer
                // navigation within that second suppresses it. The overlay is not removed here;
                // the callback receives it with empty strings and isBack true.
                Uri url = request.getUrl();
                currentUrl = url.toString();
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ("about:blank".equals(currentUrl)) {
                            shouldHandleBackPress = true;
                            String uid = "";
                            String deleteFlag = "";
                            String nick = "";
                            String token = "";
                            boolean isBack = true;
                            callback.secondBrowserInterfaceYuuLoginCallback(secondWebView, uid, deleteFlag, nick, token, isBack);
                        }
                    }
                }, 1000);
                // Returning false lets the overlay load every URL itself.
                return false;
            }
        });

        // Both names share callback, so page script may call either object. The second name is
        // only added when given.
        secondWebView.addJavascriptInterface(new SecondWebAppInterface(secondWebView, callback), "android");
        if (jsObjectName != null) {
            secondWebView.addJavascriptInterface(new SecondWebAppInterface(secondWebView, callback), jsObjectName);
        }
        // Set before loading so a back press during the overlay's first load is already ignored.
        this.shouldHandleBackPress = false;
        secondWebView.loadUrl(yuuLoginUrl);
    }

    /**
     * Returns the plugin classes listed in the app's assets, or null when PluginManager fails;
     * callers treat null as no plugins.
     */
    private List<Class<? extends Plugin>> loadPlugins() {
        final PluginManager pluginManager = new PluginManager(this.getAssets());
        try {
            return pluginManager.loadPluginClasses();
        } catch (PluginLoadException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void mapPlugin(List<Class<? extends Plugin>> allPlugins, Map<String, PluginHandle> plugins) {
        for (Class<? extends Plugin> plugin : allPlugins) {
            CapacitorPlugin capacitorPlugin = plugin.getAnnotation(CapacitorPlugin.class);
            String pluginName = "";
            if (capacitorPlugin == null) {
                NativePlugin legacyPlugin = plugin.getAnnotation(NativePlugin.class);
                if (legacyPlugin == null) {
                    Logger.error("Plugin doesn't have the @CapacitorPlugin annotation. Please add it");
                    continue;
                }
                pluginName = legacyPlugin.name();
            } else {
                pluginName = capacitorPlugin.name();
            }
            if (pluginName.equals("")) {
                pluginName = plugin.getSimpleName();
            }

            try {
                PluginHandle handle = this.bridge.getPlugin(pluginName);
                if (handle != null) {
                    plugins.put(pluginName, handle);
                }
            } catch (Exception ex) {
                Logger.error("NativePlugin " + plugin.getName() + " is invalid. Ensure the @CapacitorPlugin annotation exists on the plugin class and the class extends Plugin");
            }
        }
    }

    private JSONObject readConfig() {
        try {
            // Any failure reading or parsing the asset makes the method return null.
            String json = readString(this.getAssets().open("capacitor.config.json"));
            JSONObject config = new JSONObject(json);

            try {
                JSONObject plugins = config.optJSONObject("plugins");
                if (plugins != null) {
                    JSONObject splashScreen = plugins.optJSONObject("SplashScreen");
                    if (splashScreen != null) {
                        // Forces SplashScreen, when it has a config entry, to show for zero time
                        // and hide by itself, so no splash appears over the web page.
                        splashScreen.putOpt("launchShowDuration", 0);
                        splashScreen.putOpt("launchAutoHide", true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends "\n" after every line, the last one too, and closes the stream through
     * try-with-resources.
     */
    private static String readString(InputStream is) throws IOException {
        StringBuilder total;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            total = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        }

        return total.toString();
    }

    /**
     * Shows the loading view first; onPageStarted shows the WebView again when the reload begins.
     * Used by the reload button and the first load error.
     */
    private void reload() {
        initLayout(false, true, false);
        bridge.getWebView().reload();
    }

    /**
     * Only runs for a non-empty themeColor, which Color.parseColor must accept, e.g. "#FF6600" or
     * "#80FF6600"; anything else throws IllegalArgumentException.
     */
    private void setTheme(Intent intent) {
        String themeColor = intent.getStringExtra("themeColor");
        if (!TextUtils.isEmpty(themeColor)) {
            View info = findViewById(R.id.info);
            View error = findViewById(R.id.error);
            info.setBackgroundColor(Color.parseColor(themeColor));
            error.setBackgroundColor(Color.parseColor(themeColor));
            bridge.getWebView().setBackgroundColor(Color.parseColor(themeColor));
            getWindow().setStatusBarColor(Color.parseColor(themeColor));
        }
    }


    @Override
    public void load() {
        // Whatever bridgeBuilder held before this call is replaced by the plugins from the assets,
        // minus any class whose name ends in SplashScreenPlugin, and only then does super.load()
        // run.
        ArrayList<Class<? extends Plugin>> mPlugins = new ArrayList<Class<? extends Plugin>>();
        List<Class<? extends Plugin>> cplugins = this.loadPlugins();

        if (cplugins != null) {
            for (Class<? extends Plugin> plugin : cplugins) {
                if (plugin.getName().endsWith("SplashScreenPlugin")) continue;
                mPlugins.add(plugin);
            }
        }

        bridgeBuilder.setPlugins(mPlugins);
        super.load();
    }

    @Override
    public void onBackPressed() {
        // While the overlay is open the press is swallowed; otherwise the activity finishes after
        // the superclass handling when the main WebView has no history left.
        if (shouldHandleBackPress) {
            super.onBackPressed();
            boolean isCanGoBack = bridge.getWebView().canGoBack();
            System.out.println("WebContainerActivity onBackPressed can back:" + isCanGoBack);
            if (!isCanGoBack) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_layout_main);
        // Must run before the URL is read so the channel and ts tags end up in this.url.
        addChannel();
        Intent intent = getIntent();

        // Only the intent's data is checked here, so a launch without data never counts as a
        // redirect.
        String redirectUrl = getRedirectUrl(intent, null);

        // Reuse the previous intent and state when opened through a redirect link
        if (redirectUrl != null && !redirectUrl.equals("") && previousIntent != null) {
            previousIntent.putExtra("url", redirectUrl);
            intent = previousIntent;
            savedInstanceState = previousInstanceState;
        }
        // Stored on every creation, redirect or not, so the next redirect link reuses this
        // launch's extras.
        previousIntent = intent;
        previousInstanceState = savedInstanceState;

        this.url = intent.getStringExtra("url");
        this.navbar = intent.getBooleanExtra("navbar", false);
        this.member = (Map) intent.getSerializableExtra("member");
        this.deeplink = (Map) intent.getSerializableExtra("deeplink");
        // This local shadows the field of the same name and is only passed on to CorePlugin.
        boolean ENVIRONMENT_PRODUCTION = intent.getBooleanExtra("ENVIRONMENT_PRODUCTION", true);
        CorePlugin.setENVIRONMENT_PRODUCTION(ENVIRONMENT_PRODUCTION); // Default is true;
        boolean clearCache = intent.getBooleanExtra("clearCache", false);
        boolean debug = intent.getBooleanExtra("debug", false);
        CorePlugin.setDebug(debug);
        DEBUG = debug;

        // Unchecked casts: the extras must be Serializable lists of strings. Entries are appended,
        // so the built-in prefixes stay.
        List<String> _externalProtocols = (List<String>) intent.getSerializableExtra("externalProtocols");
        if (_externalProtocols != null) {
            for (String protocol : _externalProtocols) {
                this.externalProtocols.add(protocol);
            }
        }

        List<String> _excludedUniversalLinks = (List<String>) intent.getSerializableExtra("excludedUniversalLinks");
        if (_excludedUniversalLinks != null) {
            for (String link : _excludedUniversalLinks) {
                this.excludedUniversalLinks.add(link);
            }
        }

        List<String> _exitUniversalLinks = (List<String>) intent.getSerializableExtra("exitUniversalLinks");
        if (_exitUniversalLinks != null) {
            for (String link : _exitUniversalLinks) {
                this.exitUniversalLinks.add(link);
            }
        }

        // CorePlugin keeps its static member and deeplink when the extras are absent, so values
        // from an earlier launch remain.
        if (this.member != null) {
            CorePlugin.setMember(this.member);
        }

        if (this.deeplink != null) {
            CorePlugin.setDeeplink(this.deeplink);
        }

        System.out.println("OPEN URL:" + this.url);
        if (this.url == null) {
            // You must pass a web URL here
            System.err.println("CONFIG ERROR MISSING NATIVE URL");
        }
        if (this.member != null) {
            debug("member", this.member);
        }
        if (this.member != null) {
            debug("deeplink", this.deeplink);
        }

        JSONObject config = readConfig();
        debug("config", config);

        JSONObject serverConfig = config.optJSONObject("server");

        try {
            if (this.url != null) {
                // Replaces server.url so the bridge opens the intent's page rather than any URL in
                // the bundled config.
                serverConfig.putOpt("url", this.url);
            }
            // Capacitor's appendUserAgent adds this marker to the WebView user agent, which lets
            // pages tell they run inside this container.
            config.put("appendUserAgent", "ElvoviaSDK");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        CapConfig cconfig = new CapConfig(null, config);

        // This list drives the plugin JS in getJSInjectorString: the asset plugins minus
        // SplashScreenPlugin, then the optional classes and the intent's extraClasspaths, with
        // duplicate names dropped.
        allPlugins = new ArrayList<Class<? extends Plugin>>();

        List<Class<? extends Plugin>> cplugins = this.loadPlugins();

        if (cplugins != null) {
            for (Class<? extends Plugin> plugin : cplugins) {
                if (plugin.getName().endsWith("SplashScreenPlugin")) continue;
                allPlugins.add(plugin);
            }
        }

        // Register the optional native plugins that are present on the classpath
        addExtraPlugins(new String[]{
                "com.elvovia.googlepay.GooglePayPlugin",
                "com.elvovia.octopus.OctopusPlugin",
                "com.elvovia.wechatpay.WechatPayPlugin",
                "com.elvovia.sdk.wechathk.WechatHKPlugin",
                "com.elvovia.alipay.AliPayPlugin",
                "com.elvovia.alipayhk.AliPayhkPlugin",
                "com.elvovia.payme.PaymePlugin",
                "com.elvovia.sdk.alipay.AlipayPlugin",
                "com.elvovia.sdk.wechat.WechatPlugin",
                "com.elvovia.sdk.utils.ElvoviaUtilsPlugin",
                "com.elvovia.sdk.preferences.ElvoviaPreferencesPlugin",
                "com.elvovia.sdk.adyen.payments.ElvoviaAdyenPaymentsPlugin",
        }, allPlugins);
        // The host app can add plugin classes by name through the extraClasspaths string-array
        // extra.
        addExtraPlugins(intent.getStringArrayExtra("extraClasspaths"), allPlugins);

        debug("App plugins:" + allPlugins);

        bridgeBuilder.setPlugins(new ArrayList<Class<? extends Plugin>>());
        this.initialPlugins = allPlugins;
        this.config = cconfig;
        bridgeBuilder.setInstanceState(savedInstanceState);

        // load() overrides the builder's plugin list with the asset plugins before building the
        // bridge; this.bridge is only usable from here on.
        this.load();


        bridgeBuilder.setPlugins(allPlugins);




        // Replaces the client the bridge installed, so URL routing, layout switching and script
        // injection happen in BypassWebViewClient.
        BypassWebViewClient webViewClient = new BypassWebViewClient(this.bridge);
        // Must be set before any navigation, since shouldOverrideUrl starts other activities
        // through it.
        webViewClient.activity = this;
        webViewClient.externalProtocols = externalProtocols;
        this.bridge.getWebView().setWebViewClient(webViewClient);

        // WebView.setWebContentsDebuggingEnabled is a static, process-wide switch, so the last
        // creation decides it for every WebView in the app.
        if (DEBUG == true) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Wide viewport plus overview mode fits pages to the screen width, and text zoom 100
        // ignores the system font scale.
        this.bridge.getWebView().getSettings().setUseWideViewPort(true);
        this.bridge.getWebView().getSettings().setLoadWithOverviewMode(true);
        this.bridge.getWebView().getSettings().setTextZoom(100);

        // Lets http subresources load inside https pages.
        this.bridge.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Passing true also deletes the WebView's disk cache files, not only memory.
        if (clearCache) {
            this.bridge.getWebView().clearCache(true);
        }
        initView(intent);
        // The loading view stays until onPageStarted shows the WebView.
        initLayout(false, true, false);
    }


    @Override
    public void onNewIntent(Intent fromIntent) {
        super.onNewIntent(fromIntent);

        // A reused activity only reacts to redirect links that pass the host check against the
        // stored intent; other intents are ignored, and getIntent() keeps the old one.
        String redirectUrl = getRedirectUrl(fromIntent, null);
        if (redirectUrl != null && this.bridge != null && this.bridge.getWebView() != null) {
            // when url state change
            initLayout(false, true, false);
            this.bridge.getWebView().loadUrl(redirectUrl);
        }
    }


    public class SecondWebAppInterface {
        private SecondBrowserInterface callback;
        private View targetView;

        public SecondWebAppInterface(View val, SecondBrowserInterface callback) {
            this.callback = callback;
            this.targetView = val;
        }

        @JavascriptInterface
        public void customHandler(String method, String data) {
            shouldHandleBackPress = true;
            runOnUiThread(() -> callback.customHandler(targetView, method, data));
        }

        @JavascriptInterface
        public void yuuLoginHandler(String uid, String deleteFlag, String nick, String token) {
            shouldHandleBackPress = true;
            runOnUiThread(() -> callback.secondBrowserInterfaceYuuLoginCallback(targetView, uid, deleteFlag, nick, token, false));
        }
    }

    /**
     * Routes main-WebView navigations: special schemes and listed prefixes go to other apps,
     * CorePlugin's listener may take a URL, and links marked alwayscheck may redirect. It also
     * re-injects the bridge script and updates the layout on page events.
     */
    public class BypassWebViewClient extends BridgeWebViewClient {
        public Activity activity;
        List<String> externalProtocols;
        private String TAG = "BypassWebViewClient";

        public BypassWebViewClient(Bridge bridge) {
            super(bridge);
        }

        private String decodeURIComponent(String url) {
            try {
                return URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return url;
            }
        }

        /**
         * Always evaluates in the main bridge WebView, whatever view raised the event; the result
         * is discarded.
         */
        private void injectJs(String js) {
            WebContainerActivity.this.bridge.getWebView().evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }

        /**
         * Plain prefix match, so an https entry in the list also sends links with that prefix out
         * of the WebView.
         */
        public boolean loopExternalProtocols(String url) {
            if (externalProtocols != null) {
                for (String protocol : externalProtocols) {
                    if (url != null && url != "" && url.startsWith(protocol)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only logs; the loading view was already hidden when the page started.
            debug("onPageFinished", url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs on every navigation, so the bridge and plugin scripts are injected again for
            // each new page.
            debug("onPageStarted", url);
            super.onPageStarted(view, url, favicon);
            initLayout(true, false, false);
            injectJs(getJSInjectorString());
        }

        /**
         * This deprecated variant reports main-frame errors only. Example: the first failure
         * reloads with the loading view; a second shows the error view with the back and reload
         * buttons.
         */
        @Override
        public void onReceivedError(WebView view, int errorCodeInt, String description, String failingUrl) {
            debug("onReceivedErrorOld", errorCodeInt, description, failingUrl);
            System.out.println("onReceivedErrorOld:" + description + failingUrl);
            if (isFirstError) {
                isFirstError = false;
                reload();
            } else {
                initLayout(false, true, true);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null sends every request to the network, including those the bridge's
            // local server would otherwise answer.
            return null;

        }

        /**
         * Returns true when the URL was handled outside the WebView or replaced by a redirect.
         * When no app can handle an intent, the error is logged and false lets the WebView try to
         * load the URL.
         */
        public boolean shouldOverrideUrl(WebView view, String targetUrl) {
            if (targetUrl.startsWith("tel:")) {
                try {
                    Intent telIntent = new Intent(Intent.ACTION_DIAL);
                    telIntent.setData(Uri.parse(targetUrl));
                    activity.startActivity(telIntent);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    Log.e(TAG, "Error dialing " + targetUrl + ": " + e.toString());
                }
                return false;
            } else if (targetUrl.startsWith("geo:") || targetUrl.startsWith("mailto:") || targetUrl.startsWith("market:") || loopExternalProtocols(targetUrl)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(targetUrl));
                    activity.startActivity(intent);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    Log.e(TAG, "Error with " + targetUrl + ": " + e.toString());
                }
                return false;
            } else if (targetUrl.startsWith("sms:")) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // Get address
                    String address = null;
                    // Example: "sms:12345?body=Hi" gives address "12345" and sms_body "Hi";
                    // "sms:12345" gives address "12345" and no body. A body is only taken when it
                    // is the first query parameter.
                    int parmIndex = targetUrl.indexOf('?');
                    if (parmIndex == -1) {
                        address = targetUrl.substring(4);
                    } else {
                        address = targetUrl.substring(4, parmIndex);
                        // If body, then set sms body
                        Uri uri = Uri.parse(targetUrl);
                        String query = uri.getQuery();
                        if (query != null && query.startsWith("body=")) {
                            sendIntent.putExtra("sms_body", query.substring(5));
                        }
                    }
                    sendIntent.setData(Uri.parse("sms:" + address));
                    sendIntent.putExtra("address", address);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    activity.startActivity(sendIntent);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    Log.e(TAG, "Error sending sms " + targetUrl + ":" + e.toString());
                }
                return false;
            } else {
                CorePlugin.CoreListener listener = CorePlugin.coreListener;
                // The host app's listener sees every remaining URL first and wins when it returns
                // true.
                if (listener != null && listener.isInterceptedUrl(targetUrl, view, activity)) {
                    return true;
                } else {
                    // The decoded URL is searched for the alwayscheck marker in both forms.
                    // getRedirectUrl gets the raw URL with no intent, so the excluded list applies
                    // but the host check does not.
                    String targetUrlDecoded = decodeURIComponent(targetUrl);
                    if (targetUrlDecoded.contains("alwayscheck=true") || targetUrlDecoded.contains("alwayscheck/true")) {
                        String urlEvent = getRedirectUrl(null, targetUrl);
                        if (urlEvent != null) {
                            initLayout(false, true, false);
                            // The redirect target loads in the same WebView behind the loading
                            // view.
                            view.loadUrl(urlEvent);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            debug("shouldOverrideUrlLoading", request.getUrl());
            return shouldOverrideUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            debug("shouldOverrideUrlLoading", url);
            return shouldOverrideUrl(view, url);
        }

    }

    /**
     * Implemented by the caller of openSecondBrowser. customHandler passes a method name and data
     * from the overlay's script. The login callback gets page values with isBack false, or empty
     * strings with isBack true after the overlay goes to about:blank.
     */
    public interface SecondBrowserInterface {
        void customHandler(View webView, String method, String data);

        void secondBrowserInterfaceYuuLoginCallback(View webView, String uid, String deleteFlag, String nick, String token, boolean isBack);
    }
}
