/*
 * Computes one number and pushes it to every placed expense widget. Each run queries this month's
 * expense rows through the content provider and converts each row's amount to the home currency.
 * The sum is written into a single RemoteViews with a tap that opens the main activity. Unlike the
 * collection widgets, nothing is served by a factory, so an UPDATE_ACTION only has to rerun
 * onUpdate.
 */
package com.kevin.finance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

/**
 * Expense widget: the total expense of the current month in home currency, i.e. the negative
 * amounts of non-transfer registers (from_account=-1) divided by their account's rate, as the
 * register summary counts them. Tapping it opens the app.
 */
public class WidgetExpenseProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WidgetAccountProvider.UPDATE_ACTION.equals(intent.getAction())) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			onUpdate(context, m, m.getAppWidgetIds(new ComponentName(context, WidgetExpenseProvider.class)));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// With no widget placed there is nothing to show, so the query is skipped.
		if (appWidgetIds.length == 0)
			return;
		// FinanceUtility's lookups need a context even when the app itself has not run in this
		// process.
		if (FinanceUtility.getContext() == null)
			FinanceUtility.setContext(context.getApplicationContext());
		// Options are loaded from the app's preferences before any amount is converted or
		// formatted.
		FinanceUtility.loadOptions(context.getSharedPreferences("FinanceAccountView", 0));

		long now = System.currentTimeMillis();
		long expense = 0;
		Cursor c = context.getContentResolver().query(FinanceDatabase.URI_REGISTER,
				new String[] { "to_account", "amount" }, "from_account=-1 and amount<0 and time>=? and time<=?",
				new String[] { "" + FinanceUtility.getNMonthStart(now, 0), "" + FinanceUtility.getNMonthEnd(now, 0) }, null);
		if (c != null) {
			while (c.moveToNext())
				expense += (long) (c.getLong(1) / FinanceUtility.getAccountRate(c.getInt(0)));
			c.close();
		}

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_expense_layout);
		rv.setTextViewText(R.id.amount, FinanceUtility.formatAmount(expense));
		rv.setOnClickPendingIntent(R.id.expense_widget, PendingIntent.getActivity(context, 0,
				new Intent(context, Finance_androidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_IMMUTABLE));
		// One set of views serves every widget id, since all show the same total.
		appWidgetManager.updateAppWidget(appWidgetIds, rv);
	}
}
