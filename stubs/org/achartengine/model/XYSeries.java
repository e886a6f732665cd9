/*
 * Replacement for org.achartengine.model.XYSeries (AChartEngine), written for this project from
 * its callers only; it is not the library's code. A titled list of (x, y) points in adding order,
 * tied to one Y scale (0 unless given).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String mTitle;
	private final int mScaleNumber;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		this(title, 0);
	}

	public XYSeries(String title, int scaleNumber) {
		mTitle = title;
		mScaleNumber = scaleNumber;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getScaleNumber() {
		return mScaleNumber;
	}

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}

	// An empty series gives +MAX_VALUE as minimum and -MAX_VALUE as maximum.
	private double extreme(int coord, int sign) {
		double r = -sign * Double.MAX_VALUE;
		for (double[] p : mPoints)
			if (sign * p[coord] > sign * r)
				r = p[coord];
		return r;
	}

	public double getMinX() {
		return extreme(0, -1);
	}

	public double getMaxX() {
		return extreme(0, 1);
	}

	public double getMinY() {
		return extreme(1, -1);
	}

	public double getMaxY() {
		return extreme(1, 1);
	}
}
