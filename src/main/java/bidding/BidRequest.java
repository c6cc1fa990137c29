/*
 * Holds one server-to-server bid request. Each setter stores its value and returns the same
 * object, so a request is built in one chained expression. There are no getters, so the fields are
 * read only when the object is handled as a whole, such as when it is turned into JSON.
 */
package bidding;

/**
 * A server-to-server bid request, sent by the mediation core as JSON.
 */
public class BidRequest {
    private String appId;
    private String placementId;
    private String platId;
    private String adzTag;
    /**
     * instl and adzType are ints, so they stay 0 when their setters are never called.
     */
    private int instl;
    private String token;
    private String sdkVer;
    private String zKey;
    private int adzType;

    public BidRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public BidRequest setPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public BidRequest setPlatId(String platId) {
        this.platId = platId;
        return this;
    }

    public BidRequest setAdzTag(String adzTag) {
        this.adzTag = adzTag;
        return this;
    }

    public BidRequest setInstl(int instl) {
        this.instl = instl;
        return this;
    }

    public BidRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public BidRequest setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
        return this;
    }

    public BidRequest setzKey(String zKey) {
        this.zKey = zKey;
        return this;
    }

    public BidRequest setAdzType(int adzType) {
        this.adzType = adzType;
        return this;
    }
}
