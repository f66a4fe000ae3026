/*
 * Gives every WCommercialSDKCallBack method an empty body, so a test subclass such as AdEvents
 * overrides only the callbacks it records. Any other callback the SDK fires is dropped silently,
 * so a test can register one of these as AdManager.callback without caring about unrelated events.
 */
package com.example.ad_lib

import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/** A callback that ignores everything; the tests' recorders override only what they record. */
open class SilentCallBack : WCommercialSDKCallBack {
    /**
     * Reward and interstitial callbacks carry actualAdType, while banner and native ones don't.
     */
    override fun onRewardVideoFinish(actualAdType: Int) {}
    override fun onRewardVideoClose(actualAdType: Int) {}
    override fun onRewardVideoShow(actualAdType: Int) {}
    override fun onRewardVideoShowFail(msg: String?, actualAdType: Int) {}
    override fun onInterstitialShow(actualAdType: Int) {}
    override fun onInterstitialShowFail(msg: String?, actualAdType: Int) {}
    override fun onInterstitialClose(actualAdType: Int) {}
    override fun onBannerShow() {}
    override fun onBannerShowFail(msg: String?) {}
    override fun onBannerRemoved() {}
    override fun onNativeShow() {}
    override fun onNativeShowFail(msg: String?) {}
    override fun onNativeRemoved() {}
    /**
     * Billing, review, push and config callbacks are ignored as well, so ad tests see none of
     * them.
     */
    override fun onProductsFetched(productList: MutableList<ProductInfo>) {}
    override fun onPurchasedProductsFetched(productType: ProductType, purchases: MutableList<PurchaseInfo>) {}
    override fun onPurchaseFail(productId: String, errorCode: Int, errorTypeName: String, errorMsg: String) {}
    override fun onPurchaseSuccess(purchases: PurchaseInfo) {}
    override fun onUnAckPurchaseListFetched(unAckPurchaseList: MutableList<UnAckOrderBean>) {}
    override fun onAckPurchaseCallBack(isSuccess: Boolean, errorMsg: String?) {}
    override fun onReviewTriggerFail(errorMsg: String) {}
    override fun onFCMTokenCallBack(isSuccess: Boolean, token: String?, errorMsg: String?) {}
    override fun onBMSConfigCallBack(isSuccess: Boolean, configJsonStr: String?) {}
    override fun onPushMessageClick(pushId: String) {}
}
