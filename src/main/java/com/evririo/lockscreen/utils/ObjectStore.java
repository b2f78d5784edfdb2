package com.evririo.lockscreen.utils;

import java.util.Collection;

/**
 * Objects are kept by id, and every operation may fail with DAOException. AbstractObjectStore
 * fixes the id type to String and derives ids from the objects.
 */
public interface ObjectStore<ObjectType, IdType> {

    /**
     * get() calls this only for an id not found in the store. It may return null, and get() then
     * returns null too.
     */
    public interface ObjectFactory<ObjectType, IdType> {
        ObjectType create(IdType id);
    }

    /**
     * Retrieves an object from the store using an id.
     * If the object is not found is created using the passed factory or {@code null} if the
     * factory returns {@code null}
     *
     * @param id the id of the object to retrieve
     * @param objectFactory {@link ObjectFactory} that creates the object if
     * it's not found in the store
     * @return the corresponding object in the store, created object or {@code null}
     * @throws DAOException if the {@link ObjectStore} has an issue retrieving the id
     */
    ObjectType get(IdType id, ObjectFactory<ObjectType, IdType> objectFactory) throws DAOException;

    /**
     * Stores the object with the given id
     * @param id the id of the object to store
     * @param object the object to store
     * @throws DAOException if there is an issue storing the object
     */
    void put(IdType id, ObjectType object) throws DAOException;

    /**
     * Retrieves all objects in the store
     *
     * @return the collection of all the objects in the store
     * @throws DAOException if there is an issue retrieving the objects
     */
    Collection<ObjectType> getAll() throws DAOException;

    /**
     * Removes the object with the given id
     *
     * @param id the id of the object to be removed
     * @throws DAOException if there is an issue removing the object
     */
    void remove(IdType id) throws DAOException;

    /**
     * Checks to see if an object with the corresponding id is in the store
     *
     * @param id the id to search for in the store
     * @return {@code true} if an object with the corresponding id is in the store
     * @throws DAOException if there is an issue checking for the object
     */
    boolean contains(IdType id) throws DAOException;
}
