/*
 * Replacement for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine), written for this
 * project from its callers only; it is not the library's code. The XY series of one chart, in
 * adding order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}
}
