/*
 * Shows the surah and ayah held in QuranVariable and turns the reader's five buttons into changes
 * of that shared state or into service starts. A bookmark tap appends to the MQ_BOOKMARKS
 * preferences. Download clears the cancel flag and starts DownloadService with the surah and a
 * ResultReceiver; each result is moved to the UI thread and shown by showDownload. Play sets the
 * play position and starts MusicService, while Repeat and Stop only change fields that playback
 * reacts to.
 */
package com.calvirio.apps.quranandroid5.portrait;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.apps.quranandroid.DownloadService;
import com.calvirio.apps.quranandroid.MusicService;
import com.calvirio.apps.quranandroid5.entity.BookmarkEntity;
import com.calvirio.apps.quranandroid5.entity.QuranVariable;

import wali.alquranindonesia.R;

/**
 * The reader, opened at QuranVariable.surah and ayyah: bookmarks them, downloads the surah's audio
 * and plays it.
 */
public class BacaQuranSurahActivityPotrait extends Activity implements OnClickListener {

	TextView downloadStatus;
	Button repeat;
	int totalAyat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baca_quran);
		QuranVariable q = QuranVariable.getInstance();
		((TextView) findViewById(R.id.surahAyyah)).setText(new BookmarkEntity(q.surah, q.ayyah).toString());
		// Cached for the progress text; listSurahs is 0-based, so surah 2 reads index 1.
		totalAyat = q.listSurahs.get(q.surah - 1).totalAyat;
		downloadStatus = (TextView) findViewById(R.id.downloadStatus);
		repeat = (Button) findViewById(R.id.buttonRepeat);
		// repeatMode indexes the repeat_modes labels, so it must stay within 0..2, which the cycle
		// in onClick keeps.
		repeat.setText(getResources().getStringArray(R.array.repeat_modes)[q.repeatMode]);
		for (int id : new int[] { R.id.buttonBookmark, R.id.buttonDownload, R.id.buttonPlay, R.id.buttonRepeat,
				R.id.buttonStop }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		QuranVariable q = QuranVariable.getInstance();
		switch (v.getId()) {
		case R.id.buttonBookmark:
			// Appends "surah,ayyah" in the format BookmarkFragment parses: pairs joined by "A".
			SharedPreferences sp = getSharedPreferences("MQ_BOOKMARKS", MODE_PRIVATE);
			String bookmarks = sp.getString("bookmarks", "");
			// With no bookmarks yet the default empty string adds no leading separator: "" becomes
			// "2,3", and "1,7" becomes "1,7A2,3". A pair already present is appended again.
			sp.edit().putString("bookmarks", (bookmarks.length() > 0 ? bookmarks + "A" : "") + q.surah + "," + q.ayyah)
					.commit();
			break;
		case R.id.buttonDownload:
			// Cleared first so that a cancel from an earlier download does not stop this one.
			q.downloadCancelled = false;
			Intent download = new Intent(this, DownloadService.class);
			download.putExtra(QuranVariable.DOWNLOAD_SURAH, q.surah);
			download.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, final Bundle resultData) {
					// DownloadService sends from its own thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDownload(resultData);
						}
					});
				}
			});
			startService(download);
			break;
		case R.id.buttonPlay:
			// Ayah 0 makes MusicService begin at ayah 1 in every repeat mode.
			q.isStopService = false;
			q.currentPlaySurah = q.surah;
			q.currentPlayAyyah = 0;
			startService(new Intent(this, MusicService.class));
			break;
		case R.id.buttonRepeat:
			// Cycles 0, 1, 2 and back to 0.
			q.repeatMode = (q.repeatMode + 1) % 3;
			repeat.setText(getResources().getStringArray(R.array.repeat_modes)[q.repeatMode]);
			break;
		case R.id.buttonStop:
			// MusicService stops when the ayah playing ends.
			q.isStopService = true;
			break;
		}
	}

	void showDownload(Bundle resultData) {
		// A status not listed here leaves the text as it was.
		switch (resultData.getInt(DownloadService.DOWNLOAD_STATUS)) {
		case DownloadService.DOWNLOAD_STATUS_INPROGRESS:
			// Ayahs done so far against the surah's total, e.g. "Downloading 4 / 4" for surah 106.
			downloadStatus.setText(getString(R.string.download_progress, resultData.getInt(DownloadService.DOWNLOAD_PROGRESS),
					totalAyat));
			break;
		case DownloadService.DOWNLOAD_STATUS_FINISH:
			downloadStatus.setText(R.string.download_finished);
			break;
		case DownloadService.DOWNLOAD_STATUS_FAIL:
			downloadStatus.setText(R.string.download_failed);
			break;
		case DownloadService.DOWNLOAD_STATUS_CANCELLED:
			downloadStatus.setText(R.string.download_cancelled);
			break;
		}
	}

}
