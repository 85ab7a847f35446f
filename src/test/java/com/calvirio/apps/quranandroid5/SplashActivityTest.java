/*
 * Robolectric tests of the launcher screen: the surah list and its ayah list, the name search, the
 * side menu and the bookmark list stored in MQ_BOOKMARKS. The file also holds the helpers
 * ReaderTest imports: resetting the shared QuranVariable, idling the main looper, polling a
 * condition while idling, and reading a bookmark row's text. Each test starts from a fresh
 * QuranVariable, so surah 1 is selected when the screen opens.
 */
package com.calvirio.apps.quranandroid5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.portrait.BacaQuranSurahActivityPotrait;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wali.alquranindonesia.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** A fresh QuranVariable for each test: its instance outlives a test in Robolectric. */
	static void resetQuranVariable() {
		// Clearing the private static field makes the next getInstance build a new object, with
		// surah 1, repeat mode 0 and a new media player.
		ReflectionHelpers.setStaticField(QuranVariable.class, "instance", null);
	}

	static Activity startApp() {
		// windowFocusChanged(true) gives the window focus, which the search field's dropdown needs
		// before it will show.
		return Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
	}

	static void idle() {
		// Runs everything already queued on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		resetQuranVariable();
	}

	@Test
	public void startShowsSurahsAndAyahsOfTheFirstSurah() {
		Activity activity = startApp();
		ListView surahs = (ListView) activity.findViewById(R.id.listSurah);
		assertEquals(114, surahs.getAdapter().getCount());
		View first = surahs.getChildAt(0);
		assertEquals("Al-Fatihah", ((TextView) first.findViewById(R.id.surahtitle)).getText().toString());
		// The count row joins the ayah total with the word ayyah.
		assertEquals("7 ayyah", ((TextView) first.findViewById(R.id.surahCount)).getText().toString());
		assertEquals(7, ((ListView) activity.findViewById(R.id.listAyyah)).getAdapter().getCount());
		assertTrue(activity.findViewById(R.id.listViewBookmark).isShown());
	}

	@Test
	public void tappingASurahSelectsItAndListsItsAyahs() {
		Activity activity = startApp();
		ListView surahs = (ListView) activity.findViewById(R.id.listSurah);
		surahs.getChildAt(1).performClick();
		// Lets work posted by the click run before the checks.
		idle();
		assertEquals(2, QuranVariable.getInstance().surah);
		ListView ayahs = (ListView) activity.findViewById(R.id.listAyyah);
		assertEquals(286, ayahs.getAdapter().getCount());
		// Items are ayah numbers as strings, so position 285 holds "286".
		assertEquals("286", ayahs.getAdapter().getItem(285));
		assertTrue(surahs.getChildAt(1).findViewById(R.id.surahtitle).isSelected());
		assertFalse(surahs.getChildAt(0).findViewById(R.id.surahtitle).isSelected());
	}

	@Test
	public void searchListsMatchingNamesAndPickingOneSelectsIt() throws Exception {
		Activity activity = startApp();
		final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView1);
		search.requestFocus();
		// Upper case still matches, so the search ignores case.
		search.setText("BAQA");
		waitFor(() -> search.isPopupShowing() && search.getAdapter().getCount() == 1);
		assertEquals("Al-Baqarah", search.getAdapter().getItem(0));
		// A text with no match closes the popup.
		search.setText("qqqq");
		waitFor(() -> !search.isPopupShowing());
		search.setText("nisa");
		waitFor(() -> search.isPopupShowing() && "An-Nisa'".equals(search.getAdapter().getItem(0)));
		// The dropdown list sits in the view's private mPopup field.
		ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
		idle();
		dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
		idle();
		assertEquals(4, QuranVariable.getInstance().surah);
		assertEquals(176, ((ListView) activity.findViewById(R.id.listAyyah)).getAdapter().getCount());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds; each round idles the looper so that
		// results posted from other threads can run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Checks once more so that a timeout fails as a plain assertion.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void sideMenuButtonShowsAndHidesThePanel() {
		Activity activity = startApp();
		View panel = activity.findViewById(R.id.SideMenuLayout);
		// Each tap toggles the panel between INVISIBLE and VISIBLE.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		activity.findViewById(R.id.sideMenu).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.findViewById(R.id.sideMenu).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void bookmarksOpenTheReaderAndDeleteRemovesThem() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("MQ_BOOKMARKS",
				Context.MODE_PRIVATE);
		// Three pairs joined by A; each pair is surah,ayah.
		sp.edit().putString("bookmarks", "1,7A2,255A114,6").commit();
		Activity activity = startApp();
		ListView bookmarks = (ListView) activity.findViewById(R.id.listViewBookmark);
		assertEquals(3, bookmarks.getAdapter().getCount());
		assertEquals("Al-Fatihah : 7", rowText(bookmarks, 0));
		assertEquals("Al-Baqarah : 255", rowText(bookmarks, 1));
		// The number column shows the 1-based row position.
		assertEquals("2", ((TextView) bookmarks.getChildAt(1).findViewById(R.id.bookmark_num)).getText().toString());

		// Clicking a row sets the reader position in QuranVariable and starts the reader.
		bookmarks.performItemClick(bookmarks.getChildAt(1), 1, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BacaQuranSurahActivityPotrait.class.getName(), started.getComponent().getClassName());
		assertEquals(2, QuranVariable.getInstance().surah);
		assertEquals(255, QuranVariable.getInstance().ayyah);

		bookmarks.getChildAt(0).findViewById(R.id.delete).performClick();
		idle();
		// Deleting row 0 rewrites the stored string without its pair and its separator.
		assertEquals("2,255A114,6", sp.getString("bookmarks", null));
		assertEquals(2, bookmarks.getAdapter().getCount());
		assertEquals("Al-Baqarah : 255", rowText(bookmarks, 0));
	}

	static String rowText(ListView bookmarks, int row) {
		return ((TextView) bookmarks.getChildAt(row).findViewById(R.id.TextBookmark)).getText().toString();
	}

}
