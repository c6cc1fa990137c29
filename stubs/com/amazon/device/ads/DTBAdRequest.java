// Stand-in for Amazon Publisher Services' bid request (an ad service, not rebuilt): the slot an
// Amazon bid is asked for; MAX's Amazon adapter runs it when the ad loads.
package com.amazon.device.ads;

public class DTBAdRequest {

    private final String slotUUID;

    public DTBAdRequest(String slotUUID) {
        this.slotUUID = slotUUID;
    }
}
