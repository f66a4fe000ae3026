package ad.loader

import kotlin.jvm.internal.Intrinsics
import strings.StringDecoder

object ArgumentChecks {
    // Null-checks two parameters; the second one's name is decoded from key and salt
    @JvmStatic
    fun checkArgs(value: String?, name: String, key: String, salt: String, other: String?) {
        Intrinsics.checkNotNullParameter(value, name)
        Intrinsics.checkNotNullParameter(other, StringDecoder.decode(key, salt))
    }
}
