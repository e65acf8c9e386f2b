/*
 * Checks the main activity's back handling after a loaded start, with the test page answering the
 * scripts the activity runs. On the main page the DIALOG_CNT localStorage value decides the
 * outcome. On other pages back goes through history or loads main_url. With pyxisVersion set to
 * PYXIS2, the page's backButtonPress is preferred, then history, then the finish confirmation.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackButtonTest extends MainActivityTestBase {

    @Before
    public void startApp() {
        startLoaded();
    }

    /**
     * Also checks the positive button's handler: confirming must leave the activity finishing.
     */
    private void assertAsksToFinish() {
        assertEquals(string("confirm_finish"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pyxis3MainPageWithNoOpenDialogAsksToFinish() {
        page.setCanGoBack(true);
        activity.onBackPressed();
        // A count of "1" on the main page gives one history step and no exit dialog; a null count
        // then leads to the exit question.
        page.answer("getItem('DIALOG_CNT')", "\"1\"");
        assertEquals(1, page.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        page.answer("getItem('DIALOG_CNT')", "null");
        assertAsksToFinish();
    }

    @Test
    public void pyxis3OtherPageGoesBackOrLoadsTheMainPage() {
        // With no history, a subpage answered with count "0" loads main_url instead.
        webView.loadUrl(string("main_url") + "books/1");
        activity.onBackPressed();
        page.answer("getItem('DIALOG_CNT')", "\"0\"");
        assertEquals(string("main_url"), page.getLastLoadedUrl());

        webView.loadUrl(string("main_url") + "books/1");
        page.setCanGoBack(true);
        activity.onBackPressed();
        page.answer("getItem('DIALOG_CNT')", "\"0\"");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherVersionsUseThePageBackButtonElseHistoryElseAskToFinish() {
        UMobileMainActivity.pyxisVersion = "PYXIS2";
        activity.onBackPressed();
        page.answer("typeof backButtonPress", "true");
        assertTrue(page.ran("backButtonPress();"));

        page.setCanGoBack(true);
        activity.onBackPressed();
        page.answer("typeof backButtonPress", "false");
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        activity.onBackPressed();
        page.answer("typeof backButtonPress", "false");
        assertAsksToFinish();
    }
}
