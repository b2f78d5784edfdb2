/*
 * Handles PARTNER_ID setters: the parsed id must be non-empty, and it then becomes the
 * application's partner id through the app services.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.PartnerIdData;

class PartnerIdSetter extends BaseSetter<PartnerIdData> {
    public PartnerIdSetter() {
        super(PartnerIdData.class, "PARTNER_ID");
    }

    @Override
    protected void verifyData(@NonNull final PartnerIdData data, @NonNull final GeneralSetter setter) throws VerificationException {
        super.verifyData(data, setter);
        // Runs after the base check, so Verifiable data is verified first; a null or empty id
        // stops the setter before apply.
        if (TextUtils.isEmpty(data.getId())) {
            throw new VerificationException("empty id");
        }
    }

    @Override
    protected void apply(@NonNull final PartnerIdData data, @NonNull final GeneralSetter setter) {
        Application.getInstance().getAppServices().setPartnerId(data.getId());
    }
}
