/*
 * Holds a billing response code and a message; success means the code equals
 * IabHelper.BILLING_RESPONSE_RESULT_OK, and every other code counts as failure.
 */
package com.selvitix.organizer.util;

/**
 * Outcome of an in-app billing operation: a billing response code (0 = OK, other values are Play
 * response codes or the helper's own negative codes) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the stored text, so a message "x" with response 1 reads "x
        // (response: 1)". A null message becomes "null (response: 1)".
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
