/*
 * Hosts two pages in a view pager and reports the page type being shown through an RxJava
 * observable. onCreate builds the adapter with the Discover page first and the master-learn page
 * second, so a page index equals the ordinal of Type. onCreateView picks the start index from the
 * emulator check, then saved state, else 0. onResume applies that index to the pager and emits the
 * matching type, and each page selection after that updates the index and emits again. The index
 * is saved under positionKey when the fragment is recreated.
 */
package com.syvolin.mirrorlesscamera.kotlin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvolin.mirrorlesscamera.common.AppEnvironment
import com.syvolin.mirrorlesscamera.fragment.BaseFragment
import com.syvolin.mirrorlesscamera.fragment.DiscoverFragment
import com.syvolin.mirrorlesscamera.fragment.MasterLearnFragment
import com.syvolin.mirrorlesscamera.widget.HackyViewPager

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import org.jetbrains.anko.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent

class HomeFragment: BaseFragment() {
  enum class Type {
    Discover,
    MasterGuide
  }

  private val positionKey = "viewpager_pos"
  private lateinit var fragmentPager: HackyViewPager
  private lateinit var fragmentAdapter: HomeFragmentAdapter
  /**
   * Set only when observable is subscribed; each new subscription replaces it, so only the latest
   * subscriber receives types, and nothing is emitted before any subscription.
   */
  private var typeEmitter: ObservableEmitter<Type>? = null

  val observable: Observable<Type> = Observable.create(ObservableOnSubscribe<Type> {
    typeEmitter = it
  })

  private var currentPosition = 0

  override fun onCreate(paramBundle: Bundle?) {
    super.onCreate(paramBundle)
    val items = listOf<BaseFragment>(DiscoverFragment(), MasterLearnFragment())
    fragmentAdapter = HomeFragmentAdapter(items, childFragmentManager)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      paramBundle: Bundle?): View? {
    val result = context?.UI {
      frameLayout {
        fragmentPager = HackyViewPager(this.context).apply {
          id = View.generateViewId()
          adapter = fragmentAdapter
          addOnPageChangeListener(object : SimplePagerListener() {
            override fun onPageSelected(position: Int) {
              currentPosition = position
              dispatchType(Type.values()[position])
            }
          })

          // This only records the start page, and onResume moves the pager there; getInt returns 0
          // when the key is absent.
          currentPosition = when {
            AppEnvironment.isEmulator() -> 1
            paramBundle != null -> paramBundle.getInt(positionKey)
            else -> 0
          }

          layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        }
        addView(fragmentPager)
      }
    }
    return result!!.view
  }

  override fun onResume() {
    super.onResume()
    // Under the emulator the second page is forced and the lock is turned on.
    currentPosition = if (AppEnvironment.isEmulator()) 1 else currentPosition
    fragmentPager.setCurrentItem(currentPosition, true)
    fragmentPager.setLocked(AppEnvironment.isEmulator())
    dispatchType(Type.values()[currentPosition])
  }

  // Pushes the selected page type to subscribers of observable.
  private fun dispatchType(type: Type) {
    typeEmitter?.onNext(type)
  }

  /**
   * When the page changes, the listener updates currentPosition and emits the type.
   */
  fun selectType(type: Type) {
    fragmentPager.setCurrentItem(type.ordinal, true)
  }

  override fun handleBackPressed(): Boolean =
    false

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(positionKey, currentPosition)
  }
}
