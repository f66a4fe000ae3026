package app.network

import java.io.IOException
import strings.StringDecoder

// Lambda: 错误报告
internal suspend fun reportError(e: IOException) = suspend { ApiClient.notifyOnMain(-1, StringDecoder.decode("", "") + e.message) }()
