/*
 * Builds the services that one setup shares: an analytics logger, in-memory friends and shop
 * storages, a counter, and a notification queue that listens to both storages. Every setup makes a
 * new set, so the storages and the counter start empty.
 */
package com.sellerex.id

import android.content.Context
import com.sellerex.id.util.NotificationQueue
import com.sellerex.id.util.storage.FriendsStorage
import com.sellerex.id.util.storage.ShopStorage

/** The services that the library's parts share, made once by [SupercellId.setup]. */
internal class SharedServices(private val context: Context, val config: SupercellIdConfig) {
    val analytics = Analytics()
    private val friendsStorage = FriendsStorage()
    private val shopStorage = ShopStorage()
    private val friendRequestCounter = Counter()
    /**
     * Declared after both storages because its initializer registers the queue with them; if it
     * were declared earlier, those fields would still be null here.
     */
    val notificationQueue = NotificationQueue(context).also {
        friendsStorage.listeners.add(it)
        shopStorage.listeners.add(it)
    }

    /** Sign-in is not rebuilt here: it stores the signed-in account's scid in "Account". */
    fun isLoggedIn() = context.getSharedPreferences("Account", Context.MODE_PRIVATE).contains("scid")

    fun friendsStorage() = friendsStorage

    fun shopStorage() = shopStorage

    /** Pending friend requests. */
    fun friendRequestCounter() = friendRequestCounter

    class Counter {
        var count = 0
            private set

        fun add(n: Int) {
            count += n
        }
    }
}
