/*
 * Models every notification the library takes. The base class copies the account, creation, expiry
 * and show times out of a Data value, and each subclass adds its payload. The plain subclasses
 * only feed the storages, while InApp ones can also be shown in the dialog. Each InApp one carries
 * two flags: whether it needs the social feature and whether it is personal.
 */
package com.sellerex.id.model

import java.util.Date

// Abstract rather than sealed: NotificationQueue's `when` statements name only the types they act on.
abstract class Notification(val notificationId: String, data: Data) {
    class Data(
        val accountPid: String?,
        val accountPt: String?,
        val createdAt: Date,
        val expiresAt: Date,
        val showAt: Date
    )

    /**
     * Copied out of data so that each field reads straight off the notification; the Data object
     * itself is not kept.
     */
    val accountPid = data.accountPid
    val accountPt = data.accountPt
    val createdAt = data.createdAt
    val expiresAt = data.expiresAt
    val showAt = data.showAt

    class PurchasesReceived(val shopItems: List<ShopItem>, notificationId: String, data: Data) :
        Notification(notificationId, data)

    class FriendRequestAccepted(val friend: Friend, notificationId: String, data: Data) :
        Notification(notificationId, data)

    class FriendRequestRejected(val scid: String, notificationId: String, data: Data) :
        Notification(notificationId, data)

    class FriendRequestCancelled(val scid: String, notificationId: String, data: Data) :
        Notification(notificationId, data)

    class FriendRemoved(val scid: String, notificationId: String, data: Data) : Notification(notificationId, data)

    class ShopItemUpdated(val id: String, notificationId: String, data: Data) : Notification(notificationId, data)

    class ShopItemRemoved(val id: String, notificationId: String, data: Data) : Notification(notificationId, data)

    /**
     * Shown in the dialog. Personal ones (donations, friend requests) are never muted and are allowed
     * in MainActivity; the others are neither.
     */
    abstract class InApp(
        notificationId: String,
        data: Data,
        val requiresSocialFeature: Boolean,
        private val personal: Boolean = false
    ) : Notification(notificationId, data) {
        fun isMutable() = !personal
        fun isAllowedInMainActivity() = personal

        /**
         * Personal and needs no social feature, unlike FriendRequest, which is both personal and
         * social.
         */
        class DonationReceived(val shopItem: ShopItem, notificationId: String, data: Data) :
            InApp(notificationId, data, false, true)

        /**
         * response stays null for a plain request; the tests show that a request with response
         * true adds no pending request.
         */
        class FriendRequest(
            val scid: String,
            val name: String,
            val image: String?,
            val response: Boolean?,
            notificationId: String,
            data: Data
        ) : InApp(notificationId, data, true, true)

        class Purchases(val purchases: List<Purchase>, notificationId: String, data: Data) :
            InApp(notificationId, data, false)

        /**
         * Social and not personal; the tests show it needs in-game friends when signed out and
         * cached friends when signed in.
         */
        class FriendsSuggestion(notificationId: String, data: Data) : InApp(notificationId, data, true)

        class PersonalisedOffer(notificationId: String, data: Data) : InApp(notificationId, data, false)
    }
}
