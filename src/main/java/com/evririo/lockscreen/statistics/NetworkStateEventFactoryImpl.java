/*
 * Sends a network diagnostics event: each perform queues a task that snapshots the active network,
 * pings a configured address and reports both as JSON under category "diagnose" and event
 * "nw_inf". The public constructor pulls its collaborators from the context and application
 * singletons, while the package-level constructor receives them as arguments.
 */
package com.evririo.lockscreen.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.transport.Ping;
import com.google.common.base.Supplier;

class NetworkStateEventFactoryImpl implements Action {
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    private final ExecutorsController executorsController;
    private final Runnable reportTask;

    public NetworkStateEventFactoryImpl(final BannerStatsSink bannerStatsSink, final Context context) {
        this(bannerStatsSink,
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                ExecutorsController.INSTANCE,
                Application.getInstance().getSettings().networkSettings.pingAddress);
    }

    NetworkStateEventFactoryImpl(final BannerStatsSink bannerStatsSink,
                                 final ConnectivityManager connectivityManager,
                                 final ExecutorsController executorsController,
                                 final Supplier<String> addressForPing) {
        this.executorsController = executorsController;
        // Built once and reused, so every perform runs the same task; the ping address is read
        // from the supplier at run time, so a changed setting applies to the next report.
        this.reportTask = new Runnable() {
            @Override
            public void run() {
                // getActiveNetworkInfo returns null when no network is active; create maps that to
                // a report with null fields and roaming false.
                final NetworkInfoReport r = NetworkInfoReport.create(connectivityManager.getActiveNetworkInfo());
                final Ping p = Ping.ping(addressForPing.get());

                bannerStatsSink.trackBannerEvent("diagnose", "nw_inf", toJson(r), toJson(p), "", "", true, false);
            }
        };
    }

    private String toJson(Object o){
        return GSON.toJson(o);
    }

    @Override
    public void perform() {
        // Only queues the task; the network read and the ping happen when QUEUE_EXECUTOR runs it.
        executorsController.QUEUE_EXECUTOR.execute(reportTask);
    }

    /**
     * Gson skips null fields by default, so with no active network the JSON is just
     * {"roaming":false}.
     */
    private static class NetworkInfoReport implements KeepClass {
        public static NetworkInfoReport create(@Nullable NetworkInfo ni){
            return ni != null
                    ? new NetworkInfoReport(ni.getTypeName(), ni.getSubtypeName(), ni.isRoaming(), ni.getDetailedState())
                    : new NetworkInfoReport(null,null,false, null);
        }

        private final String type;
        private final String subtype;
        private final boolean roaming;
        private final NetworkInfo.DetailedState state;

        private NetworkInfoReport(String type, String subtype, boolean roaming,
                                  NetworkInfo.DetailedState state) {
            this.type = type;
            this.subtype = subtype;
            this.roaming = roaming;
            this.state = state;
        }
    }
}
