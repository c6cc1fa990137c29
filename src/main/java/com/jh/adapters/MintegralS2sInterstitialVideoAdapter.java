/*
 * Connects a server-to-server bid interstitial from the MBridge SDK to the ad framework.
 * preLoadBid builds a BidRequest from the comma-separated id config and the SDK buyer uid.
 * onBidResult stores the returned payload and reports its price, and receiveBidResult passes the
 * win or loss URLs on. startRequestAd then builds the handler on the UI thread and loads from that
 * payload, and startShowAd shows it once it is ready. The listener turns SDK callbacks into
 * framework notifications, and canReportVideoComplete decides whether a close also counts as
 * completed and rewarded.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdCallback;
import com.common.common.utils.CommonStringUtils;
import com.jh.utils.LogUtils;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import config.AdPlatConfig;
import config.AdzConfig;

import java.util.Map;

public class MintegralS2sInterstitialVideoAdapter extends InterstitialAdapterBase {
    public static final int ADPLAT_S2S_ID = 240;// 广告平台ID
    /**
     * Null until onBidResult runs; receiveBidResult reports nothing while it is null.
     */
    private BidResult resultBidder;
    private MBBidNewInterstitialHandler mbBidInterstitialVideoHandler;
    /**
     * Both are filled by preLoadBid, and mUnitid is read again when startRequestAd builds the
     * handler.
     */
    private String mAppid, mUnitid;
    private String mPayload;
    /**
     * Volatile because it is written from UI-thread runnables and from SDK callbacks; only
     * onAdShow sets it true.
     */
    private volatile boolean canReportVideoComplete=false;

    public MintegralS2sInterstitialVideoAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig platConfig, AdCallback adCallback) {
        super(ctx, adzConfig, platConfig, adCallback);
    }

    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Inters To Video " + msg);
    }

    @Override
    public boolean isLoaded() {
        // Stays false until startRequestAd has created the handler and the SDK marks the bid
        // ready, and again after onFinishClearCache.
        if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        // This payload is what startRequestAd later passes to loadFromBid.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if(interstitialListener!=null){
            interstitialListener=null;
        }
        if(mbBidInterstitialVideoHandler!=null){
            mbBidInterstitialVideoHandler=null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // Index 0 is the app id and index 2 the unit id, while index 1 is not read here; "a,b,c"
        // gives app "a" and unit "c". split drops trailing empties, so "a,b," has length 2 and
        // yields no request.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return null;
        }
        mAppid = ids[0];
        mUnitid = ids[2];
        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }
        // ctx must be an Activity for this cast, and a finishing Activity yields no request.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // SDK must be initialized before a buyer uid can be obtained
        if (!SdkManager.getInstance().isInit()) {
            // Starts initialization and returns null, so this round sends no bid; a later call
            // after init can get a buyer uid.
            SdkManager.getInstance().initSDK(ctx,adPlatConfig.adIdVals, null);
            return null;
        }
        String buyerid = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerid);
        return new BidRequest().setAppId(mAppid).setPlacementId(mUnitid)
                .setPlatId(CommonStringUtils.intToString(15)).setAdzTag(CommonStringUtils.intToString(adPlatConfig.platId))
                .setInstl(1)
                .setToken(buyerid).setSdkVer("MAL_16.8.51").setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean isWinner, double secondPrice, String currencyType,Map<String,Object> extra) {
        // The base class runs first, then the stored bid's nurl and lurl are reported with the
        // second price.
        super.receiveBidResult(isWinner, secondPrice, currencyType,extra);
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), secondPrice, currencyType);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mbBidInterstitialVideoHandler = new MBBidNewInterstitialHandler(ctx, "", mUnitid);
                mbBidInterstitialVideoHandler.setInterstitialVideoListener(interstitialListener);
                // With an empty payload the handler exists but nothing loads, so no load callback
                // follows and only requestTimeOut ends the request.
                if (!TextUtils.isEmpty(mPayload) && mbBidInterstitialVideoHandler != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(mPayload);
                }
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset before each show, so a close that comes without onAdShow reports no
                // completion or reward.
                canReportVideoComplete=false;
                // If the handler is not ready, nothing is shown and no listener callback fires.
                if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                    mbBidInterstitialVideoHandler.showFromBid();
                }
            }
        });
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Shared by each handler that startRequestAd builds, so all SDK events pass through this one
     * mapping.
     */
    private NewInterstitialListener interstitialListener = new NewInterstitialListener() {
        @Override
        public void onLoadCampaignSuccess(MBridgeIds unitId) {
            log("onLoadCampaignSuccess:" + unitId);
        }

        /**
         * Interstitial Ad Load Success, resource loaded
         */
        @Override
        public void onResourceLoadSuccess(MBridgeIds unitId) {
            log("onResourceLoadSuccess 请求成功" + unitId);
            // Readiness is checked again, and a success callback without a ready bid is reported
            // as a failure.
            if(mbBidInterstitialVideoHandler!=null&&mbBidInterstitialVideoHandler.isBidReady()){
                // The SDK request id becomes the creative id before success is notified, so it is
                // set when listeners hear of the load.
                String creativeId=mbBidInterstitialVideoHandler.getRequestId();
                log("creativeId:"+creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            }else {
                notifyRequestAdFail("虽然返回成功，实际失败");
            }
        }

        /**
         * Interstitial Ad Load Failure
         *
         * @param errorMsg load failure error description
         */
        @Override
        public void onResourceLoadFail(MBridgeIds unitId, String errorMsg) {
            log("id: " + unitId + "onResourceLoadFail 请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(errorMsg);
        }

        /**
         * Interstitial Ad Show Fail
         *
         * @param errorMsg show failure error description
         */
        @Override
        public void onShowFail(MBridgeIds unitId, String errorMsg) {
            log("id: " + unitId + " onShowFail 展示失败" + errorMsg);
            // Disarms the flag so a close after a failed show grants no reward.
            canReportVideoComplete=false;
            notifyShowAdError(0, errorMsg);
        }

        /**
         * Interstitial Ad Click
         */
        @Override
        public void onAdClicked(MBridgeIds unitId) {
            log(" onAdClicked 点击广告"+unitId);
            notifyClickAd();
        }

        /**
         * Interstitial Ad Show Success
         */
        @Override
        public void onAdShow(MBridgeIds unitId) {
            log("id: " + unitId + " onAdShow 展示广告");
            // This arms completion and reward for the coming close.
            canReportVideoComplete=true;
            notifyVideoStarted();
        }

        /**
         * Interstitial Ad Close
         */
        @Override
        public void onAdClose(MBridgeIds unitId, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 "+unitId);
            // Show then close sends completed, rewarded with an empty string, and closed. A show
            // failure followed by close sends only closed.
            if(canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        /**
         * Interstitial Video Play Complete
         */
        @Override
        public void onVideoComplete(MBridgeIds unitId) {
            // Completion is not reported here; onAdClose reports it, based on the flag.
            log(" onVideoComplete"+unitId);

        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds unitId, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + unitId);
        }

        @Override
        public void onEndcardShow(MBridgeIds unitId) {
            log(" ==onEndcardShow==" + unitId);
        }
    };
}
