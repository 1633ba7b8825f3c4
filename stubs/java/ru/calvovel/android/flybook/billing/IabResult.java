// Part of the billing stand-in (see IabHelper): the outcome of a billing call.
package ru.calvovel.android.flybook.billing;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Both branches show the bare response number; the in-app billing sample's IabResult shows
        // the response's description text in those places.
        mMessage = message == null || message.trim().length() == 0 ? "response " + response
                : message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
