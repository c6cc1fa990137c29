/*
 * The base of full-screen ad adapters. It runs one ad request at a time against a timer on the
 * main looper, and turns subclass events into AdCallback calls plus Firebase analytics events.
 * requestAd resets the per-request state, asks the subclass to start through startRequestAd, then
 * arms the timeout. A success or failure notice cancels the timer; a timer that fires first fails
 * the request, marks it timed out so later results are dropped, and calls requestC2STimeOut and
 * then requestTimeOut, which by default finishes the adapter. Every event is built by report, and
 * fill events pass through reportData, where two flags can suppress them.
 */
package com.jh.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.common.BaseActivityHelper;
import com.common.common.utils.CommonStringUtils;
import com.jh.utils.BiddingPidManager;
import com.jh.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;

/**
 * Base of the full-screen adapters. The caller starts a request with {@link #requestAd(long)},
 * shows with {@link #startShowAd()} and hears the results through its {@link AdCallback}.
 */
public abstract class InterstitialAdapterBase {

    public Context ctx;
    public AdzConfig adzConfig;
    public AdPlatConfig adPlatConfig;
    private final AdCallback adCallback;
    protected String creativeId;
    /** Set when the request timer fired; a result after that is not passed on. */
    protected volatile boolean isTimeOut = false;
    /** Whether this fill's data (request, show and click) is reported as the platform's own. */
    protected boolean canReportData = true;
    /** Whether this fill is reported as a bidding sub-platform's. */
    protected boolean canReportBidding = false;
    /**
     * True from requestAd until a result, finish or the timer ends the request. The timer does
     * nothing when this is false.
     */
    private volatile boolean requesting = false;
    /**
     * Epoch milliseconds at which this rota request went out. It is 0 until set, and while it is 0
     * the reported requestTime is 0.
     */
    private long startRotaRequestTime;
    /**
     * The last price passed to notifyRequestAdSuccess or notifyBidPrice. It is not reset by
     * requestAd, and the no-argument success call reuses it.
     */
    private double adPrice;
    /**
     * The second price and the other platform from the last receiveBidResult. requestAd clears
     * both.
     */
    private double losePrice;
    private String losePlat;
    /**
     * The handler is bound to the main looper, so the timeout always runs on the UI thread,
     * whichever thread called requestAd.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // A result or finish has already ended the request, so a stale post is ignored.
            if (!requesting) {
                return;
            }
            LogUtils.LogDByDebug(adPlatConfig.platId + " request timed out");
            // The failure is sent before isTimeOut is set, because notifyRequestAdFail drops calls
            // once isTimeOut is true. With the order swapped, the caller would never hear of the
            // timeout.
            notifyRequestAdFail("request time out");
            isTimeOut = true;
            // The C2S hook runs first, then requestTimeOut, which by default calls finish and
            // clears the ad.
            requestC2STimeOut();
            requestTimeOut();
        }
    };

    public InterstitialAdapterBase(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdCallback adCallback) {
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.adCallback = adCallback;
        if (adPlatConfig.adIdVals != null) {
            // Only the first comma-separated entry of adIdVals is mapped, so "a,b" maps "a" to
            // admobPlatVirIds.
            BiddingPidManager.getInstance().putVirIds(adPlatConfig.adIdVals.split(",", -1)[0], adPlatConfig.admobPlatVirIds);
        }
    }

    /**
     * Starts a request: a start that fails is told to the listener at once; otherwise the request
     * times out after timeOutMillis unless its result arrives first. Each request starts with
     * no auction or creative id from the last one, and with its data reported as the platform's.
     */
    public void requestAd(long timeOutMillis) {
        // Clears what the previous request left behind, so its auction results, creative id and
        // report flags can't carry into this request's events.
        isTimeOut = false;
        losePrice = 0;
        losePlat = null;
        creativeId = null;
        canReportData = true;
        canReportBidding = false;
        requesting = true;
        // Drops a timer left over from an earlier request, so it can't fail this one early.
        handler.removeCallbacks(timeOutRunnable);
        if (!startRequestAd()) {
            // requesting is still true and isTimeOut false at this point, so the failure reaches
            // the callback and clears requesting.
            notifyRequestAdFail("start request failed");
            return;
        }
        // A subclass that reported a result from inside startRequestAd has already cleared
        // requesting, so no timer is armed for a request that has finished.
        if (requesting) {
            handler.postDelayed(timeOutRunnable, timeOutMillis);
        }
    }

    /**
     * The subclass starts its SDK load here. Returning false means the load couldn't start, and
     * requestAd reports a failure.
     */
    public abstract boolean startRequestAd();

    public abstract void startShowAd();

    public abstract boolean isLoaded();

    /**
     * Subclass hook that drops its loaded ad; finish calls it after the timer is cancelled.
     */
    public abstract void onFinishClearCache();

    /** Ends the request and clears the adapter's ad. */
    public void finish() {
        requesting = false;
        handler.removeCallbacks(timeOutRunnable);
        onFinishClearCache();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Default timeout handling. An override that doesn't call finish leaves the subclass's ad and
     * state in place.
     */
    public void requestTimeOut() {
        finish();
    }

    /** Runs when the request timer fires, before requestTimeOut. */
    public void requestC2STimeOut() {
    }

    public boolean isRequestingC2SInstanceAds() {
        return false;
    }

    public boolean isCacheRequest() {
        return true;
    }

    public boolean isCanReportWFUserValueGroup() {
        return true;
    }

    public double getSDKPrice() {
        return 0;
    }

    public HashMap<String, Object> getExtraReportParameter() {
        // A fresh map on each call; report merges it into every event.
        return new HashMap<>();
    }

    /** How long a show may take, in milliseconds. */
    public int getShowOutTime() {
        return 10 * 1000;
    }

    protected int getMediationType() {
        return 0;
    }

    protected String getAdNetworkName() {
        return "";
    }

    /** The server-to-server bid request, or null when the adapter doesn't bid that way. */
    protected bidding.BidRequest preLoadBid() {
        return null;
    }

    public void onBidResult(bidding.BidResult bidResult) {
    }

    /**
     * The auction's result: secondPrice is the price this ad beat (or lost to), extra may name
     * the other platform under "losePlat".
     */
    public void receiveBidResult(boolean isWinner, double secondPrice, String currencyType, Map<String, Object> extra) {
        losePrice = secondPrice;
        // A null extra or a missing key leaves losePlat null; any other value is stored as its
        // string form.
        losePlat = extra == null || extra.get("losePlat") == null ? null : String.valueOf(extra.get("losePlat"));
    }

    public boolean isBidding() {
        // Only a bidding value of exactly 1 counts as bidding.
        return adPlatConfig.bidding == 1;
    }

    public double getAdPrice() {
        return adPrice;
    }

    public double getLosePrice() {
        return losePrice;
    }

    public String getLosePlat() {
        return losePlat;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    /** Marks now as the time this rota request went out. */
    protected void setRotaRequestTime() {
        startRotaRequestTime = System.currentTimeMillis();
    }

    public long getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    public void setStartRotaRequestTime(long startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }

    public String getPlatAdzCodeAdzTypeKey() {
        // For example, platId 12, zone code ABC and type 2 give "12_ABC_2".
        return adPlatConfig.platId + "_" + adzConfig.adzCode + "_" + adzConfig.adzType;
    }

    protected void notifyRequestAdSuccess() {
        // Reuses the stored adPrice, which is the last bid or success price, or 0 if there was
        // none.
        notifyRequestAdSuccess(adPrice);
    }

    protected void notifyRequestAdSuccess(double price) {
        // After a timeout the caller has already heard a failure, so a late fill is dropped
        // without reporting it or changing any state.
        if (isTimeOut) {
            LogUtils.LogDByDebug(adPlatConfig.platId + " success after timeout, not passed on");
            return;
        }
        // requesting and the timer are cleared before the callback runs, so a callback that starts
        // a new request isn't undone afterward.
        requesting = false;
        handler.removeCallbacks(timeOutRunnable);
        adPrice = price;
        reportData("ad_request_success", "price", price,
                "requestTime", startRotaRequestTime > 0 ? System.currentTimeMillis() - startRotaRequestTime : 0);
        adCallback.onReceiveAdSuccess(this, price);
    }

    protected void notifyRequestAdFail(String msg) {
        if (isTimeOut) {
            LogUtils.LogDByDebug(adPlatConfig.platId + " failure after timeout, not passed on");
            return;
        }
        requesting = false;
        handler.removeCallbacks(timeOutRunnable);
        reportData("ad_request_fail", "msg", msg);
        adCallback.onReceiveAdFailed(this, msg);
    }

    protected void notifyShowAd() {
        // Show, click, reward and request events go through reportData and are skipped when
        // neither flag allows reporting.
        reportData("ad_show");
        adCallback.onShowAd(this);
    }

    protected void notifyShowAdError(int code, String msg) {
        reportData("ad_show_error", "code", code, "msg", msg);
        adCallback.onShowAdError(this, code, msg);
    }

    protected void notifyClickAd() {
        reportData("ad_click");
        adCallback.onClickAd(this);
    }

    protected void notifyCloseAd() {
        // A close sends no analytics event; only the callback is told.
        adCallback.onCloseAd(this);
    }

    protected void notifyVideoStarted() {
        // A video start is reported as ad_show, the same event as a plain show.
        reportData("ad_show");
        adCallback.onVideoStarted(this);
    }

    protected void notifyVideoCompleted() {
        adCallback.onVideoCompleted(this);
    }

    protected void notifyVideoRewarded(String reward) {
        reportData("ad_rewarded", "reward", reward);
        adCallback.onVideoRewarded(this, reward);
    }

    protected void notifyCloseVideoAd() {
        adCallback.onCloseVideoAd(this);
    }

    protected void notifyBidPrice(double price) {
        // The price is stored so that a later no-argument notifyRequestAdSuccess reports it. It is
        // sent through report rather than reportData, so the flags never suppress it.
        adPrice = price;
        report("ad_bid_price", "price", price);
        adCallback.onBidPrice(this, price);
    }

    /**
     * Requests the win notice URL, or the loss one, with ${AUCTION_PRICE} and
     * ${AUCTION_CURRENCY} filled in.
     */
    protected void notifyDisplayWinner(boolean isWinner, String nurl, String lurl, double secondPrice, String currencyType) {
        // The notice is chosen by the outcome; a null or empty URL means nothing is sent.
        String url = isWinner ? nurl : lurl;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The placeholders are filled with the price in plain form and the currency. For example,
        // 1.5 and USD turn price=${AUCTION_PRICE}&cur=${AUCTION_CURRENCY} into price=1.5&cur=USD.
        // A null currency becomes empty.
        final String noticeUrl = url.replace("${AUCTION_PRICE}", CommonStringUtils.doubleToString(secondPrice))
                .replace("${AUCTION_CURRENCY}", currencyType == null ? "" : currencyType);
        // The request runs on a new thread because Android forbids network calls on the main
        // thread. Only the response code is logged; the body is never read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(noticeUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // getResponseCode is the call that actually sends the GET request and waits
                    // for its status.
                    LogUtils.LogDByDebug("notice " + noticeUrl + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    LogUtils.LogDByDebug("notice " + noticeUrl + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * These helpers call report directly, so their events are sent whatever canReportData and
     * canReportBidding say.
     */
    protected void reportRequestAd() {
        report("ad_request");
    }

    protected void reportUnionRequest() {
        report("union_request");
    }

    protected void reportUnionBidRequest() {
        report("union_bid_request");
    }

    protected void reportUnionBidRequestSuccess(double price) {
        report("union_bid_request_success", "price", price);
    }

    protected void reportAdvPrice(String price, int priceType) {
        report("adv_price", "price", price, "priceType", priceType);
    }

    protected void reportUnionAdvPrice(String price) {
        report("union_adv_price", "price", price);
    }

    protected void reportFilledValueEvent(String networkName, String pid) {
        report("filled_value", "networkName", networkName, "pid", pid);
    }

    protected void reportBidPriceRequest(int platformId, int adzPlat, String virId, int isSubPlat, int pPlatId) {
        // virId is sent under the key adIdVals.
        report("bid_price_request", "platformId", platformId, "adzPlat", adzPlat, "adIdVals", virId,
                "isSubPlat", isSubPlat, "pPlatId", pPlatId);
    }

    protected void adsOnAdTimeOutShowNewEvent(int code) {
        report("ad_timeout_show", "code", code);
    }

    protected void saveUserValueGroupPrice(double price) {
        report("user_value_group_price", "price", price);
    }

    /** A fill's data report: sent for the platform's own fills and for bidding sub-platforms. */
    private void reportData(String event, Object... keyValues) {
        // requestAd sets canReportData, so a fill is reported unless a subclass clears that flag
        // for the request without setting canReportBidding.
        if (canReportData || canReportBidding) {
            report(event, keyValues);
        }
    }

    private void report(String event, Object... keyValues) {
        HashMap<String, Object> params = new HashMap<>();
        // Base fields go in first, then getExtraReportParameter, then the event's own pairs, so on
        // a shared key the later source wins.
        params.put("platId", adPlatConfig.platId);
        params.put("adzCode", adzConfig.adzCode);
        params.put("adzType", adzConfig.adzType);
        params.put("mediationType", getMediationType());
        // An empty network name or creative id leaves its key out rather than sending an empty
        // value.
        if (!TextUtils.isEmpty(getAdNetworkName())) {
            params.put("adNetworkName", getAdNetworkName());
        }
        if (!TextUtils.isEmpty(creativeId)) {
            params.put("creativeId", creativeId);
        }
        HashMap<String, Object> extra = getExtraReportParameter();
        if (extra != null) {
            params.putAll(extra);
        }
        // keyValues alternate key and value. A trailing key with no value is skipped, and a key
        // that isn't a String makes the cast throw.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // new int[]{1} routes the event to Firebase through BaseActivityHelper, which drops it
        // when no provider is set.
        BaseActivityHelper.onNewEvent(event, params, new int[]{1});
    }
}
