package com.torlazo.qualitytime.utils.iab;

/**
 * Exception thrown when Base64 input cannot be decoded.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    /**
     * Carries a description of why the input could not be decoded.
     */
    public Base64DecoderException(String s) {
        super(s);
    }

}
