/*
 * Gives start-up code one call, run(), that starts AppForegroundTracker.
 */
package ad.loader

/**
 * 初始化时启动的后台任务：其他地方都不启动的前后台切换监听（[AppForegroundTracker]）
 */
object StartupTasks {
    fun run() {
        AppForegroundTracker.init()
    }
}
