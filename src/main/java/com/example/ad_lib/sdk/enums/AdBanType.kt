/*
 * Ad types for the remove-ads switch. In AdJobsTest, ALL marks every type removed, yet a single
 * type can still be re-enabled while ALL is on.
 */
package com.example.ad_lib.sdk.enums

import strings.StringDecoder

/**
 * 去广告开关的广告类型：[adType] 拼在偏好设置的键后，[adTypeName] 用于日志
 */
enum class AdBanType(val adType: Int, val adTypeName: String) {
    ALL(0, StringDecoder.decode("", "")),
    REWARD(1, StringDecoder.decode("", "")),
    INSERT(2, StringDecoder.decode("", "")),
    NATIVE(3, StringDecoder.decode("", "")),
    BANNER(4, StringDecoder.decode("", ""))
}
