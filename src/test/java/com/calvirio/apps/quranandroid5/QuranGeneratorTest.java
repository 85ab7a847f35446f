package com.calvirio.apps.quranandroid5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvirio.apps.quranandroid5.entity.Surah;
import com.calvirio.apps.quranandroid5.utils.QuranGenerator;

import java.util.ArrayList;

import org.junit.Test;

public class QuranGeneratorTest {

	@Test
	public void surahListHoldsAllSurahsAyahsAndJuzzParts() {
		ArrayList<Surah> surahs = QuranGenerator.getListSurah();
		assertEquals(114, surahs.size());
		int ayahs = 0;
		int parts = 0;
		for (int i = 0; i < surahs.size(); i++) {
			assertEquals(i + 1, surahs.get(i).index);
			ayahs += surahs.get(i).totalAyat;
			parts += surahs.get(i).ayat.length;
		}
		assertEquals(6236, ayahs);
		// 114 surah openings and the 30 juzz, less the 9 juzz that begin at a surah's first ayah.
		assertEquals(114 + 30 - 9, parts);
		Surah baqarah = surahs.get(1);
		assertEquals("Al-Baqarah", baqarah.surahName);
		assertArrayEquals(new int[] { 1, 142, 253 }, baqarah.ayat);
		assertEquals(2, baqarah.juzzIndex(3));
		// A juzz that begins at ayah 1 belongs to that surah, not to the one before.
		assertEquals(0, surahs.get(77).juzzIndex(30));
		assertEquals(0, surahs.get(76).juzzIndex(29));
		assertEquals("An-Nas", surahs.get(113).surahName);
	}

}
