// Stand-in for the analytics service, which is not rebuilt here: each event is written to the log.
package com.sellerex.id

import android.util.Log

internal class Analytics {
    fun trackNotification(action: String, notificationId: String) {
        // Logs one line per event as "notification <action> <id>"; the tests split it on spaces to
        // read the action and id.
        Log.i("Analytics", "notification $action $notificationId")
    }
}
