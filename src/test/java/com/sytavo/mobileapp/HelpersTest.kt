package com.sytavo.mobileapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that every ticker row rests on. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun getSymbolsSplitsPairs() {
        assertEquals(listOf("BTC", "UST"), getSymbols("tBTCUST"))
        assertEquals(listOf("USD", ""), getSymbols("fUSD"))
        assertEquals(listOf("XAUT", "UST"), getSymbols("tXAUT:UST"))
        assertEquals(emptyList<String>(), getSymbols("tXAUTUSTX"))
        assertEquals(emptyList<String>(), getSymbols())
    }

    @Test
    fun formatPriceShowsMoreDigitsBelowOne() {
        assertEquals("0.4612000", formatPrice(0.4612))
        assertEquals("65,400.50", formatPrice(65400.5))
    }

    @Test
    fun generateSvgLineChartDrawsScaledPath() {
        assertEquals("", generateSvgLineChart(emptyList(), 250, 120, "#2E7D32"))
        val svg = generateSvgLineChart(listOf(10.0, 20.0, 15.0), 250, 120, "#2E7D32")
        assertTrue(svg, svg.contains("""<path d="M0.0,120.0 L125.0,0.0 L250.0,60.0 " stroke="#2E7D32""""))
    }
}
