/*
 * Replacement for org.achartengine.model.SeriesSelection (AChartEngine), written for this project
 * from its callers only; it is not the library's code. Which series and which point of it (for a
 * pie chart: which slice) lies under a touch.
 */
package org.achartengine.model;

public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;

	public SeriesSelection(int seriesIndex, int pointIndex) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}
}
