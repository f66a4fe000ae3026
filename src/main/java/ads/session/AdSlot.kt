/*
 * Wraps one ad configuration with its current ad instance, retry counter, completion listener and
 * event reporter. Equality and hashing use only config.adPosition, so two slots with the same
 * position count as the same key in sets and maps, whatever ad or state each holds. isReady hands
 * the check to the held ad, and reload resets retry state, releases a held native ad and asks the
 * ad to load again.
 */
package ads.session

import ad.loader.LoadCompletionListener
import com.example.ad_lib.sdk.bean.AdConfigBean
import ads.levelplay.NativeAdController
import strings.StringDecoder

class AdSlot(
    val config: AdConfigBean,
) {
    @JvmField
    var ad: AdCountdown? = null  // 持有的广告实例
    @Volatile
    var retryCount = 0   //重试次数
    var listener: LoadCompletionListener? = null    // 加载完成监听
    var adNetwork: String = ""
    var label: String = ""
    val callback = AdEventReporter(this)

    var createdAt: Long = System.currentTimeMillis()
    var loader: AdCallback? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match means no subclass instance is ever equal to an AdSlot.
        if (other?.javaClass != AdSlot::class.java) return false
        val that = other as AdSlot
        return config.adPosition == that.config.adPosition
    }

    override fun hashCode(): Int = config.adPosition.hashCode()  //配置的 adPosition 作为哈希基础


    /**
     * 判断当前广告是否已经加载完成可用
     * 使用空安全调用和安全校验
     */
    fun isReady(): Boolean {
        ad?.let { ad ->
            if (ad.isReady()) {
                return true
            }
        }
        return false
    }

    /**
     * 销毁当前广告并重新加载
     */
    fun reload() {
        // Resetting this lets retryLoad's limit of two retries start over.
        retryCount = 0
        listener = null
        ad?.takeIf { it is NativeAd }?.let {
            it as NativeAdController
            it.nativeAd?.destroyAd()
            it.nativeAd = null
        }
        ad?.load()
    }

    /**
     * 生成适合日志输出的标签
     *
     * @return String
     */
    fun getAdLabel(): String = "${StringDecoder.decode("", "")}${config.business}-${config.type}-${config.adPosition}】"
}
