/*
 * Keeps process-wide interstitial ad state in static fields: onCreate initializes the Mobile Ads
 * SDK and creates the one ad with its listener. isLoadingAd is set before each load and cleared
 * when it loads or fails, which prevents overlapping requests. Closing an ad notifies the listener
 * last passed to showInterstitialAd and preloads the next one. removedAds turns off both loading
 * and showing.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class App extends Application {
    private static InterstitialAd mInterstitialAd;
    private static boolean isLoadingAd;
    private static AppListener appListener;
    private static boolean removedAds;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
        isLoadingAd = false;
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id2));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                isLoadingAd = false;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (appListener != null) appListener.onAdClosed();
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                isLoadingAd = false;
            }
        });
    }

    public static void loadInterstitialAd() {
        if (removedAds) return;
        // Skips when the ad is not yet created, already loaded, or a request is in flight.
        if (mInterstitialAd == null || mInterstitialAd.isLoaded() || isLoadingAd) {
            return;
        }
        final AdRequest adRequest = new AdRequest.Builder().build();
        isLoadingAd = true;
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when an ad was shown; the listener is stored even when it returns false.
     */
    public static boolean showInterstitialAd(AppListener interstitialListener) {
        if (removedAds) return false;
        appListener = interstitialListener;
        // Relies on onCreate having created the ad.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        } else if (!isLoadingAd) {
            loadInterstitialAd();
            return false;
        } else {
            return false;
        }
    }

    public static void setRemovedAds(boolean removedAds) {
        App.removedAds = removedAds;
    }

    public static boolean getRemovedAds() {
        return removedAds;
    }

    public interface AppListener {
        void onAdClosed();
    }
}
