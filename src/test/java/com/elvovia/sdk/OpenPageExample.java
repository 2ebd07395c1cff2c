package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the host app, which opens the container on the page given by -Durl=...,
 * then prints the URL the container loaded and the plugins its bridge registered.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPageExample {

    @Test
    public void openPage() throws Exception {
        HashMap<String, Object> member = new HashMap<>();
        member.put("name", "Example member");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebContainerActivity.class)
                .putExtra("url", System.getProperty("url", "https://example.com/"))
                .putExtra("member", member);
        WebContainerActivity activity = Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();

        Bridge bridge = activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Loaded URL: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
