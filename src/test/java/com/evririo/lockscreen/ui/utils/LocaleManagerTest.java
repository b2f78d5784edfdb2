package com.evririo.lockscreen.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import com.evririo.lockscreen.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The language the user picks in the settings becomes the app's language: its resources, the
 * default locale and the report of the change.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void chosenLanguageBecomesTheAppLanguage() {
        final Locale before = Locale.getDefault();

        LocaleManager.setLanguage("de");

        assertEquals(Locale.GERMAN, appLocale());
        assertEquals(Locale.GERMAN, Locale.getDefault());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA")) {
            reported |= item.msg.contains("Change Language::" + before.getLanguage());
        }
        assertTrue(reported);
    }

    @Test
    public void countryVariantsKeepTheirCountry() {
        LocaleManager.setLanguage("en_IN");
        assertEquals(new Locale("en", "IN"), appLocale());

        LocaleManager.setLanguage("en_GB");
        assertEquals(Locale.UK, appLocale());

        LocaleManager.setLanguage("pt_BR");
        assertEquals(new Locale("pt", "BR"), appLocale());
    }

    @Test
    public void localizedContextKeepsTheCountry() {
        final Context localized = LocaleManager.createLocalizedContext(Application.getInstance(), "pt_BR");
        assertEquals(new Locale("pt", "BR"), localized.getResources().getConfiguration().getLocales().get(0));
    }

    private static Locale appLocale() {
        final Configuration configuration = Application.getInstance().getResources().getConfiguration();
        return configuration.getLocales().get(0);
    }
}
