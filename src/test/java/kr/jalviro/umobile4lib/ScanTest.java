/*
 * Follows each scan from a barcode.scan link the page follows, through the screen the app starts
 * for it, to the URL the app then loads. Barcode results come back from the capture screen as
 * SCAN_RESULT. NFC and RF tag screens are built from the started intent, given a tag through the
 * NFC adapter shadow, and their result is relayed to MainActivity. NFC is enabled and the first
 * page loaded before each test; the expected URLs add code and mode, or serialNo, to the link's
 * returnUrl.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

import kr.jalviro.umobile4lib.common.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Each scan starts from a barcode.scan link in the page and ends in what MainActivity does with the result. */
public class ScanTest extends MainActivityTestBase {
    /**
     * Passed in every scan link; the result URL is built on it.
     */
    private static final String RETURN_URL = "http://localhost:18080/pyxis/return";
    private static final byte[] CARD_ID = {0x04, (byte) 0xA2, 0x3F, 0x10};
    private static final int NFC_A = 1, NDEF = 6;
    /**
     * NDEF messages the writable tag received through ndefWrite, in order.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void startApp() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        startLoaded();
    }

    private Intent scanLink(String mode, String type, Class<?> scanner) {
        // A null type leaves the type parameter out; startedActivity returns null when no screen
        // of that class was started.
        route("umobile2://barcode.scan?returnUrl=" + RETURN_URL + "&mode=" + mode + (type == null ? "" : "&type=" + type));
        return startedActivity(scanner);
    }

    /** Runs the NFC screen the app started on one tag and hands its result back to MainActivity. */
    private ShadowActivity scanTag(Intent started, Tag tag) {
        // Builds the class the app actually started, so RF tag links run UMobileRfTagActivity.
        Class<? extends UMobileNFCActivity> screen = started.getComponent().getClassName().endsWith("RfTagActivity")
                ? UMobileRfTagActivity.class : UMobileNFCActivity.class;
        Activity scanner = Robolectric.buildActivity(screen, started).setup().get();
        // A null tag skips discovery, for screens that end by themselves on creation.
        if (tag != null) shadowOf(NfcAdapter.getDefaultAdapter(scanner)).dispatchTagDiscovered(tag);
        ShadowActivity result = shadowOf(scanner);
        // Relays the scanner's result to MainActivity as its finish would.
        shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
        return result;
    }

    // A tag whose NFC service accepts every call and keeps what is written to it
    private Tag writableTag() {
        // The proxy answers every tag-service call with true, 0 or null by return type, and keeps
        // the message passed to ndefWrite.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written.add((NdefMessage) args[1]);
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        Bundle ndef = new Bundle();
        // These extras give the NDEF technology a read-write, type 4 tag with room for 1024 bytes,
        // so a write is allowed.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        Tag tag = new Tag(CARD_ID, new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndef}, 1, 0, service);
        // Marks NDEF as connected so Ndef calls go to the proxy service.
        tag.setConnectedTechnology(NDEF);
        return tag;
    }

    @Test
    public void barcodeIsLoadedAsCodeAndModeAndACancelledScanLoadsNothing() {
        Intent scan = scanLink("search", null, CaptureActivity.class);
        // The code comes first, then the mode.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9788936434120"));
        assertEquals(RETURN_URL + "?code=9788936434120&mode=search", page.getLastLoadedUrl());

        scan = scanLink("search", "barcode", CaptureActivity.class);
        // A cancelled scan leaves the last loaded URL as it was and clears returnUrl.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(RETURN_URL + "?code=9788936434120&mode=search", page.getLastLoadedUrl());
        assertNull(UMobileMainActivity.returnUrl);
    }

    @Test
    public void aScanLinkWithAnEmptyModeStillScans() {
        Intent scan = scanLink("", "barcode", CaptureActivity.class);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9788936434120"));
        // An empty mode is kept as an empty mode parameter.
        assertEquals(RETURN_URL + "?code=9788936434120&mode=", page.getLastLoadedUrl());
    }

    @Test
    public void nfcCardIdIsLoadedAsCodeForMobileCharge() {
        ShadowActivity scanner = scanTag(scanLink("mobileCharge", "nfc", UMobileNFCActivity.class), Tag.createMockTag(CARD_ID, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 0));
        assertEquals("SCAN_NFC", scanner.getResultIntent().getStringExtra("task"));
        // The tag ID appears in the URL as uppercase hex.
        assertEquals(RETURN_URL + "?code=04A23F10&mode=mobileCharge", page.getLastLoadedUrl());
    }

    @Test
    public void nfcWriteWritesTheMemberNumberAndTellsThePage() {
        BaseActivity.mobileMemberNo = "M0001";
        Intent write = scanLink("mobileCharge", "nfcWrite", UMobileNFCActivity.class);
        // The nfcWrite type starts the NFC screen in write mode.
        assertEquals("write", write.getStringExtra("mode"));
        scanTag(write, writableTag());

        // The first three payload bytes precede the member number in the written record.
        assertEquals("M0001", new String(written.get(0).getRecords()[0].getPayload()).substring(3));
        // The page learns of the write through local storage and a call to nfcWriteDone.
        assertTrue(page.ran("window.localStorage.setItem('rewrittenBarcode','M0001');"));
        assertTrue(page.ran("nfcWriteDone();"));
    }

    @Test
    public void rfTagCheckInLoadsSerialNoOrCodeAndModeByMode() {
        Tag tag = Tag.createMockTag(CARD_ID, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 0);
        ShadowActivity scanner = scanTag(scanLink("rfCheckin", "SEAT", UMobileRfTagActivity.class), tag);
        assertEquals("RF_CHECKIN", scanner.getResultIntent().getStringExtra("task"));
        // rfCheckin loads only serialNo, while seatCharge below loads code and mode.
        assertEquals(RETURN_URL + "?serialNo=04A23F10", page.getLastLoadedUrl());

        scanTag(scanLink("seatCharge", "ROOM", UMobileRfTagActivity.class), tag);
        assertEquals(RETURN_URL + "?code=04A23F10&mode=seatCharge", page.getLastLoadedUrl());

        // The BOOK type starts no RF tag screen.
        assertNull(scanLink("roomReservation", "BOOK", UMobileRfTagActivity.class));
    }

    @Test
    public void withoutNfcTheScanIsCancelledWithAToast() {
        // Without NFC hardware the screen cancels at once with a toast, and the page stays on the
        // main URL.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ShadowActivity scanner = scanTag(scanLink("mobileCharge", "nfc", UMobileNFCActivity.class), null);
        assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
        assertEquals(string("nfc_not_supported"), ShadowToast.getTextOfLatestToast());
        assertEquals(string("main_url"), page.getLastLoadedUrl());
    }

    @Test
    public void aFailedReadShowsTheReadFailureToast() {
        ShadowActivity scanner = scanTag(scanLink("mobileCharge", "nfc", UMobileNFCActivity.class), Tag.createMockTag(null, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 0));
        // A tag with a null ID ends with a result code that is neither OK nor cancelled.
        assertTrue(scanner.getResultCode() != Activity.RESULT_OK && scanner.getResultCode() != Activity.RESULT_CANCELED);
        assertEquals(string("fail_to_read_nfc"), ShadowToast.getTextOfLatestToast());
    }
}
