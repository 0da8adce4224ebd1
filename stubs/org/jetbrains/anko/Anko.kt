// Stands in for Anko (org.jetbrains.anko: anko-commons and anko-sdk layout DSL), which is not served.
// Only the members this app's Kotlin code calls, written from those calls: each builder makes a real
// android.widget view, runs its block on it, then adds it to the enclosing layout (or, for an
// Activity, sets it as the content view). `lparams` gives a view the LayoutParams type of the layout
// it was built in.
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

// ---- dimensions ----

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)

// ---- view properties (the write-only ones have no getter on the view to read back) ----

private fun writeOnly(name: String): Nothing =
    throw UnsupportedOperationException("$name can only be set")

/**
 * The getter returns the color of a plain ColorDrawable background, and 0 for any other background
 * or none; in Anko this property has no usable getter and reading it is a compile error.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

/**
 * In Anko, reading this property is a compile error. In this stub it compiles and throws
 * UnsupportedOperationException when run, as do the getters of padding, textResource, hintResource
 * and imageResource.
 */
var View.backgroundResource: Int
    get() = writeOnly("backgroundResource")
    set(value) = setBackgroundResource(value)

var View.padding: Int
    get() = writeOnly("padding")
    set(value) = setPadding(value, value, value, value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.textResource: Int
    get() = writeOnly("textResource")
    set(value) = setText(value)

var TextView.hintResource: Int
    get() = writeOnly("hintResource")
    set(value) = setHint(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

var ImageView.imageResource: Int
    get() = writeOnly("imageResource")
    set(value) = setImageResource(value)

// ---- RelativeLayout rules ----

private fun anchorId(view: View): Int {
    check(view.id != View.NO_ID) { "a RelativeLayout anchor view needs an id" }
    return view.id
}

fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentStart() = addRule(RelativeLayout.ALIGN_PARENT_START)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.leftOf(view: View) = addRule(RelativeLayout.LEFT_OF, anchorId(view))
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, anchorId(view))
fun RelativeLayout.LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, anchorId(view))
fun RelativeLayout.LayoutParams.sameTop(view: View) = addRule(RelativeLayout.ALIGN_TOP, anchorId(view))
fun RelativeLayout.LayoutParams.sameLeft(view: View) = addRule(RelativeLayout.ALIGN_LEFT, anchorId(view))

// ---- layouts whose children take `lparams` of that layout's kind ----

open class AnkoFrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class AnkoLinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class AnkoRelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

// ---- UI { } : builds a detached view tree; `view` is its root ----

class AnkoContext(val ctx: Context) : ViewManager {
    private var root: View? = null

    val view: View
        get() = root ?: throw IllegalStateException("UI { } built no view")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(root == null) { "UI { } takes a single root view" }
        if (params != null) view.layoutParams = params
        root = view
    }

    /**
     * Anko's AnkoContext throws UnsupportedOperationException from both updateViewLayout and
     * removeView. This stub instead sets the given params here, and removeView forgets the root
     * when the root is the view passed in.
     */
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (root === view) root = null
    }
}

fun Context.UI(init: AnkoContext.() -> Unit): AnkoContext = AnkoContext(this).apply(init)

fun Fragment.UI(init: AnkoContext.() -> Unit): AnkoContext = AnkoContext(activity).apply(init)

// ---- builders ----

internal val ViewManager.builderContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext -> ctx
        else -> throw IllegalArgumentException("cannot build views inside $this")
    }

/** Runs [init] on the new [view], then adds it here with the LayoutParams it has (or the default). */
internal fun <T : View> ViewManager.place(view: T, init: T.() -> Unit): T {
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, view.layoutParams)
    return view
}

fun Activity.frameLayout(init: AnkoFrameLayout.() -> Unit): AnkoFrameLayout {
    val layout = AnkoFrameLayout(this)
    layout.init()
    setContentView(layout)
    return layout
}

fun ViewManager.frameLayout(init: AnkoFrameLayout.() -> Unit): AnkoFrameLayout =
    place(AnkoFrameLayout(builderContext), init)

fun ViewManager.linearLayout(init: AnkoLinearLayout.() -> Unit): AnkoLinearLayout =
    place(AnkoLinearLayout(builderContext), init)

fun ViewManager.verticalLayout(init: AnkoLinearLayout.() -> Unit): AnkoLinearLayout =
    place(AnkoLinearLayout(builderContext).apply { orientation = LinearLayout.VERTICAL }, init)

fun ViewManager.relativeLayout(init: AnkoRelativeLayout.() -> Unit): AnkoRelativeLayout =
    place(AnkoRelativeLayout(builderContext), init)

fun ViewManager.view(init: View.() -> Unit): View = place(View(builderContext), init)

fun ViewManager.textView(init: TextView.() -> Unit): TextView = place(TextView(builderContext), init)

fun ViewManager.editText(init: EditText.() -> Unit): EditText = place(EditText(builderContext), init)

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = place(ImageView(builderContext), init)

fun ViewManager.webView(init: WebView.() -> Unit): WebView = place(WebView(builderContext), init)

fun ViewManager.horizontalProgressBar(init: ProgressBar.() -> Unit): ProgressBar =
    place(ProgressBar(builderContext, null, android.R.attr.progressBarStyleHorizontal), init)
