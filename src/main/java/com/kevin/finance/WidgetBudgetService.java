package com.kevin.finance;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each budget widget its own factory, which reads the widget id from the intent.
 */
public class WidgetBudgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new BudgetRemoteViewsFactory(
				this.getApplicationContext(), intent);
	}

}
