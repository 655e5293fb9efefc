/*
 * Home-screen widget with send, receive and scan buttons: on each update it reads the stored app
 * scheme, builds one deep link per action and attaches them as immutable PendingIntents to every
 * widget instance.
 */
package com.sytavo.mobileapp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class FastPay : AppWidgetProvider() {
    /**
     * Only delegates, so the base class still dispatches update broadcasts to onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.fastpay_widget)
            // With no stored scheme, the null result falls back to an empty string, leaving the
            // links without a scheme.
            val appScheme = getItem(context, APP_SCHEME_STORAGE_KEY, APP_GROUP_IDENTIFIER) ?: ""
            val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$appScheme://fastpay/fastPayWidget?type=send"))
            val receiveIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$appScheme://fastpay/fastPayWidget?type=receive"))
            val scanIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$appScheme://fastpay/fastPayWidget?type=scan"))

            // All three share request code 0 yet stay distinct, because intent matching compares
            // the data URI and each "type" query differs.
            val sendPendingIntent = PendingIntent.getActivity(context, 0, sendIntent, PendingIntent.FLAG_IMMUTABLE)
            val receivePendingIntent = PendingIntent.getActivity(context, 0, receiveIntent, PendingIntent.FLAG_IMMUTABLE)
            val scanPendingIntent = PendingIntent.getActivity(context, 0, scanIntent, PendingIntent.FLAG_IMMUTABLE)

            views.setOnClickPendingIntent(R.id.send_button, sendPendingIntent)
            views.setOnClickPendingIntent(R.id.receive_button, receivePendingIntent)
            views.setOnClickPendingIntent(R.id.scan_button, scanPendingIntent)

            // Views are rebuilt for each id, so every instance gets identical buttons.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
