package com.kevin.finance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Account "stack" widget. Its rows come from WidgetAccountService (StackRemoteViewsFactory). Row
 * buttons send their fill-in extras (ACTION_TYPE, account_seq) back here as CLICK_ACTION: type 0
 * opens the account's register in Finance_androidActivity through its "account_id" extra, type 1
 * a new transaction of the account in FinanceRegisterEditor.
 * UPDATE_ACTION, sent when the data or the configuration changed, rebuilds every widget.
 */
public class WidgetAccountProvider extends AppWidgetProvider {

	public static final String UPDATE_ACTION = "com.kevin.finance.stackwidget.MY_UPDATE";
	public static final String CLICK_ACTION = "com.kevin.finance.stackwidget.CLICK";
	public static final String ACTION_TYPE = "com.kevin.finance.stackwidget.ACTION_TYPE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UPDATE_ACTION.equals(intent.getAction())) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			int[] ids = m.getAppWidgetIds(new ComponentName(context, WidgetAccountProvider.class));
			onUpdate(context, m, ids);
			m.notifyAppWidgetViewDataChanged(ids, R.id.stack_view);
		} else if (CLICK_ACTION.equals(intent.getAction())) {
			if (intent.getIntExtra(ACTION_TYPE, 0) == 1)
				newTransaction(context, intent.getIntExtra("account_seq", -1));
			else
				openRegister(context, intent.getIntExtra("account_seq", -1));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds)
			appWidgetManager.updateAppWidget(id, buildViews(context, id, R.layout.widget_account_layout,
					R.id.stack_view, WidgetAccountService.class, WidgetAccountProvider.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		removePreferences(context, appWidgetIds, WidgetAccountConfigure.PREFERENCE_PREFIX);
	}

	/**
	 * Collection widget views: the collection served by service for this widget id (a distinct
	 * data uri per id keeps one factory per widget), its empty view and, when clickReceiver is
	 * not null, a click template that broadcasts the rows' fill-in extras to clickReceiver.
	 */
	static RemoteViews buildViews(Context context, int id, int layout, int collection, Class<?> service,
			Class<?> clickReceiver) {
		Intent svc = new Intent(context, service);
		svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
		RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
		rv.setRemoteAdapter(collection, svc);
		rv.setEmptyView(collection, R.id.empty_view);
		if (clickReceiver != null) {
			Intent click = new Intent(context, clickReceiver).setAction(CLICK_ACTION);
			rv.setPendingIntentTemplate(collection, PendingIntent.getBroadcast(context, 0, click,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
		}
		return rv;
	}

	/** Opens the register of the account seq in the main activity (restarted with the extra). */
	static void openRegister(Context context, int seq) {
		Intent i = new Intent(context, Finance_androidActivity.class);
		i.putExtra("account_id", seq);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	/** The row's add button: a new transaction of the account seq in the register editor. */
	static void newTransaction(Context context, int seq) {
		if (FinanceUtility.getContext() == null)
			FinanceUtility.setContext(context.getApplicationContext());
		Intent i = new Intent(context, FinanceRegisterEditor.class);
		i.putExtra("rowId", -1L);
		i.putExtra("account_id", seq);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	static void removePreferences(Context context, int[] appWidgetIds, String prefix) {
		SharedPreferences.Editor e = context.getSharedPreferences("FinanceAccountView", 0).edit();
		for (int id : appWidgetIds)
			e.remove(prefix + id);
		e.commit();
	}
}
