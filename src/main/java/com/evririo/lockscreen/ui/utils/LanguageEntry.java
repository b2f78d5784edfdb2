/*
 * Pairs a language's position in a resource array with its value; toString gives "index-value",
 * such as "3-fr".
 */
package com.evririo.lockscreen.ui.utils;

class LanguageEntry {

	private int index;
	private String value;

	public LanguageEntry(int index, String value) {
		super();
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return new StringBuffer().append(index).append("-").append(value)
				.toString();
	}

}
