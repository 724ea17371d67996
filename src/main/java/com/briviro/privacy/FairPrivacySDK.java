/*
 * Public entry point of the privacy SDK: one shared instance whose methods each forward straight
 * to the FairPrivacyImpl singleton, which holds the dialog and URL logic. fairPrivacyInit passes
 * the key and init callback on to the server lookup, while the dialog methods and the two URL
 * getters work on state kept by that implementation.
 */
package com.briviro.privacy;

import android.app.Activity;

import com.briviro.privacy.action.FairPrivacyImpl;
import com.briviro.privacy.callback.FairPrivacyCallBack;
import com.briviro.privacy.callback.FairSeePrivacyCallBack;
import com.briviro.privacy.callback.FairServerInitCallBack;

public class FairPrivacySDK {


    /** 静态属性，保存类的唯一实例 */
    private static volatile FairPrivacySDK mConfig = null;

    /**
     * 公共方法，获取该类的唯一实例。支持多线程。
     */
    public static FairPrivacySDK getInstance() {
        // The whole check-and-create runs under the class lock, so concurrent first calls still
        // build only one instance, and every call takes the lock.
        synchronized (FairPrivacySDK.class) {
            if (mConfig == null) {
                synchronized (FairPrivacySDK.class) {
                    if (mConfig == null) {
                        mConfig = new FairPrivacySDK();
                    }
                }
            }
            return mConfig;
        }
    }

    //初始化接口
    public void fairPrivacyInit(Activity activity, String key, FairServerInitCallBack fairServerInitCallBack){
        FairPrivacyImpl.getInstance().getServerInit(activity, key, fairServerInitCallBack);
    }

    //展示隐私弹窗
    public void showPrivacyDialog(Activity activity, FairPrivacyCallBack fairPrivacyCallBack) {
        FairPrivacyImpl.getInstance().privacyDialog(activity, fairPrivacyCallBack);
    }

    //查看隐私弹窗
    public void seePrivacyDialog(Activity activity, FairSeePrivacyCallBack fairSeePrivacyCallBack){
        FairPrivacyImpl.getInstance().seePrivacyDialog(activity, fairSeePrivacyCallBack);
    }


    //获取渠道隐私协议
    public String getPrivacyAgreement(){
        return FairPrivacyImpl.getInstance().getPrivacyAgreement();
    }

    //获取渠道用户协议
    public String getUserAgreement(){
        return FairPrivacyImpl.getInstance().getUserAgreement();
    }

}
