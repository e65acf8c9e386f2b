/*
 * Runs a one-shot NFC screen in reader mode. In read mode it returns the tag id as uppercase hex;
 * in write mode it writes mobileMemberNo to the tag as an NDEF text record. Either way it finishes
 * with a result intent that carries task and result extras. Reader mode is active only between
 * onResume and onPause. Subclasses change the layout and the task name through getLayoutName and
 * getTask.
 */
package kr.jalviro.umobile4lib;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * NFC 카드 읽기(mode=read: 카드 id 를 hex 로)와 쓰기(mode=write: 회원번호를 NDEF text 로).
 * 실패하면 RESULT_OK, RESULT_CANCELED 가 아닌 결과를 돌려준다.
 */
public class UMobileNFCActivity extends BaseActivity implements NfcAdapter.ReaderCallback {
    private static final int RESULT_FAIL = RESULT_FIRST_USER;
    /**
     * All four NFC technologies are listened for, and SKIP_NDEF_CHECK stops the platform from
     * probing for NDEF before onTagDiscovered is called.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private NfcAdapter nfcAdapter;
    protected boolean isWrite;

    protected String getLayoutName() {
        return isWrite ? "activity_nfc_writer" : "activity_nfc_reader";
    }

    protected String getTask() {
        return isWrite ? "WRITE_NFC" : "SCAN_NFC";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isWrite must be set before the layout is resolved, because getLayoutName depends on it.
        isWrite = "write".equals(getIntent().getStringExtra("mode"));
        setContentView(getResId(getLayoutName(), "layout", this));

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            showToastMessage(Toast.makeText(this, getString(getStringId("nfc_not_supported", this)), Toast.LENGTH_LONG));
            // With no adapter the activity finishes at once, and the null checks in onResume and
            // onPause leave reader mode untouched.
            finishWithResult(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) nfcAdapter.enableReaderMode(this, this, READER_FLAGS, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableReaderMode(this);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            String result;
            if (isWrite) {
                result = mobileMemberNo;
                Ndef ndef = Ndef.get(tag);
                ndef.connect();
                try {
                    ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord(null, result)));
                } finally {
                    ndef.close();
                }
            } else {
                StringBuilder hex = new StringBuilder();
                // Each id byte becomes two uppercase hex digits; for example, bytes 0x04 and 0xA1
                // give "04A1".
                for (byte b : tag.getId()) hex.append(String.format("%02X", b));
                result = hex.toString();
            }
            finishWithResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e("NFC", getTask() + " Error! " + e);
            finishWithResult(RESULT_FAIL, null);
        }
    }

    private void finishWithResult(int resultCode, String result) {
        setResult(resultCode, new Intent().putExtra("task", getTask()).putExtra("result", result));
        finish();
    }
}
