/*
 * LoadTimeoutTimer moves LOADING to RETRYING when a load runs too long.
 */
package ads.session

/**
 * 广告加载状态（[AdCountdown.state]）
 */
enum class AdState {
    IDLE,
    LOADING,
    LOADED,
    READY,
    FAILED,
    RETRYING
}
