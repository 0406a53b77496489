/*
 * Sorts lines of text in the style of the Unix sort command. The constructor parses the arguments
 * into global ordering flags, queued file operands and a list of key specifications, each an int
 * array of field and character positions plus its own flag bits. Text written to the object
 * accumulates in the inherited StringWriter buffer. close() merges those lines with the lines of
 * every queued file, sorts them with apply, writes them to the output writer and closes it. Keys
 * are compared in the order given and the sort is stable, so lines that tie on every key and have
 * the same field count keep their input order.
 */
package plus.spawn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;
import plus.util.Escape;
import plus.util.NumHelper;

public final class Sort extends StringWriter implements UtilInterface {
  
  /**
   * Character buffer size for each BufferedReader that close opens on an input.
   */
  private static final int DEFAULT_BYTE_BUFFER_SIZE = 8192;

  /**
   * Offset just past a leading '-' or '+'.
   */
  private static final int IDX1 = 1;
  /**
   * Offset just past a two-character prefix such as "-k", "-t" or "-o".
   */
  private static final int IDX2 = 2;

  private final static String USAGE = "Usage: sort [OPTION]... [FILE]...\n" +
    "Write sorted concatenation of all FILE(s) to standard output.\n" +
    "  -b    ignore leading blanks\n" +
    "  -d    consider only blanks and alphanumeric characters\n" +
    "  -f    lower case to upper case characters\n" +
    "  -g    compare according to general numerical value\n" +
    "  -n    compare according to string numerical value\n" +
    "  -r    reverse the result of comparisons\n" +
    "  -tSEP use SEP(field separator) instead of non-blank to blank transition\n" +
    "  -u    unique\n" +
    "  -kPOS1[,POS2] start a key at POS1(origin 1),\n" +
    "                end it at POS2(default end of line)\n" +
    "  +POS1[-POS2]  start a key at POS1, end it at POS2(default end of ine)\n" +
    "  -POS2         end it at POS2(default end of line)\n" +
    "      --help      display this help and exit (should be alone)\n" +
    "\n" +
    "POS is F[.C][OPTS], where F is the field number and C the character position in the field; both are origin 0.\n" +
    "If neither -t nor -b is in effect, characters in a field are counted from the beginning of the preceding whitespace.\n" +
    "OPTS is one or more single-letter ordering arg, which override global ordering arg for that key. If no key is given, use the entire line as the key.\n" +
    "With no FILE, or when FILE is -, read standard input.";

  private final Comparator<Object> comparator = new SortComparator();

  /**
   * Key specifications in command-line order, each laid out as [POS1, POS1 char, POS2, POS2 char,
   * flags] per the Symbol indices, with -1 in a field slot meaning not given; compare tries them
   * in this order.
   */
  final List<int[]> poskeys = new ArrayList<>();
  
  /**
   * File operands, with "-" for a bare dash; close drains the queue with poll, so a second close
   * reads no files.
   */
  private final ConcurrentLinkedQueue<String> inputs = new ConcurrentLinkedQueue<>();
  
  /**
   * Slot G_OPTIONS holds the global flag bits, slot G_OLD_POS_OPTION the option character of the
   * last key argument, which lets a "+POS1" join with a following "-POS2".
   */
  private final int[] globals = new int[2];

  /**
   * Key being built; it is added to poskeys when the next key starts or at the end of the
   * constructor.
   */
  private int[] pos = {-1, 0, -1, 0, 0};

  /**
   * Regex that splits lines into fields: a single blank or tab by default, so two blanks in a row
   * yield an empty field, otherwise the literal -t separator.
   */
  private final String fs;
  
  private final Writer out;
  
  /**
   * False only for a single key whose slots are all zero or negative; then each line is kept as
   * one field instead of being split.
   */
  private final boolean hasKeyOpts;

  /**
   * Static, so the buffer hand-off in close is serialized across every instance.
   */
  private static final Object LOCK = new Object();

  public Sort(final String[] args) throws IOException {
    // Leaves the output writer null unless -o is given, and close then throws
    // NullPointerException.
    this(args, null);
  }
  
  public Sort(final String[] args, final Writer writer) throws IOException {
    String t = null;
    String outfile = null;
    for (final String arg : args) {
      // An empty argument makes charAt throw StringIndexOutOfBoundsException.
      char c = arg.charAt(0);
      if ('-' == c) {
        final int len = arg.length();
        c = 1 < len ? arg.charAt(1) : ' ';
        if (1 == len) {
          inputs.add("-");
        } else {
          if (Character.isDigit(c)) {
            // A dash followed by a digit fills POS2 of the key when the previous key argument was
            // a "+POS1".
            optPOS1(arg, IDX1, '-', globals[0]);
          } else if ('k' == c) {
            // -k positions are 1-based; optPOS12 converts them to the 0-based form used
            // internally.
            optPOS1(arg, IDX2, 'k', globals[0]);
          } else if ('t' == c) {
            String sep = arg.substring(IDX2);
            // The separator may be bare or wrapped in double or single quotes with backslash
            // escapes; groups 1, 2 and 3 hold the text for each form, and with no match the raw
            // text is kept.
            Matcher m = Symbol.RX_FS.matcher(sep);
            if (m.find()) {
              sep = m.group(1) == null ?
                (m.group(2) == null ? group(m, 3) : group(m, 2)) :
                group(m, 1);
            }
            // An empty separator leaves t null, which keeps the default blank/tab splitting.
            if (1 == sep.length()) {
              t = sep;
            } else if (1 < sep.length()) {
              t = Escape.outputFilter(sep);
            }
          } else if ('o' == c) {
            outfile = Helper.filename(arg.substring(IDX2));
          } else if ("Mbdfginruv".indexOf(c) < 0) {
            throw new IllegalArgumentException("`"+arg+"`");
          } else {
            optFlags(arg, IDX1, globals);
          }
        }
      } else if ('+' == c) {
        // A "+POS1" argument starts a key whose positions are already 0-based.
        optPOS1(arg, IDX1, '+', globals[0]);
      } else {
        inputs.add(arg);
      }
    }
    // The last pending key is stored when it was given or no key exists. With no key at all, the
    // whole line is one key carrying the global ordering flags.
    if (pos[Symbol.POS_1] >= 0 || poskeys.isEmpty()) {
      if (pos[Symbol.POS_1] < 0) {
        pos[Symbol.POS_1] = 0;
      }
      if (pos[Symbol.POS_FLAGS] == 0) {
        pos[Symbol.POS_FLAGS] = (globals[Symbol.G_OPTIONS] & Symbol.OFLAG_XMASK);
      }
      poskeys.add(pos);
    }
    // With one key, hasKeyOpts is set only if some slot is positive, so the default whole-line key
    // with no flags skips field splitting in apply.
    if (1 == poskeys.size()) {
      pos = poskeys.get(0);
      boolean hasKey = false;
      for (int i : pos) {
        if (i > 0) {
          hasKey = true;
          break;
        }
      }
      hasKeyOpts = hasKey;
    } else {
      hasKeyOpts = true;
    }
    // -o takes precedence over the writer passed in.
    out = outfile == null ? writer: Device.openOutput(">", outfile);
    fs = t == null ? "[ \\t]" : Pattern.quote(t);
    // -v prints the parsed state to standard error: the arguments, global flags in hex, then each
    // key as (POS1.char,POS2.char,flags).
    if ((globals[Symbol.G_OPTIONS] & Symbol.OFLAG_VG) != 0) {
      final StringBuilder sb = new StringBuilder();
      sb.append(Helper.mkString("sort", args));
      if (globals[0] != 0) {
        sb.append(Integer.toHexString(globals[0]));
      }
      for (final int[] p : poskeys) {
        sb.append('(');
        sb.append(p[Symbol.POS_1]);
        sb.append('.');
        sb.append(p[Symbol.POS_1START]);
        sb.append(',');
        sb.append(p[Symbol.POS_2]);
        sb.append('.');
        sb.append(p[Symbol.POS_2END]);
        sb.append(',');
        sb.append(Integer.toHexString(p[Symbol.POS_FLAGS]));
        sb.append(')');
      }
      if (!inputs.isEmpty()) {
        sb.append(inputs);
      }
      if (outfile != null) {
        sb.append(outfile);
      }
      System.err.println(sb);
    }
  }

  public static void main(final String[] args) throws IOException {
    // --help is honoured only as the first argument.
    if (args.length != 0 && args[0].startsWith("--help")) {
      System.out.println(USAGE);
      return;
    }
    final UtilInterface me = new Sort(args, Device.openOutput("", "/dev/stdout"));
    // hasInput is true only when no file operand was given, so standard input is copied into the
    // buffer before sorting.
    if (me.hasInput()) {
      IoHelper.copy("/dev/stdin", (Writer) me);
    }
    me.close();
  }

  @Override
  public int exitValue() {
    return 0;
  }

  @Override
  public boolean hasInput() {
    // True means no file was named and the caller is expected to write the text to be sorted into
    // this object.
    return inputs.isEmpty();
  }

  @Override
  public void close() throws IOException {
    if (out == null) {
      throw new NullPointerException("this.out");
    }
    List<String> list;
    synchronized (LOCK) {
      // Takes the written text as lines and empties the buffer while holding LOCK, so the same
      // text is not sorted twice.
      final String src = super.toString();
      if (src.isEmpty()) {
        list = new ArrayList<>();
      } else {
        final String[] arr = Helper.split(src);
        list =  new ArrayList<>(Arrays.asList(arr));
        super.getBuffer().setLength(0);
      }
    }
    // Written text comes first, then each file in argument order; this order shows only among
    // ties, since the sort is stable.
    for (String x = inputs.poll(); x != null; x = inputs.poll()) {
      final BufferedReader in = new BufferedReader(Device.openInput(x), DEFAULT_BYTE_BUFFER_SIZE);
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        list.add(line);
      }
      Io.close(in);      
    }
    final String[] arr = apply(list.toArray(new String[0]));
    list.clear();
    try {
      for (final String line : arr) {
        IoHelper.writeln(out, line);
      }
      out.flush();
    } finally {
      try {
        Io.close(out);
      } catch (IOException ignore) {}
    }
  }

  /**
   * Returns the sorted lines as a new array. Each line is paired with its index and its fields, so
   * compare works on pre-split fields and the original text can be recovered; Arrays.sort on
   * objects is stable, so entries comparing as 0 keep their source order.
   */
  public String[] apply(final String[] source) {
    final int srclen = source.length;
    final Object[] arr = new Object[srclen];
    for (int i = 0; srclen > i; i++) {
      final String[] flds;
      if (hasKeyOpts) {
        flds = source[i].split(fs);
      } else {
        flds = new String[] { source[i] };
      }
      arr[i] = new Object[]{i, flds};
    }
    Arrays.sort(arr, comparator);
    final List<String> list = new ArrayList<>(srclen);
    String line = null;
    for (final Object o : arr) {
      final int idx = (int) ((Object[]) o)[0];
      final String x = source[idx];
      // With -u a line is dropped when it equals the previous sorted line as a whole string, not
      // merely by key: "a","a","b" becomes "a","b".
      if ((globals[Symbol.G_OPTIONS] & Symbol.OFLAG_UG) == 0) {
        list.add(x);
      } else if (!x.equals(line)) {
        list.add(x);
      }
      line = x;
    }
    return list.toArray(new String[0]);
  }

  /**
   * Sets bits for ordering letters from index on and stops at the first other character, returning
   * its index. b, d, f, g, i, n and r go into flag[0], the caller's array, while u and v always go
   * into globals.
   */
  private int optFlags(final String arg, final int index, final int[] flag) {
    final int len = arg.length();
    int i = index;
    for (; len > i; i++) {
      final char c = arg.charAt(i);
      if ('b' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_B;
      } else if ('d' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_D;
      } else if ('f' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_F;
      } else if ('g' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_G;
      } else if ('i' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_I;
      } else if ('n' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_N;
      } else if ('r' == c) {
        flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_R;
      } else if ('u' == c) {
        globals[Symbol.G_OPTIONS] |= Symbol.OFLAG_UG;
      } else if ('v' == c) {
        globals[Symbol.G_OPTIONS] |= Symbol.OFLAG_VG;
      } else {
        break;
      }
    }
    return i;
  }

  /**
   * flags is the global flag word as parsed so far; a key that names no letters of its own
   * receives it.
   */
  private void optPOS1(final String arg, final int index, final char opt, final int flags) {
    final int prevOpt = globals[Symbol.G_OLD_POS_OPTION];
    // A '-' right after a '+' argument ends that same key, so it fills POS_2 rather than starting
    // a new key.
    final boolean is2ndPos =
      (43 == prevOpt && '-' == opt) ||
      (107 == globals[Symbol.G_OLD_POS_OPTION] && ',' == opt);
    globals[Symbol.G_OLD_POS_OPTION] = opt;
    // pos[0] >= 0 means the pending key already has a POS1, so it is stored and a fresh pending
    // key is started. A key without letters of its own takes the global ordering flags.
    if (!is2ndPos && pos[0] >= 0) {
      if (pos[Symbol.POS_FLAGS] == 0) {
        pos[Symbol.POS_FLAGS] = (flags & Symbol.OFLAG_XMASK);
      }
      poskeys.add(pos);
      pos = new int[] { -1, 0, -1, 0, (flags & Symbol.OFLAG_XMASK) };
    }
    int i = index;
    i = optPOS12(arg, i, is2ndPos ? Symbol.POS_2 : Symbol.POS_1, opt);
    // A ',' or '-' after the first position introduces the end position in the same argument, as
    // in "-k2,3" or "+1-2".
    if (i < arg.length() && (',' == arg.charAt(i) || '-' == arg.charAt(i))) {
      i += 1;
      optPOS12(arg, i, Symbol.POS_2, opt);
    }
  }

  /**
   * Parses F[.C][OPTS] from index into pos[ix] and pos[ix + 1] and returns the index after the
   * letters. For "-k2.3n" from index 2, F=2 becomes 1, C=3 becomes 2 and n sets the key flags to
   * 32. A missing number gives 0; a digit run too large for int makes parseInt throw
   * NumberFormatException.
   */
  private int optPOS12(final String arg, final int index, final int ix, final char opt) {
    final int len = arg.length();
    int i = index;
    Matcher m = Symbol.RX_POS_NUMBER.matcher(arg.substring(i));
    int x = 0;
    if (m.find()) {
      x = Integer.parseInt(m.group());
      i += m.end();
    }
    pos[ix] = ('k' == opt && x > 0) ? (x - 1) : x;
    // The character part is read only if something follows the dot.
    if (i < len && '.' == arg.charAt(i) && ++i < len) {
      m = Symbol.RX_POS_NUMBER.matcher(arg.substring(i));
      x = 0;
      if (m.find()) {
        x = Integer.parseInt(m.group());
        i += m.end();
      }
      pos[ix + 1] = ('k' == opt && x > 0) ? (x - 1) : x;
    }
    final int[] flag = new int[1];
    i = optFlags(arg, i, flag);
    // Letters on the key replace its flags, masked so u and v stay global.
    if (flag[0] != 0) {
      pos[Symbol.POS_FLAGS] = (flag[0] & Symbol.OFLAG_XMASK);
    }
    return i;
  }

  /**
   * Unmatched groups read as empty.
   */
  private static String group(final Matcher matcher, final int group) {
    final String x = matcher.group(group);
    return x != null ? x : "";
  }

  class SortComparator implements Comparator<Object> {

    /**
     * Builds the comparison text for one field: b strips leading whitespace, then the range
     * [start, end) is cut, clamped to the field length, with 0 meaning field start or end; then i
     * drops control characters and d drops all but ASCII letters, digits, blank and tab. Start 1,
     * end 3 on "abcd" gives "bc"; start 5 on "ab" gives "".
     */
    private String mkKey(final int start, final int end, final int flag, final String src) {
      String x;
      if ((flag & Symbol.OFLAG_B) == 0) {
        x = src;
      } else {
        x = RX_TOP_SPACE.matcher(src).replaceFirst("");
      }
      if (start != 0 || end != 0) {
        final int len = x.length();
        final int istart, iend;
        if (start <= 0) {
          istart = 0;
        } else {
          istart = Math.min(start, len);
        }
        if (end <= 0) {
          iend = len;
        } else {
          iend = Math.min(end, len);
        }
        x = istart >= iend ? "" : x.substring(istart, iend);
      }
      if ((flag & Symbol.OFLAG_I) != 0) {
        x = RX_CNTRL.matcher(x).replaceAll("");
      }
      if ((flag & Symbol.OFLAG_D) != 0) {
        x = RX_ALNUM.matcher(x).replaceAll("");
      }
      return x;
    }

    @Override
    public int compare(final Object left, final Object right) {
      final String[] in1 = (String[]) ((Object[]) left)[1];
      final String[] in2 = (String[]) ((Object[]) right)[1];
      final int inlen1 = in1.length;
      final int inlen2 = in2.length;
      for (final int[] p : poskeys) {
        final int pos1 = p[Symbol.POS_1];
        final int pos2;
        if (p[Symbol.POS_2] >= 0) {
          pos2 = p[Symbol.POS_2];
        } else {
          // Without POS2 the span runs to the last field of the longer line; a field missing from
          // one line compares as "".
          pos2 = Math.max(in1.length, in2.length) - 1;
        }
        final int start = p[Symbol.POS_1START];
        final int end = p[Symbol.POS_2END];
        final int flag = p[Symbol.POS_FLAGS];
        final int reverse = (flag & Symbol.OFLAG_R) == 0 ? 1 : -1;
        boolean hasNext = true;
        for (int i = pos1; hasNext && pos2 >= i; i++) {
          // With POS2 given and no end character, the loop stops before field POS2: for POS1 0,
          // POS2 2 hasNext is true at i=0 and false at i=1, so fields 0 and 1 are compared. The
          // same start and end cut applies to every field in the span.
          hasNext = p[Symbol.POS_2] < 0 || pos2 - 1 > i || end > 0;
          String f2, f1 = "";
          f1 = inlen1 > i ? in1[i] : "";
          f2 = "";
          if (inlen2 > i) {
            f2 = in2[i];
          }
          f1 = mkKey(start, end, flag, f1);
          f2 = mkKey(start, end, flag, f2);
          final int diff;
          if ((flag & Symbol.OFLAG_G) != 0) {
            // g compares parsed values as doubles, ignoring f and n.
            diff = Double.compare(NumHelper.parseNumber(f1).doubleValue(), NumHelper.parseNumber(f2).doubleValue());
          } else {
            int diff1;
            if ((flag & Symbol.OFLAG_F) == 0) {
              diff1 = f1.compareTo(f2);
            } else {
              diff1 = f1.compareToIgnoreCase(f2);
            }
            // Both keys start with a number: their leading numbers compare by value, equal values
            // compare as text.
            final Matcher n1 = Symbol.RX_IS_NUMBER.matcher(f1), n2 = Symbol.RX_IS_NUMBER.matcher(f2);
            if ((flag & Symbol.OFLAG_N) != 0 && 
                (n1.find() &&
                 n2.find())) {
              // "10" and "9" compare as text with "10" first, since '1' < '9'; with n they compare
              // as 10 > 9. The text tie-break is case-sensitive even with f.
              diff1 = Double.compare(Double.parseDouble(n1.group()), Double.parseDouble(n2.group()));
              if (diff1 == 0) {
                diff1 = f1.compareTo(f2);
              }
            }
            diff = diff1;
          }
          if (diff != 0) {
            return diff * reverse;
          }
        }
      }
      return Integer.compare(inlen1, inlen2);
    }
  }

  /**
   * Characters that d removes.
   */
  static final Pattern RX_ALNUM = Pattern.compile("[^a-zA-Z0-9 \t]");

  /**
   * Characters that i removes.
   */
  static final Pattern RX_CNTRL = Pattern.compile("\\p{Cntrl}");

  /**
   * Leading whitespace that b removes.
   */
  static final Pattern RX_TOP_SPACE = Pattern.compile("^\\s+");

  /**
   * G_ values index globals, OFLAG_ values are flag-letter bits, POS_ values index a key array.
   */
  private static final class Symbol {
  
    static final int G_OPTIONS = 0;
  
    static final int G_OLD_POS_OPTION = 1;
  
    static final int OFLAG_B = 1;
  
    static final int OFLAG_D = 2;
  
    static final int OFLAG_F = 4;
  
    static final int OFLAG_G = 8;
  
    static final int OFLAG_I = 16;
  
    static final int OFLAG_N = 32;
  
    static final int OFLAG_R = 64;
  
    static final int OFLAG_UG = 128;
  
    static final int OFLAG_VG = 256;
  
    /**
     * Covers the per-key bits b through r (1 to 64) and excludes u and v.
     */
    static final int OFLAG_XMASK = 127;
  
    static final int POS_1 = 0;
  
    static final int POS_1START = 1;
  
    static final int POS_2 = 2;
  
    static final int POS_2END = 3;
  
    static final int POS_FLAGS = 4;
  
    static final Pattern RX_FS = Pattern.compile(
      "^([^'\"\\s]+)|\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"" +
      "|'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'");
    
    /**
     * Optional sign, digits and optional fraction at the start of a key; n compares this leading
     * number.
     */
    static final Pattern RX_IS_NUMBER = Pattern.compile("^[-+]?\\d+(?:[.]\\d*)?");
  
    /**
     * Digit run at the start of the remaining argument.
     */
    static final Pattern RX_POS_NUMBER = Pattern.compile("^\\d+");
  }
}
