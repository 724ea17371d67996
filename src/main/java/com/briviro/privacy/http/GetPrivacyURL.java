/*
 * Fetches the privacy popup, privacy agreement and user agreement addresses from a server and
 * stores them, with the fair_open switch, in the static fields inherited from FairConfig. GetNetIp
 * checks for a validated network, then runs a GET request on a new thread, reads the body with
 * getText and parses it as JSON. The outcome goes to FairServerInitCallBack, with true only when
 * FAIR_STATE is OK and all three addresses were read. The static fields are written from that
 * worker thread.
 */
package com.briviro.privacy.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.briviro.privacy.bean.FairConfig;
import com.briviro.privacy.callback.FairServerInitCallBack;
import com.briviro.privacy.util.FairLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPrivacyURL extends FairConfig {

    /**
     * Starts true, and a reply sets it false only when FAIR_OPEN is present and not exactly "YES".
     * A missing or unreadable FAIR_OPEN sets it back to true, and failed requests leave it as it
     * was.
     */
    public static boolean fair_open = true;

    private static volatile GetPrivacyURL mConfig;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static synchronized GetPrivacyURL getInstance() {
        if (mConfig == null) {
            synchronized (GetPrivacyURL.class) {
                if (mConfig == null) {
                    mConfig = new GetPrivacyURL();
                }
            }
        }
        return mConfig;
    }

    /**
     * Returns at once, and the result arrives through PrivacyUrlCallBack. With no usable network
     * the callback runs on the caller's thread before any thread starts; otherwise it runs on the
     * worker thread. The activity is used only for the network check.
     */
    public void GetNetIp(Activity activity, String fair_app_key, FairServerInitCallBack PrivacyUrlCallBack) {

        boolean netSystemUsable = isNetSystemUsable(activity);

        if (!netSystemUsable) {
            FairLog.SystemLog("请求隐私协议地址", "当前没有网络");
            PrivacyUrlCallBack.onComplete(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fair_return_text;

                    // When the fair.server.url system property is set, it replaces FAIR_SERVER_URL
                    // as the endpoint.
                    URL url = new URL(System.getProperty("fair.server.url", FAIR_SERVER_URL));

                    // 打开连接 获得HttpURLConnection对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //设置http必须参数
                    conn.setRequestProperty("fair_app_key", fair_app_key);

                    conn.setUseCaches(false);// 禁止缓存
                    conn.setRequestMethod("GET");
                    // Connecting and reading each time out after 1000 ms, and a timeout lands in
                    // the SocketTimeoutException handler, which reports false.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);

                    //模拟浏览器请求
                    conn.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");

                    //判断请求是否成功
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        try {
                            //如果返回值正常，数据在网络中是以流的形式得到服务端返回的数据
                            InputStream is = conn.getInputStream(); // 获取输入流

                            // getText closes the stream when it finishes; a read failure goes to
                            // the IOException handler below and reports false.
                            fair_return_text = getText(is);

                            JSONObject jsonObject = new JSONObject(fair_return_text);

                            try {
                                // FAIR_OPEN is handled apart from FAIR_STATE: only "YES" turns the
                                // switch on, so "yes" or "NO" both turn it off.
                                String agreement_switch = jsonObject.getString("FAIR_OPEN");

                                if (agreement_switch.equals("YES")) {
                                    fair_open = true;
                                    FairLog.SystemLog("当前App开启了隐私协议弹窗功能", "" + fair_open);
                                } else {
                                    fair_open = false;
                                    FairLog.SystemLog("当前App关闭了隐私协议弹窗功能", "" + fair_open);
                                }
                            } catch (Exception e) {
                                fair_open = true;
                                FairLog.SystemLog("是否开启隐私协议获取失败", "默认开启");
                            }

                            // This read sits outside the inner try, so a missing FAIR_STATE throws
                            // JSONException, which the JSON handler below turns into false.
                            String agreement_status = jsonObject.getString("FAIR_STATE");

                            try {
                                if (agreement_status.equals("OK")) {
                                    // The three keys are read in this order. If one is missing,
                                    // the JSON handler reports false, and fields assigned before
                                    // it keep their new values.
                                    privacy_popup = jsonObject.getString("PRIVACY_POPUP");
                                    privacy_agreement = jsonObject.getString("PRIVACY_AGREEMENT");
                                    user_agreement = jsonObject.getString("USER_AGREEMENT");
                                    FairLog.SystemLog("请求隐私协议地址成功", "PRIVACY_POPUP：" + privacy_popup);
                                    FairLog.SystemLog("请求隐私协议地址成功", "PRIVACY_AGREEMENT：" + privacy_agreement);
                                    FairLog.SystemLog("请求隐私协议地址成功", "USER_AGREEMENT：" + user_agreement);
                                    // The only call that reports success.
                                    PrivacyUrlCallBack.onComplete(true);// 成功
                                } else {
                                    FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码正常，但内部状态码\"FAIR_STATE\"不是OK：--->" + fair_return_text);
                                    PrivacyUrlCallBack.onComplete(false);
                                }
                            } catch (NullPointerException e) {

                                FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码正常，但内部状态码\"FAIR_STATE\"不存在，数据不合法：--->" + fair_return_text);
                                PrivacyUrlCallBack.onComplete(false);
                            }

                        } catch (JSONException e) {
                            FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码为200，正常，但对返回内容解析转JSON时报错！");
                            e.printStackTrace();
                            PrivacyUrlCallBack.onComplete(false);
                        } catch (IOException e) {
                            FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码为200，正常，但流读取返回内容时报错！");
                            e.printStackTrace();
                            PrivacyUrlCallBack.onComplete(false);
                        }

                    } else {
                        // Any status other than 200, including other 2xx codes, counts as failure.
                        FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址，返回状态码异常：" + conn.getResponseCode());
                        PrivacyUrlCallBack.onComplete(false);
                    }
                    conn.disconnect();
                } catch (SocketTimeoutException timeoutException) {
                    FairLog.SystemLog("请求隐私协议地址", "链接超时！");
                    timeoutException.printStackTrace();
                    PrivacyUrlCallBack.onComplete(false);
                } catch (Exception e) {
                    FairLog.SystemLog("请求隐私协议地址", "游戏内向服务端请求隐私协议地址报错啦！");
                    e.printStackTrace();
                    PrivacyUrlCallBack.onComplete(false);
                }
            }
        }).start();
    }

    /**
     * True only when the active network is validated as reaching the internet. Below Android M, or
     * with no active network, the result is false, so GetNetIp fails without sending a request.
     */
    public static boolean isNetSystemUsable(Activity context) {
        boolean isNetUsable = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //getActiveNetwork() 需要 Android M 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //获取当前活动的网络
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (networkCapabilities != null) {
                //  检查设备是否可以通过Wi-Fi,手机等其它方式连接至互联网
                isNetUsable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return isNetUsable;
    }

    /**
     * Reads the whole body line by line and adds a newline after each line, so a one-line body
     * {"a":1} comes back as {"a":1} plus a trailing newline, which JSON parsing ignores.
     */
    private String getText(InputStream input) throws IOException {

        BufferedReader bufferReader = new BufferedReader(
                new InputStreamReader(input));

        StringBuilder builder = new StringBuilder();

        String line;


        try {
            while ((line = bufferReader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } finally {
            // Closing the reader also closes the connection's input stream, even after a failed read.
            bufferReader.close();
        }

        return builder.toString();
    }

}
