/*
 * Routes incoming notifications for the current game account. filterNotification drops repeats and
 * trims multi-item purchases down to unseen items. onNotification applies each notification's
 * effects to the friends and shop storages, then either shows in-app ones in one shared
 * NotificationDialog or holds them in pendingQueue. showNextQueued drains that queue once isReady
 * is set. The seen-id sets, the queue and the weakly held dialog are shared across these calls and
 * reset by clear(). The mute deadline persists in SharedPreferences, and as a storage listener the
 * class prunes dialog entries whose request or donation no longer applies.
 */
package com.sellerex.id.util

import android.app.Activity
import android.content.Context
import com.sellerex.id.IdShopDonation
import com.sellerex.id.IdShopProduct
import com.sellerex.id.SupercellId
import com.sellerex.id.model.IdRelationshipStatus
import com.sellerex.id.model.Notification
import com.sellerex.id.model.Profile
import com.sellerex.id.model.ShopItemKey
import com.sellerex.id.model.ShopItemStatus
import com.sellerex.id.ui.MainActivity
import com.sellerex.id.ui.ingame.notifications.DonationEntry
import com.sellerex.id.ui.ingame.notifications.FriendRequestEntry
import com.sellerex.id.ui.ingame.notifications.NotificationDialog
import com.sellerex.id.util.storage.FriendsStorage
import com.sellerex.id.util.storage.ShopStorage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.lang.ref.WeakReference
import java.util.Date
import java.util.LinkedList

internal class NotificationQueue(val context: Context) : ShopStorage.Listener, FriendsStorage.Listener {
    /**
     * While false, onNotification queues every in-app notification and showNextQueued does
     * nothing. This class never sets it, so its owner must set it to true before draining the
     * queue.
     */
    var isReady: Boolean = false

    /**
     * While this date lies in the future, mutable notifications are rejected in shouldShow and
     * refreshDialog dismisses any open dialog.
     */
    private var unmuteDate: Date? = null
    /**
     * Held weakly so the dialog can be collected; once it is gone, the next notification that
     * passes the checks creates and shows a new one.
     */
    private var dialogRef: WeakReference<NotificationDialog>? = null
    // Records of already handled notifications, used for de-duplication.
    private val seenKeys = mutableSetOf<ShopItemKey>()
    /**
     * Purchase ids from InApp.Purchases, and below them shop item ids from PurchasesReceived; like
     * seenKeys, both live only in memory, unlike the mute date.
     */
    private val seenPurchaseIds = mutableSetOf<String>()
    private val seenShopItemIds = mutableSetOf<String>()

    /**
     * A notification stays here until a show attempt for it finishes, whether that attempt
     * succeeds or fails.
     */
    private val pendingQueue = LinkedList<Notification.InApp>()

    init {
        val prefs = context.getSharedPreferences("NotificationQueue", Context.MODE_PRIVATE)
        val savedDate =
            if (prefs.contains("unmuteData")) Date(prefs.getLong("unmuteData", 0L)) else null
        // Going through setUnmuteDate also rewrites the stored value and calls refreshDialog. For
        // example, a saved time one hour in the past fails after(now), so null is passed and the
        // stale key is removed.
        setUnmuteDate(if (savedDate?.after(Date()) == true) savedDate else null)
    }

    fun setUnmuteDate(date: Date?) {
        unmuteDate = date
        context.getSharedPreferences("NotificationQueue", Context.MODE_PRIVATE).edit()
            .apply { if (date == null) remove("unmuteData") else putLong("unmuteData", date.time) }.apply()
        // This only dismisses when the new date is in the future; a null or past date leaves an
        // open dialog untouched.
        refreshDialog()
    }

    /**
     * Returns null for a repeat after tracking "duplicate", and records ids as a side effect. A
     * second call with the same notification therefore returns null.
     */
    fun filterNotification(notification: Notification): Notification? {
        // De-duplicates notifications and merges the ones with multiple items.
        when (notification) {
            // Shop item key based de-duplication
            is Notification.InApp.DonationReceived -> {
                if (seenKeys.contains(notification.shopItem.key())) {
                    SupercellId.sharedServices.analytics.trackNotification(
                        "duplicate",
                        notification.notificationId
                    )
                    return null
                }
                seenKeys.add(notification.shopItem.key())
            }
            // Purchase identity based de-duplication
            is Notification.InApp.Purchases -> {
                // This stays true only if every purchase id was seen, and an empty list also
                // yields true. For example, ids a and b with only a seen gives false, so the
                // notification is kept and both ids are recorded.
                val hasAllBeenSeen = notification.purchases.fold(true, { allSeen, purchase ->
                    allSeen && seenPurchaseIds.contains(
                        purchase.id
                    )
                })
                if (hasAllBeenSeen) {
                    SupercellId.sharedServices.analytics.trackNotification(
                        "duplicate",
                        notification.notificationId
                    )
                    return null
                } else {
                    seenPurchaseIds.addAll(notification.purchases.map { it.id })
                }
            }
            // Shop item id based de-duplication by notification with multiple shop items
            is Notification.PurchasesReceived -> {
                // For example, items 1, 2 and 3 with 2 already seen produce a new notification
                // holding 1 and 3. It keeps the same id, account and timing fields, and records 1
                // and 3.
                val newProducts =
                    notification.shopItems.filter { !seenShopItemIds.contains(it.id) }
                return when {
                    newProducts.isEmpty() -> {
                        SupercellId.sharedServices.analytics.trackNotification(
                            "duplicate",
                            notification.notificationId
                        )
                        null
                    }
                    else -> {
                        seenShopItemIds.addAll(newProducts.map { it.id })
                        Notification.PurchasesReceived(
                            newProducts,
                            notification.notificationId,
                            Notification.Data(
                                notification.accountPid,
                                notification.accountPt,
                                notification.createdAt,
                                notification.expiresAt,
                                notification.showAt
                            )
                        )
                    }
                }
            }
            else -> return notification
        }
        // Reached only by the two in-app types that passed their check.
        return notification
    }

    fun onNotification(activity: Activity, notification: Notification) {
        // Expired notifications are dropped before any storage side effect runs.
        if (notification.expiresAt.before(Date())) {
            return
        }

        // Storage side effects run for every unexpired notification, including ones that are never
        // displayed.
        handleNotification(notification)

        // Display as in-app toast notification when
        // 1. Matches a set of conditions
        // 2. UI is ready to receive notification
        // Otherwise queue notification for later time.
        when (notification) {
            is Notification.InApp -> {
                when (isReady) {
                    true -> createShowFlow(activity, notification)
                        .onFailure { pendingQueue.add(notification) }
                    false -> pendingQueue.add(notification)
                }
            }
        }
    }

    /**
     * The mute date is kept, and dialogRef still points at the dismissed dialog until it is
     * collected.
     */
    fun clear() {
        seenKeys.clear()
        seenPurchaseIds.clear()
        seenShopItemIds.clear()
        pendingQueue.clear()
        dialogRef?.get()?.dismiss()
    }

    fun showNextQueued(activity: Activity) {
        if (pendingQueue.size > 1) {
            // Sorting on descending expiresAt puts the notification that expires last at the head,
            // so it is the one peeked first.
            pendingQueue.sortWith(compareByDescending { it.expiresAt })
        }

        pendingQueue.peek()?.let { notification ->
            if (isReady) {
                // On success or failure the head is removed and the method recurses. Draining
                // stops when the queue is empty or isReady is false.
                createShowFlow(activity, notification)
                    .onSuccess {
                        pendingQueue.remove(notification)
                        showNextQueued(activity)
                    }
                    .onFailure {
                        pendingQueue.remove(notification)
                        showNextQueued(activity)
                    }
            }
        }
    }

    private fun createShowFlow(
        activity: Activity,
        notification: Notification.InApp
    ): Deferred<Unit> {
        // A notification for another account completes at once without being shown, so
        // showNextQueued simply discards it.
        if (!isForCurrentAccount(notification)) return CompletableDeferred(Unit)

        // Waits until the notification is due, then shows it if it still passes the checks.
        val timeout = notification.showAt.time - Date().time
        return (if (timeout > 0) delayed(timeout) else CompletableDeferred(Unit))
            .flatMap { shouldShow(notification) }
            .map { show ->
                if (show && isForCurrentAccount(notification)) {
                    // An open dialog is reused and only gets the notification appended; just a
                    // newly created dialog is shown.
                    val dialog = dialogRef?.get() ?: NotificationDialog(activity).also {
                        dialogRef = WeakReference(it)
                        it.show()
                    }
                    dialog.notifications.add(notification)
                }
            }
    }

    /**
     * Checks run in order and the first match decides. Only FriendsSuggestion can resolve later
     * than immediately.
     */
    private fun shouldShow(notification: Notification.InApp): Deferred<Boolean> {
        if (notification.expiresAt.before(Date())) {
            return CompletableDeferred(false)
        }
        // Muted notifications are not shown until the unmute date has passed.
        if (notification.isMutable() && unmuteDate?.after(Date()) == true) {
            return CompletableDeferred(false)
        }
        // Notifications not allowed in the main activity are rejected while MainActivity.current
        // is set.
        if (!notification.isAllowedInMainActivity() && MainActivity.current != null) {
            return CompletableDeferred(false)
        }
        return when {
            notification.requiresSocialFeature && !SupercellId.sharedServices.config.socialFeatureEnabled ->
                CompletableDeferred(false)
            // The game shows donations itself.
            notification is Notification.InApp.DonationReceived
                    && notification.shopItem.games.contains(SupercellId.sharedServices.config.game)
                    && SupercellId.sharedServices.config.gameShowsDonationReceivedNotification ->
                CompletableDeferred(false)
            // Purchases prompts are shown only to users who are not logged in; otherwise
            // "already-connected" is tracked.
            notification is Notification.InApp.Purchases && SupercellId.sharedServices.isLoggedIn() -> {
                SupercellId.sharedServices.analytics.trackNotification(
                    "already-connected",
                    notification.notificationId
                )
                CompletableDeferred(false)
            }
            notification is Notification.InApp.FriendsSuggestion ->
                if (SupercellId.sharedServices.isLoggedIn()) {
                    // Shown only if the fetched friends list is non-empty; a failed fetch yields
                    // false.
                    SupercellId.sharedServices.friendsStorage().fetch()
                        .map { friends -> friends.isNotEmpty() }
                        .recover { false }
                } else {
                    // When logged out, only the in-game friends list decides.
                    CompletableDeferred(SupercellId.ingameFriends.isNotEmpty())
                }
            notification is Notification.InApp.PersonalisedOffer && !SupercellId.isPersonalisedOffersEnabled() -> {
                SupercellId.sharedServices.analytics.trackNotification(
                    "not-allowed",
                    notification.notificationId
                )
                CompletableDeferred(false)
            }
            else -> CompletableDeferred(true)
        }
    }

    private fun handleNotification(notification: Notification) {
        // Notifications for another game account cause no storage changes.
        if (!isForCurrentAccount(notification)) {
            return
        }

        when (notification) {
            is Notification.FriendRequestAccepted -> {
                // Accepted Friend Request.
                val friendsStorage = SupercellId.sharedServices.friendsStorage()
                friendsStorage.dispatch(FriendsStorage.Actions.AddFriend(notification.friend.supercellId))
                friendsStorage.cache?.addFriends(
                    listOf(notification.friend)
                )
                friendsStorage.updateRelationships(
                    listOf(notification.friend.supercellId),
                    IdRelationshipStatus.Acquaintance.Friends(
                        Date()
                    )
                )
            }
            is Notification.FriendRequestRejected -> {
                // Rejected Friend Request.
                val friendsStorage = SupercellId.sharedServices.friendsStorage()
                friendsStorage.dispatch(FriendsStorage.Actions.RemoveRelationship(notification.scid))
                friendsStorage.updateRelationships(
                    listOf(notification.scid),
                    IdRelationshipStatus.Strangers
                )
            }
            is Notification.FriendRequestCancelled -> {
                // Cancelled Friend Request.
                val friendsStorage = SupercellId.sharedServices.friendsStorage()
                friendsStorage.dispatch(FriendsStorage.Actions.RemoveRelationship(notification.scid))
                // A cancelled incoming request lowers the request counter, mirroring the increment
                // for new requests below.
                SupercellId.sharedServices.friendRequestCounter().add(-1)
                friendsStorage.updateRelationships(
                    listOf(notification.scid),
                    IdRelationshipStatus.Strangers
                )
            }
            is Notification.FriendRemoved -> {
                // Removed Friend.
                val friendsStorage = SupercellId.sharedServices.friendsStorage()
                friendsStorage.dispatch(FriendsStorage.Actions.RemoveRelationship(notification.scid))
                friendsStorage.cache?.removeFriend(
                    notification.scid
                )
                friendsStorage.updateRelationships(
                    listOf(notification.scid),
                    IdRelationshipStatus.Strangers
                )
            }
            is Notification.InApp.FriendRequest -> {
                // A request that already carries a response changes nothing in storage here.
                if (notification.response == null) {
                    // New Friend Request.
                    val friendsStorage = SupercellId.sharedServices.friendsStorage()
                    friendsStorage.dispatch(
                        FriendsStorage.Actions.AddRequest(notification.scid, notification.name, notification.image)
                    )
                    SupercellId.sharedServices.friendRequestCounter().add(1)
                    friendsStorage.updateRelationships(
                        listOf(notification.scid),
                        IdRelationshipStatus.Acquaintance.RequestReceived(
                            Date()
                        )
                    )
                }
            }
            is Notification.ShopItemUpdated -> {
                SupercellId.sharedServices.shopStorage().dispatch(ShopStorage.Actions.UpdateItem(notification.id))
            }
            is Notification.ShopItemRemoved -> {
                SupercellId.sharedServices.shopStorage().dispatch(ShopStorage.Actions.RemoveItem(notification.id))
            }
            is Notification.InApp.DonationReceived -> {
                val donation = notification.shopItem
                SupercellId.sharedServices.shopStorage().dispatch(ShopStorage.Actions.AddDonation(donation))

                // When the game shows donations itself, it is told directly here and shouldShow
                // keeps them out of the dialog.
                if (donation.games.contains(SupercellId.sharedServices.config.game)
                    && SupercellId.sharedServices.config.gameShowsDonationReceivedNotification
                ) {
                    (donation.status as? ShopItemStatus.Donated)?.let { donated ->
                        SupercellId.donationReceivedNotification(
                            IdShopDonation(
                                donation.id,
                                donation.productId,
                                donated.senderId,
                                donated.senderName,
                                donated.message
                            )
                        )

                        SupercellId.sharedServices.analytics.trackNotification(
                            "show-ingame",
                            notification.notificationId
                        )
                    }
                }
            }
            is Notification.PurchasesReceived -> {
                SupercellId.sharedServices.shopStorage()
                    .dispatch(ShopStorage.Actions.AddPurchases(notification.shopItems))
                val purchases =
                    notification.shopItems.filter { it.games.contains(SupercellId.sharedServices.config.game) }

                if (purchases.isNotEmpty()) {
                    // For example, items with product ids A, A and B become IdShopProduct(A, 2)
                    // and IdShopProduct(B, 1).
                    val groupedByProductSpecId =
                        purchases.groupBy { it.productId }.map {
                            IdShopProduct(it.key, it.value.count())
                        }
                    SupercellId.purchasesReceivedNotification(*groupedByProductSpecId.toTypedArray())

                    SupercellId.sharedServices.analytics.trackNotification("show-ingame", notification.notificationId)
                }
            }
        }
    }

    private fun isForCurrentAccount(notification: Notification): Boolean {
        // A null account field on the notification matches any account. For example, pid null with
        // pt "x" matches only when the configured pt is "x".
        return (notification.accountPid == null ||
                notification.accountPid == SupercellId.sharedServices.config.gameAccountPid) &&
                (notification.accountPt == null ||
                        notification.accountPt == SupercellId.sharedServices.config.gameAccountPt)
    }

    private fun refreshDialog() {
        // Dismissal is posted to the main thread, since dialogs must be touched there.
        runOnMainThread {
            if (unmuteDate?.after(Date()) == true) {
                dialogRef?.get()?.dismiss()
            }
        }
    }

    /**
     * Strangers removes every matching request entry, while Friends removes only entries not yet
     * accepted, so an accepted one stays visible. Other statuses change nothing.
     */
    override fun onRelationshipChanged(scid: String, relationship: IdRelationshipStatus) {
        val dialog = dialogRef?.get() ?: return
        dialog.entries.filterIsInstance<FriendRequestEntry>()
            .filter { entry -> entry.notification.scid == scid }
            .forEach { entry ->
                when (relationship) {
                    is IdRelationshipStatus.Strangers -> {
                        entry.owner.remove(entry)
                    }
                    is IdRelationshipStatus.Acquaintance.Friends -> {
                        if (!entry.isAccepted) {
                            entry.owner.remove(entry)
                        }
                    }
                }
            }

        if (relationship is IdRelationshipStatus.Strangers || relationship is IdRelationshipStatus.Acquaintance.Friends) {
            // This also drops matching FriendRequest notifications from the dialog's list.
            // Filtering builds a new list first, so removal does not change the collection being
            // iterated.
            dialog.notifications.filterIsInstance<Notification.InApp.FriendRequest>()
                .filter { it.scid == scid }
                .forEach { dialog.notifications.remove(it) }
        }
    }

    override fun onProfileUpdated(profile: Profile) {
        // A profile update is handled as a relationship change for that profile's scid.
        onRelationshipChanged(profile.scid, profile.relationship)
    }

    override fun onStatusChanged(id: String, status: ShopItemStatus) {
        val dialog = dialogRef?.get() ?: return
        dialog.entries.filterIsInstance<DonationEntry>()
            .filter { entry -> entry.notification.shopItem.id == id }
            .forEach { entry ->
                if (status !is ShopItemStatus.Donated && !entry.isClaimed) {
                    entry.owner.remove(entry)
                }
            }

        // The matching donation notifications are also removed from the dialog's list, so they are
        // not shown later.
        if (status !is ShopItemStatus.Donated) {
            dialog.notifications.filterIsInstance<Notification.InApp.DonationReceived>()
                .filter { it.shopItem.id == id }
                .forEach { dialog.notifications.remove(it) }
        }
    }
}
