/*
 * Drives the SDK's consent and policy dialogs in a Robolectric activity and checks, through the
 * latest AlertDialog shown, which page each WebView loads and which callbacks fire. Each test asks
 * for a dialog, runs the main looper so the dialog appears, clicks one of its views and then asks
 * again to see what was kept. The callBack field appends every callback to calls in order, so a
 * list of agree, agree records both the click and the later agree that comes without a dialog.
 */
package com.briviro.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.briviro.privacy.callback.FairPrivacyCallBack;
import com.briviro.privacy.http.GetPrivacyURL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The consent dialog and the read-only policy dialog, as a host app's activity calls them. */
@RunWith(RobolectricTestRunner.class)
public class FairPrivacySDKTest {
    /**
     * The page the tests expect each dialog to load when no fetched popup URL has replaced it.
     */
    private static final String BUNDLED_PAGE = "file:///android_asset/briviro_privacyhtml.html";

    private final List<String> calls = new ArrayList<>();
    private final FairPrivacyCallBack callBack = new FairPrivacyCallBack() {
        @Override
        public void onAgree() {
            calls.add("agree");
        }

        @Override
        public void onRefuse() {
            calls.add("refuse");
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Asks for the consent dialog and returns the newest dialog shown, null when none was. */
    static AlertDialog showPrivacyDialog(Activity activity, FairPrivacyCallBack callBack) {
        // Clearing the shadow's record first means a null result says this call showed nothing,
        // rather than returning a dialog left from an earlier call.
        ShadowAlertDialog.reset();
        FairPrivacySDK.getInstance().showPrivacyDialog(activity, callBack);
        // Runs the work queued on the main looper, so a dialog posted there is shown before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void agreeIsSavedAndLaterCallsAgreeWithoutDialog() {
        AlertDialog dialog = showPrivacyDialog(activity, callBack);
        WebView content = dialog.findViewById(R.id.tv_content);
        assertEquals(BUNDLED_PAGE, shadowOf(content).getLastLoadedUrl());
        assertNotNull(dialog.findViewById(R.id.briviro_progress_bar));

        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("agree"), calls);

        // Agreement was kept, so the second request shows no dialog and reports agree straight
        // away.
        assertNull(showPrivacyDialog(activity, callBack));
        assertEquals(List.of("agree", "agree"), calls);
    }

    @Test
    public void cancelRefusesAndSavesNothing() {
        AlertDialog dialog = showPrivacyDialog(activity, callBack);
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("refuse"), calls);

        // Nothing was kept on refuse, so the dialog comes back and no callback fires until one of
        // its buttons is clicked.
        assertNotNull(showPrivacyDialog(activity, callBack));
        assertEquals(List.of("refuse"), calls);
    }

    @Test
    public void serverSwitchOffAgreesWithoutDialog() {
        // fair_open is static and shared by every test, so the finally block puts it back to true
        // for the tests that follow.
        GetPrivacyURL.fair_open = false;
        try {
            assertNull(showPrivacyDialog(activity, callBack));
            assertEquals(List.of("agree"), calls);
        } finally {
            GetPrivacyURL.fair_open = true;
        }
    }

    @Test
    public void seePrivacyDialogShowsPolicyAndCloses() {
        List<String> closed = new ArrayList<>();
        ShadowAlertDialog.reset();
        FairPrivacySDK.getInstance().seePrivacyDialog(activity, () -> closed.add("close"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView content = dialog.findViewById(R.id.tv_content_wan);
        assertEquals(BUNDLED_PAGE, shadowOf(content).getLastLoadedUrl());
        assertNotNull(dialog.findViewById(R.id.briviro_progress_bar_wan));

        // The policy dialog has its own views with the _wan suffix; its cancel view closes it and
        // fires the close callback exactly once.
        dialog.findViewById(R.id.tv_cancel_wan).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("close"), closed);
    }
}
