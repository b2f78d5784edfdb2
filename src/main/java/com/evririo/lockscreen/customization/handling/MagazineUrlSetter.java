/*
 * Handles MAGAZINE_URL setters by having the parsed MagazineUrl save itself into preferences
 * through the stored context; the setter's enabled flag is ignored.
 */
package com.evririo.lockscreen.customization.handling;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.mznotifications.utils.MagazineUrl;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.concurrent.ExecutionException;

public class MagazineUrlSetter extends BaseSetter<MagazineUrl> {

    private Context mContext;

    public MagazineUrlSetter(Context context) {
        super(MagazineUrl.class, "MAGAZINE_URL");
        mContext = context;
    }

    @Override
    protected void apply(@NonNull final MagazineUrl magazineUrl, @NonNull GeneralSetter setter) throws ExecutionException {
        // Runs on the calling thread; no task is posted to the UI thread.
        magazineUrl.saveToPreferences(mContext);
    }

}
