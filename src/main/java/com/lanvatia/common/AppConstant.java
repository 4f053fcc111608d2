/*
 * Holds the app key and secret key sent during activation and engine initialization.
 */
package com.lanvatia.common;

public class AppConstant {
    //评测云appKey
    public final static String VOICE_EVALUATE_APP_KEY = "YOUR_APP_KEY";
    //评测云secretKey
    public final static String VOICE_EVALUATE_APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";
}
