package com.evririo.lockscreen.persistency;

import com.evririo.start.server.recommender.api.RecommenderResponse;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Stores a {@link RecommenderResponse} field as its JSON text.
 */
public class RecommenderResponsePersister extends StringType {

    private static final RecommenderResponsePersister SINGLETON = new RecommenderResponsePersister();

    private RecommenderResponsePersister() {
        super(SqlType.LONG_STRING, new Class<?>[]{RecommenderResponse.class});
    }

    /**
     * Called by ORMLite through reflection.
     */
    public static RecommenderResponsePersister getSingleton() {
        return SINGLETON;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return javaObject == null ? null : GsonStore.getGson().toJson(javaObject);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return sqlArg == null ? null : GsonStore.getGson().fromJson((String) sqlArg, RecommenderResponse.class);
    }
}
