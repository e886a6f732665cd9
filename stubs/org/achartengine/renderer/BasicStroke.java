/*
 * Replacement for org.achartengine.renderer.BasicStroke (AChartEngine), written for this project
 * from its callers only; it is not the library's code. A line style given as dash intervals.
 */
package org.achartengine.renderer;

public class BasicStroke {
	public static final BasicStroke DASHED = new BasicStroke(new float[] { 10, 10 });

	private final float[] mIntervals;

	private BasicStroke(float[] intervals) {
		mIntervals = intervals;
	}

	/** Lengths of the drawn and skipped stretches, in pixels. */
	public float[] getIntervals() {
		return mIntervals;
	}
}
