/*
 * Drives MainActivity under Robolectric to check how it starts. The first launch extracts bundled
 * files into the home folder, shows an Unzip dialog and an Initialized toast. A later launch that
 * finds the version file extracts nothing. A refused storage permission ends with a toast and
 * finish. A throwable given to the installed default handler is reported by the next start. Each
 * test builds its activity through start, which the other test classes reuse.
 */
package org.quamevia.limited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: onCreate, the first-launch extraction and initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The permission is set on the application before the activity is built, so onCreate already
	 * sees it granted or denied.
	 */
	static MainActivity start(boolean grant) {
		final Application app = RuntimeEnvironment.getApplication();
		if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup takes the activity through create, start and resume. Idling the main looper
		// afterwards lets posted work such as dialogs and toasts happen before the activity is
		// returned.
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	@Test
	public void firstStartExtractsTheArchive() {
		final MainActivity a = start(true);
		final File home = a.HOME_PATH;
		assertEquals("2.0.7", new String(read(new File(home, "var/version.txt"))).trim());
		for (String f : new String[] {"lib/import.awk", "lib/predefJ.awk", "sample/Hello.sh", "sample/Twice.Bsh",
				"data/scores.txt", "temp/index.html", "Scores.sh", "Greet.Ash", "sum.awk"})
			assertTrue(f, new File(home, f).isFile());
		final AlertDialog unzip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unzip", shadowOf(unzip).getTitle().toString());
		assertEquals("Initialized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondStartFindsTheVersionAndExtractsNothing() {
		final File home = start(true).HOME_PATH;
		// Deleting one extracted file proves that the second start extracts nothing: the file
		// stays gone, and no dialog appears, since the reset cleared the first start's Unzip
		// dialog.
		assertTrue(new File(home, "sum.awk").delete());
		ShadowAlertDialog.reset();
		start(true);
		assertFalse(new File(home, "sum.awk").exists());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Initialized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPermissionSaysSoAndFinishes() {
		final MainActivity a = start(false);
		// The denied result is fed back with the request code the activity itself used, so the
		// activity takes it as the answer to its own request.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not allowed to access"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void uncaughtExceptionIsSavedAndShownByTheNextStart() {
		start(true);
		final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(h instanceof org.quamevia.tool.CustomUncaughtExceptionHandler);
		// The handler is called directly on the test thread, so the test keeps running and can
		// make the second start.
		try {
			h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (RuntimeException passedOn) {
			// the handler it replaced may rethrow
		}
		start(true);
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IllegalStateException", shadowOf(error).getTitle().toString());
		assertTrue(ShadowToast.showedToast("Uncaught exception"));
	}

	private static byte[] read(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
