package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebContainerActivityTest {

    static WebContainerActivity open(String url) {
        HashMap<String, Object> member = new HashMap<>();
        member.put("name", "Alice");
        HashMap<String, Object> deeplink = new HashMap<>();
        deeplink.put("page", "offers");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebContainerActivity.class)
                .putExtra("url", url)
                .putExtra("member", member)
                .putExtra("deeplink", deeplink);
        return Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();
    }

    static String loadedUrl(WebContainerActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void opensThePageWithCoreWhileTheLoadingViewShows() {
        WebContainerActivity activity = open("https://shop.example.com/home?lang=en");

        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://shop\\.example\\.com/home\\?lang=en&channel=app&ts=\\d+"));
        assertNotNull(activity.getBridge().getPlugin("Core"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void addsTheChannelOnlyWhenItIsMissing() {
        WebContainerActivity activity = open("https://shop.example.com/home?channel=app");

        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://shop\\.example\\.com/home\\?channel=app&ts=\\d+"));
    }
}
