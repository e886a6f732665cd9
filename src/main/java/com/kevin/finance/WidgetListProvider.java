/*
 * Handles the account list widget's broadcasts. The app-wide UPDATE_ACTION rebuilds every placed
 * list widget and makes its collection reload. A row tap comes back here as CLICK_ACTION and opens
 * the register for the row's account_seq, which is −1 when the extra is missing. Deleting a widget
 * removes its entry under WidgetAccountConfigure's prefix, the same key the account widget uses.
 */
package com.kevin.finance;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Account list widget, served by WidgetListService (ListRemoteViewsFactory). It shares the
 * account selection of WidgetAccountConfigure; a tapped row opens that account's register.
 */
public class WidgetListProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WidgetAccountProvider.UPDATE_ACTION.equals(intent.getAction())) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			int[] ids = m.getAppWidgetIds(new ComponentName(context, WidgetListProvider.class));
			onUpdate(context, m, ids);
			m.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
		} else if (WidgetAccountProvider.CLICK_ACTION.equals(intent.getAction())) {
			// ACTION_TYPE is ignored here: every tap on a list row opens the register and never a
			// new transaction.
			WidgetAccountProvider.openRegister(context, intent.getIntExtra("account_seq", -1));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Passing this class as the click receiver sends the rows' CLICK_ACTION broadcasts here
		// rather than to the account widget.
		for (int id : appWidgetIds)
			appWidgetManager.updateAppWidget(id, WidgetAccountProvider.buildViews(context, id,
					R.layout.widget_list_layout, R.id.widget_list, WidgetListService.class, WidgetListProvider.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetAccountProvider.removePreferences(context, appWidgetIds, WidgetAccountConfigure.PREFERENCE_PREFIX);
	}
}
