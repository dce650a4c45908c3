/*
 * Keeps shop items by id and a set of outdated ids in memory. Donations and purchases go through
 * store, which tells the listeners, the notification queue among them, only when an item's status
 * changes.
 */
package com.sellerex.id.util.storage

import com.sellerex.id.model.ShopItem
import com.sellerex.id.model.ShopItemStatus

/** The player's shop items by id, kept in memory. */
internal class ShopStorage {
    interface Listener {
        fun onStatusChanged(id: String, status: ShopItemStatus)
    }

    sealed class Actions {
        class UpdateItem(val id: String) : Actions()
        class RemoveItem(val id: String) : Actions()
        class AddDonation(val shopItem: ShopItem) : Actions()
        class AddPurchases(val shopItems: List<ShopItem>) : Actions()
    }

    val listeners = mutableListOf<Listener>()
    val items = LinkedHashMap<String, ShopItem>()
    /** Ids of items changed elsewhere, to be loaded again until they are stored anew. */
    val outdated = mutableSetOf<String>()

    fun dispatch(action: Actions) {
        when (action) {
            is Actions.UpdateItem -> outdated.add(action.id)
            is Actions.RemoveItem -> {
                items.remove(action.id)
                outdated.remove(action.id)
            }
            is Actions.AddDonation -> store(listOf(action.shopItem))
            is Actions.AddPurchases -> store(action.shopItems)
        }
    }

    private fun store(shopItems: List<ShopItem>) = shopItems.forEach { item ->
        outdated.remove(item.id)
        // put returns the old item or null, so a new id always notifies. A Donated status with the
        // same sender and message does not notify, while another message or Claimed does.
        if (items.put(item.id, item)?.status != item.status) {
            listeners.forEach { it.onStatusChanged(item.id, item.status) }
        }
    }
}
