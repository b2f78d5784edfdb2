package com.evririo.lockscreen.plugins.webview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserResultHandlerTest {

    @Test
    public void pickedFileReachesTheOlderSingleFileChooser() {
        final Uri picked = Uri.parse("content://files/1");
        final Intent data = new Intent().setData(picked);

        final List<Uri> single = new ArrayList<>();
        new FileChooserResultHandler(null, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                single.add(value);
            }
        }).onFileChooserResult(Activity.RESULT_OK, data);
        assertEquals(picked, single.get(0));

        new FileChooserResultHandler(null, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                single.add(value);
            }
        }).onFileChooserResult(Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled pick still ends the request", null, single.get(1));
    }
}
