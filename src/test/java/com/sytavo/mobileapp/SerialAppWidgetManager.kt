package com.sytavo.mobileapp

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Android's widget host applies updates one at a time on its UI thread. Robolectric's applies each on
 * the caller's thread, so the draws that onUpdate and the worker start at once could apply into the
 * same views together (and leave an ImageView with a blanked bitmap); here they take turns.
 * Registered for every test in robolectric.properties.
 */
@Implements(AppWidgetManager::class)
class SerialAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    @Synchronized
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) = super.updateAppWidget(appWidgetId, views)
}
