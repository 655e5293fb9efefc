package com.sytavo.mobileapp

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper

import com.sytavo.mobileapp.WidgetHostSupport.awaitView
import com.sytavo.mobileapp.WidgetHostSupport.context
import com.sytavo.mobileapp.WidgetHostSupport.place
import com.sytavo.mobileapp.WidgetHostSupport.startHost
import com.sytavo.mobileapp.WidgetHostSupport.storeSymbols
import com.sytavo.mobileapp.WidgetHostSupport.text
import com.sytavo.mobileapp.WidgetHostSupport.widgets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshJobsTest {
    private fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /** Waits for the first drawing, and lets the draws that placing started finish reading the stored symbols. */
    private fun placeAndSettle(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int, symbolId: Int): Int =
        place(provider, layout).also { id ->
            awaitView(id) { assertEquals("BTC", text(symbolId)) }
            Thread.sleep(1_000)
        }

    @Test
    fun periodicWorkRedrawsPlacedWidgetsAndIsCancelledWithTheLastOne() {
        startHost(scheme = "sytavoapp")
        val chartId = placeAndSettle(TickersChart::class.java, R.layout.tickerschart_widget, R.id.item1_symbol)
        // Robolectric's createWidget enables only the first provider placed in a test, so the host's
        // APPWIDGET_ENABLED for the first Tickers instance is delivered here.
        val tickersId = place(Tickers::class.java, R.layout.tickers_widget)
        widgets.getAppWidgetProviderFor(tickersId).onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))

        val chartWork = work("TickersChartUpdateWork")
        val input = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(chartWork.id.toString())!!.input
        assertEquals(listOf(true, false), listOf(input.getBoolean("isChartWidget", false), input.getBoolean("isLiteWidget", true)))
        assertEquals(15 * 60 * 1000L, chartWork.periodicityInfo!!.repeatIntervalMillis)

        storeSymbols(TICKER_CHART_WIDGET_STORAGE_KEY, listOf("tSOLUST"))
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(chartWork.id)
        awaitView(chartId) { assertEquals("SOL", text(R.id.item1_symbol)) }

        widgets.getAppWidgetProviderFor(chartId).onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(WorkInfo.State.CANCELLED, work("TickersChartUpdateWork").state)
        // The Tickers work stays scheduled; its first run may still be going.
        assertFalse(work("TickersUpdateWork").state.isFinished)
    }

    @Test
    fun bootCompletedRedrawsPlacedWidgetsAtOnce() {
        startHost(scheme = "sytavoapp")
        val liteId = placeAndSettle(TickersLite::class.java, R.layout.tickerslite_widget, R.id.tickerLite_symbol)

        storeSymbols(TICKER_LITE_WIDGET_STORAGE_KEY, listOf("tETHUST"))
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        awaitView(liteId) { assertEquals("ETH", text(R.id.tickerLite_symbol)) }
    }
}
