/*
 * Saves LevelPlay impression data on the RewardedAdController only when its auction id equals the
 * controller's current auctionId. Data from any other auction is ignored.
 */
package ads.levelplay

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class ImpressionCaptureListener(
    private val impressionHolder: RewardedAdController,
) : LevelPlayImpressionDataListener {

    override fun onImpressionSuccess(data: LevelPlayImpressionData) {
        if (data.auctionId == impressionHolder.auctionId) {
            impressionHolder.impressionData = data
        }
    }
}
