package org.quamevia.limited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Running nano~sh scripts from the app's menu: Exec, the poll loop, output in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScriptsTest {

	private MainActivity a;

	@Before
	public void setUp() {
		a = MainActivityTest.start(true);
	}

	/** Picks the entry named name in the latest list dialog. */
	static AlertDialog choose(String name) {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		final CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(name)) {
				shadowOf(d).clickOnItem(i);
				return d;
			}
		}
		throw new AssertionError(name + " not in " + java.util.Arrays.toString(items));
	}

	/** Lets the poll loop and the script thread run until the page holds text, or 20 s. */
	static String page(MainActivity a, String text) throws InterruptedException {
		final ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView));
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
			if (page != null && page.data.contains(text)) return page.data;
			Thread.sleep(20);
		}
		final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
		throw new AssertionError("no '" + text + "' in " + (page == null ? null : page.data));
	}

	/** Writes a script under the home folder, caches it as the app does for a new file, runs it from the Shell scripts list. */
	String exec(String name, String script) throws Exception {
		final File f = new File(a.HOME_PATH, "t/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), script.getBytes(StandardCharsets.UTF_8));
		a.addCache(f);
		shadowOf(a).clickMenuItem(R.id.parent);
		choose(MainUtil.removeExtension(name)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return name;
	}

	@Test
	public void execOnASampleShowsItsOutput() throws Exception {
		shadowOf(a).clickMenuItem(R.id.sampleParent);
		choose("Hello").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String out = page(a, "Sum:");
		assertTrue(out, out.contains("lightcyan") && out.contains("Sum: 12"));
	}
}
