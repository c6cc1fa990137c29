/*
 * Asks for pending gift orders through a callback and reports an order number back.
 */
package com.common.route.givengift;

import com.common.route.givengift.callback.GetGivenGiftCallback;

public interface GivenGiftProvider {

    void getQryGivenGift(GetGivenGiftCallback callBack);

    void upSendGivenGiftResult(String orderNO);
}
