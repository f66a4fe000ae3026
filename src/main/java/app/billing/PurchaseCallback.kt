/*
 * Acts as a four-argument callback that either launches the billing flow or reports a platform
 * error. Both paths log an event through ThinkingTracker, and error handling is moved to the main
 * thread.
 */
package app.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import analytics.ThinkingTracker
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse

internal class PurchaseCallback(
    private val manager: BillingManager,
    private val activity: Activity,
    private val productId: String
) : (Boolean, String, Int, String) -> Boolean {
    
    /**
     * Always returns true. The arguments are reordered for onPurchaseResult, and success becomes
     * finish.
     */
    override fun invoke(success: Boolean, result: String, code: Int, token: String): Boolean {
        onPurchaseResult(code, result, token, success)
        return true
    }
    
    fun onPurchaseResult(code: Int, result: String, token: String, finish: Boolean) {
        if (finish) {
            manager.launchBillingFlow(activity, productId)
            ThinkingTracker.trackAdEvent(productId, false, true, result, 0, "")
        } else {
            ThinkingTracker.trackAdEvent(productId, false, false, result, code, token)
            
            // Posting to the main looper runs failure handling on the UI thread whatever thread
            // delivered the result.
            Handler(Looper.getMainLooper()).post {
                notifyPlatformError(manager, token, code)
            }
        }
    }
    
    companion object {
        private fun notifyPlatformError(manager: BillingManager, result: String, code: Int) {
            // Does nothing unless a failureHandler is set. The token arrives here as result and is
            // placed in the BillingResponse.
            manager.failureHandler?.let {
                BillingFailureHandler.handlePurchaseFailure(manager, BillingResponse(ErrorType.PLATFORM_ERROR, result, code))
            }
        }
    }
}
