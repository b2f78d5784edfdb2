/*
 * A DataSource that can also write, with one writer for a single item and one for a whole list.
 */
package com.evririo.lockscreen.dataaccess.source;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.ResultWriter;

import java.util.List;

public interface StoreSource<T> extends DataSource<T> {

    @NonNull
    public ResultWriter<T, DataAccessException> getWriter();

    @NonNull
    public ResultWriter<List<T>, DataAccessException> getListWriter();

}
