/*
 * Shows a themed menu of finance tools as a two-line list, with one row for each entry of two
 * parallel string arrays and a different activity launched for each row position. Each row map
 * carries its index as "pos". The view binder turns that index into an icon and the click listener
 * turns it into the target activity, so the array order, the icon cases and the click cases must
 * stay aligned. Horizontal flings on the list go to a gesture listener built from the parent
 * activity, and Back is forwarded to that parent as well.
 */
package com.kevin.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinanceTools extends Activity {
	private static final String TAG = "FinanceTools";
	final static boolean mEnableShop = true;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

  /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The theme is applied before setContentView so the inflated views pick it up; the theme
		// id is read from a static field of Finance_androidActivity.
		setTheme(Finance_androidActivity.mThemeId);		
        setContentView(R.layout.two_line_listview);

		String[] funcs = getResources().getStringArray(
				R.array.finance_tools);
		// desc is indexed with the same i as funcs, so the description array needs at least as
		// many entries as the tools array, or the loop throws ArrayIndexOutOfBoundsException.
		String[] desc = getResources().getStringArray(
				R.array.finance_tools_description);
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        for(int i=0;i<funcs.length;i++) {
           	HashMap<String, String> map = new HashMap<String, String>();
           	map.put("func", funcs[i]);
        	map.put("desc", desc[i]);
           	// Stored as text because SimpleAdapter passes the binder a string form; "2" is parsed
           	// back to 2 in setViewValue and picks the third icon.
           	map.put("pos", "" + i);
        	list.add(map);
        }

       	HashMap<String, String> map = new HashMap<String, String>();

      	TextView tv = (TextView)this.findViewById(R.id.tvMsg);
   		tv.setText(R.string.finance_tool_header);        
    	ListView lv = (ListView)findViewById(R.id.listView1);
    	// "pos" is mapped onto the ImageView, so the view binder must claim that view before
    	// SimpleAdapter's default binding tries to treat the index string as an image.
    	final SimpleAdapter adapter = new SimpleAdapter(this, list,
                R.layout.report_list_item, 
                new String[] { "pos", "func", "desc" },
                new int[] { R.id.imageView1, R.id.text1, R.id.text2 }); 
    	adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true here skips the default binding for the icon, and returning false
                // lets SimpleAdapter fill text1 and text2 itself.
                if (view.getId() == R.id.imageView1) {
                	int pos = Integer.valueOf(textRepresentation);
                	ImageView iv = (ImageView) view;
                	switch (pos) {
                		case 0:
                			iv.setImageResource(R.drawable.chart_area_up);
                			break;
                		case 1:
                			iv.setImageResource(R.drawable.calculator);
                			break;
                		case 2:
                			iv.setImageResource(R.drawable.user);
                			break;
                		case 3:
                			iv.setImageResource(R.drawable.document_file);
                			break;
                		case 4:
                			iv.setImageResource(R.drawable.calendar);
                			break;
                		case 5:
                			iv.setImageResource(R.drawable.shopping_cart);
                			break;
                		// Rows beyond index 5 get their image cleared, so they do not keep an icon
                		// from a recycled row.
                		default:
                			iv.setImageDrawable(null);
                			break;
                	}
                	return true;
                }
                return false;
            }
        });
      	lv.setAdapter(adapter);
      	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// arg2 is the clicked row position, which equals that row's "pos" value; positions
            	// without a case do nothing.
            	switch (arg2) {
            	case 0:
		            Intent act = new Intent(FinanceTools.this, FinancePlan.class);
		            act.putExtra("themeId", Finance_androidActivity.mThemeId);             
      				startActivity(act);
      				break;
            	case 1:
		            act = new Intent(FinanceTools.this, FinanceLoanCal.class);
		            act.putExtra("themeId", Finance_androidActivity.mThemeId);             
      				startActivity(act);
      				break;
            	case 2:
		            act = new Intent(FinanceTools.this, FinanceManager.class);
		            act.putExtra("themeId", Finance_androidActivity.mThemeId);             
      				startActivity(act);
      				break;
            	case 3:
		            act = new Intent(FinanceTools.this, FinancePDFReportControl.class);
		            act.putExtra("themeId", Finance_androidActivity.mThemeId);             
      				startActivity(act);
      				break;      				
            	// Unlike the first four entries, the calendar and shop screens are started without
            	// a themeId extra.
            	case 4:
		            act = new Intent(FinanceTools.this, FinanceCalendar.class);
      				startActivity(act);
      				break;
            	case 5:
	            	act = new Intent(FinanceTools.this, FinanceShopListView.class);
	            	startActivity(act);
      				break;
     			}
            }
        });
        
        // getParent() is passed to MyGestureDetector, whose constructor casts it to
        // Finance_androidActivity to switch tabs on a fling.
        gestureDetector = new GestureDetector(new MyGestureDetector(this.getParent()));
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result is returned, so a recognized fling consumes the touch.
				return gestureDetector.onTouchEvent(event);
			}
		};		
		
		lv.setOnTouchListener(gestureListener);		
	}
	
	@Override
	public void onBackPressed() {
		// Back is delegated to the parent activity instead of finishing this one.
		getParent().onBackPressed();
	}	
}
