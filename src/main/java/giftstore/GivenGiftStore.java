package giftstore;

import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the last gift list and the orders recorded as sent; a sent order is dropped from a later
 * gift list, so each gift is granted once.
 */
public class GivenGiftStore {

    private static final String GIFT_LIST_KEY = "given_gift_list";
    private static final String SENT_ORDERS_KEY = "given_gift_sent_orders";

    /**
     * Drops the orders already sent from the list, then keeps it.
     */
    public static synchronized void saveGiftList(List<Map<String, Object>> giftList) {
        Set<String> sent = sentOrders();
        JSONArray saved = new JSONArray();
        for (Iterator<Map<String, Object>> it = giftList.iterator(); it.hasNext(); ) {
            Map<String, Object> gift = it.next();
            if (sent.contains(String.valueOf(gift.get("orderNo")))) {
                it.remove();
            } else {
                saved.put(new JSONObject(gift));
            }
        }
        SharedPreferencesUtil.getInstance().setString(GIFT_LIST_KEY, saved.toString());
    }

    public static synchronized void recordSentOrders(String orderNos) {
        Set<String> sent = sentOrders();
        for (String orderNo : orderNos.split(",")) {
            if (!TextUtils.isEmpty(orderNo)) {
                sent.add(orderNo);
            }
        }
        SharedPreferencesUtil.getInstance().setString(SENT_ORDERS_KEY, TextUtils.join(",", sent));
    }

    private static Set<String> sentOrders() {
        String saved = SharedPreferencesUtil.getInstance().getString(SENT_ORDERS_KEY, "");
        Set<String> sent = new HashSet<>(Arrays.asList(saved.split(",")));
        sent.remove("");
        return sent;
    }
}
