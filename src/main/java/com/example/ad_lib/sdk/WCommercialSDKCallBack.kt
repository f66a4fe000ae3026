package com.example.ad_lib.sdk

import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

interface WCommercialSDKCallBack {

    /**
     * 激励视频观看完成
     */
    fun onRewardVideoFinish(actualAdType: Int = 1)

    /**
     * 激励视频关闭
     */
    fun onRewardVideoClose(actualAdType: Int = 1)

    /**
     * 激励视频开始显示
     */
    fun onRewardVideoShow(actualAdType: Int = 1)

    /**
     * 激励视频无填充
     */
    fun onRewardVideoShowFail(msg: String?, actualAdType: Int = 1)

    /**
     * Interstitial ad presented
     */
    fun onInterstitialShow(actualAdType: Int = 2)

    /**
     * Interstitial ad failed to load
     */
    fun onInterstitialShowFail(msg: String?, actualAdType: Int = 2)

    /**
     * Interstitial ad dismissed
     */
    fun onInterstitialClose(actualAdType: Int = 2)

    /**
     * Banner ads displayed
     */
    fun onBannerShow()

    /**
     * Banner ads failed to load
     */
    fun onBannerShowFail(msg: String?)

    /**
     * Banner ad dismissed
     */
    fun onBannerRemoved()

    /**
     * Native ads presented
     */
    fun onNativeShow()

    /**
     * Native Ad failed to load
     */
    fun onNativeShowFail(msg: String?)

    /**
     * Native ad dismissed
     */
    fun onNativeRemoved()

    /**
     * IAP Callback
     */

    /**
     * 产品信息拉取结果
     */
    fun onProductsFetched(productList: MutableList<ProductInfo>)

    /**
     * Purchased products information pulling results
     * @param productType ProductType
     * @param purchases MutableList<PurchaseInfo>
     */
    fun onPurchasedProductsFetched(
        productType: ProductType,
        purchases: MutableList<PurchaseInfo>
    )

    /**
     * 购买失败
     */
    fun onPurchaseFail(productId: String, errorCode: Int, errorTypeName: String, errorMsg: String)

    /**
     * 购买成功
     */
    fun onPurchaseSuccess(purchases: PurchaseInfo)

    /**
     * Unacknowledged Purchase information pulling results
     * @param unAckPurchaseList MutableList<UnAckOrderBean>
     */
    fun onUnAckPurchaseListFetched(unAckPurchaseList: MutableList<UnAckOrderBean>)

    /**
     * 消耗购买
     */
    fun onAckPurchaseCallBack(isSuccess: Boolean, errorMsg: String?)

    /**
     * 拉取 ReView 失败 或 交易失败
     */
    fun onReviewTriggerFail(errorMsg: String)

    /**
     * Adjust 拉取回调
     */
    fun onAdjustCallBack(isSuccess: Boolean) {}

    /**
     * FCM Token
     */
    fun onFCMTokenCallBack(isSuccess: Boolean, token: String?, errorMsg: String?)

    /**
     * BMS 配置
     */
    fun onBMSConfigCallBack(isSuccess: Boolean, configJsonStr: String?)

    /**
     * Push Message Click
     */
    fun onPushMessageClick(pushId: String)
}
