/*
 * Keeps the player's friend scids, the pending requests keyed by scid, and a cache of friend
 * profiles in memory. dispatch changes the set and the requests without telling anyone.
 * updateRelationships and the cache's addFriends only notify listeners, and the notification queue
 * is registered as one of them.
 */
package com.sellerex.id.util.storage

import com.sellerex.id.model.Friend
import com.sellerex.id.model.IdRelationshipStatus
import com.sellerex.id.model.Profile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.Date

/** The player's friends and pending friend requests, kept in memory. */
internal class FriendsStorage {
    interface Listener {
        fun onRelationshipChanged(scid: String, relationship: IdRelationshipStatus)
        fun onProfileUpdated(profile: Profile)
    }

    sealed class Actions {
        class AddFriend(val scid: String) : Actions()
        class RemoveRelationship(val scid: String) : Actions()
        class AddRequest(val scid: String, val name: String, val image: String?) : Actions()
    }

    /** The friends' profiles. */
    inner class Cache {
        val friends = LinkedHashMap<String, Friend>()

        /**
         * A friend already cached is replaced, and every listener hears a profile with a Friends
         * status dated now.
         */
        fun addFriends(friends: List<Friend>) = friends.forEach { friend ->
            this.friends[friend.supercellId] = friend
            val profile = Profile(friend.supercellId, IdRelationshipStatus.Acquaintance.Friends(Date()))
            listeners.forEach { it.onProfileUpdated(profile) }
        }

        fun removeFriend(scid: String) {
            // Removes the friend from the cache only; no listener is told.
            friends.remove(scid)
        }
    }

    val listeners = mutableListOf<Listener>()
    val friends = mutableSetOf<String>()
    /**
     * A second request from the same scid replaces the first.
     */
    val requests = LinkedHashMap<String, Actions.AddRequest>()
    val cache = Cache()

    fun dispatch(action: Actions) {
        when (action) {
            is Actions.AddFriend -> {
                friends.add(action.scid)
                requests.remove(action.scid)
            }
            is Actions.RemoveRelationship -> {
                friends.remove(action.scid)
                requests.remove(action.scid)
            }
            is Actions.AddRequest -> requests[action.scid] = action
        }
    }

    /**
     * Changes no stored state. With two scids and two listeners, four calls go out, all for the
     * first scid before any for the second.
     */
    fun updateRelationships(scids: List<String>, relationship: IdRelationshipStatus) =
        scids.forEach { scid -> listeners.forEach { it.onRelationshipChanged(scid, relationship) } }

    fun fetch(): Deferred<List<Friend>> = CompletableDeferred(cache.friends.values.toList())
}
