/*
 * Wraps the list of gift orders carried in a gift query's data.
 */
package com.common.common.givengift.bean;

import java.util.List;

public class GivenGiftData {

    private List<GivenGift> giftList;

    public List<GivenGift> getGiftList() {
        return giftList;
    }
}
