/*
 * Wraps a Play Billing client so the app can load product details for configured consumable,
 * non-consumable and subscription ids, start purchases, and pass purchases on for verification.
 * connectAndQuery builds the product query lists and starts the connection with a
 * BillingSetupListener. queryProductDetails fills productInfoList, reports the combined product
 * list to AdManager.callback once both flags it checks in PurchaseTracker.productMap are set, and
 * then calls queryPurchases. processPurchases turns each Purchase into PurchaseInfo entries,
 * records them and sends unacknowledged ones to verifyPurchase or processPurchaseCoroutine.
 * Failures from every path are posted to the main looper and passed to failureHandler. Readiness
 * depends on productInfoList being non-empty, so product details must arrive before purchase or
 * prepareProduct can succeed.
 */
package app.billing

import ad.loader.AdManager
import ad.loader.TextBuilder
import analytics.Logger
import analytics.PrefsManager
import analytics.ThinkingTracker
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import strings.StringDecoder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.enums.SupportState
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Each instance owns one BillingClient, built in init from the Application, but no connection is
 * opened until connectAndQuery runs.
 */
class BillingManager(application: Application) {
    companion object {
        /**
         * Tag used only by log(), so output appears only while debugLogging is true.
         */
        private val TAG = StringDecoder.decode("", "")
    }

    /**
     * Assigned once in initClient; every use goes through ?., so while it is null those calls do
     * nothing and the checks built on them read as not ready or not supported.
     */
    var billingClient: BillingClient? = null
    /**
     * Receives every failure report, but it also gates success work: queryProductDetails and
     * processPurchases run their posted blocks inside failureHandler?.let, so with no handler set,
     * no productMap flags are set and no AdManager callbacks or dialog dismissal happen.
     */
    var failureHandler: BillingFailureHandler? = null
    /**
     * Read by connectAndQuery, by the re-query in prepareProduct and by toProductInfo, where
     * membership here is what marks a one-time product as CONSUMABLE; all three id lists must be
     * set before connectAndQuery or it throws.
     */
    var consumableIds: ArrayList<String>? = null
    var nonConsumableIds: ArrayList<String>? = null
    var subscriptionIds: ArrayList<String>? = null
    /**
     * Gets the query entries appended on each connectAndQuery call and is never cleared in this
     * class; its size is also logged by prepareProduct.
     */
    private val productQueries = ArrayList<QueryProductDetailsParams.Product>()
    var debugLogging = false
    /** Set by AdManager at start; the flow always verifies unacknowledged purchases once products are fetched. */
    var enableVerificationOnStart = false
    /**
     * Filled only by queryProductDetails and searched by id in prepareProduct, processPurchases
     * and launchBillingFlow; an empty list makes isReady false even when the client is connected.
     */
    private val productInfoList = ArrayList<ProductInfo>()
    /**
     * Only read in this class; isReady needs it true, so something outside this class must set it
     * once the connection is up.
     */
    var isConnected = false
    /**
     * Every processed purchase entry is appended here, from both queries and live purchases;
     * prepareProduct's rebuild clears it on PurchaseTracker.billingManager.
     */
    val purchaseInfoList = ArrayList<PurchaseInfo>()
    /**
     * Starting delay for retryConnection, in milliseconds; it is doubled after each scheduled
     * retry.
     */
    private var retryDelayMs = 1000L

    // Retries the connection with a doubling delay, capped at 15 minutes
    fun retryConnection() {
        // The retry uses the delay value from before this call's doubling, so the first retry
        // waits 1000 ms and connectAndQuery then runs on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            connectAndQuery()
        }, retryDelayMs)
        // Worked sequence: the delays used are 1000, 2000, 4000 up to 512000 ms on the tenth call;
        // that call computes 1024000, which is capped to 900000, so the eleventh and later retries
        // each wait 900000 ms.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(15 * 60 * 1000L)
    }

    init {
        // Building the client here means the purchase listener is registered before any connection
        // or purchase flow can start.
        initClient(application)
    }

    /**
     * The listener handles purchase updates from launched flows. OK with a list sends it to
     * processPurchases as COMBINED with fromQuery false. Each known error code is turned into a
     * BillingResponse with the matching ErrorType and BillingCode and posted to the main looper,
     * so failureHandler is always called there whatever thread the callback comes in on.
     */
    private fun initClient(context: Context) {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        ).setListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                // An OK result with a null purchase list is ignored: nothing is logged or
                // reported.
                BillingClient.BillingResponseCode.OK -> {
                    if (purchases != null) {
                        log(StringDecoder.decode("", ""))
                        processPurchases(ProductType.COMBINED, purchases, false)
                    }
                }

                // A user cancel is reported through the same failure path as real errors, with
                // USER_CANCELED, so the handler must tell the two apart by type or code.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.USER_CANCELED,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_USER_CANCELED),
                                code = BillingCode.CODE_USER_CANCELED
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.SERVICE_UNAVAILABLE,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_SERVICE_UNAVAILABLE),
                                code = BillingCode.CODE_SERVICE_UNAVAILABLE
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.BILLING_UNAVAILABLE,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_BILLING_UNAVAILABLE),
                                code = BillingCode.CODE_BILLING_UNAVAILABLE
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.ITEM_UNAVAILABLE,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_ITEM_UNAVAILABLE),
                                code = BillingCode.CODE_ITEM_UNAVAILABLE
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.DEVELOPER_ERROR,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_DEVELOPER_ERROR),
                                code = BillingCode.CODE_DEVELOPER_ERROR
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.ERROR -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.ERROR,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_ERROR),
                                code = BillingCode.CODE_ERROR
                            )
                        )
                    }
                }

                // Already-owned items are reported as a failure only; no purchase query is
                // triggered here to restore the owned item.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    log(StringDecoder.decode("", "") + billingResult.responseCode)
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.ITEM_ALREADY_OWNED,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_ITEM_ALREADY_OWNED),
                                code = BillingCode.CODE_ITEM_ALREADY_OWNED
                            )
                        )
                    }
                }

                // This case and NETWORK_ERROR report to failureHandler without calling log first.
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.FEATURE_NOT_SUPPORTED,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_FEATURE_NOT_SUPPORTED),
                                code = BillingCode.CODE_FEATURE_NOT_SUPPORTED
                            )
                        )
                    }
                }

                // A disconnect during a purchase is only logged: no failure is reported and no
                // reconnect is started from this listener.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    log(StringDecoder.decode("", ""))
                }

                BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(
                                type = ErrorType.NETWORK_ERROR,
                                message = BillingCode.getMessageByCode(BillingCode.CODE_NETWORK_ERROR),
                                code = BillingCode.CODE_NETWORK_ERROR
                            )
                        )
                    }
                }

                else -> {
                    // Any other code is wrapped from the BillingResult itself as BILLING_ERROR, so
                    // its message and code come from the result rather than a fixed BillingCode.
                    log(StringDecoder.decode("", "") + BillingResponse(ErrorType.BILLING_ERROR, billingResult))
                    Handler(Looper.getMainLooper()).post {
                        failureHandler?.handlePurchaseFailure(
                            this,
                            BillingResponse(ErrorType.BILLING_ERROR, billingResult)
                        )
                    }
                }
            }
        }.build()
    }

    /**
     * Returns true only when isReady() holds and the product id is present in productInfoList;
     * with a null id it just returns readiness. A missing id reports PRODUCT_NOT_EXIST, reloads
     * the id-to-price map from the SDK config, clears the stored details and queries them again,
     * then returns false so the caller does not launch this time. When not ready it reports
     * CLIENT_NOT_READY and returns false.
     */
    fun prepareProduct(product: String?): Boolean {
        log(StringDecoder.decode("", "") + productQueries.size + StringDecoder.decode("", "") + productInfoList.size)
        if (isReady()) {
            // A null id skips the lookup, so the call checks only readiness and fires no
            // PRODUCT_NOT_EXIST report.
            if (product == null) {
                return isReady()
            }
            // Exact string match on the id. For example, "coins_100" matches only an entry whose
            // product is exactly "coins_100", with no trimming or case folding.
            val productDetailExist = productInfoList.any { it.product == product }
            if (!productDetailExist) {
                Handler(Looper.getMainLooper()).post {
                    failureHandler?.handlePurchaseFailure(
                        this,
                        BillingResponse(
                            type = ErrorType.PRODUCT_NOT_EXIST,
                            message = String.format(
                                Locale.ENGLISH,
                                BillingCode.getMessageByCode(BillingCode.CODE_PRODUCT_NOT_EXIST), product
                            ),
                            code = BillingCode.CODE_PRODUCT_NOT_EXIST
                        )
                    )
                }
                // The shared product list is emptied before the re-query so onProductsFetched
                // later gets only fresh entries. Price map keys use productId exactly as given by
                // the config, while the values and the local id lists are trimmed.
                PurchaseTracker.productInfos.clear()
                val consumableList = mutableListOf<String>()
                val gpConfig = AdManager.loadSdkConfig()?.gpConfig
                gpConfig?.consumableIds?.forEach {
                    PurchaseTracker.productTokens[it.productId] = it.dollar_price.trim()
                    consumableList.add(it.productId.trim())
                }

                val nonConsumableList = mutableListOf<String>()
                gpConfig?.nonConsumableIds?.forEach {
                    PurchaseTracker.productTokens[it.productId] = it.dollar_price.trim()
                    nonConsumableList.add(it.productId.trim())
                }

                // When the config has no one-time ids, one productMap flag is set true up front.
                // queryProductDetails fires onProductsFetched only when both flags it checks are
                // true, so pre-set flags decide whether one query result can be enough.
                if (consumableList.isEmpty() && nonConsumableList.isEmpty()) {
                    PurchaseTracker.productMap[StringDecoder.decode("", "")] = true
                }

                val subscribeList = mutableListOf<String>()
                gpConfig?.subscribeIds?.forEach {
                    PurchaseTracker.productTokens[it.productId] = it.dollar_price.trim()
                    subscribeList.add(it.productId.trim())
                }

                // Same pre-flagging for an empty subscription id list, under its own productMap
                // key.
                if (subscribeList.isEmpty()) {
                    PurchaseTracker.productMap[StringDecoder.decode("", "")] = true
                }

                // The re-query runs on PurchaseTracker.billingManager rather than on this, using
                // that object's own id fields; the config lists built above feed only the price
                // map and the two emptiness checks.
                val itemObj = PurchaseTracker.billingManager
                // Clearing both lists makes isReady false on that instance until
                // queryProductDetails adds details again.
                itemObj.productInfoList.clear()
                itemObj.purchaseInfoList.clear()


                val consumableProductList = ArrayList<QueryProductDetailsParams.Product>()
                val subscriptionProductList = ArrayList<QueryProductDetailsParams.Product>()

                itemObj.consumableIds?.forEach {
                    consumableProductList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(StringDecoder.decode("", "")).build()
                    )
                }
                itemObj.nonConsumableIds?.forEach {
                    consumableProductList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(StringDecoder.decode("", "")).build()
                    )
                }
                itemObj.subscriptionIds?.forEach {
                    subscriptionProductList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(StringDecoder.decode("", "")).build()
                    )
                }
                // Only groups with at least one id are queried, so a config with only
                // subscriptions sends a single request.
                if (consumableProductList.isNotEmpty())
                    itemObj.queryProductDetails(
                        StringDecoder.decode("", ""), consumableProductList
                    )
                if (subscriptionProductList.isNotEmpty()) itemObj.queryProductDetails(
                    StringDecoder.decode("", ""), subscriptionProductList
                )
                // Returns false even though a re-query has started; the result arrives later
                // through queryProductDetails and its callbacks.
                return false
            }
            return isReady()
        } else {
            Handler(Looper.getMainLooper()).post {
                failureHandler?.handlePurchaseFailure(
                    this,
                    BillingResponse(
                        type = ErrorType.CLIENT_NOT_READY,
                        message = BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_NOT_READY),
                        code = BillingCode.CODE_CLIENT_NOT_READY
                    )
                )
            }
        }
        // Reached only on the not-ready branch, after the CLIENT_NOT_READY report has been posted.
        return false
    }

    /**
     * Chooses SkuProductType from the details' product type string: one value maps to SUBSCRIPTION
     * and the other to CONSUMABLE or NON_CONSUMABLE. Example: "coins_100" listed in consumableIds
     * gives CONSUMABLE; if consumableIds is null, the "== true" test fails and the product becomes
     * NON_CONSUMABLE. Any other type string throws IllegalStateException.
     */
    private fun toProductInfo(details: ProductDetails): ProductInfo {
        return when (details.productType) {
            StringDecoder.decode(
                "",
                ""
            ) -> ProductInfo(SkuProductType.SUBSCRIPTION, details)

            StringDecoder.decode(
                "",
                ""
            ) -> {
                val skuProductType =
                    if (consumableIds?.contains(details.productId) == true) SkuProductType.CONSUMABLE else SkuProductType.NON_CONSUMABLE
                ProductInfo(skuProductType, details)
            }

            else -> throw IllegalStateException(StringDecoder.decode("", ""))
        }
    }

    /**
     * type must match one of the two keys in the when below, or the callback throws after the
     * details have already been added to productInfoList. On success it converts and stores the
     * details, posts the productMap and callback work, and then may call queryPurchases for the
     * same type.
     */
    fun queryProductDetails(
        type: String,
        list: ArrayList<QueryProductDetailsParams.Product>,
    ) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list)
            .build()
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK result with no details sets no flag and starts no purchase query, so
                // onProductsFetched may never fire if the other group depends on this one.
                if (productDetailsList.isEmpty()) {
                    log(StringDecoder.decode("", ""))
                } else {
                    val productInfo = productDetailsList.map { toProductInfo(it) }
                    // Appended, not replaced: without the clearing done in prepareProduct,
                    // repeated queries leave duplicates, and lookups with find or any use the
                    // first match.
                    productInfoList.addAll(productInfo)
                    log(StringDecoder.decode("", "") + productInfo.size)
                    when (type) {
                        StringDecoder.decode(
                            "",
                            ""
                        ) -> Handler(Looper.getMainLooper()).post {
                            failureHandler?.let {
                                // Sets this group's flag and adds its products to the shared list,
                                // then fires onProductsFetched only when both checked flags are
                                // true. Example: with 3 one-time and 2 subscription products, the
                                // first result to arrive sets one flag and fires nothing; the
                                // second sets the other and fires once with all 5 entries.
                                PurchaseTracker.productMap[StringDecoder.decode(
                                    "",
                                    ""
                                )] = true
                                productInfo.forEach { PurchaseTracker.productInfos.add(it) }
                                if (PurchaseTracker.productMap[StringDecoder.decode(
                                        "",
                                        ""
                                    )] == true &&
                                    PurchaseTracker.productMap[StringDecoder.decode(
                                        "",
                                        ""
                                    )] == true
                                ) {
                                    // Logs one debug line per product with its id and
                                    // SkuProductType before the list is handed to the callback.
                                    PurchaseTracker.productInfos.forEach {
                                        Logger.debug(
                                            StringDecoder.decode(
                                                "",
                                                ""
                                            ), StringDecoder.decode(
                                                "",
                                                ""
                                            ) + it.product +
                                                    StringDecoder.decode(
                                                        "",
                                                        ""
                                                    ) + it.skuProductType
                                        )
                                    }
                                    // The callback gets the shared PurchaseTracker.productInfos
                                    // list itself, which later queries keep adding to.
                                    AdManager.callback?.onProductsFetched(PurchaseTracker.productInfos)
                                }
                            }
                        }

                        StringDecoder.decode(
                            "",
                            ""
                        ) -> Handler(Looper.getMainLooper()).post {
                            // Same flag, collect and callback steps as the first branch, for the
                            // other product type key.
                            failureHandler?.let {
                                PurchaseTracker.productMap[StringDecoder.decode(
                                    "",
                                    ""
                                )] = true
                                productInfo.forEach { PurchaseTracker.productInfos.add(it) }
                                if (PurchaseTracker.productMap[StringDecoder.decode(
                                        "",
                                        ""
                                    )] == true &&
                                    PurchaseTracker.productMap[StringDecoder.decode(
                                        "",
                                        ""
                                    )] == true
                                ) {
                                    PurchaseTracker.productInfos.forEach {
                                        Logger.debug(
                                            StringDecoder.decode(
                                                "",
                                                ""
                                            ), StringDecoder.decode(
                                                "",
                                                ""
                                            ) + it.product +
                                                    StringDecoder.decode(
                                                        "",
                                                        ""
                                                    ) + it.skuProductType
                                        )
                                    }
                                    AdManager.callback?.onProductsFetched(PurchaseTracker.productInfos)
                                }
                            }
                        }

                        else -> throw IllegalStateException(StringDecoder.decode("", ""))
                    }
                    // This part runs in the billing callback, while the flag update above is only
                    // posted, so queryPurchases can start before that posted block has run.
                    val productIds = productInfo.map { it.product }
                    // Product ids of the queried entries
                    val listIds = list.map { it.zza() }
                    // As soon as one returned id was among the requested ids, purchases for this
                    // type are queried once and the callback returns, so at most one query runs
                    // per callback.
                    for (i in productIds) {
                        if (listIds.contains(i)) {
                            queryPurchases(type)
                            return@queryProductDetailsAsync
                        }
                    }
                }
            } else log(StringDecoder.decode("", ""))
        }
    }

    /**
     * A null or empty productType queries both purchase groups; a matching key queries only that
     * group. The second group's results are reported as SUBS and it is queried only when
     * getSupportState returns SUPPORTED. When isReady() is false, nothing is queried and no
     * failure is reported.
     */
    fun queryPurchases(
        productType: String?,
    ) {
        log(StringDecoder.decode("", ""))
        if (isReady()) {
            // TextUtils.isEmpty returns true for both null and "", so either value selects this
            // query.
            if (TextUtils.isEmpty(productType) || productType == StringDecoder.decode(
                    "",
                    ""
                )
            ) {
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(StringDecoder.decode("", "")).build()
                ) { billingResult, list ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // fromQuery true sends the results through the INAPP branch of
                        // processPurchases' query path rather than the live-purchase path.
                        processPurchases(
                            ProductType.INAPP, list, true
                        )
                    } else log(StringDecoder.decode("", ""))
                }
            }
            if (TextUtils.isEmpty(productType) || productType == StringDecoder.decode(
                    "",
                    ""
                )
            ) {
                if (getSupportState() == SupportState.SUPPORTED) {
                    billingClient?.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(StringDecoder.decode("", "")).build()
                    ) { billingResult, list ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            processPurchases(
                                ProductType.SUBS, list, true
                            )
                        } else log(StringDecoder.decode("", ""))
                    }
                }
            }
        }
    }

    /**
     * Builds one PurchaseInfo per product id in each purchase, so a purchase with two products
     * yields two entries, and an id with no loaded details is dropped without notice. Query
     * results refresh PurchaseTracker lists and call onPurchasedProductsFetched; live results log
     * and dismiss the loading dialog. Then every entry is recorded and each unacknowledged one
     * goes on to verification.
     */
    private fun processPurchases(
        type: ProductType, purchases: List<Purchase>, fromQuery: Boolean,
    ) {
        val list: MutableList<PurchaseInfo> = ArrayList()
        for (purchase in purchases) {
            for (product in purchase.products) {
                productInfoList.find { it.product == product }?.let {
                    // The SkuProductType is worked out again from the stored ProductDetails
                    // through toProductInfo rather than reused from the matched entry.
                    PurchaseInfo(
                        toProductInfo(it.productDetails), purchase
                    )
                }?.let { list.add(it) }
            }
        }

        // Both branches are posted and run inside failureHandler?.let, so without a handler
        // neither the callback nor the dialog dismissal happens.
        if (fromQuery) Handler(Looper.getMainLooper()).post {
            failureHandler?.let {
                when (type) {

                    ProductType.INAPP -> {
                        // Cleared before refilling so the list reflects only the latest query
                        // rather than piling up across queries.
                        PurchaseTracker.pendingPurchases.clear()
                        Logger.debug(
                            StringDecoder.decode("", ""), StringDecoder.decode(
                                "", ""
                            ) + list.size
                        )
                        for (item in list) {
                            Logger.debug(
                                StringDecoder.decode("", ""), StringDecoder.decode(
                                    "", ""
                                ) + item.originalJson
                            )
                            // Only acknowledged one-time purchases are kept: each sets a true
                            // preference under a key that TextBuilder.buildString builds from the
                            // product id, and is added to PurchaseTracker.pendingPurchases.
                            if (item.isAcknowledged) {
                                PrefsManager.getInstance()
                                    .put(
                                        TextBuilder.buildString(
                                            "", "", StringBuilder(), item.product
                                        ), true
                                    )
                                PurchaseTracker.pendingPurchases.add(item)
                            }
                        }
                    }

                    ProductType.SUBS -> {
                        // Refilled from scratch with acknowledged entries only, so unacknowledged
                        // ones never appear here even though the callback still receives them.
                        PurchaseTracker.purchaseList.clear()
                        Logger.debug(
                            StringDecoder.decode("", ""), StringDecoder.decode(
                                "", ""
                            ) + list.size
                        )
                        for (item in list) {
                            Logger.debug(
                                StringDecoder.decode("", ""), StringDecoder.decode(
                                    "", ""
                                ) + item.originalJson
                            )
                            if (item.isAcknowledged) {
                                PurchaseTracker.purchaseList.add(item)
                            }
                        }
                    }

                    // Only logs the count here; the callback below still runs for this type.
                    ProductType.COMBINED -> {
                        Logger.debug(
                            StringDecoder.decode("", ""), StringDecoder.decode(
                                "", ""
                            ) + list.size
                        )
                    }
                }
                // Gets every mapped entry for the query, acknowledged or not, unlike the filtered
                // PurchaseTracker lists.
                AdManager.callback?.onPurchasedProductsFetched(type, list)
            }
        } else Handler(Looper.getMainLooper()).post {
            failureHandler?.let {
                Logger.debug(
                    StringDecoder.decode("", ""), StringDecoder.decode(
                        "", ""
                    ) + list.size
                )

                // Logs id, quantity, JSON and signature for each entry of a live purchase.
                for (b in list) {
                    Logger.debug(
                        StringDecoder.decode(
                            "", ""
                        ), StringDecoder.decode(
                            "", ""
                        ) + b.product + StringDecoder.decode(
                            "", ""
                        ) + b.quantity + StringDecoder.decode("", "") + b.originalJson + StringDecoder.decode(
                            "", ""
                        ) + b.signature
                    )
                }

                AdManager.postDismissLoadingDialog()
            }
        }

        // Runs at once, before the posted blocks above, so purchaseInfoList already holds the new
        // entries when the callbacks run.
        purchaseInfoList.addAll(list)

        for (info in list) {
            // Acknowledged entries are never verified again; only unacknowledged ones reach
            // tracking and verification.
            if (!info.isAcknowledged) {
                val productDetail = info.productInfo
                // COMBINED comes only from the live purchase listener, so this tracking call and
                // trackAdEvent below run for query results only.
                if (type != ProductType.COMBINED) {
                    ThinkingTracker.trackFlag(true, productDetail.product)
                }
                // Looks for a saved token under a key built from the purchase token, then under
                // one built from the product id; a missing preferences object yields "" through
                // the elvis operator.
                var thinkingToken =
                    PrefsManager.getInstance().preferences?.getString(
                        StringDecoder.decode(
                            "",
                            ""
                        ) + info.purchaseToken, ""
                    ) ?: ""
                if (thinkingToken.isBlank()) {
                    thinkingToken = PrefsManager.getInstance().preferences
                        ?.getString(
                            StringDecoder.decode(
                                "", ""
                            ) + productDetail.product, ""
                        ) ?: ""

                }

                // With no saved token the purchase goes to processPurchaseCoroutine on the IO
                // dispatcher, in a new scope per purchase that this class never cancels.
                if (thinkingToken.isBlank()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        processPurchaseCoroutine(info, type, this@BillingManager)
                    }
                } else {
                    if (type != ProductType.COMBINED) {
                        ThinkingTracker.trackAdEvent(
                            info.product, true, true, thinkingToken, 0, ""
                        )
                    }
                    // The flag passed on is true for query results and false for live purchases,
                    // matching the COMBINED checks above.
                    verifyPurchase(info, thinkingToken, type != ProductType.COMBINED)
                }
            }
        }
    }

    /**
     * Collects the price data for one purchase and runs PurchaseVerifyTask on the IO dispatcher.
     * The price string defaults to a fixed value and is replaced by the productTokens entry for
     * the product when one exists. If AdManager.loadSdkConfig() returns null, nothing runs and
     * nothing is reported.
     */
    fun verifyPurchase(
        info: PurchaseInfo,
        thinkingToken: String,
        flag: Boolean,
    ) {
        val adInfo = info.productInfo
        // Passed on as micros converted to Double without scaling; for example 990000 micros goes
        // in as 990000.0, not 0.99.
        val microsPrice = adInfo.priceAmountMicros
        val currencyCode = adInfo.priceCurrencyCode
        var price: String? = StringDecoder.decode("", "")

        if (PurchaseTracker.productTokens.containsKey(info.product)) {
            price = PurchaseTracker.productTokens[info.product]
        }

        // Type code sent to the verifier: 1 for CONSUMABLE, 2 for NON_CONSUMABLE, and 3 for
        // anything else, which here means SUBSCRIPTION.
        val type = if (info.skuProductType == SkuProductType.CONSUMABLE) 1
        else if (info.skuProductType == SkuProductType.NON_CONSUMABLE) 2
        else 3

        AdManager.loadSdkConfig()?.let {
            CoroutineScope(Dispatchers.IO).launch {
                PurchaseVerifyTask(
                    info,
                    it,
                    type,
                    price,
                    microsPrice.toDouble(),
                    currencyCode,
                    thinkingToken,
                    adInfo,
                    this@BillingManager,
                    flag
                ).run()
            }
        }
    }

    fun log(message: String) {
        // All log() output is dropped unless debugLogging is true; calls to Logger.debug made
        // directly elsewhere are not affected.
        if (debugLogging) {
            Logger.debug(TAG, message)
        }
    }


    /**
     * Needs all three: isConnected, a ready client and at least one loaded product. Example:
     * connected with a ready client but details not yet returned gives false. The first two
     * conditions are logged separately to show which one failed.
     */
    fun isReady(): Boolean {
        if (!isConnected) {
            log(StringDecoder.decode("", ""))
        }

        if (billingClient?.isReady != true) {
            log(StringDecoder.decode("", ""))
        }

        return if (isConnected && billingClient?.isReady == true && productInfoList.isNotEmpty()) {
            true
        } else false
    }

    /**
     * Null id lists count as empty. Builds the query entries, appends them to productQueries and
     * validates them: none at all, or any duplicate, throws IllegalArgumentException. Otherwise it
     * starts a connection only when the client is not already ready, and returns this so calls can
     * be chained.
     */
    fun connectAndQuery(): BillingManager {
        val productForInApp = ArrayList<QueryProductDetailsParams.Product>()
        val productForSubs = ArrayList<QueryProductDetailsParams.Product>()
        consumableIds?.forEach {
            productForInApp.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                    .setProductType(StringDecoder.decode("", "")).build()
            )
        }
        nonConsumableIds?.forEach {
            productForInApp.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                    .setProductType(StringDecoder.decode("", "")).build()
            )
        }
        subscriptionIds?.forEach {
            productForSubs.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                    .setProductType(StringDecoder.decode("", "")).build()
            )
        }
        productQueries.addAll(productForInApp)
        productQueries.addAll(productForSubs)

        when {
            // Throws when all three id lists are null or empty, so at least one id must be
            // configured before connecting.
            productQueries.isEmpty() -> {
                throw IllegalArgumentException(StringDecoder.decode("", ""))
            }

            // The duplicate check compares list size with set size, so it depends on how
            // QueryProductDetailsParams.Product implements equality.
            productQueries.size != productQueries.toSet().size -> {
                throw IllegalArgumentException(StringDecoder.decode("", ""))
            }

            else -> {
                log(StringDecoder.decode("", ""))
                if (billingClient?.isReady != true) {
                    // The listener gets the two lists built in this call, not the accumulated
                    // productQueries. When the client is already ready, no connection or query is
                    // started here.
                    billingClient?.startConnection(
                        BillingSetupListener(this, productForInApp, productForSubs)
                    )
                }
            }
        }
        return this
    }

    /**
     * Asks the client whether one billing feature is supported and maps the answer to
     * SupportState. A null client gives a null response code, which falls to the else branch and
     * returns NOT_SUPPORTED.
     */
    fun getSupportState(): SupportState {
        val feature = billingClient?.isFeatureSupported(
            StringDecoder.decode(
                "", ""
            )
        )
        return when (feature?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                log(StringDecoder.decode("", ""))
                SupportState.SUPPORTED
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                log(StringDecoder.decode("", ""))
                SupportState.DISCONNECTED
            }

            else -> {
                log(StringDecoder.decode("", "") + feature?.responseCode + " " + feature?.debugMessage)
                SupportState.NOT_SUPPORTED
            }
        }
    }

    /**
     * Repeats a feature check with its own feature string, then for SUPPORTED calls prepareProduct
     * and runs BillingLaunchTask on the IO dispatcher only when that returns true. DISCONNECTED
     * and NOT_SUPPORTED are reported to failureHandler.
     */
    private fun launchWhenReady(
        activity: Activity,
        product: String,
    ) {
        val featureResult = billingClient?.isFeatureSupported(
            StringDecoder.decode(
                "", ""
            )
        )
        val feature = when (featureResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                log(StringDecoder.decode("", ""))
                SupportState.SUPPORTED
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                log(StringDecoder.decode("", ""))

                SupportState.DISCONNECTED
            }

            else -> {
                log(StringDecoder.decode("", "") + featureResult?.responseCode + " " + featureResult?.debugMessage)
                SupportState.NOT_SUPPORTED
            }
        }
        when (feature) {
            SupportState.SUPPORTED -> {
                // When prepareProduct returns false it has already reported a failure or started a
                // re-query, so nothing is launched and the user must retry.
                if (prepareProduct(product)) CoroutineScope(Dispatchers.IO).launch {
                    BillingLaunchTask(product, this@BillingManager, activity).run()
                }
            }

            SupportState.DISCONNECTED -> {
                Handler(Looper.getMainLooper()).post {
                    failureHandler?.handlePurchaseFailure(
                        this,
                        BillingResponse(
                            type = ErrorType.CLIENT_DISCONNECTED,
                            message = BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_DISCONNECTED),
                            code = BillingCode.CODE_CLIENT_DISCONNECTED
                        )
                    )
                }
            }

            SupportState.NOT_SUPPORTED -> {
                Handler(Looper.getMainLooper()).post {
                    failureHandler?.handlePurchaseFailure(
                        this,
                        BillingResponse(
                            type = ErrorType.FEATURE_NOT_SUPPORTED,
                            message = BillingCode.getMessageByCode(BillingCode.CODE_FEATURE_NOT_SUPPORTED),
                            code = BillingCode.CODE_FEATURE_NOT_SUPPORTED
                        )
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * Tracks the attempt with trackFlag(false, ...) before any checks, so failed attempts are
     * tracked too. It then needs SUPPORTED from getSupportState, and later from launchWhenReady's
     * own check, before a purchase can start.
     */
    fun purchase(activity: Activity, product: String) {
        ThinkingTracker.trackFlag(false, product)
        when (getSupportState()) {
            SupportState.SUPPORTED -> {
                launchWhenReady(activity, product)
            }

            SupportState.DISCONNECTED -> {
                Handler(Looper.getMainLooper()).post {
                    failureHandler?.handlePurchaseFailure(
                        this,
                        BillingResponse(
                            type = ErrorType.CLIENT_DISCONNECTED,
                            message = BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_DISCONNECTED),
                            code = BillingCode.CODE_CLIENT_DISCONNECTED
                        )
                    )
                }
            }

            SupportState.NOT_SUPPORTED -> {
                Handler(Looper.getMainLooper()).post {
                    failureHandler?.handlePurchaseFailure(
                        this,
                        BillingResponse(
                            type = ErrorType.FEATURE_NOT_SUPPORTED,
                            message = BillingCode.getMessageByCode(BillingCode.CODE_FEATURE_NOT_SUPPORTED),
                            code = BillingCode.CODE_FEATURE_NOT_SUPPORTED
                        )
                    )
                }
            }
        }
    }

    /**
     * Launches the Play purchase screen for a product whose details are already loaded. For the
     * product type that has subscription offers, the first offer's token is used; any other
     * product is sent without an offer token.
     */
    fun launchBillingFlow(
        activity: Activity,
        productId: String,
    ) {
        val productInfo =
            productInfoList.find { item: ProductInfo ->
                item.product == productId
            }
        // An unknown id is only logged; failureHandler is not called, so the caller gets no
        // failure report.
        if (productInfo != null) {
            val productDetails = productInfo.productDetails
            val productDetailsParamsList =
                if (productDetails.productType == StringDecoder.decode(
                        "",
                        ""
                    ) && productDetails.subscriptionOfferDetails != null
                ) {
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(
                                productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                            ).build()
                    )
                } else {
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build()
                    )
                }

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList).build()

            // The BillingResult returned here is not read; the purchase outcome arrives through
            // the listener set in initClient, which processes it as COMBINED.
            billingClient?.launchBillingFlow(activity, billingFlowParams)
        } else {
            log(StringDecoder.decode("", ""))
        }
    }
}
