/*
 * Holds a named entry with an id, a category number, a rate and that rate's id.
 */
package com.kevin.finance;

class StuffUnit {
	public StuffUnit(int inId, int inCategory, double inRate, int inRateId, String str) {
		
		mName=str;
		mId=inId;
		mCategory=inCategory;
		mRate=inRate;
		mRateId=inRateId;
	}
	public String mName;
	public int mId;
	public int mCategory;
	public double mRate;
	public int mRateId;
}
