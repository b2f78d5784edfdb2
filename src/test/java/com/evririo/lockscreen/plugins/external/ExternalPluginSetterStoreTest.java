package com.evririo.lockscreen.plugins.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evririo.start.server.recommender.model.ExternalPluginSetter;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalPluginSetterStoreTest {

    @Test
    public void settersAreKeptByPackageAcrossRestarts() throws Exception {
        final ExternalPluginSetterStore store = new ExternalPluginSetterStore(RuntimeEnvironment.getApplication());
        assertTrue(store.getAll().isEmpty());

        final ExternalPluginSetter setter = new Gson().fromJson(
                "{\"name\": \"weather\", \"packageName\": \"com.example.weather\", \"enable\": true}",
                ExternalPluginSetter.class);
        store.put(setter.getPackageName(), setter);

        final ExternalPluginSetterStore reloaded = new ExternalPluginSetterStore(RuntimeEnvironment.getApplication());
        assertTrue(reloaded.contains("com.example.weather"));
        assertEquals("weather", reloaded.get("com.example.weather", null).getName());
    }
}
