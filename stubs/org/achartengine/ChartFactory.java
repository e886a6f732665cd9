/*
 * Replacement for org.achartengine.ChartFactory (AChartEngine), written for this project from its
 * callers only; it is not the library's code. Builds the chart views: each series of an XY chart
 * is drawn as bars or as a line, a category series as a pie.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Arrays;

public class ChartFactory {
	private static String[] allOf(String type, XYMultipleSeriesDataset dataset) {
		String[] types = new String[dataset.getSeriesCount()];
		Arrays.fill(types, type);
		return types;
	}

	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return new GraphicalView(context, dataset, renderer, allOf(BarChart.TYPE, dataset),
				type == BarChart.Type.STACKED);
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, allOf(LineChart.TYPE, dataset), false);
	}

	/** types holds one chart type name (BarChart.TYPE or LineChart.TYPE) per series; bars at one x overlap. */
	public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types) {
		return new GraphicalView(context, dataset, renderer, types, true);
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries dataset,
			DefaultRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
