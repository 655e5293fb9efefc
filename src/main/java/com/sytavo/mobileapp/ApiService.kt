/*
 * Declares the Retrofit endpoints for tickers, currency labels and candles; each suspend call
 * returns Gson-parsed nested lists instead of typed models.
 */
package com.sytavo.mobileapp

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @GET(BFX_TICKERS_URL)
    suspend fun getTickerData(@Query("symbols") symbols: String): List<List<Any>>

    @GET(BFX_CCY_LABEL_URL)
    suspend fun getCcyLabel(): List<List<List<String>>>

    /**
     * The symbol fills the path segment, so the request asks for the 15-minute trade candle
     * history of that one symbol.
     */
    @GET("candles/trade:15m:{symbol}/hist")
    suspend fun getCandleData(@Path("symbol") symbol : String): List<List<Any>>
}
