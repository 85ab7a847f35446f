/*
 * Robolectric tests of the reader screen and the two services it starts, with ayah downloads
 * served by a local HTTP server that QuranVariable.portal is pointed at. Each test resets the
 * shared QuranVariable, prepares ayah files on disk and media durations for the shadow player, and
 * taps reader buttons. It then runs the started service by hand and advances or polls the main
 * looper to watch notifications, status text and play position. The server records each requested
 * path and can hold or cut one chosen path, so a test can observe a download midway or make it
 * fail.
 */
package com.calvirio.apps.quranandroid5;

import static com.calvirio.apps.quranandroid5.SplashActivityTest.idle;
import static com.calvirio.apps.quranandroid5.SplashActivityTest.rowText;
import static com.calvirio.apps.quranandroid5.SplashActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.apps.quranandroid.DialogNotificationActivity;
import com.calvirio.apps.quranandroid.DownloadService;
import com.calvirio.apps.quranandroid.MusicService;
import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.portrait.BacaQuranSurahActivityPotrait;
import com.calvirio.apps.quranandroid5.utils.QuranGenerator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wali.alquranindonesia.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	HttpServer server;
	/**
	 * The server's handler thread writes this list, hence a thread-safe list; tests compare it to
	 * the exact order of fetched paths.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The server holds the request for this path until the gate opens. */
	String gatedPath;
	final CountDownLatch gate = new CountDownLatch(1);
	/** The server cuts the connection partway through the body of this path. */
	String cutPath;

	@Before
	public void setUp() throws Exception {
		SplashActivityTest.resetQuranVariable();
		// Port 0 lets the system pick a free port, which is read back below for the portal URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			try {
				if (path.equals(gatedPath)) {
					// Blocks the handler thread so the download stays inside this ayah until the
					// test counts the gate down.
					gate.await();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (path.equals(cutPath)) {
				// A length of 0 means a chunked body of unknown size; throwing after the first
				// bytes aborts the exchange, so the client sees the stream end early.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("part".getBytes());
				exchange.getResponseBody().flush();
				throw new RuntimeException("connection cut");
			}
			// The body names its path, so a saved file shows which request filled it.
			byte[] body = ("served " + path).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// portal is static, so each test must set it; otherwise downloads would go to the default
		// URL.
		QuranVariable.portal = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Opens the gate first so that a handler still waiting on it can return before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	/** Opens the reader with the values the picker sets. */
	static Activity openReader(int surah, int ayyah) {
		QuranVariable.getInstance().surah = surah;
		QuranVariable.getInstance().ayyah = ayyah;
		// setup() runs the activity through create, start and resume, so onCreate reads the fields
		// set just above.
		return Robolectric.buildActivity(BacaQuranSurahActivityPotrait.class).setup().get();
	}

	/** Runs the service that the app last started, as Android would. */
	static <T extends Service> T runStartedService(Class<T> service) {
		// Robolectric records startService calls instead of running them; this takes the next
		// recorded one, checks its class and drives it through create and one start command.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	static File audio(String name) {
		return new File(QuranGenerator.getFolder(), "reciter/" + QuranVariable.RECITER + "/" + name + ".mp3");
	}

	/** Ayah files on disk, each one second long for the shadow media player. */
	static void writeAudio(String... names) throws Exception {
		for (String name : names) {
			File file = audio(name);
			file.getParentFile().mkdirs();
			// Writing the name gives a non-empty file, which checkAudio needs because it demands a
			// length above minBytes.
			Files.write(file.toPath(), name.getBytes());
			// Registers a 1000 ms duration with no preparation delay, so each ayah completes after
			// one second of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	static String notificationText(int id) {
		// android.text is the notification's content text extra.
		return notification(id).extras.getCharSequence("android.text").toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingAnAyahOpensTheReaderAndItsBookmarkShowsInTheList() {
		// Seeds one bookmark so that the one saved later lands at row 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("MQ_BOOKMARKS", Context.MODE_PRIVATE).edit()
				.putString("bookmarks", "1,7").commit();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		ListView surahs = (ListView) splash.get().findViewById(R.id.listSurah);
		surahs.getChildAt(1).performClick();
		idle();
		ListView ayahs = (ListView) splash.get().findViewById(R.id.listAyyah);
		// Row 2 of Al-Baqarah's ayah list is ayah 3.
		ayahs.getChildAt(2).performClick();
		Intent reader = shadowOf(splash.get()).getNextStartedActivity();
		// Stopping the splash screen lets the restart and resume below reload the bookmark list,
		// as a return to the screen would.
		splash.pause().stop();

		Activity activity = Robolectric.buildActivity(BacaQuranSurahActivityPotrait.class, reader).setup().get();
		assertEquals("Al-Baqarah : 3", text(activity, R.id.surahAyyah));
		activity.findViewById(R.id.buttonBookmark).performClick();
		activity.finish();

		splash.restart().start().resume();
		idle();
		ListView bookmarks = (ListView) splash.get().findViewById(R.id.listViewBookmark);
		assertEquals(2, bookmarks.getAdapter().getCount());
		assertEquals("Al-Baqarah : 3", rowText(bookmarks, 1));
	}

	@Test
	public void downloadFetchesMissingAyahsReportsProgressAndTheEnd() throws Exception {
		// Ayah 2 exists beforehand, so only ayahs 1, 3 and 4 are expected to be requested.
		writeAudio("106002");
		gatedPath = "/106004.mp3";
		Activity activity = openReader(106, 1);
		activity.findViewById(R.id.buttonDownload).performClick();
		runStartedService(DownloadService.class);
		// Holding ayah 4 at the server lets the test see the last progress text before the finish
		// arrives.
		waitFor(() -> requests.contains(gatedPath) && text(activity, R.id.downloadStatus).equals("Downloading 4 / 4"));
		gate.countDown();
		waitFor(() -> text(activity, R.id.downloadStatus).equals("Download finished"));
		assertEquals(Arrays.asList("/106001.mp3", "/106003.mp3", "/106004.mp3"), requests);
		assertEquals("served /106001.mp3", new String(Files.readAllBytes(audio("106001").toPath())));
		// The existing file keeps its own content, so it was not fetched again.
		assertEquals("106002", new String(Files.readAllBytes(audio("106002").toPath())));
		assertEquals("served /106004.mp3", new String(Files.readAllBytes(audio("106004").toPath())));

		// A connection cut partway through an ayah fails the download and leaves no partial file.
		cutPath = "/106003.mp3";
		// Deleting ayah 3 gives the rerun a missing ayah to fetch through the cut path.
		audio("106003").delete();
		activity.findViewById(R.id.buttonDownload).performClick();
		runStartedService(DownloadService.class);
		waitFor(() -> text(activity, R.id.downloadStatus).equals("Download failed"));
		assertFalse(audio("106003").exists());
	}

	@Test
	public void downloadNotificationOpensTheDialogWhoseYesCancelsBeforeTheNextAyah() throws Exception {
		// Gating ayah 1 keeps the download running while the notification and the dialog are
		// checked.
		gatedPath = "/106001.mp3";
		Activity activity = openReader(106, 1);
		activity.findViewById(R.id.buttonDownload).performClick();
		runStartedService(DownloadService.class);
		waitFor(() -> requests.contains(gatedPath));
		assertEquals("Downloading Surah Quraisy Ayyah 1", notificationText(61));
		// The notification's content intent is the one that would open the dialog when tapped.
		Intent dialog = shadowOf(notification(61).contentIntent).getSavedIntent();
		assertEquals(DialogNotificationActivity.class.getName(), dialog.getComponent().getClassName());

		Activity cancel = Robolectric.buildActivity(DialogNotificationActivity.class, dialog).setup().get();
		cancel.findViewById(R.id.buttonCancel).performClick();
		assertTrue(cancel.isFinishing());
		// Cancel only closes the dialog; the flag stays clear.
		assertFalse(QuranVariable.getInstance().downloadCancelled);

		Activity yes = Robolectric.buildActivity(DialogNotificationActivity.class, dialog).setup().get();
		yes.findViewById(R.id.buttonYes).performClick();
		assertTrue(yes.isFinishing());
		// Releasing the gate lets ayah 1 finish; the yes tap has set the cancel flag, so no
		// further ayah is requested.
		gate.countDown();
		waitFor(() -> text(activity, R.id.downloadStatus).equals("Download cancelled"));
		assertEquals(Arrays.asList("/106001.mp3"), requests);
		// The ayah in flight when the cancel came is still saved whole.
		assertTrue(audio("106001").exists());
		assertFalse(audio("106002").exists());
	}

	static void playFor(int ayahs) {
		// Each ayah file lasts 1000 ms, so moving the main looper clock on by that much per ayah
		// lets that many ayahs complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L * ayahs));
	}

	@Test
	public void playGoesAyahByAyahAndOnIntoTheNextCompleteSurah() throws Exception {
		writeAudio("001001", "113001", "113002", "113003", "113004", "113005", "114001", "114002", "114003",
				"114004", "114005", "114006");
		Activity activity = openReader(113, 1);
		activity.findViewById(R.id.buttonPlay).performClick();
		runStartedService(MusicService.class);
		QuranVariable q = QuranVariable.getInstance();
		MediaPlayer player = q.mediaPlayer;
		// After the start command the first ayah is already playing.
		assertEquals(1, q.currentPlayAyyah);
		assertTrue(player.isPlaying());
		assertEquals("Playing Surah Al-Falaq Ayyah 1", notificationText(MusicService.NOTIFICATION_ID));
		playFor(4);
		// Ayahs 1 to 4 have each ended after one second, leaving ayah 5 playing.
		assertEquals(5, q.currentPlayAyyah);
		// After the last ayah the next surah begins with its opening, ayah 0.
		playFor(1);
		assertEquals(114, q.currentPlaySurah);
		assertEquals(0, q.currentPlayAyyah);
		// The opening plays from the file of surah 1 ayah 1, 001001.
		assertEquals(DataSource.toDataSource(audio("001001").getAbsolutePath()), shadowOf(player).getDataSource());
		playFor(1);
		assertEquals(1, q.currentPlayAyyah);
		assertEquals("Playing Surah An-Nas Ayyah 1", notificationText(MusicService.NOTIFICATION_ID));
		assertTrue(player.isPlaying());
	}

	@Test
	public void missingFilesGiveTheNotDownloadedNotificationAndStop() throws Exception {
		// No audio files exist for surah 112, so the service reports it and does not play.
		openReader(112, 1).findViewById(R.id.buttonPlay).performClick();
		runStartedService(MusicService.class);
		assertEquals("Surah Al-Ikhlas not downloaded yet or incomplete!", notificationText(MusicService.NOTIFICATION_ID));
		assertFalse(QuranVariable.getInstance().mediaPlayer.isPlaying());

		// A complete surah followed by one with a file missing.
		writeAudio("113001", "113002", "113003", "113004", "113005", "114001");
		openReader(113, 1).findViewById(R.id.buttonPlay).performClick();
		runStartedService(MusicService.class);
		// Five seconds finish surah 113; the next surah lacks ayahs 2 to 6, so playback stops with
		// its name.
		playFor(5);
		assertEquals("Surah An-Nas not downloaded yet or incomplete!", notificationText(MusicService.NOTIFICATION_ID));
		assertFalse(QuranVariable.getInstance().mediaPlayer.isPlaying());
	}

	@Test
	public void repeatModesReplayTheAyahOrLoopTheSurahAndStopEndsAfterTheAyah() throws Exception {
		writeAudio("001001", "113001", "113002", "113003", "113004", "113005");
		Activity activity = openReader(113, 1);
		QuranVariable q = QuranVariable.getInstance();
		// A fresh QuranVariable starts in repeat mode 0.
		assertEquals("Repeat: off", text(activity, R.id.buttonRepeat));
		activity.findViewById(R.id.buttonRepeat).performClick();
		assertEquals("Repeat: ayyah", text(activity, R.id.buttonRepeat));
		activity.findViewById(R.id.buttonPlay).performClick();
		MusicService service = runStartedService(MusicService.class);
		// In repeat-ayah mode two seconds of play end ayah 1 twice, and each time it plays on as
		// ayah 1.
		playFor(2);
		assertEquals(1, q.currentPlayAyyah);
		assertTrue(q.mediaPlayer.isPlaying());

		activity.findViewById(R.id.buttonRepeat).performClick();
		assertEquals(2, q.repeatMode);
		assertEquals("Repeat: surah", text(activity, R.id.buttonRepeat));
		// Five seconds from the restart of ayah 1 end ayahs 1 to 5 in turn.
		playFor(5);
		// Past the last ayah the loop goes back to the opening, then ayah 1.
		assertEquals(0, q.currentPlayAyyah);
		playFor(1);
		assertEquals(1, q.currentPlayAyyah);

		activity.findViewById(R.id.buttonStop).performClick();
		playFor(1);
		// One more second ends ayah 1; the service then stops itself without moving on to ayah 2.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1, q.currentPlayAyyah);
		assertFalse(q.mediaPlayer.isPlaying());
		// Mode 2 wraps to 0.
		activity.findViewById(R.id.buttonRepeat).performClick();
		assertEquals("Repeat: off", text(activity, R.id.buttonRepeat));
	}

}
