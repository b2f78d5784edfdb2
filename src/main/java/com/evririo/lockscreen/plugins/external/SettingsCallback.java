package com.evririo.lockscreen.plugins.external;

import android.os.Bundle;

/**
 * Receives the description (title, icons, template...) an external plugin app sends.
 */
public interface SettingsCallback {

    void settingsReceived(Bundle settings);
}
