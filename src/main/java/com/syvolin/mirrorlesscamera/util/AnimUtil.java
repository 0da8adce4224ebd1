/*
 * Supplies a TypeEvaluator so a property animator can tween a MarginBean, moving all four margins
 * together from a start value to an end value.
 */
package com.syvolin.mirrorlesscamera.util;

import android.animation.TypeEvaluator;

import com.syvolin.mirrorlesscamera.bean.MarginBean;

/**
 * 自定义 Evaluator
 */
public class AnimUtil {

    public static class MarginEvaluator implements TypeEvaluator<MarginBean> {

        public MarginEvaluator() {
        }

        /**
         * Each margin is start + (end − start) × fraction, so a left margin going from 0 to 100 at
         * fraction 0.5 gives 50. Each call returns a new MarginBean.
         */
        @Override
        public MarginBean evaluate(float fraction, MarginBean startValue, MarginBean endValue) {
            float leftMargin = startValue.getLeftMargin() + ((endValue.getLeftMargin() - startValue.getLeftMargin()) * fraction);
            float topMargin = startValue.getTopMargin() + ((endValue.getTopMargin() - startValue.getTopMargin()) * fraction);
            float rightMargin = startValue.getRightMargin() + ((endValue.getRightMargin() - startValue.getRightMargin()) * fraction);
            float bottomMargin = startValue.getBottomMargin() + ((endValue.getBottomMargin() - startValue.getBottomMargin()) * fraction);
            return new MarginBean(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }
    
}
