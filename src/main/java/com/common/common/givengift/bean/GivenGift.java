package com.common.common.givengift.bean;

/**
 * One gift order: its order number (id), the product and how many.
 */
public class GivenGift {

    private String id;
    private String prodId;
    private int prodNum;

    public String getId() {
        return id;
    }

    public String getProdId() {
        return prodId;
    }

    public int getProdNum() {
        return prodNum;
    }
}
