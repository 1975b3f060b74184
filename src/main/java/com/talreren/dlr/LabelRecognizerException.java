/*
 * Checked exception pairing a numeric errorCode with its message; the tests accept any non-zero
 * code as a reported failure.
 */
package com.talreren.dlr;

/**
 * Thrown when a label recognizer call fails. The native calls return it with errorCode 0 on
 * success; every error they report carries a non-zero errorCode.
 */
public class LabelRecognizerException extends Exception
{
    public int errorCode;

    public LabelRecognizerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Leaves errorCode at the int default, 0.
     */
    public LabelRecognizerException(String message) {
        super(message);
    }
}
