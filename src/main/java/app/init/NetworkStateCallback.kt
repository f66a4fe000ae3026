/*
 * Keeps NetworkStateMonitor.networkAvailable in step with connectivity callbacks and restarts
 * dependent work when the network comes back. onAvailable acts only while the stored state is
 * false. It resets the request failure counter, resends the config request and loads the ad
 * network if needed. It then either retries login or flushes events, depending on a stored value.
 * onLost rechecks the system's active network before posting, so losing one of several networks
 * keeps the state online.
 */
package app.init

import strings.StringDecoder
import android.net.ConnectivityManager
import android.net.Network
import ads.levelplay.LevelPlayNetwork
import ad.loader.AdManager
import ad.report.EventReporter
import analytics.KvStore
import analytics.Logger
import app.network.RequestUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // 网络可用时开启（覆盖 WiFi / 4G 切换场景）

        if (!NetworkStateMonitor.networkAvailable.value!!) {
            // The value is read with !!, so the LiveData must already hold a value before the
            // first callback arrives.
            NetworkStateMonitor.networkAvailable.postValue(true) // 同步最新状态

            val networkMessage =
                StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, networkMessage)

            RequestUtils.failedAttempts = 0.0
            RequestUtils.sendConfigRequest()
            // 若广告模块未初始化，自动加载
            if (!LevelPlayNetwork.initialized) {
                // Loading needs both a live activity and a non-blank app key; if either is
                // missing, the ad network stays uninitialised until a later recovery.
                AdManager.currentActivityRef.get()?.let { activity ->
                    LevelPlayNetwork.appKey?.takeIf { it.isNotBlank() }?.let {
                        LevelPlayNetwork.load(activity, it)
                    }
                }
            }

            // 检查本地存储的值是否为空
            val savedValue =
                KvStore.getString(StringDecoder.decode("", ""))
            // A blank stored value triggers a login retry on the main dispatcher; otherwise queued
            // events are flushed instead.
            if (savedValue.isBlank()) {
                // 网络恢复时尝试登录
                CoroutineScope(Dispatchers.Main).launch {
                    LoginRetryTask().run()
                }
            } else {
                // 上报事件
                EventReporter.flushEvents()
            }


        }
    }

    override fun onLost(network: Network) {
        // 网络断开时关闭（纯 WiFi 断开也生效）
        val cm = NetworkStateMonitor.connectivityManager
        // 额外检查：确认全局是否还有其他可用网络
        val connected =
            (AdManager.application.getSystemService(StringDecoder.decode("", "")) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true
        // Both isConnected and isAvailable of the active network must be true for the state to
        // stay online after this loss.
        if (connected &&
            (AdManager.application.getSystemService(StringDecoder.decode("", "")) as ConnectivityManager)
                .activeNetworkInfo?.isAvailable == true
        ) {
            // 虽然当前网络丢失，但系统仍有其他网络（如蜂窝/WiFi）
            val networkMessage =
                StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, networkMessage)

            NetworkStateMonitor.networkAvailable.postValue(true) // 同步最新状态
        } else {
            val networkMessage =
                StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, networkMessage)

            NetworkStateMonitor.networkAvailable.postValue(false)
        }
    }
}
