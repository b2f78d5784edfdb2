package com.evririo.start.server.recommender.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.DrawerSetter;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommenderResponseTest {

    private static final String RESPONSE = "{\"environment\": {\"envrefresh\": \"12\"},"
            + " \"recommendations\": ["
            + "  {\"type\": \"GeneralSetter\", \"name\": \"ab\", \"dataType\": \"AB_TESTING\", \"enable\": true,"
            + "   \"data\": {\"key\": \"k\", \"value\": \"v\"}},"
            + "  {\"type\": \"GeneralSetter\", \"name\": \"partner\", \"dataType\": \"PARTNER_ID\","
            + "   \"data\": \"{\\\"id\\\": \\\"p1\\\"}\"},"
            + "  {\"type\": \"DrawerSetter\", \"name\": \"news\", \"enable\": true, \"probability\": 100,"
            + "   \"sliderIconCollapsed\": \"http://c\", \"sliderIconExpanded\": \"http://e\"},"
            + "  {\"type\": \"ThemeSetter\", \"name\": \"com.evririo.lockscreen.server.snow\", \"themeVersion\": 3},"
            + "  {\"type\": \"SomethingNew\", \"name\": \"x\"}"
            + "]}";

    @Test
    public void setterKindsAreReadFromTheirType() {
        final RecommenderResponse response = new Gson().fromJson(RESPONSE, RecommenderResponse.class);

        assertEquals("12", response.getEnvironment().get("envrefresh"));
        final Map<String, AbstractSetter> byName = new HashMap<>();
        for (AbstractSetter setter : response.getRecommendations()) {
            byName.put(setter.getName(), setter);
        }
        // the setter of an unknown type is left out
        assertEquals(4, byName.size());
        assertTrue(byName.get("news") instanceof DrawerSetter);
        assertEquals("http://e", ((DrawerSetter) byName.get("news")).getSliderIconExpanded());
        assertEquals(100, ((DrawerSetter) byName.get("news")).getProbability().intValue());
        assertEquals(3, ((ThemeSetter) byName.get("com.evririo.lockscreen.server.snow")).getThemeVersion());

        // data comes as JSON text whether the server sends an object or a string
        final GeneralSetter ab = (GeneralSetter) byName.get("ab");
        assertTrue(ab.isEnable());
        assertEquals(JsonParser.parseString("{\"key\":\"k\",\"value\":\"v\"}"), JsonParser.parseString(ab.getData()));
        assertEquals("{\"id\": \"p1\"}", ((GeneralSetter) byName.get("partner")).getData());
    }

    @Test
    public void aResponseWithoutEnvironmentHasNone() {
        final RecommenderResponse response = new Gson().fromJson("{\"recommendations\": []}", RecommenderResponse.class);
        assertNull(response.getEnvironment());
        assertTrue(response.getRecommendations().isEmpty());
    }
}
