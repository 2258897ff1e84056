package com.cyrinix.user

// Which chart screen is shown.
sealed class ChartView {
    /**
     * Home and Markets carry no data, so each is a single object.
     */
    object Home : ChartView()
    class Market(val name: String, val jodi: Boolean) : ChartView()
    object Markets : ChartView()
    class Slots(val type: String) : ChartView()
}
