/*
 * Shared static defaults for the privacy popup page and both agreement pages, plus the server
 * endpoint whose reply can replace them.
 */
package com.briviro.privacy.bean;

public class FairConfig {
    //获取服务端自己的地址
    protected static final String FAIR_SERVER_URL = "https://gateway.sdk-vendor.example/api/sys/properties/privacyurl";

    //本地测试  fair_privacy  Url在服务器上没打开的时候的本地地址
    protected static final String PRIVACY_POPUP = "file:///android_asset/briviro_privacyhtml.html";

    /**
     * Starts as the bundled asset page and changes only after a server reply whose state is OK.
     */
    protected static String privacy_popup = PRIVACY_POPUP;

    protected static String privacy_agreement = "https://www.sdk-vendor.example/resource/ys.html?s=1";

    protected static String user_agreement = "https://www.sdk-vendor.example/resource/sdkRule.html?s=1";

    private static volatile FairConfig mConfig;
}
