/*
 * Hides the window title bar for every activity that extends this class.
 */
package com.dravalor.escp.mobileprint;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before a subclass calls setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
}
