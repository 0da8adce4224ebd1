/*
 * Value holder for a view's left, top, right and bottom margins, set by the constructor and read
 * through getters; the fields are public, so code may also read or overwrite them directly.
 */
package com.syvolin.mirrorlesscamera.bean;

/**
 * The four margins of a view, in pixels, as animated by the margin evaluators.
 */
public class MarginBean {

    public float leftMargin;
    public float topMargin;
    public float rightMargin;
    public float bottomMargin;

    /**
     * Arguments go in left, top, right, bottom order.
     */
    public MarginBean(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    public float getLeftMargin() {
        return leftMargin;
    }

    public float getTopMargin() {
        return topMargin;
    }

    public float getRightMargin() {
        return rightMargin;
    }

    public float getBottomMargin() {
        return bottomMargin;
    }
}
