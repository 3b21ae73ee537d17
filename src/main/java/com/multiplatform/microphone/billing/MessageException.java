/*
 * Checked exception that carries only a text message, with no code or cause.
 */
package com.multiplatform.microphone.billing;

public class MessageException extends Exception {

    public MessageException(String _message) {
        super(_message);
    }

}
