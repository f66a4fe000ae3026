/*
 * Defines an error value that pairs an integer code with a changeable message, along with the
 * fixed codes for failed ad display and fill. The companion object builds one private
 * code-to-message map from StringDecoder results when it is first used. fromCode and create look a
 * code up in that map and return a new instance, and create lets a caller's message take the place
 * of the mapped one. A code that is not in the map still gives an instance, using the fallback
 * text.
 */
package com.example.ad_lib.sdk.enums

import strings.StringDecoder

/**
 * 广告展示错误码定义
 */
data class AdErrorCode(
    val code: Int,
    var message: String
) {
    /**
     * Replaces the generated data-class toString, so the output shows the message as it is at call
     * time.
     */
    override fun toString(): String {
        // The Int code is joined in by string concatenation, and a closing parenthesis character
        // ends the text.
        return StringDecoder.decode("", "") + code + StringDecoder.decode("", "") + message + ')'
    }

    companion object {
        /**
         * These display-failure codes run from 10_000001 to 10_000018, and every one of them is in
         * the default map. The underscore only separates digits, so this value is 10000001.
         */
        const val CODE_SHOW_FAILED_AD_FAIL = 10_000001
        const val CODE_SHOW_FAILED_FULL_AD_SHOWING = 10_000002
        const val CODE_SHOW_FAILED_AD_NOT_READY = 10_000003
        const val CODE_SHOW_FAILED_CONFIG_SWITCH_OFF = 10_000004
        const val CODE_SHOW_FAILED_CONFIG_LEVEL = 10_000005
        const val CODE_SHOW_FAILED_CONFIG_PLAY_TIME = 10_000006
        const val CODE_SHOW_FAILED_CONFIG_IMPRESSION_INTERVAL = 10_000007
        const val CODE_SHOW_FAILED_CONFIG_LEVEL_INTERVAL = 10_000008
        const val CODE_SHOW_FAILED_CONFIG_DAILY_LIMIT = 10_000009
        const val CODE_SHOW_FAILED_NO_CONFIG = 10_000010
        const val CODE_SHOW_FAILED_CONFIG_LAUNCH_TIMES = 10_000011
        const val CODE_SHOW_FAILED_REMOVE_AD = 10_000012
        const val CODE_SHOW_FAILED_SHORT_DEVICE = 10_000013
        const val CODE_SHOW_FAILED_CONFIG_TIMES_INTERVAL = 10_000014
        const val CODE_SHOW_FAILED_CONFIG_DAY_INTERVAL = 10_000015
        const val CODE_SHOW_FAILED_SDK_NOT_INIT = 10_000016
        const val CODE_SHOW_FAILED_AD_SDK_NOT_INIT = 10_000017
        const val CODE_SHOW_FAILED_AD_SDK_INIT_FAIL = 10_000018
        
        /**
         * This code starts with 20 rather than 10 but still has an entry in the default map.
         */
        const val CODE_SHOW_FAILED_VOLUME_NONE = 20_000001

        /**
         * This code starts with 30 and marks a fill failure rather than a display failure.
         */
        const val CODE_FILL_FAILED_ACTIVITY_NULL = 30_000001

        // 默认错误信息映射
        private val defaultErrorCodes = mapOf(
            CODE_SHOW_FAILED_AD_FAIL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_FULL_AD_SHOWING to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_AD_NOT_READY to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_SWITCH_OFF to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_LEVEL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_PLAY_TIME to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_IMPRESSION_INTERVAL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_LEVEL_INTERVAL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_DAILY_LIMIT to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_NO_CONFIG to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_LAUNCH_TIMES to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_VOLUME_NONE to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_REMOVE_AD to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_SHORT_DEVICE to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_TIMES_INTERVAL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_CONFIG_DAY_INTERVAL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_SDK_NOT_INIT to StringDecoder.decode("", ""),
            CODE_FILL_FAILED_ACTIVITY_NULL to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_AD_SDK_NOT_INIT to StringDecoder.decode("", ""),
            CODE_SHOW_FAILED_AD_SDK_INIT_FAIL to StringDecoder.decode("", "")
        )
        
        /**
         * 从错误码创建对象
         */
        fun fromCode(code: Int): AdErrorCode {
            // Any Int is accepted. A code with no map entry, such as 0, gets the fallback text and
            // does not throw.
            val defaultMessage = defaultErrorCodes[code] ?: StringDecoder.decode("", "")
            // Each call returns a fresh object, so setting message on it leaves the map unchanged.
            return AdErrorCode(code, defaultMessage)
        }
        
        /**
         * 创建错误码，未指定信息时使用默认信息
         */
        fun create(code: Int, customMessage: String? = null): AdErrorCode {
            val defaultMessage = defaultErrorCodes[code] ?: StringDecoder.decode("", "")
            // Any non-null customMessage, even a blank one, replaces the default.
            val message = customMessage ?: defaultMessage
            return AdErrorCode(code, message)
        }
    }
}
