/*
 * Pairs a response code with a message. Success means exactly 0, so both Play's error codes and
 * this package's negative codes count as failures.
 */
package com.seltebex.texaspoker.iap;

/**
 * 一次计费操作的结果：Play 的响应码（原样）或 IabHelper 自己的负数码，以及说明。
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example: "IabResult: User canceled. (response: -1005)".
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
