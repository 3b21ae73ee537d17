/*
 * Both logging methods have empty bodies, so every call to them does nothing.
 */
package com.multiplatform.helper;

public class Logger {

    public static void logMessage(Object message) {
    }

    public static void logWithTag(String tag,Object message) {
    }
}
