/*
 * Plain ticker widget, with chart and lite flags both false: getWidgetData fetches its data and
 * updateAppWidget renders it. While any instance is placed, a unique 15-minute WorkManager job
 * runs UpdateWidgetWorker with the same flags; onEnabled schedules it, onDisabled cancels it, and
 * a boot broadcast redraws all instances at once.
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

class Tickers : AppWidgetProvider() {

   companion object {
      /**
       * Must differ from the other widgets' work names, or their jobs would replace or cancel each
       * other.
       */
      private const val WIDGET_UPDATE_WORK_NAME = "TickersUpdateWork"
   }

   override fun onReceive(context: Context, intent: Intent) {
      super.onReceive(context, intent)
      // After boot, refresh every placed instance right away instead of waiting for the periodic
      // job.
      if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
         val appWidgetManager = AppWidgetManager.getInstance(context)
         val componentName = ComponentName(context, Tickers::class.java)
         val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
         onUpdate(context, appWidgetManager, appWidgetIds)
      }
   }

   private fun scheduleWidgetUpdate(context: Context) {
      val inputData = Data.Builder()
         .putBoolean("isChartWidget", false)
         .putBoolean("isLiteWidget", false)
         .build()

      // 15 minutes is the shortest interval WorkManager allows for periodic work.
      val updateWorkRequest = PeriodicWorkRequest.Builder(UpdateWidgetWorker::class.java, 15, TimeUnit.MINUTES)
         .setInputData(inputData)
         .build()

      // REPLACE drops any pending job under this name first, so enabling again never stacks jobs.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(WIDGET_UPDATE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, updateWorkRequest)
   }

   override fun onEnabled(context: Context) {
      scheduleWidgetUpdate(context)
   }

   override fun onDisabled(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(WIDGET_UPDATE_WORK_NAME)
   }

   override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
      // The fetch runs on the IO dispatcher in a scope bound to no lifecycle, so onUpdate returns
      // before the widgets are redrawn.
      CoroutineScope(Dispatchers.IO).launch {
         val widgetData = getWidgetData(isChartWidget = false, isLiteWidget = false, context)
         updateAppWidget(context, appWidgetManager, false, false, widgetData, appWidgetIds, "Tickers")
      }
   }
}
