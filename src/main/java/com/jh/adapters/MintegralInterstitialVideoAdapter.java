/*
 * Loads and shows a Mintegral new-interstitial ad and maps its callbacks onto the base adapter's
 * video notifications. startRequestAd takes the third comma-separated entry of adIdVals as the
 * unit id and initializes the SDK through SdkManager. On success, load creates or reuses an
 * MBNewInterstitialHandler on the UI thread, then either reports an ad that is already ready or
 * starts a load. A load counts as successful only if the handler is ready, and the handler's
 * request id becomes the creative id. canReportVideoComplete is cleared just before each show and
 * on show failure, and set when the ad appears, so completion and reward are reported on close
 * only after a real show.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jh.utils.LogUtils;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;

/**
 * Inters to Video 类
 */
public class MintegralInterstitialVideoAdapter extends InterstitialAdapterBase {

    //平台ID
    public static final int ADPLAT_ID = 241;
    private static String TAG = "------Mintegral Inters To Video ";

    /**
     * Created in load and released in onFinishClearCache; every readiness check in this adapter
     * goes through it.
     */
    private MBNewInterstitialHandler videoHandler = null; //插屏视频广告

    /**
     * Volatile because it is written on the UI thread in startShowAd and read in SDK callbacks.
     */
    private volatile boolean canReportVideoComplete=false;  //记录是否达到激励
    /**
     * Unit id of the current handler; load compares against it to decide whether the handler can
     * be reused.
     */
    private String mPid;

    /**
     * 视频广告监听
     */
    private NewInterstitialListener interstitialVideoListener = new NewInterstitialListener() {
        @Override
        public void onAdClicked(MBridgeIds ids) {
            log("onVideoAdClicked: " + ids.getUnitId());
            notifyClickAd();
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo info) {
            // Completion and reward are reported whenever onAdShow fired since the last
            // startShowAd, whatever info.isCompleteView() says; the close is reported in every
            // case.
            log("onAdClose:"+info.isCompleteView());
            if(canReportVideoComplete){
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo info) {
            // Only logs; rewards are handled in onAdClose.
            log("onAdCloseWithIVReward  b :" + info.isCompleteView() +
                    " i : " + ids.getUnitId());
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("onAdShow");
            canReportVideoComplete = true;
            notifyVideoStarted();
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log("onEndcardShow:"+ids.getUnitId());
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:" + ids);
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String msg) {
            log("id: " + ids + "onResourceLoadFail 请求失败 errorCode :" + msg);
            notifyRequestAdFail(msg);
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess:" + ids.getUnitId());
            // A success callback counts only if the handler is also ready; otherwise the request
            // is reported as failed.
            if (videoHandler != null && videoHandler.isReady()) {
                String creativeId = videoHandler.getRequestId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail("虽然返回成功，实际失败，重新请求");
            }
        }

        @Override
        public void onShowFail(MBridgeIds ids, String msg) {
            log("onShowFail:"+msg);
            // Clearing the flag stops a later close from granting a reward; both the show error
            // and a close are reported.
            canReportVideoComplete=false;
            notifyShowAdError(0,msg);
            notifyCloseVideoAd();
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log("onVideoComplete: " + ids.getUnitId());
        }
    };

    public MintegralInterstitialVideoAdapter(Context context, AdzConfig adzConfig,
                                         AdPlatConfig adPlatConfig, AdCallback adListener) {
        super(context, adzConfig, adPlatConfig, adListener);
    }

    @Override
    public boolean isLoaded() {
        return videoHandler != null && videoHandler.isReady();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (interstitialVideoListener != null) {
            interstitialVideoListener = null;
        }

        // Detaches the handler's listener and drops the handler, so no further SDK callbacks reach
        // this adapter.
        if (videoHandler != null) {
            videoHandler.setInterstitialVideoListener(null);
            videoHandler = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        // A timeout ends the adapter through finish().
        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] str = adPlatConfig.adIdVals.split(",");
        // At least three entries are needed; for example, "a,b,c" gives the unit id "c".
        if (str.length < 3) {
            return false;
        }
        final String unitId = str[2];
        log(" unitid: " + unitId);
        if (TextUtils.isEmpty(unitId) || ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Returns true once init is issued. The ad loads only from onInitSucceed, and onInitFail
        // fails the request.
        SdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals,
                                        new SdkInit.InitListener() {
                                            @Override
                                            public void onInitSucceed(Object o) {
                                                load(unitId);
                                            }

                                            @Override
                                            public void onInitFail(Object o) {
                                                notifyRequestAdFail("init fail");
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
                // Reset before each show, so only onAdShow for this show can enable the reward on
                // close.
                canReportVideoComplete = false;
                if (videoHandler != null && videoHandler.isReady()) {
                    videoHandler.show();
                }
            }
        });
    }

    private void load(final String pid) {

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new handler is built when none exists or the unit id changed; otherwise the
                // existing one is reused and may already hold a ready ad.
                if (videoHandler == null || !pid.equals(mPid)) {
                    videoHandler = new MBNewInterstitialHandler(ctx, "", pid);
                    videoHandler.setInterstitialVideoListener(interstitialVideoListener);
                }
                mPid = pid;
                // A handler that is already ready reports success at once, without issuing a new
                // load.
                if (videoHandler.isReady()) {
                    log("load isReady ");
                    String creativeId = videoHandler.getRequestId();
                    log("creativeId:" + creativeId);
                    setCreativeId(creativeId);
                    notifyRequestAdSuccess();
                }else {
                    log("load noReady");
                    videoHandler.load();
                }
            }
        });
    }


    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }
}
