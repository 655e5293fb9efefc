package com.sytavo.mobileapp

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sytavo.mobileapp.WidgetHostSupport.awaitView
import com.sytavo.mobileapp.WidgetHostSupport.centre
import com.sytavo.mobileapp.WidgetHostSupport.context
import com.sytavo.mobileapp.WidgetHostSupport.pixels
import com.sytavo.mobileapp.WidgetHostSupport.place
import com.sytavo.mobileapp.WidgetHostSupport.startHost
import com.sytavo.mobileapp.WidgetHostSupport.tap

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host driver that the README's run command starts; the default test run leaves it out. As the
 * main app would, it writes the scheme (-Dscheme) and stored symbols (-Dsymbols=tADAUST,tSOLUST)
 * into the group preferences, then places each of the four widgets and prints what each shows and
 * the link that each tap opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetHost {
    private fun View.descendants(): List<View> =
        listOf(this) + (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } }.orEmpty()

    @Test
    fun showWidgets() {
        val symbols = System.getProperty("symbols").orEmpty().split(",").filter { it.isNotBlank() }
        val keys = listOf(TICKER_WIDGET_STORAGE_KEY, TICKER_CHART_WIDGET_STORAGE_KEY, TICKER_LITE_WIDGET_STORAGE_KEY)
        startHost(System.getProperty("scheme", "sytavoapp"), if (symbols.isEmpty()) emptyMap() else keys.associateWith { symbols })
        val defaultIcon = BitmapFactory.decodeResource(context.resources, R.drawable.default_icon).run { getPixel(width / 2, height / 2) }
        val colours = mapOf(context.getColor(R.color.widget_success) to " (green)", context.getColor(R.color.widget_error) to " (red)")

        val widgets = listOf(Tickers::class.java to R.layout.tickers_widget, TickersChart::class.java to R.layout.tickerschart_widget,
            TickersLite::class.java to R.layout.tickerslite_widget, FastPay::class.java to R.layout.fastpay_widget)
        for ((provider, layout) in widgets) {
            val view = awaitView(place(provider, layout)) {
                check(provider == FastPay::class.java || descendants().any { it is TextView && it.text.contains("Updated") })
            }
            Thread.sleep(1_000) // lets every drawing that placing started land
            println("== ${provider.simpleName}")
            for (v in view.descendants().filter { it.id != View.NO_ID }) {
                val name = context.resources.getResourceEntryName(v.id)
                when {
                    v is TextView && v.text.isNotEmpty() -> println("  $name: ${v.text}${colours[v.currentTextColor].orEmpty()}")
                    v is ImageView && name.contains("hart") -> println("  $name: " + if (v.pixels()?.any { it != 0 } == true) "chart drawn" else "no chart")
                    v is ImageView -> println("  $name: " + when (v.centre()) {
                        null -> "no icon"
                        defaultIcon -> "default_icon"
                        else -> "downloaded icon"
                    })
                }
                if (v.hasOnClickListeners()) println("  tap $name -> ${view.tap(v.id)}")
            }
        }
    }
}
