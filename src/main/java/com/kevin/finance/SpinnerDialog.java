/*
 * Dialog behind a searchable spinner. It shows the given DropDownAdapter in a single-choice list
 * and filters that adapter as the user types in the edit text. A click is reported back through
 * the DialogInterface.OnClickListener with the item's index in the unfiltered list. mMap, filled
 * before any filtering, turns a filtered position back into that index, and the filter is cleared
 * after each pick.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

class SpinnerDialog extends Dialog implements AdapterView.OnItemClickListener {

    DropDownAdapter mListAdapter;
    DialogInterface.OnClickListener mListener;
    Context mCtx;
    HashMap<Object, Integer> mMap;

    SpinnerDialog(Context inContex, int inPosition, DropDownAdapter inSpinnerAdapter, DialogInterface.OnClickListener inListener) {
        super(inContex, Resources.getSystem().getIdentifier("Theme.Dialog", "style", "android"));
        mCtx = inContex;
        setContentView(R.layout.searchable_spinner_dialog);
        mListener = inListener;

        ListView mList = (ListView) findViewById(R.id.list);
        mListAdapter = inSpinnerAdapter;
        
        // maps each item to its position in the unfiltered list
        mMap = new HashMap<Object, Integer>(); 
        
        // Keys are the adapter's item objects, so equal items share one key and the last index
        // wins; for example items A, B, A map A to 2.
        for (int i=0; i<mListAdapter.getCount();i++)
        	 mMap.put(mListAdapter.getItem(i), i);

        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//highlight the selected item
        mList.setSelection(inPosition);//set the default position
        // performItemClick checks the starting row and also goes through onItemClick, because the
        // listener was set just above, so the listener is called with that position at once; a
        // negative position skips both.
        if (inPosition >=0)
        mList.performItemClick(mList, inPosition, inPosition);

        EditText et=(EditText)findViewById(R.id.editText);
        InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        	imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        et.addTextChangedListener(

        		new TextWatcher() {
        			
							@Override
							public void afterTextChanged(Editable s) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
								
								
							}
							
							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count) {
								// Each text change refilters the adapter, so visible row positions
								// stop matching the full list.
								mListAdapter.getFilter().filter(s);
							}
						}
        		       
        		);
        
    }
    
    public void onItemClick(AdapterView<?> inParent, View inView,
            int inPosition, long inId) {
        if (mListener != null) {
       	 // inPosition counts within the filtered list; the map gives back the unfiltered index,
       	 // e.g. the third item of the full list shown at row 0 still reports 2.
       	 int i = mMap.get(mListAdapter.getItem(inPosition));
            mListener.onClick(this, i);
            // Clearing the filter restores every row for the next opening.
            mListAdapter.getFilter().filter("");
        }

    }
	
}
