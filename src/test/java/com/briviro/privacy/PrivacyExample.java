/*
 * Walks the SDK's whole flow in one run and prints each step. It marks the network validated and
 * fetches settings with the key from the fair.app.key property, or demo_app_key when that property
 * is not set. It then shows the consent dialog and clicks agree, and finally opens the policy
 * dialog and closes it. The printed lines give the completion result, both agreement links and the
 * page each dialog's WebView loaded.
 */
package com.briviro.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.briviro.privacy.callback.FairPrivacyCallBack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the host app: a game's activity that fetches its privacy settings, asks for consent and
 * shows the policy again. Run it with the config server stand-in, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output, including the SDK's Log.i lines, to standard output so it
        // appears among the printed steps.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Without a validated network, init completes false and sends no request, as
        // FairServerInitTest shows.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        FairPrivacySDK sdk = FairPrivacySDK.getInstance();

        CountDownLatch done = new CountDownLatch(1);
        sdk.fairPrivacyInit(activity, System.getProperty("fair.app.key", "demo_app_key"), complete -> {
            System.out.println("onComplete: " + complete);
            done.countDown();
        });
        // The result of the wait is ignored, so after ten seconds the run goes on and prints
        // whatever links are in place.
        done.await(10, TimeUnit.SECONDS);
        System.out.println("privacy agreement: " + sdk.getPrivacyAgreement());
        System.out.println("user agreement: " + sdk.getUserAgreement());

        sdk.showPrivacyDialog(activity, new FairPrivacyCallBack() {
            @Override
            public void onAgree() {
                System.out.println("onAgree");
            }

            @Override
            public void onRefuse() {
                System.out.println("onRefuse");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // consent is null when no dialog was shown, for example after an earlier agree was kept;
        // the agree click is then skipped.
        if (consent != null) {
            WebView page = consent.findViewById(R.id.tv_content);
            System.out.println("consent dialog page: " + shadowOf(page).getLastLoadedUrl());
            consent.findViewById(R.id.tv_agree).performClick();
        }

        // Cleared so that the latest dialog read below is the policy dialog and not the consent
        // dialog.
        ShadowAlertDialog.reset();
        sdk.seePrivacyDialog(activity, () -> System.out.println("onClose"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = policy.findViewById(R.id.tv_content_wan);
        System.out.println("policy dialog page: " + shadowOf(page).getLastLoadedUrl());
        policy.findViewById(R.id.tv_cancel_wan).performClick();
    }
}
