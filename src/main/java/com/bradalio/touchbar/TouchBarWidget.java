/*
 * Home screen widget that only acts as a tap target. Each update binds the image in the
 * touch_bar_widget layout to a PendingIntent that opens ShortcutHomeScreen, which toggles
 * TouchBarService. onEnabled and onDisabled do nothing.
 */
package com.bradalio.touchbar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TouchBarWidget extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {

    }
    @Override
    public void onDisabled(Context context) {

    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Intent intent = new Intent(context, ShortcutHomeScreen.class);

        // Request code 0 and the same explicit intent give every widget instance an equal
        // PendingIntent, so all instances trigger the same toggle.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.touch_bar_widget);
        views.setOnClickPendingIntent(R.id.image_widget, pendingIntent);

        // Replaces this widget id's view state with the newly built RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
