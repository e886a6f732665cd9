/*
 * Turns transaction, account and budget cursors into data for charts and lists. Each amount is
 * first converted to the home currency through getRatedAmount. getExpenseDataSet totals matching
 * rows per key and sorts the totals by size. getProfitLossDataSet sums income and expense into
 * three one-entry lists, and getAccountBalanceDataSet splits nonzero balances into positive and
 * negative lists. getBudgetList widens the requested range to each budget's period, sums that
 * budget's register rows and reports budget, used and remaining amounts. Rows flagged in column w6
 * are expanded into split rows, queried from URI_SPLIT by register_seq.
 */
package com.kevin.finance;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FinanceDataset {
	
	static final String TAG = "FinanceDataset";
	
	/**
	 * Divides the currency's rate on that date by the home currency's rate on the same date, so
	 * rates 150 and 1.5 give 100; getRatedAmount divides an amount by this result.
	 */
	private static double getRate(long time, int currency)
	{
		double rate = FinanceUtility.getCurrencyRateByDate(time, currency) / FinanceUtility.getCurrencyRateByDate(time, FinanceUtility.getHomeCurrencyId());
		return rate;
	}
	
	/**
	 * Converts amount using the currency of to_account at time; amounts already in the home
	 * currency come back unchanged. A zero rate is replaced by 1 so the division cannot be by
	 * zero. The long cast truncates toward zero, so 250 at rate 3 gives 83.
	 */
	static long getRatedAmount(int to_account, long time, long amount)
	{
		int currency = FinanceUtility.getAccountCurrency(to_account);
		if (currency != FinanceUtility.getHomeCurrencyId())
		{
			double rate = getRate(time, currency);
			if (rate == 0) rate = 1;
			amount = (long) ((double)amount / rate);
		}
		return amount;
	}
	
	/**
	 * Sums the amounts of rows whose category type equals type, keyed by the sort_key column, and
	 * returns the totals sorted by size, largest first. Transfers (category_id -1) count only when
	 * a negative amount meets type 1 or a positive amount meets type 0. Every amount is converted
	 * with the row's to_account and time before it is added.
	 */
	@SuppressWarnings("unused")
	public static List<Entry<Integer, Long>> getExpenseDataSet(Context ctx, String sort_key, int type, Cursor mResultCursor)
	{
		mResultCursor.moveToFirst();
		
		// Holds one running total per key; a key's first amount starts its total and later amounts
		// are added to it.
		HashMap<Integer, Long> dataset = new HashMap<Integer, Long>();
		
		for (int i = 0; i < mResultCursor.getCount(); i ++)
		{
			mResultCursor.moveToPosition(i);
			int to_account = mResultCursor.getInt(mResultCursor.getColumnIndex("to_account"));
			int key = mResultCursor.getInt(mResultCursor.getColumnIndex(sort_key));
			
			if (sort_key.compareTo("category_id") == 0)
			{
				// With category_id as the key, the seq is mapped to an index and then to its top
				// parent's seq, so subcategory amounts add into the parent's total.
				key = FinanceUtility.getCategoryTopParentSeq(FinanceUtility.getCategoryIdxBySeq(key));
			}
			
			long val = mResultCursor.getLong(mResultCursor.getColumnIndex("amount"));
			long time = mResultCursor.getLong(mResultCursor.getColumnIndex("time"));
			int category_id = mResultCursor.getInt(mResultCursor.getColumnIndex("category_id"));
			// A nonzero w6 marks a row whose amount is divided into split rows; those rows'
			// categories and amounts are used below in place of this row's own.
			boolean split = mResultCursor.getInt(mResultCursor.getColumnIndex("w6")) != 0;
			
			if (split)
			{
				// Find split detailed information
				int register_seq = mResultCursor.getInt(mResultCursor.getColumnIndex("seq"));
				
				// Split rows are matched by this row's seq. This row's to_account and time are
				// used for every split row's conversion.
				Cursor c_split = ctx.getContentResolver().query(FinanceDatabase.URI_SPLIT, null, "register_seq=" + register_seq, null, null);
				
				for (int i2 = 0; i2 < c_split.getCount(); i2 ++)
				{
					c_split.moveToPosition(i2);
					category_id = c_split.getInt(c_split.getColumnIndex("category_id"));
					val = c_split.getLong(c_split.getColumnIndex("amount"));
					// A split line with category -1 is a transfer and passes the same sign test as
					// an unsplit transfer.
					if (category_id == -1)
					{
						// Split - Transfer
						if (val < 0 && type == 1 || (val > 0 && type == 0))
						{
							if (!dataset.containsKey(key))
							{
								dataset.put(key, getRatedAmount(to_account, time, val));
							} else {
								long tmp = dataset.get(key);
								tmp += getRatedAmount(to_account, time, val);
								dataset.put(key, tmp);
							}
						}
					} else {
						if (type == FinanceUtility.getCategoryType(category_id))
						{
							if (!dataset.containsKey(key))
							{
								dataset.put(key, getRatedAmount(to_account, time, val));
							} else {
								long tmp = dataset.get(key);
								tmp += getRatedAmount(to_account, time, val);
								dataset.put(key, tmp);
							}
						}
					}
				}
				c_split.close();
			} else {
				// Unsplit rows follow the same two rules, using the row's own category and amount.
				if (category_id == -1)
				{
					// Transfer
					if (val < 0 && type == 1 || (val > 0 && type == 0))
					{
						if (!dataset.containsKey(key))
						{
							dataset.put(key, getRatedAmount(to_account, time, val));
						} else {
							long tmp = dataset.get(key);
							tmp += getRatedAmount(to_account, time, val);
							dataset.put(key, tmp);
						}
					}
				} else {
					if (type == FinanceUtility.getCategoryType(category_id))
					{
						if (!dataset.containsKey(key))
						{
							dataset.put(key, getRatedAmount(to_account, time, val));
						} else {
							long tmp = dataset.get(key);
							tmp += getRatedAmount(to_account, time, val);
							dataset.put(key, tmp);
						}
					}
				}
			}
		}
		
		List<Entry<Integer, Long>> list_data = new ArrayList<Entry<Integer, Long>>(dataset.entrySet());
		
		Collections.sort(list_data, new Comparator<Entry<Integer, Long>>(){

			@Override
			public int compare(Entry<Integer, Long> entry1,
					Entry<Integer, Long> entry2) {
				// Totals are compared in whole units of 10000 with the sign dropped, and v2 - v1
				// puts larger magnitudes first. Totals with the same quotient compare equal, e.g.
				// 15000 and 19999 both become 1. The stable sort then keeps such totals in the
				// HashMap's iteration order.
				long v1 = entry1.getValue() / 10000;
				long v2 = entry2.getValue() / 10000;
				if (v1 <= 0) v1 = -v1;
				if (v2 <= 0) v2 = -v2;
				return (int) (v2 - v1);
			}
			
		});

		
		return list_data;
	}
	
	/**
	 * Splits all non-transfer amounts into an income total and an expense total by category type,
	 * after home-currency conversion. Key 0 holds income, key 1 the negated expense total and key
	 * 2 their sum. Each value is a list holding one map whose only key is val.
	 */
	static HashMap<Integer, Object> getProfitLossDataSet(Context ctx, Cursor mResultCursor, long mStartTime, long mEndTime)
	{
		HashMap<Integer, Object> resultMap = new HashMap<Integer, Object>();
		
		mResultCursor.moveToFirst();
		
		List<HashMap<String, Long>> profit = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> loss = new ArrayList<HashMap<String, Long>>();
		List<HashMap<String, Long>> balance = new ArrayList<HashMap<String, Long>>();
		
		long val_profit = 0;
		long val_loss = 0;
		
		for (int i = 0; i < mResultCursor.getCount(); i ++)
		{
			mResultCursor.moveToPosition(i);
			int to_account = mResultCursor.getInt(mResultCursor.getColumnIndex("to_account"));
			int from_account = mResultCursor.getInt(mResultCursor.getColumnIndex("from_account"));
			int split = mResultCursor.getInt(mResultCursor.getColumnIndex("w6"));
			long val = mResultCursor.getLong(mResultCursor.getColumnIndex("amount"));
			long time = mResultCursor.getLong(mResultCursor.getColumnIndex("time"));
			int category = mResultCursor.getInt(mResultCursor.getColumnIndex("category_id"));
			
			// A row with category -1 goes on only if its from_account is -1 and w6 is positive;
			// such a split row is then expanded, and every other transfer row is skipped.
			if (category == -1 && from_account != -1) continue;
			else if (category == -1 && split <= 0) continue;
			
			if (split > 0)
			{
				// Find split detailed information
				int seq = mResultCursor.getInt(mResultCursor.getColumnIndex("seq"));
				
				Cursor c_split = ctx.getContentResolver().query(FinanceDatabase.URI_SPLIT, null, "register_seq=" + seq, null, null);
				
				for (int i2 = 0; i2 < c_split.getCount(); i2 ++)
				{
					c_split.moveToPosition(i2);
					category = c_split.getInt(c_split.getColumnIndex("category_id"));
					val = c_split.getLong(c_split.getColumnIndex("amount"));
					
					// Transfer lines inside a split are left out of both totals.
					if (category == -1) continue;
					
					int type = FinanceUtility.getCategoryType(category);
					// Any category type other than TYPE_INCOME is counted as expense.
					if (type == FinanceDatabase.TYPE_INCOME)
					{
						val_profit += getRatedAmount(to_account, time, val);
					} else {
						val_loss += getRatedAmount(to_account, time, val);
					}
				}
				c_split.close();
			} else {
				if (category == -1) continue;
				
				int type = FinanceUtility.getCategoryType(category);
				if (type == FinanceDatabase.TYPE_INCOME)
				{
					val_profit += getRatedAmount(to_account, time, val);
				} else {
					val_loss += getRatedAmount(to_account, time, val);
				}
			}
		}
		
		HashMap<String, Long> map;
		
		map = new HashMap<String, Long>();
		map.put("val", val_profit);
		profit.add(map);
		
		map = new HashMap<String, Long>();
		// Expense amounts are summed as stored and negated only here, while the balance adds the
		// un-negated sum. If expenses are stored negative, income 500 and expense -200 give 500,
		// 200 and 300.
		map.put("val", (-1) * val_loss);
		loss.add(map);
		
		map = new HashMap<String, Long>();
		map.put("val", val_profit + val_loss);
		balance.add(map);
		
		resultMap.put(0, profit);
		resultMap.put(1, loss);
		resultMap.put(2, balance);
		
		return resultMap;
	}
	
	/**
	 * Returns two lists of account maps read from every row of c: positive balances first,
	 * negative balances second, with zero balances dropped. Each map holds seq, balance,
	 * currency_idx, type and rated_balance.
	 */
	static List<List<Map<String, Long>>> getAccountBalanceDataSet(Cursor c)
	{
		List<Map<String, Long>> data_pos = new ArrayList<Map<String, Long>>();
		List<Map<String, Long>> data_neg = new ArrayList<Map<String, Long>>();
		List<List<Map<String, Long>>> data = new ArrayList<List<Map<String, Long>>>();
		
		for (int i = 0; i < c.getCount(); i ++)
		{
			c.moveToPosition(i);
			Map<String, Long> map = new HashMap<String, Long>();
			
			long balance = c.getLong(c.getColumnIndex("balance"));
			
			if (balance == 0) continue; 
			
			map.put("seq", (long) c.getInt(c.getColumnIndex("seq")));
			map.put("balance", balance);
			// rated_balance divides the balance by FinanceUtility.getRate for the account's
			// currency and truncates the result to a long.
			map.put("rated_balance", (long)((double)balance / FinanceUtility.getRate(c.getInt(c.getColumnIndex("currency_idx")))));
			map.put("currency_idx", (long) c.getInt(c.getColumnIndex("currency_idx")));
			
			int type = c.getInt(c.getColumnIndex("type"));
			map.put("type", (long) type);
			
			if (balance > 0)
			{
				data_pos.add(map);
			} else if (balance < 0) {
				data_neg.add(map);
			} else {
				// zero
				if (type == 2 || type == 4)
				{
					data_neg.add(map);
				} else {
					data_pos.add(map);
				}
			}
		}
		
		data.add(data_pos);
		data.add(data_neg);
		
		return data;
	}
	
	/**
	 * Adds the monthN budget columns of c's current row for each month from start_time's month
	 * through end_time's month, wrapping after December. So c must already be positioned on a
	 * budget row.
	 */
	@SuppressWarnings("deprecation")
	static long getBudget(int type, Cursor c, long start_time, long end_time)
	{
		long budget = 0;
		
		Date date1 = new Date(start_time);
		Date date2 = new Date(end_time);
		
		int month1 = date1.getMonth();
		// Each year between the dates adds 12 to the end month, so the loop keeps counting up
		// across a year boundary. March to the next February gives i from 2 to 13, reading month3
		// through month12 and then month1 and month2.
		int period = (date2.getYear() - date1.getYear()) * 12;
		int month2 = date2.getMonth() + period;
		
		for (int i = month1; i <= month2; i ++)
		{
			budget += c.getLong(c.getColumnIndex("month" + ((i % 12) + 1)));
		}
		
		return budget;
	}
	
	
	/**
	 * Finds the idx of the category whose seq is parentSeq, then collects the seq of each category
	 * whose parent_idx equals it, one level deep. Each seq is prefixed with ", " so the result can
	 * be appended to a list for an SQL in clause. If no seq matches, mParentIdx stays -1 and
	 * categories with parent_idx -1 are collected.
	 */
	private static String getSubCategoryString(int parentSeq)
	{
		String result = "";
		
		int mParentIdx = -1;
		int mParentId = parentSeq;
		
		List<HashMap<String, String>> mList = FinanceUtility.getCategoryList();
		
		for (int i = 0; i < mList.size(); i ++)
		{
			HashMap<String, String> map = mList.get(i);
			if (Integer.valueOf(map.get("seq")) == mParentId)
			{
				mParentIdx = Integer.valueOf(map.get("idx"));
				break;
			}
		}
		
		for (int i = 0; i < mList.size(); i ++)
		{
			HashMap<String, String> map = mList.get(i);
			int parent_idx = Integer.valueOf(map.get("parent_idx"));
			if (parent_idx == mParentIdx)
			{
				result += ", " + map.get("seq");
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one display map per budget row: _id, type, a name tagged with its period, and budget,
	 * used, remains and percent, with raw numbers under the _raw keys. For each budget, the
	 * caller's range is widened to the whole months, quarters or year that contain it. The budget
	 * is summed over those months, and used is the negated home-currency sum of register rows in
	 * the budget's categories.
	 */
	public static List<HashMap<String, String>> getBudgetList(Context ctx, long mStartTime, long mEndTime)
	{
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();		
		Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_BUDGET, null, null, null, null);
		
		if (c.moveToFirst())
		{
			for (int i = 0; i < c.getCount(); i ++)
			{
				c.moveToPosition(i);
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", "" + c.getInt(c.getColumnIndex("category_id")));
				
				// A w4 value at or above 1879048192 has that offset removed, then one is
				// subtracted. So a stored 1879048194 and a stored 2 both give type 1, a quarterly
				// budget.
				int type = c.getInt(c.getColumnIndex("w4"));
				if (type >= 1879048192) type -= 1879048192;
				type --;
				
				map.put("type", "" + type);
				
				int category_id = c.getInt(c.getColumnIndex("category_id"));
				int include_sub = c.getInt(c.getColumnIndex("w2"));
				
				// budget period +
				String cat = FinanceUtility.getCategoryStringBySeq(category_id);
				
				// Types 0, 2 and 5 are monthly, 1, 3 and 6 quarterly and 4 yearly. Any other type
				// gets no tag here and keeps start_time and end_time at 0 below.
				switch (type)
				{
				case 0:
				case 2:
				case 5:
					cat += "[" + ctx.getText(R.string.monthly) + "]";
					break;
				case 1:
				case 3:
				case 6:
					cat += "[" + ctx.getText(R.string.quarterly) + "]";
					break;
				case 4:
					cat += "[" + ctx.getText(R.string.yearly) + "]";
					break;
				}
				
				map.put("name", cat);
				
				String category_list = "" + category_id;
				// A w2 value of 3 adds the budget category's direct children to the categories
				// queried.
				if (include_sub == 3)
				{
					category_list += getSubCategoryString(category_id);
				}
				
				long start_time = 0, end_time = 0;
				switch (type)
				{
				case 0:
				case 2:
				case 5:
					start_time = FinanceUtility.getNMonthStart(new Date(mStartTime).getTime(), 0);
					end_time = FinanceUtility.getNMonthEnd(new Date(mEndTime).getTime(), 0);
					break;
				case 1:
				case 3:
				case 6:
					start_time = FinanceUtility.getNQuarterStart(new Date(mStartTime).getTime(), 0);
					end_time = FinanceUtility.getNQuarterEnd(new Date(mEndTime).getTime(), 0);
					break;
				case 4:
					start_time = FinanceUtility.getNYearStart(new Date(mStartTime).getTime(), 0);
					end_time = FinanceUtility.getNYearEnd(new Date(mEndTime).getTime(), 0);
					break;
				}
				
				int percent2 = 0;
				
				long budget = getBudget(type, c, start_time, end_time);
				
				// used negates the summed amounts, so negating income budgets as well keeps both
				// figures on the same sign when income amounts are positive.
				if (FinanceUtility.getCategoryType(category_id) == FinanceDatabase.TYPE_INCOME) budget = -budget;
				map.put("budget", FinanceUtility.formatAmount(budget));
				map.put("budget_raw", "" + budget);
				long used = 0;
				
				// Both bounds are inclusive, so rows exactly at start_time or end_time are counted.
				Cursor c2 = ctx.getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "category_id in (" + category_list + ") and time >= " + start_time + " and time <= " + end_time, null, null);
				if (c2.moveToFirst())
				{
					for (int i2 = 0; i2 < c2.getCount(); i2 ++)
					{
						c2.moveToPosition(i2);
						long amount = c2.getLong(c2.getColumnIndex("amount"));
						int account = c2.getInt(c2.getColumnIndex("to_account"));
						long time = c2.getLong(c2.getColumnIndex("time"));
						// Converts to home currency at the rate of the transaction's date.
						amount = getRatedAmount(account, time, amount);
						// Subtracting each amount makes negative amounts raise used, so -300 and
						// -200 give a used of 500.
						used -= amount;						
					}
				}
				c2.close();
				
				map.put("used", FinanceUtility.formatAmount(used));
				map.put("used_raw", "" + used);
				
				map.put("remains", FinanceUtility.formatAmount(budget - used));
				map.put("remains_raw", "" + (budget - used));
				
				if (budget != 0)
				{
					// The 100L factor keeps the multiplication in long, so large amounts do not
					// overflow; used 7500 of budget 10000 gives 75. A zero budget reports 100.
					map.put("percent", (int) ((100L * used) / budget) + "-" + percent2);
				} else {
					map.put("percent", "" + 100 + "-" + percent2);
				}
				
				mList.add(map);
			}
		}
		c.close();
		
		return mList;
	}
}
