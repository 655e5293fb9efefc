package com.sytavo.mobileapp

data class WidgetData(
    val symbol: String,
    val bid: Double,
    val bidSize: Double,
    val ask: Double,
    val askSize: Double,
    val dailyChange: Double,
    val dailyChangeRelative: Double,
    val lastPrice: Double,
    val volume: Double,
    val high: Double,
    val low: Double,
    val label: String,
    val candleData: List<Double>,
    val imageUrl: String,
)
