/*
 * Downloads every ayah audio file of one surah into the reciter folder on the IntentService worker
 * thread, skipping ayahs that checkAudio reports are already present. Progress and the final
 * status (in progress, finish, cancelled or fail) go to an optional ResultReceiver, always with
 * the DOWNLOAD_DATA code. Each ayah also refreshes a notification that links to the cancel dialog.
 * Cancelling is cooperative: the loop reads the shared downloadCancelled flag before each ayah.
 * checkFolder creates the target folder that writeToFile then fills, and writeToFile adds to the
 * shared TOTAL_DOWNLOAD byte count.
 */
package com.calvirio.apps.quranandroid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.entity.Surah;
import com.calvirio.apps.quranandroid5.utils.Log;
import com.calvirio.apps.quranandroid5.utils.QuranGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import wali.alquranindonesia.R;

public class DownloadService extends IntentService {

	/**
	 * One id for every ayah's notification, so each notify replaces the previous one and a single
	 * cancel removes it.
	 */
	final int NOTIFICATION_ID = 61;

	public static final int DOWNLOAD_DATA = 8344;
	/**
	 * Status values are sent under DOWNLOAD_STATUS; DOWNLOAD_PROGRESS carries the ayah number and
	 * is only present with DOWNLOAD_STATUS_INPROGRESS.
	 */
	public static final int DOWNLOAD_STATUS_FAIL = -1;
	public static final int DOWNLOAD_STATUS_INPROGRESS = 0;
	public static final int DOWNLOAD_STATUS_FINISH = 1;
	public static final int DOWNLOAD_STATUS_CANCELLED = 2;
	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_STATUS = "DOWNLOAD_STATUS";

	private static String tag = "DownloadService";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Surah numbers are 1-based and -1 means the extra is missing, so the surahInt > 0 check
		// skips all work. For example, surah 2 reads listSurahs index 1.
		int surahInt = intent.getIntExtra(QuranVariable.DOWNLOAD_SURAH, -1);
		Log.w(tag, "STARTING SERVICE SURAH : " + surahInt);
		if (surahInt > 0) {
			Surah surah = QuranVariable.getInstance().listSurahs.get(surahInt - 1);
			ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
			// If the folder cannot be created, FAIL is reported right away and no notification is
			// shown.
			if (!checkFolder()) {
				Log.w(tag, "checkFolder");
				if (receiver != null) {
					Log.w(tag, "receiver not null");
					Bundle resultData = new Bundle();
					resultData.putInt(DOWNLOAD_STATUS, DOWNLOAD_STATUS_FAIL);
					receiver.send(DOWNLOAD_DATA, resultData);
				}
			} else {
				Log.w(tag, "not checkFolder");
				int i = 1;
				try {
					// The flag is read only here, once per ayah. A cancel that arrives mid-file
					// takes effect after that file completes.
					while (i <= surah.totalAyat && !QuranVariable.getInstance().downloadCancelled) {

						Log.w(tag, "LOOP " + i);
						// Progress i is sent before ayah i is fetched, so it marks the ayah being
						// started, not one that has finished.
						if (receiver != null) {
							Bundle resultData = new Bundle();
							resultData.putInt(DOWNLOAD_PROGRESS, i);
							resultData.putInt(DOWNLOAD_STATUS, DOWNLOAD_STATUS_INPROGRESS);
							receiver.send(DOWNLOAD_DATA, resultData);
						}
						createNotification(surahInt, i);
						// Files that already exist are skipped, which lets a rerun resume. Skipped
						// ayahs still send progress and a notification.
						if (!QuranVariable.checkAudio(surahInt, i, 0)) {
							// The URL file name is built the same way writeToFile names the local
							// file.
							String urlToDownload = QuranVariable.portal + "/" + QuranGenerator.zeroString(surahInt)
									+ QuranGenerator.zeroString(i) + ".mp3";
							Log.w(tag, "STARTING DOWNLOAD AYYAH " + i + "|" + urlToDownload);
							URL url = new URL(urlToDownload);
							URLConnection connection = url.openConnection();
							connection.connect();

							// download the file
							InputStream input = new BufferedInputStream(connection.getInputStream());

							// The finally block closes the network stream even when writeToFile
							// rethrows.
							try {
								writeToFile(surahInt, i, input);
							} finally {
								input.close();
							}

						}
						i++;
					}
					((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
					// The flag is checked again after the loop, so a cancel set just after the
					// last ayah still reports CANCELLED. For example, with totalAyat 7: ayah 7 is
					// written, then yes is tapped, and the loop exits with i = 8.
					if (QuranVariable.getInstance().downloadCancelled) {
						if (receiver != null) {
							Bundle resultData = new Bundle();
							resultData.putInt(DOWNLOAD_STATUS, DOWNLOAD_STATUS_CANCELLED);
							receiver.send(DOWNLOAD_DATA, resultData);
						}
					} else {
						if (receiver != null) {
							Bundle resultData = new Bundle();
							resultData.putInt(DOWNLOAD_STATUS, DOWNLOAD_STATUS_FINISH);
							receiver.send(DOWNLOAD_DATA, resultData);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
					if (receiver != null) {
						Bundle resultData = new Bundle();
						resultData.putInt(DOWNLOAD_STATUS, DOWNLOAD_STATUS_FAIL);
						receiver.send(DOWNLOAD_DATA, resultData);
					}
				}
			}
		}
		stopSelf();
	}

	/**
	 * Returns true when the folder already exists; otherwise it calls mkdirs and returns whether
	 * the folder exists afterwards.
	 */
	public static boolean checkFolder() {
		boolean result = true;
		File folder = new File(QuranGenerator.getFolder(), "reciter" + File.separator + QuranVariable.RECITER);
		Log.w(tag, "Folder : " + folder.getAbsolutePath());
		if (folder.exists()) {
			Log.w(tag, "Folder not exist");
		} else {
			Log.w(tag, "CreateFolder");
			folder.mkdirs();
			result = folder.exists();
		}
		return result;
	}

	/**
	 * Copies the stream into the ayah's file in 100 KB chunks and adds each chunk's size to
	 * TOTAL_DOWNLOAD. On an error the partial file is closed and deleted, so checkAudio does not take
	 * it as downloaded, and the error goes on to the caller.
	 */
	public static void writeToFile(int surahid, int ayyah, InputStream inputStream) throws IOException {
		// This is the same path checkFolder prepares, so checkFolder must succeed first or opening
		// the file fails.
		File folder = new File(QuranGenerator.getFolder(), "reciter" + File.separator + QuranVariable.RECITER);
		File file = new File(folder, QuranGenerator.zeroString(surahid) + QuranGenerator.zeroString(ayyah) + ".mp3");
		FileOutputStream outputStream = null;
		try {
			// createNewFile leaves an existing file alone, and the FileOutputStream then truncates
			// it, so an old file is overwritten.
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			int read = 0;
			byte[] bytes = new byte[1024 * 100];

			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
				// TOTAL_DOWNLOAD is shared across ayahs and is only added to here, never reset.
				QuranVariable.getInstance().TOTAL_DOWNLOAD += read;
			}
			// The stream is closed inside the try block, so an error while closing also reaches
			// the catch, which deletes the file.
			outputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			if (outputStream != null) {
				outputStream.close();
			}
			file.delete();
			throw e;
		}
	}

	/**
	 * Builds the per-ayah progress notification. Tapping it opens DialogNotificationActivity, and
	 * FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent instead of creating
	 * another.
	 */
	public void createNotification(int surahInt, int ayyah) {
		String surahName = QuranVariable.getInstance().listSurahs.get(surahInt - 1).surahName;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notif).setContentTitle(getString(R.string.app_name))
				.setContentText("Downloading Surah " + surahName + " " + getString(R.string.ayyah) + " " + ayyah);

		Intent targetIntent = new Intent(this, DialogNotificationActivity.class);
		targetIntent.putExtra("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		NotificationManager nManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		builder.setAutoCancel(true);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		nManager.notify(NOTIFICATION_ID, builder.build());
	}

}
