package com.kevin.finance;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each list widget its own factory, which reads the widget id from the intent.
 */
public class WidgetListService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// the factory's lookups need the context also when the app itself has not run
		if (FinanceUtility.getContext() == null)
			FinanceUtility.setContext(getApplicationContext());
		return new ListRemoteViewsFactory(
				this.getApplicationContext(), intent);
	}

}
