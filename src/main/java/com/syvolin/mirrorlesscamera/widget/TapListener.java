/*
 * Single-method callback for a tap that carries no arguments.
 */
package com.syvolin.mirrorlesscamera.widget;

public interface TapListener {

    void onClick();
}
