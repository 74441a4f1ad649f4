/*
 * Gives the widget host a new list factory per request, built with the application context and the
 * host's intent carrying the widget id.
 */
package weldelia.marungbaehr.de.weldelia.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
