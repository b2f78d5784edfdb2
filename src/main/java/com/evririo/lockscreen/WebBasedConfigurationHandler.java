/*
 * Applies configuration sent through service start intents. Each intent's data URI holds
 * URL-encoded JSON that is decoded into a set of AbstractSetter objects and applied through
 * CustomizationConnector. Every onStartCommand queues its intent and processes one queued entry,
 * parsing on the calling thread and applying on QUEUE_EXECUTOR.
 */
package com.evririo.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.api.RecommenderResponse;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WebBasedConfigurationHandler extends Service {

    /**
     * Static, so queued intents are shared across service instances within the process.
     */
    private static ConcurrentLinkedQueue<Intent> pendingIntents = new ConcurrentLinkedQueue<Intent>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null rejects bind requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // A null intent is not queued, but one queued entry is still processed.
            pendingIntents.add(intent);
        }
        processNextIntent();

        return super.onStartCommand(intent, flags, startId);
    }

    private void processNextIntent() {
        if (pendingIntents != null) {
            Intent intentToProcess = pendingIntents.poll();
            // Polled entries without data are discarded without being applied.
            if (intentToProcess != null && intentToProcess.getData() != null) {
                final Set<AbstractSetter> setters = stringToSetters(intentToProcess.getData().toString());
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        CustomizationConnector.getInstance(Application.getInstance()).applySetters(setters, false);
                        // The service stops only when the queue is empty after this apply; with
                        // entries still queued, no stop is requested here.
                        if (pendingIntents.size() == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }
    }

    /**
     * Set of settings in Json format encoded with {@link java.net.URLEncoder}
     *
     * @param jsonList Set of settings in Json format
     * @return list of setters
     */
    private Set<AbstractSetter> stringToSetters(String jsonList){

        Set<AbstractSetter> setters = new HashSet<>();
        try {
            // Decoding turns escapes such as %7B and %22 back into { and " before Gson parses the
            // text.
            String decodedJson = URLDecoder.decode(jsonList, "UTF-8");
            GsonStore store = GsonStore.getInstance();
            RecommenderResponse recommenderResponse = store.fromJson(decodedJson, RecommenderResponse.class);
            // On any failure the empty set created above is returned after an error toast, so
            // applySetters then gets nothing to apply.
            setters = recommenderResponse.getRecommendations();
        } catch (UnsupportedEncodingException e) {
            Logger.e(WebBasedConfigurationHandler.class.getSimpleName(), "stringToSetters", e);
            Toast.makeText(getApplication(), getResources().getString(R.string.web_based_configuration_error), Toast.LENGTH_SHORT).show();
        } catch (JsonSyntaxException e) {
            Logger.e(WebBasedConfigurationHandler.class.getSimpleName(), "stringToSetters", e);
            Toast.makeText(getApplication(), getResources().getString(R.string.web_based_configuration_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.e(WebBasedConfigurationHandler.class.getSimpleName(), "stringToSetters", e);
            Toast.makeText(getApplication(), getResources().getString(R.string.web_based_configuration_error), Toast.LENGTH_SHORT).show();
        }finally {
            // Runs on success and on failure, so every parse issues a stop request.
            stopSelf();
        }
        return setters;
    }

}
