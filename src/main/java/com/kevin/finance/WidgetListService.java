package com.kevin.finance;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each list widget its own factory, which reads the widget id from the intent.
 */
public class WidgetListService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(
				this.getApplicationContext(), intent);
	}

}
