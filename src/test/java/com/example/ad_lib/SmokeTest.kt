package com.example.ad_lib

import org.robolectric.RuntimeEnvironment
import com.example.ad_lib.sdk.WCommercialSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun sdkVersionNameComesFromResources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.wonder_os_google_version), WCommercialSDK.getSDKVersionName(app))
    }
}
