/*
 * Callback that receives the keys of removed segmentation tags.
 */
package com.evririo.lockscreen.pushmessaging.segmentation;

import android.support.annotation.Nullable;

import java.util.List;

public interface SegmentationListener {
	void onKeysRemoved(@Nullable List<String> removedKeys);
}
