/*
 * Holds one theme option: a resource type fixed at construction, plus a mutable string value and
 * integer id, which stay null and 0 until set.
 */
package com.evririo.lockscreen.theme;

class ThemeOption{

	private ResourceType type;
	private String mValue;
	/**
	 * Stays 0 until setId is called.
	 */
	private int mID;

	public ThemeOption(ResourceType pType) {
		this.type = pType;
	}

	/**
	 * Chains to the single-argument constructor so the type is set in one place before the value
	 * is stored.
	 */
	public ThemeOption(ResourceType pType, String pValue) {
		this(pType);
		this.mValue = pValue;
	}

	public int getID() {
		return this.mID;
	}

	public void setId(int id) {
		this.mID = id;
	}

	public String getValue() {
		return this.mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

    public ResourceType getType() {
		return this.type;
	}

	public String toString() {
		return "ThemeOption: [id: " + mID + "], [type: " + type + "], [val: " + mValue + "]";
	}

}
