/*
 * Stacks the dialog's entries vertically and shows them one at a time. Adding to notifications
 * while nothing is on screen takes the first waiting one and builds its entry. Removing the last
 * entry pulls in the next one. When none is waiting, showNext dismisses the dialog, which also
 * empties both lists.
 */
package com.sellerex.id.ui.ingame.notifications

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import com.sellerex.id.model.Notification

/** Shows in-app notifications one at a time. */
class NotificationDialog(activity: Activity) : Dialog(activity) {
    private val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** The entries on screen. */
    val entries = mutableListOf<NotificationEntry<*>>()

    /** The notifications waiting to be shown; one added while no entry is shown shows at once. */
    val notifications: MutableList<Notification.InApp> = object : ArrayList<Notification.InApp>() {
        // Only add(element) starts showing; an add at an index, or addAll, queues without showing.
        override fun add(element: Notification.InApp) = super.add(element).also { if (entries.isEmpty()) showNext() }
    }

    init {
        setContentView(layout)
    }

    /** Takes [entry] off the screen; the next waiting notification shows on the next pass of the main looper. */
    fun remove(entry: NotificationEntry<*>) {
        entries.remove(entry)
        layout.removeView(entry.view)
        // Posted rather than called, so the next entry appears after the current click has
        // finished. The check runs again then, because an add in between may already have shown an
        // entry.
        Handler(Looper.getMainLooper()).post { if (entries.isEmpty()) showNext() }
    }

    /** Dismissing closes the entries on screen and drops the waiting notifications. */
    override fun dismiss() {
        entries.clear()
        notifications.clear()
        layout.removeAllViews()
        super.dismiss()
    }

    private fun showNext() {
        val notification = notifications.removeFirstOrNull() ?: return dismiss()
        // Any other InApp type, PersonalisedOffer included, gets the offer text.
        val entry = when (notification) {
            is Notification.InApp.DonationReceived -> DonationEntry(this, notification)
            is Notification.InApp.FriendRequest -> FriendRequestEntry(this, notification)
            is Notification.InApp.Purchases -> NotificationEntry(this, notification, "Your purchases are ready")
            is Notification.InApp.FriendsSuggestion -> NotificationEntry(this, notification, "Your friends play too")
            else -> NotificationEntry(this, notification, "An offer picked for you")
        }
        entries.add(entry)
        layout.addView(entry.view)
        show()
    }
}
