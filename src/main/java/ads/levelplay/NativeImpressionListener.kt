/*
 * Keeps LevelPlay impression data on the NativeAdController only when its auction id equals the
 * controller's auctionId, which onAdLoaded sets. Impressions from other auctions are dropped.
 */
package ads.levelplay

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class NativeImpressionListener(
    private val adState: NativeAdController,
) : LevelPlayImpressionDataListener {

    override fun onImpressionSuccess(data: LevelPlayImpressionData) {
        if (data.auctionId == adState.auctionId) {
            adState.impressionData = data
        }
    }
}
