/*
 * Reacts to failures of the configured server URL. Each failure is counted in BadUrlCounter unless
 * a revert succeeds. Once both the count and the time-period thresholds have passed, it reports to
 * analytics and verifies the default server URL from resources. If that URL verifies, it is
 * written as "server_url" into the active params and the counter is reset. The public constructor
 * builds its collaborators from app settings, while the package-private one takes them ready-made.
 */
package com.evririo.lockscreen.customization;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Objects;

import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class UrlRevertHandler implements UrlFailureHandler {
    private final static String TAG = UrlRevertHandler.class.getSimpleName();

    private final BadUrlCounter failureCounter;
    private final UrlVerifier2 verifier;
    private final GA analytics;
    private final PluginPreferences paramsProvider;
    private final Context mContext;

    public UrlRevertHandler(Context context) {
        // The period setting is in days and is converted to ms; for example, 3 days becomes
        // 259200000 ms.
        this(context, new BadUrlCounter(context, Application.getInstance().getSettings().customizationSettings.badUrlFailuresThreshold.get(), TimeUnit.MILLISECONDS.convert(Application.getInstance().getSettings().customizationSettings.badUrlPeriodDays.get(), TimeUnit.DAYS)), GA.getInstance(context), new UrlVerifier2(new UrlVerifier(), NetworkFactory.getHttpClient()), CustomizationManager.getInstance(context));
    }

    UrlRevertHandler(Context context, BadUrlCounter failuresCounter, GA analytics, UrlVerifier2 verifier, PluginPreferences paramsProvider) {
        mContext = context;
        this.failureCounter = failuresCounter;
        this.analytics = analytics;
        this.verifier = verifier;
        this.paramsProvider = paramsProvider;
    }


    @Override
    public boolean isResponseAccepted(Response response) {
        // Every response is accepted, whatever its status.
        return true;
    }

    @Override
    public boolean handleFailure(String url, Response response) {
        boolean isUrlUpdated = false;
        // Both thresholds must pass. With 5 failures and 2 days, a fifth failure only 1 day after
        // the first does not revert; it is just counted.
        if (failureCounter.isFailuresThresholdPassed() && failureCounter.isTimePeriodThresholdPassed()) {
            Logger.d(TAG, "handle() - threshold reached - reverting the url");
            if (url != null) {
                analytics.reportFailureThreshold(failureCounter.getConsecutiveFailures(), TimeUnit.DAYS.convert(failureCounter.getTimePeriodThreshold(), TimeUnit.MILLISECONDS), url);
                isUrlUpdated = revertUrl2(url);
                if (isUrlUpdated)
                    reset();
            } else {
                Logger.w(TAG, "handle() - can't get url to revert.");
            }
        }
        // A failure is recorded unless a revert succeeded. When the current URL is already the
        // default, the revert returns false, so the count keeps growing and every later call
        // reports the threshold again.
        if (!isUrlUpdated) {
            failureCounter.recordFailure();
        }
        return isUrlUpdated;
    }

    private boolean revertUrl2(@NonNull String currentUrl) {
        boolean isVerified = false;
        String defaultServerUrl = mContext.getString(R.string.config_customization_server_url_default_value);
        Logger.debugFormat(TAG, "revertUrl() - defaultUrl = %s, currentUrl = %s", defaultServerUrl, currentUrl);
        // No verification or change happens when the failing URL is already the default one.
        if (Objects.equal(defaultServerUrl, currentUrl)) {
            Logger.d(TAG, "revertUrl() - Current url is the default one. Not reverting...");
        } else {
            UrlVerifier2.VerificationResult verificationResult = verifier.verifyUrl(defaultServerUrl);
            if (verificationResult.isVerified()) {
                Logger.d(TAG, "default url was verified, reverting to it...");
                // putString writes to the active params without notifying observers or
                // broadcasting, so the new URL is read on the next getString.
                paramsProvider.putString("server_url", defaultServerUrl);
            } else {
                Logger.d(TAG, "default url was NOT verified. staying with the current one.");
                analytics.reportUrlVerifyFailed(GA.getRootCauseMessage(verificationResult.getError()), true, defaultServerUrl);
            }
            isVerified = verificationResult.isVerified();
        }
        return isVerified;
    }

    public void reset() {
        failureCounter.reset();
        Logger.d(TAG, "reset() - state reset");
    }
}
