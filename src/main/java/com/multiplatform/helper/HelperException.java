/*
 * Checked exception that carries only a detail message.
 */
package com.multiplatform.helper;

public class HelperException extends Exception{
    public HelperException(String detailMessage) {
        super(detailMessage);
    }

}
