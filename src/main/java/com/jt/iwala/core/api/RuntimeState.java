/*
 * Holds public, non-final static level thresholds that the live screens read; because they are not
 * final, any code can change them while the app runs.
 */
package com.jt.iwala.core.api;

/**
 * Level thresholds the live screens check: the lowest level that may start a picture live
 * (ReleaseActivity) and the middle band of the enter-room banner (GiftComboAnimator: below
 * midLevelMin no banner art, midLevelMin..midLevelMax the 10-19 art, above it the high art).
 */
public class RuntimeState {

    public static int pictureLiveMinLevel = 3;
    public static int midLevelMin = 10;
    public static int midLevelMax = 19;
}
