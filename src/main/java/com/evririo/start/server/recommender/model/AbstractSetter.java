package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every recommendation the configuration server sends. In JSON each setter carries a
 * "type" field naming its kind (the simple class name, e.g. "GeneralSetter"); any Gson instance
 * reads and writes an {@code AbstractSetter} through {@link Adapter}.
 */
@JsonAdapter(AbstractSetter.Adapter.class)
public abstract class AbstractSetter implements KeepClass {

    public static final String TYPE_FIELD = "type";

    @SerializedName("name")
    @DatabaseField(columnName = "name", id = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Picks the concrete setter class from the "type" field. Unknown types read as null, so
     * a set of recommendations just skips them.
     */
    public static class Adapter implements JsonDeserializer<AbstractSetter>, JsonSerializer<AbstractSetter> {
        private static final Map<String, Class<? extends AbstractSetter>> TYPES = new HashMap<>();

        static {
            register(GeneralSetter.class);
            register(OnOffApp.class);
            register(DrawerSetter.class);
            register(BannerSetter.class);
            register(ThemeSetter.class);
            register(ExternalPluginSetter.class);
        }

        private static void register(Class<? extends AbstractSetter> clazz) {
            TYPES.put(clazz.getSimpleName(), clazz);
        }

        @Override
        public AbstractSetter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!json.isJsonObject()) {
                throw new JsonParseException("setter is not an object: " + json);
            }
            final JsonElement type = json.getAsJsonObject().get(TYPE_FIELD);
            final Class<? extends AbstractSetter> clazz =
                    type == null || !type.isJsonPrimitive() ? null : TYPES.get(type.getAsString());
            if (clazz == null) {
                return null;
            }
            return context.deserialize(json, clazz);
        }

        @Override
        public JsonElement serialize(AbstractSetter src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonElement json = context.serialize(src, src.getClass());
            if (json.isJsonObject()) {
                ((JsonObject) json).addProperty(TYPE_FIELD, src.getClass().getSimpleName());
            }
            return json;
        }
    }
}
