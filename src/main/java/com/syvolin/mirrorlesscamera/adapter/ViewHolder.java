/*
 * Wraps one inflated list-item layout and caches its child views by id, so each id normally goes
 * through findViewById only once. The static get method reuses the holder stored in a recycled
 * view's tag only when that tag was recorded for the same position; otherwise it inflates a fresh
 * layout. Each setter resolves its view through the cache and returns the holder, so calls can be
 * chained.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    /**
     * Maps view id to child view; an id that findViewById cannot find is stored as null and is
     * looked up again on the next request.
     */
    private final SparseArray<View> mViews;
    private View mConvertView;
    private Context ctx;

    /**
     * Pairs a holder with the position it was created for; the constructor stores it as the root
     * view's tag.
     */
    class MyTag {
        private ViewHolder vh;
        private int position;

        public ViewHolder getVh() {
            return vh;
        }

        public void setVh(ViewHolder vh) {
            this.vh = vh;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public MyTag(ViewHolder vh, int position) {
            super();
            this.vh = vh;
            this.position = position;
        }
    }

    /**
     * Example: a convertView tagged for position 3 that is requested for position 5 gets a newly
     * inflated layout, so recycled views are reused only for the position they were built for.
     */
    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, @LayoutRes int resLayoutId, int position) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, resLayoutId, position);
        } else {
            // the tag is stored with setTag(Object), so read it back without a key
            Object tag = convertView.getTag();
            // A tag of any other type counts as absent and leads to a new inflate.
            MyTag myTag = tag instanceof MyTag ? (MyTag) tag : null;
            if (myTag == null || myTag.getPosition() != position) {
                holder = new ViewHolder(context, parent, resLayoutId, position);
            } else {
                holder = myTag.getVh();
            }
        }
        return holder;
    }

    public ViewHolder(Context context, ViewGroup parent, int resLayoutId,
                      int position) {
        this.mViews = new SparseArray<View>();

        // attachToRoot is false, so the parent's layout params apply but the view is not added to
        // the parent; the caller returns it through getConvertView.
        mConvertView = LayoutInflater.from(context).inflate(resLayoutId,
                parent, false);
        // This tag is what get later reads to decide on reuse.
        mConvertView.setTag(new MyTag(this, position));
        ctx = context;
    }


    public View getConvertView() {
        return mConvertView;
    }


    /**
     * The cast is unchecked, so a T that does not match the real view type fails with
     * ClassCastException where the result is assigned.
     */
    public <T extends View> T getView(int viewId) {
        return retrieveView(viewId);
    }

    private <T extends View> T retrieveView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }


    /**
     * This and the other visibility and enable setters throw NullPointerException when the id is
     * not in the layout.
     */
    public ViewHolder setEnable(int viewId) {
        View view = retrieveView(viewId);
        view.setEnabled(true);
        return this;
    }

    public ViewHolder setDisable(int viewId) {
        View view = retrieveView(viewId);
        view.setEnabled(false);
        return this;
    }

    public ViewHolder setHideGone(int viewId) {

        View view = retrieveView(viewId);
        view.setVisibility(View.GONE);
        return this;
    }

    public ViewHolder setHideInvisible(int viewId) {
        View view = retrieveView(viewId);
        view.setVisibility(View.INVISIBLE);
        return this;
    }


    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = retrieveView(viewId);
        view.setImageBitmap(bm);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ImageView view = retrieveView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId,
                                         View.OnClickListener listener) {
        View view = retrieveView(viewId);
        // Unlike the other setters, this one skips a missing view or a null listener without
        // error.
        if (view != null && listener != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    public ViewHolder setText(int viewId, @StringRes int text) {
        // Resolves the string resource through the context given to the constructor.
        return setText(viewId, ctx.getString(text));
    }

    public ViewHolder setText(int viewId, Spanned textString) {
        TextView tv = getView(viewId);
        tv.setText(textString);
        return this;
    }

    public ViewHolder setText(int viewId, String textString) {
        TextView tv = getView(viewId);
        tv.setText(textString);
        return this;
    }

    public ViewHolder setBtnText(int viewId, String textString) {
        Button btn = getView(viewId);
        btn.setText(textString);
        return this;
    }

    public ViewHolder setText(int viewId, String textString, Object itemTag) {
        TextView tv = getView(viewId);

        // Writes only when the TextView's tag is the very same object as itemTag; a null tag or a
        // tag replaced by another item's tag leaves the text unchanged.
        if (tv.getTag() != null && tv.getTag() == itemTag) {
            tv.setText(textString);
        }
        return this;
    }

    public ViewHolder setCheckbox(int viewId, boolean isCheck) {
        CheckBox cb = getView(viewId);
        cb.setChecked(isCheck);
        return this;
    }


    public ViewHolder setTextColor(int viewId, int color) {
        TextView tv = getView(viewId);
        tv.setTextColor(color);
        return this;
    }


    /**
     * Reverses setHideGone and setHideInvisible.
     */
    public ViewHolder setVisible(int viewId) {
        View view = retrieveView(viewId);
        view.setVisibility(View.VISIBLE);
        return this;
    }
}
