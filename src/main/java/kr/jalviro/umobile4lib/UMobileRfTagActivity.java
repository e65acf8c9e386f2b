/*
 * Reuses the NFC flow unchanged and swaps only the layout and the task name returned in the
 * result.
 */
package kr.jalviro.umobile4lib;

/**
 * RF 태그 체크인(좌석, 룸): UMobileNFCActivity 의 읽기로 태그 id 를 돌려준다.
 */
public class UMobileRfTagActivity extends UMobileNFCActivity {

    @Override
    protected String getLayoutName() {
        return "activity_rf_tag";
    }

    @Override
    protected String getTask() {
        return "RF_CHECKIN";
    }
}
