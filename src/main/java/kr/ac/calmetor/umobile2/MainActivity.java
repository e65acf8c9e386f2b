/*
 * Activity whose behaviour comes entirely from its library base class.
 */
package kr.ac.calmetor.umobile2;

import kr.jalviro.umobile4lib.UMobileMainActivity;

public class MainActivity extends UMobileMainActivity {
}
