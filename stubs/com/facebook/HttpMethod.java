/*
 * Stand-in for the Facebook SDK's HttpMethod. The Facebook sign-in service is not rebuilt here:
 * this folder holds only what the app calls, enough for its code to run.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
