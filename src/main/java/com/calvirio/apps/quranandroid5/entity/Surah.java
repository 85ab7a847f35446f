package com.calvirio.apps.quranandroid5.entity;

/**
 * One surah: index is 1-based, and ayat holds the first ayah of each juzz part of the surah,
 * the first of them in juzz firstJuzz.
 */
public class Surah {
	public int index;
	public String surahName;
	public int totalAyat;
	public int[] ayat;
	private int firstJuzz;

	public Surah(int index, String surahName, int totalAyat, int firstJuzz, int[] ayat) {
		this.index = index;
		this.surahName = surahName;
		this.totalAyat = totalAyat;
		this.firstJuzz = firstJuzz;
		this.ayat = ayat;
	}

	/**
	 * The position in ayat of the part that lies in the given juzz.
	 */
	public int juzzIndex(int juzz) {
		return juzz - firstJuzz;
	}

}
