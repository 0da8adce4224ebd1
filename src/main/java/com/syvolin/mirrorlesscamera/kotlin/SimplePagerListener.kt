/*
 * Leaves the scroll callbacks empty so that subclasses need only implement onPageSelected.
 */
package com.syvolin.mirrorlesscamera.kotlin

import android.support.v4.view.ViewPager

abstract class SimplePagerListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
