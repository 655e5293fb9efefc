package com.sytavo.mobileapp

import com.sytavo.mobileapp.WidgetHostSupport.startHost
import com.sytavo.mobileapp.WidgetHostSupport.place
import com.sytavo.mobileapp.WidgetHostSupport.tap
import com.sytavo.mobileapp.WidgetHostSupport.widgets

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastPayTest {
    @Test
    fun buttonsOpenFastPayLinksWithStoredScheme() {
        startHost(scheme = "sytavoapp")
        val view = widgets.getViewFor(place(FastPay::class.java, R.layout.fastpay_widget))

        assertEquals("sytavoapp://fastpay/fastPayWidget?type=send", view.tap(R.id.send_button))
        assertEquals("sytavoapp://fastpay/fastPayWidget?type=receive", view.tap(R.id.receive_button))
        assertEquals("sytavoapp://fastpay/fastPayWidget?type=scan", view.tap(R.id.scan_button))
    }
}
