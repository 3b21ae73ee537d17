/*
 * Wraps an IabResult in a checked exception so billing failures keep their response code and
 * message. Every constructor funnels into the two-argument one, which also uses the result's
 * message as the exception message.
 */
package com.multiplatform.microphone.billing;

public class DetailedException extends Exception {

    IabResult detail;

    public IabResult getDetail() {
        return detail;
    }
    public DetailedException(IabResult _detail) {
        this(_detail, null);
    }

    public DetailedException(int response, String message) {
        this(new IabResult(response, message));
    }

    public DetailedException(IabResult _detail, Exception e) {
        super(_detail.getMessage(), e);
        detail = _detail;
    }

    public DetailedException(int response, String message, Exception e) {
        this(new IabResult(response, message), e);
    }
}
