/*
 * Starts the main activity as the launcher would, against a stub server, completes the page load
 * and drains the main looper so posted work runs. It then collects every activity that was started
 * and prints the loaded URL, those activities and the scripts run in the page. Finally it checks
 * that main_url was loaded and that both the splash and the permission guide were opened.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import pyxis.PyxisStubServer;

/** The app's start, as the launcher starts it; the README's start command runs this and prints what the app did. */
public class AppStartTest extends MainActivityTestBase {

    @Test
    public void startOpensSplashAndPermissionGuideAndLoadsMainUrl() throws Exception {
        PyxisStubServer server = new PyxisStubServer().start();
        try {
            start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            pageLoaded(page.getLastLoadedUrl());
            // Idling runs tasks posted during the page-load handling, so the started activities
            // are complete before they are read.
            shadowOf(Looper.getMainLooper()).idle();

            List<String> opened = new ArrayList<>();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                opened.add(next.getComponent().getClassName());
            }
            System.out.println("[UMobile] loaded " + page.getLastLoadedUrl());
            opened.forEach(name -> System.out.println("[UMobile] opened " + name));
            page.scripts.forEach(script -> System.out.println("[UMobile] ran in page: " + script));

            assertEquals(string("main_url"), page.getLastLoadedUrl());
            assertTrue(opened.contains(UMobileSplashActivity.class.getName()));
            assertTrue(opened.contains(UMobilePermissionActivity.class.getName()));
        } finally {
            server.stop();
        }
    }
}
