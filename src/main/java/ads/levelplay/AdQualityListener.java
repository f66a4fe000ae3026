/*
 * Receives initialization callbacks from the ad quality SDK; success logs a debug message under
 * the shared logger's tag, while a failure is ignored.
 */
package ads.levelplay;

import strings.StringDecoder;

import analytics.Logger;

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;

public final class AdQualityListener implements ISAdQualityInitListener {

    @Override
    public void adQualitySdkInitSuccess() {
        Logger.INSTANCE.debug(Logger.INSTANCE.getLogTag(), StringDecoder.decode("", ""));
    }

    @Override
    public void adQualitySdkInitFailed(ISAdQualityInitError iSdkInitError, String s) {

    }
}
