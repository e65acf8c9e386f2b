/*
 * Shows the permission guide. Confirming stores false under IS_SHOW_PERMISSION_GUIDE and returns
 * RESULT_OK; back returns RESULT_CANCELED and stores nothing. Both results carry the task
 * PERMISSION_REQUEST so the caller can tell which screen answered.
 */
package kr.jalviro.umobile4lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 앱 권한 안내. 확인하면 다시 보이지 않고 MainActivity 가 권한을 요청한다.
 */
public class UMobilePermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_permission", "layout", this));
        findViewById(getResId("confirm_button", "id", this)).setOnClickListener(v -> {
            getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).edit()
                    .putBoolean("IS_SHOW_PERMISSION_GUIDE", false)
                    .apply();
            finishWithTask(RESULT_OK);
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this screen always closes through a result that carries the task
        // extra.
        finishWithTask(RESULT_CANCELED);
    }

    private void finishWithTask(int resultCode) {
        setResult(resultCode, new Intent().putExtra("task", "PERMISSION_REQUEST"));
        finish();
    }
}
