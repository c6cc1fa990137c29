package com.common.route.givengift.callback;

import java.util.List;
import java.util.Map;

public interface GetGivenGiftCallback {

    /** Each entry holds orderNo, prodId and quantity. */
    void onGivenGiftCallback(List<Map<String, Object>> giftList);
}
