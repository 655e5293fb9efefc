package com.sytavo.mobileapp

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic work that Tickers, TickersChart and TickersLite schedule. Its flags pick the
 * provider, lite before chart as in getWidgetData, and every placed instance of it is redrawn.
 */
class UpdateWidgetWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val isChartWidget = inputData.getBoolean("isChartWidget", false)
        val isLiteWidget = inputData.getBoolean("isLiteWidget", false)
        val (provider, widgetType) = when {
            isLiteWidget -> TickersLite::class.java to "TickersLite"
            isChartWidget -> TickersChart::class.java to "TickersChart"
            else -> Tickers::class.java to "Tickers"
        }
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(applicationContext, provider))
        val widgetData = getWidgetData(isChartWidget, isLiteWidget, applicationContext)
        updateAppWidget(applicationContext, appWidgetManager, isChartWidget, isLiteWidget, widgetData, appWidgetIds, widgetType)
        return Result.success()
    }
}
