/*
 * Asks Google Play for an in-app review and falls back to opening a store page for this app when
 * that cannot be done. requestInAppReview first requests review info, then onRequestReviewComplete
 * launches the review flow with it. A failure at either stage is logged and passed to
 * openStorePage. openStorePage reports its own failure through AdManager.callback.
 */
package app.review

import ad.loader.AdManager
import analytics.Logger
import strings.StringDecoder

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * ReviewHelper
 *
 * - 请求应用评论弹窗
 *
 */
object ReviewHelper {

    /**
     * 评价完成回调
     */
    private fun logReviewComplete(task: Task<Void>) {

        // Only a successful launch is logged here; a failed launch is handled by the failure
        // listener registered next to this one.
        if (task.isSuccessful) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        }
    }

    /**
     *  启动应用内评论流程失败。
     *
     * @param activity 当前活跃的 Activity 实例
     * @param e Exception 错误异常
     */
    private fun handleReviewFailure(activity: Activity, e: Exception) {

        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "") + e.localizedMessage
        )

        // 此时，启动应用内流程失败，开始跳转到商店 fallBack
        openStorePage(activity)
    }


    /**
     * 调用 launchReviewFlow 启动应用内评论流程。
     *
     * @param manager ReviewManager 实例
     * @param activity 当前活跃的 Activity 实例
     * @param task Task<ReviewInfo> 包含评论信息的任务结果
     */
    private fun onRequestReviewComplete(
        manager: ReviewManager,
        activity: Activity,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            // The result is read only after the success check, because reading the result of a
            // failed Task throws.
            val reviewInfo: ReviewInfo = task.result
            // 已成功请求评论信息，启动评论流程。
            manager.launchReviewFlow(activity, reviewInfo)
                .addOnCompleteListener { task ->
                    logReviewComplete(task)
                }
                .addOnFailureListener { e ->
                    handleReviewFailure(activity, e)
                }
        }
    }

    /**
     * 请求评论信息失败。
     *
     * @param activity 当前活跃的 Activity 实例
     * @param e Exception 错误异常
     */
    private fun handleRequestFailure(activity: Activity, e: Exception) {
        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "") + e.localizedMessage
        )
        // 此时，不能用应用内评论了，往下走 openStorePage

        openStorePage(activity)
    }

    /**
     * 请求应用内评分弹窗
     *
     * - 失败时导航到应用商店让用户评价应用。
     */
    fun requestInAppReview(activity: Activity) {

        // A new manager is created on every call, bound to the given activity.
        val manager: ReviewManager = ReviewManagerFactory.create(activity)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()

        // Both listeners sit on the same task. On failure the complete listener does nothing
        // because of its isSuccessful check, so only handleRequestFailure opens the store.
        request.addOnCompleteListener { task ->
            onRequestReviewComplete(manager, activity, task)
        }
            .addOnFailureListener { e ->
                handleRequestFailure(activity, e)
            }
    }


    /**
     * 跳转到应用商店的评论页面。
     *
     * @param activity 当前活跃的 Activity 实例
     */
    fun openStorePage(activity: Activity) {
        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "")
        )

        try {
            // 尝试打开应用商店页面
            with(Intent(StringDecoder.decode("", ""))) {
                // The URI is a decoded prefix followed by this app's package name.
                data = Uri.parse(StringDecoder.decode("", "") + activity.packageName)
                // With a target package set, startActivity throws if that package cannot handle
                // the intent, and the catch below takes over.
                setPackage(StringDecoder.decode("", ""))
                activity.startActivity(this)
            }
        } catch (e: Exception) {
            // If AdManager.callback is null, the failure is only logged.
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + e.localizedMessage
            )

            // 通知评价触发失败
            AdManager.callback?.onReviewTriggerFail(StringDecoder.decode("", ""))
        }
    }
}
