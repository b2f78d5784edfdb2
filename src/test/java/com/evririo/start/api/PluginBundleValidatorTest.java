package com.evririo.start.api;

import android.content.ComponentName;
import android.os.Bundle;

import java.io.InvalidObjectException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginBundleValidatorTest {

    private static Bundle info(ComponentName component, String title) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("componentName", component);
        bundle.putString("title1", title);
        return bundle;
    }

    @Test
    public void aNamedComponentPasses() throws InvalidObjectException {
        PluginBundleValidator.validate(info(new ComponentName("com.example", "com.example.Service"), "Example"));
    }

    @Test(expected = InvalidObjectException.class)
    public void aBundleWithoutComponentFails() throws InvalidObjectException {
        PluginBundleValidator.validate(info(null, "Example"));
    }

    @Test(expected = InvalidObjectException.class)
    public void aBundleWithoutTitleFails() throws InvalidObjectException {
        PluginBundleValidator.validate(info(new ComponentName("com.example", "com.example.Service"), ""));
    }
}
