/*
 * Lists the events an adapter reports to its caller: a fill or failure, then show, click, video
 * progress and close, plus a bid price. Each method takes the adapter itself first, so one
 * callback can serve several adapters.
 */
package callback;

import com.jh.adapters.InterstitialAdapterBase;

/**
 * What an adapter tells its caller (the mediation core); each call names the adapter.
 */
public interface AdCallback {

    void onReceiveAdSuccess(InterstitialAdapterBase adapter, double price);

    void onReceiveAdFailed(InterstitialAdapterBase adapter, String msg);

    void onShowAd(InterstitialAdapterBase adapter);

    void onShowAdError(InterstitialAdapterBase adapter, int code, String msg);

    void onClickAd(InterstitialAdapterBase adapter);

    void onCloseAd(InterstitialAdapterBase adapter);

    void onVideoStarted(InterstitialAdapterBase adapter);

    void onVideoCompleted(InterstitialAdapterBase adapter);

    void onVideoRewarded(InterstitialAdapterBase adapter, String reward);

    void onCloseVideoAd(InterstitialAdapterBase adapter);

    /**
     * InterstitialAdapterBase.notifyBidPrice stores the price as the adapter's ad price before
     * calling this.
     */
    void onBidPrice(InterstitialAdapterBase adapter, double price);
}
