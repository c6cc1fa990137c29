/*
 * Fetches gift orders from a pay server for this app and device, then reports which of them have
 * been sent. getQryGivenGift makes a request only when the online parameter given_gift is 1 and no
 * earlier query has completed; it turns the response into simple order maps, saves them through
 * GivenGiftStore and returns them to the callback. upSendGivenGiftResult records the given order
 * numbers locally and then posts them back to the server.
 */
package app.provider;

import android.text.TextUtils;

import com.common.common.AppType;
import com.common.common.BaseActivityHelper;
import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.givengift.bean.GivenGift;
import com.common.common.givengift.bean.GivenGiftData;
import com.common.common.givengift.bean.PayQryGivenGiftOut;
import com.common.common.givengift.bean.UpGivenGiftResult;
import com.common.common.givengift.net.NetCallback;
import com.common.common.utils.CommonStringUtils;
import com.common.common.utils.LogHelper;
import com.common.common.utils.SdkAppInfo;
import com.common.route.givengift.GivenGiftProvider;
import com.common.route.givengift.callback.GetGivenGiftCallback;
import com.google.gson.reflect.TypeToken;

import giftstore.GivenGiftStore;
import httpclient.HttpClientHelper;
import netbean.SimpleResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GivenGiftProviderImp implements GivenGiftProvider {
    private String logTag = "GivenGiftProviderImp";

    /**
     * Set only after a successful query that has a callback; until then each call may query again.
     */
    private boolean queried = false;
    private static String queryPath = "/PayServer/givenGift/qryGivenGift";
    private static String upSendPath = "/PayServer/givenGift/upSendGivenGiftResult";
    private static String giftConfigKey = "given_gift";

    @Override
    public void getQryGivenGift(final GetGivenGiftCallback callBack) {
        // A missing or non-numeric given_gift value counts as 0, which means no gift.
        boolean hasGivenGift = CommonStringUtils.toIntOrDefault(BaseActivityHelper.getOnlineConfigParams(giftConfigKey), 0) == 1;  //从在线参数中来判断有无赠礼
        LogHelper.debug(logTag, "getQryGivenGift: haveGivenGift = "+ hasGivenGift + ", queryGivenGift = " + queried);
         if(!queried && hasGivenGift){   //在线参数中是否有礼包
            Map<String, Object> map = new HashMap<String, Object>();
            // SDK builds identify the app by its SDK app id; other builds use the app key.
            if(AppType.SDK.equals(UserAppHelper.getAppType())){
                map.put("dbtId", SdkAppInfo.getAppId(UserApp.curApp()));
            }else{
                map.put("dbtId", UserAppHelper.getUmengAppKey());
            }
            map.put("deviceId",UserAppHelper.getDeviceId(false));
            HttpClientHelper.request(map,"https://pay.example:8609" + queryPath,1 ,new TypeToken<PayQryGivenGiftOut>(){}.getType(), new NetCallback<PayQryGivenGiftOut>() {
                @Override
                public void onFailed(String code, String errorMsg) {
                    LogHelper.debug(logTag,"getQryGivenGift---onFailed---code:" + code + ",errorMsg:" + errorMsg);
                    if(callBack!= null){
                        // Failures return an empty list and leave queried false, so a later call
                        // tries again.
                        callBack.onGivenGiftCallback(new ArrayList<Map<String,Object>>());
                    }
                }

                @Override
                public void onSuccess(PayQryGivenGiftOut data) {
                    LogHelper.debug(logTag,"getQryGivenGift---onSuccess---code:" + data.getCode() + ",msg:" + data.getMsg());
                    List<Map<String, Object>> orderList =  new ArrayList<Map<String, Object>>();
                    GivenGiftData giftData = data.getData();
                    if(giftData != null && giftData.getGiftList() != null){
                        for(GivenGift gift:giftData.getGiftList()){
                            Map<String, Object> order = new HashMap<String, Object>();
                            // Each gift becomes a map with its id as orderNo, its product id, and
                            // its count as a string, so a count of 3 is sent as "3".
                            order.put("orderNo",gift.getId());
                            order.put("prodId",gift.getProdId());
                            order.put("quantity", ""+gift.getProdNum());
                            orderList.add(order);
                        }
                    }
                    // The list is saved even when it is empty, replacing whatever the store held
                    // before.
                    GivenGiftStore.saveGiftList(orderList);
                    if(callBack != null){
                        queried = true;
                        LogHelper.debug(logTag,"getQryGivenGift result = " + orderList);
                        callBack.onGivenGiftCallback(orderList);
                    }
                }
            });
        }else{
            if(callBack != null){
                // When gifts are switched off or were already fetched, the caller gets an empty
                // list instead of no reply.
                callBack.onGivenGiftCallback(new ArrayList<Map<String,Object>>());
            }
        }
    }

    @Override
    public void upSendGivenGiftResult(String orderNO) {
        LogHelper.debug(logTag,"upSendGivenGiftResult: orderNO:" + orderNO);
        if(TextUtils.isEmpty(orderNO)){
            LogHelper.error(logTag,"upSendGivenGiftResult: empty orderNo !");
            return;
        }
        // Orders are recorded locally before the request, so they count as sent whether or not the
        // server call succeeds.
        GivenGiftStore.recordSentOrders(orderNO);
        Map<String, Object> map = new HashMap<String, Object>();
        if(AppType.SDK.equals(UserAppHelper.getAppType())){
            map.put("dbtId", SdkAppInfo.getAppId(UserApp.curApp()));
        }else{
            map.put("dbtId", UserAppHelper.getUmengAppKey());
        }
        map.put("deviceId",UserAppHelper.getDeviceId(false));
        List<UpGivenGiftResult> upSendGiftResList = new ArrayList<UpGivenGiftResult>();
        // orderNO may hold several ids joined by commas: "a1,b2" produces two result entries.
        for(String orderId:orderNO.split(",")){
            UpGivenGiftResult result = new UpGivenGiftResult();
            result.setId(orderId);
            upSendGiftResList.add(result);
        }
        map.put("upSendGiftResList",upSendGiftResList);
        HttpClientHelper.request(map,"https://pay.example:8609" + upSendPath,1 ,new TypeToken<SimpleResponse>(){}.getType(), new NetCallback<SimpleResponse>() {
            @Override
            public void onFailed(String code, String errorMsg) {
                LogHelper.debug(logTag,"upSendGivenGiftResult---onFailed---code:" + code + ",errorMsg:" + errorMsg);
            }

            @Override
            public void onSuccess(SimpleResponse data) {
                LogHelper.debug(logTag,"upSendGivenGiftResult---onSuccess---code:" + data.getCode() + ",msg:" + data.getMsg());
            }
        });
    }
}
