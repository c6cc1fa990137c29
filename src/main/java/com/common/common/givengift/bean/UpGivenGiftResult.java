/*
 * Carries the id of one gift order when its result is uploaded.
 */
package com.common.common.givengift.bean;

public class UpGivenGiftResult {

    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
