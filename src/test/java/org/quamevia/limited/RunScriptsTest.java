package org.quamevia.limited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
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

	/** Lets the poll loop and the script thread run until a new page holds text, or 30 s of real time. */
	static String page(MainActivity a, String text) throws InterruptedException {
		final ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView));
		final ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
		for (final long end = deadline(); System.nanoTime() < end; ) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
			if (page != null && page != before && page.data.contains(text)) return page.data;
			Thread.sleep(20);
		}
		final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		throw new AssertionError("no '" + text + "' in " + (page == null ? null : page.data)
				+ (d == null ? "" : " dialog " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage()));
	}

	/** 30 s of real time from now, in System.nanoTime() units. */
	static long deadline() {
		return System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
	}

	/** Writes a file under the home folder and caches it, as the app does for a new file. */
	static File put(MainActivity a, String name, String text) throws Exception {
		final File f = new File(a.HOME_PATH, "t/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		a.addCache(f);
		return f;
	}

	/**
	 * Writes a script and runs it from the Shell scripts list. The main looper is left for the
	 * caller to idle, so a quick run's page cannot be shown before page() notes the one before it.
	 */
	static void exec(MainActivity a, String name, String script) throws Exception {
		put(a, name, script);
		shadowOf(a).clickMenuItem(R.id.parent);
		choose("t/" + MainUtil.removeExtension(name)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void exec(String name, String script) throws Exception {
		exec(a, name, script);
	}

	@Test
	public void execOnASampleShowsItsOutput() throws Exception {
		shadowOf(a).clickMenuItem(R.id.sampleParent);
		choose("Hello").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String out = page(a, "Sum:");
		assertTrue(out, out.contains("lightcyan") && out.contains("Sum: 12"));
	}

	@Test
	public void assignmentAndArithmetic() throws Exception {
		// substr keeps its ends within the text and '$' in it literal
		exec("Arith.sh", "set y = 5\nset x = $y + 2\nset n = 10\nset n %= 3\nset m = `$x * 3`\n"
				+ "set s = \"abc\"\nset s += \"d\"\nset b = `(?:substr(\"x\\$1y\",0,3))`\nset c = `(?:substr(\"abc\",2,9))`\n"
				+ "set stdout = \"x=$x n=$n m=$m s=$s b=$b c=$c\"\n");
		assertTrue(page(a, "</p>").contains("x=7 n=1 m=21 s=abcd b=x$ c=bc"));
	}

	@Test
	public void arraysAndLists() throws Exception {
		// foreach skips an empty array and leaves a list it walks as it was
		exec("Lists.sh", "array a 3\nset a[2] = 7\nsplit w = \"p q r\"\npush st = ( 1 2 3 )\npop top = st\n"
				+ "set k = \"\"\nforeach i ( $w[*] )\nset k += $i\nend\nset t = \"xaybz\"\nreplace v = &t /b/ XY\n"
				+ "array e 0\nforeach i ( $e[*] )\nset k += \"E\"\nend\nforeach i ( &st )\nset k += $i\nend\n"
				+ "set stdout = \"a2=$a[2] n=$#w w2=$w[2] top=$top k=$k v=$v st=$#st\"\n");
		assertTrue(page(a, "</p>").contains("a2=7 n=3 w2=q top=3 k=pqr12 v=xayXYz st=2"));
	}

	@Test
	public void controlFlow() throws Exception {
		exec("Flow.sh", "set c = 0\nset t = 0\nwhile ( `$c < 10` )\nset c += 1\nif ( `$c == 3` ) continue\n"
				+ "if ( `$c > 5` ) then\nbreak\nelse\nset t += $c\nend\nend\nset stdout = \"c=$c t=$t\"\n"
				+ "if ( `$c == 6` ) exit 4\nset stdout = \"after exit\"\n");
		final String out = page(a, "</p>");
		assertTrue(out, out.contains("c=6 t=12"));
	}

	@Test
	public void cancelStopsARunningWhileLoop() throws Exception {
		execAndCancel("Loop.sh", "set i = 0\nwhile ( true )\nset i += 1\nsleep\nend\n");
	}

	/** Runs a script, presses Cancel in its Running dialog and checks that the script thread ends. */
	private void execAndCancel(String name, String script) throws Exception {
		final Set<Thread> before = shells();
		exec(name, script);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		final Thread run = started(before);
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Running", shadowOf(progress).getTitle().toString());
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		run.join(5000);
		assertFalse(run.isAlive());
	}

	/** The live threads that run a nano~sh script. */
	static Set<Thread> shells() {
		final Set<Thread> set = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(NanoShell.class.getName())) set.add(t.getKey());
		return set;
	}

	/** The script thread started since before, which must be running within 30 s of real time. */
	static Thread started(Set<Thread> before) throws InterruptedException {
		final long end = deadline();
		final Set<Thread> now = shells();
		now.removeAll(before);
		while (now.isEmpty() && System.nanoTime() < end) {
			Thread.sleep(20);
			now.addAll(shells());
			now.removeAll(before);
		}
		assertEquals(1, now.size());
		return now.iterator().next();
	}

	@Test
	public void awkStepsShowTheirOutputErrorsAndPages() throws Exception {
		put(a, "err.awk", "BEGIN { print \"oops\" > \"/dev/stderr\"; print \"partial\" }\n");
		exec("Err.sh", "err.awk\n");
		final String out = page(a, "oops");
		assertTrue(out, out.contains("mistyrose") && out.contains("partial"));
		// each step reads the previous step's output
		put(a, "up.awk", "{ print toupper($0) }\n");
		exec("Pipe.sh", "sum.awk scores.txt\nup.awk\n");
		assertTrue(page(a, "SUM").contains("SUM: 12"));
		// an output with CRLF line ends splits into its lines
		put(a, "crlf.awk", "BEGIN { ORS = \"\\r\\n\"; print \"x\"; print \"y\" }\n");
		exec("Crlf.sh", "set k = \"\"\ncrlf.awk\nforeach i ( stdout )\nset k += \"[$i]\"\nend\nset stdout = \"k=$k\"\n");
		assertTrue(page(a, "k=").contains("k=[x][y]"));
		exec("Page.sh", "set stdout = \"<html><body>made</body></html>\"\n");
		assertEquals("<html><body>made</body></html>", page(a, "made"));
	}

	@Test
	public void textAndFiles() throws Exception {
		exec("Files.sh", "copy scores.txt \"$HOME/t/copy.txt\"\ncopy \"$HOME/t/copy.txt\" text\nremove \"$HOME/t/copy.txt\"\n"
				+ "export who = \"me\"\nreplace one = &text /[\\n].*/\nset stdout = \"$one by $who\"\n");
		final String out = page(a, "</p>");
		assertTrue(out, out.contains("alice 3 by me"));
		assertFalse(new File(a.HOME_PATH, "t/copy.txt").exists());
	}

	@Test
	public void scriptCallsAndErrors() throws Exception {
		// a child gets $1 and $argv
		put(a, "Count.Csh", "exit $#argv\n");
		exec("Args.sh", "Twice.Bsh 4\nset twice = $status\nCount.Csh x y z\nset stdout = \"twice=$twice count=$status\"\n");
		final String args = page(a, "twice=");
		assertTrue(args, args.contains("twice=8 count=3"));
		exec("Unknown.sh", "nosuchcommand x\n");
		dialog("IllegalParseException");
		exec("Quote.sh", "echo \"abc\n");
		dialog("IllegalQuartPair");
	}

	@Test
	public void childScriptsHandOnFailureAndCancelAndPostOnlyAtTheEnd() throws Exception {
		// a failing child stops its parent, and the run ends in the child's error dialog
		put(a, "Bad.Esh", "set z = 1\nfrobnicate $z\n");
		exec("BadCall.sh", "Bad.Esh\nset stdout = \"parent continued status=$status\"\n");
		dialog("IllegalParseException");
		final ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		assertTrue(shown == null || !shown.data.contains("parent continued"));
		// a child that ends posts nothing: the Running dialog stays while the parent sleeps
		put(a, "Quiet.Csh", "set stdout = \"child says hi\"\n");
		exec("Mid.sh", "Quiet.Csh\nsleep 3\nset stdout = \"parent after\"\n");
		for (final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(1); System.nanoTime() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		final AlertDialog running = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Running", shadowOf(running).getTitle().toString());
		assertTrue(running.isShowing());
		assertFalse(page(a, "parent after").contains("child says hi"));
		// Cancel while a child sleeps stops the parent too
		put(a, "Spin.Fsh", "while ( true )\nsleep 0.2\nend\n");
		execAndCancel("CancelKid.sh", "Spin.Fsh\nset mark = \"went on\"\ncopy &mark \"$HOME/after-cancel.txt\"\n");
		assertFalse(new File(a.HOME_PATH, "after-cancel.txt").exists());
	}

	/** Idles the poll loop until the latest dialog has the title, or 30 s of real time. */
	private static AlertDialog dialog(String title) throws InterruptedException {
		for (final long end = deadline(); System.nanoTime() < end && !title.equals(title()); ) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(title, title());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void flushOpensTheNanoShellDialogWithTheLog() throws Exception {
		exec("Flush.sh", "echo \"hello log\"\nflush\nsleep 1\n");
		final AlertDialog d = dialog("nano Shell");
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("hello log"));
	}

	@Test
	public void readAsksAndTheAnswerReachesTheScript() throws Exception {
		exec("Read.sh", "read who \"nobody\" \"Your name?\"\nset stdout = \"hi $who\"\n");
		final AlertDialog d = dialog("Input");
		assertEquals("Your name?", shadowOf(d).getMessage().toString());
		final EditText field = (EditText) shadowOf(d).getView();
		assertEquals("nobody", field.getText().toString());
		field.setText("Bob");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(page(a, "hi").contains("hi Bob"));
	}

	@Test
	public void loadHtmlOfAQuotedFileUrlThenWaitUntilBack() throws Exception {
		final String url = "file://" + new File(a.HOME_PATH, "temp/index.html").getPath();
		final Set<Thread> before = shells();
		exec("Load.sh", "loadHTML \"" + url + "\"\nwait\nset stdout = \"after wait\"\n");
		final ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView));
		// the page never finishes loading in Robolectric: NanoShell waits out its 6 s real timeout
		for (final long end = deadline(); System.nanoTime() < end && !a.getTitle().toString().startsWith("\u266a"); ) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(url, web.getLastLoadedUrl());
		assertTrue(a.getTitle().toString(), a.getTitle().toString().startsWith("\u266a") && a.getTitle().toString().endsWith("index.html"));
		assertTrue(ShadowToast.showedToast("Press Back to continue."));
		final Thread waiting = started(before);
		a.onBackPressed();
		final ShadowWebView.LoadDataWithBaseURL done = loaded(a, "after wait");
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		// relative links of the page resolve against the URL without its quote
		assertEquals("file:///" + url.substring(8).replaceFirst("^([^/]+/).*$", "$1"), done.baseUrl);
	}

	@Test
	public void baseUrlOfAQuotedHttpUrlKeepsTheHost() throws Exception {
		exec("Base.sh", "set link = \"http://127.0.0.1/a/b/c.html\"\nset stdout = \"$link\"\n");
		assertEquals("http://127.0.0.1/", loaded(a, "c.html").baseUrl);
	}

	private static ShadowWebView.LoadDataWithBaseURL loaded(MainActivity a, String text) throws InterruptedException {
		page(a, text);
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
