/*
 * Tests the map view model directly against the in-memory backend, without any UI. It covers
 * debounced region fetches, timer pruning of expired coin drops, mutually exclusive selections, a
 * refused coin drop claim, and the cancelling of an older detail fetch. Requests are counted from
 * the backend's request log.
 */
package com.rensarix.sdk.viewmodels

import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MapViewModelTest {
    @get:Rule
    val backend = StubBackendRule()

    /**
     * The backend logs the method and path without the query string, so every map fetch matches
     * this key whatever its region.
     */
    private fun mapRequests() = backend.stub.requests.count { it.first == "GET map/giveaways" }

    @Test
    fun regionChangesAreDebouncedToTheLastRegion() {
        backend.stub.addGiveaway(BackendStub.Giveaway(1, "Here", 10.0, 20.0))
        backend.stub.addGiveaway(BackendStub.Giveaway(2, "There", 11.0, 21.0))
        val vm = RensarixMapViewModel()
        // Each region's delta of 0.1 gives a window of 0.05 either side, so the first region holds
        // only Here and the second only There. The result There, with a single request, shows the
        // first change never fetched.
        vm.regionDidChange(LatLng(10.0, 20.0), 0.1, 0.1)
        vm.regionDidChange(LatLng(11.0, 21.0), 0.1, 0.1)
        waitFor("the fetch") { vm.pins.value.isNotEmpty() }
        assertEquals(listOf("There"), vm.pins.value.map { it.name })
        assertEquals(1, mapRequests())
    }

    @Test
    fun timersPruneExpiredDropsAndSelectionsExcludeEachOther() {
        // Soon expires one second after it is created, so after the sleep the timers should drop
        // it. Selecting it first checks that pruning also clears the selection.
        backend.stub.addCoinDrop(BackendStub.CoinDrop("soon", 1, 33.749, -84.388, expiresAt = Date(System.currentTimeMillis() + 1_000)))
        backend.stub.addCoinDrop(BackendStub.CoinDrop("later", 2, 33.749, -84.388))
        backend.stub.addGiveaway(BackendStub.Giveaway(1, "Gift", 33.749, -84.388))
        val vm = RensarixMapViewModel()
        runBlocking { vm.fetchGiveaways() }
        vm.selectCoinDrop(vm.coinDrops.value.first { it.id == "soon" })
        vm.startTimers()
        Thread.sleep(1_000)
        waitFor("the expired drop pruned") { vm.coinDrops.value.size == 1 }
        assertEquals("later", vm.coinDrops.value.single().id)
        assertNull(vm.selectedCoinDrop.value)
        vm.stopTimers()

        vm.selectCoinDrop(vm.coinDrops.value.single())
        vm.selectPin(vm.pins.value.single())
        assertNull(vm.selectedCoinDrop.value)
        vm.selectCoinDrop(vm.coinDrops.value.single())
        assertNull(vm.selectedPin.value)

        // With the backend's drops cleared, the claim gets a 404 with "Coin drop not found.", and
        // the drop must stay in the view model's list.
        backend.stub.coinDrops.clear()
        vm.claimCoinDrop(vm.coinDrops.value.single())
        waitFor("the refusal") { vm.error.value != null }
        assertEquals("Coin drop not found.", vm.error.value)
        assertEquals(1, vm.coinDrops.value.size)
    }

    @Test
    fun aNewerPinSelectionCancelsTheOlderDetailFetch() {
        backend.stub.addGiveaway(BackendStub.Giveaway(1, "First", 33.749, -84.388))
        backend.stub.addGiveaway(BackendStub.Giveaway(2, "Second", 33.749, -84.388))
        val vm = RensarixMapViewModel()
        runBlocking { vm.fetchGiveaways() }
        val (first, second) = vm.pins.value.sortedBy { it.id }
        // The loop below waits until the main looper holds a pending task, taken as the first
        // detail answer.
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        vm.selectPin(first)
        // The first answer arrives and waits on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (main.isIdle) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the first detail" }
            Thread.sleep(10)
        }
        // The backend handles each request while holding this same lock, so the second detail
        // cannot be answered inside this block. Idling the looper here runs only the stale first
        // answer, which must leave no selection and loading still on.
        synchronized(backend.stub) {
            vm.selectPin(second)
            main.idle()
            assertNull(vm.selectedGiveaway.value)
            assertTrue(vm.isLoadingDetail.value)
        }
        waitFor("the second detail") { vm.selectedGiveaway.value != null }
        assertEquals("Second", vm.selectedGiveaway.value!!.name)
        assertFalse(vm.isLoadingDetail.value)
    }
}
