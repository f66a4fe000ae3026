package ads.levelplay

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

/**
 * 展示数据监听器
 * 专注于监听 onImpressionSuccess（广告真正展示成功），收集收益数据
 *
 * @param tracker 展示追踪对象
 */
class ImpressionDataListener(
    private val tracker: LevelPlayInterstitial
) : LevelPlayImpressionDataListener {

    /**
     * 广告真正展示成功
     * 校验 auctionId 匹配，收集展示数据
     */
    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // 校验 auctionId 是否与当前追踪对象匹配
        if (impressionData.auctionId == tracker.auctionId) {
            tracker.impressionData = impressionData
        }
    }
}
