/*
 * Checks AppRegion's region choice: which locale tags count as Simplified Chinese, that the first
 * region resolved is stored in preferences and kept after the device locale changes, that the
 * document-start script carries the stored region together with the current system locales, and
 * that a stored value such as "eu" is dropped and the region detected again.
 */
package com.belraria.noteey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppRegionTest {

    @Test
    public void simplifiedChineseTagsOnly() {
        // Accepted forms are the Hans script, the CN or SG region, or a bare "zh", with either '-'
        // or '_' as the separator.
        for (String tag : new String[] {"zh-Hans-CN", "zh-CN", "zh", "zh_SG"}) {
            assertTrue(tag, AppRegion.isSimplifiedChinese(tag));
        }
        // The region decides over the script: "zh-Hans-MO" is false while "zh-Hans-CN" is true.
        // Empty and null tags give false and do not throw.
        for (String tag : new String[] {"zh-TW", "zh-Hant-HK", "zh_HK", "zh-Hans-MO", "zh-MY", "zh-Latn", "en-US", "", null}) {
            assertFalse(tag, AppRegion.isSimplifiedChinese(tag));
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstRegionSticksAndGoesIntoTheScript() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("cn", AppRegion.resolveAndPersist(context));

        // From here the device reports en-US. Detection alone now gives "com", but
        // resolveAndPersist still returns the "cn" stored by the first call.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("com", AppRegion.detectRegion(context));
        assertEquals("cn", AppRegion.resolveAndPersist(context));
        String script = AppRegion.documentStartScript(context);
        assertTrue(script, script.contains("window.__NOTEEY_APP_REGION__='cn';"));
        // The locale list follows the current device locale, not the stored region.
        assertTrue(script, script.contains("window.__NOTEEY_SYSTEM_LOCALES__=[\"en-US\"];"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void unexpectedStoredValueIsDetectedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AppRegion.PREFS, Context.MODE_PRIVATE)
                .edit().putString(AppRegion.KEY_REGION, "eu").commit();
        // "eu" is not taken as a region, so detection runs again and the en-US device gives "com".
        assertEquals("com", AppRegion.resolveAndPersist(context));
    }
}
