package app.network

internal suspend fun notifyCallbackTask(errorMessage: String) {
    ApiClient.errorCallback?.invoke(true, errorMessage, 0, "")
}
