/*
 * Runs a WebView front end for a small script environment. It lets the user pick shell,
 * child-shell, sample, AWK, data and saved-HTML files from in-memory file caches, then edit, copy,
 * rename, delete or run them. A run goes from a picker dialog through execPre, NanoLex and exec to
 * progress, which hands the parsed arguments to NanoShell. Results come back only as fields
 * (execPost, loadData, loadURL, nanoLog, nanoReadVar, waitForUserResponse), which a main-looper
 * Handler loop polls every 250 ms and turns into page loads, dialogs or vibrations. Settings and
 * last choices live in the serializable Internal object, loaded in initialize and saved by
 * MainUtil.resume. Startup order matters: onCreate sets the paths, may stop to ask for storage
 * permission, extracts the bundled zip when the version check fails, and only then calls
 * initialize.
 */
package org.quamevia.limited;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quamevia.tool.CustomUncaughtExceptionHandler;
import org.quamevia.tool.ReloadActivity;
import org.quamevia.tool.ToolKit;
import org.quamevia.tool.UnZipInterface;

import plus.BiIO;

/**
 * AWK˜ limited
 */
public final class MainActivity extends AppCompatActivity implements UnZipInterface {
	/**
	 * Request code that onRequestPermissionsResult compares against to recognise the answer to the
	 * storage permission request made in requestPermission.
	 */
	private static final int My_REQUEST_WRITE_STORAGE = 1234;

	/**
	 * Name of the file under the var folder that ToolKit.checkVersion inspects at startup; a
	 * failed check triggers extraction of the bundled zip.
	 */
	private static final String VERSION_FILE = "version.txt";
	/**
	 * Name of the home folder created under BASE_PATH; every cached file, script and saved output
	 * lives somewhere below it.
	 */
	private static final String PLUS_FOLDER = "AWK~limited";
	/**
	 * Subfolder names under the home folder: var holds the version file and the saved Internal
	 * settings, temp holds the saved output files that htmlTool lists.
	 */
	private static final String VAR = "var", DATA = "data", TEMP = "temp";

	// Back button
	private static final long BACK_BUTTON_PRESS_THRESHOLD = 2000L;  // 2 sec.

	// Vibration
	private static final int VIBRATION_LENGTH_SHORT = 60;
	/**
	 * Vibration lengths are milliseconds handed to Vibrator.vibrate; VIBRATION_VALUES combines
	 * them into the three choices 60, 120 and 180.
	 */
	private static final int VIBRATION_LENGTH_STANDARD = 120;

	/**
	 * Static slot for the failure of a script run, set by execPost; the progress loop shows it in
	 * an error dialog on its next tick and then clears it, before handling any other pending
	 * event.
	 */
	public static Throwable exception;

	/**
	 * The handler and the three dialogs are each created once on first use and then reused; the
	 * polling loop hides and shows them rather than building new ones.
	 */
	private Handler progressHandler;
	private AlertDialog progressDialog, nanoShellDialog, nanoReadDialog;
	/**
	 * Cycles through 0 to 3 on each loop tick to pick one of four progress icons.
	 */
	private int progressAnimation;
	private WebView webView;
	/**
	 * doneTime is when execPost ran; isDone keeps the progress dialog open until 500 ms after
	 * that, and isShowHtml asks the loop to render stdout and stderr exactly once.
	 */
	private long doneTime;
	private boolean isShowHtml, isDone;

	// UI
	private boolean hasWindowFocusChanged;
	/**
	 * Size and screen position of the touchable view, measured once in onWindowFocusChanged;
	 * onTouchEvent subtracts the position and splits the size into edge strips.
	 */
	private int touchableViewWidth, touchableViewHeight, touchableViewTop, touchableViewLeft;
	/**
	 * Last title shown, kept so that the pause marker and the back button can restore it without
	 * the marker character.
	 */
	private String appTitle = "";

	// File path
	File BASE_PATH, HOME_PATH;
	/**
	 * TEMP_PATH is set in initialize and VAR_PATH in onCreate, both below HOME_PATH; VAR_PATH is
	 * where the Internal settings are saved and loaded.
	 */
	private File TEMP_PATH, VAR_PATH;

	// Uncaught Exception
	public void setUncaughtException(Throwable exception) {
		// Stores the throwable in Internal and saves it right away, so the next start can show it
		// in initialize.
		internal.uncaughtException = exception;
		MainUtil.resume(this, VAR_PATH, internal);
	}

	// ProgressDialog
	@Override
	public void updateProgress(String filename, int fileNo) {}

	// Base URL
	private String baseURL;

	// nano~sh
	private EditText nanoEditText;
	/**
	 * Created in initialize; running scripts, cancelling them and showing the log all go through
	 * this object.
	 */
	private NanoShell nanoShell;
	/**
	 * Display path of the last script started from a picker; exec uses it, minus its extension, as
	 * the title when the script names no URL.
	 */
	private String shellScriptName;
	/**
	 * These ids serve twice: as keys in internal.property that remember the last chosen item of
	 * each picker, and as the returnId that scriptReturn maps back to the picker to reopen after
	 * editing.
	 */
	private static final String SCRIPT_ID = "script", DATA_ID = "data", HTML_ID = "temp";
	private static final String COMMAND_ID = "shellEditor", CHILD_ID = "child", SAMPLE_ID = "sample", SAMPLE_CHILD_ID = "sampleChild";

	// Internal variable
	Internal internal;
	/**
	 * Package-private fields polled by the progress loop: a non-empty loadData is rendered as
	 * HTML, a non-empty loadURL is loaded, and a non-null nanoLog opens the log dialog; each is
	 * reset after use so it acts once.
	 */
	String loadData = "", loadURL = "", nanoLog = null;
	/**
	 * stdout and stderr hold the last run's output until Save HTML writes and clears them;
	 * currentUrl is the first URL found by getBaseURL, or null.
	 */
	private String stdout = "", stderr = "", currentUrl;
	/**
	 * Reset on each progressLooper call, so the elapsed time in the progress dialog counts from
	 * the latest run.
	 */
	private long startTime;
	/**
	 * Read handshake: a non-empty nanoReadVar makes the loop open the read dialog and set it to
	 * "", so the dialog opens once; OK stores the typed value in nanoReadValue and sets
	 * nanoReadVar to null.
	 */
	String nanoReadVar = null, nanoReadValue = "", nanoReadPrompt = "";
	/**
	 * Pause state: a positive value makes the loop pause and set it to -1, and a back press at -1
	 * resumes by setting it to 0.
	 */
	int waitForUserResponse = 0;
	/**
	 * State saved under the var folder between runs; the fixed serialVersionUID lets a saved copy
	 * be read back as long as the fields stay compatible.
	 */
	static class Internal implements Serializable {
		private static final long serialVersionUID = 1;
		private Throwable uncaughtException;
		/**
		 * Maps a picker id to the name of the item last chosen in that picker, so the picker opens
		 * with it preselected.
		 */
		private final Map<String, String> property = new HashMap<>();
		private int vibrationLength = VIBRATION_LENGTH_STANDARD; // Standard
		private boolean isKeepScreenOn = false;
		private Locale locale = Locale.ENGLISH;
	}
	/**
	 * File caches filled by cacheMaker and kept up to date by addCache and removeCache: a sorted
	 * set of every known path, and a map keyed by name followed by path, so it sorts by name first
	 * and holds one entry per path.
	 */
	final Set<File> CACHE_BY_PATH = new TreeSet<>();
	final Map<String, File> CACHE_BY_NAME = new TreeMap<>();
	/**
	 * Maps a bare file name to a single file; CACHE_DUPLICATE collects name-plus-path entries for
	 * names that occur more than once.
	 */
	final Map<String, File> CACHE_BY_NAME_DUP = new HashMap<>(CACHE_INITIAL_CAPACITY);
	private final Map<String, File> CACHE_DUPLICATE = new TreeMap<>();
	/**
	 * Initial capacity of the by-name HashMap; it is a compile-time constant, so the field
	 * initialiser above can use it.
	 */
	private static final int CACHE_INITIAL_CAPACITY = 101;

	// Language
	private static final String[] LOCALE_ITEMS = {"日本語", "English"};
	/**
	 * Parallel to LOCALE_ITEMS: the label at index i selects the locale at index i.
	 */
	private static final Locale[] LOCALE_VALUES = {Locale.JAPAN, Locale.ENGLISH};

	// Filenames
	private static final Pattern SH = Pattern.compile(".+[.](sh)$", Pattern.CASE_INSENSITIVE);
	/**
	 * CHILD needs one character between the dot and "sh", so a name like run.1sh fits CHILD while
	 * run.sh fits only SH.
	 */
	private static final Pattern CHILD = Pattern.compile(".+[.](.sh.*?)$", Pattern.CASE_INSENSITIVE);
	/**
	 * SAMPLE_EXCLUDE matches any path with a folder whose name starts with "sample"; the SAMPLE
	 * patterns keep only such paths, and the regular pickers drop them.
	 */
	private static final Pattern SAMPLE_EXCLUDE = Pattern.compile("/sample.*?/.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern SAMPLE = Pattern.compile("/sample.*?/.+[.](sh)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern SAMPLE_CHILD = Pattern.compile("/sample.*?/.+[.](.sh.*?)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern AWK = Pattern.compile(".+[.]awk$", Pattern.CASE_INSENSITIVE);
	/**
	 * P_DATA and HTML_TOOL match files directly inside a folder named data or temp, not in its
	 * subfolders.
	 */
	private static final Pattern P_DATA = Pattern.compile(".+/data/[^/]+$");
	private static final Pattern HTML_TOOL = Pattern.compile(".+/temp/[^/]+$");
	private static final Pattern URL = Pattern.compile("^[\"']?((?:http[s]?|file)://.+?)[\"']?");

	// Vibration
	private static final int[] VIBRATION_VALUES = {VIBRATION_LENGTH_SHORT, VIBRATION_LENGTH_STANDARD, VIBRATION_LENGTH_STANDARD + VIBRATION_LENGTH_SHORT};

	// nano~sh
	private static final int PROGRESS_SLEEP_TIME = 250;  // 0.25 sec.
	/**
	 * The polling loop reposts itself every 250 ms; the progress dialog stays up 500 ms after a
	 * run finishes.
	 */
	private static final long PROGRESS_HIDE_TIME = 500;  // 0.5 sec.

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_main);
		// Setup runs inside one try block so that any failure ends in an error dialog instead of
		// leaving the activity half built.
		try {
			// Uncaught exception handler
			CustomUncaughtExceptionHandler ueh = new CustomUncaughtExceptionHandler(this);
			// Installed for every thread; setUncaughtException is the route by which a crash is
			// kept for the next start.
			Thread.setDefaultUncaughtExceptionHandler(ueh);

			// File path
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// Below Android 10 the home folder sits in shared external storage, from Q on in
				// the app's own external files folder.
				BASE_PATH = Environment.getExternalStorageDirectory();
			} else {
				BASE_PATH = getExternalFilesDir(null);
			}
			HOME_PATH = new File(BASE_PATH, PLUS_FOLDER);
			VAR_PATH = new File(HOME_PATH, VAR);

			// When the permission is not held yet, onCreate stops here; onRequestPermissionsResult
			// calls reload once it is granted, and setup starts again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean requested = requestPermission(this);
				if (!requested) {
					return;
				}
			}
			// Check version
			File versionPath = new File(VAR_PATH, VERSION_FILE);
			// When the version check fails, the bundled raw zip is extracted into BASE_PATH under
			// the home folder name and the user is told where it went.
			if (!ToolKit.checkVersion(this, versionPath)) {
				// Extract data
				ToolKit.unZip(this, getResources().openRawResource(R.raw.limited), BASE_PATH, PLUS_FOLDER);
				String msg = getResources().getText(R.string.UnZIP_done) + "\n\n" + HOME_PATH;
				ToolKit.informationDialog(this, getResources().getText(R.string.UnZIP), msg);
			}

			// Reached only when the permission is held or the platform does not ask for it at
			// runtime.
			initialize();

		} catch (Throwable e) {
			ToolKit.errorDialog(this, e);
		}
	}

	/**
	 * Order matters: the settings must be loaded and the locale applied before any resource string
	 * is read, and the WebView must exist before the start page loads and the polling loop can
	 * print.
	 */
	private void initialize() {
		this.setTitle("AWK˜plus limited");
		TEMP_PATH = new File(HOME_PATH, TEMP);
		internal = MainUtil.loadResume(this, VAR_PATH, new Internal());
		locale();

		// Screen always on
		if (internal.isKeepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		nanoShell = new NanoShell(this);

		// WebView
		final WebViewClient webViewClient = new WebViewClient(){
			// Sets a static flag on NanoShell when a page finishes loading, so the shell side can
			// tell that a load it caused has ended.
			public void onPageFinished(WebView v, String url){  // call back
				NanoShell.isWebProcessingCompleted = true;
			}
		};
		webView = findViewById(R.id.webView);

		// Disable long click
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, and long clicks and haptics are turned
				// off as well.
				return true;
			}
		});
		webView.setLongClickable(false);
		webView.setHapticFeedbackEnabled(false);
		webView.setWebViewClient(webViewClient);
		final WebSettings ws = webView.getSettings();
		// JavaScript runs in loaded pages; pinch zoom works while the on-screen zoom buttons stay
		// hidden.
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);

		ws.setDisplayZoomControls(false);

		// Show uncaught exception
		if (internal.uncaughtException != null) {
			ToolKit.errorDialog(this, internal.uncaughtException);
			internal.uncaughtException = null;
			Toast.makeText(this, "Uncaught exception", Toast.LENGTH_SHORT).show();
		} else {
			// The start page is drawn at random from this list; with one entry the index is always
			// 0.
			Random rnd = new Random();
			final String[] initialURL = {
				"https://news.yahoo.com/",
			};
			String url = initialURL[rnd.nextInt(initialURL.length)];
			webView.loadUrl(url);
		}
		// The first call starts the endless polling loop; later calls from progress only reset
		// startTime.
		progressLooper();
		// Builds the file caches from the home folder; every picker reads them through MainUtil
		// rather than listing folders itself.
		cacheMaker();
		Toast.makeText(this, getResources().getString(R.string.Initialize), Toast.LENGTH_SHORT).show();
	}

	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu id leads to an action and the method always returns true; firstStep and
		// sampleParent both open the sample picker.
		switch (item.getItemId()) {

			// AWKスクリプティング
			case R.id.firstStep:      sampleShellEditor();  break;
			case R.id.sampleParent:   sampleShellEditor();  break;
			case R.id.sampleChild:    sampleChildShellEditor();  break;
			case R.id.parent:         shellEditor();  break;
			case R.id.child:          childShellEditor();  break;
			case R.id.AWKScript:      awk();  break;
			case R.id.data:           text();  break;
			case R.id.html:           htmlTool();  break;

			case R.id.log:            nanoShell.viewLog();  break;
			case R.id.back:           goBack();  break;
			case R.id.forward:        goForward();  break;
			case R.id.cleanWebView:
				// From LOLLIPOP on, cookies are cleared through CookieManager and flushed; older
				// versions wrap the removal in CookieSyncManager. Cache and history are cleared,
				// then a blank page is loaded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					android.webkit.CookieManager.getInstance().removeAllCookies(null);
					android.webkit.CookieManager.getInstance().flush();
				} else {
					CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
					cookieSyncManager.startSync();
					android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
					cookieManager.removeAllCookie();
					cookieManager.removeSessionCookie();
					cookieSyncManager.stopSync();
					cookieSyncManager.sync();
				}
				webView.clearCache(true);
				webView.clearHistory();
				webView.loadUrl("about:blank");
				Toast.makeText(this, getResources().getString(R.string.Done), Toast.LENGTH_SHORT).show();
				break;
			case R.id.saveHTML:       // HTML保存
				// Output is saved only if some exists; both files share one stem, a T followed by
				// the yyMMdd-HHmmss time, with .html for stdout and .err for stderr.
				if (stdout.isEmpty() && stderr.isEmpty()) {
					Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
				} else {
					final Calendar cl = Calendar.getInstance();
					final SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss");
					String temp = "T" + sdf.format(cl.getTime());
					if (!stdout.isEmpty()) {
						File file = new File(TEMP_PATH, temp + ".html");
						// Added to the cache before writing so the HTML picker opened below lists
						// the new file.
						addCache(file);
						ToolKit.putText(file, stdout);
					}
					if (!stderr.isEmpty()) {
						File file = new File(TEMP_PATH, temp + ".err");
						addCache(file);
						ToolKit.putText(file, stderr);
					}
					// Cleared after saving, so a second save without a new run reports Empty.
					stderr = "";
					stdout = "";
					htmlTool();
				}
				break;
			case R.id.cleanHTML: {
				// Deletes every temp file whose name starts with T and ends in .html or .err, the
				// names Save HTML produces, dropping each from the cache first.
				String[] files = ToolKit.getFiles(TEMP_PATH, "^T.*[.](html|err)$");
				for (String file: files) {
					File temp = new File(TEMP_PATH, file);
					removeCache(temp);
					ToolKit.delete(temp);
				}
				Toast.makeText(this, getResources().getString(R.string.Done), Toast.LENGTH_SHORT).show();
				break;
			}

			// Settings
			case R.id.language:       selectLocale();  break;
			case R.id.screen:         selectScreenAlwaysOn();  break;
			case R.id.vibration:      selectVibration();  break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Measures once; a height of 100 or less counts as a layout that is not yet final, so
		// later focus changes measure again.
		if (!hasWindowFocusChanged) {
			View target = findViewById(R.id.view);
			touchableViewWidth = target.getWidth();
			touchableViewHeight = target.getHeight();
			Rect rect = new Rect();
			target.getGlobalVisibleRect(rect);
			touchableViewTop = rect.top;
			touchableViewLeft = rect.left;
			hasWindowFocusChanged = touchableViewHeight > 100;
		}
	}

	// Menu
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches become relative to the view, and each side strip is 10% of its width: with a
		// width of 1080, x below 108 is the left strip and x above 972 the right one.
		final int x = (int) e.getX() - touchableViewLeft;
		final int y = (int) e.getY() - touchableViewTop;
		final int sideBar = touchableViewWidth * 10 / 100;

		final int sideMenu = touchableViewWidth - sideBar;
		final boolean isLeftMenu = x < sideBar;
		final boolean isSideMenu = x > sideMenu;
		// Before the view is measured, no touch counts as a menu touch and all of them fall
		// through.
		boolean isMenu = hasWindowFocusChanged && (isLeftMenu || isSideMenu);
		int menu;

		if (isMenu) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				vibration(VIBRATION_LENGTH_SHORT);
				// The left strip splits into thirds: with a height of 1800, y=700 gives 700/600=1,
				// which is goBack; the top third goes forward and the bottom third opens the log.
				menu = y / (touchableViewHeight / 3);

				if (isLeftMenu) {
					if (menu < 1) {
						goForward();
					} else if (menu < 2) {
						goBack();
					} else {
						nanoShell.viewLog();
					}
				} else {
					// The right strip splits into quarters, from the top child, shell, sample
					// child and sample: with a height of 1800, y=700 gives 700/450=1, which opens
					// shellEditor.
					menu = y / (touchableViewHeight / 4);
					if (menu < 1) {
						childShellEditor();
					} else if (menu < 2) {
						shellEditor();
					} else if (menu < 3) {
						sampleChildShellEditor();
					} else {
						sampleShellEditor();
					}
				}
			}
			// Every touch inside a strip is consumed, but only ACTION_DOWN acts, so one tap runs
			// one action.
			return true;
		} else {
			return false;
		}
	}

	// Language
	/**
	 * Language
	 */
	private void selectLocale() {
		// A one-element array so the anonymous listener can change it; if the saved locale is not
		// listed, index 0 is preselected.
		final int[] chosen = new int[1];
		for (int i = 0, n = LOCALE_VALUES.length; i < n; i++) {
			if (LOCALE_VALUES[i].equals(internal.locale)) {
				chosen[0] = i;
				break;
			}
		}
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.usagi9)
		.setTitle(getResources().getText(R.string.Language))
		.setSingleChoiceItems(LOCALE_ITEMS, chosen[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chosen[0] = which;
			}
		})
		.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Locale oldLocale = internal.locale;
				internal.locale = LOCALE_VALUES[chosen[0]];
				// Only a real change is saved and reloads the activity, and initialize then
				// applies the new locale through locale().
				if (!internal.locale.equals(oldLocale)) {
					MainUtil.resume(MainActivity.this, VAR_PATH, internal);
					reload();
				}
			}
		}).show();
	}

	private void locale() {
		// Sets both the JVM default and the base context's resource configuration, so resource
		// strings read later come in the chosen language.
		Locale.setDefault(internal.locale);
		Configuration config = new Configuration();
		config.locale = internal.locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	// HTML (WebView)
	private void goBack() {
		// With no history an Empty toast is shown; the title is refreshed either way.
		if (webView.canGoBack()) {
			webView.goBack();
			Toast.makeText(this, "Go back", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
		navigation();
	}

	private void goForward() {
		if (webView.canGoForward()) {
			webView.goForward();
			Toast.makeText(this, "Go forward", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
		navigation();
	}

	private void navigation() {
		// The title is the current URL when it is http or https, otherwise the page title.
		WebBackForwardList h = webView.copyBackForwardList();
		int index = h.getCurrentIndex();
		WebHistoryItem item = h.getCurrentItem();
		String url = "";
		if (item != null) {
			url = item.getUrl();
			if (!url.matches("^http[s]?:.*")) url = item.getTitle();
		}
		// Fallback when there is no title, showing the position: index 2 of 5 entries gives "name
		// - 3 / 5", and min keeps it within the list size.
		if (url.isEmpty()) {
			url = getResources().getString(R.string.app_name) + " - " + Math.min(index + 1, h.getSize()) + " / " + h.getSize();
		}
		appTitle = url;
		setTitle(url);
	}

	private void print(String x) {
		// Text without a closing html tag gets <br> for each newline. The toast shows the size in
		// units of 1024 characters, 2048 giving "size: 2.0k". baseURL makes relative links resolve
		// against the script's URL, or against nothing when null.
		if (!x.contains("</html>")) x = x.replace("\n", "<br>");
		String size = String.format("size: %.1fk", (double) x.length() / 1024);
		Toast.makeText(this, size, Toast.LENGTH_SHORT).show();
		webView.loadDataWithBaseURL(baseURL, x, "text/html", "utf-8", null);
	}

	private void printMessage(String x) {
		// Plain output goes in a light cyan paragraph; printErr shows the error text on pink above
		// the regular output.
		print("<p style='background-color: lightcyan;'>" + x + "</p>");
	}

	private void printErr(String out, String x) {
		print("<p style='background-color: mistyrose;'>" + x + "</p><p>" + out + "</p>");
	}

	// Script editor
	private void shellEditor() {
		// Lists .sh files outside the sample folders. The short two-part paths are both the saved
		// keys and the source of the names shown without extension. Copy passes the file twice so
		// the rename field starts with its current name.
		final File[] files = MainUtil.excludePath(MainUtil.searchCacheByName(this, SH), SAMPLE_EXCLUDE);
		final String[] items = MainUtil.short2PartPath(files);
		if (items.length > 0) {
			// Preselects the item remembered under this picker's id, or the default MainUtil.chose
			// gives when there is none.
			final int[] chosen = MainUtil.chose(items, internal.property.get(COMMAND_ID));
			final String[] names = MainUtil.removeExtension(items);
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi5)
			.setTitle(getResources().getString(R.string.ShellEditor))
			.setSingleChoiceItems(names, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					final File path = files[chosen[0]];
					internal.property.put(COMMAND_ID, items[chosen[0]]);
					scriptEditor(COMMAND_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					final File path = files[chosen[0]];
					internal.property.put(COMMAND_ID, items[chosen[0]]);
					scriptCopy(COMMAND_ID, path, path);
				}
			})
			.setPositiveButton(getResources().getString(R.string.Exec), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					shellScriptName = items[chosen[0]];
					internal.property.put(COMMAND_ID, shellScriptName);
					File path = files[chosen[0]];
					// Exec reads the whole script text and hands it to execPre; the chosen name is
					// kept for the title.
					String cmd = ToolKit.getText(path);
					execPre(cmd);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	private void childShellEditor() {
		// Same flow as shellEditor for child scripts, but the items are shown with their
		// extension.
		final File[] files = MainUtil.excludePath(MainUtil.searchCacheByName(this, CHILD), SAMPLE_EXCLUDE);
		final String[] items = MainUtil.short2PartPath(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(CHILD_ID));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi6)
			.setTitle(getResources().getString(R.string.ChildShellEditor))
			.setSingleChoiceItems(items, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(CHILD_ID, items[chosen[0]]);
					scriptEditor(CHILD_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(CHILD_ID, items[chosen[0]]);
					scriptCopy(CHILD_ID, path, path);
				}
			})
			.setPositiveButton(getResources().getString(R.string.Exec), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					shellScriptName = items[chosen[0]];
					internal.property.put(CHILD_ID, shellScriptName);
					File path = files[chosen[0]];
					String cmd = ToolKit.getText(path);
					execPre(cmd);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	private void sampleShellEditor() {
		// Only files inside sample folders, shown by bare file name; Edit and Copy remember
		// path.getName() while Exec remembers the shown item.
		final File[] files = MainUtil.searchCacheByName(this, SAMPLE);
		final String[] items = MainUtil.path2FileName(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(SAMPLE_ID));
			final String[] names = MainUtil.removeExtension(items);
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi5)
			.setTitle(getResources().getString(R.string.SampleShellEditor))
			.setSingleChoiceItems(names, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SAMPLE_ID, path.getName());
					scriptEditor(SAMPLE_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SAMPLE_ID, path.getName());
					scriptCopy(SAMPLE_ID, path, path);
				}
			})
			.setPositiveButton(getResources().getString(R.string.Exec), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					shellScriptName = items[chosen[0]];
					internal.property.put(SAMPLE_ID, shellScriptName);
					File path = files[chosen[0]];
					String cmd = ToolKit.getText(path);
					execPre(cmd);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	private void sampleChildShellEditor() {
		// Sample child scripts, handled like sampleShellEditor but listed with their extension.
		final File[] files = MainUtil.searchCacheByName(this, SAMPLE_CHILD);
		final String[] items = MainUtil.path2FileName(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(SAMPLE_CHILD_ID));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi6)
			.setTitle(getResources().getString(R.string.SampleChildEditor))
			.setSingleChoiceItems(items, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SAMPLE_CHILD_ID, path.getName());
					scriptEditor(SAMPLE_CHILD_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SAMPLE_CHILD_ID, path.getName());
					scriptCopy(SAMPLE_CHILD_ID, path, path);
				}
			})
			.setPositiveButton(getResources().getString(R.string.Exec), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					shellScriptName = items[chosen[0]];
					internal.property.put(SAMPLE_CHILD_ID, shellScriptName);
					File path = files[chosen[0]];
					String cmd = ToolKit.getText(path);
					execPre(cmd);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	// Lexical analysis
	private void execPre(String shellCommand) {
		try {
			// First lexing pass over the raw script text; any exception from it or from exec ends
			// in an error dialog.
			String commandLine = NanoLex.lexicalAnalyzer(shellCommand);
			exec(commandLine);
		} catch (Throwable e) {
			ToolKit.errorDialog(this, e);
		}
	}

	private void exec(String commandLine) {
		// Second pass splits the command line into argument arrays, which also feed getBaseURL
		// before the run starts.
		List<String[]> args = NanoLex.lexSecondPhase(commandLine);
		baseURL = getBaseURL(args);
		String title;
		if (baseURL != null) {
			// A script naming a URL gets that URL as its title, otherwise its own name without
			// extension.
			title = currentUrl;
		} else {
			title = MainUtil.removeExtension(shellScriptName);
		}
		appTitle = title;
		setTitle(title);
		progress(args);
	}

	/**
	 * Changes no view, only fields; the polling loop on the main looper renders them on its next
	 * tick, error first, then output.
	 */
	void execPost(String out, String err, Throwable exception) {
		doneTime = System.currentTimeMillis();
		this.stdout = out;
		this.stderr = err;
		MainActivity.exception = exception;
		isShowHtml = true;
		isDone = true;
	}

	private void cancellationRequest() {
		nanoShell.cancellationRequest();
	}

	// Get base URL
	private String getBaseURL(List<String[]> argv) {
		// Only the first argument matching URL decides; with none, baseURL and currentUrl both
		// become null.
		for (String[] arg : argv) {
			for (String x : arg) {
				Matcher m = URL.matcher(x);
				if (m.matches()) {
					currentUrl = m.group(1);
					int slash = currentUrl.startsWith("http")? 3 : 4;
					// The last segment is stripped, then whole folders are removed until at most 3
					// slashes (http) or 4 (file) are left.
					String base = currentUrl.replaceFirst("[^/]*$", "");
					while (base.replaceAll("[^/]+", "").length() > slash) {
						base = base.replaceFirst("[^/]*/$", "");
					}
					return base;
				}
			}
		}
		currentUrl = null;
		return null;
	}

	// AWK editor
	private void awk() {
		// Lists .awk files anywhere in the cache; this picker has no Exec button, only Edit and
		// Copy.
		final File[] files = MainUtil.searchCacheByName(this, AWK);
		final String[] items = MainUtil.short2PartPath(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(SCRIPT_ID));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi2)
			.setTitle(getResources().getString(R.string.AWKeditor))
			.setSingleChoiceItems(items, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SCRIPT_ID, items[chosen[0]]);
					scriptEditor(SCRIPT_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(SCRIPT_ID, items[chosen[0]]);
					scriptCopy(SCRIPT_ID, path, path);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	// Data folder
	private void text() {
		// Files directly inside any data folder, found with searchCacheSimple instead of the
		// by-name search, and remembered by file name.
		final File[] files = MainUtil.searchCacheSimple(this, P_DATA);
		final String[] items = MainUtil.path2FileName(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(DATA_ID));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi3)
			.setTitle(getResources().getString(R.string.TextEditor))
			.setSingleChoiceItems(items, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(DATA_ID, path.getName());
					scriptEditor(DATA_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(DATA_ID, path.getName());
					scriptCopy(DATA_ID, path, path);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	// HTML Editor
	private void htmlTool() {
		// Files directly inside a temp folder; Load reads the chosen name from TEMP_PATH and
		// renders it through print.
		final File[] files = MainUtil.searchCacheByName(this, HTML_TOOL);
		final String[] items = MainUtil.path2FileName(files);
		if (items.length > 0) {
			final int[] chosen = MainUtil.chose(items, internal.property.get(HTML_ID));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.usagi3)
			.setTitle(getResources().getString(R.string.htmlTool))
			.setSingleChoiceItems(items, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setNeutralButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(HTML_ID, path.getName());
					scriptEditor(HTML_ID, path);
				}
			})
			.setNegativeButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					File path = files[chosen[0]];
					internal.property.put(HTML_ID, path.getName());
					scriptCopy(HTML_ID, path, path);
				}
			})
			.setPositiveButton(getResources().getString(R.string.Load), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String fileName = items[chosen[0]];
					internal.property.put(HTML_ID, fileName);
					String html = ToolKit.getText(TEMP_PATH, fileName);
					print(html);
				}
			})
			.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
		}
	}

	// Common script editor
	private void scriptEditor(final String returnId, final File path) {
		// Edits the whole file in an EditText; returnId names the picker to reopen afterwards.
		final EditText editText = new EditText(this);
		String text = ToolKit.getText(path);
		editText.setText(text);
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.usagi8)
		.setTitle(path.getName())
		.setView(editText)
		.setNeutralButton(getResources().getString(R.string.ExternalEditor), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				callExternalEditor(path);
			}
		})
		.setNegativeButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The file leaves the cache before it is deleted; the picker reopens only if the
				// deletion worked.
				removeCache(path);
				if (path.delete()) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.Delete), Toast.LENGTH_SHORT).show();
					scriptReturn(returnId);
				}
			}
		})
		.setPositiveButton(getResources().getString(R.string.Update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String text = editText.getText().toString();
				// The parent folder comes from stripping the last path segment, and the edited
				// text replaces the file's content there.
				File parent = new File(path.getPath().replaceFirst("/[^/]+$", ""));
				ToolKit.putText(parent, path.getName(), text);
				Toast.makeText(MainActivity.this, getResources().getString(R.string.Update), Toast.LENGTH_SHORT).show();
				scriptReturn(returnId);
			}
		})
		.show();
	}

	/**
	 * fileName is the source file and editName only supplies the name shown in the field; on retry
	 * it carries the rejected input. The source text is read once, when the dialog opens.
	 */
	private void scriptCopy(final String returnId, final File fileName, final File editName) {
		String text = ToolKit.getText(fileName);
		final EditText editText = new EditText(this);
		editText.setText(editName.getName());
		CharSequence message = "Enter a new name.";
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.usagi8)
		.setTitle(fileName.getName())
		.setMessage(message)
		.setView(editText)
		.setNeutralButton(getResources().getString(R.string.ExternalEditor), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				callExternalEditor(fileName);
			}
		})
		.setNegativeButton(getResources().getString(R.string.Rename), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String newName = editText.getText().toString().trim();
				String path = fileName.getPath().replaceFirst("/[^/]+$", "");
				File newPath = new File(path, newName);
				// Rename needs a non-empty name that differs from the source. The caches are
				// updated before renameTo, and only a successful rename returns to the picker.
				if (!newName.isEmpty() && !fileName.equals(newPath)) {
					removeCache(fileName);
					addCache(newPath);
					if (fileName.renameTo(newPath)) {
						Toast.makeText(MainActivity.this, getResources().getString(R.string.Rename), Toast.LENGTH_SHORT).show();
						scriptReturn(returnId);
						return;
					}
				}
				// Any other outcome reopens this dialog with the entered name and a toast.
				scriptCopy(returnId, fileName, new File(newName));
				Toast.makeText(MainActivity.this, getResources().getString(R.string.Properly), Toast.LENGTH_SHORT).show();
			}
		})
		.setPositiveButton(getResources().getString(R.string.Copy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String newName = editText.getText().toString().trim();
				String path = fileName.getPath().replaceFirst("/[^/]+$", "");
				File newPath = new File(path, newName);
				// An empty name or the source's own name reopens the dialog; otherwise the new
				// path is cached, the text written, and the picker reopened.
				if (newName.isEmpty() || fileName.equals(newPath)) {
					scriptCopy(returnId, fileName, newPath);
					Toast.makeText(MainActivity.this, getResources().getString(R.string.Properly), Toast.LENGTH_SHORT).show();
				} else {
					addCache(newPath);
					ToolKit.putText(newPath, text);
					Toast.makeText(MainActivity.this, getResources().getString(R.string.Copy), Toast.LENGTH_SHORT).show();
					scriptReturn(returnId);
				}
			}
		})
		.show();
	}

	private void scriptReturn(String returnId) {
		// Maps a picker id back to its picker; an unknown id is only shown in a toast.
		if (returnId.equals(COMMAND_ID)) {
			shellEditor();
		} else if (returnId.equals(CHILD_ID)) {
			childShellEditor();
		} else if (returnId.equals(SAMPLE_ID)) {
			sampleShellEditor();
		} else if (returnId.equals(SAMPLE_CHILD_ID)) {
			sampleChildShellEditor();
		} else if (returnId.equals(SCRIPT_ID)) {
			awk();
		} else if (returnId.equals(DATA_ID)) {
			text();
		} else if (returnId.equals(HTML_ID)) {
			htmlTool();
		} else {
			Toast.makeText(this, returnId, Toast.LENGTH_SHORT).show();
		}
	}


	// nano Shell Dialog
	private void progress(List<String[]> argv) {
		// The progress dialog is built once and cannot be dismissed by touch; its Cancel asks the
		// shell to stop and shows the log.
		if (progressDialog == null) {
			progressDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.progress0)
				.setTitle(getResources().getString(R.string.Execute))
				.setMessage("")
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cancellationRequest();
						nanoShell.viewLog();  // View log when break.
					}
				})
				.create();
		}
		progressDialog.show();
		// Clearing the pending URL and the flags before the run starts keeps a stale result of an
		// earlier run from showing.
		loadURL = "";
		isShowHtml = false;
		isDone = false;
		// The log dialog must exist before the run, because the loop uses it directly once nanoLog
		// is set.
		nanoShellDialog();
		progressLooper();
		nanoShell.nanoShell(argv);
	}

	private void nanoShellDialog() {
		// Built once; the loop sets its message to each new log. Cancel stops the run and OK opens
		// the full log.
		if (nanoShellDialog == null) {
			nanoShellDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.freebsd)
				.setTitle("nano Shell")
				.setMessage("")
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cancellationRequest();
					}
				})
				.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						nanoShell.viewLog();
					}
				})
				.create();
		}
	}

	// nano~sh
	private void nanoReadDialog() {
		// The EditText and the dialog are created together once; each later call only refreshes
		// the text and message.
		if (nanoReadDialog == null) {
			nanoEditText = new EditText(this);
			nanoReadDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.freebsd)
				.setTitle(getResources().getString(R.string.Read))
				.setMessage("")
				.setView(nanoEditText)
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cancellationRequest();
					}
				})
				.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Trims the input and sets nanoReadVar to null, which marks the read as
						// answered.
						nanoReadValue = nanoEditText.getText().toString().trim();
						nanoReadVar = null;
					}
				})
				.create();
		}
		// Prefills the last value entered; with an empty prompt, a default message names the
		// variable being read.
		nanoEditText.setText(nanoReadValue);
		String message = nanoReadPrompt.isEmpty()? 
				"Enter a value of \"" + nanoReadVar + "\"" : nanoReadPrompt;
		nanoReadDialog.setMessage(message);
		nanoReadDialog.show();
	}

	private void progressLooper() {
		// Restarting the clock is the only effect of later calls, since the handler check keeps a
		// second loop from starting.
		startTime = System.currentTimeMillis();
		if (progressHandler == null) {
			progressHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// One event per tick, in this order: error, data to render, URL to load,
					// pause, read request, log, output to show, then the delayed hiding of the
					// progress dialog.
					if (exception != null) {
						ToolKit.errorDialog(MainActivity.this, exception);
						exception = null;
					} else if (!loadData.isEmpty()) {
						// Rendered without a base URL; the data is also kept in stdout so Save
						// HTML can store it.
						progressDialog.hide();
						baseURL = null;
						stdout = loadData;
						loadData = "";
						print(stdout);
					} else if (!loadURL.isEmpty()) {
						progressDialog.hide();
						redirectURL(loadURL);
						loadURL = "";
					} else if (waitForUserResponse > 0) {
						// Pause
						if (nanoShellDialog != null) nanoShellDialog.hide();
						// Replaces any leading ♪ or ☆ marker with ♪; setting -1 makes this run
						// once, until a back press sets 0.
						MainActivity.this.setTitle("♪" + appTitle.replaceFirst("^[♪☆]", ""));
						waitForUserResponse = -1;
						Toast.makeText(MainActivity.this, getResources().getString(R.string.BackButton_next), Toast.LENGTH_SHORT).show();
						vibration();
					} else if (nanoReadVar != null && !nanoReadVar.isEmpty()) {
						// Standard input (nano~read)
						progressDialog.hide();
						nanoReadDialog();
						// Set to "" rather than null so this branch does not fire again while the
						// dialog is open.
						nanoReadVar = "";
					} else if (nanoLog != null) {
						// An empty log keeps the old message and disables Cancel. The dialog is
						// shown before getButton because an AlertDialog creates its buttons on
						// show.
						boolean isLog = !nanoLog.isEmpty();
						nanoShellDialog.hide();
						if (isLog) {
							nanoShellDialog.setMessage(nanoLog);
						}
						nanoShellDialog.show();
						nanoShellDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(isLog);
						if (!isLog) nanoShellDialog.hide();
						nanoShellDialog.show();
						nanoLog = null;
					} else if (isShowHtml) {
						// An error shows together with the output; otherwise full HTML is rendered
						// as it is and other text goes in a message box.
						if (!stderr.isEmpty()) {
							printErr(stdout, stderr);
						} else if (stdout != null && !stdout.isEmpty()) {
							if (stdout.contains("</html>")) {
								print(stdout);
							} else {
								printMessage(stdout);
							}
						}
						isShowHtml = false;
					} else if (isDone) {
						// Hides the progress dialog only after the 500 ms hold-off since execPost.
						if (System.currentTimeMillis() - doneTime > PROGRESS_HIDE_TIME) {
							progressDialog.hide();
							isDone = false;
						}
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						// Whole seconds split into minutes and seconds: 125 s is shown as 2:05.
						int time = (int) (System.currentTimeMillis() - startTime) / 1000;
						int mm = time / 60;
						int ss = time % 60;
						String msg = String.format("Elapsed time: %d:%02d sec.", mm, ss);
						progressDialog.setMessage(msg);
						// One icon step per 250 ms tick, so all four icons pass once per second.
						progressAnimation = ++progressAnimation % 4;
						if (progressAnimation == 0) {
							progressDialog.setIcon(R.drawable.progress0);
						} else if (1 == progressAnimation) {
							progressDialog.setIcon(R.drawable.progress1);
						} else if (2 == progressAnimation) {
							progressDialog.setIcon(R.drawable.progress2);
						} else if (3 == progressAnimation) {
							progressDialog.setIcon(R.drawable.progress3);
						}
					}
					// Reposts itself forever; nothing in this class removes the callback.
					progressHandler.postDelayed(this, PROGRESS_SLEEP_TIME);
				}
			};
			progressHandler.post(runnable);
		}
	}

	// Redirect URL
	private void redirectURL(String url) {
		// Only strings matching URL are loaded; others are ignored.
		if (URL.matcher(url).matches()) {
			String title;
			if (url.startsWith("file:")) {
				title = url.replaceFirst("///[^/]+/", "/" + '\u2026');
			} else {
				title = url;
			}
			setTitle(appTitle = "☆" + title);
			// The URL is encoded through BiIO.encodeURL before the WebView loads it.
			webView.loadUrl(BiIO.encodeURL(url));
		}
	}

	// External editor
	private void callExternalEditor(File path) {
		try {
			Intent intent = new Intent();
			// The authority is the package name plus .provider and must match the FileProvider
			// declared for the app; the intent grants read and write access to the content URI.
			Uri uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", path);
			intent.setDataAndType(uri, "text/plain");
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(intent);
		} catch (Throwable e) {
			// Any failure, such as no app able to view text/plain, ends in an error dialog.
			ToolKit.errorDialog(MainActivity.this, e);
		}
	}

	// Screen always on
	private void selectScreenAlwaysOn() {
		final String[] APP_BAR_ITEMS = {(String) getResources().getText(R.string.system), (String) getResources().getText(R.string.alwaysOn)};
		// Index 0 follows the system, index 1 keeps the screen on; the choice is saved and the
		// window flag changes at once.
		final int[] chosen = {internal.isKeepScreenOn ? 1 : 0};
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.tool)
			.setTitle(getResources().getText(R.string.Screen))
			.setSingleChoiceItems(APP_BAR_ITEMS, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					internal.isKeepScreenOn = chosen[0] != 0;
					MainUtil.resume(MainActivity.this, VAR_PATH, internal);
					if (internal.isKeepScreenOn) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			})
			.show();
	}

	// Vibration
	private void selectVibration() {
		final String[] ITEMS = {(String) getResources().getText(R.string.vibrationShort), (String) getResources().getText(R.string.vibrationStandard), (String) getResources().getText(R.string.vibrationTablet)
			};
		// Preselects the entry whose length equals the saved one.
		final int[] chosen = MainUtil.chose(VIBRATION_VALUES, internal.vibrationLength);
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.tool)
			.setTitle(getResources().getText(R.string.Vibration))
			.setSingleChoiceItems(ITEMS, chosen[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosen[0] = which;
				}
			})
			.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Saves the new length, then vibrates once with it as a sample.
					internal.vibrationLength = VIBRATION_VALUES[chosen[0]];
					MainUtil.resume(MainActivity.this, VAR_PATH, internal);
					vibration();
				}
			})
			.show();
	}

	// Cache
	void addCache(File path) {
		// The key is name plus path, so each path has one entry sorted by name. The first file
		// seen under a name owns the bare-name entry, and later ones go to CACHE_DUPLICATE: adding
		// /h/a/x.sh while /h/b/x.sh is known stores x.sh/h/a/x.sh there.
		String name = path.getName();
		String key = name + path;
		CACHE_BY_PATH.add(path);
		CACHE_BY_NAME.put(key, path);
		if (!CACHE_BY_NAME_DUP.containsKey(name)) CACHE_BY_NAME_DUP.put(name, path);
		else CACHE_DUPLICATE.put(key, path);
	}

	void AddCacheFolder(File folder) {
		// Only a folder that does not exist yet is handled; the path must be absolute, since
		// substring(1) drops the leading slash.
		if (folder.exists()) return;
		StringBuilder sb = new StringBuilder();
		// Walks every prefix, /a, /a/b, then /a/b/c for /a/b/c, caching each one that does not
		// exist yet.
		String[] part = folder.getPath().substring(1).split("/");
		for (String x: part) {
			sb.append('/');
			sb.append(x);
			File file = new File(sb.toString());
			if (!file.exists()) addCache(file);
		}
	}

	void removeCache(File path) {
		// A folder first loses every cached path below it, then the duplicate maps are updated,
		// then the entry itself goes.
		if (path.isDirectory()) removeCacheFolder(path);
		removeCacheDuplicate(path);
		CACHE_BY_PATH.remove(path);
		CACHE_BY_NAME.remove(path.getName() + path);
	}

	private void removeCacheFolder(File path) {
		List<File> list = new ArrayList<>();
		String prefix = path.getPath() + File.separator;
		// Every cached path inside the folder is removed; removeCache drops the folder itself.
		// Collecting into a list first avoids modifying the set while iterating it.
		for (File x : CACHE_BY_PATH) if (x.getPath().startsWith(prefix)) list.add(x);
		for (File x: list) {
			CACHE_BY_PATH.remove(x);
			CACHE_BY_NAME.remove(x.getName() + x);
		}
	}

	private void removeCacheDuplicate(File path) {
		String name = path.getName();
		// The bare name leaves the map only with the file it names; a remaining duplicate of that
		// name then takes its place, so a lookup by name can still find a file. Other names keep
		// their first-seen files, and when several share a name the first in key order wins.
		if (path.equals(CACHE_BY_NAME_DUP.get(name))) CACHE_BY_NAME_DUP.remove(name);
		CACHE_DUPLICATE.remove(name + path);
		for (File x: CACHE_DUPLICATE.values()) {
			if (!CACHE_BY_NAME_DUP.containsKey(x.getName())) CACHE_BY_NAME_DUP.put(x.getName(), x);
			// Every remaining duplicate is logged through NanoShell.debug on each removal.
			NanoShell.debug("Cache dup: " + x);
		}
	}

	/**
	 * Cache maker.
	 */
	private void cacheMaker() {
		// Fills CACHE_DUPLICATE itself through dup, so the report lists every file that shares its
		// name with another, by short path.
		Map<String, File> dup = CACHE_DUPLICATE;
		cacheMakerImpl(dup, HOME_PATH);
		if (!dup.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(getResources().getString(R.string.Duplicate));
			sb.append("\n\n");
			for (File x: dup.values()) {
				sb.append(MainUtil.short2PartPath(x));
				sb.append('\n');
			}
			ToolKit.informationDialog(this, "Cache Report", sb.toString().trim());
		}
	}

	// Walks the folder tree, collecting files with the same name into dup
	private void cacheMakerImpl(Map<String, File> dup, File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File x: files) {
				String name = x.getName();
				CACHE_BY_PATH.add(x);
				CACHE_BY_NAME.put(name + x, x);
				// A name seen earlier puts both files into dup; re-putting the earlier one changes
				// nothing. listFiles has no fixed order, so which file claims the bare name first
				// can differ between runs.
				File before = CACHE_BY_NAME_DUP.get(name);
				if (before != null) {
					dup.put(name + before, before);
					dup.put(name + x, x);
				} else {
					CACHE_BY_NAME_DUP.put(name, x);
				}
				// Folders are cached like files and then searched in turn.
				if (x.isDirectory()) cacheMakerImpl(dup, x);
			}
		}
	}


	// Vibration
	private void vibration() {
		vibration(internal.vibrationLength);
	}

	private void vibration(int vibrationLength) {
		Vibrator vib = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		// Skipped on devices without a vibrator.
		if (vib.hasVibrator()) vib.vibrate(vibrationLength);  // Duration
	}

	// Back key
	private long backButtonPressTime;

	@Override
	public void onBackPressed() {
		long t = System.currentTimeMillis();
		// While paused, back only resumes and restores the title; otherwise a second press within
		// 2 s leaves, and the first only shows a toast.
		if (waitForUserResponse < 0) {
			this.setTitle(appTitle);
			waitForUserResponse = 0;
		} else if (t - backButtonPressTime > BACK_BUTTON_PRESS_THRESHOLD) {
			Toast.makeText(this, getResources().getText(R.string.BackButton_finish), Toast.LENGTH_SHORT).show();
			backButtonPressTime = t;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves settings and last choices each time the activity stops, so they survive the
		// process exit in onDestroy.
		MainUtil.resume(this, VAR_PATH, internal);
	}

	@Override
	protected void onDestroy() {
		// Finishes the task and ends the process, so the next launch starts fresh, with static
		// fields such as exception reset.
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
		System.exit(0);
	}

	// Storage permission check
	private boolean requestPermission(Activity context) {
		// Returns the current grant state; when it is missing, the request is made asynchronously
		// and false is returned, so the caller stops.
		boolean storagePermissionApproved = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!storagePermissionApproved) ActivityCompat.requestPermissions(context, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, My_REQUEST_WRITE_STORAGE);
		return storagePermissionApproved;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == My_REQUEST_WRITE_STORAGE) {
			// A grant reloads the activity; a refusal or an empty result, as when the request is
			// cancelled, shows a toast and closes the activity.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				reload();
			} else {
				Toast.makeText(this, "The app was not allowed to access to your storage. Hence, it cannot function properly.\n" + "Please granting it this permission!\nアクセス権を付与してください!", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private void reload() {
		// Restarts through ReloadActivity, so onCreate and initialize run again with the new
		// locale or permission.
		ReloadActivity.reload(this);
	}

}
