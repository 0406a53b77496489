/*
 * Wraps the given output in one writer per pipeline command, so text written to the returned
 * writer passes through every stage in order; cat, date, echo and sort run in-process and other
 * names go through Exec.
 */
package plus.spawn.system;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import plus.spawn.Cat;
import plus.spawn.Echo;
import plus.spawn.Exec;
import plus.spawn.SimpleDate;
import plus.spawn.Sort;

final public class Util {
	private Util() {}

	static private final Pattern RX_COMMAND = Pattern.compile("(^.*[/\\\\])|(\\.exe$)");

	static public Writer spawn(List<List<String>> pipeline, Writer output) throws IOException {
		Writer out = output;
		// Built from last to first, since each stage wraps the writer of the stage after it.
		for (int i = pipeline.size(); --i >= 0;) {
			List<String> cmd = pipeline.get(i);
			// Strips any directory part and a trailing .exe, so "/usr/bin/sort.exe" matches as
			// "sort".
			String name = RX_COMMAND.matcher(cmd.get(0)).replaceAll("");
			List<String> cmdargs = cmd.subList(1, cmd.size());
			String[] args = cmdargs.toArray(new String[0]);			
			if ("cat".equals(name))
				out = new Cat(args, out);
			else if ("date".equals(name))
				out = new SimpleDate(args, out);
			else if ("echo".equals(name))
				out = new Echo(args, out);
			else if ("sort".equals(name))
				out = new Sort(args, out);
			else
				out = Exec.getWriter(cmd, out);
		}
		return out;
	}
}
