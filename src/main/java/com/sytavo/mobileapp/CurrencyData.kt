/*
 * Data holder for currency strings; its generated equals compares the array by reference, not
 * contents.
 */
package com.sytavo.mobileapp

data class CurrencyData(val currencies: Array<String>)
