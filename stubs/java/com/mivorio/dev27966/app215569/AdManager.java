/*
 * Both methods do nothing, whatever they are given.
 */
package com.mivorio.dev27966.app215569;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call (no ad SDK is part of this app): it shows no ads,
 * so a screen's ad container stays empty. The container may be null (a layout without one).
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
