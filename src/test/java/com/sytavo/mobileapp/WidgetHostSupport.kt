package com.sytavo.mobileapp

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.work.testing.WorkManagerTestInitHelper

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * The host's part in tests: starts stubs/ExchangeStub.java once per JVM and points the app's base
 * URLs at it, unless they are set already, and writes the group preferences as the main app would.
 */
object WidgetHostSupport {
    val context: Application get() = RuntimeEnvironment.getApplication()
    val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(context))

    fun startHost(scheme: String, storedSymbols: Map<String, List<String>> = emptyMap()) {
        if (System.getProperty("sytavo.apiBaseUrl") == null) {
            val java = System.getProperty("java.home") + "/bin/java"
            val process = ProcessBuilder(java, "stubs/ExchangeStub.java", "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val lines = process.inputStream.bufferedReader()
            val base = generateSequence { lines.readLine() }.first { "listening on " in it }.substringAfter("listening on ")
            System.setProperty("sytavo.apiBaseUrl", "${base}v2/")
            System.setProperty("sytavo.assetBaseUrl", "${base}icons/")
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        writeGroupItem(APP_SCHEME_STORAGE_KEY, scheme)
        storedSymbols.forEach { (key, symbols) -> storeSymbols(key, symbols) }
    }

    fun writeGroupItem(key: String, value: String) {
        context.getSharedPreferences(APP_GROUP_IDENTIFIER, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    fun storeSymbols(key: String, symbols: List<String>) =
        writeGroupItem(key, symbols.joinToString(",", "{\"currencies\":[", "]}") { "\"$it\"" })

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = widgets.createWidget(provider, layout)

    /**
     * onUpdate and the worker draw on other threads, so [check] is retried on the widget's view
     * until it passes or the time is up.
     */
    fun awaitView(id: Int, timeoutMs: Long = 20_000, check: View.() -> Unit): View {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val view = widgets.getViewFor(id)
            try {
                return view.apply(check)
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > end) throw e
            }
            Thread.sleep(50)
        }
    }

    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    /** The image's pixels, or null when it shows no bitmap. */
    fun ImageView.pixels() = bitmap()?.run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) } }

    fun ImageView.centre() = bitmap()?.run { getPixel(width / 2, height / 2) }

    fun View.text(viewId: Int): String = findViewById<TextView>(viewId)!!.text.toString()

    /** Taps [viewId] and returns the link of the activity that it started. */
    fun View.tap(viewId: Int): String? {
        findViewById<View>(viewId)!!.performClick()
        return shadowOf(WidgetHostSupport.context).nextStartedActivity?.dataString
    }
}
