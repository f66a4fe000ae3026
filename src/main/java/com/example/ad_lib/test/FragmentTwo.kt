/*
 * Builds an ad debug screen. On view creation it fills labels with BannerAdController's init state
 * and the first two cached slots of each ad list in AdCache.pending. It also wires buttons that
 * show or hide ads, open a mediation debugger, or report a won level, and binds checkboxes that
 * switch per-type ad removal in WCommercialSDK. While the fragment is resumed, a coroutine on the
 * main dispatcher runs refreshAdInfoPeriodically with this fragment. coroutineJob is the single
 * handle to that coroutine, and every launch cancels the previous job first. The scope is created
 * ad hoc and is not tied to the lifecycle, so onPause and onDestroyView cancel the job explicitly.
 */
package com.example.ad_lib.test

import strings.StringDecoder

import ad.loader.AdCache
import ad.loader.BannerAdController
import ad.loader.TextAppender

import app.pager.refreshAdInfoPeriodically

import analytics.Logger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.AdBanType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FragmentTwo : Fragment() {

    /**
     * The current refresh job, or null while paused or without a view. Each launch uses a new
     * unowned CoroutineScope, so this field is the only way the fragment can stop the loop.
     */
    private var coroutineJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stores the inflated root in rootView before returning it. attachToRoot is false because
        // the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.wsdk_fragment_two, container, false).also { rootView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateAdInfo(view)
        bindRemoveAdCheckBoxes(view)
        bindLevelWinButton(view)
        // Cancels any job left from an earlier view of this same fragment instance before
        // launching, so this class keeps at most one refresh loop running.
        coroutineJob?.cancel()
        coroutineJob = CoroutineScope(Dispatchers.Main).launch {
            refreshAdInfoPeriodically(this@FragmentTwo)
        }
    }

    /**
     * Cancels the loop and drops the handle. A new one starts only from the next onViewCreated or
     * onResume.
     */
    override fun onDestroyView() {
        coroutineJob?.cancel()
        coroutineJob = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated on first display, so the job launched there is
        // cancelled almost at once and replaced here. The cancel-then-launch order keeps a single
        // loop either way.
        coroutineJob?.cancel()
        coroutineJob = CoroutineScope(Dispatchers.Main).launch {
            refreshAdInfoPeriodically(this@FragmentTwo)
        }
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
    }

    override fun onPause() {
        super.onPause()
        // Stops refreshing while the fragment is not in the foreground; onResume starts it again.
        coroutineJob?.cancel()
        coroutineJob = null
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
    }

    /**
     * Set in onCreateView and not cleared in this class, so after onDestroyView it still refers to
     * the old view. It is internal, so code elsewhere in this module can read the inflated root.
     */
    internal var rootView: View? = null

    /**
     * Reads the four removal flags from the SDK and makes the checkboxes match them. It then
     * installs listeners that each write one flag and call this method again.
     */
    private fun bindRemoveAdCheckBoxes(view: View) {
        val rewardRemoved = WCommercialSDK.isRemoveAd(AdBanType.REWARD)
        val interRemoved = WCommercialSDK.isRemoveAd(AdBanType.INSERT)
        val bannerRemoved = WCommercialSDK.isRemoveAd(AdBanType.BANNER)
        val nativeRemoved = WCommercialSDK.isRemoveAd(AdBanType.NATIVE)
        // The all box is checked only when every type is removed. With reward, inter and banner
        // removed but native not, allRemoved is false and cb_all shows unchecked.
        val allRemoved = rewardRemoved && interRemoved && bannerRemoved && nativeRemoved

        val cb_all = view.findViewById<CheckBox>(R.id.cb_all)
        val cb_reward = view.findViewById<CheckBox>(R.id.cb_reward)
        val cb_inter = view.findViewById<CheckBox>(R.id.cb_inter)
        val cb_banner = view.findViewById<CheckBox>(R.id.cb_banner)
        val cb_native = view.findViewById<CheckBox>(R.id.cb_native)

        // 先解绑旧监听，避免下面的赋值触发过期的回调
        listOf(cb_all, cb_reward, cb_inter, cb_banner, cb_native).forEach { it.setOnCheckedChangeListener(null) }
        cb_all.isChecked = allRemoved
        cb_reward.isChecked = rewardRemoved
        cb_inter.isChecked = interRemoved
        cb_banner.isChecked = bannerRemoved
        cb_native.isChecked = nativeRemoved

        // 切换后重新绑定以刷新复选框状态
        cb_all.setOnCheckedChangeListener { _, _ ->
            WCommercialSDK.setRemoveAd(AdBanType.ALL, !allRemoved)
            // cb_all writes ALL as the inverse of allRemoved. With three of four types removed, a
            // tap passes true for ALL, and the re-run shows whatever the SDK then reports for each
            // type.
            bindRemoveAdCheckBoxes(view)
        }
        // Each listener ignores the box's new checked state and writes the negation of the value
        // read at bind time. For example, rewardRemoved false sets REWARD removal to true, and the
        // re-run reads the SDK again.
        cb_reward.setOnCheckedChangeListener { _, _ ->
            WCommercialSDK.setRemoveAd(AdBanType.REWARD, !rewardRemoved)
            bindRemoveAdCheckBoxes(view)
        }
        cb_inter.setOnCheckedChangeListener { _, _ ->
            WCommercialSDK.setRemoveAd(AdBanType.INSERT, !interRemoved)
            bindRemoveAdCheckBoxes(view)
        }
        cb_banner.setOnCheckedChangeListener { _, _ ->
            WCommercialSDK.setRemoveAd(AdBanType.BANNER, !bannerRemoved)
            bindRemoveAdCheckBoxes(view)
        }
        cb_native.setOnCheckedChangeListener { _, _ ->
            WCommercialSDK.setRemoveAd(AdBanType.NATIVE, !nativeRemoved)
            bindRemoveAdCheckBoxes(view)
        }
    }

    /**
     * Refreshes the labels and re-installs every click listener. setOnClickListener replaces the
     * previous listener, so repeated calls from a refresh do not stack handlers.
     */
    internal fun updateAdInfo(view: View) {
        // 若 Fragment 已 detach，context 可能是 null
        context ?: return

        // 显示基本信息
        view.findViewById<TextView>(R.id.tv_ad_sdk).text = StringDecoder.decode("", "")
        // Shows the enum constant's name, not a formatted message.
        view.findViewById<TextView>(R.id.tv_ad_sdk_statu).text = BannerAdController.initState.name

        view.findViewById<TextView>(R.id.tv_ad_debug).text = StringDecoder.decode("", "")
        // The same id is read as a TextView above and as a Button here. Both lookups return the
        // same element, and the Button cast requires the layout to declare a Button.
        view.findViewById<Button>(R.id.tv_ad_debug).setOnClickListener { v ->
            showMediationDebugger(v)
        }

        // Each entry maps a key to a list of slots, and the key chooses which row of labels to
        // fill. A key matching no branch is skipped, and labels not written keep their earlier
        // text.
        for ((k, v) in AdCache.pending) {
            // The branches are compared top to bottom, and only the first one whose decoded key
            // equals k runs.
            when (k) {
                StringDecoder.decode("", "") -> {
                    // Only indexes 0 and 1 have labels. A third or later slot is not displayed,
                    // and a one-slot list leaves the second row unchanged.
                    for ((index, value) in v.withIndex()) {
                        val slot = value
                        val config = slot.config
                        // Null when the slot holds no ad; StringBuilder.append then writes the
                        // text null.
                        val retryDelay = slot.ad?.loadRevenue
                        val placement = slot.adNetwork

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos1).text = config.adPosition
                                // A ready slot shows the network pair, a decoded separator, the
                                // loadRevenue value and ')'. Otherwise the label is a decoded
                                // prefix followed by slot.label and ')'; for example, label L
                                // gives the prefix then "L)".
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos1_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                            // Second slot of this list, with the same text rules as index 0.
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos2).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos2_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                        }
                    }
                }
                // Same rules as the branch above, writing the inter labels.
                StringDecoder.decode("", "") -> {
                    for ((index, value) in v.withIndex()) {
                        val slot = value
                        val config = slot.config
                        val retryDelay = slot.ad?.loadRevenue
                        val placement = slot.adNetwork

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos1).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos1_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos2).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos2_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                        }
                    }
                }
                // Same rules again, writing the native labels.
                StringDecoder.decode("", "") -> {
                    for ((index, value) in v.withIndex()) {
                        val slot = value
                        val config = slot.config
                        val retryDelay = slot.ad?.loadRevenue
                        val placement = slot.adNetwork

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_native_pos1).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_native_pos1_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_native_pos2).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_native_pos2_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                        }
                    }
                }
                // Same rules again, writing the banner labels.
                StringDecoder.decode("", "") -> {
                    for ((index, value) in v.withIndex()) {
                        val slot = value
                        val config = slot.config
                        val retryDelay = slot.ad?.loadRevenue
                        val placement = slot.adNetwork

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos1).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos1_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos2).text = config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos2_desc).text = if (slot.isReady()) {
                                    TextAppender.appendPair("", "", StringBuilder(), placement).append(StringDecoder.decode("", ""))
                                        .append(retryDelay).append(')').toString()
                                } else {
                                    "${StringDecoder.decode("", "")}${slot.label})"
                                }
                            }
                        }
                    }
                }
            }
        }

        // 激励广告
        view.findViewById<Button>(R.id.tv_rv_show).setOnClickListener { v ->
            showRewardAd(v)
        }

        // 插屏广告
        view.findViewById<Button>(R.id.tv_inter_show).setOnClickListener { v ->
            showInterAd(v)
        }

        // banner广告
        view.findViewById<Button>(R.id.tv_ad_banner_show).setOnClickListener { v ->
            showBannerAd(v)
        }

        // The show and hide buttons each make one SDK call and keep no state in the fragment.
        view.findViewById<Button>(R.id.tv_ad_banner_remove).setOnClickListener { v ->
            hideBannerAd(v)
        }

        // native广告
        view.findViewById<Button>(R.id.tv_ad_native_show).setOnClickListener { v ->
            showNative(v)
        }

        view.findViewById<Button>(R.id.tv_ad_native_remove).setOnClickListener { v ->
            hideNative(v)
        }

    }

    private fun bindLevelWinButton(view: View) {
        // The level field is read when the button is tapped, not when it is bound, so later edits
        // are picked up.
        view.findViewById<Button>(R.id.tv_lv_win).setOnClickListener {
            applyLevelWin(view, it)
        }
    }

    // 读取输入的关卡ID并通知 SDK
    private fun applyLevelWin(view: View, it: View) {
        val etLevelId = view.findViewById<EditText>(R.id.et_level_id)
        val levelId = etLevelId.text.trim().toString()
        // Blank, non-numeric or out-of-Int-range input returns without calling the SDK. For
        // example, " 12 " trims to 12 and is sent, while "abc" or "3000000000" sends nothing.
        val level = levelId.toIntOrNull() ?: return
        WCommercialSDK.setLevelWin(level)
    }

    // 显示混合器调试框
    private fun showMediationDebugger(v: View) {
        WCommercialSDK.showISMediationDebugger()
    }

    private fun showRewardAd(v: View) {
        WCommercialSDK.showRewardAd()
    }

    private fun showInterAd(v: View) {
        WCommercialSDK.showInterAd()
    }

    private fun showBannerAd(v: View) {
        WCommercialSDK.showBannerAd(0, false)
    }

    private fun hideBannerAd(v: View) {
        WCommercialSDK.hideBannerAd()
    }

    private fun showNative(v: View) {
        WCommercialSDK.showNative(0,0,0)
    }

    private fun hideNative(v: View) {
        WCommercialSDK.hideNative()
    }

}
