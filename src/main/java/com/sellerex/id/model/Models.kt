/*
 * Plain values for shop items and their statuses, and for friends, profiles and relationship
 * statuses, passed between the storages, the notifications and the queue.
 */
package com.sellerex.id.model

import java.util.Date

data class ShopItem(val id: String, val productId: String, val games: List<String>, val status: ShopItemStatus) {
    /**
     * The key pairs id and status, so one item donated with another message, or later claimed,
     * gets a different key.
     */
    fun key() = ShopItemKey(id, status)
}

data class ShopItemKey(val id: String, val status: ShopItemStatus)

sealed class ShopItemStatus {
    data class Donated(val senderId: String, val senderName: String, val message: String?) : ShopItemStatus()
    object Claimed : ShopItemStatus()
}

data class Purchase(val id: String)

data class Friend(val supercellId: String)

data class Profile(val scid: String, val relationship: IdRelationshipStatus)

// Abstract rather than sealed, for the same reason as Notification.
abstract class IdRelationshipStatus {
    object Strangers : IdRelationshipStatus()

    abstract class Acquaintance(val since: Date) : IdRelationshipStatus() {
        /**
         * These are not data classes, so two instances compare by identity even when their dates
         * are equal.
         */
        class Friends(since: Date) : Acquaintance(since)
        class RequestReceived(since: Date) : Acquaintance(since)
    }
}
