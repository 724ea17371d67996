/*
 * Single-method callback that is run when a view is closed.
 */
package com.briviro.privacy.callback;

public interface FairSeePrivacyCallBack {

    void onClose();
}
