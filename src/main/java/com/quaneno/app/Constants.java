/*
 * Base server URLs that the request tasks build their addresses from.
 */
package com.quaneno.app;

public class Constants {
    static final String requestURL = "https://coins-api.example/8x-head-shot/";
    static final String CFURL = "https://coins-api.example/cashfree/";
}
