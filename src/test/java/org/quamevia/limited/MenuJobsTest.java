/*
 * Checks the jobs MainActivity runs from its menu under Robolectric: editing, copying and renaming
 * files, the external editor intent, loading HTML, saving and cleaning output pages, the log,
 * WebView history, the language, screen and vibration settings, touch strips at the view's edges,
 * the Back key, and the report on same-named files. Each test starts a fresh activity with the
 * permission granted. It then clicks menu items and dialog buttons, idling the main looper after
 * each so that queued dialogs and toasts appear. Script runs reuse the helpers of RunScriptsTest.
 */
package org.quamevia.limited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quamevia.tool.ReloadActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The app's other jobs, from its menu, side strips and Back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	private MainActivity a;

	@Before
	public void setUp() {
		// Reuses the start helper, so the home folder is already extracted when each test begins.
		a = MainActivityTest.start(true);
	}

	/**
	 * Returns the newest dialog after the click. If the item opened no dialog, this is whatever
	 * dialog came before.
	 */
	private AlertDialog menu(int id) {
		shadowOf(a).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets the button's handler show the next dialog or toast before the
	 * caller looks.
	 */
	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	private File home(String path) {
		return new File(a.HOME_PATH, path);
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void editUpdatesDeletesAndRemembersTheChoice() throws Exception {
		menu(R.id.AWKScript);
		RunScriptsTest.choose("AWK~limited/sum.awk");
		// In a script list the neutral button opens an editor titled with the file name. Its
		// positive button saves the text, and its negative button deletes the file, as the child
		// part below shows.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		final AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("sum.awk", title(editor));
		((EditText) shadowOf(editor).getView()).setText("{ print \"edited\" }");
		click(editor, AlertDialog.BUTTON_POSITIVE);
		assertEquals("{ print \"edited\" }", text(home("sum.awk")));
		// back in the list, with the edited script chosen
		final AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AWK scripts", title(list));
		assertEquals("AWK~limited/sum.awk", shadowOf(list).getItems()[list.getListView().getCheckedItemPosition()]);
		// Delete removes the file and its cache entry; the child list then is empty
		menu(R.id.child);
		RunScriptsTest.choose("AWK~limited/Greet.Ash");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home("Greet.Ash").exists());
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void externalEditorSendsAContentUri() {
		menu(R.id.data);
		RunScriptsTest.choose("scores.txt");
		// For a data file, the first neutral button opens the editor. The editor's own neutral
		// button then hands the file to another app as a content URI of the app's provider, not as
		// a file path.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		final Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("org.quamevia.limited.provider", view.getData().getAuthority());
	}

	@Test
	public void copyAndRenameAskForAProperName() throws Exception {
		menu(R.id.data);
		RunScriptsTest.choose("scores.txt");
		// In the file list the negative button opens a name dialog: its positive button copies and
		// its negative button renames. An unchanged or empty name gets a toast and the dialog
		// again.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// the unchanged name reopens the dialog
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter a proper new name.", ShadowToast.getTextOfLatestToast());
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("copy.txt");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(home("data/scores.txt")), text(home("data/copy.txt")));
		RunScriptsTest.choose("copy.txt");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("");
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Enter a proper new name.", ShadowToast.getTextOfLatestToast());
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("renamed.txt");
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home("data/copy.txt").exists());
		assertTrue(home("data/renamed.txt").isFile());
	}

	@Test
	public void htmlLoadShowsTheChosenPage() throws Exception {
		menu(R.id.html);
		RunScriptsTest.choose("index.html");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(home("temp/index.html")), shadowOf(web()).getLastLoadDataWithBaseURL().data);
	}

	private WebView web() {
		return (WebView) a.findViewById(R.id.webView);
	}

	@Test
	public void saveAndCleanOutput() throws Exception {
		menu(R.id.saveHTML);
		// With no run yet there is nothing to save, hence the Empty toast.
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
		// The script writes to both standard output and standard error. Waiting for the page that
		// shows the error text means the run has finished before the save.
		RunScriptsTest.put(a, "err.awk", "BEGIN { print \"out\"; print \"bad\" > \"/dev/stderr\" }\n");
		RunScriptsTest.exec(a, "Err.sh", "err.awk\n");
		RunScriptsTest.page(a, "bad");
		final AlertDialog list = menu(R.id.saveHTML);
		assertEquals("HTML files", title(list));
		// Saved files are named T, six digits, a dash, six digits, then .html or .err; this run
		// leaves two of them.
		final String[] saved = home("temp").list((dir, name) -> name.matches("T\\d{6}-\\d{6}[.](html|err)"));
		assertEquals(2, saved.length);
		menu(R.id.cleanHTML);
		// Clean leaves only index.html, which came from the extracted archive.
		assertEquals(1, home("temp").list().length);
		assertTrue(home("temp/index.html").isFile());
	}

	@Test
	public void logShowsTheConsoleAndNanoLogOfTheLastRun() throws Exception {
		// The script nests while and else inside an if, so the log holds both console text and
		// numbered lines to check.
		RunScriptsTest.exec(a, "Log.sh", "echo \"logged line\"\nif ( 1 ) then\nwhile ( 0 )\nend\nelse\nend\nset stdout = \"done\"\n");
		RunScriptsTest.page(a, "done");
		menu(R.id.log);
		final String log = RunScriptsTest.page(a, "logged");
		assertTrue(log, log.contains("Console"));
		// the marker before the else is numbered apart from the end before it
		assertTrue(log, log.contains("4.5&nbsp;"));
	}

	@Test
	public void backForwardAndClearBrowser() {
		final WebView web = web();
		// pages the WebView visited
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		// Both entries are pushed on the shadow's history. Back and forward move through it, and
		// the activity title follows the current URL. A forward past the last entry gives Empty.
		menu(R.id.back);
		assertEquals("http://127.0.0.1/a", a.getTitle().toString());
		menu(R.id.forward);
		assertEquals("http://127.0.0.1/b", a.getTitle().toString());
		menu(R.id.forward);
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
		// Clearing the browser empties the history and the cache, then loads a blank page.
		menu(R.id.cleanWebView);
		assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasClearCacheCalled());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void languageSwitchesThroughAReload() {
		final AlertDialog d = menu(R.id.language);
		// Confirming the first language item restarts through ReloadActivity, which starts
		// MainActivity again; the fresh start then toasts in Japanese.
		shadowOf(d).clickOnItem(0);
		click(d, AlertDialog.BUTTON_POSITIVE);
		final Intent reload = shadowOf(a).getNextStartedActivity();
		assertEquals(ReloadActivity.class.getName(), reload.getComponent().getClassName());
		final ReloadActivity r = Robolectric.buildActivity(ReloadActivity.class, reload).create().get();
		assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		MainActivityTest.start(true);
		assertEquals("初期化しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenAndVibrationAreSavedAndSurviveARestart() {
		AlertDialog d = menu(R.id.screen);
		// Item 1 of the screen dialog sets keep-screen-on. Item 2 of the vibration dialog gives a
		// 180 ms vibration once confirmed.
		shadowOf(d).clickOnItem(1);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(keepsScreenOn(a));
		d = menu(R.id.vibration);
		shadowOf(d).clickOnItem(2);
		click(d, AlertDialog.BUTTON_POSITIVE);
		final ShadowVibrator vibrator = shadowOf((android.os.Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE));
		assertEquals(180, vibrator.getMilliseconds());
		// A new start applies both saved choices: the window flag is set again, and the vibration
		// list opens with item 2 checked.
		final MainActivity again = MainActivityTest.start(true);
		assertTrue(keepsScreenOn(again));
		shadowOf(again).clickMenuItem(R.id.vibration);
		ShadowLooper.idleMainLooper();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	private static boolean keepsScreenOn(MainActivity a) {
		// Reads the keep-screen-on bit from the window's layout flags.
		return 0 != (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void sideStrips() throws Exception {
		RunScriptsTest.exec(a, "Strip.sh", "echo \"strip log\"\nset stdout = \"ran\"\n");
		RunScriptsTest.page(a, "ran");
		// The strips are found from the view's size, so after the focus change the view must have
		// a real height.
		a.onWindowFocusChanged(true);
		final View v = a.findViewById(R.id.view);
		final int w = v.getWidth(), h = v.getHeight();
		assertTrue(w + "x" + h, h > 100);
		final int[] at = new int[2];
		v.getLocationInWindow(at);
		final String[] right = {"Child scripts", "Shell scripts", "Sample child scripts", "Sample scripts"};
		// The right edge is cut into four equal bands, and each touch lands two pixels inside the
		// edge, in the middle of band i. For h = 800, band 2 is hit at y = 800*2/4 + 800/8 = 500.
		for (int i = 0; i < 4; i++) {
			assertTrue(touch(at[0] + w - 2, at[1] + h * i / 4 + h / 8));
			assertEquals(right[i], title(ShadowAlertDialog.getLatestAlertDialog()));
		}
		ShadowAlertDialog.reset();
		// A touch in the middle of the view is not taken and opens nothing.
		assertFalse(touch(at[0] + w / 2, at[1] + h / 2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the left strip's thirds: forward, back, log
		assertTrue(touch(at[0] + 2, at[1] + h / 6));
		// The touch above, at h/6, and the later ones at h/2 and 5h/6 each hit the middle of a
		// third. With no history, both navigation thirds toast Empty, and the last third opens the
		// finished run's log page.
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertTrue(touch(at[0] + 2, at[1] + h / 2));
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
		assertTrue(touch(at[0] + 2, at[1] + h * 5 / 6));
		assertTrue(RunScriptsTest.page(a, "strip&nbsp;log").contains("Console"));
	}

	private boolean touch(int x, int y) {
		final long t = SystemClock.uptimeMillis();
		// Sends only a down event; the return value tells whether the activity used the touch.
		final boolean used = a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper();
		return used;
	}

	@Test
	public void backKeyAsksOnceThenLeaves() {
		a.onBackPressed();
		assertEquals("Press Back again to finish.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void sameNamesInTwoFoldersRaiseTheCacheReport() throws Exception {
		// A copy of sum.awk in data makes two files with one name, and the next start's report
		// names the copied path.
		Files.copy(home("sum.awk").toPath(), home("data/sum.awk").toPath());
		MainActivityTest.start(true);
		final AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cache Report", title(report));
		assertTrue(shadowOf(report).getMessage().toString().contains("data/sum.awk"));
	}
}
