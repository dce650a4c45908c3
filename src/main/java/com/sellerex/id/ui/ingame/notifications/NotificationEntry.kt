/*
 * Builds the row for one dialog notification: a text and a button in a horizontal layout. A button
 * reading OK closes the row through the dialog's remove. Any other label first runs act and then
 * turns into OK, so action rows need two clicks. The donation and friend-request rows override act
 * to mark the row claimed or accepted.
 */
package com.sellerex.id.ui.ingame.notifications

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sellerex.id.SupercellId
import com.sellerex.id.model.IdRelationshipStatus
import com.sellerex.id.model.Notification
import com.sellerex.id.model.ShopItemStatus
import java.util.Date

/** A notification on screen: what it says and one button. An "OK" button closes it; another one [act]s, then reads "OK". */
open class NotificationEntry<N : Notification.InApp>(
    val owner: NotificationDialog,
    val notification: N,
    text: String,
    action: String = "OK"
) {
    val button = Button(owner.context).apply {
        this.text = action
        setOnClickListener { onClick() }
    }
    val view = LinearLayout(owner.context).apply {
        addView(TextView(context).apply { this.text = text })
        addView(button)
    }

    protected open fun act() {}

    private fun onClick() {
        // The label, not a flag, holds the state: OK means the action has already run or there was
        // none.
        if (button.text.toString() == "OK") return owner.remove(this)
        act()
        button.text = "OK"
    }
}

class DonationEntry(owner: NotificationDialog, notification: Notification.InApp.DonationReceived) :
    NotificationEntry<Notification.InApp.DonationReceived>(
        owner,
        notification,
        "Gift from ${(notification.shopItem.status as? ShopItemStatus.Donated)?.senderName}: ${notification.shopItem.productId}",
        "Claim"
    ) {
    var isClaimed = false

    override fun act() {
        isClaimed = true
    }
}

class FriendRequestEntry(owner: NotificationDialog, notification: Notification.InApp.FriendRequest) :
    NotificationEntry<Notification.InApp.FriendRequest>(
        owner,
        notification,
        "Friend request from ${notification.name}",
        "Accept"
    ) {
    var isAccepted = false

    override fun act() {
        isAccepted = true
        // Tells every friends-storage listener, the notification queue among them, that this scid
        // is now a friend, dated now.
        SupercellId.sharedServices.friendsStorage()
            .updateRelationships(listOf(notification.scid), IdRelationshipStatus.Acquaintance.Friends(Date()))
    }
}
