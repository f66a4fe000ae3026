package ads.levelplay

import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Lifecycle 注册工具类
 * 将 NativeAdController 注册到 ProcessLifecycleOwner
 *
 * @param observer 要注册的原生广告控制器
 */
internal class LifecycleRegistrar(private val observer: NativeAdController) {

    /**
     * 注册生命周期观察者
     */
    fun register() {
        // ProcessLifecycleOwner.get() 获取进程级别的生命周期
        // lifecycle.addObserver(observer) 把observer注册到全局生命周期
        ProcessLifecycleOwner.Companion.get().lifecycle.addObserver(observer)
    }
}
