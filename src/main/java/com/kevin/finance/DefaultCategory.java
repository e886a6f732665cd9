/*
 * Immutable holder for one built-in category's name, index, parent index and type code, all set in
 * the constructor and only read afterwards.
 */
package com.kevin.finance;

class DefaultCategory {
	private String mName;
	private int mIndex;
	private int mParentIndex;
	private int mType;

	public DefaultCategory(String nm, int id, int pid, int type) {
		mName = nm;
		mIndex = id;
		mParentIndex = pid;
		mType = type;
	}

	public String getName() {
		return mName;
	}
	
	public int getIndex() {
		return mIndex;
	}
	public int getParentIndex() {
		return mParentIndex;
	}
	public int getType() {
		return mType;
	}
}
