/*
 * Pairs a text size with a text alpha value, both set at construction.
 */
package com.syvolin.mirrorlesscamera.bean;

public class ShootCountBean {

    public float textSize;
    public float textAlpha;

    public ShootCountBean(float textSize, float textAlpha) {
        this.textSize = textSize;
        this.textAlpha = textAlpha;
    }
}
