package com.vungle.warren.error;

/**
 * Stand-in for Vungle's VungleException (publisher-sdk-android 6.x): an error with its code.
 */
public class VungleException extends Exception {
    public static final int PLACEMENT_NOT_FOUND = 13;
    public static final int INCORRECT_APP_ID = 21;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
