/*
 * Loads an AppLovin MAX interstitial as a client-to-server bid, and can take over an instance that
 * an earlier, timed-out request left in MaxAdCacheStore once that instance has loaded.
 * startRequestAd keeps the first comma-separated entry of adIdVals as the pid and initializes the
 * AppLovin SDK. It then either calls loadAd or adopts a loaded cache entry, and both paths end in
 * notifyAdLoad, which records the network, the revenue and the report parameters 500 ms later.
 * requestC2STimeOut puts a still-loading instance into the cache under pid plus the adz type key,
 * and onFinishClearCache keeps that instance when the request timed out. The revenue listener
 * reports each paid impression at once, then again to MaxPurchaseReporter two seconds later with
 * the creative id.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.common.common.utils.CommonStringUtils;
import com.jh.report.PriceReporter;
import com.jh.utils.BiddingPidManager;
import com.jh.utils.LogUtils;
import com.jh.utils.MaxPurchaseReporter;
import com.jh.utils.PriceReportUtil;

import config.AdPlatConfig;
import config.AdzConfig;
import gson.config.bean.local.VirIds;
import callback.AdCallback;

import java.util.HashMap;
import java.util.List;

public class MaxC2SInterstitialAdapter extends InterstitialAdapterBase {

	//平台ID
	public static final int ADPLAT_C2S_ID = 859;
	private static final String NETWORKNAME = "AppLovin";
	private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";
	/**
	 * Set only by loadAd and never cleared here; until it is true, requestC2STimeOut has nothing
	 * of its own to put into the cache and returns.
	 */
	private boolean isStartLoad;
	/**
	 * 插屏广告
	 */
	private MaxInterstitialAd interstitialAd;

	/**
	 * True when the instance came from MaxAdCacheStore; onAdDisplayed then also calls
	 * adsOnAdTimeOutShowNewEvent.
	 */
	private boolean  isCacheInstance;// 是否缓存广告实例
	private String childPlacementId;
	private String mPid; // 广告位ID
	private VirIds mVirIds=null;
	/**
	 * Emptied at the start of each request, then filled by setBidPlatformId with keys that depend
	 * on which network won.
	 */
	private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
	/**
	 * Revenue that MAX gives for the loaded ad: reset to 0 by each fresh load and set in
	 * notifyAdLoad. getSDKPrice turns any value not above 0 into 0.
	 */
	private double ecpm = 0;
	/**
	 * Set by requestC2STimeOut when no creative id has arrived yet, so the cache entry is given
	 * the id when loadAd's review listener fires later.
	 */
	private MaxAdReviewListener maxCreativeIdListener;
	private String adNetWorkName="";//实际waterFall下广告平台名

	@Override
	public boolean isCacheRequest() {
		return false;
	}

	public MaxC2SInterstitialAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig,
			AdCallback adListener){
		super(ctx, adzConfig, adPlatConfig, adListener);
	}

	@Override
	public boolean isCanReportWFUserValueGroup() {
		return false;
	}

	/*
	 * 是否正在请求c2s缓存广告
	 */
	@Override
	public boolean isRequestingC2SInstanceAds() {
		log("isRequestingC2SInstanceAds");
		// For example "abc,def" gives the pid "abc". A value made only of commas splits to an
		// empty array, which the length check catches.
		String[] str = adPlatConfig.adIdVals.split(",");
		if (str.length < 1) {
			return false;
		}
		String pid = str[0];
		if (TextUtils.isEmpty(pid)) {
			return false;
		}
		// Same key that requestC2STimeOut stores under. The result is true only while an entry is
		// in the cache and its ad has not finished loading.
		MaxAdCache adCache = MaxAdCacheStore.getMaxAds(pid + "_" + getPlatAdzCodeAdzTypeKey());
		if(adCache==null){
			return false;
		}
		return !adCache.isLoadAds();
	}
	// 第二阶段获取的价格
	@Override
	public double getSDKPrice() {
		if(this.ecpm <= 0){
			return 0;
		}
		return this.ecpm;
	}

	@Override
	public HashMap<String, Object> getExtraReportParameter() {
		return extraReportParameter;
	}
	@Override
	public boolean isLoaded() {
		if (interstitialAd != null && interstitialAd.isReady()) {
			log(" isInterstitialReady true : ");
			return true;
		} else{
			return false;
		}
	}

	@Override
	public void onFinishClearCache(){
		log("onFinishClearCache");
		// After a timeout the instance and its listener are kept, because requestC2STimeOut may
		// have passed that instance into MaxAdCacheStore for a later request.
		if (interstitialAd != null && !isTimeOut) {
			interstitialAd.setListener(null);
			interstitialAd = null;
		}
	}
	@Override
	public void requestC2STimeOut(){
		log("requestC2STimeOut isStartLoad " + isStartLoad + " interstitialAd " + interstitialAd);
		// Only an instance that this adapter's own loadAd started is put into the cache.
		if(!isStartLoad || interstitialAd == null){
			return;
		}
		String cacheKey = mPid  + "_" + getPlatAdzCodeAdzTypeKey();
		MaxAdCache maxAdCache = new MaxAdCache(cacheKey, interstitialAd);
		maxAdCache.setStartRotaRequestTime(getStartRotaRequestTime());
		// A creative id that has already arrived is copied into the entry. Otherwise the entry
		// becomes the forward target for the id when it arrives.
		if(!TextUtils.isEmpty(creativeId)){
			maxAdCache.setCreativeId(creativeId);
		}else {
			maxCreativeIdListener = maxAdCache;
		}
		MaxAdCacheStore.putMaxAds(cacheKey,maxAdCache);
	}

	@Override
	public boolean startRequestAd() {

		if(extraReportParameter.size()>0){
			extraReportParameter.clear();
		}

		String[] str = adPlatConfig.adIdVals.split(",");
		if (str.length < 1) {
			return false;
		}

		mPid = str[0];
		log("广告开始 pid : " + mPid );

		if (TextUtils.isEmpty(mPid) ) {
			return false;
		}

		// ctx is cast to Activity here and in every later step, so a context that is not an
		// Activity would throw ClassCastException.
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return false;
		}

		// The mediation provider is set on the SDK instance before initSDK starts.
		AppLovinSdkManager.getInstance().getApplovinSdk(ctx).setMediationProvider("max");
		AppLovinSdkManager.getInstance().initSDK(ctx, "", new SdkInit.InitListener() {
			@Override
			public void onInitSucceed(Object o) {
				log("onInitSucceed");
				// Init can finish after the request timed out or the activity closed; in that case
				// nothing is loaded or adopted.
				if (ctx == null || ((Activity) ctx).isFinishing() || isTimeOut) {
					return;
				}

				String cacheKey = mPid +"_" + getPlatAdzCodeAdzTypeKey();
				MaxAdCache adsMax = MaxAdCacheStore.getMaxAds(cacheKey);
				// No entry leads to a fresh load, and a loaded entry that holds an instance is
				// adopted. An entry that is still loading matches neither branch, so this request
				// issues no load.
				if(adsMax == null){
					loadAd();
				}else if(adsMax.isLoadAds() && adsMax.getInterstitialAd() != null){
					log("存在缓存，直接使用");
					isCacheInstance = true;
					// The entry is removed before use, so no other request can take the same
					// instance.
					MaxAdCacheStore.removeMaxAds(cacheKey);
					// 延续缓存穿透前请求时长
					setStartRotaRequestTime(adsMax.getStartRotaRequestTime());
					interstitialAd = adsMax.getInterstitialAd();
					// Rebinding the listener sends the adopted instance's later display, click and
					// close events to this adapter.
					interstitialAd.setListener(adListener);
					if (!TextUtils.isEmpty(adsMax.getCreativeId())) {
						setCreativeId(adsMax.getCreativeId());
					}else {
						// The id has not arrived yet, so the cache entry gets a listener that
						// passes the id on to this adapter once it is generated.
						adsMax.setMaxAdReviewListener(new MaxAdReviewListener() {
							@Override
							public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
								setCreativeId(creativeId);
							}
						});
					}
					notifyAdLoad(adsMax.getAdInfo());
				}
			}

			@Override
			public void onInitFail(Object o) {
				log("onInitFail");
				notifyRequestAdFail("init fail");
			}
		});
		// Returns true once init has been issued; the load result arrives later through the
		// listeners.
		return true;
	}

	@Override
	public void startShowAd() {
		log("startShowAd");

		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return;
		}

		// 保存竞价价格
		PriceReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());

		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Readiness is checked again inside the posted runnable, because
				// onFinishClearCache may have cleared the instance before the runnable runs.
				if (interstitialAd != null && interstitialAd.isReady()) {
					interstitialAd.showAd();
				}
			}
		});
	}
	/**
	 * 加载广告
	 */
	private void loadAd() {
		isStartLoad = true;
		isCacheInstance = false;
		// Each fresh load builds a new instance and attaches Amazon bidding to it before any
		// listener is set or loadAd is called.
		interstitialAd = new MaxInterstitialAd(mPid, (Activity) ctx);
		AmazonBidHelper.getInstance().addMaxAmazonInterstitial(ctx, adzConfig, interstitialAd);
		ecpm = 0;
		interstitialAd.setListener(adListener);
		//广告回顾
		interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
			@Override
			public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
				setCreativeId(creativeId);
				// Passes the id on to a cache entry created by requestC2STimeOut, if one is
				// waiting for it.
				if(maxCreativeIdListener != null){
					maxCreativeIdListener.onCreativeIdGenerated(creativeId, maxAd);
				}
            }
		});
		// 上报收益
		interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
			@Override
			public void onAdRevenuePaid( MaxAd ad ) {
				log("onAdRevenuePaid " + ad);
				if (ad == null) {
					return;
				}
				double revenue = ad.getRevenue();
				log("onAdRevenuePaid  singleShowPrice：" + revenue);
				AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
				String mediatedNetworkName = ad.getNetworkName();
				// Revenue from AppLovin or its exchange goes to reportAdvPrice as first-party;
				// revenue from any other network goes to PriceReporter under the sub-platform
				// unit.
				boolean isApplovinNetwork = TextUtils.equals(mediatedNetworkName, NETWORKNAME)||TextUtils.equals(mediatedNetworkName, NETWORKNAME_EXCHANGE);
				boolean  canReport = PriceReportUtil.canReportPurchase(ad.getRevenue(), PriceReportUtil.getAdzPlatByName(mediatedNetworkName),adzConfig.priceFilterMap );
				String reportUnit = AdReportPidResolver.getReportPid(ad, adzConfig, isBidding());

				if (canReport && ad.getRevenue() > 0) {
					// Revenue is scaled by one million before the string conversion; for example,
					// 0.0025 becomes 2500.
					String price = CommonStringUtils.doubleToString(ad.getRevenue() * 1000000);
					if(isApplovinNetwork){
						//applovin 和 applovinExchange 上报第一方平台
						reportAdvPrice(price,1);
					}else {
						//max 上报子平台
						PriceReporter.getInstance().reportPrice(reportUnit, price, mPid);
					}
					// max 上报竞价数据总条数
					reportUnionAdvPrice(price);
				}
				//上报MaxSdk收益数据
				MaxPurchaseReporter.MaxRevenueData revenueData = new
						MaxPurchaseReporter.MaxRevenueData(ad.getRevenue(),adPlatConfig.platId,adzConfig.adzCode,mediatedNetworkName);
				revenueData.setPrecisionTypeStr(ad.getRevenuePrecision());
				// Runs even when canReport is false; the flag is passed on to MaxPurchaseReporter.
				reportMaxValue(revenueData,isApplovinNetwork,reportUnit,canReport);
			}
		});

		// The request time and the bid-request reports are recorded right after the load is
		// issued, not when the load completes.
		interstitialAd.loadAd();
		setRotaRequestTime();
		reportChildBidRequest();
		// max 上报竞价请求总条数
		reportUnionBidRequest();
	}

	/**
	 * Shared by freshly loaded instances and adopted cache instances, so both report through the
	 * same notify calls.
	 */
	MaxAdListener adListener = new MaxAdListener() {
		@Override
		public void onAdLoaded(MaxAd ad) {
			log(" onAdLoaded ");
			notifyAdLoad(ad);
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			log(" onAdDisplayed ");
			notifyShowAd();
			// Only a display of an instance adopted from the cache sends the extra timeout-show
			// event.
			if(isCacheInstance){
				adsOnAdTimeOutShowNewEvent(200);
			}
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			log(" onAdHidden ");
			notifyCloseAd();
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			log(" onAdClicked ");
			notifyClickAd();
		}

		@Override
		public void onAdLoadFailed(String s, MaxError error) {
			log(" onAdLoadFailed : " + error.getMessage() );
			notifyRequestAdFail(error.getMessage());
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			log(" onAdDisplayFailed :" +error.getMessage());
			notifyShowAdError(error.getCode(),error.getMessage());
		}
	};
	/**
	 * max上报sdk数据
	 * @param maxRevenueData 收益数据
	 * @param isApplovinNetwork 是否有applovin 平台
	 * @param reportUnit 上报的 unitId or packageName
	 * @param canReport 是否达到上报
	 */
	private void reportMaxValue(MaxPurchaseReporter.MaxRevenueData maxRevenueData,boolean isApplovinNetwork,String reportUnit,boolean canReport) {
		// 延时两秒上报数据
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// creativeId is read when this runnable runs, 2000 ms after the revenue callback,
				// not at the moment revenue was paid.
				maxRevenueData.setCreativeIdPrimary(creativeId);
				//applovin 和 applovinExchange 上报avg 平台 creativeId
				if(isApplovinNetwork){
					maxRevenueData.setCreativeId(creativeId);
				}else {
					// max 上报子平台 creativeId
					maxRevenueData.setCreativeId(PriceReporter.getInstance().getCreativeId(reportUnit));
				}
				MaxPurchaseReporter.getInstance().reportMaxAppPurchase(maxRevenueData, canReport);
			}
		}, 2000);

	}

	private void notifyAdLoad(MaxAd ad){
		// A null ad is ignored, so no success is reported for it.
		if(ad == null){
			return;
		}
		// Posted 500 ms later on the main looper, so childPlacementId, ecpm and the report
		// parameters are set only after that delay.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				String networkName;
				if(ad.getNetworkName() != null){
					networkName = ad.getNetworkName();
				}else {
					networkName = "";
				}

				log(" Inter Loaded name : " + networkName + " pid " + ad.getNetworkPlacement());
				childPlacementId = BiddingPidManager.getInstance().getMaxBiddingReportPid(networkName, ad.getNetworkPlacement(), adzConfig, mPid);
				mVirIds = BiddingPidManager.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);
				ecpm = ad.getRevenue();

				adNetWorkName=networkName;
				// A load with no positive revenue is reported as a fill event before the success
				// is announced.
				if (ecpm <= 0) {
					reportFilledValueEvent(networkName, childPlacementId);
				}
				setBidPlatformId(networkName);
				notifyRequestAdSuccess(ecpm);
				// max 上报竞价请求成功总条数
				reportUnionBidRequestSuccess(ecpm);
			}
		},500);
	}

	/**
	 * networkName is never null here, because notifyAdLoad replaces null with an empty string,
	 * which falls to the default branch.
	 */
	private void setBidPlatformId(String networkName){
		switch (networkName){
			case NETWORKNAME:
				canReportData = true;
				break;
			case NETWORKNAME_EXCHANGE:
				// 为子平台上报填充PlatformId，用于上报区分
				extraReportParameter.put("platformId",871);
				extraReportParameter.put("isSubPlat",3);
				extraReportParameter.put("pPlatId",adPlatConfig.platId);
				canReportData = true;
				break;
			default:
				canReportData = false;
				// With no sub-platform mapping found, bidding reports are turned off and no extra
				// parameters are added.
				if (mVirIds == null){
					canReportBidding = false;
					return;
				}
				// 子平台是否为竞价广告 1表示是，0 表示否
				if (mVirIds.bidding == 1) {
					canReportBidding = true;
				} else {
					canReportBidding = false;
				}

				// 为子平台上报填充PlatformId，用于上报区分
				extraReportParameter.put("platformId",mVirIds.platformId);
				extraReportParameter.put("adzPlat",mVirIds.adzPlat);
				extraReportParameter.put("adIdVals",mVirIds.virId);
				extraReportParameter.put("isSubPlat",3);
				extraReportParameter.put("pPlatId",adPlatConfig.platId);
				break;
		}

	}

	@Override
	protected int getMediationType() {
		return 3;
	}
	@Override
	protected String getAdNetworkName() {
		return adNetWorkName;
	}
	/**
	 * 子平台上报
	 */
	protected void reportChildBidRequest() {
		// Only sub-platform entries whose bidding value is 1 are reported as bid requests.
		List<VirIds> virIdsAll = adPlatConfig.admobPlatVirIds;
		if (virIdsAll == null || virIdsAll.isEmpty()) {
			return;
		}
		// 将子平台的unitId 进行上报
		for (VirIds virIds : virIdsAll) {
			if (virIds.getBidding() == 1) {
				reportBidPriceRequest(virIds.getPlatformId(), virIds.getAdzPlat(), virIds.getVirId(), 3, adPlatConfig.platId);
			}
		}
	}
	private void log(String msg) {
		LogUtils.LogDByDebug(adPlatConfig.platId + "------Max C2S Interstitial " + msg);
	}
}
