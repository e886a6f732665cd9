/*
 * Turns the register table into a savings-plan chart with a target amount, a target date, or both,
 * a straight-line projection of net worth, and how far the balance is from the goal. The button,
 * or picking an estimate date, runs checkContent, which parses the inputs and calls
 * updateResultCursor to query every register row and redraw. drawLineChart calls getNetworhSeries
 * first, because that fills mStartTime, mEstimateFrom, mEstimateBaseAmount, mTargetDate and
 * mCurrentAmount, which the rate, forecast and result panel then read. Register amounts are 10000
 * times the displayed unit, while mTargetAmount is in displayed units. Settings are saved on pause
 * and restored on resume.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FinancePlan extends Activity {
	/**
	 * Preference keys used by onPause and onResume in the "FinanceAccountView" preferences file.
	 */
	public static final String KEY_TARGET_DATE = "Plan-target date";
	public static final String KEY_TARGET_DATE_BY = "Plan-target date by";
	public static final String KEY_TARGET_AMOUNT = "Plan-target amount";
	public static final String KEY_ESTIMATE_BY = "Plan-target estimate by";
	public static final String KEY_ESTIMATE_DATE = "Plan-target estimate date";
	public static final String KEY_CHECK_DATE = "Plan-target date check";
	public static final String KEY_CHECK_AMOUNT = "Plan-target amount check";
	protected static final String TAG = "FinancePlan";
	/**
	 * Captured once in onCreate, so every forecast in this activity's life measures from the same
	 * instant.
	 */
	long mNowTime = 0;// current time
	FinanceDatePickerTextView mEditDate;// target date picker
	EditText mEditInPeriod;
	CheckBox mCbDate, mCbAmount;
	Spinner mSpinnerInPeriod, mSpinnerEstimateBy, mSpinnerAmountUnit;
	RadioGroup mRadioGroup;
	ProgressBar mProgress;
	Cursor mResultCursor = null;
	long mTargetAmount = 0;// target amount
	long mStartTime = 0;// start time
	long mEndTime = 0;// end time
	/**
	 * Raw register units (10000 times the displayed unit), taken from the last net-worth sample.
	 */
	long mCurrentAmount = 0;// current amount
	/**
	 * Net worth, in raw units, of the rows up to mEstimateFrom; the base from which the growth
	 * rate is measured.
	 */
	long mEstimateBaseAmount = 0;// estimate base amount
	long mEstimateFrom = 0;// estimate from date
	long mTargetDate = 0;// target date
	long mAchieveDate = 0;
	boolean mDataValid = false;
	Date mEstimateDate;
	/**
	 * Growth in displayed units per millisecond, set by drawLineChart.
	 */
	double mForcastRate;
	FinanceKeyboardEditText mEtTargetAmount;
	/**
	 * Message 0 runs checkContent on the main thread; the estimate date picker posts it after a
	 * date is set.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				checkContent();
				break;
			}
		}
	};

	/**
	 * Parses the target amount and period inputs, then always redraws through updateResultCursor,
	 * even when parsing failed and an error was shown on the field.
	 */
	void checkContent() {
		if (mCbAmount.isChecked()) {
			// check amount
			try {
				// Rounds to a whole displayed unit before scaling by the unit spinner.
				mTargetAmount = Math.round(mEtTargetAmount.getDouble());
				// unit
				switch (mSpinnerAmountUnit.getSelectedItemPosition()) {
				case 0:
					break;
				case 1:
					mTargetAmount = mTargetAmount * 1000;
					break;
				case 2:
					mTargetAmount = mTargetAmount * 1000000;
					break;
				}
				// in Chinese the second unit stands for ten thousand
				if (mSpinnerAmountUnit.getSelectedItemPosition() == 1
						&& Locale.getDefault().getLanguage().equals("zh")) {
					mTargetAmount = mTargetAmount * 10;
				}
				mDataValid = true;
			} catch (Exception e) {
				mDataValid = false;
				mEtTargetAmount.setError(FinanceUtility
						.getErrorStr(getText(R.string.input_number)));
			}
		}
		if (mCbDate.isChecked()) {
			switch (mRadioGroup.getCheckedRadioButtonId()) {
			case R.id.radio0:
				// absolute
				break;
			case R.id.radio1:
				// relative
				try {
					// Parsed only to validate; getNetworhSeries parses the value again when it
					// builds the target date.
					Integer.valueOf(mEditInPeriod.getText().toString());
				} catch (Exception e) {
					mDataValid = false;
					mEditInPeriod.setError(FinanceUtility
							.getErrorStr(getText(R.string.input_number)));
				}
				break;
			}
		}
		updateResultCursor();

	}

	private double getRate(long time, int currency) {
		return FinanceUtility.getCurrencyRateByDate(time, currency);
	}

	/**
	 * Converts an account balance to the home currency by dividing by that currency's rate on the
	 * given day. A rate of 0 counts as 1, so the amount passes through unchanged. Example: 7000 at
	 * rate 7.0 gives 1000.
	 */
	private long getRatedAmount(int account, long time, long amount) {
		long result = amount;
		int account_currency = FinanceUtility.getAccountCurrency(account);
		if (account_currency != FinanceUtility.getHomeCurrencyId()) {
			double r = getRate(time, account_currency);
			if (r == 0) {
				r = 1.0;
			}
			result = (long) (amount / r);
		}
		return result;
	}

	/**
	 * Walks the register rows in ascending time order and adds up each to_account's running
	 * balance. At up to 50 evenly spaced sample times it records the home-currency total. It also
	 * sets mStartTime, mEndTime, mEstimateFrom and mEstimateBaseAmount. Returns an empty list,
	 * leaving those fields untouched, when the cursor has no rows.
	 */
	private List<HashMap<String, Long>> buildNetworthDataSet() {
		long t1 = new Date().getTime();
		List<HashMap<String, Long>> dataset = new ArrayList<HashMap<String, Long>>();
		// initial the data set from time give
		mResultCursor.moveToLast();
		if (mResultCursor.getCount() > 0) {
			mEndTime = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));
			mResultCursor.moveToFirst();
			mStartTime = mResultCursor.getLong(mResultCursor
					.getColumnIndex("time"));

			HashMap<Integer, Long> subTotal = null;
			// java.util.Date's deprecated fields: the year is counted from 1900 and the month runs
			// 0 to 11.
			int y = (new Date()).getYear();
			int m = (new Date()).getMonth();
			int d = (new Date()).getDate();
			switch (mSpinnerEstimateBy.getSelectedItemPosition()) {
			case 0:
				// one month
				m--;
				break;
			case 1:
				// four months
				m -= 4;
				break;
			case 2:
				// one year
				m -= 12;
				break;
			case 3:
				// from the 1st date
				y = (new Date(mStartTime)).getYear();
				m = (new Date(mStartTime)).getMonth();
				d = (new Date(mStartTime)).getDate();
				break;
			case 4:
				// specified date
				y = mEstimateDate.getYear();
				m = mEstimateDate.getMonth();
				d = mEstimateDate.getDate();
				break;
			}
			// A single wrap is enough because m drops by at most 12. Example: February (m=1) with
			// four months gives -3, which becomes October (9) of the previous year.
			if (m < 0) {
				y = y - 1;
				m = m + 12;
			}
			mEstimateFrom = (new Date(y, m, d)).getTime();
			int num = 50;

			int i = 0;// index of date
			int dataset_index = 0;
			int count = mResultCursor.getCount();
			// The sample count is 50, or the row count if that is smaller.
			if (count > num) {
				num = num;
			} else {
				num = count;
			}
			List<Long> timeList = FinanceUtility.getEvenTimeList(mStartTime,
					mEndTime, num);
			long timePtr = timeList.get(i).longValue();
			subTotal = new HashMap<Integer, Long>();
			while (count > 0) {
				HashMap<Integer, Long> current = new HashMap<Integer, Long>();
				int account = mResultCursor.getInt(mResultCursor
						.getColumnIndex("to_account"));
				long val = mResultCursor.getLong(mResultCursor
						.getColumnIndex("amount"));
				long time = mResultCursor.getLong(mResultCursor
						.getColumnIndex("time"));
				// When a row reaches the current sample time, the sample is written with the
				// totals from before this row is added. At most one sample is written per row.
				if (time >= timePtr) {
					// write previous data
					long total = 0;
					HashMap<String, Long> map = new HashMap<String, Long>();
					map.put("time", timePtr);
					Set<Map.Entry<Integer, Long>> s = subTotal.entrySet();
					Iterator<Map.Entry<Integer, Long>> it = s.iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, Long> entry = it.next();
						total = total
								+ getRatedAmount(entry.getKey().intValue(),
										timePtr, entry.getValue().longValue());
					}
					map.put("val", Long.valueOf(total));
					dataset.add(dataset_index, map);
					dataset_index++;
					i++;
					if (i < timeList.size()) {
						timePtr = timeList.get(i).longValue();
					}
				}
				// Each to_account's amounts are kept apart so that each can be converted with its
				// own currency rate.
				if (subTotal.containsKey(account)) {
					subTotal.put(account, subTotal.get(account) + val);
				} else {
					subTotal.put(account, val);
				}
				// amount at the start of the estimate period
				if (time <= mEstimateFrom) {
					long total = 0;
					Set<Map.Entry<Integer, Long>> s = subTotal.entrySet();
					Iterator<Map.Entry<Integer, Long>> it = s.iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, Long> entry = it.next();
						total = total
								+ getRatedAmount(entry.getKey().intValue(),
										timePtr, entry.getValue().longValue());
					}
					mEstimateBaseAmount = total;
				}
				// isLast is checked before moving, so the cursor stays on the final row and the
				// loop always ends.
				if (mResultCursor.isLast()) {
					break;
				}
				mResultCursor.moveToNext();
			}
			// Samples later than the last row all receive the final balances, converted at each
			// sample's own time.
			while (i < timeList.size()) {
				timePtr = timeList.get(i++).longValue();
				HashMap<String, Long> map = new HashMap<String, Long>();
				map.put("time", timePtr);
				long total = 0;
				Set<Map.Entry<Integer, Long>> s = subTotal.entrySet();
				Iterator<Map.Entry<Integer, Long>> it = s.iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, Long> entry = it.next();
					total = total + getRatedAmount(entry.getKey().intValue(), timePtr,
							entry.getValue().longValue());
				}
				map.put("val", Long.valueOf(total));
				dataset.add(dataset_index++, map);
			}
			Log.d(TAG, "dataset size:" + dataset.size());
			long t2 = new Date().getTime();
			Log.d(TAG, "time consumed:[" + (t2 - t1) + "]");
		}
		return dataset;
	}

	/**
	 * Re-queries the whole register on every redraw and replaces the chart view. The percentage is
	 * computed after drawLineChart, because that call sets mCurrentAmount. Example: 5,000,000 raw
	 * against a target of 1000 gives 5,000,000/100/1000 = 50, shown as 50%, with integer division
	 * and a cap of 100.
	 */
	private void updateResultCursor() {
		mResultCursor = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_REGISTER, null, null, null, "time asc");
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout5);
		ll.removeAllViews();
		ll.addView(drawLineChart());
		int percent = 0;
		if (mTargetAmount != 0) {
			percent = (int) (mCurrentAmount / 100 / mTargetAmount);
		}
		if (percent > 100) {
			percent = 100;
		}
		mProgress.setProgress(percent);
		TextView tv = (TextView) findViewById(R.id.TextView07);
		tv.setText(getText(R.string.current_percent).toString() + ": "
				+ percent + "%");
	}

	protected View showEmpty() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.list_empty, null);
		final TextView textView = (TextView) layout.findViewById(R.id.tvMsg);
		textView.setText(getResources().getText(R.string.content_is_empty));
		return layout;
	}

	/**
	 * Builds an XY multiple series renderer.
	 * 
	 * @param count
	 *            the number of series renderers
	 * @return the XY multiple series renderers
	 */
	public static XYMultipleSeriesRenderer buildLineRenderer(int count) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(FinanceUtility.CHART_AXIS_TEXT_SIZE);
		renderer.setChartTitleTextSize(FinanceUtility.CHART_TITLE_TEXT_SIZE);
		renderer.setLabelsTextSize(FinanceUtility.CHART_LABEL_TEXT_SIZE);
		renderer.setLegendTextSize(FinanceUtility.CHART_LEGEND_TEXT_SIZE);
		renderer.setMargins(new int[] { 20, 35, 20, 35 });
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(true, false);
		if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE){
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsColor(0, Color.BLACK);
		}else{
			renderer.setXLabelsColor(Color.LTGRAY);
			renderer.setYLabelsColor(0, Color.LTGRAY);
		}
		// Renderer order follows the series order in drawLineChart: 0 is net worth, 1 is the
		// forecast (filled red, with diamonds and value labels), 2 is the target line (yellow).
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setLineWidth(2);
			r.setChartValuesTextSize(FinanceUtility.CHART_VALUE_TEXT_SIZE);
			r.setColor(FinanceUtility.mColors[i % FinanceUtility.mColors.length]);
			r.setDisplayChartValues(false);
			if (i == 1) {
				r.setPointStyle(PointStyle.DIAMOND);
				r.setFillPoints(true);
				r.setChartValuesTextSize(15);
				r.setDisplayChartValues(true);
				r.setFillBelowLine(true);
				r.setFillBelowLineColor(0x60ff0000);
			} else if (i == 2) {
				r.setColor(Color.YELLOW);
				r.setFillBelowLine(true);
				r.setFillBelowLineColor(0x60ffff00);
			}
			renderer.addSeriesRenderer(r);
		}
		renderer.setXLabelsAngle(315f);
		return renderer;
	}

	/**
	 * Builds the net-worth series and, as side effects, sets mTargetDate from the date or period
	 * inputs and mCurrentAmount from the last sample in raw units.
	 */
	XYSeries getNetworhSeries() {
		Log.d(TAG, "Start building data");
		List<HashMap<String, Long>> mList = buildNetworthDataSet();
		XYSeries series = new XYSeries(getText(R.string.string_networth)
				.toString());
		long val, time;
		long lastValue=0;
		long start = FinanceUtility.getNMonthStart(mStartTime, 0);
		switch (mRadioGroup.getCheckedRadioButtonId()) {
		case R.id.radio0:
			// date
			mTargetDate = mEditDate.getDateTime();
			break;
		case R.id.radio1:
			// period
			Date nowDate = new Date();
			// A period that cannot be parsed is logged and counts as 0 months, so the target
			// becomes today.
			int t = 0;
			try {
				t = Integer.valueOf(mEditInPeriod.getText().toString());
			} catch (Exception e) {
				Log.d(TAG,
						"period format incorrec!! " + mEditInPeriod.getText());
			}
			switch (mSpinnerInPeriod.getSelectedItemPosition()) {
			case 0:
				t = t * 1;
				break;
			case 1:
				t = t * 4;
				break;
			case 2:
				t = t * 12;
				break;
			}
			// Example: the current month is March (2) and t is 8 months, giving November of the
			// same year; for t=15 the year goes up by one and the month becomes June (5).
			int y = nowDate.getYear() + t / 12;
			int m = nowDate.getMonth() + t % 12;
			if (m > 11) {
				m = m - 12;
				y = y + 1;
			}
			Date target = new Date(y, m, nowDate.getDate());
			mTargetDate = target.getTime();
			break;
		}
		// add start point
		if (!mList.isEmpty()) {
			series.add(start, 0.0);
		}
		for (HashMap<String, Long> map : mList) {
			time = map.get("time").longValue();
			val = map.get("val").longValue();
			// Plotted in displayed units, using integer division by 10000.
			series.add(time, map.get("val").longValue() / 10000);
			lastValue=val;
		}
		this.mCurrentAmount = lastValue;
		return series;
	}

	/**
	 * Draws the projection from today's balance at rate r, in displayed units per millisecond. The
	 * date target adds the projected value at mTargetDate, rounded to two decimals. The amount
	 * target adds the point where the line meets mTargetAmount. Example: 500 now, target 1000 and
	 * r of 1e-6 give now + 5e8 ms.
	 */
	XYSeries getForcastSeries(double r) {
		long now = mNowTime;
		XYSeries series = new XYSeries(getText(R.string.projection)
				.toString());
		series.add(now, this.mCurrentAmount / 10000);
		double x1 = -1, y1 = -1, x2 = -1, y2 = -1;
		if (mCbDate.isChecked()) {
			double t = this.mCurrentAmount / 10000 + r
					* (this.mTargetDate - now);
			y1 = Math.round(t * 100) / 100.0;
			x1 = mTargetDate;
		}
		if (mCbAmount.isChecked()) {
			// With a zero rate the target is never reached, so mAchieveDate stays at the 0 that
			// drawLineChart gave it.
			if (r != 0) {
				mAchieveDate = (long) ((this.mTargetAmount - this.mCurrentAmount / 10000) / r)
						+ now;
			}
			y2 = mTargetAmount;
			x2 = mAchieveDate;
		}
		if (mCbDate.isChecked() && mCbAmount.isChecked()) {
			// Points are added in increasing x order. An achievement date that is already past is
			// dropped when it comes before the target date.
			if (x1 > x2) {
				if (x2 > now)
					series.add(x2, y2);
				series.add(x1, y1);
			} else {
				series.add(x1, y1);
				series.add(x2, y2);
			}
		} else if (mCbDate.isChecked()) {
			series.add(x1, y1);
		} else if (x2 > now) {
			series.add(x2, y2);
		}
		return series;
	}

	/**
	 * A horizontal line at the target amount. The infinite x sentinels are skipped by getMinX and
	 * getMaxX, so the axis range comes from the other series.
	 */
	XYSeries getTargetSeries() {
		XYSeries series = new XYSeries(getText(R.string.target_plan)
				.toString());
		series.add(Long.MIN_VALUE, mTargetAmount);
		series.add(Long.MAX_VALUE, mTargetAmount);
		return series;
	}

	/**
	 * The target series is skipped by its Long.MAX_VALUE end.
	 */
	double getMaxX(XYMultipleSeriesDataset dataset) {
		double max = Double.MIN_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (series.getMaxX() == Long.MAX_VALUE)
				continue;
			if (max < series.getMaxX()) {
				max = series.getMaxX();
			}
		}
		return max;
	}

	double getMaxY(XYMultipleSeriesDataset dataset) {
		double max = Double.MIN_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (max < series.getMaxY()) {
				max = series.getMaxY();
			}
		}
		return max;
	}

	/**
	 * The target series is skipped by its Long.MIN_VALUE start.
	 */
	double getMinX(XYMultipleSeriesDataset dataset) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (series.getMinX() == Long.MIN_VALUE)
				continue;
			if (min > series.getMinX()) {
				min = series.getMinX();
			}
		}
		return min;
	}

	double getMinY(XYMultipleSeriesDataset dataset) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (min > series.getMinY()) {
				min = series.getMinY();
			}
		}
		return min;
	}

	/**
	 * Draws the linear chart.
	 * 
	 * @return the linear chart view
	 */
	public View drawLineChart() {
		long now = mNowTime;
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		mAchieveDate = 0;
		// networth
		XYSeries networthSeries = getNetworhSeries();
		dataset.addSeries(networthSeries);
		if (networthSeries.getItemCount() <= 0) {
			return showEmpty();
		}

		// forecast
		mForcastRate = 0.0;
		// Raw units per millisecond over the estimate window. Dividing by 10000 turns it into
		// displayed units per millisecond, which is what the forecast and panel expect.
		if (now - mEstimateFrom != 0) {
			mForcastRate = (double) (this.mCurrentAmount - this.mEstimateBaseAmount)
					/ (now - mEstimateFrom);
		} else {
			Log.e(TAG, "now - mEstimateFrom == 0!");
		}
		mForcastRate = mForcastRate / 10000;
		XYSeries forecastSeries = getForcastSeries(mForcastRate);
		setResultPanel();

		// target
		XYSeries targetSeries = getTargetSeries();
		// The renderer count must match the series added below: net worth alone, plus forecast and
		// target when an amount is set, or plus the forecast alone for a date-only plan.
		int count = 1;
		if (mCbAmount.isChecked()) {
			count = count + 2;
		} else if (mCbDate.isChecked()) {
			count++;
		}
		XYMultipleSeriesRenderer renderer = buildLineRenderer(count);

		Date d = new Date(mStartTime);
		// Labels read as two-digit year and 1-based month. Example: 2024 is getYear() 124, which
		// gives "24", and March is month 2, which gives "/3".
		renderer.addXTextLabel(d.getTime(),
				String.format("%d/%d", d.getYear() % 100, d.getMonth() + 1));
		d = new Date(mTargetDate);
		renderer.addXTextLabel(d.getTime(),
				String.format("%d/%d", d.getYear() % 100, d.getMonth() + 1));
		if (mAchieveDate != 0) {
			d = new Date(mAchieveDate);
			renderer.addXTextLabel(d.getTime(),
					String.format("%d/%d", d.getYear() % 100, d.getMonth() + 1));
		}
		d = new Date();
		renderer.addXTextLabel(d.getTime(),
				String.format("%d/%d", d.getYear() % 100, d.getMonth() + 1));
		if (mCbDate.isChecked() || mCbAmount.isChecked()) {
			dataset.addSeries(forecastSeries);
		}
		if(mCbAmount.isChecked()){
			dataset.addSeries(targetSeries);
		}
		FinanceUtility.setChartSettings(renderer, "", "", "",
				getMinX(dataset), getMaxX(dataset), getMinY(dataset),
				getMaxY(dataset), Color.GRAY, Color.LTGRAY);

		renderer.setZoomRate(1.2f);
		String[] types = new String[dataset.getSeriesCount()];
		// Net worth is drawn as bars; the forecast and target series are drawn as lines.
		types[0] = "Bar";
		if (dataset.getSeriesCount() > 1){
			types[1] = "Line";
		}
		if (dataset.getSeriesCount() > 2){
			types[2] = "Line";
		}
		return ChartFactory.getCombinedXYChartView(getBaseContext(), dataset,
				renderer, types);

	}

	void setResultPanel() {
		TextView tv = (TextView) findViewById(R.id.tvResult);
		String info = "";
		info += getText(R.string.string_current_balance).toString()
				+ FinanceUtility.formatAmount(mCurrentAmount) + "\n";
		info += getText(R.string.estimate_from).toString() + ":"
				+ FinanceUtility.longToDateString(mEstimateFrom) + " \t";
		info += getText(R.string.monthly_increase).toString()
				+ ":"
				+ FinanceUtility.formatAmount((long) (mForcastRate * 10000
						* 30 * 24 * 3600 * 1000)) + "\n";
		if (mCbDate.isChecked()) {
			info += getText(R.string.target_date).toString() + ":"
					+ FinanceUtility.longToDateString(mTargetDate) + " \t";
			// The projection is cut to a whole displayed unit and then scaled back to raw units
			// for formatting.
			long amount = (long) (mCurrentAmount / 10000 + mForcastRate
					* (mTargetDate - mNowTime)) * 10000;
			info += getText(R.string.estimate_amount).toString() + ":"
					+ FinanceUtility.formatAmount(amount) + "\n";
		}
		if (mCbAmount.isChecked()) {
			info += getText(R.string.target_at).toString() + ":";
			if (mForcastRate > 0)
				info += FinanceUtility.longToDateString(mAchieveDate) + " \t";
			else
				info += getText(R.string.not_available).toString() + " \t";
			// The shortfall is in raw units: the target times 10000 minus the balance, with any
			// surplus shown as 0.
			long val = mTargetAmount * 10000 - mCurrentAmount;
			if (val <= 0)
				val = 0;
			info += getText(R.string.insufficient).toString() + ":"
					+ FinanceUtility.formatAmount(val);
		}
		tv.setText(info);
	}

	void setDateEnabled(boolean flag) {
		mEditInPeriod.setEnabled(flag);
		mEditDate.setEnabled(flag);
		mSpinnerInPeriod.setEnabled(flag);
	}

	void setAmountEnabled(boolean flag) {
		mEtTargetAmount.setEnabled(flag);
		mSpinnerAmountUnit.setEnabled(flag);
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras is dereferenced directly, so an intent without extras would fail here.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("themeId")) {
			setTheme(extras.getInt("themeId"));
		}
		setContentView(R.layout.target_plan);

		if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
			// hide the title in the action bar
			getActionBar().setDisplayShowTitleEnabled(false);
			// show the home button as up
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mNowTime = new Date().getTime();
		mSpinnerAmountUnit = (Spinner) findViewById(R.id.spinner3);
		mCbDate = (CheckBox) findViewById(R.id.checkBox1);
		mCbDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean flag = mCbDate.isChecked();
				setDateEnabled(flag);
			}

		});

		mCbAmount = (CheckBox) findViewById(R.id.checkBox2);
		mCbAmount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean flag = mCbAmount.isChecked();
				setAmountEnabled(flag);
			}

		});
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);
		mEditDate = (FinanceDatePickerTextView) findViewById(R.id.editText2);
		mEditInPeriod = (EditText) findViewById(R.id.editText1);
		mSpinnerInPeriod = (Spinner) findViewById(R.id.spinner2);
		mSpinnerEstimateBy = (Spinner) findViewById(R.id.spinner1);
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		mEtTargetAmount = (FinanceKeyboardEditText) findViewById(R.id.EditText01);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout9);
		// The amount checkbox and unit spinner are moved out of their layout and into the amount
		// field's own side slots.
		ll.removeView(mCbAmount);
		ll.removeView(mSpinnerAmountUnit);
		mEtTargetAmount.addLeftView(mCbAmount);
		mEtTargetAmount.addRightView(mSpinnerAmountUnit);
		
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						LinearLayout l0 = (LinearLayout) findViewById(R.id.linearLayout8);
						LinearLayout l1 = (LinearLayout) findViewById(R.id.linearLayout1);
						switch (checkedId) {
						case R.id.radio0:
							l0.setVisibility(LinearLayout.VISIBLE);
							l1.setVisibility(LinearLayout.GONE);
							break;

						case R.id.radio1:
							l0.setVisibility(LinearLayout.GONE);
							l1.setVisibility(LinearLayout.VISIBLE);
							break;
						}
					}

				});
		this.mDataValid = false;
		mSpinnerEstimateBy
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Position 4 means "from a specified date". DatePickerDialog takes full
						// years, so 1900 is added to Date's year.
						if (arg2 == 4) {// from specified day
							Date d = new Date();
							DatePickerDialog dlg = new DatePickerDialog(
									FinancePlan.this, new EstimateDatePickerListener(),
									d.getYear() + 1900, d.getMonth(),
									d.getDate());
							dlg.show();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkContent();
			}

		});
		
		
	}

	class EstimateDatePickerListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Converts the picker's full year back to Date's 1900-based year. The redraw goes
			// through the handler rather than calling checkContent directly.
			mEstimateDate = new Date(year - 1900, monthOfYear, dayOfMonth);
			handler.sendEmptyMessage(0);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Restore preferences
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView", MODE_PRIVATE);
		mTargetDate = p.getLong(KEY_TARGET_DATE, 0);// 0 is default value
		if (mTargetDate == 0) {
			mTargetDate = mNowTime;
		}
		mEditDate.setDateTime(mTargetDate);
		mTargetAmount = p.getLong(KEY_TARGET_AMOUNT, 0);
		mEtTargetAmount.setText("" + mTargetAmount);
		mSpinnerAmountUnit.setSelection(0);
		mSpinnerEstimateBy
				.setSelection(p.getInt(KEY_ESTIMATE_BY, 0));
		mEstimateFrom = p.getLong(KEY_ESTIMATE_DATE, 0);
		mCbDate.setChecked(p.getBoolean(KEY_CHECK_DATE, false));
		mCbAmount.setChecked(p.getBoolean(KEY_CHECK_AMOUNT, false));
		mEstimateDate = new Date(mEstimateFrom);
		setDateEnabled(mCbDate.isChecked());
		setAmountEnabled(mCbAmount.isChecked());
	}

	@Override
	public void onPause() {
		super.onPause();

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context

		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView", MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();

		e.putLong(KEY_TARGET_DATE, mTargetDate);
		e.putLong(KEY_TARGET_AMOUNT, mTargetAmount);
		e.putInt(KEY_ESTIMATE_BY,
				mSpinnerEstimateBy.getSelectedItemPosition());
		e.putLong(KEY_ESTIMATE_DATE, mEstimateFrom);
		e.putBoolean(KEY_CHECK_DATE, mCbDate.isChecked());
		e.putBoolean(KEY_CHECK_AMOUNT, mCbAmount.isChecked());
		// Commit the edits!
		if (!e.commit()) {
			Log.e(TAG, "Error on save preferences!");
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}
		return true;
	}	
}
