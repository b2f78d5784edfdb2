package com.evririo.lockscreen.plugins.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.start.server.recommender.model.DrawerSetter;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerSetterDaoTest {

    private static DrawerSetter setter(String name, String icon) {
        return new Gson().fromJson("{\"name\": \"" + name + "\", \"enable\": true, \"sliderIconCollapsed\": \""
                + icon + "\", \"sliderIconExpanded\": \"" + icon + "\"}", DrawerSetter.class);
    }

    private static DrawerSetterDao newDao() {
        final Context context = RuntimeEnvironment.getApplication();
        return new DrawerSetterDao(context, DrawerSetterDao.NAME_KEY_FUNCTION, "drawerSetters");
    }

    @Test
    public void storedSettersAreFoundByNameAfterARestart() throws Exception {
        final DrawerSetterDao dao = newDao();
        dao.putObject(setter("news", "http://a"));
        dao.putObject(setter("news", "http://b"));
        dao.putObject(setter("sport", "http://c"));
        dao.removeObject(setter("sport", "http://c"));

        final DrawerSetterDao reloaded = newDao();
        assertTrue(reloaded.contains("news"));
        assertFalse(reloaded.contains("sport"));
        assertEquals("http://b", reloaded.get("news", null).getSliderIconCollapsed());
        assertNull(reloaded.get("sport", AbstractObjectStore.<DrawerSetter, String>nullFactory()));
    }
}
