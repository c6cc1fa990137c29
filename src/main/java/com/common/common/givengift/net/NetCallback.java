/*
 * A network call's outcome: the parsed data, or a failure code and message.
 */
package com.common.common.givengift.net;

public interface NetCallback<T> {

    void onSuccess(T data);

    void onFailed(String code, String errorMsg);
}
