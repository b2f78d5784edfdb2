/*
 * Read access to items of one type, by String key or all at once, returned as DataCalls.
 */
package com.evririo.lockscreen.dataaccess.source;

import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;

import java.util.List;

public interface DataSource<T> {

    DataCall<T, DataAccessException> getByKey(String key);

    DataCall<List<T>, DataAccessException> getAll();

}
