/*
 * Output, input and stream-closing built-ins that share one Io pool, plus escaping and URL
 * helpers. getline reads from a named source or from the current input file, and for main-input
 * reads it updates $, NR and FNR. print and printf build their text and send it through the output
 * filter to the pool.
 */
package plus;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;

import plus.io.Io;
import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.util.Escape;
import plus.util.NumHelper;

public class BiIO extends BiBase{

	/**
	 * Boxed 1 added to NR and FNR after each counted line.
	 */
	private static final Integer C_INTEGER1 = 1;
	private static final Io ioPool = new Io();

	/**
	 * With no argument every pooled stream is closed; a Closeable is closed directly and any other
	 * value is closed by name.
	 */
	public static void close(Object ... io) throws IOException{
		if(0 < io.length) for(Object x: io){
			if(x instanceof Closeable) Io.close((Closeable)x);
			else ioPool.close(x.toString());
		} else ioPool.closeAll();
	}

	public static void fflush(Object ... io) throws IOException{ ioPool.fflush(io); }

	// FNR restarts with each new file.
	public static Object nextfile(){ BuiltInVar.FNR.put(0); return ARGV.next(); }

	/**
	 * Without a file the current input is read: null once ARGIND reaches ARGC, then FILENAME, else
	 * the next argument file, else "-". noStream is read before getReader runs, so it reflects the
	 * pool before this read. At end of input the stream is closed and null returned.
	 */
	public static String getline(String rid, Object file, Object ... index) throws IOException{
		Object filename;
		if(exists(file)) filename = file;
		else {
			if(BuiltInVar.ARGIND.intValue() >= BuiltInVar.ARGC.intValue()) return null;
			filename = BuiltInVar.FILENAME.toString();
			if(BiBase.isNil(filename)) filename = BiIO.nextfile();
		}
		if(BiBase.isNil(filename)) filename = "-";
		final String name = filename.toString();
		final boolean noStream = ioPool.noStream(name);
		final String line = RunHelper.getlineImpl(ioPool.getReader(rid, name));
		if(line != null){
			// The first index value picks the field of $ that receives the line.
			if(exists(index)){
				final int ix = NumHelper.intValue(index[0]);
				BuiltInVar.$.putAt(ix, line);
			}
			// Only plain reads of the main input count. When noStream held, FNR is reset to 0
			// first, so the file's first line gets FNR 1.
			if(! rid.contains("|") && isNil(file)){
				if(noStream) BuiltInVar.FNR.put(0);
				BuiltInVar.NR.calculate("+", C_INTEGER1);
				BuiltInVar.FNR.calculate("+", C_INTEGER1);
			}
		}
		else { BiIO.close(name); return null; }
		return line;
	}

	/**
	 * No arguments prints $0; otherwise the values are joined by OFS with OFMT passed to concat.
	 * ORS is appended before the output filter.
	 */
	public static int print(String rid, String name, Object ... args) throws IOException{
		final String ors = BuiltInVar.ORS.toString();
		final String x = (args.length == 0)
			? BuiltInVar.$.getAt(0).toString()
			: RunHelper.concat(BuiltInVar.OFS.toString(), BuiltInVar.OFMT.toString(), args);
		return BiIO.ioPool.print(rid, name, Escape.outputFilter(x + ors));
	}

	public static int _printf(String rid, String name, Object ... args) throws IOException{
		final String x = _sprintf(args);
		return BiIO.ioPool.print(rid, name, x);
	}

	public static String _sprintf(Object ... args){
		return Escape.outputFilter(RunHelper.sprintf(args));
	}

	/**
	 * Doubles each backslash in text, e.g. a\b becomes a\\b; other values are returned unchanged.
	 */
	public static Object disableEscape(Object x){
		if(x instanceof CharSequence) return x.toString().replace("\\", "\\\\");
		return x;
	}

	public static String encodeURL(String url){
		try{
			// A URL that already holds a %XX escape is returned as it is; any failure is rethrown
			// as IllegalStateException.
			if(url.matches(".*%[0-9A-Fa-f]{2}.*")) return url;
			final String domain = url.replaceFirst("[^/]*$", "");
			final String file = url.replaceFirst("^.*/", "");
			// Only the last path segment is encoded. URLEncoder writes a space as '+', so it
			// becomes %20, e.g. dir/a b.txt gives dir/a%20b.txt, and a b.txt gives a%20b.txt.
			return domain + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
		} catch(Throwable e){ throw new IllegalStateException(e); }
	}

}
