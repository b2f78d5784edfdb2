package com.evririo.lockscreen.pushmessaging.segmentation;

import static org.junit.Assert.assertEquals;

import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentationMergerTest {

    private static SegmentationEntry stored(String json) {
        // Setters arrive as server JSON, as BaseSetter parses them.
        return SegmentationEntry.fromSetter(new Gson().fromJson(json, SegmentationSetter.class));
    }

    @Test
    public void storedTagsOverrideBuiltInOnesAndNewOnesAreAppended() {
        Iterator<SegmentationEntry> store = Arrays.asList(
                stored("{\"key\":\"app.user_group\",\"value\":\"beta\"}"),
                stored("{\"key\":\"campaign\",\"value\":\"spring\"}")).iterator();
        List<NameValuePair> tags = new ArrayList<>();
        tags.add(new KeyValueEntry("app.version", "1.0"));
        tags.add(new KeyValueEntry("app.user_group", "prod"));

        new SegmentationMerger(store).mergeInto(tags);

        assertEquals(3, tags.size());
        assertEquals("app.version", tags.get(0).getName());
        assertEquals("1.0", tags.get(0).getValue());
        assertEquals("app.user_group", tags.get(1).getName());
        assertEquals("beta", tags.get(1).getValue());
        assertEquals("campaign", tags.get(2).getName());
        assertEquals("spring", tags.get(2).getValue());
    }
}
