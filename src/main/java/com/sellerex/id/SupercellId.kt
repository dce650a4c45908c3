/*
 * Gives the game one entry point. setup builds the shared services and keeps the delegate; the
 * calls that use them throw before setup, since both are lateinit. A received notification passes
 * first through the queue's filter, and a null result drops it; otherwise the filter's result goes
 * to the queue. Readiness, the mute date and clearing also go to that queue. The internal
 * notification methods hand donations and purchases back to the game's delegate.
 */
package com.sellerex.id

import android.app.Activity
import android.content.Context
import com.sellerex.id.model.Notification
import java.util.Date

/** The class that a game calls. */
object SupercellId {
    internal lateinit var sharedServices: SharedServices
    private lateinit var delegate: SupercellIdDelegate

    /** The game's own friends, set by the game. */
    var ingameFriends: List<String> = emptyList()

    fun setup(context: Context, config: SupercellIdConfig, delegate: SupercellIdDelegate) {
        this.delegate = delegate
        // Keeps the application context, so the services hold no activity; a second setup replaces
        // every service.
        sharedServices = SharedServices(context.applicationContext, config)
    }

    fun isPersonalisedOffersEnabled() = sharedServices.config.personalisedOffersEnabled

    /** Takes each notification that reaches the library. */
    fun receiveNotification(activity: Activity, notification: Notification) {
        val queue = sharedServices.notificationQueue
        queue.filterNotification(notification)?.let { queue.onNotification(activity, it) }
    }

    fun setNotificationsReady(activity: Activity, ready: Boolean) {
        // Notifications received while not ready wait; the tests show they come out latest expiry
        // first once this turns true.
        sharedServices.notificationQueue.isReady = ready
        if (ready) sharedServices.notificationQueue.showNextQueued(activity)
    }

    fun setUnmuteDate(date: Date?) = sharedServices.notificationQueue.setUnmuteDate(date)

    fun clearNotifications() = sharedServices.notificationQueue.clear()

    internal fun donationReceivedNotification(donation: IdShopDonation) = delegate.donationReceived(donation)

    internal fun purchasesReceivedNotification(vararg products: IdShopProduct) =
        delegate.purchasesReceived(products.toList())
}

/** What the game is told. */
interface SupercellIdDelegate {
    fun donationReceived(donation: IdShopDonation)
    fun purchasesReceived(products: List<IdShopProduct>)
}

data class SupercellIdConfig(
    val game: String,
    val gameAccountPid: String?,
    val gameAccountPt: String?,
    val socialFeatureEnabled: Boolean,
    val gameShowsDonationReceivedNotification: Boolean,
    val personalisedOffersEnabled: Boolean
)

data class IdShopDonation(
    val id: String,
    val productId: String,
    val senderId: String,
    val senderName: String,
    val message: String?
)

data class IdShopProduct(val productId: String, val count: Int)
