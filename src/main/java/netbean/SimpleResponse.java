package netbean;

/**
 * The pay server's answer: a code ("0" is success) and a message.
 */
public class SimpleResponse {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
