package bidding;

/**
 * A server-to-server bid's answer: the ad payload, the price and the win and loss notice URLs.
 */
public class BidResult {
    private String payLoad;
    private double price;
    private String nurl;
    private String lurl;

    public String getPayLoad() {
        return payLoad;
    }

    public double getPrice() {
        return price;
    }

    public String getNurl() {
        return nurl;
    }

    public String getLurl() {
        return lurl;
    }
}
