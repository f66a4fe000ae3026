package app.consent

import ad.loader.ConsentCallback
import ad.loader.ConsentSettingCallback
import strings.StringDecoder

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface

import com.example.ad_lib.sdk.bean.WCallback

import java.util.Locale

/**
 * DialogHelper
 *
 * - 选择弹窗
 * - 获取国家代码
 *
 */
object DialogHelper {

    // 预置字符串表
    val decodedStrings: Array<String> = arrayOf(
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", ""),
        StringDecoder.decode("", "")
    )

    // 保存回调
    internal var consentCallback: ConsentCallback? = null
    var ipInfoRequested: Boolean = false

    // 点击事件处理：确认。
    private fun onConfirmClick(
        callback: WCallback<Boolean>,
        dialog: DialogInterface,
        which: Int
    ) {
        callback.onCall(true)
        dialog.dismiss()
    }

    // 点击事件处理：取消。
    private fun onCancelClick(
        callback: WCallback<Boolean>,
        dialog: DialogInterface,
        which: Int
    ) {
        callback.onCall(false)
        dialog.dismiss()
    }

    /**
     * 显示设置弹窗
     *
     * @param context        上下文  Activity
     * @param actionCallback 用户点击回调
     */
    internal fun showConsentDialog(
        context: Activity,
        actionCallback: ConsentSettingCallback
    ) {

        // 1. 创建 AlertDialog.Builder
        val builder = AlertDialog.Builder(context).apply {
            setTitle(StringDecoder.decode("", ""))
            setMessage(StringDecoder.decode("", ""))

            // 设置“确认”按钮 (YES)
            setPositiveButton(StringDecoder.decode("", "")) { dialog, which ->
                onConfirmClick(actionCallback, dialog, which)
            }

            // 设置“取消”按钮 (NO)
            setNegativeButton(StringDecoder.decode("", "")) { dialog, which ->
                onCancelClick(actionCallback, dialog, which)
            }

            // 设置为不可通过点击外部或返回键取消，确保用户必须做出选择
            setCancelable(false)
        }

        // 2. 创建并显示 Dialog
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * 获取用户当前 App 语言或 Locale 的国家代码（如 "US", "DE", "JP"）。
     *
     * @param context 应用程序上下文，用于获取 Resources
     * @return 国家代码 (e.g., "us", "cn", "jp") 或 null (如果无法确定)
     */
    fun getCountryCode(context: Application): String? {
        // 默认是 App 语言
        val locales = context.resources.configuration.locales
        if (locales.size() > 0) {
            return locales.get(0).country.lowercase(Locale.ENGLISH)
        }

        // 没有可用的 Locale 时返回 null
        return null
    }
}
