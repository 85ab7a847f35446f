package com.calvirio.apps.quranandroid5;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: the surah picker and the bookmarks on one screen.
 */
public class SplashActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

}
