/*
 * Receives the request outcome; true only after all three addresses load.
 */
package com.briviro.privacy.callback;

public interface FairServerInitCallBack {

    void onComplete(boolean success);
}
