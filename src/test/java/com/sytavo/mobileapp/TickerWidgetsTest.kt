package com.sytavo.mobileapp

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sytavo.mobileapp.WidgetHostSupport.awaitView
import com.sytavo.mobileapp.WidgetHostSupport.centre
import com.sytavo.mobileapp.WidgetHostSupport.context
import com.sytavo.mobileapp.WidgetHostSupport.pixels
import com.sytavo.mobileapp.WidgetHostSupport.place
import com.sytavo.mobileapp.WidgetHostSupport.startHost
import com.sytavo.mobileapp.WidgetHostSupport.tap
import com.sytavo.mobileapp.WidgetHostSupport.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Expected values come from stubs/markets.tsv, served by the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TickerWidgetsTest {
    private val green get() = context.getColor(R.color.widget_success)
    private val red get() = context.getColor(R.color.widget_error)
    private val downloadedIcon = 0xFFF7931A.toInt()
    private val defaultIcon = 0xFF757575.toInt()

    private fun View.row(n: Int, vararg texts: String, color: Int, icon: Int) {
        val id = { name: String -> context.resources.getIdentifier("item${n}_$name", "id", context.packageName) }
        assertEquals(texts.toList(), listOf("symbol", "label", "lastPrice", "dailyChange").map { text(id(it)) })
        assertEquals(color, findViewById<TextView>(id("dailyChange"))!!.currentTextColor)
        assertEquals(icon, centre(id("image")))
    }

    private fun View.centre(viewId: Int) = findViewById<ImageView>(viewId)!!.centre()

    private fun View.pixels(viewId: Int) = findViewById<ImageView>(viewId)!!.pixels()!!

    @Test
    fun tickersShowDefaultSymbolsWithLinks() {
        startHost(scheme = "sytavoapp")
        val view = awaitView(place(Tickers::class.java, R.layout.tickers_widget)) {
            row(1, "BTC", "Bitcoin", "₮65,400.00", "2.19%", color = green, icon = downloadedIcon)
            row(2, "ETH", "Ethereum", "₮3,360.00", "-2.61%", color = red, icon = downloadedIcon)
            row(3, "XAUT", "Tether Gold", "₮2,395.00", "0.63%", color = green, icon = downloadedIcon)
            assertTrue(text(R.id.ticker_chart_last_updated).startsWith("Last Updated : "))
        }
        // Robolectric keeps each PendingIntent's Intent by reference, so every row opens the last link.
        assertEquals("sytavoapp://t/XAUT:UST?widgetType=Tickers", view.tap(R.id.item3_ticker))
    }

    @Test
    fun tickersChartShowsStoredSymbolsWithChartsColouredBySign() {
        startHost(scheme = "sytavoapp", storedSymbols = mapOf(TICKER_CHART_WIDGET_STORAGE_KEY to listOf("tADAUST", "tNOPEUST", "tSOLUST")))
        val view = awaitView(place(TickersChart::class.java, R.layout.tickerschart_widget)) {
            row(1, "ADA", "Cardano", "₮0.4612000", "2.22%", color = green, icon = defaultIcon)
            row(2, "SOL", "Solana", "₮146.70", "-2.33%", color = red, icon = downloadedIcon)
            assertTrue(green in pixels(R.id.item1_candle_chart) && red !in pixels(R.id.item1_candle_chart))
            assertTrue(red in pixels(R.id.item2_candle_chart))
            assertEquals("", text(R.id.item3_symbol))
        }
        assertEquals("sytavoapp://t/SOL:UST?widgetType=TickersChart", view.tap(R.id.item2_ticker))
    }

    @Test
    fun tickersLiteShowsFirstDefaultSymbol() {
        startHost(scheme = "sytavoapp")
        val view = awaitView(place(TickersLite::class.java, R.layout.tickerslite_widget)) {
            assertEquals(listOf("BTC", "₮65,400.00", "2.19%"),
                listOf(R.id.tickerLite_symbol, R.id.tickerLite_lastPrice, R.id.tickerLite_dailyChange).map { text(it) })
            assertEquals(green, findViewById<TextView>(R.id.tickerLite_lastPrice)!!.currentTextColor)
            assertEquals(downloadedIcon, centre(R.id.tickerLite_image))
            assertTrue(green in pixels(R.id.tickerLite_candleChart))
            assertTrue(text(R.id.tickerLite_last_updated).startsWith("Updated:"))
        }
        assertEquals("sytavoapp://t/BTC:UST?widgetType=TickersLite", view.tap(R.id.ticker_lite))
    }
}
