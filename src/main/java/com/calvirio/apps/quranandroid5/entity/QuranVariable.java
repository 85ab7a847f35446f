package com.calvirio.apps.quranandroid5.entity;

import android.media.MediaPlayer;

import com.calvirio.apps.quranandroid5.utils.QuranGenerator;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's shared state, one instance from getInstance(): the surah list, the reader's place, the
 * download flags and the one media player that MusicService drives.
 */
public class QuranVariable {
	/** Intent extra of DownloadService: the 1-based surah to download. */
	public static final String DOWNLOAD_SURAH = "DOWNLOAD_SURAH";
	/** The reciter's folder under getFolder()/reciter. */
	public static String RECITER = "Alafasy_64kbps";
	/** Base URL of the ayah files (SSSAAA.mp3); a setting, so a run can point it elsewhere. */
	public static String portal = "https://everyayah.com/data/" + RECITER;

	private static QuranVariable instance;

	// listSurahs is 0-based; surah and currentPlaySurah are 1-based.
	public ArrayList<Surah> listSurahs = QuranGenerator.getListSurah();
	public int surah = 1;
	public int ayyah;
	public int page;
	public int PAGE_STYLE;
	public volatile boolean downloadCancelled;
	public long TOTAL_DOWNLOAD;
	public MediaPlayer mediaPlayer = new MediaPlayer();
	public int currentPlaySurah = 1;
	public int currentPlayAyyah;
	public boolean isStopService;
	public int repeatMode;

	public static synchronized QuranVariable getInstance() {
		if (instance == null) {
			instance = new QuranVariable();
		}
		return instance;
	}

	/**
	 * True when the ayah's file, named as DownloadService.writeToFile names it, exists and holds
	 * more than minBytes.
	 */
	public static boolean checkAudio(int surah, int ayyah, long minBytes) {
		File file = new File(QuranGenerator.getFolder(), "reciter" + File.separator + RECITER + File.separator
				+ QuranGenerator.zeroString(surah) + QuranGenerator.zeroString(ayyah) + ".mp3");
		return file.exists() && file.length() > minBytes;
	}

	public static boolean checkAudioSurahComplete(int surah) {
		for (int i = 1; i <= getInstance().listSurahs.get(surah - 1).totalAyat; i++) {
			if (!checkAudio(surah, i, 0)) {
				return false;
			}
		}
		return true;
	}

}
