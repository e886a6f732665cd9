/*
 * Shows one saved report as a line, bar, pie or list view, drawn with AChartEngine from register
 * rows read through FinanceDatabase URIs. The report row at mReportIndex supplies the report kind
 * from w1, the chart kind, the currency and the date range. updateResultCursor turns the report's
 * filter rows into a where clause and queries the register into mResultCursor. redrawChart then
 * hands control to a ReportDraw subclass, which calls a build*DataSet method and the shared
 * renderer builders. Spinners, chart buttons and the date selector change the shared state and
 * call updateResultCursor, and onPause writes a changed range back to the report row.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The inner ReportDraw classes read mResultCursor, mStartTime, mEndTime and mCurrencyIndex
 * directly from this activity. A draw method must therefore run only after updateResultCursor has
 * set them.
 */
public class FinanceReportCharts extends Activity {
	private final static String TAG = "FinanceReportCharts";
	private LinearLayout mLayoutChart;
	/**
	 * The four chart-kind buttons. selectButton maps positions 0 to 3 onto them in order, matching
	 * CHART_LINE, CHART_BAR, CHART_PIE and CHART_LIST.
	 */
	ImageButton mIB1, mIB2, mIB3, mIB4;
	/**
	 * Text sizes passed to every renderer made by buildBarRenderer, buildLineRenderer and
	 * buildCategoryRenderer.
	 */
	private static final int CHART_TITLE_TEXT_SIZE = 26;
	private static final int CHART_AXIS_TEXT_SIZE = 22;
	private static final int CHART_LABEL_TEXT_SIZE = 22;
	private static final int CHART_LEGEND_TEXT_SIZE = 22;

	/**
	 * Divisor for the sampling step of buildAccountBalanceDataSet. The step is the report range
	 * divided by this value.
	 */
	final int NUM_TIME_POINTS = 100;
	/**
	 * Report kinds as stored in the w1 column of the report row. redrawChart switches on them, and
	 * setButtonState uses the kind minus one as a row of REPORT_CHART_SUPPORT.
	 */
	final int REPORT_NETWORTH = 1;
	final int REPORT_ACCOUNT_BALANCE = 2;
	final int REPORT_PROFIT_LOSS = 3;
	final int REPORT_SPENDING_CATEGORY = 4;
	final int REPORT_SPENDING_CLASS = 5;
	final int REPORT_SPENDING_PAYEE = 6;
	final int REPORT_INCOME_EXPENSE = 7;
	final int REPORT_TRANSACTION = 8;

	/**
	 * Report kind of the selected report row. It is read from w1 in onResume and on report
	 * selection, and it also changes the where clause built by buildWhereString.
	 */
	private int mReportMainCategory;

	/**
	 * Display names for report kinds 1 to 7, in the order set in onCreate. The report spinner's
	 * view binder indexes this array with w1 minus one.
	 */
	String[] mReportNameDesc;

	/**
	 * Base for the per-report drawers. Each subclass answers all four chart kinds, and redrawChart
	 * calls exactly one of them based on mChartIndex. Kinds that a report does not draw return the
	 * bare list_empty layout, which has no message.
	 */
	private abstract class ReportDraw {
		Context mContext;

		public ReportDraw(Context ctx) {
			mContext = ctx;
		}

		public abstract View drawLineChart();

		public abstract View drawBarChart();

		public abstract View drawPieChart();

		public abstract View drawListChart();

		/**
		 * Inflates list_empty and puts the content_is_empty string in its tvMsg field. The drawers
		 * use it when their data set has nothing to plot.
		 */
		protected View showEmpty() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			TextView tv = (TextView) ll.findViewById(R.id.tvMsg);
			tv.setText(getResources().getText(R.string.content_is_empty));
			return ll;

		}

	}

	/**
	 * Every chart kind returns an empty list_empty layout, except the list kind. The list kind
	 * returns null, which makes redrawChart leave the chart area blank.
	 */
	class TransactionDraw extends ReportDraw {
		public TransactionDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		public View drawBarChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		public View drawPieChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		public View drawListChart() {

			return null;
		}

	}

	/**
	 * Draws one line per account from buildAccountBalanceDataSet. Only the line kind produces a
	 * chart; the other kinds return the bare empty layout.
	 */
	class AccountBalanceDraw extends ReportDraw {
		public AccountBalanceDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			Log.d(TAG, "Start building account balance data");
			// Keys are to_account ids. Each value is a list of maps whose "time" and "val" entries
			// hold a sample time and the running balance, already in report currency.
			HashMap<Integer, Object> mList = buildAccountBalanceDataSet();
			if (mList.size() > 0) {
				Log.d(TAG, "End building account balance data");

				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				XYSeries series;
				Set<Entry<Integer, Object>> s = mList.entrySet();
				Iterator<Entry<Integer, Object>> i = s.iterator();
				// min and max track raw balances across all accounts, so the y axis covers every
				// line. They are divided by 10000 together with the plotted values below.
				long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
				int count = 0;
				while (i.hasNext()) {
					Entry<Integer, Object> m = i.next();
					series = new XYSeries(FinanceUtility.getAccountName(m
							.getKey()));
					List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) m
							.getValue();
					// Each line starts at zero at the range start. It gets a second zero point at
					// its first sample time, so the line rises from the axis at that moment.
					series.add(mStartTime, 0);
					long lastAmount = 0;
					boolean firstPoint = true;
					int count2 = 0;
					Log.d(TAG, "count:" + count++);
					for (HashMap<String, Long> data : l) {
						long val = data.get("val");
						lastAmount = val;
						if (firstPoint) {
							series.add(data.get("time"), 0);
							firstPoint = false;
						}
						Log.d(TAG, "count2:" + count2++);
						// The x value is the sample time plus the sample's 1-based position in the
						// account's list, so samples with equal timestamps still get increasing x.
						// Values use integer division by 10000, so a balance of 1234500 plots as
						// 123.
						series.add(
								data.get("time") + count2,
								val
										/ 10000L);
						if (max < val)
							max = val;
						if (min >= val)
							min = val;
					}
					// Carries the last balance flat to just past the range end, so every line
					// reaches the right edge.
					series.add(mEndTime + count2 + 1, lastAmount
							/ 10000L);
					dataset.addSeries(series);
				}
				XYMultipleSeriesRenderer renderer = buildLineRenderer(s.size());
				setChartSettings(
						renderer,
						getText(R.string.string_account_balance).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						mStartTime,
						mEndTime,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);
				// Adds six evenly spaced date labels from start to end. With a start of 0 and a
				// range of 500, the labels fall at 0, 100, 200, 300, 400 and 500. Each label is
				// two-digit year/month/day. getYear counts from 1900 and getMonth from 0, so a
				// year value of 113 becomes 13.
				int numXLabel = 5;
				long diff = mEndTime - mStartTime;
				for (int j = 0; j <= numXLabel; j++) {
					long time = mStartTime + j * diff / numXLabel;
					Date date = new Date(time);
					renderer.addXTextLabel(
							time,
							String.format("%d/%d/%d", date.getYear() % 100,
									date.getMonth() + 1, date.getDate()));
				}
				// Overrides the click setting that setChartSettings turned on.
				renderer.setClickEnabled(false);
				return ChartFactory.getLineChartView(mContext, dataset,
						renderer);
			} else
				return showEmpty();
		}

		public View drawBarChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		public View drawPieChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		public View drawListChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}
	}

	/**
	 * Draws the month-boundary net worth totals from buildNetworthDataSet. The line kind gives a
	 * filled step line, the bar kind one bar per boundary, and the list kind adds month-to-month
	 * changes.
	 */
	class NetworthDraw extends ReportDraw {
		public NetworthDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			Log.d(TAG, "Start building data");
			List<HashMap<String, Long>> mList = buildNetworthDataSet();
			if (mList.size() > 0) {
				Log.d(TAG, "End building data");
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

				XYSeries series = new XYSeries(getText(R.string.string_networth)
						.toString());
				// min starts at 0, so the y axis always includes zero even when every total is
				// positive. max starts at the smallest long, so the first total sets it.
				long min = 0, max = Long.MIN_VALUE, lastValue = 0;
				// The x range runs from getNMonthStart of mStartTime to getNMonthEnd of mEndTime,
				// both computed by FinanceUtility.
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);
				series.add(start, 0);
				for (HashMap<String, Long> map : mList) {
					double time = map.get("time");
					long val = map.get("val");
					if (val > max)
						max = val;
					if (val < min)
						min = val;
					// Each month adds two points: the previous total at the boundary and the new
					// total one millisecond later. The line therefore holds flat and then steps.
					// For totals of 50000 and then 80000, the points after (start, 0) are (t1, 0),
					// (t1+1, 5), (t2, 5) and (t2+1, 8).
					series.add(time, lastValue
							/ 10000L);
					series.add(time + 1, map.get("val")
							/ 10000L);
					lastValue = val;
				}
				// Holds the final total out to the end of the x range.
				series.add(end, lastValue / 10000L);
				Log.d(TAG, "lastValue: " + lastValue);
				dataset.addSeries(series);
				XYMultipleSeriesRenderer renderer = buildLineRenderer(1);
				XYSeriesRenderer r = (XYSeriesRenderer) renderer
						.getSeriesRendererAt(0);
				// Fills the area under the single net worth series with the given ARGB color.
				r.setFillBelowLine(true);
				r.setFillBelowLineColor(0x8000ff00);

				Log.d(TAG, "mStart:" + mStartTime);
				Log.d(TAG, "mEnd:" + mEndTime);
				Log.d(TAG, "start:" + start);
				Log.d(TAG, "end:" + end);

				setChartSettings(
						renderer,
						getText(R.string.string_networth_view).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);
				// Labels every n-th point, where n is the point count divided by 12 and at least
				// 1. For example, 36 points give a label on every third point, 12 labels in all,
				// and 5 points get a label on each one.
				int numXLabel = mList.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < mList.size(); j += numXLabel) {
					long t = mList.get(j).get("time");
					Date date = new Date(t);
					// Formats each label as two-digit year and month, such as 13/4.
					renderer.addXTextLabel(t, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));
					Log.d(TAG, String.format("%d/%d", date.getYear() % 100,
							date.getMonth() + 1));
				}

				renderer.setClickEnabled(false);
				return ChartFactory.getLineChartView(mContext, dataset,
						renderer);
			} else
				return showEmpty();

		}

		public View drawBarChart() {
			List<HashMap<String, Long>> mList = buildNetworthDataSet();
			if (mList.size() > 0) {
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

				XYSeries series = new XYSeries(getText(R.string.string_networth)
						.toString());
				long min = 0, max = Long.MIN_VALUE;
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);
				for (HashMap<String, Long> map : mList) {
					long time = map.get("time");
					long val = map.get("val");
					if (val > max)
						max = val;
					if (val < min)
						min = val;
					// Adds one bar per month at its boundary time, in whole units after integer
					// division by 10000.
					series.add(time, map.get("val")
							/ 10000L);
				}
				dataset.addSeries(series);
				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						false);
				setChartSettings(
						renderer,
						getText(R.string.string_networth_view).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);

				int numXLabel = mList.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < mList.size(); j += numXLabel) {
					// Places each label one millisecond before its boundary. A boundary at the
					// first instant of a month is therefore labelled with the preceding month.
					long time = mList.get(j).get("time") - 1;
					Date date = new Date(time);
					renderer.addXTextLabel(time, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));

				}
				// Sets the gap between neighbouring monthly bars to half a bar width.
				renderer.setBarSpacing(0.5);
				renderer.setClickEnabled(false);
				return ChartFactory.getBarChartView(mContext, dataset,
						renderer, BarChart.Type.DEFAULT);
			} else
				return showEmpty();
		}

		public View drawPieChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		/**
		 * Builds one list row per month showing the formatted total and its change from the
		 * previous row. The first row's change equals its total because last_amount starts at
		 * zero.
		 */
		public View drawListChart() {
			List<HashMap<String, Long>> mList = buildNetworthDataSet();
			View myView;
			if (mList.size() > 0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				myView = inflater.inflate(R.layout.report_networth_list_layout,
						null);
				ListView lv = (ListView) myView
						.findViewById(R.id.listViewReport);

				SimpleAdapter adapter;
				List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				long last_amount = 0;
				for (int i = 0; i < mList.size(); i++) {
					HashMap<String, Long> p = mList.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Moves each boundary back one millisecond, as the bar labels do. The month is
					// then shown as a four-digit year and two-digit month, such as 2013/04.
					Date date = new Date(p.get("time") - 1);
					String time = String.format("%04d/%02d",
							date.getYear() + 1900, date.getMonth() + 1);
					map.put("time", time);
					long amount = p.get("val");
					map.put("amount", FinanceUtility.formatAmount(amount));
					map.put("diff",
							FinanceUtility.formatAmount(amount - last_amount));
					last_amount = amount;
					list.add(map);

				}
				adapter = new SimpleAdapter(mContext, list,
						R.layout.report_networth_list_item, new String[] {
								"time", "amount", "diff" }, new int[] {
								R.id.tvNetworthMonth, R.id.tvNetworthAmount,
								R.id.tvNetworthIncrease });

				lv.setAdapter(adapter);
			} else
				myView = showEmpty();
			return myView;
		}
	}

	/**
	 * Draws monthly income and expense from buildIncomeExpenseDataSet. Its map holds income under
	 * key 0, negated expense under key 1 and their sum under key 2.
	 */
	class IncomeExpenseDraw extends ReportDraw {
		public IncomeExpenseDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {

			Log.d(TAG, "Start income balance data");
			HashMap<Integer, Object> mList = buildIncomeExpenseDataSet();
			if (mList.size() > 0) {
				Log.d(TAG, "End building account balance data");

				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				XYSeries series;
				long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);
				// The builder always returns three lists, so the bound mList.size() - 1 stops
				// before key 2. Only income and expense are drawn, which matches the two renderers
				// made by buildLineRenderer(2).
				for (int i = 0; i < mList.size() - 1; i++) {
					List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
							.get(i);
					switch (i) {
					case 0:
						series = new XYSeries(getText(R.string.string_income)
								.toString());
						break;
					case 1:
						series = new XYSeries(getText(R.string.string_expense)
								.toString());
						break;
					default:
						series = null;
						break;
					}
					series.add(start, 0);
					long lastAmount = 0;
					for (HashMap<String, Long> data : l) {
						// Makes values positive so both series plot above the axis. min and max
						// track these absolute values.
						long val = data.get("val");
						if (val < 0)
							val *= -1;
						// Uses the same step shape as the net worth line: the previous month's
						// value at the boundary, then the new value one millisecond later.
						series.add(data.get("time"), lastAmount
								/ 10000L);
						series.add(data.get("time") + 1,
								val / 10000L);
						lastAmount = val;
						if (max < val)
							max = val;
						if (min >= val)
							min = val;
					}
					dataset.addSeries(series);
				}
				XYMultipleSeriesRenderer renderer = buildLineRenderer(2);
				setChartSettings(
						renderer,
						getText(R.string.string_profit_loss).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);

				// Takes the labels from the income list. All three lists share the same boundary
				// times because the builder appends to them together.
				List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
						.get(0);
				int numXLabel = l.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < l.size(); j += numXLabel) {
					long time = l.get(j).get("time") - 1;
					Date date = new Date(time);
					renderer.addXTextLabel(time, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));
				}

				renderer.setClickEnabled(false);
				return ChartFactory.getLineChartView(mContext, dataset,
						renderer);
			} else
				return showEmpty();
		}

		/**
		 * Bar form of the income and expense chart. Each series gets zero points at the range
		 * start and at its first boundary, then one value per boundary.
		 */
		public View drawBarChart() {
			Log.d(TAG, "Start building profit and loss data");
			HashMap<Integer, Object> mList = buildIncomeExpenseDataSet();
			if (mList.size() > 0) {
				Log.d(TAG, "End building profit and loss data");

				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				XYSeries series;
				long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);

				for (int i = 0; i < mList.size() - 1; i++) {
					List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
							.get(i);
					switch (i) {
					case 0:
						series = new XYSeries(getText(R.string.string_income)
								.toString());
						break;
					case 1:
						series = new XYSeries(getText(R.string.string_expense)
								.toString());
						break;
					default:
						series = null;
						break;
					}
					series.add(start, 0);
					boolean firstPoint = true;
					for (HashMap<String, Long> data : l) {
						long val = data.get("val");
						if (val < 0)
							val *= -1;
						if (firstPoint) {
							series.add(data.get("time"), 0);
							firstPoint = false;
						}
						series.add(data.get("time"), val
								/ 10000L);
						if (max < val)
							max = val;
						if (min >= val)
							min = val;
					}
					dataset.addSeries(series);
				}
				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						false);
				setChartSettings(
						renderer,
						getText(R.string.string_profit_loss).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);
				List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
						.get(0);
				int numXLabel = l.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < l.size(); j += numXLabel) {
					long time = l.get(j).get("time") - 1;
					Date date = new Date(time);
					renderer.addXTextLabel(time, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));
				}
				renderer.setClickEnabled(false);
				return ChartFactory.getBarChartView(mContext, dataset,
						renderer, BarChart.Type.DEFAULT);
			} else
				return showEmpty();
		}

		public View drawPieChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		/**
		 * Lists each month's income, expense and sum, then fills the three total fields. Rows are
		 * matched by position, which works because the builder appends one entry to every list at
		 * each boundary.
		 */
		public View drawListChart() {
			HashMap<Integer, Object> mList = buildIncomeExpenseDataSet();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View myView = inflater.inflate(
					R.layout.report_income_expense_list_layout, null);
			ListView lv = (ListView) myView
					.findViewById(R.id.listViewProfitLoss);

			SimpleAdapter adapter;
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			List<HashMap<String, Long>> profit = (ArrayList<HashMap<String, Long>>) mList
					.get(0);
			List<HashMap<String, Long>> loss = (ArrayList<HashMap<String, Long>>) mList
					.get(1);
			List<HashMap<String, Long>> difference = (ArrayList<HashMap<String, Long>>) mList
					.get(2);
			long profit_total = 0, loss_total = 0, difference_total = 0;
			if (profit != null && loss != null) {
				for (int i = 0; i < profit.size(); i++) {
					HashMap<String, Long> p = profit.get(i);
					HashMap<String, Long> l = loss.get(i);
					HashMap<String, Long> d = difference.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					Date date = new Date(p.get("time") - 1);
					// Adds the values with their stored signs. The expense list already holds
					// expense negated by the builder.
					profit_total += p.get("val");
					loss_total += l.get("val");
					difference_total += d.get("val");
					String time = String.format("%04d/%02d",
							date.getYear() + 1900, date.getMonth() + 1);
					map.put("month", time);
					map.put("profit",
							FinanceUtility.formatAmount(p.get("val")));
					map.put("loss", FinanceUtility.formatAmount(l.get("val")));
					map.put("difference",
							FinanceUtility.formatAmount(d.get("val")));
					list.add(map);
				}
				adapter = new SimpleAdapter(mContext, list,
						R.layout.report_income_expense_list_item, new String[] {
								"month", "profit", "loss", "difference" },
						new int[] { R.id.tvItemMonth, R.id.tvItemProfit,
								R.id.tvItemLoss, R.id.tvItemDifference });

				lv.setAdapter(adapter);
				TextView tv = (TextView) myView.findViewById(R.id.tvProfit);
				tv.setText(FinanceUtility.formatAmount(profit_total));
				TextView tv1 = (TextView) myView.findViewById(R.id.tvLoss);
				tv1.setText(FinanceUtility.formatAmount(loss_total));
				TextView tv2 = (TextView) myView.findViewById(R.id.tvDifferent);
				tv2.setText(FinanceUtility.formatAmount(difference_total));

			}
			return myView;
		}

	}

	/**
	 * Draws monthly profit, loss and their difference from buildProfitLossDataSet. That builder
	 * splits amounts by sign, not by category type.
	 */
	class ProfitLossDraw extends ReportDraw {
		public ProfitLossDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			HashMap<Integer, Object> mList = buildProfitLossDataSet();
			if (mList.size() > 0) {

				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				XYSeries series;
				long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);

				// Draws all three lists here, including the difference at key 2, so
				// buildLineRenderer takes its count from the dataset.
				for (int i = 0; i < mList.size(); i++) {
					List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
							.get(i);
					switch (i) {
					case 0:
						series = new XYSeries(getText(R.string.string_profit)
								.toString());
						break;
					case 1:
						series = new XYSeries(getText(R.string.string_loss)
								.toString());
						break;
					case 2:
						series = new XYSeries(getText(
								R.string.string_difference).toString());
						break;
					default:
						series = null;
						break;
					}
					series.add(start, 0);
					long lastAmount = 0;
					for (HashMap<String, Long> data : l) {
						long val = data.get("val");
						series.add(data.get("time"), lastAmount
								/ 10000L);
						series.add(data.get("time") + 1,
								val / 10000L);
						lastAmount = val;
						if (max < val)
							max = val;
						if (min >= val)
							min = val;
					}
					// Holds each series' last value out to the end of the x range.
					series.add(end, lastAmount
							/ 10000L);
					dataset.addSeries(series);
				}
				XYMultipleSeriesRenderer renderer = buildLineRenderer(dataset
						.getSeriesCount());
				setChartSettings(
						renderer,
						getText(R.string.string_profit_loss).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);

				List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
						.get(0);
				int numXLabel = l.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < l.size(); j += numXLabel) {
					long time = l.get(j).get("time") - 1;
					Date date = new Date(time);
					renderer.addXTextLabel(time, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));
				}
				renderer.setClickEnabled(false);
				return ChartFactory.getLineChartView(mContext, dataset,
						renderer);
			} else
				return showEmpty();
		}

		/**
		 * Bar form with no step shape: a zero point at the start and at the first boundary, then
		 * one value per boundary for each of the three series.
		 */
		public View drawBarChart() {
			HashMap<Integer, Object> mList = buildProfitLossDataSet();
			if (mList.size() > 0) {

				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				XYSeries series;
				long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
				long start = FinanceUtility.getNMonthStart(mStartTime, 0);
				long end = FinanceUtility.getNMonthEnd(mEndTime, 1);

				for (int i = 0; i < mList.size(); i++) {
					List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
							.get(i);
					switch (i) {
					case 0:
						series = new XYSeries(getText(R.string.string_profit)
								.toString());
						break;
					case 1:
						series = new XYSeries(getText(R.string.string_loss)
								.toString());
						break;
					case 2:
						series = new XYSeries(getText(
								R.string.string_difference).toString());
						break;
					default:
						series = null;
						break;
					}
					series.add(start, 0);
					boolean firstPoint = true;
					for (HashMap<String, Long> data : l) {
						long val = data.get("val");
						if (firstPoint) {
							series.add(data.get("time"), 0);
							firstPoint = false;
						}
						series.add(data.get("time"), val
								/ 10000L);
						if (max < val)
							max = val;
						if (min >= val)
							min = val;
					}
					dataset.addSeries(series);
				}
				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						false);
				setChartSettings(
						renderer,
						getText(R.string.string_profit_loss).toString(),
						getText(R.string.string_time).toString(),
						getText(R.string.string_amount).toString(),
						start,
						end,
						min / 10000L,
						max / 10000L, Color.GRAY,
						Color.LTGRAY);

				List<HashMap<String, Long>> l = (ArrayList<HashMap<String, Long>>) mList
						.get(0);
				int numXLabel = l.size();
				numXLabel = (numXLabel / 12) <= 0 ? 1 : numXLabel / 12;
				for (int j = 0; j < l.size(); j += numXLabel) {
					long time = l.get(j).get("time") - 1;
					Date date = new Date(time);
					renderer.addXTextLabel(time, String.format("%d/%d",
							date.getYear() % 100, date.getMonth() + 1));
				}
				renderer.setClickEnabled(false);
				return ChartFactory.getBarChartView(mContext, dataset,
						renderer, BarChart.Type.DEFAULT);
			} else
				return showEmpty();
		}

		public View drawPieChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;
		}

		/**
		 * Returns the layout with no rows or totals when fewer than three lists are present.
		 * Otherwise it fills the rows and the profit, loss and difference totals.
		 */
		public View drawListChart() {
			HashMap<Integer, Object> mList = buildProfitLossDataSet();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View myView = inflater.inflate(
					R.layout.report_profit_loss_list_layout, null);
			ListView lv = (ListView) myView
					.findViewById(R.id.listViewProfitLoss);
			if (mList.size() < 3)
				return myView;

			SimpleAdapter adapter;
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			List<HashMap<String, Long>> profit = (ArrayList<HashMap<String, Long>>) mList
					.get(0);
			List<HashMap<String, Long>> loss = (ArrayList<HashMap<String, Long>>) mList
					.get(1);
			List<HashMap<String, Long>> diff = (ArrayList<HashMap<String, Long>>) mList
					.get(2);
			long profit_total = 0, loss_total = 0, diff_total = 0;
			if (profit != null && loss != null && diff != null) {
				for (int i = 0; i < profit.size(); i++) {
					HashMap<String, Long> p = profit.get(i);
					HashMap<String, Long> l = loss.get(i);
					HashMap<String, Long> d = diff.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					Date date = new Date(p.get("time") - 1);
					profit_total += p.get("val");
					loss_total += l.get("val");
					diff_total += d.get("val");
					String time = String.format("%04d/%02d",
							date.getYear() + 1900, date.getMonth() + 1);
					map.put("month", time);
					map.put("profit",
							FinanceUtility.formatAmount(p.get("val")));
					map.put("loss", FinanceUtility.formatAmount(l.get("val")));
					map.put("diff", FinanceUtility.formatAmount(d.get("val")));
					list.add(map);
				}
				adapter = new SimpleAdapter(mContext, list,
						R.layout.report_profit_loss_list_item, new String[] {
								"month", "profit", "loss", "diff" }, new int[] {
								R.id.tvItemMonth, R.id.tvItemProfit,
								R.id.tvItemLoss, R.id.tvItemDifference });

				lv.setAdapter(adapter);
				TextView tv = (TextView) myView.findViewById(R.id.tvProfit);
				tv.setText(FinanceUtility.formatAmount(profit_total));
				TextView tv1 = (TextView) myView.findViewById(R.id.tvLoss);
				tv1.setText(FinanceUtility.formatAmount(loss_total));
				TextView tv2 = (TextView) myView.findViewById(R.id.tvDifferent);
				tv2.setText(FinanceUtility.formatAmount(diff_total));

			}
			return myView;
		}
	}

	/**
	 * Totals amounts by category_id through buildExpenseDataSet and shows them as bars, a pie or a
	 * list. A click on an item opens the register viewer for that item's transactions.
	 */
	private class CategoryDraw extends ReportDraw {
		public CategoryDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;

		}

		public View drawBarChart() {
			// Entries come sorted by falling absolute value, and mIdList is filled in the same
			// order. Position k here therefore matches position k in mIdList.
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("category_id");
			View v;
			if (list.size() > 0) {
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				double count = 1, maxY = 0d;
				int i = 0;
				double other = 0;
				// Counts only entries whose category name resolves. The first eight named entries
				// (MAX_ITEM_IN_CHART - 1) each get their own series, and the rest are summed into
				// Other. For example, with 12 named entries, eight bars are drawn and four entries
				// are summed.
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility
							.getCategoryStringBySeq(entry.getKey());
					if (s == null)
						continue;
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						other += entry.getValue();
					} else {
						// Makes each bar a one-point series so buildBarRenderer gives it its own
						// color and the legend shows its name. Bars sit at x = 1, 1.2, 1.4 and so
						// on. After eight bars, count is 2.6, which is where Other goes.
						XYSeries series = new XYSeries(s);
						double data;
						long val = entry.getValue();
						if (val < 0)
							data = (val / 10000L) * -1;
						else
							data = (val / 10000L);
						if (data > maxY)
							maxY = data;
						series.add(count, data);
						count += 0.2;
						dataset.addSeries(series);
					}
				}
				// Adds Other only when at least nine named entries were seen, since i counts only
				// those. With exactly nine, Other holds only the ninth entry.
				if (i >= MAX_ITEM_IN_CHART) {
					XYSeries series = new XYSeries("Other");
					other /= 10000.0;
					if (other < 0)
						other *= -1;
					series.add(count, other);
					dataset.addSeries(series);
				}

				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						true);
				// The x range runs from -0.2 to one unit past the last bar position. The y range
				// starts at zero because every bar value was made positive.
				setChartSettings(renderer, getText(
						R.string.string_category_bar_view).toString(),
						getText(R.string.string_category).toString(),
						getText(R.string.string_amount).toString(), -0.2f,
						count + 1.0, 0, maxY, Color.GRAY, Color.LTGRAY);

				renderer.setBarSpacing(-0.93f);
				renderer.setZoomRate(1.1f);
				v = ChartFactory.getBarChartView(mContext, dataset, renderer,
						BarChart.Type.DEFAULT);
				v.setClickable(true);
				// On a click, asks the chart for the series under the touch. The series index is
				// used as the position in mIdList whose transactions are listed.
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							int idx = ss.getSeriesIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		public View drawPieChart() {
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("category_id");
			View v;
			if (list.size() > 0) {
				// Each slice's percentage is its absolute amount divided by the absolute total
				// from getSum. For example, with a total of 1000000, an entry of -250000 gives
				// 25.00 and the label name:25.00%.
				long sum = getSum(list);
				CategorySeries series = new CategorySeries(getText(
						R.string.string_category_pie_chart).toString());
				int i = 0;
				double other = 0;
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility.getCategoryStringBySeq(entry
							.getKey());
					if (s == null)
						continue;
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						double tmp = entry.getValue();
						other += (tmp < 0d ? tmp * -1 : tmp);
					} else {
						double val = entry.getValue();
						if (val < 0)
							val *= -1;
						val = val * 100 / sum;
						series.add(String.format("%s:%2$.2f%%", s, val), val);
					}
				}
				if (i >= MAX_ITEM_IN_CHART) {
					other = other * 100 / sum;
					series.add(String.format("%s:%2$.2f%%",
							getText(R.string.string_other).toString(), other),
							other);
				}
				// Sets one renderer color per slice, capped at MAX_ITEM_IN_CHART, because at most
				// eight named slices plus Other are added.
				DefaultRenderer renderer = buildCategoryRenderer(i > MAX_ITEM_IN_CHART ? MAX_ITEM_IN_CHART
						: i);
				renderer.setZoomRate(1.1f);
				renderer.setClickEnabled(true);
				v = ChartFactory.getPieChartView(mContext, series, renderer);
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							// Uses the point index, which is the slice's position in the series,
							// as the position in mIdList.
							int idx = ss.getPointIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		/**
		 * Lists every category whose full name resolves, with its signed share of the absolute
		 * total and its signed amount. Income and expense totals are shown below the list, and a
		 * row click lists that row's transactions.
		 */
		public View drawListChart() {
			ListView lv;
			SimpleAdapter adapter;
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("category_id");
			LayoutInflater inflater = LayoutInflater.from(FinanceReportCharts.this);
			View myView = inflater.inflate(
					R.layout.report_category_list_layout, null);
			lv = (ListView) myView.findViewById(R.id.listViewReport);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						// The AdapterView where the
						// click happened
						View view, // The view within the
									// AdapterView that was
									// clicked
						int position, // The position of the view
									// in the adapter
						long rowId // The row id of the item
									// that was clicked
				) {

					showTransactions(position);
				}
			});
			// sum is the total of absolute amounts, while each row's percentage keeps its sign.
			// For example, a row of -250000 out of 1000000 shows -25.00%.
			long sum = getSum(list);
			long income = 0, expense = 0, amount;
			List<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
			for (Entry<Integer, Long> entry : list) {
				HashMap<String, String> map = new HashMap<String, String>();
				String s = FinanceUtility
						.getCompleteCategoryName(entry.getKey());
				if (s == null)
					continue;
				map.put("category", s);
				amount = entry.getValue();
				// Positive amounts add to income and all others to expense, so expense is always
				// zero or negative.
				if (amount > 0)
					income += amount;
				else
					expense += amount;
				map.put("percent",
						String.format("%s%2$.2f%%", " ", amount * 100.0 / sum));
				map.put("amount",
						FinanceUtility.formatAmount(amount));
				content.add(map);

			}
			adapter = new SimpleAdapter(mContext, content,
					R.layout.report_category_list_item, new String[] {
							"category", "percent",
							"amount" }, new int[] {
							R.id.tvItemCategory, R.id.tvItemPercent,
							R.id.tvItemAmount });

			lv.setAdapter(adapter);
			TextView tv = (TextView) myView.findViewById(R.id.tvIncomeAmount);
			tv.setText(FinanceUtility.formatAmount(income));
			TextView tv1 = (TextView) myView
					.findViewById(R.id.tvIncomePercent);
			tv1.setText(String.format("%s%2$.2f%%", " ", income * 100.0 / sum));
			TextView tv2 = (TextView) myView.findViewById(R.id.tvExpenseAmount);
			tv2.setText(FinanceUtility.formatAmount(expense));
			TextView tv3 = (TextView) myView
					.findViewById(R.id.tvExpensePercent);
			tv3.setText(String.format("%s%2$.2f%%", " ", expense * 100.0 / sum));
			TextView tv4 = (TextView) myView
					.findViewById(R.id.tvTotal);
			// With income 300 and expense -100, tvTotal shows 400 (income minus expense) and
			// tvDiff shows 200 (income plus expense).
			tv4.setText(FinanceUtility.formatAmount(income - expense));
			TextView tv5 = (TextView) myView
					.findViewById(R.id.tvDiff);
			tv5.setText(FinanceUtility.formatAmount(income + expense));
			

			return myView;
		}

	}

	/**
	 * Same pattern as the category drawer, but grouped by payee_idx and named through
	 * getPayeeStringById.
	 */
	private class PayeeDraw extends ReportDraw {
		public PayeeDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;

		}

		public View drawBarChart() {
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("payee_idx");
			View v;
			if (list.size() > 0) {
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				double count = 1;
				int i = 0;
				double other = 0;
				double maxY = 0;
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility.getPayeeStringById(entry.getKey());
					if (s == null)
						continue;
					// Uses the same split as the category bars: eight named payees get their own
					// bars, and later ones go into the Other total.
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						other += entry.getValue();
					} else {
						XYSeries series = new XYSeries(s);
						double data;
						long val = entry.getValue();
						if (val < 0)
							data = (val / 10000L) * -1;
						else
							data = (val / 10000L);
						if (data > maxY)
							maxY = data;
						series.add(count, data);

						dataset.addSeries(series);
						count += 0.2;
					}
				}
				if (i >= MAX_ITEM_IN_CHART) {
					XYSeries series = new XYSeries(getText(R.string.string_other).toString());
					other /= 10000.0;
					if (other < 0)
						other *= -1;
					series.add(count, other);
					dataset.addSeries(series);
				}

				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						true);
				setChartSettings(renderer, getText(
						R.string.string_payee_bar_view).toString(),
						getText(R.string.string_payee).toString(),
						getText(R.string.string_amount).toString(), -0.2f,
						count + 0.2, 0, maxY, Color.GRAY, Color.LTGRAY);
				renderer.setBarSpacing(-0.93f);
				renderer.setZoomRate(1.1f);
				renderer.setPanEnabled(true, false);
				renderer.setZoomEnabled(true, false);
				v = ChartFactory.getBarChartView(mContext, dataset, renderer,
						BarChart.Type.DEFAULT);
				v.setClickable(true);
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							int idx = ss.getSeriesIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		public View drawPieChart() {
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("payee_idx");
			View v;
			if (list.size() > 0) {
				// Uses the absolute total of all entries as the divisor for each slice's
				// percentage.
				long sum = getSumWithoutSign(list);
				CategorySeries series = new CategorySeries(getText(R.string.string_payee_pie_chart)
						.toString());
				int i = 0;
				double other = 0;
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility.getPayeeStringById(entry.getKey());
					if (s == null)
						continue;
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						long tmp = entry.getValue();
						if (tmp < 0)
							tmp *= -1;
						other += tmp;
					} else {
						double val = entry.getValue();
						if (val < 0)
							val *= -1;
						val = 100.0 * val / sum;
						series.add(String.format("%s:%2$.2f%%", s, val), val);
					}
				}
				if (i >= MAX_ITEM_IN_CHART) {
					other = 100.0 * other / sum;
					series.add(String.format("%s:%2$.2f%%", "Other", other),
							other);
				}
				// Counts slice colors from list.size(), which includes entries whose names did not
				// resolve, capped at MAX_ITEM_IN_CHART.
				DefaultRenderer renderer = buildCategoryRenderer(list.size() > MAX_ITEM_IN_CHART ? MAX_ITEM_IN_CHART
						: list.size());
				renderer.setZoomRate(1.1f);
				renderer.setClickEnabled(true);
				v = ChartFactory.getPieChartView(mContext, series, renderer);
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							int idx = ss.getPointIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		public View drawListChart() {
			ListView lv;
			SimpleAdapter adapter;
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("payee_idx");
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View myView = inflater.inflate(
					R.layout.report_payee_list_layout, null);
			lv = (ListView) myView.findViewById(R.id.listViewReport);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						// The AdapterView where the
						// click happened
						View view, // The view within the
									// AdapterView that was
									// clicked
						int position, // The position of the view
									// in the adapter
						long rowId // The row id of the item
									// that was clicked
				) {

					showTransactions(position);
				}
			});
			// Payee rows show absolute amounts and their percentage of the absolute total. The
			// footer shows getSum of the list next to a fixed 100.00%.
			long sum = getSumWithoutSign(list);
			List<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
			for (Entry<Integer, Long> entry : list) {

				HashMap<String, String> map = new HashMap<String, String>();
				String s = FinanceUtility.getPayeeStringById(entry.getKey());
				if (s == null)
					continue;
				map.put("payee", s);
				long val = entry.getValue();
				if (val < 0)
					val *= -1;
				map.put("percent", String.format("%s%2$.2f%%",
						" ", val * 100.0 / sum));
				map.put("amount",
						FinanceUtility.formatAmount(val));
				content.add(map);
			}
			adapter = new SimpleAdapter(mContext, content,
					R.layout.report_payee_list_item, new String[] {
							"payee", "percent",
							"amount" }, new int[] {
							R.id.tvItemCategory, R.id.tvItemPercent,
							R.id.tvItemAmount });

			lv.setAdapter(adapter);
			TextView tv = (TextView) myView.findViewById(R.id.tvTotalAmount);
			tv.setText(FinanceUtility.formatAmount(getSum(list)));
			TextView tv1 = (TextView) myView.findViewById(R.id.tvTotalPercent);
			tv1.setText(String.format("%s%2$.2f%%", " ", 100.0));

			return myView;
		}

	}

	/**
	 * Same structure as the payee drawer, grouped by class_id and named through
	 * getClassStringById. Its list reuses the payee layouts, so class names fill the
	 * tvItemCategory field.
	 */
	private class ClassDraw extends ReportDraw {
		public ClassDraw(Context ctx) {
			super(ctx);
		}

		public View drawLineChart() {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(
					FinanceReportCharts.this).inflate(R.layout.list_empty, null);
			return ll;

		}

		public View drawBarChart() {
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("class_id");
			View v;
			if (list.size() > 0) {
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				double count = 1;
				int i = 0;
				double other = 0;
				double maxY = 0;
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility.getClassStringById(entry.getKey());
					if (s == null)
						continue;
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						other += entry.getValue();
					} else {
						XYSeries series = new XYSeries(s);
						double data;
						long val = entry.getValue();
						if (val < 0)
							data = (val / 10000L) * -1;
						else
							data = (val / 10000L);
						if (data > maxY)
							maxY = data;
						series.add(count, data);
						count += 0.2;
						dataset.addSeries(series);
					}
				}
				if (i >= MAX_ITEM_IN_CHART) {
					XYSeries series = new XYSeries(getText(R.string.string_other).toString());
					other /= 10000.0;
					if (other < 0)
						other *= -1;
					series.add(count, other);
					dataset.addSeries(series);
				}

				XYMultipleSeriesRenderer renderer = buildBarRenderer(dataset,
						true);
				setChartSettings(renderer, getText(
						R.string.string_class_bar_view).toString(),
						getText(R.string.string_class).toString(),
						getText(R.string.string_amount).toString(), -0.2f,
						count + 0.2, 0, maxY, Color.GRAY, Color.LTGRAY);
				renderer.setBarSpacing(-0.93f);
				renderer.setZoomRate(1.1f);
				renderer.setPanEnabled(true, false);
				renderer.setZoomEnabled(true, false);
				v = ChartFactory.getBarChartView(mContext, dataset, renderer,
						BarChart.Type.DEFAULT);
				v.setClickable(true);
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							int idx = ss.getSeriesIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		public View drawPieChart() {
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("class_id");
			View v;
			if (list.size() > 0) {
				long sum = getSumWithoutSign(list);
				CategorySeries series = new CategorySeries(getText(R.string.string_class_pie_chart)
						.toString());
				int i = 0;
				double other = 0;
				for (Entry<Integer, Long> entry : list) {
					String s = FinanceUtility
							.getClassStringById(entry.getKey());
					if (s == null)
						continue;
					if (i++ >= MAX_ITEM_IN_CHART - 1) {
						long tmp = entry.getValue();
						if (tmp < 0)
							tmp *= -1;
						other += tmp;
					} else {
						double val = entry.getValue();
						if (val < 0)
							val *= -1;
						val = 100.0 * val / sum;
						series.add(String.format("%s:%2$.2f%%", s, val), val);
					}
				}
				if (i >= MAX_ITEM_IN_CHART) {
					other = 100.0 * other / sum;
					series.add(String.format("%s:%2$.2f%%", "Other", other),
							other);
				}
				// Counts class pie colors from list.size(), as the payee pie does.
				DefaultRenderer renderer = buildCategoryRenderer(list.size() > MAX_ITEM_IN_CHART ? MAX_ITEM_IN_CHART
						: list.size());
				renderer.setZoomRate(1.1f);
				renderer.setClickEnabled(true);
				v = ChartFactory.getPieChartView(mContext, series, renderer);
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						GraphicalView gv = (GraphicalView) v;
						SeriesSelection ss = gv.getCurrentSeriesAndPoint();
						if (ss != null) {
							int idx = ss.getPointIndex();
							if (idx >= MAX_ITEM_IN_CHART - 1) {
								showTransactions(-1);
							} else {
								showTransactions(idx);
							}
						}
					}
				});
			} else
				v = showEmpty();

			return v;
		}

		public View drawListChart() {
			ListView lv;
			SimpleAdapter adapter;
			List<Map.Entry<Integer, Long>> list = buildExpenseDataSet("class_id");
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View myView = inflater.inflate(
					R.layout.report_payee_list_layout, null);
			lv = (ListView) myView.findViewById(R.id.listViewReport);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						// The AdapterView where the
						// click happened
						View view, // The view within the
									// AdapterView that was
									// clicked
						int position, // The position of the view
									// in the adapter
						long rowId // The row id of the item
									// that was clicked
				) {

					showTransactions(position);
				}
			});
			long sum = getSumWithoutSign(list);
			List<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
			for (Entry<Integer, Long> entry : list) {
				HashMap<String, String> map = new HashMap<String, String>();
				String s = FinanceUtility
						.getClassStringById(entry.getKey());
				if (s == null)
					continue;
				map.put("class", s);
				long val = entry.getValue();
				if (val < 0)
					val *= -1;
				map.put("percent", String.format("%s%2$.2f%%",
						" ", val * 100.0 / sum));
				map.put("amount",
						FinanceUtility.formatAmount(val));
				content.add(map);
			}
			adapter = new SimpleAdapter(mContext, content,
					R.layout.report_payee_list_item, new String[] {
							"class", "percent",
							"amount" }, new int[] {
							R.id.tvItemCategory, R.id.tvItemPercent,
							R.id.tvItemAmount });

			lv.setAdapter(adapter);
			TextView tv = (TextView) myView.findViewById(R.id.tvTotalAmount);
			tv.setText(FinanceUtility.formatAmount(getSum(list)));
			TextView tv1 = (TextView) myView.findViewById(R.id.tvTotalPercent);
			tv1.setText(String.format("%s%2$.2f%%", " ", 100.0));

			return myView;
		}

	}

	/**
	 * Reads the theme before setContentView, because a theme applied later does not affect views
	 * that are already inflated. It then finds the report row whose _id matches the report_index
	 * extra, reads the chart kind and currency from that row, and wires up the spinners and chart
	 * buttons. Data is not loaded here; that waits for a spinner selection or another caller of
	 * updateResultCursor.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the extras without a null check, so the starting intent must carry a bundle that
		// includes report_index.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("themeId"))
			FinanceReportCharts.this.setTheme(bundle
					.getInt("themeId"));
		setContentView(R.layout.report_chart_layout);

		// The action bar exists only from Honeycomb on, and here it is set up only when the
		// activity has no parent. Pressing the home item opens a CalculatorDialog through
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mReportNameDesc = new String[7];
		mReportNameDesc[0] = getText(R.string.report_networth_name).toString();
		mReportNameDesc[1] = getText(R.string.report_account_balance_name)
				.toString();
		mReportNameDesc[2] = getText(R.string.report_profit_loss_name)
				.toString();
		mReportNameDesc[3] = getText(R.string.report_category_name).toString();
		mReportNameDesc[4] = getText(R.string.report_class_name).toString();
		mReportNameDesc[5] = getText(R.string.report_payee_name).toString();
		mReportNameDesc[6] = getText(R.string.report_income_expense_name)
				.toString();

		// report_index is a report _id, not a position, so the loop converts it into the cursor
		// position kept in mReportIndex. If no row matches, mReportIndex keeps its previous value.
		long id = getIntent().getExtras().getLong("report_index");
		mReportCursor = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_REPORT, null, null, null,
				"w1 asc, w10 desc, name asc");
		for (int i = 0; i < mReportCursor.getCount(); i++) {
			mReportCursor.moveToPosition(i);
			if (mReportCursor.getLong(mReportCursor
					.getColumnIndex("_id")) == id) {
				mReportIndex = i;
				break;
			}
		}

		mLayoutChart = (LinearLayout) findViewById(R.id.linearLayout3);

		// Reads from wherever the cursor stopped: the matching row after the break, or the last
		// row when nothing matched.
		mChartIndex = getChartPosByType(mReportCursor.getInt(mReportCursor
				.getColumnIndex("chart_type")));
		mCurrencyIndex = mReportCursor.getInt(mReportCursor
				.getColumnIndex("currency_idx"));
		mDateSelector = (DateSelector) findViewById(R.id.dateSelector1);

		Spinner currencySpinner = (Spinner) findViewById(R.id.spinner3);
		SimpleAdapter adapter = new SimpleAdapter(this,
				FinanceUtility.getCurrencySymbolList(),
				R.layout.my_simple_spinner_item, new String[] { "name" },
				new int[] { R.id.text1 });
		currencySpinner.setAdapter(adapter);
		// getCurrencyPosById returns -1 when no currency has this seq.
		currencySpinner.setSelection(getCurrencyPosById(mCurrencyIndex));
		currencySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							// The AdapterView where the click happened
							View view, // The view within the AdapterView that
										// was clicked
							int position, // The position of the view in the
										// adapter
							long rowId // The row id of the item that is selected
					) {

						Log.d(TAG, "Currency selected!");
						// Saves the chosen currency on the report row before refreshing. The
						// cursor is moved back to mReportIndex first because other code moves the
						// shared cursor.
						mCurrencyIndex = getCurrencyIdByPos(position);
						ContentValues cv = new ContentValues();
						cv.put("currency_idx", mCurrencyIndex);
						if (mReportCursor.getPosition() != mReportIndex) {
							mReportCursor.moveToPosition(mReportIndex);
						}
						getContentResolver().update(
								FinanceDatabase.URI_REPORT,
								cv,
								"_id="
										+ mReportCursor.getLong(mReportCursor
												.getColumnIndex("_id")),
								null);
						updateResultCursor();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Spinner reportSpinner = (Spinner) findViewById(R.id.spinner1);
		reportSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, // The
																	// AdapterView
																	// where the
																	// click
																	// happened
							View view, // The view within the AdapterView that
										// was clicked
							int position, // The position of the view in the adapter
							long rowId // The row id of the item that was clicked
					) {
						// Spinner positions equal report cursor positions because onResume builds
						// the spinner adapter over mReportCursor. The listener loads kind, chart
						// and currency from the row, then refreshes. It sets mLastCurrencyIndex so
						// the currency alone does not count as a change.
						mReportIndex = position;
						mReportCursor.moveToPosition(mReportIndex);
						mReportMainCategory = mReportCursor.getInt(mReportCursor
								.getColumnIndex("w1"));
						setButtonState(mReportMainCategory);
						selectButton(getChartPosByType(mReportCursor
								.getInt(mReportCursor
										.getColumnIndex("chart_type"))));

						mCurrencyIndex = mReportCursor.getInt(mReportCursor
								.getColumnIndex("currency_idx"));
						mLastCurrencyIndex = mCurrencyIndex;
						Log.d(TAG, "updateResultCursor reportSpinner");
						updateResultCursor();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mIB1 = (ImageButton) findViewById(R.id.imageButton1);
		mIB1.setOnClickListener(new ChartButtonClickListener());
		mIB2 = (ImageButton) findViewById(R.id.imageButton2);
		mIB2.setOnClickListener(new ChartButtonClickListener());
		mIB3 = (ImageButton) findViewById(R.id.imageButton3);
		mIB3.setOnClickListener(new ChartButtonClickListener());
		mIB4 = (ImageButton) findViewById(R.id.imageButton4);
		mIB4.setOnClickListener(new ChartButtonClickListener());

	}

	/**
	 * Searches the currency list for the entry whose seq equals id and returns its position, or -1
	 * when none matches.
	 */
	int getCurrencyPosById(int id) {
		int pos = -1;
		List<HashMap<String, String>> list = FinanceUtility
				.getCurrencySymbolList();
		for (int i = 0; i < list.size(); i++) {
			if (Integer.valueOf(list.get(i).get("seq")) == id) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Inverse of getCurrencyPosById. pos must be a valid index into the currency list.
	 */
	int getCurrencyIdByPos(int pos) {
		List<HashMap<String, String>> list = FinanceUtility
				.getCurrencySymbolList();
		return Integer.valueOf(list.get(pos).get("seq"));
	}

	/**
	 * Holds the current selection and the copies of it recorded by buildWhereString.
	 * updateResultCursor compares the two sets to skip repeated queries, and the -1 starting
	 * values make the first comparison differ.
	 */
	int mReportIndex, mChartIndex, mCurrencyIndex, mLastReportIndex = -1;
	final private int CHART_LINE = 0;
	final private int CHART_BAR = 1;
	final private int CHART_PIE = 2;
	final private int CHART_LIST = 3;
	/**
	 * Limits charts to nine items: eight named entries and one Other.
	 */
	final private int MAX_ITEM_IN_CHART = 9;
	/**
	 * Range bounds in milliseconds, loaded from the report row in onResume and replaced by the
	 * date selector's handler. The mLast* copies hold the values used for the last query.
	 */
	long mStartTime, mEndTime, mStartTime2, mEndTime2, mLastStartTime = -1,
			mLastEndTime = -1;
	DateSelector mDateSelector;
	int mLastChartIndex = -1, mLastCurrencyIndex = -1;

	/**
	 * Maps the chart_type stored on the report row to a button position: 2 gives bar, 8 pie, 1
	 * list, and any other value line.
	 */
	int getChartPosByType(int type) {
		int pos;
		switch (type) {
		case 2:
			pos = CHART_BAR;
			break;
		case 8:
			pos = CHART_PIE;
			break;
		case 1:
			pos = CHART_LIST;
			break;
		default:
			pos = CHART_LINE;
			break;
		}
		return pos;

	}

	/**
	 * Inverse mapping, used when a button choice is saved. The line position saves 4, which
	 * getChartPosByType reads back as line through its default case.
	 */
	int getChartTypeByPos(int pos) {
		int type;
		switch (pos) {
		case CHART_BAR:
			type = 2;
			break;
		case CHART_PIE:
			type = 8;
			break;
		case CHART_LIST:
			type = 1;
			break;
		default:
			type = 4;
			break;
		}
		return type;

	}

	/**
	 * Clears all four buttons first so at most one shows as selected. An id outside 0 to 3 leaves
	 * none selected.
	 */
	void selectButton(int id) {
		mIB1.setSelected(false);
		mIB2.setSelected(false);
		mIB3.setSelected(false);
		mIB4.setSelected(false);

		switch (id) {
		case CHART_LINE:
			mIB1.setSelected(true);
			break;
		case CHART_BAR:
			mIB2.setSelected(true);
			break;
		case CHART_PIE:
			mIB3.setSelected(true);
			break;
		case CHART_LIST:
			mIB4.setSelected(true);
			break;
		}

	}

	/**
	 * Rows are report kinds 1 to 9, indexed by kind minus one. Columns are line, bar, pie and
	 * list, in button order.
	 */
	final boolean REPORT_CHART_SUPPORT[][] = {
			{ true, true, false, true }, // networth
			{ true, false, false, false }, // account balance
			{ true, true, false, true }, // profit loss
			{ false, true, true, true }, // category
			{ false, true, true, true }, // class
			{ false, true, true, true }, // payee
			{ true, true, false, true }, // income expense
			{ false, false, false, true }, // transaction
			{ false, false, false, false }, };

	/**
	 * A kind of 0, or a kind above the table length, disables every button. Otherwise the row for
	 * kind minus one enables or disables each button. Kind 9 is accepted, and its row disables all
	 * four.
	 */
	void setButtonState(int id) {
		if (id == 0 || id > REPORT_CHART_SUPPORT.length) {
			mIB1.setEnabled(false);
			mIB2.setEnabled(false);
			mIB3.setEnabled(false);
			mIB4.setEnabled(false);
			Log.e(TAG, "Unknow report type");
		} else {
			boolean[] state = REPORT_CHART_SUPPORT[id - 1];
			mIB1.setEnabled(state[0]);
			mIB2.setEnabled(state[1]);
			mIB3.setEnabled(state[2]);
			mIB4.setEnabled(state[3]);
		}
	}

	/**
	 * Shared by all four buttons, each of which must carry its position as a decimal string tag.
	 * The choice is saved as chart_type on the report row before the chart is rebuilt.
	 */
	class ChartButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			int position = Integer.valueOf((String) v.getTag());
			mChartIndex = position;
			ContentValues cv = new ContentValues();
			selectButton(position);
			cv.put("chart_type", getChartTypeByPos(position));
			if (mReportCursor.getPosition() != mReportIndex) {
				mReportCursor.moveToPosition(mReportIndex);
			}
			getContentResolver().update(
					FinanceDatabase.URI_REPORT,
					cv,
					"_id="
							+ mReportCursor.getLong(mReportCursor
									.getColumnIndex("_id")), null);

			Log.d(TAG, "updateResultCursor chartSpinner");
			updateResultCursor();
		}

	}

	/**
	 * Handles messages from the date selector, which onResume hands this handler to. A message
	 * whose what equals R.layout.date_selector copies the new range and refreshes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.layout.date_selector:
				mStartTime = mDateSelector.getStart();
				mEndTime = mDateSelector.getEnd();
				Log.d(TAG, "mStartTime:" + new Date(mStartTime).toString());
				Log.d(TAG, "mEndTime:" + new Date(mEndTime).toString());
				updateResultCursor();

				break;

			}

		}

	};
	/**
	 * Register rows for the current report, set by updateResultCursor and walked by every
	 * build*DataSet method, each of which moves the cursor to its first row before starting.
	 */
	private Cursor mResultCursor;
	private Cursor mReportCursor = null;

	/**
	 * Requeries the report list, rebinds the report spinner and reloads the date range from the
	 * row at mReportIndex. It also sets the button states for the row's kind and chart type.
	 * Loading the data is left to the spinner listener and the other callers of
	 * updateResultCursor.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mReportCursor = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_REPORT, null, null, null,
				" w1 asc, w10 desc, name asc ");
		mReportCursor.moveToPosition(mReportIndex);
		Spinner reportSpinner = (Spinner) findViewById(R.id.spinner1);
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
				R.layout.my_simple_spinner_item, mReportCursor,
				new String[] { "name" }, new int[] { R.id.text1 });
		cursorAdapter
				.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		reportSpinner.setAdapter(cursorAdapter);

		cursorAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					// Customises only the name column. When w10 is 0 the row shows utf2 indented
					// by four spaces. Otherwise a w1 from 1 to 7 shows the matching
					// mReportNameDesc entry, and any other w1 falls back to the row's name. Other
					// columns use the default binding.
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

						int sub_category = cursor.getInt(cursor
								.getColumnIndex("w10"));
						int replace = cursor.getInt(cursor
								.getColumnIndex("w1")) - 1;
						if (cursor.getColumnName(columnIndex).equals(
								"name")) {
							TextView tv = (TextView) view;
							if (sub_category == 0)
								tv.setText("    "
										+ cursor.getString(cursor
												.getColumnIndex("utf2")));
							else if (replace >= 0
									&& replace < mReportNameDesc.length)
								tv.setText(mReportNameDesc[replace]);
							else
								tv.setText(cursor.getString(cursor
										.getColumnIndex("name")));

							return true;
						} else
							return false;
					}
				});
		mReportCursor.moveToPosition(mReportIndex);
		mStartTime = mReportCursor
				.getLong(mReportCursor
						.getColumnIndex("start_time"));
		// Records the loaded range as the last-used range. updateResultCursor still runs when any
		// other recorded field differs.
		mLastStartTime = mStartTime;
		mEndTime = mReportCursor.getLong(mReportCursor
				.getColumnIndex("end_time"));
		mLastEndTime = mEndTime;
		mDateSelector.setStart(mStartTime);
		mDateSelector.setEnd(mEndTime);

		mDateSelector.setHandler(mHandler);
		reportSpinner.setSelection(mReportIndex);
		mReportMainCategory = mReportCursor.getInt(mReportCursor
				.getColumnIndex("w1"));
		setButtonState(mReportMainCategory);
		selectButton(getChartPosByType(mReportCursor.getInt(mReportCursor
				.getColumnIndex("chart_type"))));

	}

	/**
	 * Writes start_time and end_time back to the report row only when they differ from the stored
	 * values, so an unchanged range sends no update.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "OnPause!");
		ContentValues cv = new ContentValues();
		mReportCursor.moveToPosition(mReportIndex);
		if (mStartTime != mReportCursor.getLong(mReportCursor
				.getColumnIndex("start_time"))) {
			cv.put("start_time", mStartTime);
		}
		if (mEndTime != mReportCursor.getLong(mReportCursor
				.getColumnIndex("end_time"))) {
			cv.put("end_time", mEndTime);

		}
		if (cv.size() > 0) {
			long id = mReportCursor.getLong(mReportCursor
					.getColumnIndex("_id"));
			Log.d(TAG, "update database id:" + id);
			getContentResolver().update(FinanceDatabase.URI_REPORT, cv,
					"_id=" + id, null);
		}
		super.onPause();

	}

	/**
	 * Returns "payee_idx in (a,b,...) and ", or an empty string for an empty list. If any selected
	 * payee has a blank name, every blank-named payee seq is appended, and the caller's list grows
	 * with them.
	 */
	private String buildPayeeStringFromList(ArrayList<Integer> list) {
		String ws = "";

		int check;

		List<HashMap<String, String>> payeeList = FinanceUtility.getPayeeList();
		for (int i = 0; i < list.size(); i++) {
			check = list.get(i);
			// A selected payee without a name stands for every payee without a name
			if (FinanceUtility.getPayeeStringById(check).trim().equals("")) {
				for (int j = 0; j < payeeList.size(); j++) {
					HashMap<String, String> map = payeeList.get(j);
					if (map.get("name").trim().compareTo("") == 0) {
						int seq = Integer.valueOf(map.get("seq"));
						if (!list.contains(seq))
							list.add(seq);
					}

				}
				break;
			}
		}
		if (list.size() > 0) {
			ws += "payee_idx";
			ws += " in (";
			for (int val : list) {
				ws += val;
				ws += ",";

			}

			// Drops the trailing comma before closing the list.
			ws = ws.substring(0, ws.length() - 1);
			ws += ") and ";

			return ws;
		} else
			return "";

	}

	/**
	 * Returns "column in (ids) and ", or an empty string for an empty list. For from_account
	 * outside transaction reports, -1 joins the list, so ids 3 and 4 give "from_account in (3,4,
	 * -1 ) and ".
	 */
	private String buildStringFromList(ArrayList<Integer> list, String column) {
		String ws = "";

		if (list.size() > 0) {
			ws += column;
			ws += " in (";
			for (int val : list) {
				ws += val;
				ws += ",";
			}

			ws = ws.substring(0, ws.length() - 1);
			if(column.compareToIgnoreCase("from_account")==0&&mReportMainCategory!=REPORT_TRANSACTION)
				ws += ", -1 ";
			ws += ") and ";

			return ws;
		} else
			return "";

	}

	/**
	 * Returns "( category_id in (ids ) or w6 > 0) and ". Rows with w6 above zero pass the category
	 * filter whatever their own category_id.
	 */
	private String buildCategoryStringFromList(ArrayList<Integer> list) {
		String ws = "";

		if (list.size() > 0) {
			ws += "( category_id in (";
			for (int val : list) {
				ws += val;
				ws += ",";
			}

			ws = ws.substring(0, ws.length() - 1);
			ws += " ) or w6 > 0";
			ws += ") and ";

			return ws;
		} else
			return "";

	}

	/**
	 * Ids from the report's filter rows, grouped by type. buildWhereString fills these lists, and
	 * buildExpenseDataSet checks split lines against the category and class lists.
	 */
	private ArrayList<Integer> mFilterListAccount, mFilterListCategory,
			mFilterListPayee, mFilterListTransfer, mFilterListClass;

	/**
	 * Records the current selection as the last-built state, collects the report's filter rows by
	 * name, and assembles the where clause. Every filter piece ends in " and ", so the time
	 * condition always completes the string.
	 */
	private String buildWhereString() {
		mLastReportIndex = mReportIndex;
		mLastStartTime = mStartTime;
		mLastEndTime = mEndTime;
		mLastChartIndex = mChartIndex;
		mLastCurrencyIndex = mCurrencyIndex;
		String ret = "", name;
		name = mReportCursor.getString(mReportCursor
				.getColumnIndex("name"));
		Cursor c = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_REPORT_FILTER, null, "name=?",
				new String[] { name }, null);
		c.moveToFirst();
		mFilterListAccount = new ArrayList<Integer>();
		mFilterListCategory = new ArrayList<Integer>();
		mFilterListClass = new ArrayList<Integer>();
		mFilterListPayee = new ArrayList<Integer>();
		mFilterListTransfer = new ArrayList<Integer>();
		// Runs only when the cursor has rows and stops after the last one. An unknown type is
		// logged and skipped.
		while (c.getCount() > 0) {
			String type = c.getString(c.getColumnIndex("type"));
			if (type.compareTo("account") == 0)
				mFilterListAccount.add(c.getInt(c
						.getColumnIndex("idx")));
			else if (type.compareTo("category") == 0)
				mFilterListCategory.add(c.getInt(c
						.getColumnIndex("idx")));
			else if (type.compareTo("class") == 0)
				mFilterListClass.add(c.getInt(c
						.getColumnIndex("idx")));
			else if (type.compareTo("payee") == 0)
				mFilterListPayee.add(c.getInt(c
						.getColumnIndex("idx")));
			else if (type.compareTo("transfer") == 0)
				mFilterListTransfer.add(c.getInt(c
						.getColumnIndex("idx")));
			else
				Log.e(TAG, "Error type:" + type);

			if (c.isLast())
				break;
			c.moveToNext();

		}
		c = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null, null,
				null, null);
		// A filter list that covers its whole table filters nothing, so it is cleared and emits no
		// condition. Accounts are compared by plain count. For categories (only rows with
		// parent_idx<>0), payees and classes, a -1 entry counts as one more row. With five payees,
		// a filter of those five plus -1 has size 6, equals 5 + 1, and is cleared.
		if (c.getCount() == mFilterListAccount.size())
			mFilterListAccount.clear();
		c.close();
		c = getContentResolver().query(FinanceDatabase.URI_CATEGORY, null,
				"parent_idx<>0", null, null);
		int count = c.getCount();
		count += (mFilterListCategory.contains(-1) ? 1 : 0);
		Log.d(TAG, "count:" + count + " size:" + mFilterListCategory.size());
		if ( count == mFilterListCategory.size())
			mFilterListCategory.clear();
		c.close();
		c = getContentResolver().query(FinanceDatabase.URI_PAYEE, null, null,
				null, null);
		count = c.getCount();
		count += (mFilterListPayee.contains(-1) ? 1 : 0);
		Log.d(TAG, "count:" + count + " size:" + mFilterListPayee.size());
		if ( count == mFilterListPayee.size())
			mFilterListPayee.clear();
		c.close();
		c = getContentResolver().query(FinanceDatabase.URI_CLASS, null, null,
				null, null);
		count = c.getCount();
		count += (mFilterListClass.contains(-1) ? 1 : 0);
		Log.d(TAG, "count:" + count + " size:" + mFilterListClass.size());
		if ( count == mFilterListClass.size())
			mFilterListClass.clear();
		c.close();
		// Compares transfer filters with the account count. They are kept for transaction reports
		// even when they cover every account.
		c = FinanceUtility.myManagedQuery(this,FinanceDatabase.URI_ACCOUNT, null, null, null, null);
		if (c.getCount() == mFilterListTransfer.size()&&mReportMainCategory!=REPORT_TRANSACTION)
			mFilterListTransfer.clear();

		// Account filters apply to to_account and transfer filters to from_account. Transaction
		// reports replace the category filter with category_id=-1.
		ret += buildStringFromList(mFilterListAccount, "to_account");
		if (mReportMainCategory == REPORT_TRANSACTION)
			ret += " category_id=-1 and ";
		else
			ret += buildCategoryStringFromList(mFilterListCategory);
		ret += buildPayeeStringFromList(mFilterListPayee);
		ret += buildStringFromList(mFilterListClass, "class_id");
		ret += buildStringFromList(mFilterListTransfer,
				"from_account");

		// Balance and net worth reports take every row up to one day (86400000 ms) past the end,
		// so their running totals include all earlier history. Other reports use the half-open
		// range from start to end.
		if (mReportMainCategory == REPORT_ACCOUNT_BALANCE
				|| mReportMainCategory == REPORT_NETWORTH) {

			ret += "time <= " + (mEndTime + FinanceUtility.MILIS_IN_DAY);
		} else {
			ret += "time >=" + mStartTime + " and "
					+ "time <" + mEndTime;

		}

		Log.d(TAG, "Query condition:" + ret);
		Log.d(TAG, "Start time:" + new Date(mStartTime).toString());
		Log.d(TAG, "End time:" + new Date(mEndTime).toString());
		return ret;

	}

	/**
	 * Rebuilds only when the report, range, chart kind or currency differs from the values
	 * buildWhereString recorded.
	 */
	private void updateResultCursor() {
		long t1 = new Date().getTime(), t2;

		if (mLastReportIndex == mReportIndex && mLastStartTime == mStartTime
				&& mLastEndTime == mEndTime && mLastChartIndex == mChartIndex
				&& mLastCurrencyIndex == mCurrencyIndex)
			return;
		else
			Log.d(TAG, "continue!!");
		// Sorts account balance rows by to_account and then time, because
		// buildAccountBalanceDataSet groups consecutive rows by account. The monthly builders need
		// plain time order.
		if (mReportMainCategory == REPORT_ACCOUNT_BALANCE)
			mResultCursor = FinanceUtility.myManagedQuery(this,
					FinanceDatabase.URI_REGISTER, null, buildWhereString(),
					null, "to_account, time asc");
		else
			mResultCursor = FinanceUtility.myManagedQuery(this,
					FinanceDatabase.URI_REGISTER, null, buildWhereString(),
					null, "time asc");
		Log.d(TAG, "Query reuslt number = " + mResultCursor.getCount());
		t2 = new Date().getTime();
		Log.d(TAG, "Time consumed [" + (t2 - t1) + "]");
		redrawChart();

	}

	/**
	 * Chooses the drawer by report kind and the draw method by chart kind, then replaces the chart
	 * area's content. An unknown report kind leaves the area untouched, while a null view leaves
	 * it empty.
	 */
	private void redrawChart() {
		ReportDraw draw = null;
		switch (mReportMainCategory) {
		case REPORT_NETWORTH:
			draw = this.new NetworthDraw(this);
			break;
		case REPORT_ACCOUNT_BALANCE:
			draw = this.new AccountBalanceDraw(this);
			break;
		case REPORT_PROFIT_LOSS:
			draw = this.new ProfitLossDraw(this);
			break;
		case REPORT_SPENDING_CATEGORY:
			draw = this.new CategoryDraw(this);
			break;
		case REPORT_SPENDING_CLASS:
			draw = this.new ClassDraw(this);
			break;
		case REPORT_SPENDING_PAYEE:
			draw = this.new PayeeDraw(this);
			break;
		case REPORT_INCOME_EXPENSE:
			draw = this.new IncomeExpenseDraw(this);
			break;
		case REPORT_TRANSACTION:
			draw = this.new TransactionDraw(this);
			break;

		}
		if (draw != null) {
			View v = null;
			switch (mChartIndex) {
			case CHART_LINE:
				v = draw.drawLineChart();
				break;
			case CHART_BAR:
				v = draw.drawBarChart();
				break;
			case CHART_PIE:
				v = draw.drawPieChart();
				break;
			case CHART_LIST:
				v = draw.drawListChart();
				break;

			}
			mLayoutChart.removeAllViews();
			if (v != null)
				mLayoutChart.addView(v);
		}
	}

	/**
	 * Applies the title, axis ranges and colors shared by all XY charts. The y maximum gets 10%
	 * headroom, and a maximum at or below zero becomes 0: 200 gives 220 and -50 gives 0. X labels
	 * are set to zero so only the drawers' text labels appear. Theme type 0 uses black axes and
	 * labels; any other uses light gray.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);

		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax((yMax > 0 ? yMax : 0) * 1.1);
		renderer.setXLabels(0);
		renderer.setYLabels(5);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
			renderer.setAxesColor(Color.BLACK);
		else
			renderer.setAxesColor(Color.LTGRAY);
		renderer.setShowGrid(false);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
			renderer.setLabelsColor(Color.BLACK);
		else
			renderer.setLabelsColor(Color.LTGRAY);
		renderer.setZoomButtonsVisible(true);
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		renderer.setClickEnabled(true);
		renderer.setShowGridX(true);
		renderer.setShowGridY(true);

	}

	/**
	 * Creates one renderer per dataset series, colored from mColors in turn. With multiColor, each
	 * bar also gets a dashed stroke and a gradient from white at an adjusted minimum to its own
	 * color at its maximum.
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(
			XYMultipleSeriesDataset dataset, boolean multiColor) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(CHART_AXIS_TEXT_SIZE);
		renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE);
		renderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);
		renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE) {
			renderer.setYLabelsColor(0, Color.BLACK);
			renderer.setXLabelsColor(Color.BLACK);
		} else {
			renderer.setYLabelsColor(0, Color.LTGRAY);
			renderer.setXLabelsColor(Color.LTGRAY);
		}
		renderer.setMargins(new int[] { 20, 35, 20, 20 });
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(true, false);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(mColors[i % mColors.length]);
			if (multiColor) {
				XYSeries series = dataset.getSeriesAt(i);
				double max = series.getMaxY();
				double min = series.getMinY();
				// A one-point series has equal min and max. A positive value such as 50 then
				// starts the gradient at -40, while a value at or below zero sets max to 0. When
				// min and max differ, a positive min is cut to a fifth and a zero or negative min
				// is multiplied by 1.2.
				if (max == min) {
					if (max > 0)
						min = -0.8 * max;
					else
						max = 0;
				} else if (min > 0)
					min *= 0.2;
				else
					min *= 1.2;
				r.setStroke(BasicStroke.DASHED);
				r.setGradientStart(min, Color.WHITE);
				r.setGradientStop(max, mColors[i % mColors.length]);
				r.setGradientEnabled(true);
			}
			renderer.addSeriesRenderer(r);

		}
		renderer.setXLabelsAngle(315);
		return renderer;
	}

	/**
	 * length must match the number of series in the dataset, because each series needs its own
	 * renderer.
	 */
	protected XYMultipleSeriesRenderer buildLineRenderer(int length) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(CHART_AXIS_TEXT_SIZE);
		renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE);
		renderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);
		renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE) {
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsColor(0, Color.BLACK);
		} else {
			renderer.setXLabelsColor(Color.LTGRAY);
			renderer.setYLabelsColor(0, Color.LTGRAY);
		}
		renderer.setMargins(new int[] { 30, 35, 40, 20 });
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(mColors[i%mColors.length]);
			r.setDisplayChartValues(false);
			r.setLineWidth(2f);
			renderer.addSeriesRenderer(r);
		}
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(true, false);

		renderer.setXLabelsAngle(315);
		return renderer;
	}

	/**
	 * Adds one color per slice, so length should match the number of slices the drawer adds.
	 */
	protected DefaultRenderer buildCategoryRenderer(int length) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);
		renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);
		renderer.setMargins(new int[] { 20, 35, 20, 0 });
		renderer.setFitLegend(true);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
			renderer.setLabelsColor(Color.BLACK);
		else
			renderer.setLabelsColor(Color.LTGRAY);

		for (int i = 0; i < length; i++) {

			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(mColors[i%mColors.length]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Eighteen colors, used in turn by index modulo the array length, so series 18 repeats the
	 * color of series 0.
	 */
	private int mColors[] = { 0xff32cd32, Color.RED, 0xffffd700, Color.CYAN,
			Color.MAGENTA, Color.LTGRAY, 0xff8fbc8f, 0xffb8860b, 0xff8b0000,
			0xff6495ed, 0xffbdb76b, Color.GRAY, 0xff004f00,
			0xff4f0000, 0xff4f4f00, 0xffadff2f,
			0xffdaa520, 0xff4f004f, };

	/**
	 * Sums the absolute values of entries with non-null keys. Each value passes through a double
	 * before it is added.
	 */
	private long getSum(List<Entry<Integer, Long>> list) {
		long sum = 0;
		for (Entry<Integer, Long> entry : list) {
			if (entry.getKey() == null)
				continue;
			double val = entry.getValue();
			if (val < 0)
				val *= -1;
			sum += val;

		}
		return sum;
	}

	/**
	 * Computes the same absolute sum entirely in long arithmetic.
	 */
	private long getSumWithoutSign(List<Entry<Integer, Long>> list) {
		long sum = 0;
		for (Entry<Integer, Long> entry : list) {
			if (entry.getKey() == null)
				continue;
			long val = entry.getValue();
			if (val < 0)
				val *= -1;
			sum += val;
		}
		return sum;
	}

	/**
	 * Returns the ratio of the account currency's rate to the report currency's rate on the given
	 * date, both taken from getCurrencyRateByDate.
	 */
	private double getRate(long time, int currency) {
		double rate1 = FinanceUtility.getCurrencyRateByDate(time, currency);
		double rate2 = FinanceUtility.getCurrencyRateByDate(time,
				mCurrencyIndex);
		return rate1 / rate2;

	}

	/**
	 * Converts an amount from the account's currency into mCurrencyIndex by dividing by getRate.
	 * Equal currencies return the amount unchanged, and a zero rate counts as 1. With rates 2.0
	 * and 0.5, 1000 becomes 250. The compound division truncates, so 1000 at rate 3 becomes 333.
	 */
	private long getRatedAmount(int account, long time, long amount) {
		int account_currency = FinanceUtility.getAccountCurrency(account);
		if (account_currency != mCurrencyIndex) {
			double rate = getRate(time, account_currency);
			if (rate == 0)
				rate = 1;
			amount /= rate;
		} 
		return amount;

	}

	/**
	 * Totals the result rows in report currency by the given column (category_id, payee_idx or
	 * class_id) and returns the totals sorted by falling magnitude. It also rebuilds mIdList so
	 * each position holds the register _ids behind the entry at the same position.
	 */
	@SuppressLint("UseSparseArrays")
	private List<Map.Entry<Integer, Long>> buildExpenseDataSet(String name) {
		long t1 = new Date().getTime();
		mResultCursor.moveToFirst();
		HashMap<Integer, Long> dataset = new HashMap<Integer, Long>();
		HashMap<Integer, List<Long>> tmpIdList = new HashMap<Integer, List<Long>>();
		long id;
		while (mResultCursor.getCount() > 0) {

			int i = mResultCursor.getInt(mResultCursor
					.getColumnIndex("w6"));

			id = mResultCursor.getLong(mResultCursor
					.getColumnIndex("_id"));
			int account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("to_account"));
			int key = mResultCursor.getInt(mResultCursor.getColumnIndex(name));
			long time = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));
			// Replaces a row whose w6 is non-zero by its split lines from URI_SPLIT, matched on
			// register_seq equal to the row's seq.
			if (i != 0) {
				int seq = mResultCursor.getInt(mResultCursor
						.getColumnIndex("seq"));
				Cursor c = getContentResolver().query(
						FinanceDatabase.URI_SPLIT, null,
						"register_seq=" + seq, null,
						null);
				Log.d(TAG, "split count:" + c.getCount() + " seq:" + seq);
				for (int j = 0; j < c.getCount(); j++) {
					c.moveToPosition(j);
					int cat_id = c.getInt(c
							.getColumnIndex("category_id"));
					int class_id = c.getInt(c
							.getColumnIndex("class_id"));
					long val;
					// Counts a split line only when the category filter is empty, holds -1 or the
					// line's category, and the class filter is empty, holds -1 or the line's class.
					if ((mFilterListCategory.isEmpty() || mFilterListCategory.contains(-1) || mFilterListCategory
							.contains(cat_id))
							&& (mFilterListClass.isEmpty() || mFilterListClass.contains(-1) || mFilterListClass
									.contains(class_id))) {

						// Category and class totals use the split line's own id. Payee totals keep
						// the parent row's payee, because only category_id and class_id are read
						// from the split.
						if (name.compareTo("class_id") == 0
								|| name.compareTo("category_id") == 0)
							key = c.getInt(c.getColumnIndex(name));
						// When the report row's w3 is non-zero, each category is rolled up to its
						// top parent's seq, so all children share one total.
						if (name.compareTo("category_id") == 0
								&& mReportCursor
										.getInt(mReportCursor
												.getColumnIndex("w3")) != 0)
							key = FinanceUtility
									.getCategoryTopParentSeq(FinanceUtility
											.getCategoryIdxBySeq(key));
						val = c.getLong(c
								.getColumnIndex("amount"));
						if (!dataset.containsKey(key)) {
							// Converts each amount with the parent row's account and time. The
							// row's _id is recorded under the key once for every counted line.
							dataset.put(key, getRatedAmount(account, time, val));
							List<Long> l = new ArrayList<Long>();
							l.add(id);
							tmpIdList.put(key, l);
						} else {
							long tmp = dataset.get(key);

							tmp += getRatedAmount(account, time, val);
							dataset.put(key, tmp);
							List<Long> l = tmpIdList.get(key);
							l.add(id);
							tmpIdList.put(key, l);
						}
					}
				}
				c.close();
			} else {
				key = mResultCursor.getInt(mResultCursor.getColumnIndex(name));

				if (name.compareTo("category_id") == 0
						&& mReportCursor.getInt(mReportCursor
								.getColumnIndex("w3")) != 0)
					key = FinanceUtility.getCategoryTopParentSeq(FinanceUtility
							.getCategoryIdxBySeq(key));

				long val = mResultCursor.getLong(mResultCursor
						.getColumnIndex("amount"));

				if (!dataset.containsKey(key)) {
					dataset.put(key, getRatedAmount(account, time, val));
					List<Long> l = new ArrayList<Long>();
					l.add(id);
					tmpIdList.put(key, l);
				} else {
					long tmp = dataset.get(key);
					tmp += getRatedAmount(account, time, val);

					dataset.put(key, tmp);
					List<Long> l = tmpIdList.get(key);
					l.add(id);
					tmpIdList.put(key, l);
				}
			}
			if (mResultCursor.isLast())
				break;
			else
				mResultCursor.moveToNext();
		}
		List<Map.Entry<Integer, Long>> list_data = new ArrayList<Map.Entry<Integer, Long>>(
				dataset.entrySet());
		// Orders entries by absolute value in whole units after integer division by 10000. For
		// example, -500000 and 2000000 compare as 50 and 200, so the second comes first. Values
		// within the same whole unit compare equal.
		Collections.sort(list_data,
				new Comparator<Map.Entry<Integer, Long>>() {

					public int compare(Entry<Integer, Long> entry0,
							Entry<Integer, Long> entry1) {

						long v0 = entry0.getValue()
								/ 10000L;
						long v1 = entry1.getValue()
								/ 10000L;
						if (v0 <= 0)
							v0 *= -1;
						if (v1 <= 0)
							v1 *= -1;
						return (int) (v1 - v0);
					}
				});
		// Builds mIdList in the sorted order, so chart and list positions index it directly.
		mIdList = new ArrayList<List<Long>>();
		for (int i = 0; i < list_data.size(); i++) {
			int id2 = list_data.get(i).getKey();
			mIdList.add(tmpIdList.get(id2));
		}
		long t2 = new Date().getTime();
		Log.d(TAG, "time conusmed[" + (t2 - t1) + "]");

		return list_data;
	}

	/**
	 * Builds one net worth point per month boundary by summing running per-account totals, each
	 * converted at the boundary time. It relies on the time-ascending order set by
	 * updateResultCursor.
	 */
	@SuppressLint("UseSparseArrays")
	private List<HashMap<String, Long>> buildNetworthDataSet() {
		long t1 = new Date().getTime();
		List<HashMap<String, Long>> dataset = new ArrayList<HashMap<String, Long>>(
				mResultCursor.getCount());
		HashMap<Integer, Long> subTotal = new HashMap<Integer, Long>();

		mResultCursor.moveToFirst();
		// Starts at element 1 of the getMonthList result, so the first point is taken at that
		// boundary.
		List<Long> timeList = FinanceUtility.getMonthList(mStartTime, mEndTime);
		int index = 1;
		long timePtr = timeList.get(index);
		while (mResultCursor.getCount() > 0) {
			HashMap<String, Long> map = new HashMap<String, Long>();
			int account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("to_account"));
			long val = mResultCursor.getLong(mResultCursor
					.getColumnIndex("amount"));

			long time = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));
			Log.d(TAG, "cursor time:" + new Date(time).toString());
			Log.d(TAG, "timePtr:" + new Date(timePtr).toString());
			// A row at or past the boundary closes the month: the totals so far, converted at
			// timePtr, become that boundary's point. The same row is then checked again against
			// the next boundary, so a run of months with no rows gets one point each.
			if (time >= timePtr) {
				long total = 0;
				map = new HashMap<String, Long>();
				map.put("time", timePtr);
				Set<Entry<Integer, Long>> s = subTotal.entrySet();
				Iterator<Entry<Integer, Long>> i = s.iterator();
				while (i.hasNext()) {
					Entry<Integer, Long> m = i.next();

					total += getRatedAmount(m.getKey(), timePtr, m.getValue());
				}

				map.put("val", total);
				dataset.add(map);

				index++;
				if (index < timeList.size())
					timePtr = timeList.get(index);
				else
					break;
				// Re-check the same row against the next month boundary
				continue;
			}
			// Rows before the boundary add their raw amount to their account's running total.
			// Currency conversion happens only when a point is taken.
			if (subTotal.containsKey(account)) {
				subTotal.put(account, subTotal.get(account) + val);
			} else {
				subTotal.put(account, val);
			}

			if (mResultCursor.isLast())
				break;
			else
				mResultCursor.moveToNext();
		}

		// Boundaries after the last row get points that carry the final totals.
		while (index < timeList.size()) {
			timePtr = timeList.get(index++);
			HashMap<String, Long> map;
			map = new HashMap<String, Long>();
			long total = 0;
			Set<Entry<Integer, Long>> s = subTotal.entrySet();
			Iterator<Entry<Integer, Long>> i = s.iterator();
			while (i.hasNext()) {
				Entry<Integer, Long> m = i.next();
				total += getRatedAmount(m.getKey(), timePtr, m.getValue());
			}
			map.put("time", timePtr);
			map.put("val", total);
			dataset.add(map);
		}

		Log.d(TAG, "dataset size:" + dataset.size());
		long t2 = new Date().getTime();
		Log.d(TAG, "time consumed:[" + (t2 - t1) + "]");

		return dataset;
	}

	/**
	 * Builds per-account running balances from rows sorted by to_account and then time. A row is
	 * kept as a point when its time reaches the account's sampling time, which then moves forward
	 * one step of (end - start) / 100; each account's last row is kept as well. For a 100-day
	 * range the step is one day: of rows at 0.5, 0.7 and 1.5 days, the one at 0.7 is not kept,
	 * but its amount still enters later totals.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Object> buildAccountBalanceDataSet() {

		HashMap<Integer, Object> resultMap = new HashMap<Integer, Object>();
		mResultCursor.moveToFirst();
		int lastAccount = -1;
		List<HashMap<String, Long>> accList = new ArrayList<HashMap<String, Long>>();
		long total = 0;
		long unit = (mEndTime - mStartTime) / NUM_TIME_POINTS, timePtr = 0;
		boolean tailPoint = false;

		for (int i = 0; i < mResultCursor.getCount(); i++) {
			mResultCursor.moveToPosition(i);
			int account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("to_account"));
			long amount = mResultCursor.getLong(mResultCursor
					.getColumnIndex("amount"));
			long time = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));
			// On a new account, stores the previous account's list, then resets the list, sampling
			// time and total.
			if (account != lastAccount) {
				if (lastAccount != -1) {
					resultMap.put(lastAccount, accList);
				}
				accList = new ArrayList<HashMap<String, Long>>();
				timePtr = mStartTime;
				lastAccount = account;
				total = 0;
				tailPoint = false;
			}
			HashMap<String, Long> map = new HashMap<String, Long>();
			total += getRatedAmount(account, time, amount);
			// An unsampled row stays only while it is the account's last point, so the line
			// ends on the final balance.
			if (tailPoint)
				accList.remove(accList.size() - 1);
			tailPoint = time < timePtr;
			if (!tailPoint)
				timePtr += unit;
			map.put("time", time);
			map.put("val", total);
			accList.add(map);

		}
		// Stores the last account's list after the loop ends.
		if (lastAccount != -1)
			resultMap.put(lastAccount, accList);
		return resultMap;
	}

	/**
	 * Sorts each month's amounts into income or expense by getCategoryType, where 0 means income.
	 * It emits three parallel lists with one entry per boundary: income, expense negated, and
	 * their sum.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Object> buildIncomeExpenseDataSet() {
		HashMap<Integer, Object> resultMap = new HashMap<Integer, Object>();
		mResultCursor.moveToFirst();

		List<HashMap<String, Long>> incomeList = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> expenseList = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> balanceList = new ArrayList<HashMap<String, Long>>();

		List<Long> timeList = FinanceUtility.getMonthList(mStartTime, mEndTime);
		long income = 0;
		long expense = 0;
		int index = 1;
		long timePtr = timeList.get(index);
		Log.d(TAG,
				"mResultCursor.getCount()" + mResultCursor.getCount());
		for (int i = 0; i < mResultCursor.getCount(); i++) {
			mResultCursor.moveToPosition(i);
			int to_account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("to_account"));
			int from_account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("from_account"));
			int category = mResultCursor.getInt(mResultCursor
					.getColumnIndex("category_id"));
			long amount = mResultCursor.getLong(mResultCursor
					.getColumnIndex("amount"));
			long time = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));
			int split_count = mResultCursor.getInt(mResultCursor
					.getColumnIndex("w6"));
			
			// Equivalent to: category is not -1, or the row has from_account -1 and w6 above zero.
			// For example, a row with category -1, from_account -1 and w6 of 2 is counted through
			// its split lines, while category -1 with from_account 5 is skipped.
			if ((category != -1 || from_account == -1)
					&& (category != -1 || split_count > 0)) {

				// Reaching a boundary closes the month and resets the running sums. The inner loop
				// then emits zero entries for every later boundary that still lies before this
				// row, so months without rows appear as zeros.
				if (time >= timePtr) {
					HashMap<String, Long> map = new HashMap<String, Long>();
					map.put("time", timePtr);
					map.put("val", income);
					incomeList.add(map);
					map = new HashMap<String, Long>();
					map.put("time", timePtr);
					map.put("val", -1 * expense);
					expenseList.add(map);

					map = new HashMap<String, Long>();
					map.put("time", timePtr);
					map.put("val", income + expense);
					balanceList.add(map);
					index++;
					income = 0;
					expense = 0;
					if (index < timeList.size()) {
						timePtr = timeList.get(index);
						while (timePtr < time) {
							map = new HashMap<String, Long>();
							map.put("time", timePtr);
							map.put("val", income);
							incomeList.add(map);
							map = new HashMap<String, Long>();
							map.put("time", timePtr);
							map.put("val", -1 * expense);
							expenseList.add(map);

							map = new HashMap<String, Long>();
							map.put("time", timePtr);
							map.put("val", income + expense);
							balanceList.add(map);
							index++;
							if (index < timeList.size())
								timePtr = timeList.get(index);
						}
					}
				}

				// Skips split lines with category -1. The others are classified by their own
				// category but converted with the parent row's account and time.
				if (split_count > 0) {
					int seq = mResultCursor.getInt(mResultCursor
							.getColumnIndex("seq"));
					Cursor c = getContentResolver().query(
							FinanceDatabase.URI_SPLIT, null,
							"register_seq=" + seq, null,
							null);
					for (int j = 0; j < c.getCount(); j++) {
						c.moveToPosition(j);
						category = c.getInt(c
								.getColumnIndex("category_id"));
						amount = c.getLong(c
								.getColumnIndex("amount"));
						if (category != -1) {
							if (FinanceUtility.getCategoryType(category) == FinanceDatabase.TYPE_INCOME)
								income += getRatedAmount(to_account, time,
										amount);
							else
								expense += getRatedAmount(to_account, time,
										amount);
						}
					}
					c.close();
				} else {
					if (FinanceUtility.getCategoryType(category) == FinanceDatabase.TYPE_INCOME)
						income += getRatedAmount(to_account, time, amount);
					else
						expense += getRatedAmount(to_account, time, amount);
				}
			}
		}

		// Gives each remaining boundary one entry. The first carries the sums since the last
		// boundary; later ones are zero because the sums were reset.
		while (index < timeList.size()) {
			timePtr = timeList.get(index++);
			HashMap<String, Long> map;
			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", income);
			incomeList.add(map);

			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", -1 * expense);
			expenseList.add(map);

			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", income + expense);
			balanceList.add(map);
			income = 0;
			expense = 0;
		}

		resultMap.put(0, incomeList);
		resultMap.put(1, expenseList);
		resultMap.put(2, balanceList);
		return resultMap;
	}

	/**
	 * Uses the same monthly bucketing as buildIncomeExpenseDataSet, but every row counts and
	 * amounts are split by sign: negative into loss, the rest into profit. Loss is stored negated,
	 * so a month with +300 and -100 gives profit 300, loss 100 and difference 200.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Object> buildProfitLossDataSet() {
		HashMap<Integer, Object> resultMap = new HashMap<Integer, Object>();
		mResultCursor.moveToFirst();

		List<HashMap<String, Long>> profitList = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> lossList = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> balanceList = new ArrayList<HashMap<String, Long>>();

		List<Long> timeList = FinanceUtility.getMonthList(mStartTime, mEndTime);
		long profit = 0;
		long loss = 0;
		int index = 1;
		long timePtr = timeList.get(index);
		for (int i = 0; i < mResultCursor.getCount(); i++) {
			mResultCursor.moveToPosition(i);
			int account = mResultCursor.getInt(mResultCursor
					.getColumnIndex("to_account"));
			long amount = mResultCursor.getLong(mResultCursor
					.getColumnIndex("amount"));
			long time = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));

			int split_count = mResultCursor.getInt(mResultCursor
					.getColumnIndex("w6"));
			if (time >= timePtr) {
				HashMap<String, Long> map = new HashMap<String, Long>();
				map.put("time", timePtr);
				map.put("val", profit);
				profitList.add(map);
				map = new HashMap<String, Long>();
				map.put("time", timePtr);
				map.put("val", -1 * loss);
				lossList.add(map);

				map = new HashMap<String, Long>();
				map.put("time", timePtr);
				map.put("val", profit + loss);
				balanceList.add(map);
				index++;
				profit = 0;
				loss = 0;
				if (index < timeList.size()) {
					timePtr = timeList.get(index);
					while (timePtr < time) {
						map = new HashMap<String, Long>();
						map.put("time", timePtr);
						map.put("val", profit);
						profitList.add(map);
						map = new HashMap<String, Long>();
						map.put("time", timePtr);
						map.put("val", -1 * loss);
						lossList.add(map);

						map = new HashMap<String, Long>();
						map.put("time", timePtr);
						map.put("val", profit + loss);
						balanceList.add(map);

						index++;
						if (index < timeList.size())
							timePtr = timeList.get(index);
					}
				}
			}
			// Classifies split rows line by line, so a split of +500 and -200 adds 500 to profit
			// and -200 to loss.
			if (split_count > 0) {
				int seq = mResultCursor.getInt(mResultCursor
						.getColumnIndex("seq"));
				Cursor c = getContentResolver().query(
						FinanceDatabase.URI_SPLIT, null,
						"register_seq=" + seq, null,
						null);
				for (int j = 0; j < c.getCount(); j++) {
					c.moveToPosition(j);
					amount = c.getLong(c
							.getColumnIndex("amount"));
					if (amount < 0)
						loss += getRatedAmount(account, time, amount);
					else
						profit += getRatedAmount(account, time, amount);
				}
				c.close();
			} else {
				if (amount < 0)
					loss += getRatedAmount(account, time, amount);
				else
					profit += getRatedAmount(account, time, amount);
			}
		}

		while (index < timeList.size()) {
			timePtr = timeList.get(index++);
			HashMap<String, Long> map;
			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", profit);
			profitList.add(map);

			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", -1 * loss);
			lossList.add(map);

			map = new HashMap<String, Long>();
			map.put("time", timePtr);
			map.put("val", profit + loss);
			balanceList.add(map);
			profit = 0;
			loss = 0;
		}

		resultMap.put(0, profitList);
		resultMap.put(1, lossList);
		resultMap.put(2, balanceList);
		return resultMap;
	}

	/**
	 * Collects the _id of every result row into one list, stored as the only entry of mIdList.
	 */
	private void buildTransactionDataSet() {
		long t1 = new Date().getTime();
		mResultCursor.moveToFirst();

		mIdList = new ArrayList<List<Long>>();
		List<Long> tmpList = new ArrayList<Long>();
		long id;
		for (int i = 0; i < mResultCursor.getCount(); i++) {
			mResultCursor.moveToPosition(i);
			id = mResultCursor.getLong(mResultCursor
					.getColumnIndex("_id"));
			tmpList.add(id);
		}

		mIdList.add(tmpList);

		long t2 = new Date().getTime();
		Log.d(TAG, "time conusmed[" + (t2 - t1) + "]");
	}

	/**
	 * Opens FinanceRegisterViewer with the _ids at position idx of mIdList, passed under idList as
	 * the string "(id1,id2,...)". Nothing opens when that entry holds no ids.
	 */
	void showTransactions(int idx) {
		List<Long> l = mIdList.get(idx >= 0 ? idx : MAX_ITEM_IN_CHART - 1);
		if (l.size() > 0) {
			String s = "(";
			if (idx >= 0)
				for (int i = 0; i < l.size(); i++) {
					s += l.get(i) + ",";
				}
			else
				for (int i = MAX_ITEM_IN_CHART - 1; i < mIdList.size(); i++) {
					List<Long> l1 = mIdList.get(i);
					for (int j = 0; j < l1.size(); j++)
						s += l1.get(j) + ",";
				}
			s = s.substring(0, s.length() - 1);
			s += ")";
			Intent act = new Intent(this, FinanceRegisterViewer.class);
			act.putExtra("idList", s);
			startActivity(act);

		}
	}

	/**
	 * Register _ids for each chart or list position, rebuilt by buildExpenseDataSet and read by
	 * showTransactions.
	 */
	private List<List<Long>> mIdList;

	/**
	 * Opens a CalculatorDialog for the home item. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			return true;

		}
		return true;
	}

}
