/*
 * Declares three ad event callbacks: a boolean result, success, and an error code.
 */
package ads.session;

import com.example.ad_lib.sdk.enums.AdErrorCode;

/** Callbacks for ad events. */
public interface AdCallback {

    void onResult(boolean adResult);

    void onSuccess();

    void onError(AdErrorCode errorCode);
}
