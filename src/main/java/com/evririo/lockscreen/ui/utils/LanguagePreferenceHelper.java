/*
 * Reorders a ListPreference's entry values so they line up with its entries sorted alphabetically.
 */
package com.evririo.lockscreen.ui.utils;

import android.preference.ListPreference;
import android.view.Window;

import com.evririo.lockscreen.utils.Logger;

import java.util.Arrays;

public class LanguagePreferenceHelper extends ScreenDimmer {

	private final static String TAG = LanguagePreferenceHelper.class
			.getSimpleName();

	public LanguagePreferenceHelper(Window window) {
		super(window);
	}

	/**
	 * Align the order of entries and entryValues in the given preference,
	 * so it will be sorted alphabetically
	 */
	public void alignEntryValues(ListPreference langugePref) {
		CharSequence[] originalEntryValues = langugePref.getEntryValues();
		CharSequence[] originalEntries = langugePref.getEntries();
		// This copy keeps the entries in their original order, so each entry's old position can
		// still be found after originalEntries is sorted in place.
		CharSequence[] sortedEntryValues = Arrays.copyOf(originalEntries,
				originalEntries.length);
		Arrays.sort(originalEntries);
		CharSequence[] alignEntryValues = new CharSequence[originalEntryValues.length];
		int index = 0;
		for (CharSequence entry : originalEntries) {
			int originalIndex = 0;
			// Each sorted entry takes the value from its old position: entries [French, English]
			// with values [fr, en] sort to [English, French] and values [en, fr]. A null or
			// unmatched entry falls back to position 0; duplicates take the first match.
			for (int i = 0; i < sortedEntryValues.length; i++) {
				if (entry != null && entry.equals(sortedEntryValues[i])) {
					originalIndex = i;
					Logger.d(TAG, "originalEntry index = " + i);
					break;
				}
			}

			Logger.d(TAG, "entry = " + entry + "set " + index + " to: "
					+ originalEntryValues[originalIndex]);
			alignEntryValues[index++] = originalEntryValues[originalIndex];
		}

		langugePref.setEntryValues(alignEntryValues);
	}

}
