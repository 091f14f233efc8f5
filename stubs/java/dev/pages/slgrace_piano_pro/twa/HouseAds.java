/*
 * Stand-in for the rewarded-advert service, which is an outside service and is not rebuilt here.
 * It never shows an advert: showRewarded answers false and calls neither callback, so the caller
 * gives its own thank-you.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.app.Activity;

public final class HouseAds {
    private HouseAds() {}

    /** The advert's outcome, reported only when an advert was shown. */
    public interface RewardCallback { void onReward(); void onClosed(); }

    /** Returns whether an advert was shown; this stand-in has none to show. */
    public static boolean showRewarded(Activity activity, RewardCallback callback) { return false; }
}
