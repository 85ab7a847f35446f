/*
 * Plays ayah audio files in sequence on the shared MediaPlayer held by QuranVariable, moving the
 * shared currentPlaySurah and currentPlayAyyah position each time a track completes.
 * onStartCommand registers the service as the completion listener and, when nothing is playing,
 * calls onCompletion itself to choose and start the next track. onCompletion applies repeatMode 0
 * (continue through the surahs), 1 (repeat the ayah) or 2 (loop the surah). playSong finds the
 * file and starts it. A notification shows the current ayah or a missing-file message, and the
 * isStopService flag ends the chain.
 */
package com.calvirio.apps.quranandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvirio.apps.quranandroid5.SplashActivity;
import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.entity.Surah;
import com.calvirio.apps.quranandroid5.utils.QuranGenerator;

import java.io.File;

import wali.alquranindonesia.R;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	boolean isNotificationCreated = false;
	public static int NOTIFICATION_ID = 12345;

	// media player
	private MediaPlayer player;
	private String tag = "MUSIC SERVICE";
	/**
	 * Cached Surah for currentPlaySurah. It must be reloaded whenever the surah number changes, as
	 * onCompletion does.
	 */
	private Surah currentSurah = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(tag, "STARTING AUDIO PLAY SERVICE");
		player = QuranVariable.getInstance().mediaPlayer;
		// currentPlaySurah is 1-based, so the list index is one less.
		currentSurah = QuranVariable.getInstance().listSurahs.get(QuranVariable.getInstance().currentPlaySurah - 1);
		QuranVariable.getInstance().mediaPlayer.setOnCompletionListener(this);
		// In mode 0, onCompletion advances the ayah before playing, so the position set by the
		// caller is the track before the one heard. For example, currentPlayAyyah 3 plays ayah 4.
		if (!QuranVariable.getInstance().mediaPlayer.isPlaying())
			onCompletion(player);
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Ayah 0 is left out of the text. When the file is missing, the message is replaced entirely.
	 */
	public void createNotification(boolean isFileExists) {
		String surahName = currentSurah.surahName;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(
						"Playing Surah "
								+ surahName
								+ " "
								+ (QuranVariable.getInstance().currentPlayAyyah == 0 ? "" : (getString(R.string.ayyah) + " " + QuranVariable
										.getInstance().currentPlayAyyah)));
		if (!isFileExists)
			builder.setContentText("Surah " + surahName + " not downloaded yet or incomplete!");

		Intent targetIntent = new Intent(this, SplashActivity.class);
		targetIntent.putExtra("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		NotificationManager nManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		builder.setAutoCancel(true);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		nManager.notify(NOTIFICATION_ID, builder.build());
	}

	public void removeNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public void playSong() {
		// The player is reused for every track, so it must be reset before setDataSource, which
		// fails on a player that is not idle.
		player.reset();
		String filePath = "";
		File folder = new File(Environment.getExternalStorageDirectory(), "QuranApp/reciter/"
				+ QuranVariable.RECITER);

		// Ayah 0 is the opening position. Surahs 1 and 9 jump straight to ayah 1. Other surahs
		// play the fixed 001001.mp3 while the position stays 0, so the next mode-0 completion
		// moves to ayah 1.
		if (QuranVariable.getInstance().currentPlayAyyah == 0) {
			if (QuranVariable.getInstance().currentPlaySurah == 1 || QuranVariable.getInstance().currentPlaySurah == 9) {
				QuranVariable.getInstance().currentPlayAyyah = 1;
				filePath = folder.getAbsolutePath() + "/"
						+ QuranGenerator.zeroString(QuranVariable.getInstance().currentPlaySurah)
						+ QuranGenerator.zeroString(QuranVariable.getInstance().currentPlayAyyah) + ".mp3";
			} else {
				filePath = folder.getAbsolutePath() + "/001001.mp3";
			}
		} else {
			filePath = folder.getAbsolutePath() + "/"
					+ QuranGenerator.zeroString(QuranVariable.getInstance().currentPlaySurah)
					+ QuranGenerator.zeroString(QuranVariable.getInstance().currentPlayAyyah) + ".mp3";
		}
		File reciterFile = new File(filePath);

		// When the file is missing the player is left reset and unstarted, so no completion fires
		// and the sequence stops until the service is started again.
		if (!reciterFile.exists()) {
			createNotification(false);
		} else {
			createNotification(true);
			try {
				player.setDataSource(filePath);
				// prepare is synchronous, so start can follow immediately without waiting for
				// onPrepared.
				player.prepare();
				player.start();
			} catch (Exception e) {
				// A failure is only logged. The player never starts, so playback stops here.
				Log.e(tag, "Error setting data source", e);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The stop flag is checked before anything else. Clearing the listener keeps later
		// completions from calling into the stopped service.
		if (QuranVariable.getInstance().isStopService) {
			QuranVariable.getInstance().mediaPlayer.setOnCompletionListener(null);
			stopSelf();
			return;
		}

		if (QuranVariable.getInstance().repeatMode == 0) {
			QuranVariable.getInstance().currentPlayAyyah++;
			// For example, with totalAyat 7, finishing ayah 7 gives 8, so the position resets to 0
			// and moves to the next surah's opening.
			if (QuranVariable.getInstance().currentPlayAyyah <= currentSurah.totalAyat) {
				playSong();
			} else {
				QuranVariable.getInstance().currentPlayAyyah = 0;
				// Surah 114 is the last one. After it the notification is removed and playback
				// ends.
				if (QuranVariable.getInstance().currentPlaySurah < 114) {
					QuranVariable.getInstance().currentPlaySurah++;
					currentSurah = QuranVariable.getInstance().listSurahs.get(QuranVariable.getInstance().currentPlaySurah - 1);
					// The next surah plays only if all of its files are present; otherwise the
					// missing notification is shown and the sequence halts.
					if (!QuranVariable.checkAudioSurahComplete(QuranVariable.getInstance().currentPlaySurah)) {
						createNotification(false);
					} else {
						Log.w(tag, "FINISHED SURAH");
						playSong();
					}
				} else {
					removeNotification();
				}
			}
		} else if (QuranVariable.getInstance().repeatMode == 1) {
			Log.w(tag, "REPEAT AYYAH LANGSUNG PLAY AJA");
			// Moving from 0 to 1 keeps repeat mode from looping the opening file.
			if (QuranVariable.getInstance().currentPlayAyyah == 0)
				QuranVariable.getInstance().currentPlayAyyah = 1;
			playSong();
		} else if (QuranVariable.getInstance().repeatMode == 2) {
			// After the last ayah the position wraps to 0, so the opening plays and then ayah 1 of
			// the same surah. The surah never changes in this mode.
			QuranVariable.getInstance().currentPlayAyyah++;
			if (QuranVariable.getInstance().currentPlayAyyah > currentSurah.totalAyat)
				QuranVariable.getInstance().currentPlayAyyah = 0;
			playSong();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// When registered as the error listener, returning false makes MediaPlayer call the
		// completion listener, which moves on to the next track.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback once an asynchronous prepare finishes. playSong prepares synchronously
		// and starts the player itself.
		mp.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

}
