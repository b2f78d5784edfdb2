/*
 * Exposes an ORMLite DAO keyed by String as a StoreSource: reads run on the queue executor and
 * report through callbacks, while writes are synchronous ResultWriters. The single writer inserts
 * or updates one row, and the list writer makes the table match the given list. Every SQLException
 * is rewrapped as DataAccessException, so callers deal with one failure type.
 */
package com.evririo.lockscreen.dataaccess.source;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.evririo.lockscreen.dataaccess.calls.ResultWriter;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Preconditions;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DaoSource<DataType> implements StoreSource<DataType> {

    private static final String TAG = DaoSource.class.getSimpleName();

    private final Dao<DataType, String> dao;

    /**
     * Both writers are created once in the constructor, and the same instances are returned on
     * every get call.
     */
    private final ResultWriter<DataType, DataAccessException> singleWriter;
    private final ResultWriter<List<DataType>, DataAccessException> listWriter;

    public DaoSource(final Dao<DataType, String> dao) {
        this.dao = dao;
        singleWriter = new ResultWriter<DataType, DataAccessException>() {
            @Override
            public void put(final DataType writtenObject) throws DataAccessException {
                try {
                    // createOrUpdate inserts the row when its id is absent and updates it
                    // otherwise.
                    DaoSource.this.dao.createOrUpdate(writtenObject);
                } catch (SQLException e) {
                    throw DataAccessException.from(e);
                }
            }
        };

        listWriter = new ResultWriter<List<DataType>, DataAccessException>() {
            @Override
            public void put(final List<DataType> writtenObject) throws DataAccessException {
                try {
                    // The query result is copied into an ArrayList so removeAll can modify it
                    // without touching the list the DAO returned.
                    final List<DataType> storedObjects = new ArrayList<>(dao.queryForAll());
                    // removeAll matches by equals, so the rows left are the stored ones missing
                    // from the new list. For example, stored A, B, C and written B, D deletes A
                    // and C, then does createOrUpdate on B and D. An empty list deletes every
                    // stored row.
                    storedObjects.removeAll(writtenObject);
                    dao.delete(storedObjects);
                    for (final DataType object : writtenObject) {
                        DaoSource.this.dao.createOrUpdate(object);
                    }//foreach
                } catch (SQLException e) {
                    throw DataAccessException.from(e);
                }
            }
        };
    }

    @Override
    public ResultWriter<DataType, DataAccessException> getWriter() {
        return singleWriter;
    }

    @NonNull
    @Override
    public ResultWriter<List<DataType>, DataAccessException> getListWriter() {
        return listWriter;
    }

    @Override
    public DataCall<List<DataType>, DataAccessException> getAll() {

        return new DataCall<List<DataType>, DataAccessException>() {
            @Override
            public void subscribe(
                    final OperationCallback<List<DataType>, DataAccessException> callback) {
                Preconditions.checkNotNull(callback);

                // The query runs on the queue executor, and both success and failure are posted to
                // the UI thread.
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<DataType> result = queryAll();
                            ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result);
                                }
                            });
                        } catch (final DataAccessException exception) {
                            ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(exception);
                                }
                            });
                        }
                    }
                });
            }

            private List<DataType> queryAll() throws DataAccessException {
                try {
                    return dao.queryForAll();
                } catch (SQLException ex) {
                    // Failures are logged here before being rethrown; the subscribe runnable turns
                    // them into onFailure.
                    Logger.logException(TAG, ex);
                    throw DataAccessException.from(ex);
                }
            }
        };
    }

    /**
     * Unlike getAll, results and failures are delivered through runOnNonUiThread rather than
     * runOnUiThread, and the callback is not null-checked here.
     */
    @Override
    public DataCall<DataType, DataAccessException> getByKey(final String key) {

        return new DataCall<DataType, DataAccessException>() {

            @Override
            public void subscribe(final OperationCallback<DataType, DataAccessException> callback) {
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // queryForId yields null when no row has the key, so onSuccess may
                            // receive null.
                            final DataType data = queryByIdSync(key);
                            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(data);
                                }
                            });

                        } catch (final DataAccessException e) {
                            Logger.w(TAG, e);
                            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(e);
                                }
                            });
                        }//catch
                    }
                });
            }
        };
    }

    /**
     * Blocking lookup by primary key, called only from the executor runnable in getByKey.
     */
    private DataType queryByIdSync (final String id) throws DataAccessException {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw DataAccessException.from(e);
        }
    }

}
