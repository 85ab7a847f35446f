/*
 * Builds the fixed table of 114 surahs from three parallel constant arrays and supplies the naming
 * used for audio files: three-digit, zero-padded surah and ayah numbers under an external-storage
 * folder. getListSurah walks the juzz starts once, in step with the surahs, so that each surah
 * gets the opening ayah of every juzz part inside it along with the number of the juzz that holds
 * its ayah 1.
 */
package com.calvirio.apps.quranandroid5.utils;

import android.os.Environment;

import com.calvirio.apps.quranandroid5.entity.Surah;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The surah list and the app's file naming.
 */
public class QuranGenerator {

	private static final String[] NAMES = ("Al-Fatihah,Al-Baqarah,Ali 'Imran,An-Nisa',Al-Ma'idah,Al-An'am,Al-A'raf,"
			+ "Al-Anfal,At-Taubah,Yunus,Hud,Yusuf,Ar-Ra'd,Ibrahim,Al-Hijr,An-Nahl,Al-Isra',Al-Kahf,Maryam,Taha,"
			+ "Al-Anbiya',Al-Hajj,Al-Mu'minun,An-Nur,Al-Furqan,Asy-Syu'ara',An-Naml,Al-Qasas,Al-'Ankabut,Ar-Rum,"
			+ "Luqman,As-Sajdah,Al-Ahzab,Saba',Fatir,Yasin,As-Saffat,Sad,Az-Zumar,Gafir,Fussilat,Asy-Syura,"
			+ "Az-Zukhruf,Ad-Dukhan,Al-Jasiyah,Al-Ahqaf,Muhammad,Al-Fath,Al-Hujurat,Qaf,Az-Zariyat,At-Tur,An-Najm,"
			+ "Al-Qamar,Ar-Rahman,Al-Waqi'ah,Al-Hadid,Al-Mujadilah,Al-Hasyr,Al-Mumtahanah,As-Saff,Al-Jumu'ah,"
			+ "Al-Munafiqun,At-Tagabun,At-Talaq,At-Tahrim,Al-Mulk,Al-Qalam,Al-Haqqah,Al-Ma'arij,Nuh,Al-Jinn,"
			+ "Al-Muzzammil,Al-Muddassir,Al-Qiyamah,Al-Insan,Al-Mursalat,An-Naba',An-Nazi'at,'Abasa,At-Takwir,"
			+ "Al-Infitar,Al-Mutaffifin,Al-Insyiqaq,Al-Buruj,At-Tariq,Al-A'la,Al-Gasyiyah,Al-Fajr,Al-Balad,Asy-Syams,"
			+ "Al-Lail,Ad-Duha,Asy-Syarh,At-Tin,Al-'Alaq,Al-Qadr,Al-Bayyinah,Az-Zalzalah,Al-'Adiyat,Al-Qari'ah,"
			+ "At-Takasur,Al-'Asr,Al-Humazah,Al-Fil,Quraisy,Al-Ma'un,Al-Kausar,Al-Kafirun,An-Nasr,Al-Lahab,Al-Ikhlas,"
			+ "Al-Falaq,An-Nas").split(",");

	private static final int[] TOTAL_AYAT = { 7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99,
			128, 111, 110, 98, 135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
			54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13, 14, 11, 11, 18, 12, 12,
			30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21,
			11, 8, 8, 19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6 };

	// Where each of the 30 juzz begins, as surah * 1000 + ayah.
	private static final int[] JUZZ_START = { 1001, 2142, 2253, 3093, 4024, 4148, 5082, 6111, 7088, 8041, 9093,
			11006, 12053, 15001, 17001, 18075, 21001, 23001, 25021, 27056, 29046, 33031, 36028, 39032, 41047,
			46001, 51031, 58001, 67001, 78001 };

	/**
	 * All 114 surahs in order, each with the first ayah of its juzz parts.
	 */
	public static ArrayList<Surah> getListSurah() {
		ArrayList<Surah> list = new ArrayList<Surah>();
		int juzz = 0; // juzz begun so far
		for (int s = 1; s <= NAMES.length; s++) {
			// Counts every juzz that begins at or before this surah's ayah 1. A juzz that starts
			// exactly at ayah 1 is counted here, so it is not added again as a second part: for
			// surah 78, 78001 <= 78001 makes firstJuzz 30.
			while (juzz < JUZZ_START.length && JUZZ_START[juzz] <= s * 1000 + 1) {
				juzz++;
			}
			// The juzz number that holds ayah 1, since juzz is a count of the juzz begun so far.
			int firstJuzz = juzz;
			int[] ayat = { 1 };
			// Each further juzz starting inside this surah adds its starting ayah: surah 2 meets
			// 2142 and 2253, giving {1, 142, 253}, and stops at 3093.
			while (juzz < JUZZ_START.length && JUZZ_START[juzz] / 1000 == s) {
				ayat = Arrays.copyOf(ayat, ayat.length + 1);
				ayat[ayat.length - 1] = JUZZ_START[juzz++] % 1000;
			}
			list.add(new Surah(s, NAMES[s - 1], TOTAL_AYAT[s - 1], firstJuzz, ayat));
		}
		return list;
	}

	/**
	 * Three digits, zero-padded: 1 gives "001".
	 */
	public static String zeroString(int n) {
		// Keeps the last three characters: 7 gives "007" and 255 gives "255".
		String s = "00" + n;
		return s.substring(s.length() - 3);
	}

	/**
	 * The app's folder in external storage, where audio is saved and played from.
	 */
	public static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "QuranApp");
	}

}
