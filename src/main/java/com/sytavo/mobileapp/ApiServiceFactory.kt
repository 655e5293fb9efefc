/*
 * Builds a Retrofit client on BITFINEX_BASE_URL with a Gson converter and returns the generated
 * ApiService.
 */
package com.sytavo.mobileapp

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiServiceFactory {
    /**
     * Every call builds a fresh Retrofit instance; nothing is cached here.
     */
    fun create(): ApiService {
        val retrofit = Retrofit.Builder()
            .baseUrl(BITFINEX_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
