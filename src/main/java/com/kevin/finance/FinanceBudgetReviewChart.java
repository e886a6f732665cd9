/*
 * Charts one budget's actual amounts per period against its planned amounts and shows a text
 * summary under the chart. onCreate sets the theme and reads the budget id, then getView loads the
 * budget row and its register entries, buckets the amounts into months, quarters or years, and
 * builds a combined chart: a budget step line at series index 0 and one bar series per category.
 * getView fills the shared fields mDataset, mTimeList, mBudgetList and mBudgetType.
 * buildLineRenderer, overAllStatus and the chart's click listener all read those fields, so they
 * only work after getView has filled them. Summary text always goes through updateResult into
 * tvResult.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FinanceBudgetReviewChart extends Activity {
	private final static String TAG = "FinanceBudgetReviewChart";
	/**
	 * Stays -1 when the intent carries no _id, in which case the budget query matches nothing and
	 * no chart is added.
	 */
	long mBudgetId = -1;
	GraphicalView mChartView;
	XYMultipleSeriesDataset mDataset;
	/**
	 * One map per period from the first register row's period on, keyed by category seq, holding
	 * that period's amount in the same stored units as the budget columns.
	 */
	private List<HashMap<Integer, Long>> mDataList;
	List<Long> mTimeList;
	List<Long> mBudgetList;
	/**
	 * Decoded period kind from column w4: 0, 2 and 5 are monthly, 1, 3 and 6 are quarterly, 4 is
	 * yearly.
	 */
	int mBudgetType; 
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		// The theme is chosen in priority order: the intent's themeId, then a nonzero
		// Finance_androidActivity.mThemeId, then the value saved in preferences. It must be
		// applied before setContentView for the layout to use it.
		if (extras.containsKey("themeId")) {
			this.setTheme(extras.getInt("themeId"));
		} else {
			if (Finance_androidActivity.mThemeId != 0) {
				this.setTheme(Finance_androidActivity.mThemeId);
			} else {
				SharedPreferences sp = getSharedPreferences("FinanceAccountView", Context.MODE_PRIVATE);
				this.setTheme(FinanceUtility.getThemeId(sp));
			}
		}
	  
		if (extras.containsKey("_id")) {
			mBudgetId = extras.getLong("_id");
		} else {
			Log.e(TAG, "no budget id specified!");
		}
		setContentView(R.layout.budget_review_chart);
		// The action bar is changed only on Honeycomb or later and only when this activity is not
		// embedded in a parent activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
			&& getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		final Button btn = (Button)findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.layoutChart);
		
		// getView returns null when the budget or its register rows are missing, leaving the chart
		// area empty.
		View v = getView(mBudgetId);	
		if (v != null) {
			ll.addView(v);
		}
	}
	
	/**
	 * Finds the idx of the entry whose seq equals category, then collects every entry whose
	 * parent_idx is that idx. Each child seq is added to array and appended to the result as ",
	 * seq". For example, children 7 and 9 of category 5 give ", 7, 9", which the caller appends to
	 * "5" for an SQL IN list.
	 */
	private String getSubCategory(int category, ArrayList<Integer> array) {
		String subCategory = "";
		int categoryIdx = -1;

		List<HashMap<String, String>> categoryList = FinanceUtility
				.getCategoryList();
		for (int i = 0; i < categoryList.size(); i++) {
			HashMap<String, String> map = categoryList.get(i);
			if (Integer.valueOf(map.get("seq")) == category) {
				categoryIdx = Integer.valueOf(map.get("idx"));
				break;
			}
		}

		for (int i = 0; i < categoryList.size(); i++) {
			HashMap<String, String> map = categoryList.get(i);
			int parentIdx = Integer.valueOf(map.get("parent_idx"));
			if (parentIdx == categoryIdx) {
				subCategory += ", " + map.get("seq");
				array.add(Integer.valueOf(map.get("seq")));
			}
		}
		return subCategory;
	}
	
	/**
	 * Expects mDataset to already hold at least colorCount series, because each series renderer
	 * takes its gradient range from the matching series' Y values.
	 */
	private XYMultipleSeriesRenderer buildLineRenderer(int colorCount) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        
        renderer.setAxisTitleTextSize(18);
        renderer.setChartTitleTextSize(21);
        renderer.setLabelsTextSize(18);
        renderer.setLegendTextSize(18);
        renderer.setMargins(new int[] { 10, 35, 30, 30 });
        
        // Theme type 0 uses black axis labels and every other theme uses light gray.
        if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE) {
        	renderer.setXLabelsColor(Color.BLACK);
        	renderer.setYLabelsColor(0, Color.BLACK);
        } else {
        	renderer.setXLabelsColor(Color.LTGRAY);
        	renderer.setYLabelsColor(0, Color.LTGRAY);
        }
        
        for (int i = 0; i < colorCount; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setLineWidth(0);
            r.setChartValuesTextSize(18);
            // Colors cycle through mColors, so a series count above the palette size reuses
            // colors.
            r.setColor(FinanceUtility.mColors[i % FinanceUtility.mColors.length]);
            r.setDisplayChartValues(false);
            renderer.addSeriesRenderer(r);
            
            XYSeries ss = mDataset.getSeriesAt(i);
            double max = ss.getMaxY();
            double min = ss.getMinY();
            // Extends the gradient range so the colors vary even for flat or all-positive data.
            // Equal values of 100 give -80..100, while an equal value of -50 gives -50..0. A range
            // of 50..200 becomes 10..200 and -50..200 becomes -60..200.
            if (max == min) {
            	if (max > 0) {
            		min = -0.8 * max;
            	} else {
            		min = max;
            		max = 0;
            	}
            } else if (min > 0) {
            	min = 0.2 * min;
            }else {
            	min = 1.2 * min;
            }
            
            r.setGradientStart(min, Color.LTGRAY);
            r.setGradientStop(max, FinanceUtility.mColors[i % FinanceUtility.mColors.length]);
            r.setGradientEnabled(true);
        }
        
        return renderer;
    }
	
	private View getView(long budgetId) {
		mChartView = null;
		Cursor cs;
		cs = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_BUDGET, null, 
				"_id=" + budgetId, null, null);
		
		// Every chart-building step below runs only when the budget row exists. cs stays
		// positioned on that row so the month columns can be read later.
		if (cs.moveToFirst()) {
			int categoryId = cs.getInt(cs.getColumnIndex("category_id"));
			mBudgetList = new ArrayList<Long>();
			
			int includeSubCategory = cs.getInt(cs.getColumnIndex("w2"));
			mBudgetType = cs.getInt(cs.getColumnIndex("w4"));
			// Values at or above 0x70000000 have that offset removed, then one is subtracted, so a
			// stored 1 becomes type 0.
			if (mBudgetType >= 0x70000000) mBudgetType -= 0x70000000;
			mBudgetType--;
			
			String budgetCategoryStr = "";
			ArrayList<Integer> categoryArray = new ArrayList<Integer>();
			categoryArray.add(categoryId);
			budgetCategoryStr += categoryId;
			
			// A w2 value of 3 pulls in direct subcategories, so budgetCategoryStr grows from "5"
			// to something like "5, 7, 9".
			if (includeSubCategory == 3) {
				budgetCategoryStr += getSubCategory(categoryId, categoryArray);
			}
			
			// This first query only finds the earliest and latest register times, which set the
			// span of period boundaries.
			Cursor rs = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER, 
					new String[] {"max(time) time_last", 
					"min(time) time_first"}, 
					"category_id in (" + budgetCategoryStr + ")", null, null);
			long firstTime = 0;
			long lastTime = 0;
			if (rs.moveToFirst()) {
				firstTime = rs.getLong(rs.getColumnIndex("time_first"));
				lastTime = rs.getLong(rs.getColumnIndex("time_last"));
			}
			
			rs = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER, null,
					"category_id in (" + budgetCategoryStr + ")", null, 
					"time asc");
			mDataList = new ArrayList<HashMap<Integer, Long>>();
			if (rs.moveToFirst()) {
				mTimeList = null;
				// Monthly budgets read the month column for each period's month. Quarterly budgets
				// sum three consecutive month columns from the quarter's first month, for example
				// month4 to month6. Yearly budgets sum all twelve columns and repeat that total
				// for every year.
				switch (mBudgetType) {
				case 0:
				case 2:
				case 5:
					mTimeList = FinanceUtility.getMonthList(firstTime, lastTime);
					// parse budget list
					for (int i = 0; i < mTimeList.size(); i++) {
						int month = new Date(mTimeList.get(i)).getMonth() + 1;
						long budget = cs.getLong(cs.getColumnIndex("month" + month));
						mBudgetList.add(budget);
					}
					break;
				case 1:
				case 3:
				case 6:
					mTimeList = FinanceUtility.getQuarterList(firstTime, lastTime);
					// parse budget list
					for (int i = 0; i < mTimeList.size(); i++) {
						int month = new Date(mTimeList.get(i)).getMonth() + 1;
						long budget = 0;
						budget += cs.getLong(cs.getColumnIndex("month" + month));
						budget += cs.getLong(cs.getColumnIndex("month" + (month + 1)));
						budget += cs.getLong(cs.getColumnIndex("month" + (month + 2)));
						mBudgetList.add(budget);
					}
					break;
				case 4:
					mTimeList = FinanceUtility.getYearList(firstTime, lastTime);
					// parse budget list
					long budget = 0;
					for (int i = 0; i < 12; i++) {
						budget += cs.getLong(cs.getColumnIndex("month" + (i + 1)));
					}
					for (int i = 0; i < mTimeList.size(); i++) {
						mBudgetList.add(budget);
					}
					break;
				}
				// Any other budget type leaves mTimeList null, and no chart is built.
				if (mTimeList == null) {
					Log.e(TAG, "Can't get timeList!");
					return null;
				}

				// Rows arrive sorted by time, and ts is the next period boundary. For each boundary
				// a row reaches, the current map is stored and a new one is started with every
				// category set to zero, then ts moves to the following boundary, so a period
				// without rows keeps its zero map. The first row always opens the first map.
				int p = 0;
				long ts = mTimeList.get(p);
				HashMap<Integer, Long> map = null;
				for (int i = 0; i < rs.getCount(); i++) {
					rs.moveToPosition(i);
					long time = rs.getLong(rs.getColumnIndex("time"));
					while (time >= ts) {
						if (map != null) {
							mDataList.add(map);
						}
						map = new HashMap<Integer, Long>();
						for (int j = 0; j < categoryArray.size(); j++) {
							map.put(categoryArray.get(j), (long) 0);
						}
						ts = mTimeList.get(++p);
					}

					int cid = rs.getInt(rs.getColumnIndex("category_id"));
					long addedSoFar = map.get(cid);
					long amount;
					// Amounts for categories of type 1 have their sign flipped before they are
					// added up.
					if (FinanceUtility.getCategoryType(cid) == FinanceDatabase.TYPE_EXPENSE) {
						amount = -1
								* rs.getLong(rs.getColumnIndex("amount"));
					} else {
						amount =
								rs.getLong(rs.getColumnIndex("amount"));
					}
					
					int accountId = rs.getInt(rs.getColumnIndex("to_account"));
					// The amount is divided by the rate of the to_account's currency on the row's
					// date, and the result is truncated to a long.
					amount = (long)(amount / FinanceUtility.getCurrencyRateByDate(time,
                			FinanceUtility.getAccountCurrency(accountId)));

					map.put(cid, addedSoFar + amount);
				}
				mDataList.add(map);
				
				// Turns each period's values into running totals in categoryArray order. For
				// example, 10, 20 and 30 become 10, 30 and 60, so the last category holds the
				// period total.
				if (includeSubCategory == 3) {
					for (int i = 0; i < mDataList.size(); i++) {
						map = mDataList.get(i);
						long sum = 0;
						for (int j = 0; j < categoryArray.size(); j++) {
							int id = categoryArray.get(j);
							sum += map.get(id);
							map.put(id, sum);
						}
					}
				}

				double maxVal = 0;
				double maxBudget = mBudgetList.get(0) / 10000;
				
				// Creating an XYSeries for the budget
				mDataset = new XYMultipleSeriesDataset();
				XYSeries budgetSeries = null;
				budgetSeries = new XYSeries(
						getResources().getText(R.string.budget).toString());
				
				// Builds a step line: it rises at x=-1, steps at each i+0.5 from budget i to
				// budget i+1, and ends at size+0.5. Budgets of 100 and 200 give (-1,0), (-1,100),
				// (0.5,100), (0.5,200), (2.5,200). Division by 10000 is integer division and
				// truncates.
				budgetSeries.add(-1, 0);
				budgetSeries.add(-1, mBudgetList.get(0) / 10000);
				for (int i = 0; i < mBudgetList.size() - 1; i++) {
					budgetSeries.add(i + 0.5, mBudgetList.get(i) / 10000);
					budgetSeries.add(i + 0.5, mBudgetList.get(i + 1) / 10000);
					if (maxBudget < mBudgetList.get(i + 1) / 10000) {
						maxBudget = mBudgetList.get(i + 1) / 10000;
					}
				}
				
				budgetSeries.add(mBudgetList.size() + 0.5, mBudgetList.get(mBudgetList.size() - 1) / 10000);
				mDataset.addSeries(budgetSeries);
				
				for (int j = 0; j < categoryArray.size(); j++) {
					// Categories are added in reverse, so the series with the full running total
					// sits at index 1, which overAllStatus reads.
					int id = categoryArray.get(categoryArray.size() - j - 1);
					// Creating a XYSeries for the category
					XYSeries series = new XYSeries(FinanceUtility
							.getCategoryStringBySeq(id));

					// Adding the amount of each period
					for (int i = 0; i < mDataList.size(); i++) {
						HashMap<Integer, Long> record = mDataList.get(i);
						series.add(i, record.get(id) / 10000);
						if (maxVal < record.get(id) / 10000) {
							maxVal = record.get(id) / 10000;
						}
					}
					// Adding the category series to the dataset
					mDataset.addSeries(series);
				}

				// Customizing the budget series renderer
				XYMultipleSeriesRenderer renderer = buildLineRenderer(categoryArray.size() + 1);
				// Series renderer 0 belongs to the budget line, which gets a translucent green
				// fill below it.
				XYSeriesRenderer currentRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
				currentRenderer.setFillBelowLine(true);
				currentRenderer.setFillBelowLineColor(Color.argb(0x8F, 0x0, 0xFF, 0x0));
				currentRenderer.setGradientEnabled(true);
				
				// The X axis runs from -1 to the period count plus one, and the Y axis runs from 0
				// to the larger of the highest category value and the highest budget.
				FinanceUtility.setChartSettings(renderer, "", "", "", -1,
						mTimeList.size() + 1, 0, maxVal > maxBudget ? maxVal : maxBudget, Color.GRAY,
						Color.LTGRAY);
				renderer.setBarSpacing(0.5);
				renderer.setPanEnabled(true, false);
				renderer.setZoomEnabled(true, false);
				renderer.setXLabelsAngle(315);
				renderer.setXLabels(0);
				renderer.clearXTextLabels();
				// Limits the labels to about ten: with 25 periods, inc is 2 and labels go on 0, 2,
				// …, 24.
				int inc = mTimeList.size() < 10 ? 1 : mTimeList.size() / 10;
				for (int j = 0; j < mTimeList.size(); j += inc) {
					Date d = new Date(mTimeList.get(j));
					switch (mBudgetType) {
					case 0:
					case 2:
					case 5:
						renderer.addXTextLabel(j,
								String.format("'%02d/%02d", d.getYear() % 100,
										d.getMonth() + 1));
						break;
					case 1:
					case 3:
					case 6:
						renderer.addXTextLabel(j, String.format("'%02d/Q%d",
								d.getYear() % 100, d.getMonth() / 3 + 1));
						break;
					case 4:
						renderer.addXTextLabel(j, String.format("'%02d",
								d.getYear() % 100));
						break;
					}
				}
				renderer.setXLabels(0);

				renderer.setClickEnabled(true);

				// The chart type order must match the dataset order: a line for the budget at
				// index 0 and bars for every category series after it.
				String[] chartType = new String[categoryArray.size() + 1];
				for (int j = 1; j <= categoryArray.size(); j++) {
					chartType[j] = BarChart.TYPE;
				}
				chartType[0] = LineChart.TYPE;
				
				// Fills the summary text before any point is tapped.
				overAllStatus();
				// Creating a combined line and bar chart
				mChartView = ChartFactory
						.getCombinedXYChartView(getBaseContext(), mDataset, renderer, chartType);
				
				mChartView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
						boolean runningTotals = false;
						if (mDataset != null) {
			                // Tapping empty space or the budget line shows the overall summary
			                // again.
			                if (seriesSelection == null || seriesSelection.getSeriesIndex() == 0) {
			                	overAllStatus();
			                	return;
			                }
			    			int i = seriesSelection.getPointIndex();
			    			

			    			String info = "";
			    	        int cnt = mDataset.getSeriesCount();
			    	        // With more than one category series the values are running totals.
			    	        // Each category then shows its value minus the one printed before it,
			    	        // so running totals of 10, 30 and 60 print as 10, 20 and 30.
			    	        if (cnt == 2) {
			    	        	runningTotals = false;
			    	        } else {
			    	        	runningTotals = true;
			    	        }
			    	        
			    			if (mTimeList != null && i < mTimeList.size()) {
			    				Date d = new Date(mTimeList.get(i));
			    				switch (mBudgetType) {
			    				case 0:
			    				case 2:
			    				case 5:
				    				info += (d.getYear() + 1900) + "/" +
				    				(d.getMonth() + 1) + "\n";
			    					break;
			    				case 1:
			    				case 3:
			    				case 6:
				    				info += (d.getYear() + 1900) + "/" +
				    				"Q" + (d.getMonth() / 3 + 1) + "\n";
			    					break;
			    				case 4:
				    				info += (d.getYear() + 1900)+ "\n";
			    					break;
			    				}
			    			}
			    			if (i < mBudgetList.size()) {
			    				info += getText(R.string.budget).toString() 
			    						+ ":" + FinanceUtility.formatAmount(mBudgetList.get(i)) + "\n";
			    			}
			    			
			    			
			    			XYSeries sr;
			    			double acc = 0;
			    			// Walks from the highest series index down to 1, which follows
			    			// categoryArray order and skips the budget series.
			    			for (int j = 0; j < cnt - 1; j++) {
			    				sr = mDataset.getSeriesAt(cnt - j - 1);
			    				if (i < sr.getItemCount()) {
					    			double d = sr.getY(i);
					    			String name = sr.getTitle();
					    			info += name + ":" + (d - acc) + "\n";
					    			if (runningTotals) {
						    			acc = d;
					    			}
			    				}
			    			}	    			
			    			
			    			
			    			updateResult(info);
		                } else {
		                	return;
		                }
					}
				});
			}
		} else {
			Log.e(TAG, "Can't query the specified budget id!");
		}
		return mChartView;
	}
	
	/**
	 * Compares series 1, the running total across all categories, with each period's budget. For
	 * example, actuals of 80 and 120 against budgets of 100 and 100 give an execution rate of
	 * 100.00%, one over and one under, both largest differences 20, and a remainder of 0.
	 */
	void overAllStatus() {
		if (mDataset == null) return;
		
		double total = 0;
		int over = 0;
		int under = 0;
		
		int size = mDataset.getSeriesAt(1).getItemCount();
		XYSeries series = mDataset.getSeriesAt(1);
		// Double.MIN_VALUE is the smallest positive double, not the most negative one. The two
		// difference fields use it as an unset marker, so N/A is printed when no period falls into
		// that case.
		double max = Double.MIN_VALUE;
		double min = Double.MAX_VALUE;
		double maxOverDiv = Double.MIN_VALUE;
		double maxUnderDiv = Double.MIN_VALUE;
		double totalBudget = 0;
		
		for (int i = 0; i < size; i++) {
			double v = series.getY(i);
			// The budget is divided by 10000 as a long before widening, which matches the scale of
			// the plotted series.
			double budget = mBudgetList.get(i) / 10000;
			if (v > max) max = v;
			if (v < min) min = v;
			// A value exactly equal to the budget counts as under.
			if (v > budget) {
				over++;
				if (maxOverDiv < v - budget) {
					maxOverDiv = v - budget;
				}
			} else {
				if (under == 0 || maxUnderDiv < budget - v) {
					maxUnderDiv = budget - v;
				}
				under++;
			}
			total += v;
			totalBudget += budget;
		}
		
		String info =  getText(R.string.budget_execution_rate).toString();
		info += String.format("%.02f%%" , 100 * total / totalBudget) + "\n";
		info += getText(R.string.budget_max_over_diff).toString();
		
		if (maxOverDiv != Double.MIN_VALUE) {
			info += maxOverDiv + "\n";
		} else {
			info += "N/A\n";
		}
		
		info += getText(R.string.budget_max_under_diff).toString();
		if (maxUnderDiv != Double.MIN_VALUE) {
			info += maxUnderDiv + "\n";
		} else {
			info += "N/A\n";
		}
		
		info += getText(R.string.budget_over).toString() + over + "\n";
		info += getText(R.string.budget_under).toString() + under + "\n";
		info += getText(R.string.budget_overall_remains).toString()
				+ (totalBudget - total);
		updateResult(info);
	}
	
	void updateResult(String res) {
		TextView tv = (TextView)findViewById(R.id.tvResult);
		tv.setText(res);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// the home button opens the calculator
			CalculatorDialog db = new CalculatorDialog(this);
			db.show();
			break;
		}
		return true;
	}
}
