/*
 * Serves a fixed list of fragments to a view pager, where position n returns the nth list entry
 * and the page count is the list size.
 */
package com.syvolin.mirrorlesscamera.kotlin

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.syvolin.mirrorlesscamera.fragment.BaseFragment

internal class HomeFragmentAdapter(private val fragments: List<BaseFragment>,
                                   fm: FragmentManager?) : FragmentPagerAdapter(fm) {

  override fun getItem(position: Int): Fragment =
    fragments[position]

  override fun getCount(): Int =
      fragments.size
}
