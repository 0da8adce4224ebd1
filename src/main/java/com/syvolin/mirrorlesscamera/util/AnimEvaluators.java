/*
 * TypeEvaluator implementations for property animations that interpolate each field of a
 * shooting-count text bean or a four-sided margin bean linearly between the start and end values.
 */
package com.syvolin.mirrorlesscamera.util;

import android.animation.TypeEvaluator;

import com.syvolin.mirrorlesscamera.bean.MarginBean;
import com.syvolin.mirrorlesscamera.bean.ShootCountBean;

public class AnimEvaluators {
	public static class ShootCountEvaluator implements TypeEvaluator {
		/**
		 * The raw TypeEvaluator signature takes Object, so passing anything other than
		 * ShootCountBean throws ClassCastException.
		 */
		public Object evaluate(float fraction, Object startValue, Object endValue) {
			return evaluateShootCount(fraction, (ShootCountBean)startValue, (ShootCountBean)endValue);
	    }

		public ShootCountBean evaluateShootCount(float fraction, ShootCountBean startValue,
				ShootCountBean endValue) {
			// Each field is start + (end - start) * fraction, e.g. size 20 to 40 at fraction 0.25
			// gives 25; a fraction outside 0..1 extrapolates past the ends.
			float textSize = startValue.textSize + (endValue.textSize - startValue.textSize) * fraction;
			float textAlpha = startValue.textAlpha + (endValue.textAlpha - startValue.textAlpha) 
					* fraction;
			return new ShootCountBean(textSize,textAlpha);
		}
	}

	public static class MarginEvaluator implements TypeEvaluator {
		public Object evaluate(float fraction, Object startValue, Object endValue) {
			return evaluateMargin(fraction, (MarginBean)startValue, (MarginBean)endValue);
	    }

		public MarginBean evaluateMargin(float fraction, MarginBean startValue,
				MarginBean endValue) {
			// All four sides use the same linear formula, each one independently.
			float leftMargin = startValue.getLeftMargin() + (endValue.getLeftMargin() - startValue.getLeftMargin()) * fraction;
			float topMargin = startValue.getTopMargin() + (endValue.getTopMargin() - startValue.getTopMargin()) 
					* fraction;
			float rightMargin = startValue.getRightMargin() + (endValue.getRightMargin() - startValue.getRightMargin()) 
					* fraction;
			float bottomMargin = startValue.getBottomMargin() + (endValue.getBottomMargin() - startValue.getBottomMargin()) 
					* fraction;
			return new MarginBean(leftMargin,topMargin,rightMargin,bottomMargin);
		}
	}

}
