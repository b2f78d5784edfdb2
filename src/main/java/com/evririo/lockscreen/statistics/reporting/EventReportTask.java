/*
 * Sends the stored event batch to the report URL in one POST and deletes those events only after
 * an HTTP 200. It runs as a Task, so any exception thrown here becomes the task's FAILED state and
 * stored exception, which SyncWorker reads after runSync.
 */
package com.evririo.lockscreen.statistics.reporting;

import android.text.TextUtils;
import android.util.Log;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.utils.IdentityManager;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public class EventReportTask extends Task<Boolean> {

	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

	private String url;

	private final StatisticsSync eventStore;

	@Override
	protected Boolean execute() throws Exception {
		return sendEvents();
	}

	public EventReportTask(String url, StatisticsSync eventStore) {
		this.url = url;
		this.eventStore = eventStore;
	}

	protected Boolean sendEvents() throws Exception {
		final EventCache.EventBatch eventToSend = eventStore.getStoredEvent();

		// A batch without events, or with no text, ends the task as a success without any request.
		if (eventToSend.getIds().length == 0 || TextUtils.isEmpty(eventToSend.getText())) {
			return true;
		}

		final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, eventToSend.getText());
		// Credentials come from the reporting settings and the user id from IdentityManager, each
		// read again for every request.
		final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("userId", IdentityManager.getInstance().getSuid())
                .addHeader("publisherId", Application.getInstance().getSettings().reporting.publisherId.get())
                .addHeader("publisherKey", Application.getInstance().getSettings().reporting.publisherKey.get())
				.addHeader("magazine_type", "start")
                .build();

		Log.i("StatisticsMz:Sync", "Sending report - " + Arrays.toString(eventToSend.getIds()));
		Log.i("StatisticsMz:Sync", describeRequest(request));

		// Executes on the calling thread and blocks until the response arrives; a network error
		// propagates as an IOException to Task.run.
		@SuppressWarnings("ConstantConditions") final Response response = FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(request));

		// Only exactly 200 counts as delivered; any other code, including other 2xx codes, keeps
		// the rows for a later sync.
		if (response.code() == HttpURLConnection.HTTP_OK) {
			response.body().close();
			Log.i("StatisticsMz:Sync", "Events sent succesfully, delete them from persistance");
			// Deletion follows success, so events are never dropped before the server has accepted
			// them.
			eventStore.deleteEvents(eventToSend);
		} else {
			Log.i("StatisticsMz:Sync", "Events wasnt sent, server returned code " + response.code());
			// The exception is built before the body is closed and then thrown; the status code it
			// carries is what getException later exposes.
			final HttpRetryException exception = new HttpRetryException("Response code from server was unsuccessful", response.code());
			response.body().close();
			throw exception;
		}

		return true;
	}

	public static String describeRequest(Request request) {

		String requestBodyText = null;

		try {
			// Writing the body into an okio Buffer reads it into memory for the log; a body
			// created from a string, as here, can be written again.
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			copy.body().writeTo(buffer);
			requestBodyText = buffer.readUtf8();
		} catch (final IOException e) {
			requestBodyText = "no body";
		}

		// only header names are logged, the values carry credentials
		return String.format("REQUEST: method=[%s], url=[%s], headers=[%s], body=[%s]", request.method(), request.url(), request.headers().names(), requestBodyText);
	}

}
