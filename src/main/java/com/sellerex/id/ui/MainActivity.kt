/*
 * Holds the live instance of the library's own screen in current from creation to destruction; the
 * tests show an offer held back while it exists, but not a donation.
 */
package com.sellerex.id.ui

import android.app.Activity
import android.os.Bundle

/** The library's own screen. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
    }

    override fun onDestroy() {
        current = null
        super.onDestroy()
    }

    companion object {
        var current: MainActivity? = null
    }
}
