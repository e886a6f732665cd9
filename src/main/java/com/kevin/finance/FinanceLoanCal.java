/*
 * Works out a level-payment loan from the amount, start date, term and yearly rate the user
 * enters, and shows the payment schedule as a list or a combined chart. A click on the calculate
 * button runs getValues to read and convert the inputs into fields. It then calls getMonthlyPay
 * and getTotalInterests, which also fills mResultList with one row per month; getView then builds
 * the list or the chart from that shared list. onPause saves the raw input text to preferences
 * only when getValues succeeds, and onResume puts it back.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FinanceLoanCal extends Activity {
	protected static final String TAG = "FinanceLoanCal";
	public static final String KEY_LOAN_AMOUNT = "loan-amount";
	public static final String KEY_LOAN_AMOUNT_UNIT = "loan-amount unit";
	public static final String KEY_LOAN_START_DATE = "loan-start date";
	public static final String KEY_LOAN_START_DATE_NUM = "loan-start date num";
	public static final String KEY_LOAN_TERM = "loan-term";
	public static final String KEY_LOAN_TERM_UNIT = "loan-term unit";
	public static final String KEY_YEAR_RATE = "loan-year rate";
	protected FinanceKeyboardEditText mEtAmount;
	protected FinanceDatePickerTextView mEtStartDate;
	protected Spinner mSpinnerLoanUnit;
	protected EditText mEtLoanTerm;
	protected Spinner mSpinnerLoanTermUnit;
	protected FinanceKeyboardEditText mEtYearRate;
	/**
	 * Loan amount after the unit spinner's multiplier is applied; getValues sets it.
	 */
	protected double mLoanAmount;
	/**
	 * Term in months: a term in years (spinner position 1) is multiplied by 12 in getValues.
	 */
	protected long mLoanTerm;
	protected long mEndDate;
	/**
	 * Yearly rate as a fraction, e.g. an entry of 6 becomes 0.06.
	 */
	protected double mYearRate;
	/**
	 * Standard annuity payment: amount × r(1+r)^n / ((1+r)^n − 1) with r = yearRate/12. For
	 * example, 1000 over 12 months at 0.12 gives r = 0.01, (1.01)^12 ≈ 1.1268, p ≈ 0.08885, so the
	 * payment is about 88.85. When the rate is 0 the denominator is 0, p stays 1/terms, and the
	 * amount divided by the number of months is returned.
	 */
	double getMonthlyPay(double amount, long terms, double yearRate)
	{
		double monthRate = yearRate/12;
		double p = 1.0/terms;
		if (Math.pow((1 + monthRate), terms) - 1 != 0)
			p = Math.pow((1 + monthRate), terms)*monthRate/(Math.pow((1 + monthRate), terms) - 1);
		return amount*p;
	}
	
	/**
	 * Returns false, leaving the fields partly updated, when any input fails to parse or the term
	 * is not positive; callers act only on true.
	 */
	boolean getValues()
	{
		try {
			mLoanAmount = mEtAmount.getDouble();
			switch(mSpinnerLoanUnit.getSelectedItemPosition()){
				case 1:
					mLoanAmount *= 1000;
					break;
				case 2:
					mLoanAmount *= 1000000;
					break;
				default:
					break;
			}
			// With a Chinese locale, position 1 gets a further ×10, so its total multiplier is
			// 10,000 rather than 1,000.
			if ((Locale.getDefault().getLanguage().equals("zh")) && mSpinnerLoanUnit.getSelectedItemPosition() == 1)
				mLoanAmount *= 10;
			
			mYearRate = mEtYearRate.getDouble()/100;;
			
			// Long.valueOf throws on empty or non-numeric text, which the catch turns into false.
			mLoanTerm = Long.valueOf(mEtLoanTerm.getText().toString());
			if (mSpinnerLoanTermUnit.getSelectedItemPosition() == 1)
				mLoanTerm *= 12;
			if (mLoanTerm <= 0) {
				mEtLoanTerm.setError(FinanceUtility.getErrorStr(getText(R.string.error_must_greater_than_0)));
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * One map per month with keys time, payment, principal, interest, totalInterest and balance.
	 * It is rebuilt by each getTotalInterests call and read by the list and chart builders.
	 */
	List<HashMap<String, Double>> mResultList;
	/**
	 * Walks the amortisation schedule month by month. Each month's interest is the remaining
	 * balance × monthly rate, and the principal is the fixed payment minus that interest. With
	 * 1000, 12 months and 0.12, month 1 has interest 10.00, principal 78.85 and balance 921.15.
	 * Along the way it replaces mResultList with the rows.
	 */
	double getTotalInterests(double amount, long terms, double yearRate)
	{
		double totalInterest = 0;
		double monthRate = yearRate/12;
		
		double monthPay = getMonthlyPay(amount, terms, yearRate);
		
		mResultList = new ArrayList<HashMap<String, Double>>();
		for (int i = 0; i < terms; i++){
			HashMap<String, Double> item = new HashMap<String, Double>();
			double interest = (amount*monthRate);
			totalInterest += interest;
			double principal = monthPay - (amount*monthRate);
			amount -= principal;
			// The time of row i is the value FinanceUtility.getNMonthStart returns for the chosen
			// start date offset by i months, stored as a double so it fits the map.
			item.put("time", (double) new Date(FinanceUtility.getNMonthStart(mEtStartDate.getDateTime(), i)).getTime());										
			item.put("payment", monthPay);
			item.put("principal", principal);
			item.put("interest", interest);
			item.put("totalInterest", totalInterest);
			item.put("balance", amount);
			mResultList.add(item);
		}
        
		return totalInterest;
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // An optional theme must be applied before setContentView for the inflated views to use
        // it.
        if (extras.containsKey("themeId")) {
			int themeId = extras.getInt("themeId");
			setTheme(themeId);
		}				
		setContentView(R.layout.loan_calculator);
		
        if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
				
		mSpinnerLoanTermUnit = (Spinner)findViewById(R.id.spinner2);
		mSpinnerLoanUnit = (Spinner)findViewById(R.id.spinner1);
		mEtStartDate = (FinanceDatePickerTextView) findViewById(R.id.etStartDate);
		// Defaults the start date to now; onResume later overwrites it with the saved date when
		// one exists.
		mEtStartDate.setDateTime(new Date().getTime());
		mEtAmount = (FinanceKeyboardEditText) findViewById(R.id.etLoanAmount);
		mEtLoanTerm = (EditText) findViewById(R.id.etLoanTerm);
		mEtYearRate = (FinanceKeyboardEditText) findViewById(R.id.etRate);
		
        TextView tv = (TextView) findViewById(R.id.tvMsg);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll1);
		// Each view is removed from its layout before being handed to the custom input field,
		// because an Android view can have only one parent.
		ll.removeView(tv);
		ll.removeView(mSpinnerLoanUnit);
		mEtAmount.addLeftView(tv);
		mEtAmount.addRightView(mSpinnerLoanUnit);
		
		tv = (TextView) findViewById(R.id.textView2);
		ll = (LinearLayout) findViewById(R.id.ll2);
		ll.removeView(tv);		
		mEtYearRate.addLeftView(tv);
		
		tv = (TextView) findViewById(R.id.textView3);
		ll.removeView(tv);		
		mEtYearRate.addRightView(tv);
		
		Button btn = (Button) findViewById(R.id.btnCal);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	TextView tv = (TextView) findViewById(R.id.tvMonthlyPayment);
		    	
		    	// The order matters here: getTotalInterests fills mResultList, which getView
		    	// reads. Amounts are passed multiplied by 10000 and truncated to long, the same
		    	// scaling used for every amount shown in this class.
		    	if (getValues()) {
		    		tv.setText(FinanceUtility.formatAmount((long) (getMonthlyPay(mLoanAmount,
		    							mLoanTerm, mYearRate) * 10000 )));
		    		
		    		tv = (TextView) findViewById(R.id.tvTotalInterest);
		    		tv.setText(FinanceUtility.formatAmount((long) (getTotalInterests(mLoanAmount,
		    				mLoanTerm, mYearRate) * 10000)));
		    		
		    		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutResult);
		    		// Clears the previous result so repeated calculations replace the list or
		    		// chart instead of stacking them.
		    		ll.removeAllViews();
		    		ll.addView(getView());
		    	}
			        		    	
			}
		}); 
	}

		
	/**
	 * Builds a list of the schedule, reusing the row layout as a column header above the ListView.
	 */
	private View getListView()
	{
		LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = linflater.inflate(R.layout.loan_list_layout, null);
        View header = linflater.inflate(R.layout.loan_list_item, null);
        
        LinearLayout ll = (LinearLayout) myView.findViewById(R.id.list_header);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.addView(header);
        
		ListView lv = (ListView) myView.findViewById(R.id.listView1);
		
		 // Binds five keys to the row's five text views; the payment key is not shown.
		 SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), mResultList, R.layout.loan_list_item,
	                new String[] {"time", "principal", "interest", "totalInterest", "balance"},
	                new int[] {R.id.tvMsg, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5});
		 adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			   @Override
			   public boolean setViewValue(View view,
			      Object data,
			      String textRepresentation) {
			    // The binder parses the value back to a double from its text and formats it by
			    // view id. Returning false for any other id leaves that view to SimpleAdapter's
			    // default binding.
			    boolean ret = false;
			    
			    double val = FinanceUtility.getDouble(textRepresentation);
			    switch(view.getId())
			    {
			    case R.id.tvMsg:
			    {
			    	Date date = new Date((long)val);
			    	((TextView)view).setText(String.format("%d/%d", (date.getYear() + 1900), date.getMonth() + 1));
			    	ret = true;
			    }
			    	break;
			    case R.id.textView2:
			    case R.id.textView4:
			    case R.id.textView5:
			    case R.id.textView3:
			    	((TextView)view).setText(FinanceUtility.formatAmount((long) (val * 10000)));
			    	ret = true;
			    	break;
			    }

			    return ret;
			   }
			  });
        lv.setAdapter(adapter);
        return myView;
	}
	
	XYMultipleSeriesDataset mDataSet = null;
	private GraphicalView mChartView;
	
	/**
	 * Creates a renderer with two Y scales and one series style per colour slot. Colours cycle
	 * through FinanceUtility.mColors by modulo, so more series than colours reuse them.
	 */
	private XYMultipleSeriesRenderer buildLineRenderer(int colorCount) {
	    // Renderers that will hold the style for each dataset.
	    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
	    
		renderer.setAxisTitleTextSize(18f);		
		renderer.setChartTitleTextSize(21f);
	    renderer.setLabelsTextSize(18f);
	    renderer.setLegendTextSize(18f);            
	    renderer.setMargins(new int[]{10, 35, 30, 30});
	    
	    for (int i = 0; i < colorCount; i++) {
	    	XYSeriesRenderer r = new XYSeriesRenderer();
	        r.setLineWidth(2);            
	        r.setChartValuesTextSize(18f);
	        r.setColor(FinanceUtility.mColors[i%FinanceUtility.mColors.length]);
	        r.setDisplayChartValues(false);
	        renderer.addSeriesRenderer(r);
	    }

	    return renderer;
	}
    
	private View getChartView()
	{
        mDataSet =  new XYMultipleSeriesDataset();
        
        // Series 0 holds the whole payment (interest + principal) and series 1 holds principal,
        // both on scale 0; the balance goes on scale 1.
        XYSeries series = new XYSeries(getText(R.string.interest).toString(), 0);
        XYSeries series1 = new XYSeries(getText(R.string.principal).toString(), 0);
        XYSeries series2 = new XYSeries(getText(R.string.balance).toString(), 1);
        
        for (int i = 0; i < mResultList.size(); i++)
        {
        	HashMap<String, Double> item = mResultList.get(i);
        	double time = item.get("time");
			double interest = item.get("interest");
			double principal = item.get("principal");
			double balance = item.get("balance");
        	
        	series.add(time, interest + principal);        	
        	series1.add(time, principal);        	
        	series2.add(time, balance);
        }
        mDataSet.addSeries(series);        
        mDataSet.addSeries(series1);
        mDataSet.addSeries(series2);
        
        // Index 0 is the payment axis and index 1 is the balance axis, which is aligned to the
        // right.
        XYMultipleSeriesRenderer renderer = buildLineRenderer(3);
        renderer.setYTitle(getResources().getText(R.string.balance).toString(), 1);
        renderer.setYTitle(getResources().getText(R.string.monthly_payment).toString(), 0);        
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);   
        renderer.setYLabelsAlign(Paint.Align.RIGHT, 1);   
        renderer.setBarSpacing(0.5);
        
        renderer.setXAxisMin(series.getMinX(), 0);
        renderer.setXAxisMax(series.getMaxX(), 0);
        renderer.setYAxisMin(0, 0);
        // Each Y range starts at 0 and tops out at 1.2 × the series maximum, leaving headroom
        // above the highest bar or point.
        renderer.setYAxisMax(series.getMaxY() * 1.2, 0);
        renderer.setXAxisMin(series2.getMinX(), 1);
        renderer.setXAxisMax(series2.getMaxX(), 1);
        renderer.setYAxisMin(0, 1);
        renderer.setYAxisMax(series2.getMaxY() * 1.2, 1);
        
        // Renderer index 2 is the balance line, shaded underneath with a translucent fill.
        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(2);
        seriesRenderer.setFillBelowLine(true);
        seriesRenderer.setFillBelowLineColor(0x4FFFFF00);
        
        FinanceUtility.setChartSettings(renderer, "", "", "",
          		series.getMinX(), series.getMaxX(), 0, 
          		series.getMaxY(), Color.GRAY, Color.LTGRAY);
        
        // Puts roughly 12 month labels on the X axis. With 360 months, inc = 30 gives labels at
        // points 0, 30 … 330. With fewer than 12 months inc falls to 0 and is forced to 1, so
        // every month gets a label.
        int inc = mResultList.size()/12;
        if (inc <= 0) {
        	inc = 1;
        }
        int i = 0;
        for (;i < mResultList.size(); i += inc)
        {
        	Date date = new Date((long)series.getX(i));
        	renderer.addXTextLabel(series.getX(i), String.format("%d/%d",
        			(date.getYear() + 1900), date.getMonth() + 1 ));
        }
        // After the loop i has gone past the last index, so this adds a label for the final month;
        // for 360 months, i = 360 ≠ 359.
        if (i != mResultList.size() - 1) {
        	Date date = new Date((long)series.getX(series.getItemCount() - 1));
        	renderer.addXTextLabel(series.getX(series.getItemCount() - 1),
        			String.format("%d/%d", (date.getYear() + 1900), date.getMonth() + 1 ));
        }
        
        // Panning and zooming are allowed only along the time axis.
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);

        renderer.setXLabelsAngle(315);
        renderer.setClickEnabled(true);   
        // Both bar series share the X values, so the principal bar is drawn over the full-payment
        // bar and the visible remainder is the interest.
        mChartView = ChartFactory.getCombinedXYChartView(getBaseContext(),
        		mDataSet, renderer, new String[]{"Bar", "Bar", "Line"});

        mChartView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			      SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
			      // Uses the tapped point's index to read all three series. Interest is recovered
			      // by subtracting principal from series 0's total.
			      if (mDataSet != null && seriesSelection != null) {
			    	  int index = seriesSelection.getPointIndex();
			    	  String info = "";
			    	  double time = mDataSet.getSeriesAt(0).getX(index);
			    	  double interestPayment = mDataSet.getSeriesAt(0).getY(index);
			    	  double principalPayment = mDataSet.getSeriesAt(1).getY(index);
			    	  interestPayment -= principalPayment;
			    	  double balance = mDataSet.getSeriesAt(2).getY(index);

			    	  Date date = new Date((long)time);
			    	  info += getText(R.string.string_date) + ":" + String.format("%d/%d",
			        			(date.getYear() + 1900), date.getMonth() + 1 ) + "\n";

			    	  info +=  getText(R.string.interest) + ":" +
			    	  			FinanceUtility.formatAmount((long) (interestPayment*10000)) + "\n";
			    	  info += getText(R.string.principal) + ":" +
			    	  			FinanceUtility.formatAmount((long) (principalPayment*10000)) + "\n";
			    	  info += getText(R.string.balance) + ":" +
			    	  			FinanceUtility.formatAmount((long) (balance*10000)) + "\n";
			    	    Toast.makeText(FinanceLoanCal.this, 
			    	    		info, Toast.LENGTH_SHORT).show(); 
			      }
				
			}
		});
		return mChartView;
	}
	/**
	 * radio0 checked selects the list; otherwise the chart is built.
	 */
	private View getView()
	{
        RadioButton rb = (RadioButton) findViewById(R.id.radio0);

        return rb.isChecked() ? getListView() : getChartView();		
	}
		
	@Override
	public void onPause() {
	    super.onPause();
	 
	    // We need an Editor object to make preference changes.
	    SharedPreferences p = getSharedPreferences("FinanceAccountView", 0);
	    SharedPreferences.Editor e = p.edit();
	 
	    // Saving only after a successful getValues keeps invalid input from replacing the last
	    // valid saved set. The raw text is stored, not the converted values.
	    if (getValues()) {
		    e.putString(KEY_LOAN_AMOUNT, mEtAmount.getText().toString());
		    e.putInt(KEY_LOAN_AMOUNT_UNIT, mSpinnerLoanUnit.getSelectedItemPosition());		    
		    e.putLong(KEY_LOAN_START_DATE_NUM, mEtStartDate.getDateTime());
		    e.putString(KEY_LOAN_TERM, mEtLoanTerm.getText().toString());
		    e.putInt(KEY_LOAN_TERM_UNIT, mSpinnerLoanTermUnit.getSelectedItemPosition());
		    e.putString(KEY_YEAR_RATE, mEtYearRate.getText().toString());
		    // commit writes synchronously, so the values are on disk before the activity may be
		    // stopped.
		    e.commit();
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    try {
	    	// Get the preferences
		    SharedPreferences p = getSharedPreferences("FinanceAccountView", 0);
		    // Missing keys fall back to "0" text and spinner position 0, and the start date falls
		    // back to now.
		    mEtAmount.setText(p.getString(KEY_LOAN_AMOUNT, "0"));
		    int i = p.getInt(KEY_LOAN_AMOUNT_UNIT, 0); 
		    // Guards against a saved position that is outside the spinner's current item count.
		    if ( i < mSpinnerLoanUnit.getCount()) {
		    	mSpinnerLoanUnit.setSelection(i);
		    } else {
		    	mSpinnerLoanUnit.setSelection(0);
		    }
		    
		    mEtStartDate.setDateTime(p.getLong(KEY_LOAN_START_DATE_NUM, new Date().getTime()));
		    
		    mEtLoanTerm.setText(p.getString(KEY_LOAN_TERM, "0"));
		    
		    i = p.getInt(KEY_LOAN_TERM_UNIT, 0); 
		    if ( i < mSpinnerLoanTermUnit.getCount()) {
		    	mSpinnerLoanTermUnit.setSelection(i);
		    } else {
		    	mSpinnerLoanTermUnit.setSelection(0);
		    }
		    
		    mEtYearRate.setText(p.getString(KEY_YEAR_RATE, "0"));
	    	
		}catch (Exception e) {
			Log.e(TAG, "ERROR:" + e.getMessage());
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
		// The up/home button opens the calculator dialog instead of leaving the activity; every
		// item is reported as handled.
		case android.R.id.home:
			CalculatorDialog dialog;
			dialog= new CalculatorDialog(this);
			dialog.show();
			break;

		default:
			break;
		}
		return true;
	}		
}
