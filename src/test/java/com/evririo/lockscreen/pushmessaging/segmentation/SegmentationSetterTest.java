package com.evririo.lockscreen.pushmessaging.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.handling.SetterHandler;
import com.evririo.lockscreen.customization.handling.SetterRegistry;
import com.evririo.lockscreen.pushmessaging.PushMessagingFactory;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.pushmessaging.PushProviderTest;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 and J6: SEGMENTATION_PARAMETER setters from the server, and the push tags they change. */
@RunWith(RobolectricTestRunner.class)
public class SegmentationSetterTest {

    private static final String ACTION_TAGS_CHANGED = "com.evririo.lockscreen.go.customization.ACTION_TAGS_CHANGED";

    private final Application app = Application.getInstance();

    private static GeneralSetter setter(boolean enable) {
        return new GeneralSetter("campaign", "SEGMENTATION_PARAMETER",
                "{\"key\":\"campaign\",\"value\":\"spring\"}", enable, true);
    }

    private void apply(GeneralSetter setter) throws Exception {
        SetterHandler handler = SetterRegistry.create(app).findHandler(setter);
        handler.apply(setter);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> storedKeys() {
        List<NameValuePair> tags = new ArrayList<>();
        new SegmentationManager(app).createSegmentationMerger().mergeInto(tags);
        List<String> keys = new ArrayList<>();
        for (NameValuePair tag : tags) {
            keys.add(tag.getName());
        }
        return keys;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void anEnabledSetterStoresTheTagAndADisabledOneDeletesItAndNamesItAsRemoved() throws Exception {
        apply(setter(true));
        assertEquals(Collections.singletonList("campaign"), storedKeys());
        assertEquals(ACTION_TAGS_CHANGED, lastBroadcast().getAction());
        assertTrue(SegmentationManager.getRemovedKeys(lastBroadcast()).isEmpty());

        apply(setter(false));
        assertTrue(storedKeys().isEmpty());
        assertEquals(ACTION_TAGS_CHANGED, lastBroadcast().getAction());
        assertEquals(Collections.singletonList("campaign"), SegmentationManager.getRemovedKeys(lastBroadcast()));
    }

    @Test
    public void aRemovedTagLeavesOneSignalFiveSecondsAfterTheChange() throws Exception {
        apply(setter(true));
        app.getSettings().flags.oneSignalEnabled.set(true);
        PushProvider provider = PushMessagingFactory.createPushProvider(app);
        provider.onAppCreate(app);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> tags = PushProviderTest.oneSignalTags();
        for (int i = 0; i < 100 && !tags.containsKey("campaign"); i++) {
            Thread.sleep(50);
        }
        assertEquals("stored tags are uploaded with the app's", "spring", tags.get("campaign"));

        long changed = System.nanoTime();
        apply(setter(false));
        for (int i = 0; i < 200 && tags.containsKey("campaign"); i++) {
            Thread.sleep(50);
        }
        long waitedMs = (System.nanoTime() - changed) / 1_000_000;
        assertFalse("the removed tag is deleted", tags.containsKey("campaign"));
        assertTrue("after the 5 s debounce, not " + waitedMs + " ms", waitedMs >= 4900);
        assertTrue("the other tags are sent again", tags.containsKey("app.version"));
    }
}
