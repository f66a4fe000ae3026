/*
 * Tests the billing flow under Robolectric by putting AdManager and PurchaseTracker into a started
 * state by hand in setUp. Each test then calls a public WCommercialSDK entry point, a failure
 * handler or a network callback directly, and reads what BillingEvents recorded. BillingEvents
 * turns every billing callback into a short string, so a whole sequence of callbacks can be
 * checked with one assertEquals. Results come back through coroutines, so idle must run after any
 * call whose callback is asynchronous; without it the event list is still empty when asserted.
 */
package com.example.ad_lib.billing

import com.example.ad_lib.SilentCallBack
import ad.loader.AdManager
import ad.loader.TextBuilder
import analytics.PrefsManager
import android.app.Activity
import android.os.Looper
import app.billing.BillingFailureHandler
import app.billing.BillingManager
import app.billing.PurchaseTracker
import app.network.RequestCallback
import app.network.UnAckOrderCallback
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AjConfig
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.ProduceBean
import com.example.ad_lib.sdk.bean.RequestConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.SoftReference

/** Records the billing callbacks the SDK delivers. */
private class BillingEvents : SilentCallBack() {
    /**
     * Entries look like "fail:<productId>:<code>:<typeName>", "ack:<bool>", "products" or
     * "success", in arrival order; tests compare the whole list, so any extra callback fails them.
     */
    val events = mutableListOf<String>()
    /**
     * Holds only the most recent un-acknowledged list delivered; stays null until one arrives.
     */
    var unAck: List<UnAckOrderBean>? = null
    override fun onProductsFetched(productList: MutableList<ProductInfo>) { events += "products" }
    override fun onPurchaseFail(productId: String, errorCode: Int, errorTypeName: String, errorMsg: String) {
        // Both the numeric code and the error-type name are kept, so one assertion checks both,
        // for example "fail:coins:140000:USER_CANCELED".
        events += "fail:$productId:$errorCode:$errorTypeName"
    }
    override fun onPurchaseSuccess(purchases: PurchaseInfo) { events += "success" }
    /**
     * Stored apart from events, so the un-acked list never changes the event lists other tests
     * compare.
     */
    override fun onUnAckPurchaseListFetched(unAckPurchaseList: MutableList<UnAckOrderBean>) { unAck = unAckPurchaseList }
    override fun onAckPurchaseCallBack(isSuccess: Boolean, errorMsg: String?) { events += "ack:$isSuccess" }
}

/**
 * J10-J13. AdManager.init stops early under Robolectric (MMKV, hidden system-service name) and the SDK config asset
 * is never found, so setUp builds what init + registerSDKCallBack + the billing start would leave: callback, activity,
 * an SDKConfig, and a BillingManager joined to PurchaseTracker as AdManager's billing start does it.
 * Order-server URLs are hidden strings (""), so no request ever goes out.
 */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    private lateinit var activity: Activity
    private val cb = BillingEvents()

    /**
     * GpConfig lists "coins" as an in-app product at 0.99 and "vip" as a subscription at 4.99, the
     * same ids setUp gives BillingManager; only appId varies.
     */
    private fun config(appId: String) = SDKConfig(
        20000, "", null, null, null, null, RequestConfig("app", appId), AjConfig(""), null,
        GpConfig(true, listOf(ProduceBean("coins", "0.99")), null, listOf(ProduceBean("vip", "4.99")), null), null
    )

    /**
     * The sleep has to come before the looper is drained: draining first would find nothing queued
     * yet, and the callback would arrive after the assertion.
     */
    private fun idle() {
        Thread.sleep(300) // coroutines on Dispatchers.IO hand back to the main looper
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An order-server answer built in memory; nothing is sent. */
    private fun answer(request: Request, body: String) = Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
        .code(200).message("OK").body(body.toResponseBody("application/json".toMediaType())).build()

    /**
     * AdManager and PurchaseTracker keep their state between tests, so every field a test reads is
     * reset here before the billing manager is rebuilt.
     */
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AdManager.application = app
        // setup() drives the activity to the resumed state; the same instance goes into
        // currentActivityRef, which the purchase calls below read.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.currentActivityRef = SoftReference(activity)
        AdManager.callback = cb
        AdManager.sdkConfig = config("")
        AdManager.testDeviceIds = null
        // Zero means no earlier tap, so the first purchase in each test is not dropped as a
        // repeat.
        AdManager.lastPurchaseTime = 0L
        // Clears purchases, pending purchases and product infos left by an earlier test, so the
        // state queries in purchaseStateAnswersFromWhatWasStored start from nothing.
        listOf(PurchaseTracker.purchaseList, PurchaseTracker.pendingPurchases, PurchaseTracker.productInfos).forEach { it.clear() }
        PurchaseTracker.concurrentCache.clear()
        PurchaseTracker.lastSku = null
        // The product id lists are filled before connectAndQuery, and the object it returns is the
        // manager PurchaseTracker and the failure-handler test use.
        val bm = BillingManager(app)
        bm.consumableIds = arrayListOf("coins")
        bm.nonConsumableIds = arrayListOf()
        bm.subscriptionIds = arrayListOf("vip")
        PurchaseTracker.billingManager = bm.connectAndQuery()
        bm.failureHandler = BillingFailureHandler
        // Set by hand, as the billing start would leave it.
        PurchaseTracker.isReady = true
        // Lets any work started by connectAndQuery finish before a test begins, so none of its
        // callbacks land in a test's event list.
        idle()
    }

    /** J10: Play billing answers BILLING_UNAVAILABLE under Robolectric, so the purchase ends through the failure path. */
    @Test
    fun purchaseEndsInPurchaseFailWhenBillingIsNotConnected() {
        // Billing is unavailable here, so the purchase must end in exactly one onPurchaseFail
        // carrying the client-disconnected code and type.
        WCommercialSDK.purchase(activity, "coins")
        idle()
        // The expected string is built from the BillingCode and ErrorType constants, so the test
        // keeps working if their values change.
        assertEquals(listOf("fail:coins:${BillingCode.CODE_CLIENT_DISCONNECTED}:${ErrorType.CLIENT_DISCONNECTED}"), cb.events)
        // a second tap within 800 ms is dropped (the first tap stamped the time; stamp it again so a slow run stays within 800 ms)
        assertTrue(AdManager.lastPurchaseTime > 0L)
        AdManager.lastPurchaseTime = System.currentTimeMillis()
        // This call falls inside the 800 ms window, so it must add no callback at all, neither
        // success nor a second failure.
        WCommercialSDK.purchase(activity, "coins")
        idle()
        assertEquals(1, cb.events.size)
    }

    /** J11: subscribe takes the same path, and the licence check (FoolTools refuses here) stays in force. */
    @Test
    fun subscribeFailsTheSameWayAndLicenceCheckRefuses() {
        AdManager.testDeviceIds = arrayListOf("someone-else") // as loadSdkConfig leaves it
        // The call must throw IllegalArgumentException, yet after idle the failure callback still
        // arrives and lastSku is set to "vip".
        val thrown = runCatching { WCommercialSDK.subscribe(activity, "vip") }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
        idle()
        assertEquals(listOf("fail:vip:${BillingCode.CODE_CLIENT_DISCONNECTED}:${ErrorType.CLIENT_DISCONNECTED}"), cb.events)
        // lastSku is the id that failures are reported under;
        // failureHandlerReportsTypedFailuresOnly relies on this.
        assertEquals("vip", PurchaseTracker.lastSku)
    }

    /** J12: nothing bought -> empty answers; a non-consumable recorded through the code's own prefs key is answered. */
    @Test
    fun purchaseStateAnswersFromWhatWasStored() {
        // With everything cleared in setUp, each query answers false or empty.
        assertFalse(WCommercialSDK.isSubscribeValid("vip"))
        assertTrue(WCommercialSDK.getProductList().isEmpty())
        assertTrue(WCommercialSDK.getPurchaseInfoList().isEmpty())
        assertFalse(WCommercialSDK.isNonConsumablePurchased("gold"))
        // BillingManager.processPurchases records an acknowledged in-app purchase under this key
        PrefsManager.getInstance().put(TextBuilder.buildString("", "", StringBuilder(), "gold"), true)
        // The same key is built here as in the recording step, so this checks that the query reads
        // back what processPurchases stores.
        assertTrue(WCommercialSDK.isNonConsumablePurchased("gold"))
    }

    /**
     * J13 ack: ApiClient cannot load here (its JSON media type is a hidden string, "".toMediaType() throws), so
     * ackSender stops at its first ApiClient call; the test starts behind it with the order server's answer.
     */
    @Test
    fun ackAnsweredByOrderServerReachesTheGame() {
        // The request exists only because a Response must carry one; the call built from it below
        // is never executed.
        val request = Request.Builder().url("http://127.0.0.1/").build()
        // A 200 body with code 200 for purchase token "token-1" must reach the game as
        // onAckPurchaseCallBack(true), seen as "ack:true".
        RequestCallback(request, "token-1").onResponse(okhttp3.OkHttpClient().newCall(request), answer(request, """{"code":200,"message":""}"""))
        idle()
        assertEquals(listOf("ack:true"), cb.events)
    }

    /**
     * J13 un-acked list: the request URL is a hidden string (""), so the real run stops building the request;
     * the test starts behind it with the order server's answer handed to the code's callback (no network).
     */
    @Test
    fun unAckListFromServerReachesTheGame() {
        val request = Request.Builder().url("http://127.0.0.1/").build()
        // One un-acked order: purchase_token, w_product_name and quantity become
        // UnAckOrderBean("t1", "coins", 2).
        val body = """{"code":200,"data":[{"purchase_token":"t1","w_product_name":"coins","quantity":2}],"message":"","trace_id":""}"""
        UnAckOrderCallback(request).onResponse(okhttp3.OkHttpClient().newCall(request), answer(request, body))
        idle()
        // Compared by equality against a single-element list, so field order and count both
        // matter.
        assertEquals(listOf(UnAckOrderBean("t1", "coins", 2)), cb.unAck)
    }

    /** Faults: which failures reach onPurchaseFail, with the code's code and error-type name. */
    @Test
    fun failureHandlerReportsTypedFailuresOnly() {
        // The failure handler reports under lastSku, so "coins" shows up as the productId in the
        // event.
        PurchaseTracker.lastSku = "coins"
        val bm = PurchaseTracker.billingManager
        // A typed failure, code 140000 with message from getMessageByCode, is reported as
        // "fail:coins:140000:USER_CANCELED".
        BillingFailureHandler.handlePurchaseFailure(bm, BillingResponse(ErrorType.USER_CANCELED, BillingCode.getMessageByCode(140000), 140000))
        // an unmapped Play result (BILLING_ERROR) is logged but not reported
        BillingFailureHandler.handlePurchaseFailure(bm, BillingResponse(ErrorType.BILLING_ERROR, "", 12))
        assertEquals(listOf("fail:coins:140000:USER_CANCELED"), cb.events)
        // product-type code sent to the order server: unknown products count as consumable
        assertEquals(1, PurchaseTracker.getProductTypeCode("unknown"))
    }
}
