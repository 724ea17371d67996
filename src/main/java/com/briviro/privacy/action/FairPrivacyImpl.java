/*
 * Runs the consent dialog and the read-only policy dialog, and returns agreement URLs held in
 * fields inherited from FairConfig. The two public dialog methods store the activity and callback
 * in fields and post a message. The handler then builds the dialog on its Looper's thread, reading
 * those fields at that moment. startDialog reports agreement without a dialog when the server flag
 * is off or a consent note is already saved; otherwise a WebView shows privacy_popup and the agree
 * button saves the note. Both dialogs fall back to a bundled asset page when the main page fails
 * to load.
 */
package com.briviro.privacy.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briviro.privacy.R;
import com.briviro.privacy.bean.FairConfig;
import com.briviro.privacy.callback.FairPrivacyCallBack;
import com.briviro.privacy.callback.FairSeePrivacyCallBack;
import com.briviro.privacy.callback.FairServerInitCallBack;
import com.briviro.privacy.http.GetPrivacyURL;
import com.briviro.privacy.util.FairLog;
import com.briviro.privacy.util.SaveData;

public class FairPrivacyImpl extends FairConfig {

    /** 静态属性，保存类的唯一实例 */
    private static volatile FairPrivacyImpl mConfig = null;

    /**
     * Activities for the pending consent and viewing dialogs, written by the public methods and
     * read by the handler; a second call before the message runs overwrites the first, so both
     * queued messages show with the newer values.
     */
    private Activity mActivityPrivacy;
    private Activity mActivitySee;

    /**
     * Callbacks paired with those activities and kept the same way; each dialog captures its
     * callback when built, so a later overwrite does not reach a dialog already on screen.
     */
    private FairPrivacyCallBack mFairPrivacyCallBack;
    private FairSeePrivacyCallBack mFairSeePrivacyCallBack;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance; that thread must have a Looper, and both dialogs are created on it.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 comes from privacyDialog and 2 from seePrivacyDialog; any other value is
            // ignored.
            switch (msg.what){
                case 1:
                    startDialog(mActivityPrivacy, mFairPrivacyCallBack);
                    break;
                case 2:
                    seeDialog(mActivitySee, mFairSeePrivacyCallBack);
                    break;
            }
        }
    };

    /**
     * 公共方法，获取该类的唯一实例。支持多线程。
     */
    public static FairPrivacyImpl getInstance () {
        // As in the SDK entry class, the lock covers the whole check, so only one instance is ever
        // built.
        synchronized (FairPrivacyImpl.class) {
            if (mConfig == null) {
                synchronized (FairPrivacyImpl.class) {
                    if (mConfig == null) {
                        mConfig = new FairPrivacyImpl ();
                    }
                }
            }
            return mConfig;
        }
    }

    /**
     * Hands the activity, key and callback to GetPrivacyURL without touching this object's fields;
     * startDialog later reads the static GetPrivacyURL.fair_open flag.
     */
    public void getServerInit(Activity activity, String key, FairServerInitCallBack fairServerInitCallBack){
        GetPrivacyURL.getInstance().GetNetIp(activity, key, fairServerInitCallBack);
    }

    public void privacyDialog(Activity activity, FairPrivacyCallBack fairPrivacyCallBack){
        mActivityPrivacy = activity;
        mFairPrivacyCallBack = fairPrivacyCallBack;
        // obtainMessage takes a pooled message already targeted at mHandler; sending returns at
        // once, so the dialog appears only after the handler runs and this method reports nothing
        // itself.
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Consent is settled one of three ways: flag off, note already saved, or a dialog whose
     * buttons report the choice. The callback comes in as a parameter, so the listeners keep this
     * call's callback even if the field changes later.
     */
    private void startDialog(Activity activity, FairPrivacyCallBack fairPrivacyCallBack) {
        try {
            //未开启隐私弹窗时直接回调同意
            // When the server flag is off, consent is treated as given: onAgree fires, and neither
            // a dialog nor a saved note is produced.
            if(!GetPrivacyURL.fair_open){
                if(fairPrivacyCallBack != null){
                    fairPrivacyCallBack.onAgree();
                }
                return;
            }

            //如果用户之前点击过同意则不再弹窗
            String strPrivacy = SaveData.getSettingNote(activity, "isAuthUser", "user");
            if (strPrivacy == null) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                // AlertDialog installs its own layout when first shown, so the custom layout is
                // set on the window after show() to replace it; setCancelable(false) blocks
                // back-key and outside-touch dismissal, leaving the two buttons as the only way
                // out.
                alertDialog.show();
                alertDialog.setCancelable(false);
                Window window = alertDialog.getWindow();
                // With a null window no content or listeners are set, so the dialog stays on
                // screen empty and no callback fires.
                if (window != null) {
                    window.setContentView(R.layout.dialog_initmate);
                    window.setGravity(Gravity.CENTER);
                    // A transparent window leaves only the layout's own background visible.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    WebView tvContent = window.findViewById(R.id.tv_content);
                    TextView tvCancel = window.findViewById(R.id.tv_cancel);
                    TextView tvAgree = window.findViewById(R.id.tv_agree);


                    // The page is the inherited privacy_popup URL, the same one seeDialog loads.
                    tvContent.loadUrl(privacy_popup);

                    WebSettings webSettings = tvContent.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    WebViewClient webViewClient = new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Links open in this same WebView: the URL is loaded here and
                            // returning true keeps WebView from handing it to another app, so the
                            // user stays inside the dialog.
                            if (url != "") {
                                view.loadUrl(url);
                                FairLog.SystemLog("展示隐私弹窗", "当前跳转url为:" + url);
                            }
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            // This callback is also reported for failing sub-resources; only a
                            // failed main page is replaced with the bundled asset page.
                            if (request.isForMainFrame()) {
                                FairLog.SystemLog("展示隐私弹窗", "当前URL地址" + request.getUrl() + "错误，将加载默认地址。 Error：" + error.getErrorCode());
                                // The replacement page ships in the app's assets, so it can load
                                // without a network connection.
                                view.loadUrl("file:///android_asset/briviro_privacyhtml.html");
                            }
                        }
                    };
                    tvContent.setWebViewClient(webViewClient);
                    ProgressBar progressBar=window.findViewById(R.id.briviro_progress_bar);
                    WebChromeClient webChromeClient = new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            // Progress runs from 0 to 100; for example 40 shows the bar at 40, and
                            // 100 hides it until the next load reports less.
                            if (newProgress == 100) {
                                progressBar.setVisibility(View.GONE);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(newProgress);
                            }
                        }
                    };
                    tvContent.setWebChromeClient(webChromeClient);

                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FairLog.SystemLog("展示隐私弹窗", "用户本次拒绝隐私协议");
                            // The dialog is closed before the callback runs, so a callback that
                            // finishes the activity or opens another screen does so with no dialog
                            // left on top.
                            alertDialog.cancel();
                            alertDialog.dismiss();
                            if(fairPrivacyCallBack != null){
                                fairPrivacyCallBack.onRefuse();
                            }
                        }
                    });
                    tvAgree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FairLog.SystemLog("展示隐私弹窗", "用户本次同意隐私协议");
                            // The note is saved before onAgree fires, so a privacyDialog call made
                            // from inside onAgree already finds it and skips the dialog.
                            SaveData.saveSettingNote(activity, "isAuthUser", "user", "Agree");
                            alertDialog.cancel();
                            alertDialog.dismiss();
                            if(fairPrivacyCallBack != null){
                                fairPrivacyCallBack.onAgree();
                            }
                        }
                    });

            }
            }else{
                //用户已经同意过了直接回调同意
                if(fairPrivacyCallBack != null){
                    // With a null callback nothing is logged or reported on this path.
                    FairLog.SystemLog("展示隐私弹窗", "用户之前同意过隐私协议");
                    fairPrivacyCallBack.onAgree();
                }

            }
        } catch (Exception e) {
            // Any exception while building the dialog, such as a missing view or a failed show, is
            // reported as agreement so the caller is not left waiting; no note is saved, so the
            // next call tries the dialog again.
            FairLog.SystemLog("展示隐私弹窗", "游戏内展示隐私协议弹窗报错啦，但报错了，建议先让用户进游戏，已默认回调onAgree接口。");
            if(fairPrivacyCallBack != null){
                fairPrivacyCallBack.onAgree();
            }
            e.printStackTrace();
        }

    }



    /**
     * Same deferral as privacyDialog, but with message 2 and its own field pair, so a pending
     * consent dialog and a viewing dialog do not overwrite each other's arguments.
     */
    public void seePrivacyDialog(Activity activity, FairSeePrivacyCallBack fairSeePrivacyCallBack) {
        mActivitySee = activity;
        mFairSeePrivacyCallBack = fairSeePrivacyCallBack;
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        mHandler.sendMessage(msg);
    }

    /**
     * This is a read-only view of the policy: nothing is saved and there is no agree button. Only
     * the close button ends it and fires onClose; a failure to build it fires onClose as well.
     */
    private void seeDialog(Activity activity, FairSeePrivacyCallBack fairSeePrivacyCallBack){
        try {
            // Neither the server flag nor the saved note is checked: this dialog appears on every
            // call.
            AlertDialog alertDialogWAN = new AlertDialog.Builder(activity).create();
            alertDialogWAN.show();
            alertDialogWAN.setCancelable(false);
            Window window = alertDialogWAN.getWindow();
            if(window!=null){
                window.setContentView(R.layout.dialog_initmate_wan);
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Uses the _wan layout and view IDs, kept apart from the consent dialog's views.
                WebView tvContent_wan= window.findViewById(R.id.tv_content_wan);
                TextView tvCancel_wan = window.findViewById(R.id.tv_cancel_wan);
                //加载隐私政策地址
                tvContent_wan.loadUrl(privacy_popup);
                WebSettings webSettings = tvContent_wan.getSettings();
                webSettings.setJavaScriptEnabled(true);
                WebViewClient webViewClient = new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Same in-view navigation as the consent dialog: the link loads here and
                        // true keeps it in this WebView.
                        if (url != "") {
                            view.loadUrl(url);
                            FairLog.SystemLog("查看隐私弹窗", "当前跳转url为:" + url);
                        }
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if (request.isForMainFrame()) {
                            FairLog.SystemLog("查看隐私弹窗", "当前URL地址" + request.getUrl() + "错误，将加载默认地址。 Error：" + error.getErrorCode());
                            view.loadUrl("file:///android_asset/briviro_privacyhtml.html");
                        }
                    }
                };
                tvContent_wan.setWebViewClient(webViewClient);
                // The progress bar behaves as in the consent dialog: hidden at 100, otherwise
                // shown with the current value.
                ProgressBar progressBarWAN = window.findViewById(R.id.briviro_progress_bar_wan);
                WebChromeClient webChromeClient = new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        if (newProgress == 100) {
                            progressBarWAN.setVisibility(View.GONE);
                        } else {
                            progressBarWAN.setVisibility(View.VISIBLE);
                            progressBarWAN.setProgress(newProgress);
                        }
                    }
                };
                tvContent_wan.setWebChromeClient(webChromeClient);
                tvCancel_wan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FairLog.SystemLog("查看隐私弹窗", "用户关闭隐私协议弹窗");
                        alertDialogWAN.cancel();
                        alertDialogWAN.dismiss();
                        if(fairSeePrivacyCallBack != null){
                            fairSeePrivacyCallBack.onClose();
                        }
                    }
                });

            }

        }catch (Exception e){
            // A failure here reports onClose, so a caller waiting for the dialog to end goes on.
            FairLog.SystemLog("查看隐私弹窗", "游戏内查看隐私协议弹窗报错啦");
            if(fairSeePrivacyCallBack != null){
                fairSeePrivacyCallBack.onClose();
            }
            e.printStackTrace();
        }
    }



    //获取隐私协议地址
    public String getPrivacyAgreement(){
        // Returns the inherited privacy_agreement field as it stands when called; no request is
        // made here, so the result is whatever FairConfig holds at that moment.
        FairLog.SystemLog("获取隐私协议弹窗URL为：", privacy_agreement);
        return privacy_agreement;
    }

    //获取用户协议地址
    public String getUserAgreement(){
        // Same as getPrivacyAgreement, for the inherited user_agreement field.
        FairLog.SystemLog("获取用户协议弹窗URL为：", user_agreement);
        return user_agreement;
    }

}
