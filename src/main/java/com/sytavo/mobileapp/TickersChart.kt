/*
 * Chart ticker widget: the same flow as the plain one, but every fetch, render and worker input
 * sets isChartWidget true and isLiteWidget false. While an instance exists, a unique 15-minute job
 * runs UpdateWidgetWorker; onEnabled schedules it, onDisabled cancels it, and a boot broadcast
 * redraws all placed instances immediately.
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

class TickersChart : AppWidgetProvider() {
    companion object {
        /**
         * Kept separate from the other providers' names so this job is scheduled and cancelled on
         * its own.
         */
        private const val WIDGET_UPDATE_WORK_NAME = "TickersChartUpdateWork"
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // On boot, look up every instance of this provider and redraw them all at once.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, TickersChart::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun scheduleWidgetUpdate(context: Context) {
        // The worker reads these flags to choose the chart layout, so they must match the flags
        // passed in onUpdate.
        val inputData = Data.Builder()
            .putBoolean("isChartWidget", true)
            .putBoolean("isLiteWidget", false)
            .build()

        val updateWorkRequest = PeriodicWorkRequest.Builder(UpdateWidgetWorker::class.java, 15, TimeUnit.MINUTES)
            .setInputData(inputData)
            .build()

        // REPLACE swaps out any earlier job with this name, leaving exactly one scheduled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WIDGET_UPDATE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, updateWorkRequest)
    }

    override fun onEnabled(context: Context) {
        scheduleWidgetUpdate(context)
    }

    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WIDGET_UPDATE_WORK_NAME)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        // Runs off the main thread on the IO dispatcher; the scope is not cancelled with the
        // widget, so the redraw may finish after onUpdate returns.
        CoroutineScope(Dispatchers.IO).launch {
            val widgetData = getWidgetData(isChartWidget = true, isLiteWidget = false, context)
            // The trailing name labels this provider for updateAppWidget, next to the chart flag
            // true and lite flag false.
            updateAppWidget(
                context,
                appWidgetManager,
                true,
                false,
                widgetData,
                appWidgetIds,
                "TickersChart"
            )

        }
    }
}
