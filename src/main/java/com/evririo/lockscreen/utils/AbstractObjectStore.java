/*
 * Base for String-keyed stores whose objects carry their own id: the IdExtractor maps each object
 * to its key, which putObject and removeObject forward to the subclass's put and remove.
 */
package com.evririo.lockscreen.utils;

import com.google.common.base.Preconditions;

public abstract class AbstractObjectStore<ObjectType> implements ObjectStore<ObjectType, String> {

    private static final ObjectFactory<Object, Object> NULL_FACTORY = new ObjectFactory<Object, Object>() {

        @Override
        public Object create(Object id) {
            return null;
        }
    };

    public static interface IdExtractor<T> {

        String extractId(T object);
    }

    private final IdExtractor<ObjectType> idExtractor;

    public AbstractObjectStore(IdExtractor<ObjectType> idExtractor) {
        // A null extractor fails here, not at the first putObject.
        this.idExtractor = Preconditions.checkNotNull(idExtractor);
    }

    public final void putObject(ObjectType object) throws DAOException {
        put(idExtractor.extractId(object), object);
    }

    public final void removeObject(ObjectType object) throws DAOException {
        remove(idExtractor.extractId(object));
    }

    protected IdExtractor<ObjectType> getIdExtractor() {
        return idExtractor;
    }

    @SuppressWarnings("unchecked")
    public static <ObjectType, IdType> ObjectFactory<ObjectType, IdType> nullFactory() {
        // Casting through the wildcard type lets one shared instance serve every type pair, which
        // works because create ignores its id and returns null.
        return (ObjectFactory<ObjectType, IdType>) (ObjectFactory<?, ?>) NULL_FACTORY;
    }
}
