package com.multiplatform.microphone.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get the message by calling
 * {@link #getMessage()}. You can also inquire whether a result is a
 * success or a failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int responseCode;
    String message;

    /**
     * A blank or null message is replaced by the description of the response code. Any other
     * message gets that description appended in parentheses.
     */
    public IabResult(int response, String message) {
        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Only response code 0 counts as success. Every other code, including negative ones, is a
     * failure.
     */
    public boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
