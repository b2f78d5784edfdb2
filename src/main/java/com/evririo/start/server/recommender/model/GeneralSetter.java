package com.evririo.start.server.recommender.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

/**
 * A setter whose payload is typed by {@link #getDataType()} and carried as JSON in
 * {@link #getData()}; the handler for the data type parses it. Stored (by name) as the originator
 * of dynamic drawer data.
 */
@DatabaseTable(tableName = "general_setter")
public class GeneralSetter extends AbstractSetter {

    @SerializedName("dataType")
    @DatabaseField(columnName = "data_type")
    private String dataType;

    /**
     * The payload as JSON text. The server may send it as an object or as a string holding JSON.
     */
    @SerializedName("data")
    @JsonAdapter(RawJsonAdapter.class)
    @DatabaseField(columnName = "data", dataType = DataType.LONG_STRING)
    private String data;

    @SerializedName("enable")
    @DatabaseField(columnName = "enable")
    private boolean enable;

    @SerializedName("visible")
    @DatabaseField(columnName = "visible")
    private boolean visible;

    public GeneralSetter() {
    }

    public GeneralSetter(String name, String dataType, String data, boolean enable, boolean visible) {
        this.name = name;
        this.dataType = dataType;
        this.data = data;
        this.enable = enable;
        this.visible = visible;
    }

    public String getDataType() {
        return dataType;
    }

    public String getData() {
        return data;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return "GeneralSetter{name='" + name + "', dataType='" + dataType + "', enable=" + enable
                + ", visible=" + visible + ", data=" + data + '}';
    }

    /**
     * Reads any JSON value into its JSON text (a string value as is), writes the text back as JSON.
     */
    static class RawJsonAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            try {
                out.jsonValue(JsonParser.parseString(value).toString());
            } catch (RuntimeException e) {
                out.value(value);
            }
        }

        @Override
        public String read(JsonReader in) throws IOException {
            final JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.STRING) {
                return in.nextString();
            }
            final JsonElement element = JsonParser.parseReader(in);
            return element.toString();
        }
    }
}
