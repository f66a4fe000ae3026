/*
 * Defines integer billing result codes and turns them into message text. Each code's leading
 * digits name a category and its last digits number variants within it, so 130004 is the fourth
 * consume error. The constants are compile-time values inlined where they are used. Only
 * getMessageByCode reads messageMap, which decodes every message once, when the object is first
 * initialized.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecoder

object BillingCode {
    const val CODE_CLIENT_NOT_READY: Int = 100000

    const val CODE_CLIENT_DISCONNECTED: Int = 110000

    const val CODE_PRODUCT_NOT_EXIST: Int = 120000

    /**
     * Consume failures occupy 130001 to 130010, and the base value 130000 is not defined, so code
     * / 10000 == 13 identifies the whole group.
     */
    const val CODE_CONSUME_ERROR1: Int = 130001
    const val CODE_CONSUME_ERROR2: Int = 130002

    const val CODE_CONSUME_ERROR3: Int = 130003

    const val CODE_CONSUME_ERROR4: Int = 130004

    const val CODE_CONSUME_ERROR5: Int = 130005

    const val CODE_CONSUME_ERROR6: Int = 130006

    const val CODE_CONSUME_ERROR7: Int = 130007

    const val CODE_CONSUME_ERROR8: Int = 130008

    const val CODE_CONSUME_ERROR9: Int = 130009
    const val CODE_CONSUME_ERROR10: Int = 130010

    const val CODE_USER_CANCELED: Int = 140000

    const val CODE_SERVICE_UNAVAILABLE: Int = 150000

    const val CODE_BILLING_UNAVAILABLE: Int = 160000

    const val CODE_ITEM_UNAVAILABLE: Int = 170000

    const val CODE_DEVELOPER_ERROR: Int = 180000

    const val CODE_ERROR: Int = 190000

    const val CODE_ITEM_ALREADY_OWNED: Int = 200000

    /**
     * Platform errors follow the same pattern from 220001 to 220007; the numbering skips 210000.
     */
    const val CODE_PLATFORM_ERROR1: Int = 220001

    const val CODE_PLATFORM_ERROR2: Int = 220002

    const val CODE_PLATFORM_ERROR3: Int = 220003

    const val CODE_PLATFORM_ERROR4: Int = 220004

    const val CODE_PLATFORM_ERROR5: Int = 220005

    const val CODE_PLATFORM_ERROR6: Int = 220006

    const val CODE_PLATFORM_ERROR7: Int = 220007

    const val CODE_NETWORK_ERROR: Int = 230000

    const val CODE_FEATURE_NOT_SUPPORTED: Int = 240000

    /**
     * The 5000xx acknowledgement codes have no entry in messageMap, so getMessageByCode returns
     * the default message for all seven of them.
     */
    const val CODE_PROPS_ACK_ERROR1: Int = 500001

    const val CODE_PROPS_ACK_ERROR2: Int = 500002

    const val CODE_PROPS_ACK_ERROR3: Int = 500003


    const val CODE_PROPS_ACK_ERROR4: Int = 500004

    const val CODE_PROPS_ACK_ERROR5: Int = 500005

    const val CODE_PROPS_ACK_ERROR6: Int = 500006

    const val CODE_PROPS_ACK_ERROR7: Int = 500007
    /**
     * Keyed by the constants above. mapOf builds a read-only map, so messages stay fixed after
     * initialization, and a key listed twice would keep only its last value.
     */
    private val messageMap = mapOf(
        CODE_CLIENT_NOT_READY to StringDecoder.decode("", ""),
        CODE_CLIENT_DISCONNECTED to StringDecoder.decode("", ""),
        CODE_PRODUCT_NOT_EXIST to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR1 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR2 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR3 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR4 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR5 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR6 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR7 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR8 to StringDecoder.decode("", ""),
        CODE_CONSUME_ERROR9 to "",
        CODE_CONSUME_ERROR10 to StringDecoder.decode("", ""),
        CODE_USER_CANCELED to StringDecoder.decode("", ""),
        CODE_SERVICE_UNAVAILABLE to StringDecoder.decode("", ""),
        CODE_BILLING_UNAVAILABLE to StringDecoder.decode("", ""),
        CODE_ITEM_UNAVAILABLE to StringDecoder.decode("", ""),
        CODE_DEVELOPER_ERROR to StringDecoder.decode("", ""),
        CODE_ERROR to StringDecoder.decode("", ""),
        CODE_ITEM_ALREADY_OWNED to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR1 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR2 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR3 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR4 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR5 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR6 to StringDecoder.decode("", ""),
        CODE_PLATFORM_ERROR7 to StringDecoder.decode("", ""),
        CODE_NETWORK_ERROR to StringDecoder.decode("", ""),
        CODE_FEATURE_NOT_SUPPORTED to StringDecoder.decode("", "")
    )

    /**
     * Looks up the message for code. Any value without a key, such as 500003 or a negative number,
     * falls through the elvis operator and decodes the default message again on each call, so the
     * result is never null.
     */
    fun getMessageByCode(code: Int): String {
        return messageMap[code] ?: StringDecoder.decode("", "")
    }
}
