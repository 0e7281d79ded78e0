/*
 * Binds Java to native methods in the nlp_parser library, which is loaded once when the class
 * initializes.
 */
package com.baidu.nlp;

/**
 * NLP jni class.
 */
public final class NlpJNI {

    static {
        // Throws UnsatisfiedLinkError if the library cannot be found, so the class fails to
        // initialize.
        System.loadLibrary("nlp_parser");
    }

    public native byte[] quparseJNI(byte[] query);
    public native String quveriosnJNI();
    public native int qufreeJNI();
    public native int quinitJNI(String resourceDir, String conf, byte[] domainJson, byte[] platformJson);
}
