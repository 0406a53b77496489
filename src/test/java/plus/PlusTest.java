package plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interpreter's jobs, run through Plus.main as a user runs it.
 */
public class PlusTest {
	private static final String LIB = "src/main/limited/AWK~limited";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String err, output;

	/** Runs Plus with -lib and the given arguments, stdin as given; returns stdout. */
	private String run(String stdin, String... args) throws Throwable {
		// -sp comes before -lib
		final int sp = "-sp".equals(args[0]) ? 2 : 0;
		final String[] argv = new String[args.length + 2];
		System.arraycopy(args, 0, argv, 0, sp);
		argv[sp] = "-lib";
		argv[sp + 1] = LIB;
		System.arraycopy(args, sp, argv, sp + 2, args.length - sp);
		final InputStream in = System.in;
		final PrintStream out = System.out, er = System.err;
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		System.setErr(new PrintStream(berr, true, "UTF-8"));
		try {
			Plus.main(argv);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(er);
			err = berr.toString("UTF-8");
			output = bout.toString("UTF-8");
		}
		return output;
	}

	/** Runs Plus as run does, where the run must fail with the given error; returns stdout. */
	private String fails(Class<? extends Throwable> error, String stdin, String... args) throws Throwable {
		try {
			run(stdin, args);
		} catch (Throwable e) {
			if (!error.isInstance(e)) throw e;
			return output;
		}
		throw new AssertionError("the run did not fail with " + error.getName());
	}

	private String file(String name, String text) throws Exception {
		final File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void runsOverStandardInputAndFiles() throws Throwable {
		assertEquals("B 1\nA 1\n3\n", run("b 2\na 1\n",
			"-e", "{ s += $2; print toupper($1), length($1) } END { printf \"%d\\n\", s }"));
		final String a = file("a", "x\ny\n"), b = file("b", "z\n");
		assertEquals("1 1 x\n2 2 y\n3 1 z\n", run("", "-e", "{ print NR, FNR, $0 }", a, b));
		// "-" reads standard input among the files
		assertEquals("x\ny\nin\nz\n", run("in\n", "-e", "{ print }", a, "-", b));
		// the bundled sum.awk over a blank line, whose $2 is ""
		assertEquals("Sum: 3\n", run("a 1\n\nb 2\n", LIB + "/sum.awk"));
	}

	@Test
	public void scriptFileWithOptionsAndOperands() throws Throwable {
		final String f1 = file("f1", "a:1:x\nb:2:y\n"), f2 = file("f2", "c:3:z\n");
		file("g", "first\nsecond\n");
		final String script = file("s.awk",
			"function twice(v) { return v * 2 }\n"
			+ "BEGIN { getline line < \"" + path("g") + "\"; print \"line\", line }\n"
			+ "{ cnt[$1] = twice($2) + n; parts = split($0, p, \":\"); "
			+ "print sprintf(\"%s-%d\", substr($3, 1, 1), parts), late | \"sort -r\" }\n"
			+ "END { close(\"sort -r\"); for (k in cnt) tot = tot + cnt[k]; print length(cnt), tot, n, late, w }\n");
		assertEquals("line first\nz-3 5\ny-3 \nx-3 \n3 18 2 5 9\n",
			run("", script, "-F:", "-v", "n=2", f1, "late=5", "w=9", f2));
		// -sp is where a script name is looked up
		assertEquals("found\n", run("", "-sp", tmp.getRoot().getPath(), new File(file("p.awk", "BEGIN { print \"found\" }")).getName()));
		// -F with the value joined, -D sets a system property, "--" ends the options
		assertEquals("b v\n", run("", "-e", "{ print $2, java.lang.System.getProperty(\"plus.test\") }",
			"-F,", "-D", "plus.test=v", "--", file("c", "a,b\n")));
	}

	@Test
	public void undefinedFunctionIsNamed() throws Throwable {
		assertEquals("", fails(IllegalArgumentException.class, "", "-e", "BEGIN { nosuch(1) }"));
		assertTrue(err, err.contains("undefined: 'nosuch'"));
	}

	@Test
	public void functionsAndArrays() throws Throwable {
		assertEquals("120\n2 a b\n1\n0 1\nc-b-a\nx y\n", run("", "-e",
			"function fact(n) { return n <= 1 ? 1 : n * fact(n - 1) }\n"
			+ "BEGIN { print fact(5)\n"
			+ "  n = split(\"a b\", arr); print n, arr[1], arr[2]\n"
			+ "  m[\"k\", 2] = 1; print ((\"k\", 2) in m)\n"
			+ "  delete arr[1]; print (1 in arr), length(arr)\n"
			+ "  split(\"c b a\", s); asort(s); print s[3] \"-\" s[2] \"-\" s[1]\n"
			+ "  printf \"%s %s\\n\", \"x\", \"y\" }"));
	}

	@Test
	public void functionFramesEndAndBindAsCalled() throws Throwable {
		// a caught throw ends the callee's frame; apply binds an array; a callee's writes to the
		// caller's array and reference stay once it returns
		assertEquals("1\ntwo\n2\n9\n", run("", "-e",
			"function t(p) { throw new java.lang.IllegalStateException(\"x\") }\n"
			+ "function el(p) { return p[2] }\n"
			+ "function g() { arr[\"k\"] = 5 } function n(arr) { g(); return length(arr) }\n"
			+ "function set(r:Reference*) { r[0].update(9) } function f(v) { set(v); return v }\n"
			+ "BEGIN { a = 1; try { t(5) } catch (java.lang.IllegalStateException e) { } print a\n"
			+ "  x[1] = 1; x[2] = \"two\"; el(x); h = .el; print h.apply(x)\n"
			+ "  y[\"z\"] = 1; print n(y); print f(1) }"));
	}

	@Test
	public void getlineForms() throws Throwable {
		final String g = file("g", "g1\ng2\n");
		assertEquals("a g1 g2\n2 b\n3 c NR=3\n", run("a\nb\nc\n", "-e",
			"NR == 1 { getline x < \"" + g + "\"; getline y < \"" + g + "\"; print $0, x, y; next }\n"
			+ "NR == 2 { print NR, $0; getline line; print NR, line, \"NR=\" NR }\n"));
	}

	@Test
	public void outputRedirectionAndPipes() throws Throwable {
		final String o = path("o"), e = path("e");
		assertEquals("", run("", "-e",
			"BEGIN { print \"one\" > \"" + o + "\"; print \"two\" > \"" + o + "\"; close(\"" + o + "\")\n"
			+ " print \"three\" >> \"" + o + "\"; print \"x\" > \"/dev/null\"; print \"err\" > \"/dev/stderr\"\n"
			+ " printf \"%s\", \"p\" | \"cat > " + e + "\" }"));
		assertEquals("one\ntwo\nthree\n", read("o"));
		assertEquals("p", read("e"));
		assertTrue(err.contains("err"));
	}

	@Test
	public void specialFilesAndUrls() throws Throwable {
		final String f = file("u", "from file url\n");
		final com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
			new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/page", x -> {
			final byte[] body = "from http\n".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			assertEquals("from file url\nfrom http\nin\nout\n", run("in\n", "-e",
				"BEGIN { getline a < \"file://" + f + "\"; print a\n"
				+ " getline b < \"http://127.0.0.1:" + http.getAddress().getPort() + "/page\"; print b\n"
				+ " getline c < \"/dev/stdin\"; print c; print \"out\" > \"/dev/stdout\"\n"
				+ " if ((getline d < \"/dev/null\") <= 0) print \"null\" > \"/dev/stderr\" }"));
			assertTrue(err.contains("null"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void spawnCommands() throws Throwable {
		final String f = file("f", "2\n10\n1\n");
		assertEquals("10\n2\n1\n", run("", "-e", "BEGIN { while ((\"sort -nr " + f + "\" | getline l) > 0) print l }"));
		// -t is a plain separator, every key without letters of its own takes -n, and -n orders by value
		final String k = file("k", "x.10.b\ny.-5.a\nx.9.a\na.10.a\n");
		assertEquals("y.-5.a\nx.9.a\na.10.a\nx.10.b\n", run("", "-e", "BEGIN { while ((\"sort -t. -n -k2,2 -k1,1 " + k + "\" | getline l) > 0) print l }"));
		assertEquals("x y\n", run("", "-e", "BEGIN { \"echo x y\" | getline l; print l }"));
		// quoted text that begins like a redirect is an argument
		assertEquals(">x y\n", run("", "-e", "BEGIN { printf \"\" | \"echo '>x' y\" }"));
		// echo run by itself with an empty argument prints a blank line
		final PrintStream out = System.out;
		final ByteArrayOutputStream echo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(echo, true, "UTF-8"));
		try {
			plus.spawn.Echo.main(new String[] {""});
		} finally {
			System.setOut(out);
		}
		assertEquals("\n", echo.toString("UTF-8"));
		assertEquals("1\n", run("", "-e", "BEGIN { \"date +yyyy\" | getline y; print (y >= 2024) }"));
		assertEquals("2\n10\n1\n", run("", "-e", "BEGIN { while ((\"cat " + f + "\" | getline l) > 0) print l }"));
		assertEquals("sys\n0\n", run("", "-e", "BEGIN { r = system(\"echo sys\"); print r }"));
		// any other command is an OS process
		assertEquals("f\n", run("", "-e", "BEGIN { \"ls " + tmp.getRoot() + "\" | getline l; print l }"));
	}

	@Test
	public void inetTcpOnLoopback() throws Throwable {
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			final Thread echo = new Thread(() -> {
				// a closed name connects anew when it is used again
				for (int i = 0; i < 2; i++)
					try (Socket s = server.accept()) {
						final BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						final PrintWriter w = new PrintWriter(s.getOutputStream());
						// two lines in one write: the second must not be lost between getlines
						w.print("echo:" + r.readLine() + "\ntwo\n");
						w.flush();
					} catch (Exception ignored) {
					}
			});
			echo.start();
			final String inet = "\"/inet/tcp/0/127.0.0.1/" + server.getLocalPort() + "\"";
			assertEquals("echo:hello\ntwo\necho:again\n", run("", "-e",
				"BEGIN { print \"hello\" |& " + inet + "; while ((" + inet + " |& getline r) > 0) print r; close(" + inet + ")\n"
				+ " print \"again\" |& " + inet + "; " + inet + " |& getline r; print r; close(" + inet + ") }"));
			echo.join(5000);
		}
	}

	@Test(timeout = 30000)
	public void javaInterop() throws Throwable {
		// a literal name that is no class stands for the variable of that name; "in" a list past its end is false
		assertEquals("2 [a, b]\n1\n3\nABC\n2\n1 0\n", run("", "-e",
			"import java.util.ArrayList\n"
			+ "BEGIN { lst = new ArrayList(); lst.add(\"a\"); lst.add(\"b\"); print lst.size(), lst.toString()\n"
			+ "  print (lst is java.util.List); print Math.max(1, 3); print \"abc\".toUpperCase(); print \"lst\".size()\n"
			+ "  cow = new java.util.concurrent.CopyOnWriteArrayList(lst); print (1 in cow), (5 in cow) }"));
	}

	@Test
	public void commentsTripleQuotesAndRegexpLiteralsLex() throws Throwable {
		// two triple-quoted literals on a line, an empty block comment, a ')' in a class, and a #
		// line that ends a multi-line comment
		assertEquals("xayb ok\nend\n", run(")b\n", "-e",
			"{ s = \"x\" \"\"\"a\"\"\" \"y\" \"\"\"b\"\"\"; /**/ if ($0 ~ /[)](b)/) print s, \"ok\"\n"
			+ "/* open\n# note */\nprint \"end\" }"));
	}

	@Test
	public void tryCatchAndThrow() throws Throwable {
		assertEquals("caught boom\nfinally\n", run("", "-e",
			"BEGIN { try { throw new java.lang.IllegalStateException(\"boom\") }"
			+ " catch (java.lang.IllegalStateException e) { print \"caught\", e.getMessage() }"
			+ " finally { print \"finally\" } }"));
		// a clause that does not match lets the exception through, after finally, and the run fails
		assertEquals("f\n", fails(IndexOutOfBoundsException.class, "", "-e",
			"BEGIN { try { new java.util.ArrayList().get(3) } catch (java.lang.IllegalStateException e) { print \"no\" } finally { print \"f\" } }"));
		assertTrue(err, err.contains("IndexOutOfBoundsException"));
	}

	@Test
	public void compoundOperatorsLex() throws Throwable {
		assertEquals("16 2 7 5 1 4 1\n", run("", "-e",
			"BEGIN { a = 1; a <<= 4; b = 8; b >>= 2; c = 3; c |= 4; d = 7; d &= 13; e = 6; e ^= 7;"
			+ " f = 16; f >>>= 2; g = 3; g &= 1; print a, b, c, d, e, f, g }"));
		// a text or unset left side converts as in s = s + x
		assertEquals("8 0 5\n", run("", "-e", "BEGIN { s += \"5\"; x = \"3\"; s += x; t += u; i = \"4\"; i++; print s, t, i }"));
		// unary operators chain; ** still binds tighter than unary minus
		assertEquals("1 0 3 0 -1 -4\n5 1\n", run("5\n", "-e",
			"BEGIN { x = 0; print !!1, !!x, - -3, !-1, -!0, -2 ** 2 } { print - -$1, !!$1 }"));
	}

	@Test
	public void printPipeIsNotAnOrOperator() throws Throwable {
		assertEquals("a\nb\n", run("", "-e", "BEGIN { print \"b\" | \"sort\"; print \"a\" | \"sort\" }"));
		assertEquals("1 0\n", run("", "-e", "BEGIN { print (0 || 1), (0 | 0) }"));
	}

	@Test
	public void recordRebuildsWithOfsBetweenFields() throws Throwable {
		assertEquals("a X c\na-b-c\n", run("a b c\n", "-e", "{ $2 = \"X\"; print; OFS = \"-\"; $2 = \"b\"; print }"));
	}

	@Test
	public void fieldsWithExponentsAreNumbers() throws Throwable {
		assertEquals("0 1 1000\n", run("1e3 2.5E-1\n", "-e", "{ print ($1 < 9), ($2 < 1), $1 + 0 }"));
	}

	@Test
	public void paragraphAndRegexRecordsEndOnStandardInput() throws Throwable {
		assertEquals("1:a\nb\n2:c\n", run("a\nb\n\n\nc\n", "-e", "BEGIN { RS = \"\" } { print NR \":\" $0 }"));
		assertEquals("1:x\n2:y\n3:z\n\n", run("x;y;z", "-e", "BEGIN { RS = \"[;]\" } { print NR \":\" $0 }"));
	}

	@Test
	public void builtinsReachTheirJavaMethods() throws Throwable {
		assertEquals("2 6 ell 3 3 2 a%20b.txt\n", run("", "-e",
			"BEGIN { two = new java.util.ArrayList(); two.add(1); two.add(2);"
			+ " print length(two), BiBase.gcd(12, 18), substr(\"hello\", 2, 3), index(\"abc\", \"c\"), match(\"foobar\", \"ob\"), sqrt(4),"
			+ " BiIO.encodeURL(\"a b.txt\") }"));
	}

	@Test
	public void slashAfterAnOperandDividesElsewhereItIsARegexp() throws Throwable {
		assertEquals("4 4 2\n2\n", run("8 2\n", "-e", "{ b = $1 / 2 / 2; print $1/$2, ($1)/2, b; x = 8; print x/2/2 }"));
		assertEquals("m\nt\nxQ b\n", run("xa b\n", "-e", "/a/ { print \"m\" } $0 ~ /x/ { print \"t\" } { sub(/a/, \"Q\"); print }"));
		assertEquals("abc\n", run("# c\nabc\n", "-e", "!/^#/"));
	}

	@Test
	public void substitutionKeepsDollarsAndBackslashesLiteral() throws Throwable {
		// '$' in the matched text and in the replacement stays literal; the target is not decoded,
		// and a backslash that ends the replacement is kept
		assertEquals("a<$1>b ab$\n4\n1 ac\\\n", run("a\\nb\nc\\\n", "-e",
			"BEGIN { s = \"a$1b\"; gsub(/\\$1/, \"<&>\", s); t = \"ab\"; gsub(/b/, \"&$\", t); print s, t }\n"
			+ "NR == 1 { print match($0, /b/) } NR == 2 { t = \"ab\"; n = gsub(/b/, $0, t); print n, t }"));
	}

	@Test
	public void substrSplitAndPercentCFollowAwk() throws Throwable {
		assertEquals("World\n3 z 2\n[A][z]\n", run("", "-e",
			"BEGIN { print substr(\"Hello World\", 7); n = split(\"x y  z\", a); print n, a[3], split(\"  lead trail  \", b)\n"
			+ " printf \"[%c][%c]\\n\", 65, \"z\" }"));
		assertEquals("3 a c\n", run("abc\n", "-e", "BEGIN { FS = \"\" } { print NF, $1, $3 }"));
	}

	@Test
	public void orsEscapesAndNextfileRestartsFnr() throws Throwable {
		assertEquals("a|\nb|\n", run("a\nb\n", "-e", "BEGIN { ORS = \"|\\n\" } { print }"));
		final String f1 = file("f1", "1\n2\n3\n"), f2 = file("f2", "4\n5\n");
		assertEquals(f1 + " 1 1\n" + f2 + " 1 4\n", run("", "-e", "FNR == 2 { nextfile } { print FILENAME, FNR, $0 }", f1, f2));
	}

	@Test
	public void functionValues() throws Throwable {
		assertEquals("5\n", run("", "-e", "function add(a, b) { return a + b } BEGIN { f = .add; print f.apply(2, 3) }"));
		// a function value implements an interface, and the proxy answers hashCode and equals itself
		assertEquals("ran\n1 1\n", run("", "-e", "function run() { print \"ran\" } BEGIN { r = plus.reflect.Reflection.implement(\"java.lang.Runnable\", .run)\n"
			+ " r.run(); s = new java.util.HashSet(); s.add(r); print s.size(), s.contains(r) }"));
	}
}
