/*
 * Shows a two-button dialog that the download notification opens. The yes button sets the shared
 * downloadCancelled flag, which DownloadService reads before each ayah, and both buttons close the
 * dialog.
 */
package com.calvirio.apps.quranandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.calvirio.apps.quranandroid5.entity.QuranVariable;

import wali.alquranindonesia.R;

public class DialogNotificationActivity extends Activity implements OnClickListener {

	Button cancel;
	Button yes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		yes = (Button) findViewById(R.id.buttonYes);
		yes.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only yes raises the flag. The download then stops before its next ayah, and the file
		// already being written is finished first.
		if (v.equals(yes)) {
			QuranVariable.getInstance().downloadCancelled = true;
			finish();
		} else if (v.equals(cancel)) {
			finish();
		}
	}

}
