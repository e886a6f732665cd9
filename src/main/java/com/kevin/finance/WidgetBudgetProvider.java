/*
 * Keeps budget widgets current. The app-wide UPDATE_ACTION makes it rebuild every placed budget
 * widget and then ask their list collections to reload. Rebuilding goes through
 * WidgetAccountProvider.buildViews with no click receiver. Deleting a widget drops its preference
 * entry under the budget prefix.
 */
package com.kevin.finance;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Budget widget: this month's use of the budgets chosen in WidgetBudgetConfigure, served by
 * WidgetBudgetService (BudgetRemoteViewsFactory).
 */
public class WidgetBudgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WidgetAccountProvider.UPDATE_ACTION.equals(intent.getAction())) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			int[] ids = m.getAppWidgetIds(new ComponentName(context, WidgetBudgetProvider.class));
			onUpdate(context, m, ids);
			// Sent after the views are rebuilt, so each widget's factory re-reads its rows.
			m.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A null click receiver means no pending-intent template, so budget rows send no clicks.
		for (int id : appWidgetIds)
			appWidgetManager.updateAppWidget(id, WidgetAccountProvider.buildViews(context, id,
					R.layout.widget_budget_layout, R.id.widget_list, WidgetBudgetService.class, null));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetAccountProvider.removePreferences(context, appWidgetIds, WidgetBudgetConfigure.PREFERENCE_PREFIX);
	}
}
