package com.evririo.lockscreen.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.OnOffApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This build lists no modules: the manager loads none at start, adds no components, and leaves
 * every server setter to the app's own handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @Test
    public void withoutModulesEverySetterIsLeftToTheApp() {
        Application app = Application.getInstance();
        ModuleManager modules = app.getModuleManager();

        assertEquals(0, app.getResources().getStringArray(R.array.dynamic_app_modules).length);
        assertTrue(modules.getAllComponents().isEmpty());
        assertFalse(modules.handleCustomization(new OnOffApp()));
        assertFalse(modules.handleCustomization(new GeneralSetter("x", "UNKNOWN", "{}", true, true)));
    }
}
