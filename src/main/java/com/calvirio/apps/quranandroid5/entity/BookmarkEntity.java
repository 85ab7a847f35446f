package com.calvirio.apps.quranandroid5.entity;

/**
 * One saved bookmark: surah is 1-based.
 */
public class BookmarkEntity {
	public int surah;
	public int ayat;

	public BookmarkEntity(int surah, int ayat) {
		this.surah = surah;
		this.ayat = ayat;
	}

	/**
	 * The row text: the surah's name and the ayat, e.g. "Al-Baqarah : 255".
	 */
	@Override
	public String toString() {
		return QuranVariable.getInstance().listSurahs.get(surah - 1).surahName + " : " + ayat;
	}

}
