/* Stand-in for the earphone app's custom EQ curve page. */
package com.meizu.earphone.biz.configuration.activity;

import android.app.Activity;

public class CfgEQActivity extends Activity {
}
