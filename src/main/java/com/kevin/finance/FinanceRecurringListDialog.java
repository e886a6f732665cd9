/*
 * Shows a dialog listing pending scheduled transactions, passed in as ContentValues, and lets the
 * user record them. Tapping an enabled row advances that schedule, marks the entry automatic and
 * opens the register editor with a copy that has no _id. The first button saves every entry whose
 * automatic is 0 directly and advances each schedule, and the second only closes. updateNextTime
 * serves both paths: it reads the stored row, asks FinanceUtility for the next time, then moves
 * the row forward or deletes it with its pattern. The list, buttons and adapter exist only when
 * the list-taking constructor is used.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceRecurringListDialog extends Dialog implements AdapterView.OnItemClickListener {
  
  private static final String	TAG = "FinanceRecurringListDialog";
  ListView	mListView;
  /**
   * Shared by the adapter, the row click and the first button; onItemClick changes entries in
   * place, which is how a handled row turns gray and disabled after the adapter is rebuilt.
   */
  List<ContentValues>	mListCv = null;
  Button	mButton1;
  Button	mButton2;
  Context	mContext;
  
  /**
   * Only inflates the layout; mListCv, mListView and both buttons stay null unless the
   * two-argument constructor runs.
   */
  public FinanceRecurringListDialog(Context context) {
    super(context);
    mContext = context;
    setContentView(R.layout.recurring_list_dialog);    
  }
  
  public FinanceRecurringListDialog(Context context, List<ContentValues> list) {
    this(context);
    
    this.setTitle(R.string.recurring_summary);
    
    mListCv = list;
    mListView = (ListView)findViewById(R.id.listView1);
    mListView.setAdapter(getAdapter());
    mListView.setOnItemClickListener(this);
    
    mButton1 = (Button)findViewById(R.id.button1);
    mButton1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for(int i=0; i<mListCv.size(); ++i) {
          ContentValues cv = mListCv.get(i);
          ContentValues ncv = new ContentValues(cv);
          // The copy loses _id so the saved register row is new, while the original cv keeps it
          // because updateNextTime looks the schedule up by _id.
          ncv.remove("_id");
          if(ncv.getAsInteger("automatic")==0) {
            FinanceUtility.saveRecurringRegister(ncv);
            updateNextTime(cv);
          }
        }
        dismiss();
      }      
    });
    // The button is enabled when at least one entry has automatic 0; for example, entries with
    // automatic values [1, 0] leave it enabled.
    mButton1.setEnabled(false);
    for(int i=0; i<list.size(); ++i) {
      if(list.get(i).getAsInteger("automatic")==0) {
        mButton1.setEnabled(true);
      }
    }
    
    mButton2 = (Button)findViewById(R.id.button2);
    mButton2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        dismiss();
      }
    });
    
  }
  
  void showToast(String msg) {
    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
  }
  
  // Advances the scheduled transaction to its next occurrence, or deletes it
  // (and its pattern) once the next occurrence is past the end time.
  void updateNextTime(ContentValues cv) {
    long id = cv.getAsLong("_id");
    ContentResolver cr = mContext.getContentResolver();
    // If no stored row matches the _id, nothing is updated or deleted.
    Cursor c = cr.query(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null, 
        "_id"+"="+id, null, null);
    if(c.moveToFirst()) {
      long timeNext = cv.getAsLong("time_next");
      long timeEnd = cv.getAsLong("time_end");
      long now = new Date().getTime();
      int endType = cv.getAsInteger("end_type");
      int patternIndex = cv.getAsInteger("pattern_index");
      // The next time is derived from the stored row's pattern, starting from the time_next
      // carried in cv rather than the stored one.
      timeNext = FinanceUtility.getNextTime(c, timeNext);
      // With a nonzero end_type, a next time past time_end ends the schedule; with end_type 0 the
      // row is always advanced instead.
      if(timeNext>timeEnd && endType != 0) {
        Uri trans = FinanceDatabase.URI_SCHEDULED_TRANSACTION;
        mContext.getContentResolver().delete(trans, "_id"+"="+id, null);
        // The pattern row is removed along with the transaction; its table is chosen by
        // the low four bits of recurring_type and the row by pattern_index.
        mContext.getContentResolver().delete(FinanceDatabase.getRecurringPatternUri(
            cv.getAsInteger("recurring_type") & 0xF), 
            "_id"+"="+patternIndex, null);
      } else {
        ContentValues ncv = new ContentValues();
        long cursorTime = c.getLong(c.getColumnIndex("time_next"));
        // The row is written only when the computed time is later than the stored one, so a stale
        // time_next in cv cannot move the schedule backwards.
        if(cursorTime<timeNext) {
          ncv.put("time_next", timeNext);
          ncv.put("recurring_count", 
              FinanceUtility.getRecurringCount(c, timeNext));
          cr.update(FinanceDatabase.URI_SCHEDULED_TRANSACTION, ncv, 
              "_id"+"="+c.getLong(c.getColumnIndex("_id")), null);
        }
      }      
    }
    c.close();
  }
  
  /*
   * Opens the register editor prefilled with the selected recurring transaction.
   */
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    ContentValues cv = null;
    // Guards against a position that is beyond the list before indexing it.
    if(arg2>=mListCv.size()) {
      showToast("Selected position greater than list size!");
    } else {
      cv = mListCv.get(arg2);
      // updateNextTime does not change cv, so the "time" set below is still the occurrence that
      // was due, not the advanced one.
      updateNextTime(cv);
      // Setting automatic to 1 in the shared entry makes its row gray and disabled after the
      // rebuild, and makes the first button skip it.
      cv.put("automatic", 1);
      cv.put("time", cv.getAsLong("time_next"));
      Intent act = new Intent(getContext(), FinanceRegisterEditor.class);
      act.putExtra("rowId", -1L);
      ContentValues ncv = new ContentValues(cv); 
      ncv.remove("_id");
      act.putExtra("recurring_manual", ncv);
      getContext().startActivity(act);
      
      // The adapter is rebuilt and the button state recomputed so they reflect the entry that was
      // just marked.
      mListView.setAdapter(getAdapter());
      mButton1.setEnabled(false);
      for(int i=0; i<mListCv.size(); ++i) {
        if(mListCv.get(i).getAsInteger("automatic")==0) {
          mButton1.setEnabled(true);
        }
      }
    }
    
  }

  /**
   * Returns null for a null or empty list, which leaves the ListView with no rows.
   */
  EnabledAdapter getAdapter() {
    EnabledAdapter adapter = null;
    
    if(mListCv == null || mListCv.size()<=0) {      
    } else {
        ArrayList<HashMap<String, String>> list;
        list = new ArrayList<HashMap<String, String>>();
        for(int i=0; i<mListCv.size(); ++i) {
          ContentValues cv = mListCv.get(i);
          HashMap<String, String> map = new HashMap<String, String>();
          
          map.put("amount", FinanceUtility.formatAmount(cv.getAsLong("amount")));
          // A from_account of -1 shows the category, or a split label when w6 is nonzero;
          // otherwise the source account name is shown.
          if(cv.getAsInteger("from_account") == -1) {
            if(cv.getAsInteger("w6") == 0) {
              map.put("transfer", FinanceUtility.getCategoryStringBySeq(cv.getAsInteger("category_id")));
            } else {
              map.put("transfer", "-"+ this.getContext().getText(R.string.split).toString() +"-");
            }
          } else {
            map.put("transfer", FinanceUtility.getAccountName(cv.getAsInteger("from_account")));            
          }
          map.put("time", FinanceUtility.longToDateString(cv.getAsLong("time_next")));
          map.put("payee_idx", FinanceUtility.getPayeeStringById(cv.getAsInteger("payee_idx")));
          map.put("ref", cv.getAsString("ref"));
          // Stored as text so the binder and isEnabled can compare it with "1" and "0".
          map.put("automatic", ""+cv.getAsInteger("automatic"));
          map.put("from_account", ""+cv.getAsInteger("from_account"));
          map.put("to_account", FinanceUtility.getAccountName(cv.getAsInteger("to_account")));          
          list.add(map);
          
          
        }
        // The keys and view ids pair by position, e.g. "time" fills text_date and "to_account"
        // fills text_register_balance.
        adapter = new EnabledAdapter(getContext(), list, R.layout.register_list_item,
            new String[] {"time", "payee_idx", "amount", "ref", "transfer",
              "automatic", "from_account", "to_account"},
            new int[] { R.id.text_date, R.id.text_payee, R.id.text_amount, R.id.text_ref,
                R.id.text_category, R.id.topView, R.id.view1, R.id.text_register_balance });
        
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
      
          @Override
          public boolean setViewValue(View view, Object data,
              String textRepresentation) {
            // gray out entries that are already handled automatically,
            // and hide the unused view.
            if(view.getId()==R.id.topView){
              if(textRepresentation.compareTo("1")==0) {
                view.setBackgroundColor(Color.GRAY);
              } else {
                view.setBackgroundColor(Color.TRANSPARENT);
              }
              return true;
            } else if(view.getId()==R.id.view1) {
              view.setVisibility(View.GONE);
              return true;
            }
            // Every other view gets SimpleAdapter's default text binding.
            return false;
          }        
        });
      }
    return adapter;
  }
  
  /**
   * Keeps its own reference to the row maps so isEnabled can read each row's automatic value.
   */
  class EnabledAdapter extends SimpleAdapter {

    List<? extends Map<String, ?>>	mData;
    public EnabledAdapter(Context context,
        List<? extends Map<String, ?>> data, int resource, String[] from,
        int[] to) {
      super(context, data, resource, from, to);
      mData = data;
    }
    @Override
    public boolean isEnabled(int position) {
      Map<String, String> map = (Map<String, String>)mData.get(position);
      // Only rows whose automatic text is "0" are enabled; the ListView does not deliver clicks
      // for disabled rows, so an entry already marked automatic cannot be opened again.
      return (map.containsKey("automatic") && map.get("automatic").compareTo("0")==0);
    }
    
  }
}
