// Stand-in for the Unity Ads view extension (com.unity3d.ads.core.extensions), which no registry here serves.
// Written from its callers in this project (ads/levelplay/LevelPlayBannerAd.kt, NativeAdController.kt), not from the maker's code.
package com.unity3d.ads.core.extensions

import android.view.View
import android.view.ViewGroup

/** Removes this view from its parent view group, if it has one. */
fun View?.removeViewFromParent() {
    (this?.parent as? ViewGroup)?.removeView(this)
}
