/*
 * Checks LightCache reads. zxy.title is found in the language packages named by languageKey, where
 * the empty value in "en" is passed over for the one in "zh". A key found nowhere gives "" or the
 * given default, a plain key gives its value, and getLong of an unset key gives -1.
 */
package com.zxy.studentapp.business.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LightCacheTest {

    @Test
    public void languageKeysAreLookedUpInThePackagesInListOrder() {
        Context context = RuntimeEnvironment.getApplication();
        LightCache cache = LightCache.getInstance(context);
        cache.set("languageKey", "[\"en\",\"zh\"]");
        cache.set("en", "{\"zxy.title\":\"\"}");
        cache.set("zh", "{\"zxy.title\":\"Course\"}");
        cache.set("plain", "value");

        assertEquals("Course", cache.get("zxy.title"));
        assertEquals("", cache.get("zxy.missing"));
        assertEquals("fallback", cache.get("zxy.missing", "fallback"));
        assertEquals("value", cache.get("plain"));
        assertEquals(-1, cache.getLong("never-set"));
    }
}
