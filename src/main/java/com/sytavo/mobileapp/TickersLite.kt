/*
 * Lite chart ticker widget, with both isChartWidget and isLiteWidget set true in every fetch,
 * render and worker input. It keeps a unique 15-minute UpdateWidgetWorker job alive while
 * instances exist, started in onEnabled and cancelled in onDisabled, and a boot broadcast
 * refreshes every placed instance at once.
 */
package com.sytavo.mobileapp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TickersLite : AppWidgetProvider() {
    companion object {
        /**
         * Distinct work name, so cancelling this widget's job leaves the plain and chart jobs
         * running.
         */
        private const val WIDGET_UPDATE_WORK_NAME = "TickersLiteUpdateWork"
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Boot completion triggers an immediate refresh of all instances of this provider.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, TickersLite::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun scheduleWidgetUpdate(context: Context) {
        // Both flags true select the lite chart variant in the worker and must match the ones in
        // onUpdate.
        val inputData = Data.Builder()
            .putBoolean("isChartWidget", true)
            .putBoolean("isLiteWidget", true)
            .build()

        val updateWorkRequest = PeriodicWorkRequest.Builder(UpdateWidgetWorker::class.java, 15, TimeUnit.MINUTES)
            .setInputData(inputData)
            .build()

        // REPLACE cancels any earlier job with this name before adding the new one, so only one
        // stays scheduled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WIDGET_UPDATE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, updateWorkRequest)
    }

    override fun onEnabled(context: Context) {
        scheduleWidgetUpdate(context)
    }

    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WIDGET_UPDATE_WORK_NAME)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The data fetch runs on the IO dispatcher in a scope tied to no lifecycle, so rendering
        // finishes after onUpdate returns.
        CoroutineScope(Dispatchers.IO).launch {
            val widgetData = getWidgetData(isChartWidget = true, isLiteWidget = true, context)
            // The provider name "TickersLite" goes to updateAppWidget along with both flags set
            // true.
            updateAppWidget(
                context,
                appWidgetManager,
                true,
                true,
                widgetData,
                appWidgetIds,
                "TickersLite"
            )
        }
    }
}
