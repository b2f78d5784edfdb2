package com.evririo.lockscreen.statistics.reporting;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncWorker implements Handler.Callback {

	private AtomicBoolean busy = new AtomicBoolean(false);

	/**
	 * Handler(this) binds to the looper of the thread that constructs this worker, so message 1 is
	 * handled on that thread.
	 */
	private Handler mHandler = new Handler(this);
	private StatisticsSync eventStore;
	private String url;
	private final ConnectivityStateReceiver connectivity;

	public SyncWorker() {
		this.eventStore = StatisticsSync.getInstance();
		this.url = Application.getInstance().getSettings().reporting.reportUrl.get();
		this.connectivity = ConnectivityStateReceiver.getInstance();
	}

	/**
	 * Every Exception is absorbed here, so message 1 is sent and the busy flag is cleared after a
	 * failed sync too.
	 */
	public void runSync() {
		Log.i("StatisticsMz:Sync", "ReportingSyncWorker: Sync started");

		try {
			syncEvents();
			Log.i("StatisticsMz:Sync", "ReportingSyncWorker: Sync was successful");
		} catch (NoInternetException ignore) {
			// this is normal situation, app is being offline for some time
		} catch (Exception ex) {
			// other failures are ignored as well
		}

		// operation completed, mark the worker as not busy
		mHandler.obtainMessage(1).sendToTarget();
	}

	private void syncEvents() throws Exception {
		// Offline is reported as NoInternetException before any event is read or sent.
		if (!connectivity.isDataAllowed()) {
			Log.i("StatisticsMz:Sync", "ReportingSyncWorker: No internet connection, task is not even started");
			throw new NoInternetException("ReportingSyncWorker: No internet connection.");
		}

		final Task eventsTask = new EventReportTask(url, eventStore);
		eventsTask.runSync();// event report sending task should be executing in current(!) thread

		// Connectivity is checked again after a failure so that loss of connection during the send
		// is treated as offline, not as an unexpected error.
		if (eventsTask.getState() == Task.State.FAILED) {
			if (!connectivity.isDataAllowed()) {
				// this is normal situation, app is being offline for some time
				Log.i("StatisticsMz:Sync", "ReportingSyncWorker: Task was failed because connection was lost");
				throw new NoInternetException("ReportingSyncWorker: No internet connection.");
			} else {
				Log.i("StatisticsMz:Sync", "ReportingSyncWorker: Task was failed because of unexpected problem");
				// Rethrows the Exception stored by the task's run.
				throw eventsTask.getException();
			}
		}
	}

	public void setBusy(boolean isBusy) {
		busy.set(isBusy);
	}

	public boolean isBusy() {
		return busy.get();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 is the only one sent here, from runSync once a sync ends.
		if (msg.what == 1) {
			setBusy(false);
			Log.i("StatisticsMz:Sync", "ReportingSyncWorker: marked as not busy");
		} else {//unknown message
			return false;
		}
		return true;
	}

}
