/*
 * Forwards reward-video results to AdManager's callback, and every outcome dismisses the loading
 * dialog first.
 */
package ad.loader

import ads.session.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

/**
 * 激励视频结果回调：成功/失败/是否完整看完。
 */
internal class RewardVideoCallback : AdCallback {
    override fun onSuccess() {
        AdManager.postDismissLoadingDialog()
        AdManager.callback?.onRewardVideoShow()
    }

    override fun onError(errorCode: AdErrorCode) {
        AdManager.postDismissLoadingDialog()
        AdManager.callback?.onRewardVideoShowFail(errorCode.message)
    }

    override fun onResult(completed: Boolean) {
        AdManager.postDismissLoadingDialog()
        // A completed view reports finish; otherwise only a close is reported.
        if (completed) {
            AdManager.callback?.onRewardVideoFinish()
        } else {
            AdManager.callback?.onRewardVideoClose()
        }
    }
}
