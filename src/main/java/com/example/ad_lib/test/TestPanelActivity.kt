/*
 * Hosts three test pages in a ViewPager2 built in code. While alive, it registers itself as
 * AdManager's spare activity so the purchase and ad flows it starts have an activity to use.
 */
package com.example.ad_lib.test

import ad.loader.AdManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import app.pager.FragmentListAdapter
import java.lang.ref.SoftReference

/**
 * The SDK test panel, opened by AdManager.openTestPanel: app and SDK info, ads and purchases on three pages.
 */
class TestPanelActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The panel hosts the purchase flows started from FragmentThree and the ads shown from FragmentTwo
        AdManager.spareActivityRef = SoftReference(this)
        val viewPager = ViewPager2(this)
        // The fragment adapter needs the pager to have a view id, and generateViewId supplies a
        // unique one.
        viewPager.id = View.generateViewId()
        viewPager.adapter = FragmentListAdapter(this, listOf(FragmentOne(), FragmentTwo(), FragmentThree()))
        setContentView(viewPager)
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer panel that took its
        // place isn't wiped.
        if (AdManager.spareActivityRef.get() === this) {
            AdManager.spareActivityRef = SoftReference(null)
        }
        super.onDestroy()
    }
}
