/*
 * Helpers for the home-screen ticker widgets: they fetch public ticker, candle and currency-label
 * data through ApiServiceFactory, merge it into WidgetData rows and render those rows into
 * RemoteViews. getWidgetData runs first, as a suspend call. It reads the user's stored symbol list
 * from shared preferences (or falls back to DEFAULT_SYMBOLS), makes one ticker request, then one
 * candle request per symbol for chart widgets. updateAppWidget then takes that list and, for each
 * widget id, builds a fresh layout with prices, colours, icons, a deep-link click target and,
 * where needed, an SVG line chart drawn to a bitmap. Both functions resolve the widget kind the
 * same way: lite takes precedence over chart, and chart over the plain ticker list.
 */
package com.sytavo.mobileapp

import com.caverock.androidsvg.SVG

import com.google.gson.Gson

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Used as the shared-preferences file name by getItem, so the widget reads the same file the app
 * writes its symbol lists and URL scheme into.
 */
const val APP_GROUP_IDENTIFIER = "group.com.bitfinex.mobileapp"
const val APP_SCHEME_STORAGE_KEY = "app_scheme"
// The system properties sytavo.assetBaseUrl and sytavo.apiBaseUrl override the two base URLs.
val BFX_ASSET_BASE_URL: String = System.getProperty("sytavo.assetBaseUrl", "https://static.exchange.example/images/mobile/icons/")
const val BFX_CCY_LABEL_URL = "conf/pub:map:currency:label"
const val BFX_TICKERS_URL = "tickers"
val BITFINEX_BASE_URL: String = System.getProperty("sytavo.apiBaseUrl", "https://api-pub.exchange.example/v2/")
const val DATE_PATTERN = "dd MMM, h:mm a"
const val FUNDING_PREFIX = "f"
const val TICKER_CHART_WIDGET_STORAGE_KEY = "widget/tickersChart"
const val TICKER_LITE_WIDGET_STORAGE_KEY = "widget/tickersLite"
const val TICKER_WIDGET_STORAGE_KEY = "widget/tickers"
const val TRADING_PREFIX = "t"

/**
 * Fallback symbol list used when nothing is stored for the widget; the lite widget uses only the
 * first entry.
 */
val DEFAULT_SYMBOLS = arrayOf("tBTCUST", "tETHUST", "tXAUT:UST")

suspend fun candleData(symbol: String): List<Double> {
    val apiService = ApiServiceFactory.create()
    val dataList = apiService.getCandleData(symbol)

    // Each candle entry holds the close price at index 2
    val closePrices = dataList.map { (it[2] as Double) }

    // The list is returned in the reverse of the response order, and generateSvgLineChart draws it
    // left to right in this reversed order.
    return closePrices.reversed()
}

suspend fun ccyLabel(): Map<String, String> {
    val apiService = ApiServiceFactory.create()
    val responseData = apiService.getCcyLabel()

    // Only the first element of the response is used; each of its entries is a key/label pair, and
    // if a key repeats, the later pair wins in the map.
    return responseData[0].associate { it[0] to it[1] }
}

/**
 * Renders the SVG markup at exactly width by height and copies it into a new ARGB bitmap, which
 * RemoteViews can display while a Picture cannot.
 */
fun convertSvgToBitmap(svgString: String, width: Int, height: Int): Bitmap {
    val svg = SVG.getFromString(svgString)
    val picture = svg.renderToPicture(width, height)
    val pictureDrawable = PictureDrawable(picture)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The drawable scales its picture to its bounds, so the bounds must cover the whole bitmap for
    // the chart to fill it.
    pictureDrawable.setBounds(0, 0, width, height)
    pictureDrawable.draw(canvas)
    return bitmap
}

/**
 * Returns null on any failure, whether a bad URL, a network error or a stream that cannot be
 * decoded; the callers then show R.drawable.default_icon instead.
 */
private fun downloadImage(imageUrl: String): Bitmap? {
    return try {
        val url = URL(imageUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Formats with the default locale's separators; for example 0.5 becomes "0.5000000" and 1234.5
 * becomes "1,234.50" in an English locale. A value of exactly 1, or any negative value, falls into
 * the other branch from its neighbours.
 */
fun formatPrice(value: Double): String {
    val decimalFormat = DecimalFormat()
    // Small prices need more fraction digits to stay meaningful
    if (value < 1) {
        decimalFormat.minimumFractionDigits = 7
        decimalFormat.maximumFractionDigits = 7
    } else {
        decimalFormat.minimumFractionDigits = 2
        decimalFormat.maximumFractionDigits = 2
    }
    return decimalFormat.format(value)
}

/**
 * Builds a stroke-only SVG polyline with no axes. A null or empty series gives an empty string
 * rather than an empty chart.
 */
fun generateSvgLineChart(data: List<Double>?, width: Int, height: Int, chartColor: String): String {
    if (data.isNullOrEmpty()) return ""

    // The series is known to be non-empty here, so the 0.0 fallbacks are never taken.
    val minY = data.minOrNull() ?: 0.0
    val maxY = data.maxOrNull() ?: 0.0

    // Points are spread evenly across the width. For example, data [10, 20, 15] with width 250
    // gives scaleX 125, so x is 0, 125 and 250. A single point stays at x 0.
    val scaleX = if (data.size > 1) width / (data.size - 1).toDouble() else 0.0
    // For a flat series this divides by zero, but the result is then never used, because the y
    // branch below checks maxY > minY first.
    val scaleY = height / (maxY - minY)

    val path = StringBuilder()

    // Y is flipped so that higher values are drawn nearer the top
    for (i in data.indices) {
        val x = i * scaleX
        // Continuing that example with height 120: the range is 10, so scaleY is 12, y values are
        // 120, 0 and 60, and the path is "M0.0,120.0 L125.0,0.0 L250.0,60.0 ". A flat series has
        // no range and is drawn halfway down.
        val y = if (maxY > minY) (maxY - data[i]) * scaleY else height / 2.0

        if (i == 0) {
            path.append("M$x,$y ")
        } else {
            path.append("L$x,$y ")
        }
    }

    return """
        <svg width="$width" height="$height" viewBox="0 0 $width $height" xmlns="http://www.w3.org/2000/svg">
            <path d="$path" stroke="$chartColor" fill="none" stroke-width="3" />
        </svg>
    """.trimIndent()
}

/**
 * Returns null when the key has never been written, so callers supply their own default with the
 * elvis operator.
 */
fun getItem(context: Context, key: String, preferenceName: String): String? {
    val prefs: SharedPreferences = context.getSharedPreferences(preferenceName, MODE_PRIVATE)
    return prefs.getString(key, null)
}

/**
 * Splits a pair symbol into its two currency codes. "fUSD" gives ["USD", ""], "tBTCUST" gives
 * ["BTC", "UST"], "tXAUT:UST" gives ["XAUT", "UST"], and the default empty argument gives an empty
 * list.
 */
fun getSymbols(pair: String = ""): List<String> {
    // A funding symbol names a single currency, so the second slot is left empty.
    if (pair.startsWith(FUNDING_PREFIX))
        return listOf(pair.substring(1), "")
    val symbol = if (pair.startsWith(TRADING_PREFIX)) pair.substring(1) else pair
    return if (symbol.isEmpty())
        emptyList()
    // Longer symbols carry an explicit separator, e.g. "XAUT:UST"
    else if (symbol.length > 6)
        // A long symbol with neither "/" nor ":" gives an empty list, because it cannot be cut by
        // position.
        symbol.split("/", ":").let {
            if (it.size > 1) it.take(2) else emptyList()
        }
    else
        listOf(symbol.substring(0..2), symbol.substring(3))
}

/**
 * Assembles one WidgetData per ticker in the order the ticker response returns them. Labels are
 * looked up once up front, while candles cost one extra request per symbol and only for chart
 * widgets.
 */
suspend fun getWidgetData(isChartWidget: Boolean, isLiteWidget: Boolean, context: Context): List<WidgetData> {
    val ccyLabel = ccyLabel()

    val storageKey = when {
        isLiteWidget -> TICKER_LITE_WIDGET_STORAGE_KEY
        isChartWidget -> TICKER_CHART_WIDGET_STORAGE_KEY
        else -> TICKER_WIDGET_STORAGE_KEY
    }

    // The lite widget shows a single instrument, so its default list is cut down to the first
    // default symbol.
    val initialTickers = if (isLiteWidget) arrayOf(DEFAULT_SYMBOLS[0]) else DEFAULT_SYMBOLS

    val symbolString = getItem(context,storageKey, APP_GROUP_IDENTIFIER) ?: ""

    // The stored value is JSON for CurrencyData; either source is joined into one comma-separated
    // query, for example "tBTCUST,tETHUST,tXAUT:UST".
    val tickers =
        (if (symbolString.isNotEmpty()) parseCurrencies(symbolString) else initialTickers).joinToString(",")

    val tickerList = tickerData(tickers)

    val widgetData = ArrayList<WidgetData>()

    for(symbolData in tickerList){
        val symbol = symbolData["symbol"] as String
        val symbolList = getSymbols(symbol)
        // The first currency code drives both the label lookup and the icon URL; a code with no
        // label gets an empty label.
        val ccyLabelKey = symbolList[0]
        val label = ccyLabel[ccyLabelKey] ?: ""

        val candleData = if (isChartWidget) candleData(symbol) else listOf<Double>()

        val bid =  symbolData["bid"] as Double
        val bidSize =  symbolData["bidSize"] as Double
        val ask =  symbolData["ask"] as Double
        val askSize =  symbolData["askSize"] as Double
        val dailyChange =  symbolData["dailyChange"] as Double
        val dailyChangeRelative =  symbolData["dailyChangeRelative"] as Double
        val lastPrice =  symbolData["lastPrice"] as Double
        val volume =  symbolData["volume"] as Double
        val high =  symbolData["high"] as Double
        val low =  symbolData["low"] as Double

        // For example, a key of "btc" gives an icon file name of "BTC.png" under
        // BFX_ASSET_BASE_URL.
        val imageUrl = "${BFX_ASSET_BASE_URL}${ccyLabelKey.uppercase()}.png"

        widgetData.add(
            WidgetData(
                symbol = symbol,
                bid = bid,
                bidSize = bidSize,
                ask = ask,
                askSize = askSize,
                dailyChange = dailyChange,
                dailyChangeRelative = dailyChangeRelative,
                lastPrice = lastPrice,
                volume = volume,
                high = high,
                low = low,
                label = label,
                candleData = candleData,
                imageUrl = imageUrl,
            )
        )
    }

    return widgetData
}

/**
 * Expects a JSON object that Gson can map onto CurrencyData and returns its currencies array
 * unchanged.
 */
fun parseCurrencies(jsonString: String): Array<String> {
    val gson = Gson()
    val currencyData = gson.fromJson(jsonString, CurrencyData::class.java)
    return currencyData.currencies
}

/**
 * Maps each positional ticker row to named fields by index, from 0 for the symbol to 10 for the
 * low; getWidgetData reads these same keys back, so the two must stay in step.
 */
suspend fun tickerData(symbols: String): List<Map<String, Any>> {
    val apiService = ApiServiceFactory.create()
    val dataList = apiService.getTickerData(symbols)

    return dataList.map{
        mapOf(
            "symbol" to it[0] as String,
            "bid" to it[1] as Double,
            "bidSize" to it[2] as Double,
            "ask" to it[3] as Double,
            "askSize" to it[4] as Double,
            "dailyChange" to it[5] as Double,
            "dailyChangeRelative" to it[6] as Double,
            "lastPrice" to it[7] as Double,
            "volume" to it[8] as Double,
            "high" to it[9] as Double,
            "low" to it[10] as Double,
        )
    }
}

fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, isChartWidget: Boolean, isLiteWidget: Boolean, widgetData: List<WidgetData>, appWidgetIds: IntArray, widgetType: String = "") {

    // Each widget id gets a freshly built RemoteViews, and that object replaces everything the
    // widget showed before when it is pushed at the end of the loop.
    for(id in appWidgetIds) {

        val appScheme = getItem(context, APP_SCHEME_STORAGE_KEY, APP_GROUP_IDENTIFIER) ?: ""

        val intent: Intent = Intent(Intent.ACTION_VIEW)

        // This uses the same lite-then-chart precedence as getWidgetData, so the layout matches
        // the data that was fetched for it.
        val views: RemoteViews = when {
            isLiteWidget -> RemoteViews(context.packageName, R.layout.tickerslite_widget)
            isChartWidget -> RemoteViews(context.packageName, R.layout.tickerschart_widget)
            else -> RemoteViews(context.packageName, R.layout.tickers_widget)
        }

        val currentDate = Date()
        val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        val formattedDate = dateFormat.format(currentDate)

        views.setTextViewText(R.id.ticker_chart_last_updated, "Last Updated : $formattedDate")
        views.setViewVisibility(R.id.item_list, View.VISIBLE)

        if (isLiteWidget) {
            // The lite layout shows only the first entry; any further entries are ignored.
            val data = widgetData[0]
            val symbolKey = getSymbols(data.symbol)[0]
            // The fraction is shown as a percent with two decimals, for example 0.0123 becomes
            // "1.23". String.format uses the default locale, so the decimal mark can differ.
            val dailyChange = String.format("%.2f", data.dailyChangeRelative * 100)
            val lastPrice = formatPrice(data.lastPrice)
            val uri = Uri.parse(appScheme + "://$TRADING_PREFIX/$symbolKey:UST?widgetType=$widgetType")
            intent.data = uri
            val imageUrl = "$BFX_ASSET_BASE_URL$symbolKey.png"
            val image = downloadImage(imageUrl)
            // The request code is always 0, but PendingIntents are told apart by their intent
            // data, so each distinct URI gets its own click target.
            val pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val textColorResId =
                if (data.dailyChangeRelative > 0) R.color.widget_success else R.color.widget_error
            val textColor = ContextCompat.getColor(context, textColorResId)
            // Drop the alpha channel to get an SVG hex color
            val chartColor =
                String.format(
                    "#%06X",
                    0xFFFFFF and textColor
                )

            val svgString = generateSvgLineChart(data.candleData, 250, 120, chartColor)
            val bitmap = convertSvgToBitmap(svgString, 250, 120)

            // The view ids are looked up by name at run time; a name the layout lacks resolves to
            // 0.
            val tickerLiteId = context.resources.getIdentifier(
                "ticker_lite",
                "id",
                context.packageName
            )
            val tickerLiteImageId = context.resources.getIdentifier(
                "tickerLite_image",
                "id",
                context.packageName
            )
            val tickerLiteDailyChangeId = context.resources.getIdentifier(
                "tickerLite_dailyChange",
                "id",
                context.packageName
            )
            val lastPriceResId = context.resources.getIdentifier(
                "tickerLite_lastPrice",
                "id",
                context.packageName
            )
            val symbolResId = context.resources.getIdentifier(
                "tickerLite_symbol",
                "id",
                context.packageName
            )
            val chartResId = context.resources.getIdentifier(
                "tickerLite_candleChart",
                "id",
                context.packageName
            )

            views.setOnClickPendingIntent(tickerLiteId, pendingIntent)

            if (image == null) {
                views.setImageViewResource(tickerLiteImageId, R.drawable.default_icon)
            } else
                views.setImageViewBitmap(tickerLiteImageId, image)

            views.setTextViewText(symbolResId, symbolKey)
            views.setTextViewText(lastPriceResId, "₮$lastPrice")
            views.setTextViewText(tickerLiteDailyChangeId, "$dailyChange%")
            views.setTextColor(tickerLiteDailyChangeId, textColor)
            views.setTextColor(lastPriceResId, textColor)
            views.setImageViewBitmap(chartResId, bitmap)
            views.setTextViewText(R.id.tickerLite_last_updated, "Updated:$formattedDate")
        } else {
            // Only the three item slots from the layout are filled; with fewer data entries, the
            // remaining slots keep the layout's defaults.
            for (index in 0..2) {
                if (index < widgetData.size) {
                    val data = widgetData[index]
                    val symbolKey = getSymbols(data.symbol)[0]
                    val dailyChange = String.format("%.2f", data.dailyChangeRelative * 100)
                    val lastPrice = formatPrice(data.lastPrice)
                    val imageUrl = "$BFX_ASSET_BASE_URL$symbolKey.png"
                    val image = downloadImage(imageUrl)
                    val uri = Uri.parse(appScheme + "://$TRADING_PREFIX/$symbolKey:UST?widgetType=$widgetType")
                    // One Intent object is shared across the slots, but each PendingIntent is
                    // created right after its own URI is set, so each slot opens its own symbol.
                    intent.data = uri
                    val pendingIntent =
                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

                    val textColorResId =
                        if (data.dailyChangeRelative > 0) R.color.widget_success else R.color.widget_error
                    val textColor = ContextCompat.getColor(context, textColorResId)

                    // The view ids follow the pattern item1_ticker to item3_ticker and so on, so
                    // index 0 maps to the names with "item1".
                    val tickerId =
                        context.resources.getIdentifier(
                            "item${index + 1}_ticker",
                            "id",
                            context.packageName
                        )
                    val symbolResId =
                        context.resources.getIdentifier(
                            "item${index + 1}_symbol",
                            "id",
                            context.packageName
                        )
                    val labelResId =
                        context.resources.getIdentifier(
                            "item${index + 1}_label",
                            "id",
                            context.packageName
                        )
                    val lastPriceResId =
                        context.resources.getIdentifier(
                            "item${index + 1}_lastPrice",
                            "id",
                            context.packageName
                        )
                    val dailyChangeResId =
                        context.resources.getIdentifier(
                            "item${index + 1}_dailyChange",
                            "id",
                            context.packageName
                        )
                    val imageResId =
                        context.resources.getIdentifier(
                            "item${index + 1}_image",
                            "id",
                            context.packageName
                        )

                    views.setOnClickPendingIntent(tickerId, pendingIntent)
                    views.setTextViewText(symbolResId, symbolKey)
                    views.setTextViewText(labelResId, data.label)
                    views.setTextViewText(lastPriceResId, "₮$lastPrice")
                    views.setTextViewText(dailyChangeResId, "$dailyChange%")

                    if (image == null) {
                        views.setImageViewResource(imageResId, R.drawable.default_icon)
                    } else
                        views.setImageViewBitmap(imageResId, image)
                    views.setTextColor(dailyChangeResId, textColor)

                    // Only the chart layout has the item1_candle_chart to item3_candle_chart
                    // views, so the bitmap is drawn only for that kind.
                    if (isChartWidget) {
                        val chartColor = String.format(
                            "#%06X",
                            0xFFFFFF and textColor
                        )

                        val svgString =
                            generateSvgLineChart(data.candleData, 250, 120, chartColor)
                        val bitmap = convertSvgToBitmap(svgString, 250, 120)

                        val chartResId =
                            context.resources.getIdentifier(
                                "item${index + 1}_candle_chart",
                                "id",
                                context.packageName
                            )

                        views.setImageViewBitmap(chartResId, bitmap)

                    }
                }
            }
        }

        // Pushes the fully built views for this one id; other ids get their own build on the next
        // pass of the loop.
        appWidgetManager.updateAppWidget(id, views)
    }
}
