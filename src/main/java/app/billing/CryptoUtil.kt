/*
 * Provides two string transforms. The first encrypts with a key, IV, transformation and algorithm
 * read once when the object starts and returns Base64 without line wraps. The second returns a
 * message digest as lowercase hex.
 */
package app.billing

import strings.StringDecoder
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {
    private val secretKey = StringDecoder.decode("", "")
    private val iv = StringDecoder.decode("", "")
    private val cipherTransformation = StringDecoder.decode("", "")
    private val cipherAlgorithm = StringDecoder.decode("", "")
    // 加密后返回 Base64（NO_WRAP）字符串
    fun encrypt(value: String): String {
        val cipher: Cipher = Cipher.getInstance(cipherTransformation)
        val key = SecretKeySpec(secretKey.toByteArray(), cipherAlgorithm)
        val ivSpec = IvParameterSpec(iv.toByteArray())
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        val cipherByte = cipher.doFinal(value.toByteArray())
        return Base64.encodeToString(cipherByte, Base64.NO_WRAP)
    }
    // 计算摘要并转为十六进制字符串
    fun hashHex(value: String): String {
        val buffer = StringBuffer()
        val messageDigest = MessageDigest.getInstance(StringDecoder.decode("", ""))
        messageDigest.update(value.toByteArray())
        for (byte in messageDigest.digest()) {
            // Masking with 0xFF turns byte -1 into 255, which gives "ff" rather than "ffffffff". A
            // single digit such as "a" is padded to "0a", so each byte takes two characters.
            Integer.toHexString(0xFF and byte.toInt()).apply {
                if (this.length == 1) buffer.append('0')
                buffer.append(this)
            }
        }
        return buffer.toString()
    }
}
