/*
 * A gift query response: SimpleResponse's fields plus the gift data.
 */
package com.common.common.givengift.bean;

import netbean.SimpleResponse;

public class PayQryGivenGiftOut extends SimpleResponse {

    private GivenGiftData data;

    public GivenGiftData getData() {
        return data;
    }
}
