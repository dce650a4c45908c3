package com.sellerex.id

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.sellerex.id.model.Friend
import com.sellerex.id.model.IdRelationshipStatus
import com.sellerex.id.model.Notification
import com.sellerex.id.model.Notification.InApp
import com.sellerex.id.model.Profile
import com.sellerex.id.model.Purchase
import com.sellerex.id.model.ShopItem
import com.sellerex.id.model.ShopItemStatus
import com.sellerex.id.ui.MainActivity
import com.sellerex.id.ui.ingame.notifications.DonationEntry
import com.sellerex.id.ui.ingame.notifications.FriendRequestEntry
import com.sellerex.id.ui.ingame.notifications.NotificationDialog
import com.sellerex.id.util.storage.FriendsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Date

/**
 * Drives the library through its public entry points under Robolectric. Each test checks what
 * notifications do to the dialog, the storages, the counter, the delegate's lists and the
 * analytics log. Every test starts from a fresh setup that is ready to show. Helpers number
 * notifications n0, n1 and so on in the order they are built, deliver them, and idle the main
 * looper before the assertions.
 */
@RunWith(RobolectricTestRunner::class)
class SupercellIdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val donations = mutableListOf<IdShopDonation>()
    private val products = mutableListOf<IdShopProduct>()
    /**
     * Numbering is per test, so the ids named in assertions follow the order in which
     * notifications are built.
     */
    private var ids = 0

    /**
     * Each call replaces the shared services, so the storages, counter and queue start empty; the
     * config's pid is "pid" and its pt is "pt".
     */
    private fun setup(social: Boolean = true, gameShowsDonations: Boolean = false, offers: Boolean = true) {
        val config = SupercellIdConfig("game", "pid", "pt", social, gameShowsDonations, offers)
        SupercellId.setup(activity, config, object : SupercellIdDelegate {
            override fun donationReceived(donation: IdShopDonation) {
                donations += donation
            }

            override fun purchasesReceived(products: List<IdShopProduct>) {
                this@SupercellIdTest.products += products
            }
        })
        SupercellId.setNotificationsReady(activity, true)
    }

    @Before
    fun before() {
        // Reset here because setup does not touch it and the object keeps it between tests.
        SupercellId.ingameFriends = emptyList()
        setup()
    }

    private fun data(showIn: Long = 0, expiresIn: Long = 60_000, pid: String? = "pid", pt: String? = null) =
        Date().let { Notification.Data(pid, pt, it, Date(it.time + expiresIn), Date(it.time + showIn)) }

    private fun request(scid: String, data: Notification.Data = data(), response: Boolean? = null) =
        InApp.FriendRequest(scid, "Name $scid", null, response, "n${ids++}", data)

    private fun offer(data: Notification.Data = data()) = InApp.PersonalisedOffer("n${ids++}", data)

    private fun item(id: String, status: ShopItemStatus = donated("hi"), productId: String = "prod$id") =
        ShopItem(id, productId, listOf("game"), status)

    private fun donated(message: String) = ShopItemStatus.Donated("sender", "Sam", message)

    private fun donation(item: ShopItem = item("i")) = InApp.DonationReceived(item, "n${ids++}", data())

    private fun receive(vararg notifications: Notification) {
        notifications.forEach { SupercellId.receiveNotification(activity, it) }
        // Runs whatever is due on the main looper now, such as the dialog's posted follow-up;
        // tasks posted for later still wait.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as NotificationDialog

    private fun shown() = (ShadowDialog.getLatestDialog() as NotificationDialog?)
        ?.takeIf { it.isShowing }?.entries?.map { it.notification }.orEmpty()

    /** Whether [notification] shows when it arrives; then clears. */
    private fun shows(notification: InApp) =
        receive(notification).let { notification in shown() }.also { SupercellId.clearNotifications() }

    private fun click() {
        // Needs exactly one entry; on an action entry the first click acts and the second closes
        // it.
        dialog().entries.single().button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tracked(action: String) =
        ShadowLog.getLogsForTag("Analytics").map { it.msg.split(' ') }.filter { it[1] == action }.map { it[2] }

    private fun signIn() = activity.getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putString("scid", "me").commit()

    @Test
    fun friendRequestShowsInDialog() {
        val request = request("s")
        receive(request)
        assertTrue(dialog().isShowing)
        assertEquals(request, (dialog().entries.single() as FriendRequestEntry).notification)
    }

    @Test
    fun duplicatesAreDropped() {
        val item = item("i")
        // The same item twice: only one of the two donations, n0 and n1, stays on screen or
        // waiting.
        receive(donation(item), donation(item))
        assertEquals(1, dialog().entries.size + dialog().notifications.size)
        // These get ids n2 to n5. The repeated [a, b] and the empty list are tracked as
        // duplicates, while [a, c], which has one new purchase, is not.
        listOf(listOf("a", "b"), listOf("a", "c"), listOf("a", "b"), listOf()).forEach { purchases ->
            receive(InApp.Purchases(purchases.map(::Purchase), "n${ids++}", data()))
        }
        receive(Notification.PurchasesReceived(listOf(item("1"), item("2")), "first", data()))
        // The second delivery repeats items 1 and 2, so the game hears only prod3 from it, though
        // both notifications are logged with show-ingame.
        receive(Notification.PurchasesReceived(listOf(item("1"), item("2"), item("3")), "second", data()))
        assertEquals(listOf("n1", "n4", "n5"), tracked("duplicate"))
        assertEquals(listOf("prod1", "prod2", "prod3"), products.map { it.productId })
        assertEquals(listOf("first", "second"), tracked("show-ingame"))
    }

    @Test
    fun friendNotificationsChangeFriendsStorage() {
        val friends = SupercellId.sharedServices.friendsStorage()
        val counter = SupercellId.sharedServices.friendRequestCounter()
        val heard = mutableListOf<String>()
        friends.listeners += object : FriendsStorage.Listener {
            override fun onRelationshipChanged(scid: String, relationship: IdRelationshipStatus) {
                heard += "$scid ${relationship.javaClass.simpleName}"
            }

            override fun onProfileUpdated(profile: Profile) {
                heard += "${profile.scid} profile"
            }
        }
        // The request with response true adds no pending request and no listener event.
        receive(request("a"), request("b", response = true))
        assertEquals(setOf("a"), friends.requests.keys)
        // Acceptance fills the friend set and the cache and drops the request; listeners hear the
        // profile before the Friends status.
        receive(Notification.FriendRequestAccepted(Friend("a"), "n", data()))
        assertEquals(setOf("a") to setOf("a"), friends.friends to friends.cache.friends.keys)
        assertTrue(friends.requests.isEmpty())
        receive(Notification.FriendRemoved("a", "n", data()))
        receive(request("b"), Notification.FriendRequestCancelled("b", "n", data()))
        receive(request("c"), Notification.FriendRequestRejected("c", "n", data()))
        // Removal, cancellation and rejection leave no friends, cached friends or requests, and
        // each ends in a Strangers event.
        assertTrue(friends.friends.isEmpty() && friends.cache.friends.isEmpty() && friends.requests.isEmpty())
        assertEquals(2, counter.count)
        assertEquals(
            "a RequestReceived, a profile, a Friends, a Strangers, b RequestReceived, b Strangers, c RequestReceived, c Strangers",
            heard.joinToString()
        )
    }

    @Test
    fun shopNotificationsChangeShopStorageAndTellTheGame() {
        setup(gameShowsDonations = true)
        val shop = SupercellId.sharedServices.shopStorage()
        receive(donation())
        // The donation reaches the delegate with the item's id, product, sender id, sender name
        // and message.
        assertEquals(listOf(IdShopDonation("i", "prodi", "sender", "Sam", "hi")), donations)
        val purchases = listOf(item("1", productId = "p"), item("2", productId = "p"), item("3", productId = "q"))
        // Item 4 is for another game, so it is stored but not counted; the rest reach the game
        // grouped by product, with counts.
        receive(Notification.PurchasesReceived(purchases + item("4").copy(games = listOf("other")), "n", data()))
        assertEquals(listOf(IdShopProduct("p", 2), IdShopProduct("q", 1)), products)
        assertEquals(setOf("i", "1", "2", "3", "4"), shop.items.keys)
        receive(Notification.ShopItemUpdated("1", "n", data()))
        assertEquals(setOf("1"), shop.outdated)
        // Removal drops the item from both the items and the outdated set.
        receive(Notification.ShopItemRemoved("1", "n", data()))
        assertFalse("1" in shop.items)
    }

    @Test
    fun otherAccountsAndExpiredNotificationsChangeNothing() {
        // One is for another pid, one for another pt, and one has already expired. None is stored,
        // counted or shown, and no dialog is ever created.
        receive(request("a", data(pid = "other")), request("b", data(pt = "other")), request("c", data(expiresIn = -1)))
        assertTrue(SupercellId.sharedServices.friendsStorage().requests.isEmpty())
        assertEquals(0, SupercellId.sharedServices.friendRequestCounter().count)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun relationshipChangesPruneFriendRequests() {
        // After the rejection, neither request from s is on screen or waiting.
        receive(request("s"), request("s"), Notification.FriendRequestRejected("s", "n", data()))
        assertEquals(0, dialog().entries.size + dialog().notifications.size)
        val accepted = request("s")
        receive(accepted)
        // The first click accepts, so the entry stays on screen reading OK and the next request
        // waits behind it.
        click()
        val waiting = request("s")
        receive(waiting)
        assertEquals(listOf(waiting), dialog().notifications)
        // Acceptance drops the waiting request but leaves the accepted one on screen.
        receive(Notification.FriendRequestAccepted(Friend("s"), "n", data()))
        assertEquals(listOf(accepted), shown())
        assertTrue(dialog().notifications.isEmpty())
    }

    @Test
    fun claimedItemsPruneDonations() {
        fun claimed(id: String) = Notification.PurchasesReceived(listOf(item(id, ShopItemStatus.Claimed)), "n", data())
        // The second donation carries another message, so its status and key differ from the
        // first; after the claim, neither is on screen or waiting.
        receive(donation(item("i")), donation(item("i", donated("again"))), claimed("i"))
        assertEquals(0, dialog().entries.size + dialog().notifications.size)
        receive(donation(item("j")))
        click()
        // After Claim was clicked, a new donation and the claim leave the clicked entry alone and
        // queue nothing.
        receive(donation(item("j", donated("again"))), claimed("j"))
        assertTrue((dialog().entries.single() as DonationEntry).isClaimed)
        assertTrue(dialog().notifications.isEmpty())
    }

    @Test
    fun friendsSuggestionNeedsFriends() {
        fun shows() = shows(InApp.FriendsSuggestion("n${ids++}", data()))
        // Signed out with no in-game friends, there is no one to suggest.
        assertFalse(shows())
        SupercellId.ingameFriends = listOf("g")
        assertTrue(shows())
        signIn()
        // Once signed in, in-game friends no longer count; only cached friends do.
        assertFalse(shows())
        SupercellId.sharedServices.friendsStorage().cache.addFriends(listOf(Friend("f")))
        assertTrue(shows())
    }

    @Test
    fun showingRules() {
        // A minute ahead, so the mute holds for the whole test.
        val muted = Date(System.currentTimeMillis() + 60_000)
        assertTrue(shows(offer()))
        SupercellId.setUnmuteDate(muted)
        assertFalse(shows(offer()))
        // Friend requests are personal, so muting does not hold them back.
        assertTrue(shows(request("s")))
        SupercellId.setUnmuteDate(null)
        // While the library's own screen exists, offers are held back, but donations, being
        // personal, still show.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(shows(offer()))
        assertTrue(shows(donation()))
        main.destroy()
        assertFalse(shows(request("s", data(pid = "other"))))
        // Each setup starts from the defaults, so only the named flag changes.
        setup(social = false)
        assertFalse(shows(request("s")))
        setup(gameShowsDonations = true)
        assertFalse(shows(donation()))
        setup(offers = false)
        val offer = offer()
        assertFalse(shows(offer))
        // Once signed in, purchases are tracked as already-connected rather than shown; the
        // disabled offer was tracked as not-allowed.
        signIn()
        val purchases = InApp.Purchases(listOf(Purchase("a")), "purchases", data())
        assertFalse(shows(purchases))
        assertEquals(listOf("purchases") to listOf(offer.notificationId), tracked("already-connected") to tracked("not-allowed"))
    }

    @Test
    fun showAtDelaysShowing() {
        val later = offer(data(showIn = 5000))
        receive(later)
        // The looper clock stops 100 ms short of showAt, then reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertTrue(shown().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(later), shown())
        SupercellId.clearNotifications()
        receive(offer(data(showIn = 5000, expiresIn = 100)))
        // Real time passes the 100 ms expiry before the looper reaches showAt, so nothing shows.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertTrue(shown().isEmpty())
    }

    @Test
    fun queuedNotificationsShowLatestExpiryFirst() {
        // While not ready, received notifications wait without a dialog being created.
        SupercellId.setNotificationsReady(activity, false)
        val early = offer(data(expiresIn = 60_000))
        val late = offer(data(expiresIn = 120_000))
        receive(early, late)
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Turning ready shows the one that expires later first; closing it brings in the earlier
        // one.
        SupercellId.setNotificationsReady(activity, true)
        assertEquals(listOf(late), shown())
        click()
        assertEquals(listOf(early), shown())
    }

    @Test
    fun clearDismissesAndForgets() {
        val donation = donation()
        receive(donation)
        SupercellId.setNotificationsReady(activity, false)
        receive(offer())
        SupercellId.clearNotifications()
        assertFalse(dialog().isShowing)
        SupercellId.setNotificationsReady(activity, true)
        assertTrue(shown().isEmpty())
        // The same donation shows again after clearing, instead of counting as a duplicate.
        receive(donation)
        assertEquals(listOf(donation), shown())
    }

    @Test
    fun muteOutlivesRestart() {
        receive(offer())
        // Muting closes the offer that is already on screen.
        SupercellId.setUnmuteDate(Date(System.currentTimeMillis() + 60_000))
        assertFalse(dialog().isShowing)
        // A fresh setup keeps the mute, so the new offer stays hidden.
        setup()
        receive(offer())
        assertTrue(shown().isEmpty())
        // An unmute date in the past ends the mute for the next setup.
        SupercellId.setUnmuteDate(Date(System.currentTimeMillis() - 1))
        setup()
        val offer = offer()
        receive(offer)
        assertEquals(listOf(offer), shown())
    }
}
