/*
 * Filters a list of row maps against typed text for an Android list, matching a row when any shown
 * column contains the text or a key-code version of it. The first filter pass runs initSet, which
 * opens an SQLite file on external storage and turns each row's Chinese characters into strings of
 * their first-character keys, cached per row and column in mChineseSetList. At filter time
 * createKeySetFromString maps each typed character through the same table to a code string. A row
 * matches if any stored combination contains that code string, or if any space-separated word
 * contains the lowercased text. publishResults refills the adapter's list in place.
 */
package com.kevin.finance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnyPosFilterAdapter extends SimpleAdapter {

	private List<Map<String, ?>> mData;
	/**
	 * Copy of the rows taken on the first filter pass, used as the source for every later filter
	 * because publishResults empties and refills mData.
	 */
	private ArrayList<Map<String, ?>> mUnfilteredData;
	/**
	 * Static cache from one character to the first key characters of its database rows, shared by
	 * every adapter instance and emptied in createBpmFlist once it holds more than 1000 entries.
	 */
	static HashMap<String, ArrayList<String> > mChineseWordToKey = null;
	private HashMap<String, String> mChineseKey2Code;
	/**
	 * Indexed [row][column][combination], in the order of mData when initSet ran.
	 */
	private ArrayList<ArrayList< ArrayList<String> > > mChineseSetList;
	private SimpleFilter mFilter;
	private String[] mFrom;
	private int[] mTo;
	Context mCtx;
	boolean mInitSet = false;
	private Set<String> mPinYinCharSet;
	
    static final String TAG = "AnyPosFilterAdapter";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AnyPosFilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		// Kept as the same list object given to the superclass, so publishResults changes it in
		// place instead of replacing it.
		mData = (List<Map<String, ?>>) (List) data;
		mFrom = from;
		mTo = to;
		mCtx = context;
		
		if( mChineseWordToKey == null ){
			mChineseWordToKey = new HashMap<String, ArrayList<String> >();
		}
	}
	
	private void initSet() {
		Long start = (new Date()).getTime();
		mChineseSetList = new ArrayList< ArrayList< ArrayList<String> > >();
		
		// The database stays open until every row and column is processed and is closed at the end
		// of the loop.
		SQLiteDatabase db = SQLiteDatabase.openDatabase( Environment.getExternalStorageDirectory() + "/kafinance//data//im.db", null, SQLiteDatabase.OPEN_READWRITE);

		mChineseKey2Code = FinanceUtility.createPinYinTable(db);
		mPinYinCharSet = mChineseKey2Code.keySet();

		
		for( int i = 0 ; i < mData.size() ; i++ ){
			Map<String, ?> map = mData.get(i);
			String value = "";
			ArrayList< ArrayList<String> > bmrList = new ArrayList<ArrayList<String> >();
			for( int j = 0 ; j < this.mFrom.length ; j++ ){
				try{
					// If a value is not a String, the cast fails, the error is logged, and value
					// keeps the previous column's string (or "" for the first column).
					value = (String) map.get(this.mFrom[j]);
				}catch(Exception e ){
					Log.e(TAG, "map value not String! " + e.toString() );
				}
				ArrayList<String> temp = createBpmFlist( value , db );
				bmrList.add(temp);
			}
			mChineseSetList.add(bmrList);
		}
		db.close();
		
		Long finish = (new Date()).getTime();
		
		mInitSet = true;
	}
	
	static final int MAX_COMBINATIONS = 32;
	/**
	 * Builds key-string combinations for cStr in two passes. The first pass looks up, in one
	 * query, the characters not yet cached. The second pass walks the characters and extends the
	 * combination list with each character's keys.
	 */
	private ArrayList<String> createBpmFlist(String cStr, SQLiteDatabase db) {
		String cStrTrim;
		if( cStr == null ){
			cStrTrim = "";
		}else{
			cStrTrim = cStr.trim();
		}
		
		ArrayList<String> result = new ArrayList<String>( cStrTrim.length() );
		String whereString = "";
		
		for( int i = 0 ; i < cStrTrim.length() ; i++ ){
				
			if( isChineseCharacter( cStrTrim.charAt(i) ) ) {
				String key = ""+cStrTrim.charAt(i);
				// Already-cached characters are left out of the IN list so they are not looked up
				// again.
				if( mChineseWordToKey.containsKey(key) ){
					continue;
				}
				whereString += "'"+cStrTrim.charAt(i)+"'";
				whereString += ",";
			}
		}
		
		// Drops the trailing comma, e.g. "'a','b'," becomes "'a','b'".
		if( whereString.length() > 1 ) {
			whereString = whereString.substring(0, whereString.length()-1 );
		}
		Cursor cursor = db.query("bpmf_keys2words", null, "k2w_word in ("+whereString+")"  , null, null, null, null);
		for( int i = 0 ; i < cursor.getCount() ; i++ ) {
			cursor.moveToPosition(i);
			String keys = cursor.getString(0);
			
			// Only the first character of column 0 is stored, and it is appended to the list for
			// the word in column 1, so a character with several rows gets several alternative
			// keys.
			String res = ""+keys.charAt(0);
			ArrayList<String> l = mChineseWordToKey.get( cursor.getString(1));
			if( l == null ) {
				l = new ArrayList<String>();
			}
			l.add(res);
			mChineseWordToKey.put(cursor.getString(1), l);
		}
		cursor.close();
		
		for( int i = 0 ; i < cStrTrim.length() ; i++ ){
			if( isChineseCharacter( cStrTrim.charAt(i) ) ) {
				
				ArrayList<String> l = mChineseWordToKey.get( ""+cStrTrim.charAt(i) );
				
				if( l == null ) {
					// A character the table has no entry for is skipped, so it adds nothing to any
					// combination.
					Log.e(TAG, "Can't find list for:" + cStrTrim.charAt(i) );
					continue;
				}
				
				// append the first key of this character to every combination
				if( result.size() == 0 ) {
					result.add(l.get(0));
				}else{
					// For example, with result ["x"] and keys [y, z], this loop turns result into
					// ["xy"]. The loop below then adds "xyz", giving ["xy", "xyz"].
					for( int j = 0 ; j < result.size() ; j++ ) {
						String s = result.get(j);
						s += l.get(0);
						result.set(j, s);
					}
				}
				
				int len = result.size();
				// Once there are more than 32 combinations, the remaining characters of the string
				// are ignored.
				if( len > MAX_COMBINATIONS ){
					break;
				}
				if( l != null && l.size() > 1 ) {
					for( int k = 1 ; k < l.size() ; k++ ) {
						String ls = l.get(k);
						for( int j = 0 ; j < len ; j++ ){
							String s = result.get(j);
							s += ls;
							result.add(s);
						}
					}
				}
			}
		}
		if( mChineseWordToKey.size() > 1000 ){
			mChineseWordToKey.clear();
		}
		return result;

	}
	
	/**
	 * Keeps only input characters that are keys of the table and joins their codes in order, so
	 * characters missing from the table are dropped and an input with none of them gives "".
	 */
	private String createKeySetFromString( String keyInput ){
		String result = "";

		for( int i = 0 ; i < keyInput.length() ; i++ ) {
			char pinYin = keyInput.charAt(i);
			String in  = ""+pinYin;
			if( mPinYinCharSet.contains( in  ) ) {
				result += mChineseKey2Code.get(in);
			}
		}
		return result;
	}

	private class SimpleFilter extends android.widget.Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The database work is deferred to the first filter call and runs on the filter's
			// worker thread.
			if( !mInitSet ) {
				initSet();
			}
			// Taken right after initSet from the same mData, so row i here lines up with
			// mChineseSetList row i.
			if (mUnfilteredData == null) {
				mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
			}
			if (prefix == null || prefix.length() == 0) {
				ArrayList<Map<String, ?>> list = mUnfilteredData;
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();
				ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
				int count = unfilteredValues.size();

				ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(
						count);

				// Built from the prefix as typed, not lowercased, while the word match below uses
				// the lowercased prefix.
				String pinYinString = createKeySetFromString(prefix.toString());
				for (int i = 0; i < count; i++) {
					Map<String, ?> h = unfilteredValues.get(i);
					if (h != null) {
						int len = mFrom.length;

						for (int j = 0; j < len; j++) {
							boolean result = false;
							String str = (String) h.get(mFrom[j]);
							
							// The code-string match is tried only when the code string is
							// non-empty and the row and column are inside what initSet built.
							if( pinYinString != null && pinYinString.compareTo("") != 0 && i < mChineseSetList.size() && j < mChineseSetList.get(i).size()){
								ArrayList<String> allBPMF = mChineseSetList.get(i).get(j);
								for( int k = 0 ; k < allBPMF.size() ; k ++ ){
									String pattern = allBPMF.get(k);

									if (pattern != null && pattern.contains(pinYinString)) {
										newValues.add(h);
										result = true;
										break;
									} 
								}
							}
							// A column that matched adds the row once and stops checking its other
							// columns.
							if( result ) {
								break;
							}
							// Splitting on spaces means a match must lie inside one word, e.g.
							// "ab" matches "cab x" but not "a b".
							String words[] = str.split(" ");
							int wordCount = words.length;

							for (int k = 0; k < wordCount; k++) {
								String word = words[k];

								if (word.toLowerCase().contains(prefixString)) {
									newValues.add(h);
									result = true;
									break;
								}
							}
							if( result ) {
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// mData is emptied first, so when results.values is null the adapter is left with no
			// rows and is invalidated.
			mData.clear();
			
			List<? extends Map<String, ?>> data = (List<? extends Map<String, ?>>) results.values;
			if( data != null ){
				mData.addAll(data );
				AnyPosFilterAdapter.this.notifyDataSetChanged();
			}else{
				AnyPosFilterAdapter.this.notifyDataSetInvalidated();
			}
		}

	}

	@Override
	public Filter getFilter() {
		// One filter instance is created lazily and reused.
		if (mFilter == null) {
			mFilter = new SimpleFilter();
		}
		return mFilter;
	}
	
	/**
	 * True if any character falls in the range tested by isChineseCharacter.
	 */
	boolean containChineseCharacter( String input ) {
		for( int i = 0 ; i < input.length() ; i++ ) {
			if( isChineseCharacter(input.charAt(i))  ) 
				return true;
		}
		return false;
	}
	
	// CJK range U+2E80 .. U+9FFF
	boolean isChineseCharacter( int c ) {
		return c >= 0x2E80 && c <= 0x9FFF;
	}

}
