/*
 * Keeps two strings, a partner id and a preload partner, read from a small XML file in the app's
 * private files directory, with preference values used as the fallback. The constructor submits
 * one lookup task per key to a shared executor, and both tasks read through one shared supplier.
 * The getters block on those futures the first time they are called and then cache the results in
 * volatile fields. setPartnerId overrides the cached id, updates its preference and schedules a
 * rewrite. Whenever a key is missing from the file, or the id changes, saveAsync rewrites the file
 * with both current values.
 */
package com.evririo.lockscreen.appservices;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.util.Xml;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.Resource;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PartnerStore implements AppLifecycleListener {

    private static final String TAG = PartnerStore.class.getSimpleName();
    /**
     * All lookup and save tasks run here; loadPartnerData and savePartnerData assert a worker
     * thread, so they must never be called from the UI thread.
     */
    private static final ExecutorService executor = ExecutorsController.INSTANCE.QUEUE_EXECUTOR;
    /**
     * Only its name is used: the file lives in the app's files directory (getFileStreamPath).
     */
    private static final File dataFile = new File("data2.xml");

    private final Context context;

    /**
     * A null value means not resolved yet; the getters fill these in from the futures, and
     * setPartnerId fills in the id.
     */
    private volatile String partnerId = null;
    private volatile String preloadPartner = null;

    private final Future<String> partnerIdFuture;
    private final Resource<String> partnerIdSetter;
    private final Future<String> preloadPartnerFuture;

    /**
     * True while a save task is writing the file. A save that finds it set returns without
     * writing, so an overlapping request is dropped rather than queued.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    PartnerStore(final Application application) {
        context = application;

        // Each call parses the file for both tags, so whichever lookup runs gets the complete map;
        // both lookups are handed this one supplier instance.
        final Supplier<Map<String, String>> supplier = SingleUseSupplier.of(new Supplier<Map<String, String>>() {
            @Override
            public Map<String, String> get() {
                return loadPartnerData(application, Arrays.asList("partnerId", "preloadPartner"), dataFile);
            }
        });

        final CacheManager cacheManager = application.getSettings();
        this.partnerIdSetter = cacheManager.iconCache.partnerIdPref;
        // The id preference is kept as a field because setPartnerId also writes through it; the
        // preload preference is only ever read as a fallback.
        this.partnerIdFuture = fetchPartnerAsync("partnerId", supplier, this.partnerIdSetter);
        this.preloadPartnerFuture = fetchPartnerAsync("preloadPartner", supplier, cacheManager.iconCache.preloadPartnerPref);
    }

    /**
     * Reads the value from the XML file first; if it is missing there, the fallback is used
     * and the file gets rewritten.
     */
    private Future<String> fetchPartnerAsync(final String key, final Supplier<Map<String, String>> supplier, final Supplier<String> fallback) {
        return executor.submit(new Callable<String>() {
            @Override
            public String call() {
                String value = supplier.get().get(key);
                String source;
                if (value != null) {
                    source = "file";
                } else {
                    // The save is scheduled before the fallback is read. The save task itself
                    // waits in the getters for both futures, so it writes the fallback values.
                    // Example: with no file, loadPartnerData returns an empty map, both keys take
                    // this branch, and each one schedules a save.
                    saveAsync();
                    value = fallback.get();
                    source = "non-file";
                }
                Logger.logFormat(TAG, "getAsync: xmlTag=%s value=[%s] source=%s", key, value, source);
                return value;
            }
        });
    }

    /**
     * Blocks on the future only while nothing is cached. On any failure or interrupt it returns
     * the literal "error", which is not cached, so a later call asks the future again.
     */
    public String getPartnerId() {
        final Span span = Span.getNullSpan();
        String value = partnerId;
        if (value == null) {
            try {
                value = partnerIdFuture.get();
                // Pairs with the synchronized setPartnerId: if a value was set while this thread
                // waited on the future, that newer value is kept and returned instead of the
                // loaded one.
                synchronized (this) {
                    if (partnerId == null) {
                        partnerId = value;
                    } else {
                        value = partnerId;
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, "getPartnerId", e);
                return "error";
            }
        }
        span.done();
        return value;
    }

    /**
     * Needs no lock because nothing else writes preloadPartner; concurrent first callers would
     * only store the same future result.
     */
    public String getPreloadPartner() {
        final Span span = Span.getNullSpan();
        String value = preloadPartner;
        if (value == null) {
            try {
                value = preloadPartnerFuture.get();
                preloadPartner = value;
            } catch (Exception e) {
                Logger.w(TAG, "getPreloadPartner", e);
                return "error";
            }
        }
        span.done();
        return value;
    }

    /**
     * Updates the cache, then the preference, then schedules the file rewrite, all under the same
     * lock that getPartnerId uses.
     */
    public synchronized void setPartnerId(String value) {
        partnerId = value;
        partnerIdSetter.set(value);
        saveAsync();
    }

    private void saveAsync() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Both getters block until their lookups finish, so a save scheduled from inside
                // one lookup task also waits for the other lookup.
                final String partnerId = getPartnerId();
                final String preloadPartner = getPreloadPartner();
                // Ensures only one writer at a time; values read here by a save that loses the
                // race are discarded.
                if (saving.compareAndSet(false, true)) {
                    try {
                        savePartnerData(context, ImmutableMap.of("partnerId", partnerId, "preloadPartner", preloadPartner));
                    } finally {
                        saving.set(false);
                    }
                }
            }
        });
    }

    /**
     * Returns an empty map when the file doesn't exist; otherwise it returns every listed tag
     * found, and a repeated tag keeps its last value. A parse error is logged, and the entries
     * read before it are still returned.
     */
    private static Map<String, String> loadPartnerData(final Context context, final List<String> tags, final File file) {
        Assert.assertWorkerThread();
        final Span span = Span.getNullSpan();
        if (!context.getFileStreamPath(file.getName()).exists()) {
            return Collections.emptyMap();
        }
        final Map<String, String> data = new HashMap<>(tags.size());
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            final ContextWrapper cw = new ContextWrapper(context);
            fis = cw.openFileInput(file.getName());
            isr = new InputStreamReader(fis);
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(isr);
            int eventType = xpp.getEventType();
            int loops = 0;
            // The cap of 1000 parser events bounds the work on a malformed or oversized file; tags
            // after that point are ignored.
            while (eventType != XmlPullParser.END_DOCUMENT && loops < 1000) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String tag = xpp.getName();
                    if (tags.contains(tag)) {
                        // nextText returns the element's text and moves the parser to its end tag,
                        // so next() continues after the element.
                        final String value = xpp.nextText();
                        data.put(tag, value);
                    }
                }
                eventType = xpp.next();
                loops++;
            }
        } catch (Exception ex) {
            Logger.i(TAG, "readFromXmlFile", ex);
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // do nothing
            }

        }
        span.done();
        return data;
    }

    /**
     * Returns false without touching the file when data is empty. The XML is built in memory and
     * written to the file only in the finally block, so the try's return true takes effect after
     * that write.
     */
    private static boolean savePartnerData(final Context context, final Map<String, String> data) {
        Assert.assertWorkerThread();
        final Span span = Span.getNullSpan();
        if (data.isEmpty()) {
            return false;
        }
        final StringWriter writer = new StringWriter();
        FileOutputStream fos = null;
        final XmlSerializer serializer = Xml.newSerializer();
        // The old file is removed before it is reopened for writing.
        if (context.getFileStreamPath(dataFile.getName()).exists()) {
            context.getFileStreamPath(dataFile.getName()).delete();
        }
        try {
            fos = context.openFileOutput(dataFile.getName(), Context.MODE_PRIVATE);
            serializer.setOutput(writer);
            // The standalone flag is true. Each map entry becomes a top-level element whose text
            // is the value, with no wrapping root element.
            serializer.startDocument("UTF-8", true);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                final String tag = entry.getKey();
                final String value = entry.getValue();
                serializer.startTag(null, tag);
                serializer.text(value);
                serializer.endTag(null, tag);
            }
            return true;
        } catch (Exception ex) {
            Logger.i(TAG, "writeToXmlFile", ex);
        } finally {
            try {
                if (serializer != null) {
                    serializer.endDocument();
                    serializer.flush();
                }
                if (fos != null) {
                    String dataString = writer.toString();
                    // getBytes encodes with the platform default charset.
                    fos.write(dataString.getBytes());
                    fos.flush();
                }
            } catch (IOException e) {
                Logger.i(TAG, "writeToXmlFile", e);
                // After a failed write the partial file is deleted, so the next load finds no file
                // and uses the fallbacks.
                context.getFileStreamPath(dataFile.getName()).delete();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    // do nothing
                }
            }
            span.done();
        }
        return false;
    }

    @Override
    public void onAppCreate(@NonNull final Application application) {
    }
}
