/*
 * Implements the remote side of the gallery data source with a GalleryApi service that
 * NetworkFactory creates from a base URL. Each method builds a Retrofit Call and passes it to
 * CallAdapter together with ApiResponse's extractor. The result is a DataCall whose value is the
 * unwrapped payload.
 */
package com.evririo.lockscreen.plugins.startergallery.repository;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.dataaccess.calls.CallAdapter;
import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.source.DataSource;
import com.evririo.lockscreen.plugins.startergallery.model.ApiRequest;
import com.evririo.lockscreen.plugins.startergallery.model.ApiResponse;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.google.common.base.Preconditions;

import java.util.List;

import retrofit2.Call;

/**
 * Remote DataSource backed by GalleryApi. Every call unwraps the ApiResponse envelope, so a
 * response whose data is absent yields null.
 */
class RemoteGalleryDataSource implements DataSource<GalleryItem>{

    private final GalleryApi service;
    private final Context context;

    /**
     * Both arguments are checked so a missing one fails here with NullPointerException, not later
     * during a request.
     */
    private RemoteGalleryDataSource(GalleryApi service,
            Context context) {
        this.context = Preconditions.checkNotNull(context);
        this.service = Preconditions.checkNotNull(service);
    }

    public static @NonNull DataSource<GalleryItem> create(String baseUrl, Context context) {
        // The service instance belongs to this source and is reused for every call.
        GalleryApi service = NetworkFactory.createService(baseUrl, GalleryApi.class);
        return new RemoteGalleryDataSource(service, context);
    }

    @Override
    @WorkerThread
    public DataCall<List<GalleryItem>, DataAccessException> getAll() {
        Assert.assertNotReached();
        // ApiRequest.create is itself marked as worker-thread work, which carries over to this
        // method. It gathers identity and device fields on each call, so the request reflects
        // current values.
        Call<ApiResponse<List<GalleryItem>>> call = service.fetchAll(ApiRequest.create(context));
        return CallAdapter.adapt(call, ApiResponse.responseExtractor());
    }

    @Override
    public DataCall<GalleryItem, DataAccessException> getByKey(String id) {
        // Needs no form fields, because only the id travels in the URL path.
        Call<ApiResponse<GalleryItem>> call = service.getItemById(id);
        return CallAdapter.adapt(call, ApiResponse.responseExtractor());
    }

}
