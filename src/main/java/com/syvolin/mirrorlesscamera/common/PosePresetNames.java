/*
 * Holds a fixed lookup from seven-digit pose preset id strings to their display names, filled once
 * in an instance initializer block of an anonymous HashMap.
 */
package com.syvolin.mirrorlesscamera.common;

import java.util.HashMap;

public class PosePresetNames {
    /**
     * Any id outside these nine gives null from get.
     */
    public final static HashMap<String,String> posePresetNames = new HashMap<String,String>(){
        {
            put("0000010","LayMeDown");
            put("0000011","SlenderPose");
            put("0000012","Sophisticated");
            put("0000013","ElegantStance");
            put("0000014","BeautifulStance");
            put("0000015","FeelsLikeHome");
            put("0000016","DazzlingEyes");
            put("0000017","GracefulGlance");
            put("0000018","DepthAndConfidence");

        }
    };
}
