/*
 * Turns script text into numbered, normalised statements and then into per-line word arrays.
 * lexicalAnalyzer splits the text into physical lines and has commandLineStart tokenise each one
 * with lexWordSplit, joining lines that end in a continuation backslash and rewriting the result
 * through format. commandLineEnd then prefixes each statement with its line number, and
 * isInsertNano decides whether a "nano" marker line goes before it. lexSecondPhase splits that
 * numbered text into word arrays. The counter word, the block stack, nanoParent and
 * nanoInstructionsGap are static and shared across calls; only nanoStack is cleared at the start
 * of lexicalAnalyzer.
 */
package org.quamevia.limited;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quamevia.exception.IllegalQuartPair;

public class NanoLex {
	private static final char CONTINUATION_LINE = '\\';
	/**
	 * A CRLF pair counts as a single line break, and a lone CR or LF also ends a line.
	 */
	private static final String NL = "(\\r\\n)|[\r\n]";

	private static final int hasIf = 1;
	private static final int hasWhile = 2;

	private static final Pattern COMMENT_LINE;
	/**
	 * Counts the separator spaces appendSpace has added in the current lexWordSplit call, so it
	 * equals the number of words so far minus one. It is reset at the start of each call.
	 */
	private static int word = 0;
	private static final Pattern SET3_PREFIX_PATTERN;
	private static final Pattern IS_IF;
	private static final Pattern IS_WHILE;
	private static final Pattern IS_ELSE;
	private static final Pattern IS_END;

	/**
	 * stack [ [if] = 1; [while] = 2 ; ]
	 */
	private static final List<Integer> nanoStack = new ArrayList<>();
	/**
	 * Holds the kind of block (hasIf or hasWhile) that the most recent "end" closed.
	 */
	private static int nanoParent = 0;
	/**
	 * Counts the statements seen since the last "end". A value of 1 means the current statement
	 * comes right after an "end".
	 */
	private static int nanoInstructionsGap = 0;

	/**
	 * The characters a variable reference and its bracketed index may contain. analysis$RegexMatch
	 * stops at the first character outside this set.
	 */
	private static final Pattern CHARACTERS_AVAILABLE_FOR_INDEX;
	private static final Pattern ARRAY_INDEX;
	private static final Pattern ANALYSIS_ARRAY;

	// 匹配 宏展开模式
	private static final Pattern ANY2;
	/**
	 * ANY is greedy and ANY2 is lazy, so ANY2 lets IF stop its condition at the first closing
	 * parenthesis. OPTIONAL may capture an empty string.
	 */
	private static final Pattern ANY;
	private static final Pattern OPTIONAL;

	private static final Pattern NON_SPACE;
	private static final Pattern ASSIGN;
	private static final Pattern ARITHMETIC_OPERATOR;
	private static final Pattern ASSIGN_ARRAY;

	// 以 "^" 锚定在开头的版本
	private static final Pattern ARITHMETIC_OPERATOR_TOP;

	private static final Pattern IF;
	private static final Pattern WHILE;
	private static final Pattern FOREACH;

	private static final Pattern POP;
	private static final Pattern SET1;
	private static final Pattern SET2;
	private static final Pattern SET3;
	private static final Pattern PUSH2;

	private static final Pattern SPLIT;
	private static final Pattern REPLACE;
	private static final Pattern EXPORT;

	static {
		// Used with matches(), so it accepts a line that is blank or whose first non-space
		// character is '#'.
		COMMENT_LINE = Pattern.compile("^\\s*(?:#.*)?");

		// 辅助
		SET3_PREFIX_PATTERN = Pattern.compile("^set\\s+.+?\\s*[+]?=\\s*[(].*");
		IS_IF = Pattern.compile("^if\\s+[(].+[)]\\s+then");
		IS_WHILE = Pattern.compile("^(foreach|while)\\s");
		IS_ELSE = Pattern.compile("^else(\\s.+)?");
		IS_END = Pattern.compile("^end");

		CHARACTERS_AVAILABLE_FOR_INDEX = Pattern.compile("[-*$#{}\\w\\s\\[\\]]+");
		ARRAY_INDEX = Pattern.compile("\\s*?(?:\\[(" + CHARACTERS_AVAILABLE_FOR_INDEX + ")[]])?\\s*?");
		// Groups: 1 is the whole prefix with its $, { and # plus the name; 2 is the $; 3 is the {;
		// 4 is the name; 5 is the index text inside the brackets.
		ANALYSIS_ARRAY = Pattern.compile("^(([$]?)([{]?)[#]?(\\w+))" + ARRAY_INDEX + "[}]?");

		// 以下用于 pattern规则 的宏展开
		ANY2 = Pattern.compile("\\s*(.+?)\\s*");
		ANY = Pattern.compile("\\s*(.+)\\s*");
		OPTIONAL = Pattern.compile("\\s*(.*)\\s*");
		NON_SPACE = Pattern.compile("\\s*([^\\s]+)\\s*");
		ASSIGN = Pattern.compile("\\s*([-+]?=)\\s*");
		ARITHMETIC_OPERATOR = Pattern.compile("\\s*([-+*/%&|^<>=]{1,3})\\s*");
		// Anchored at the start so lexWordSplit only normalises an operator at the front of the
		// text it has not consumed yet.
		ARITHMETIC_OPERATOR_TOP = Pattern.compile("^" + ARITHMETIC_OPERATOR);
		ASSIGN_ARRAY = Pattern.compile("[$]?[{]?[#]?(\\w+)" + ARRAY_INDEX + "[}]?\\s*");

		IF = Pattern.compile("^(?:(else)\\s+)?if\\s*[(]" + ANY2 + "[)]\\s*(.+)");
		WHILE = Pattern.compile("^while\\s*[(]" + ANY + "[)]");
		FOREACH = Pattern.compile("^foreach\\s+" + NON_SPACE + "[(]" + ANY + "[)]");

		POP = Pattern.compile("^pop\\s+" + ASSIGN_ARRAY + "[=]" + ANY + OPTIONAL);
		SET1 = Pattern.compile("^set\\s+" + ASSIGN_ARRAY + ARITHMETIC_OPERATOR + ANY);
		SET2 = Pattern.compile("^set2\\s+" + ASSIGN_ARRAY + "[=]" + ANY + ARITHMETIC_OPERATOR + ANY);
		// Accepts "set3" as well as "push" because lexWordSplit renames a set whose value starts
		// with "(" to set3.
		SET3 = Pattern.compile("^(set3|push)\\s+" + NON_SPACE + ASSIGN + "[(]" + OPTIONAL + "[)]");
		PUSH2 = Pattern.compile("^push\\s+" + NON_SPACE + ASSIGN + ANY);

		SPLIT = Pattern.compile("^split\\s+" + NON_SPACE + "[=]" + ANY + OPTIONAL);
		REPLACE = Pattern.compile("^replace\\s+" + ASSIGN_ARRAY + "[=]" + NON_SPACE + ANY + OPTIONAL);
		EXPORT = Pattern.compile("^export\\s+(\\w+)\\s*[=]\\s*(.+)");
	}


	/**
	 * 编译，预处理语法结构
	 *
	 * @param command 命令语句
	 * @return 返回
	 */
	static String lexicalAnalyzer(final String command) {
		// Collects the numbered output lines. sb holds only the statement currently being checked.
		StringBuilder sx = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		String[] cmdLines = command.split(NL);

		// line[0] is the current line number. line[1] is the last physical line a continued
		// statement used, and it stays 0 when the statement had no continuation.
		final float[] line = new float[2];
		final int[] index = new int[1];
		nanoStack.clear();
		while (index[0] < cmdLines.length) {
			boolean hasQuote = false;
			char quote = 0;
			sb.setLength(0);
			line[0] = (int) line[0] + 1;
			String arg = commandLineStart(cmdLines, index, line);
			// An all-comment or empty line comes back from commandLineStart as just the "\n\r"
			// terminator, which this treats as blank.
			if (COMMENT_LINE.matcher(arg).matches()) {
				continue;
			} else {
				for (int i = 0; i < arg.length(); ) {
					char c = arg.charAt(i++);

					if ('\r' == c) {
						break;
					}

					// Slash counts as a quote character, so regex literals are paired the same way
					// as string quotes.
					if ("\"'`/".indexOf(c) >= 0) {
						if (!hasQuote) {
							quote = c;
							hasQuote = true;
						} else if (quote == c) {
							hasQuote = false;
						}

						sb.append(c);
					} else if (CONTINUATION_LINE == c) {
						// The escaped character is copied without being examined, so an escaped
						// quote does not open or close a quoted span.
						sb.append(c);
						sb.append(arg.charAt(i++));
					} else {
						sb.append(c);
					}
				}
				arg = commandLineEnd(sx, sb, line);
				// The check runs after commandLineEnd, so the unbalanced statement is already in
				// sx when the exception is thrown.
				if (hasQuote) {
					throw new IllegalQuartPair(line[0], quote, arg);
				}
			}
		}

		return sx.toString();
	}

	/**
	 * 语句分词
	 *
	 * @param cmdLine 命令行的内容
	 * @return 返回语句
	 */
	private static String lexWordSplit(String cmdLine) {
		StringBuilder sb = new StringBuilder();
		StringBuilder si = new StringBuilder(cmdLine);
		si.append("\n\r");

		// 检测是否有续行符
		// 检测 set 指令
		boolean hasContinuationLine = cmdLine.endsWith("\\");
		// Decides whether operators get normalised and which set variant the statement is renamed
		// to at the end.
		boolean isSet = cmdLine.matches("^set\\s.+");
		boolean isSet3 = SET3_PREFIX_PATTERN.matcher(cmdLine).find();

		int i = 0;
		boolean hasQuote = false;
		char quote = 0;
		// Must be reset here because appendSpace increments the shared static counter.
		word = 0;
		if (COMMENT_LINE.matcher(cmdLine).matches()) {
			return "";
		} else {
			while (i < si.length()) {
				char c = si.charAt(i++);
				// The appended "\n\r" sentinel ends the scan, so a backslash at the very end of
				// the line is followed by '\n' when it is read.
				if ("\n\r".indexOf(c) >= 0) {
					break;
				}

				if ("\"'`/".indexOf(c) >= 0) {
					if (!hasQuote) {
						quote = c;
						hasQuote = true;
					} else if (quote == c) {
						hasQuote = false;
					}

					sb.append(c);
					continue;
				} else {
					if (!hasQuote) {
						if (CONTINUATION_LINE == c) {
							// A backslash followed by the sentinel newline is a continuation. It
							// becomes a trailing " \" that commandLineStart looks for, and any
							// other escape pair is kept as is.
							c = si.charAt(i++);

							if ('\n' == c) {
								appendSpace(sb);
								sb.append(CONTINUATION_LINE);
								break;
							} else {
								sb.append(CONTINUATION_LINE);
								sb.append(c);
								continue;
							}
						} else {
							// '#' starts a comment only after the first word, so a leading '#' is
							// left to COMMENT_LINE.
							if (word >= 1 && '#' == c) {
								// 行尾注释：丢弃注释，但保留续行符
								if (hasContinuationLine) {
									appendSpace(sb);
									sb.append(CONTINUATION_LINE);
								}
								break;
							} else if (" \t\n\r".indexOf(c) >= 0) {
								appendSpace(sb);
							} else {
								sb.append(c);
							}
						}
					} else {
						sb.append(c);
					}
				}

				// Once the first word is complete, the text already scanned is dropped from si so
				// that anchored patterns can match at its new front.
				if (word >= 1) {
					// 指令词语个数超过1个，启动宏指令替换
					si.delete(0, i);
					i = 0;

					// 优化 arithmetic 运算符
					if (!hasQuote && isSet && !isSet3) {
						// set 判断语法

						if (word == 2 || word == 4) {
							// 置换算术运算符
							Matcher m = ARITHMETIC_OPERATOR_TOP.matcher(si);
							// Separators 2 and 4 mark the operator slots in "set x = a + b", so an
							// operator there gets a single space on each side.
							if (m.find()) {
								appendSpace(sb);
								sb.append(m.group(1));
								appendSpace(sb);
								si.delete(0, m.group().length());
							}
						}
					}

					while (true) {
						// 逐个解析变量及数组引用
						si.delete(0, i);
						i = 0;
						// Repeatedly takes a variable or array reference from the front of si and
						// appends it in compact form, stopping when none remains.
						String piece = analysisArray(si, hasQuote);
						if (!piece.isEmpty()) {
							sb.append(piece);
						} else {
							break;
						}
					}
				}
			}
		}

		// For "set x = 1" the counter ends at 3, and for "set x = a + b" it ends at 5, so the
		// longer form is renamed "set2". A value starting with "(" becomes "set3" whatever its
		// length.
		String x = sb.toString().trim();
		if (isSet) {
			String set = "set ";
			if (isSet3) {
				set = "set3 ";
			} else if (word > 4) {
				set = "set2 ";
			}

			x = x.replaceFirst("^set\\s+", set);
		}
		return x;
	}

	private static String commandLineStart(String[] cmdLines, int[] index, float[] line) {
		StringBuilder sb = new StringBuilder();
		if (index[0] < cmdLines.length) {
			// Each physical line is trimmed before tokenising, so indentation never reaches the
			// output.
			sb.append(lexWordSplit(cmdLines[index[0]].trim()));
			float continuationLine = line[0];
			index[0]++;
			while (index[0] < cmdLines.length
					&& sb.length() > 0
					&& CONTINUATION_LINE == sb.charAt(sb.length() - 1)) {
				// Removes the continuation marker. lexWordSplit put a space before it, so the
				// joined lines stay separated by one space.
				sb.setLength(sb.length() - 1);
				sb.append(lexWordSplit(cmdLines[index[0]].trim()));

				continuationLine++;
				index[0]++;
			}
			// line[1] is recorded only when at least one continuation line was consumed.
			if (line[0] != continuationLine) {
				line[1] = continuationLine;
			}
			// The "\n\r" terminator is what the character loop in lexicalAnalyzer stops at.
			return format(sb.toString()) + "\n\r";
		}

		return "\n\r";
	}

	private static String commandLineEnd(StringBuilder sx, StringBuilder sb, float[] line) {
		String command = sb.toString().trim();
		if (!command.isEmpty()) {
			if (isInsertNano(command)) {
				// The nano marker is emitted ahead of the statement and numbered half a line below
				// it, so it does not share the number of the end before it.
				String nl = formatLineNumber(line[0] - 0.5f);
				sx.append(nl);
				sx.append(' ');
				sx.append("nano");
				sx.append('\n');
			}

			String ln = formatLineNumber(line[0]);
			sx.append(ln);
			sx.append(' ');
			sx.append(command);
			sx.append('\n');
		}

		// After a continued statement, numbering resumes from its last physical line.
		if (line[1] != 0) {
			line[0] = line[1];
		}
		line[1] = 0;

		sb.setLength(0);
		return command;
	}

	private static String formatLineNumber(float line) {
		// Rounds to one decimal before formatting. A result that is a single character gets a
		// leading "0".
		String ln = NanoUtil.formatFloatingPointValue(Float.toString(Math.round(line * 10.0f) / 10.0f));
		return ln.length() == 1 ? "0" + ln : ln;
	}

	private static boolean isInsertNano(final String command) {
		// Every non-empty statement counts, and an "end" resets the gap to 0, so the next
		// statement sees 1.
		nanoInstructionsGap++;
		if (IS_IF.matcher(command).matches()) {
			nanoStack.add(hasIf);
		} else if (IS_WHILE.matcher(command).find()) {
			nanoStack.add(hasWhile);
		} else if (!IS_END.matcher(command).matches()) {
			// A marker is emitted only for an "else" statement that comes right after an "end"
			// which closed a while or foreach block.
			return nanoParent == hasWhile && nanoInstructionsGap == 1 && IS_ELSE.matcher(command).matches();
		} else {
			List<Integer> nanoStack = NanoLex.nanoStack;
			if (!nanoStack.isEmpty()) {
				// An "end" with an empty stack keeps the previous nanoParent value.
				nanoParent = nanoStack.remove(nanoStack.size() - 1);
			}

			nanoInstructionsGap = 0;
		}

		return false;
	}

	/**
	 * 分解分析数组游标
	 *
	 * @param input    输入
	 * @param hasQuote 是否处于引号内
	 * @return 分析后的数据
	 */
	private static String analysisArray(StringBuilder input, boolean hasQuote) {
		StringBuilder result = new StringBuilder();
		// find() here only checks that input begins with something that looks like a reference.
		Matcher m = ANALYSIS_ARRAY.matcher(input);
		if (m.find()) {
			// Inside quotes, a reference is rewritten only when it starts with $. Plain words are
			// left to the character loop.
			if (hasQuote && getValue(m.group(2)).isEmpty()) {
				// 引号内且没有$符号
				return "";
			}

			// Copies the reference into result without the whitespace inside its brackets and
			// returns how many input characters it used.
			int resultLength = analysis$RegexMatch(result, input);

			// Matches again on the compacted copy to split out the name, brace and index.
			m = m.reset(result);
			if (!m.find()) {
				throw new IllegalStateException("mismatch! " + result);
			}

			String var = getValue(m.group(1));
			String bracket = getValue(m.group(3));
			String postfix = bracket.isEmpty() ? "" : "}";
			// 索引
			String index = getValue(m.group(5)).trim();
			if (!index.isEmpty()) {
				index = "[" + index + "]";
			}

			// Consumes the original text, including the whitespace that was dropped from result.
			input.delete(0, resultLength);

			return var + index + postfix;
		}

		return "";
	}

	static int analysis$RegexMatch(StringBuilder result, CharSequence input) {
		int length = input.length();
		result.setLength(0);
		boolean hasBracket = false;
		int brackets = 0;
		// Returns the length of the reference at the front of input. For "${a[ 1 ]}", all nine
		// characters are consumed and result becomes "${a[1]}".
		for (int i = 0; i < length; ) {
			char c = input.charAt(i++);
			// Stops before the first character outside CHARACTERS_AVAILABLE_FOR_INDEX.
			if (!CHARACTERS_AVAILABLE_FOR_INDEX.matcher(Character.toString(c)).find()) {
				return i - 1;
			}
			// 匹配 { [ ] }
			if ("[]{}".indexOf(c) >= 0) {
				if ("{[".indexOf(c) >= 0) {
					brackets++;
				} else {
					brackets--;
				}

				// A closing bracket that brings the depth back to zero is kept and ends the
				// reference. One that drives the depth negative is left unconsumed.
				hasBracket = brackets > 0;

				if (!hasBracket) {
					if (brackets == 0) {
						// 最后一个 } 通过
						result.append(c);
						return i;
					} else {
						// 异常
						return i - 1;
					}
				}
			} else if (" \t\n\r".indexOf(c) >= 0) {
				if (hasBracket) {
					// 括号内的空白直接跳过
					continue;
				} else {
					return i - 1;
				}
			} else {
				// Outside brackets, $, - and * are allowed only as the first character, so "a-b"
				// yields just "a".
				if (!hasBracket && i > 1 && "$-*".indexOf(c) >= 0) {
					// 不带 { 时，这些符号不在首位则结束
					return i - 1;
				}
			}
			result.append(c);
		}

		return length;
	}

	/**
	 * 开始语法劈分
	 */
	static List<String[]> lexSecondPhase(final String command) {
		List<String[]> list = new ArrayList<>();
		List<String> argv = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		StringBuilder si = new StringBuilder(command);
		// The trailing "\n\r" makes sure the last line is flushed and then ends the loop at '\r'.
		si.append("\n\r");
		int i = 0;
		boolean hasQuote = false;
		char quote = 0;
		while (i < si.length()) {
			char c = si.charAt(i++);

			if ('\r' == c) {
				break;
			}

			if ('\\' == c) {
				sb.append('\\');
				sb.append(si.charAt(i++));
			} else if ("\"'`/".indexOf(c) >= 0) {
				if (!hasQuote) {
					sb.append(c);

					quote = c;
					hasQuote = true;
				} else if (quote == c) {
					sb.append(c);
					// The sentinel guarantees that a character follows a closing quote, so this
					// lookahead stays in range.
					if (']' == si.charAt(i)) {
						// 引号后紧跟的 ] 一并收入
						sb.append(si.charAt(i++));
					}

					argv.add(sb.toString().trim());

					sb.setLength(0);
					hasQuote = false;
				} else {
					sb.append(c);
				}
			} else if (!hasQuote && " \t\r\n".indexOf(c) >= 0) {
				argv.add(sb.toString().trim());
				sb.setLength(0);

				if ('\n' == c) {
					// Skips indentation on the next line, then drops everything already read so
					// the line's words can be stored.
					while (" \t".indexOf(si.charAt(i)) >= 0) {
						i++;
					}

					si.delete(0, i);
					i = 0;
					// Each output line becomes one array. For "05 set x '=' 1" the array is ["05",
					// "set", "x", "'='", "1"].
					list.add(lexSplitX(argv.toArray(new String[0])));
					argv.clear();
				}
			} else {
				sb.append(c);
			}
		}
		if (argv.size() > 0) {
			list.add(lexSplitX(argv.toArray(new String[0])));
		}

		// Drops arrays with fewer than two words, such as a line that holds only its number. The
		// loop runs backwards so removals do not shift the indexes still to be visited.
		for (int ix = list.size() - 1; ix >= 0; ix--) {
			String[] words = list.get(ix);
			if (words.length < 2) {
				list.remove(ix);
			}
		}
		return list;
	}

	private static String format(String source) {
		// The patterns are tried in a fixed order and the first match wins. "if (x) then" becomes
		// "if ( x ) then", and "set x = 1" becomes "set x '=' 1".
		Matcher m = IF.matcher(source);
		if (m.find()) {
			String g1 = getValue(m.group(1));
			if (!g1.isEmpty()) {
				g1 = g1 + " ";
			}
			return String.format("%sif ( %s ) %s", g1, m.group(2), m.group(3));
		} else {
			m = WHILE.matcher(source);
			if (m.find()) {
				return String.format("while ( %s )", m.group(1));
			} else {
				m = FOREACH.matcher(source);
				if (m.find()) {
					return String.format("foreach %s ( %s )", m.group(1), m.group(2));
				} else {
					m = POP.matcher(source);
					if (m.find()) {
						return String.format("pop %s '=' %s %s", getArray(m, 1), m.group(3), getValue(m.group(4)));
					} else {
						m = SET1.matcher(source);
						if (m.find()) {
							return String.format("set %s '%s' %s", getArray(m, 1), m.group(3), m.group(4));
						} else {
							m = SET2.matcher(source);
							if (m.find()) {
								return String.format("set2 %s '=' %s '%s' %s", getArray(m, 1), m.group(3), m.group(4), m.group(5));
							} else {
								m = SET3.matcher(source);
								if (m.find()) {
									return String.format("%s %s '%s' ( %s )", m.group(1), m.group(2), m.group(3), getValue(m.group(4)));
								} else {
									m = PUSH2.matcher(source);
									if (m.find()) {
										return String.format("push2 %s '%s' %s", m.group(1), m.group(2), m.group(3));
									} else {
										m = SPLIT.matcher(source);
										if (m.find()) {
											String g3 = getValue(m.group(3));
											return String.format("split %s '=' %s %s", m.group(1), m.group(2) ,g3);
										} else {
											m = REPLACE.matcher(source);
											if (m.find()) {
												return String.format("replace %s '=' %s %s %s", getArray(m, 1), m.group(3), m.group(4), getValue(m.group(5)));
											} else {
												m = EXPORT.matcher(source);
												if (m.find()) {
													return String.format("export %s '=' %s", m.group(1), m.group(2));
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return source;
	}

	private static String getArray(Matcher m, int g1) {
		// Reads the index from the group after the name. An empty index adds nothing, so "x" stays
		// "x" and "a" with index " 1 " becomes "a[1]".
		String index = getValue(m.group(g1 + 1)).trim();
		if (!index.isEmpty()) {
			index = "[" + index + "]";
		}
		return m.group(g1) + index;
	}

	private static String getValue(String value) {
		return value != null ? value : "";
	}

	private static String[] lexSplitX(String[] arr) {
		List<String> list = new ArrayList<>();
		for (String item : arr) {
			String x = lexTrimX(item);
			if (!x.isEmpty()) {
				list.add(x);
			}
		}

		return list.toArray(new String[0]);
	}

	private static String lexTrimX(String text) {
		// 同时去掉全角空格
		String regex = "^[\\s\u3000]+|[\\s\u3000]+$";
		// Also removes ideographic spaces (U+3000), which \s alone does not match.
		return text.replaceAll(regex, "");
	}

	/**
	 * 追加添加空格
	 *
	 * @param sb 上下文
	 */
	private static void appendSpace(StringBuilder sb) {
		// Never adds two spaces in a row or a leading space. The word counter goes up only when a
		// space is actually added.
		if (sb.length() > 0 && ' ' != sb.charAt(sb.length() - 1)) {
			sb.append(' ');
			word++;
		}
	}

	static void debugException(String message, CharSequence details) {
		// Each line of details becomes one array element, and the call always ends by throwing a
		// RuntimeException.
		debugException(message, details.toString().split("\n"));
	}

	static void debugException(String message, String[] array) {
		String text = Arrays.toString(array);
		throw new RuntimeException(message + ": " + text);
	}

	static void debugException(String message, List<String[]> list) {
		StringBuilder sb = new StringBuilder();
		for (String[] item : list) {
			sb.append(Arrays.toString(item));
			sb.append('\n');
		}
		// Removes the final newline before building the exception message.
		sb.setLength(sb.length() - 1);
		throw new RuntimeException(message + ": " + sb);
	}
}
