/*
 * Callback for the user's two possible answers: agree or refuse.
 */
package com.briviro.privacy.callback;

public interface FairPrivacyCallBack {
    void onAgree();

    void onRefuse();
}
