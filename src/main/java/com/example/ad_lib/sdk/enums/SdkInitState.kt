/*
 * NONE and FAIL give distinct show errors, while INITIALIZING and SUCCESS give not-ready.
 */
package com.example.ad_lib.sdk.enums

/**
 * 广告聚合 SDK（LevelPlay）的初始化状态
 */
enum class SdkInitState {
    NONE,
    INITIALIZING,
    SUCCESS,
    FAIL
}
