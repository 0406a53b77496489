/*
 * Command-line entry point. Options are read in a fixed order, then a script list is built: import
 * library, predefined library, optional user library, then the program. The list is parsed into
 * one tree and evaluated with the remaining arguments. With no arguments only usage and version
 * are printed, and a nonzero exit code is passed to System.exit.
 */
package plus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import plus.eval.Eval;
import plus.lex.Parser;

public final class Plus{

	/**
	 * Prefix for inline program text; IS_FULL_AWK matches it at the start, or a BEGIN or END word,
	 * letting getPath accept text that is no file.
	 */
	private static final String AWK_MAGIC_NUMBER = "#!/awk\n";
	private static final String IMPORT = "lib/import.awk";
	private static final String PREDEF = "lib/predefJ.awk";
	private static final String USER = "lib/user.awk";
	private static final Pattern IS_FULL_AWK = Pattern.compile("^" + AWK_MAGIC_NUMBER
		+ "|\\b(?:BEGIN|END)\\b");

	private String libPath = "./";
	private String sourcePath = "";

	private static boolean hasFile(File f){ return f.isFile() && f.canRead(); }

	/**
	 * Copy from start onward; an empty array when start is at or past the end.
	 */
	private static String[] slice(String[] a, int start){
		final int length = a.length - start;
		if(length > 0){
			final String[] arr = new String[length];
			System.arraycopy(a, start, arr, 0, length);
			return arr;
		}
		return new String[0];
	}

	public static void main(String[] args) throws Throwable{
		if(args.length == 0){
			System.out.print("AWK~Plus [Script] [Options] [Args]"
				+ "\nOptions:"
				+ "\n  -F val\tフィールドセパレータ、初期値は空白とタブ"
				+ "\n  -v var = val\t実行前に変数値を代入"
				+ "\n  var = val\tコマンドラインで指定したファイルオープン時に代入"
				+ "\n");
			System.out.println("AWK~plus Ver.2.1");
		} else{
			int exitCode = 0;
			final Plus plus = new Plus();
			exitCode = plus.execute(args);
			if(0 != exitCode) System.exit(exitCode);
		}
	}

	/**
	 * Tried in order: the name as a path, then under sourcePath, then as program text; otherwise
	 * IllegalArgumentException.
	 */
	private String getPath(String name) throws IllegalArgumentException{
		if(hasFile(new File(name))) return name;
		final File source = new File(sourcePath, name);
		if(hasFile(source)) return source.getPath();
		if(IS_FULL_AWK.matcher(name).find()) return name;
		throw new IllegalArgumentException(name);
	}

	/**
	 * -sp must precede -lib, and both precede -e or the script; the libraries are added before the
	 * program.
	 */
	private int execute(String[] args) throws Throwable{
		final List<String> list = new ArrayList<>();
		int argp = 0;
		if("-sp".equals(args[argp])){
			++argp;
			sourcePath = args[argp++];
		}
		if("-lib".equals(args[argp])){
			++argp;
			libPath = args[argp++] + "/";
		}
		final String src;
		if("-e".equals(args[argp])){
			++argp;
			src = AWK_MAGIC_NUMBER + args[argp++];
		} else src = getPath(args[argp++]);
		list.add(libPath + IMPORT);
		list.add(libPath + PREDEF);
		final File user = new File(libPath, USER);
		if(user.isFile()) list.add(user.getPath());
		list.add(src);
		final String[] scripts = list.toArray(new String[0]);
		final Parser parser = new Parser();
		final Parser.SyntaxTree x = parser.parse(scripts);
		final Eval eval = new Eval(x);
		return eval.execute(slice(args, argp));
	}

}
