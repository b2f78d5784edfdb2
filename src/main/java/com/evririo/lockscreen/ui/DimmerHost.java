/*
 * Activity that calls the inherited resumeDimmer with true after resuming and with false after
 * pausing, and hands out the inherited dimmer through getDimmer.
 */
package com.evririo.lockscreen.ui;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.ui.utils.ScreenDimmer;

public class DimmerHost extends BaseActivity2 {
    
    @Override
    public void onResume() {
        super.onResume();
        resumeDimmer(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        resumeDimmer(false);
    }
    
    public ScreenDimmer getDimmer() {
        return dimmer;
    }

}
