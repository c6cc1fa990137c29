package gson.config.bean.local;

/**
 * A virtual sub-platform id: a network's unit that fills under a mediating platform.
 */
public class VirIds {
    public int platformId;
    public int adzPlat;
    public String virId;
    /** 1 when the sub-platform bids. */
    public int bidding;

    public int getPlatformId() {
        return platformId;
    }

    public int getAdzPlat() {
        return adzPlat;
    }

    public String getVirId() {
        return virId;
    }

    public int getBidding() {
        return bidding;
    }
}
