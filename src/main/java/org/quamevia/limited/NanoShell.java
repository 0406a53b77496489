/*
 * Runs a small line-oriented command language on a background thread and posts the output and logs
 * back to the MainActivity context. nanoShell starts a thread that calls executor. First,
 * initialize calls parse, which checks every line against the pattern lists in PARSES and fills
 * the jump, continueJumps and endJumps tables for if, else, while, foreach, break and continue.
 * Then each line is run in turn: initializeStep redirects the standard streams and expands the
 * arguments through initiator, and the command name picks a handler. Script names such as .awk
 * files go to the Plus interpreter. Other script files run in a child NanoShell on the same
 * thread. ENVIRON, LOCALS and buffers are static and shared by every shell instance, while LOCAL
 * holds the current script's variables.
 */
package org.quamevia.limited;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quamevia.exception.IllegalParseException;
import org.quamevia.exception.IllegalStackStatus;
import org.quamevia.exception.RuntimeExceptionAWK;
import org.quamevia.exception.UndefinedCommand;
import org.quamevia.tool.ToolKit;

import plus.Plus;
import plus.util.Compare;
import plus.util.Escape;
import plus.util.NumHelper;
import plus.variable.Frame;

/**
 * A minimal shell.
 */
class NanoShell
{
    /**
     * Command name that parse and executor accept as a no-op line; commandLine shows it with a
     * star in front.
     */
    static final String NANO = "nano";
    private static final String ARRAY = "array";
    private static final String BREAK = "break";
    private static final String CONTINUE = "continue";
    private static final String COPY = "copy";
    private static final String ECHO = "echo";
    private static final String ELSE = "else";
    private static final String END = "end";
    private static final String EXIT = "exit";
    private static final String EXPORT = "export";
    private static final String FLUSH = "flush";
    private static final String FOREACH = "foreach";
    private static final String IF = "if";
    private static final String LOAD_HTML = "loadHTML";
    private static final String MESSAGE_LEVEL = "messageLevel";
    private static final String POP = "pop";
    private static final String PRINTENV = "printenv";
    private static final String PUSH = "push";
    private static final String PUSH2 = "push2";
    private static final String READ = "read";
    private static final String REMOVE = "remove";
    private static final String REPLACE = "replace";
    private static final String SET = "set";
    private static final String SET2 = "set2";
    private static final String SET3 = "set3";
    private static final String SLEEP = "sleep";
    private static final String SPLIT = "split";
    private static final String STATUS = "status";
    private static final String STDOUT = "stdout";
    private static final String STDERR = "stderr";
    private static final String THEN = "then";
    private static final String WAIT = "wait";
    private static final String WHILE = "while";

    /**
     * Marker kept in ENVIRON under "NULL" and returned by pop when the list is empty.
     */
    private static final String NULL = "\0";

    /**
     * Takes the place of an escaped dollar while initiator expands variable references, so VAR_REF
     * does not match it; it is turned back into "$" afterwards.
     */
    private static final String BOM_$_ESCAPE = "\uFFFE";

    /**
     * Escape sequence to use instead of escapes within awk script.
     */
    static final String BOM_AWK_ESCAPE = "\uFFFD";

    /**
     * Key by which a child shell reports through LOCAL that it flushed, so the caller's executor
     * flushes too when it finishes.
     */
    private static final String HAS_FLUSH = ".hasFlush";

    /**
     * Size limit in bytes for the nano, console and log buffers: a print that finds a buffer over
     * this limit resets it first, so only recent output is kept.
     */
    private static final int NANO_MAX = 16 * 1024;

    /**
     * Message levels. A message is printed when its level is at or below messageLevel. nano shares
     * the value 3 with information, so parse output appears at information level and above.
     */
    private static final int nano = 3, information = 3, warning = 2, error = 1, verbose = 4, silence = 0;
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /**
     * Low bit of flags[ic]: for a loop head it means the loop is active or the last condition was
     * true.
     */
    private static final int FLAGS_ACTIVE = 1;
    private static final int MAP_INITIAL_CAPACITY = 97;
    private static final double DEFAULT_TIMER_VALUE = 5.0;
    private static final int NANO_LOG_MAX = 16 * 1024;
    /**
     * Number of trailing log lines that flush copies into context.nanoLog.
     */
    private static final int COMMAND_LOG_TAIL_NUMBER = 30;
    /**
     * Layout of each lexed line: argv[0] is the sequence label, argv[1] the command, and
     * parameters start at argv[2], so parameter n is argv[n + 1].
     */
    private static final int POSITION_SEQUENCE = 0;
    private static final int POSITION_COMMAND = 1;
    private static final int POSITION_PARAMETER = 2;

    /**
     * Words that initiator replaces with values, such as "true" to 1 and "warning" to 2; "null"
     * becomes the empty string.
     */
    private static final Map<String, Object> CONSTANTS = new HashMap<>();
    /**
     * Holds two kinds of entries: a command name maps to Integer bits (1 marks a control
     * statement, 2 asks initiator to rebuild argv from expanded words), and "cmd.n" maps to the
     * Pattern array for n parameters, with n = -1 for any count.
     */
    private static final Map<String, Object> PARSES = new HashMap<>(MAP_INITIAL_CAPACITY);

    /**
     * Variables shared by every shell in a run and cleared at each nanoShell call. getValue
     * prefers them over LOCAL, and the TreeMap keeps printenv output sorted by name.
     */
    private static final Map<String, Object> ENVIRON = new TreeMap<>();
    /**
     * LOCALS Stack
     */
    private static final List<Map<String, Object>> LOCALS = new ArrayList<>();

    /**
     * Shared by all shells, so a child script's logs and captured output go to the same buffers as
     * its caller's.
     */
    private static final MessageBuffer buffers = new MessageBuffer();

    private static final Pattern IS_STDOUT = Pattern.compile("stdout|stderr");
    private static final Pattern IS_AMP_STDOUT = Pattern.compile("&stdout|&stderr");

    /**
     * Count of AWK_PREFIX entries before "-e": shiftAWK copies two of them for a script file and
     * three for an inline expression.
     */
    private static final int PREFIX_AWK_COMMAND = 2;

    /**
     * pop treats the container as a queue when its id contains "que" in any letter case, and as a
     * stack otherwise.
     */
    private static final Pattern QUEUE_IDENTIFIER = Pattern.compile("que", Pattern.CASE_INSENSITIVE);
    private static final Pattern ECHO_OPTIONS = Pattern.compile("-[nl]+");
    /**
     * Words that start with a backquote or contain a slash skip NanoUtil.findPath in initiator and
     * go through expansionPath instead.
     */
    private static final Pattern FIND_PATH = Pattern.compile("^([`])|(.*[/])");
    private static final Pattern EXPANSION_PATH = Pattern.compile("^((?:[$]HOME|~|[*])/)");

    /**
     * Prefix that marks a variable reference for getRefValue, as in "&name"; it is also allowed as
     * an arithmetic operator character.
     */
    private static final char VARIABLE_EXPANSION = '&';

    /**
     * Block kind names indexed by STACK_ID, used only when popCheck reports leftover entries.
     */
    private static final String[] STACK_NAME = {"?", "for", "if", "while"};
    /**
     * Index layout of the parse stack entries: [kind, line]. PARENT entries add a third slot,
     * STACK_TOP, holding the STACK size when the block opened.
     */
    private static final int STACK_ID = 0;
    private static final int STACK_IC = 1;
    private static final int STACK_TOP = 2;
    private static final int STACK_WHILE = 2;
    private static final int STACK_IF = 1;
    private static final int STACK_ANY = 0;

    /**
     * Special character for formatting command display.
     */
    private static final char COMMAND_LINE_SEPARATOR = '…';
    /**
     * Number of 500 ms polls in waitingForWeb, so loadHTML waits at most about six seconds.
     */
    private static final int WAITING_FOR_WEB = 12;

    private static final Pattern ANY = Pattern.compile(".+");
    /**
     * MANY (and its alias OPTIONAL) is a pattern of the separator character.
     * parseSyntaxCheckerImpl compares it by identity, so it stops checking the remaining
     * parameters rather than matching them.
     */
    private static final Pattern MANY = Pattern.compile(COMMAND_LINE_SEPARATOR + "");
    private static final Pattern OPTIONAL = MANY;
    /**
     * Also compared by identity: instead of matching a parameter, it requires the line's last
     * argument to be ")".
     */
    private static final Pattern PARENTHESES = Pattern.compile("(" + COMMAND_LINE_SEPARATOR + ")");
    private static final Pattern BYTE = Pattern.compile("[-+]?\\d{1,3}");
    /**
     * Accepts forms such as "3", "3.", ".5", "-2.5" and "1e-3".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+[.]?\\d*|\\d+[.]|[.]\\d+)(?:[eE][-+]?\\d+)?");
    private static final Pattern TRUE_ = Pattern.compile("true");
    private static final Pattern FALSE_ = Pattern.compile("false");
    private static final Pattern BOOLEAN = Pattern.compile(joinRegex(TRUE_, FALSE_));
    private static final Pattern STRONG_STRING = Pattern.compile("'(.*?)'");
    private static final Pattern WEAK_STRING = Pattern.compile("\"(.*?)\"");
    private static final Pattern REGEX = Pattern.compile("/(.+?)/");
    private static final Pattern AWK_COMMAND = Pattern.compile("`(.+?)`");
    private static final Pattern SCRIPT = Pattern.compile("[\"']?(.+[.](awk|.*sh.*?))([\"']?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern VAR = Pattern.compile("\\w+");
    /**
     * Optional "[index]" suffix; the index may hold variable references, ranges like "2-4", or
     * "*".
     */
    private static final Pattern ARRAY_INDEX = Pattern.compile("(?:\\[([-*$#{}\\w\\[\\]]+)[]])?");
    private static final Pattern ARRAY_ = Pattern.compile("(\\w+)" + ARRAY_INDEX);
    /**
     * Groups: 1 is "#" for a length request, 2 the name, 3 the optional index. It matches "$x",
     * "${x}", "$#x" and "$x[2]".
     */
    private static final Pattern VAR_REF = Pattern.compile("[$][{]?(#)?(\\w+)" + ARRAY_INDEX + "[}]?");
    /**
     * A quoted operator such as '+=', '<<', '&=' or a plain '='; group 1 holds the operator
     * without quotes.
     */
    private static final Pattern ARITHMETIC_OPERATOR = Pattern.compile("'((?:[-+*/%" + VARIABLE_EXPANSION + "|^]|<<|>>)=?|=)'");
    /**
     * A condition must be true, false, a number or a backquoted awk expression.
     */
    private static final Pattern LOGICAL_OPERATOR = Pattern.compile(joinRegex(BOOLEAN, NUMBER, AWK_COMMAND));
    private static final Pattern MESSAGE_LEVEL_ = Pattern.compile("silence|error|warning|information|verbose|" + BYTE);
    private static final Pattern SHELL_COMMAND = Pattern.compile(".+[.](awk|.*sh.*?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern URL = Pattern.compile("^(?:http[s]?|file)://.*");
    /**
     * Matches '=', '+=' and '-='. pushAgent starts from an empty list unless the operator contains
     * '+'.
     */
    private static final Pattern ASSIGN = Pattern.compile("'([-+]?=)'");
    private static final Pattern EQUAL = Pattern.compile("'(=)'");
    private static final Pattern IF_ = Pattern.compile(IF);
    private static final Pattern LEFT_PAREN = Pattern.compile("[(]");
    private static final Pattern RIGHT_PAREN = Pattern.compile("[)]");
    /**
     * Each array lists the patterns for parameter 1, 2 and so on. For example, set1Patterns checks
     * "set name '+=' value".
     */
    private static final Pattern[] anyPatterns = {ANY};
    private static final Pattern[] manyPatterns = {OPTIONAL};
    private static final Pattern[] nilPatterns = {};
    private static final Pattern[] optionalPatterns = manyPatterns;
    private static final Pattern[] arrayPatterns = {VAR, ANY};
    private static final Pattern[] copyPatterns = {ANY, ANY};
    /**
     * Pattern list for "else if ( cond ) action": the "if" word, the parenthesised condition and
     * an optional action.
     */
    private static final Pattern[] elsePatterns = {IF_, LEFT_PAREN, LOGICAL_OPERATOR, RIGHT_PAREN, OPTIONAL};
    /**
     * "foreach var ( items... )": items are not checked one by one; only the closing parenthesis
     * is required.
     */
    private static final Pattern[] foreachPatterns = {VAR, LEFT_PAREN, PARENTHESES, RIGHT_PAREN};
    private static final Pattern[] ifPatterns = {LEFT_PAREN, LOGICAL_OPERATOR, RIGHT_PAREN, OPTIONAL};
    private static final Pattern[] messageLevelPatterns = {MESSAGE_LEVEL_};
    /**
     * "pop target = container [id]".
     */
    private static final Pattern[] popPatterns = {ARRAY_, EQUAL, VAR, OPTIONAL};
    private static final Pattern[] push2Patterns = {VAR, ASSIGN, ANY};
    private static final Pattern[] readPatterns = {VAR, ANY, OPTIONAL};
    /**
     * "replace var = source /regex/ replacement".
     */
    private static final Pattern[] replacePatterns = {ARRAY_, EQUAL, ANY, REGEX, OPTIONAL};
    private static final Pattern[] set1Patterns = {ARRAY_, ARITHMETIC_OPERATOR, ANY};
    /**
     * "set2 name = a 'op' b".
     */
    private static final Pattern[] set2Patterns = {ARRAY_, EQUAL, ANY, ARITHMETIC_OPERATOR, ANY};
    /**
     * "set3 name = ( items... )", also used for push.
     */
    private static final Pattern[] set3Patterns = {VAR, ASSIGN, LEFT_PAREN, PARENTHESES, RIGHT_PAREN};
    private static final Pattern[] sleepPatterns = {NUMBER};
    private static final Pattern[] splitPatterns = {VAR, EQUAL, ANY, OPTIONAL};
    private static final Pattern[] whilePatterns = {LEFT_PAREN, LOGICAL_OPERATOR, RIGHT_PAREN};

    /**
     * Marker passed as the default to getValue so it returns the raw argument without eval, or RAW
     * itself when the argument is absent.
     */
    private static final Tag RAW = Tag.RAW;

    static
    {
        CONSTANTS.put("null", "");
        CONSTANTS.put("true", TRUE);
        CONSTANTS.put("false", FALSE);
        CONSTANTS.put("infinite", Integer.MAX_VALUE);
        CONSTANTS.put("-infinite", Integer.MIN_VALUE);
        CONSTANTS.put("silence", silence);
        CONSTANTS.put("error", error);
        CONSTANTS.put("warning", warning);
        CONSTANTS.put("information", information);
        CONSTANTS.put("verbose", verbose);

        // Bit 1 marks control statements (else, end, if, while, foreach), which
        // overrideCommandMaker rejects as inline actions. Bit 2 (foreach, push, set3) makes
        // initiator rebuild argv from the expanded words, so arrays spread into separate items.
        PARSES.put(ARRAY, 0);
        PARSES.put(BREAK, 0);
        PARSES.put(CONTINUE, 0);
        PARSES.put(COPY, 0);
        PARSES.put(ECHO, 0);
        PARSES.put(ELSE, 1);
        PARSES.put(END, 1);
        PARSES.put(EXIT, 0);
        PARSES.put(EXPORT, 0);
        PARSES.put(FLUSH, 0);
        PARSES.put(FOREACH, 3);
        PARSES.put(IF, 1);
        PARSES.put(LOAD_HTML, 0);
        PARSES.put(MESSAGE_LEVEL, 0);
        PARSES.put(NANO, 0);
        PARSES.put(POP, 0);
        PARSES.put(PRINTENV, 0);
        PARSES.put(PUSH, 2);
        PARSES.put(PUSH2, 0);
        PARSES.put(READ, 0);
        PARSES.put(REMOVE, 0);
        PARSES.put(REPLACE, 0);
        PARSES.put(SET, 0);
        PARSES.put(SET2, 0);
        PARSES.put(SET3, 2);
        PARSES.put(SLEEP, 0);
        PARSES.put(SPLIT, 0);
        PARSES.put(WAIT, 0);
        PARSES.put(WHILE, 1);

        // "cmd.n" entries: parseSyntaxChecker looks up the exact parameter count first and falls
        // back to "cmd.-1".
        PARSES.put(ARRAY + ".2", arrayPatterns);
        PARSES.put(BREAK + ".0", nilPatterns);
        PARSES.put(CONTINUE + ".0", nilPatterns);
        PARSES.put(COPY + ".2", copyPatterns);
        PARSES.put(ECHO + ".-1", optionalPatterns);
        PARSES.put(ELSE + ".-1", elsePatterns);
        PARSES.put(ELSE + ".0", nilPatterns);
        PARSES.put(END + ".0", nilPatterns);
        PARSES.put(EXIT + ".-1", optionalPatterns);
        PARSES.put(EXPORT + ".3", push2Patterns);
        PARSES.put(FLUSH + ".0", nilPatterns);
        PARSES.put(FOREACH + ".-1", foreachPatterns);
        PARSES.put(IF + ".-1", ifPatterns);
        PARSES.put(LOAD_HTML + ".1", anyPatterns);
        PARSES.put(MESSAGE_LEVEL + ".1", messageLevelPatterns);
        PARSES.put(NANO + ".0", nilPatterns);
        PARSES.put(POP + ".-1", popPatterns);
        PARSES.put(PRINTENV + ".-1", optionalPatterns);
        PARSES.put(PUSH + ".-1", set3Patterns);
        PARSES.put(PUSH2 + ".3", push2Patterns);
        PARSES.put(READ + ".-1", readPatterns);
        PARSES.put(REMOVE + ".-1", optionalPatterns);
        PARSES.put(REPLACE + ".-1", replacePatterns);
        PARSES.put(SET + ".3", set1Patterns);
        PARSES.put(SET2 + ".5", set2Patterns);
        PARSES.put(SET3 + ".-1", set3Patterns);
        PARSES.put(SLEEP + ".0", nilPatterns);
        PARSES.put(SLEEP + ".1", sleepPatterns);
        PARSES.put(SPLIT + ".-1", splitPatterns);
        PARSES.put(WAIT + ".0", nilPatterns);
        PARSES.put(WHILE + ".3", whilePatterns);
    }

    /**
     * Global map shared with the Plus interpreter; evalCommand reads an inline expression's exit
     * value from it.
     */
    private final Map<Object, Object> GLOBALS = Frame.GLOBALS;
    private final String ARGUMENT_VECTOR = "argv";
    private final String FS = "FS";

    private final MainActivity context;
    private final boolean isRootShell;
    /**
     * Variables of the running script. evalCommand swaps in a copy while a child script runs and
     * restores the caller's map afterwards.
     */
    private Map<String, Object> LOCAL;
    private String[] argv;
    /**
     * Display indent per line, computed by parse and shown in the log.
     */
    private String[] indent;
    private List<String[]> args;
    private String[] AWK_PREFIX;
    /**
     * Line count; exit returns it so the executor loop ends.
     */
    private int endOfLine;
    private int messageLevel;
    private boolean hasFlush;
    private boolean hasLoadHTML;
    /**
     * Set when loadHTML passes inline data; it stops executor from posting the result at the end.
     */
    private boolean isAlreadyLoaded;
    /**
     * Set by an inline if: the next initializeStep keeps the argv built by overrideCommandMaker
     * instead of reloading the line.
     */
    private boolean isReprocessingMode;

    private int[] flags;
    private int[] indexes;
    /**
     * Per-line tables filled by parse, sized one past the last line. jump is the next line,
     * continueJumps is the loop head for break and continue, and endJumps is the line after a
     * loop's end.
     */
    private int[] jump;
    private int[] continueJumps;
    private int[] endJumps;

    /**
     * Index of the line being run; the handlers use it to read and write the per-line tables.
     */
    private int ic;
    private int argumentLength;
    private int parameterLength;
    private boolean isReadyToLog;

    private Thread nanoThread;
    private String pc;
    private String cmd;
    private Throwable exception;
    /**
     * Polled by waitingForWeb; loadHTML clears it before requesting a page, and the wait ends when
     * it becomes true.
     */
    static boolean isWebProcessingCompleted;

    /**
     * A null map gives the shell a fresh one. Only a root shell clears the shared stacks and posts
     * its results to the context.
     */
    NanoShell(MainActivity ctx, Map<String, Object> local, boolean root)
    {
        context = ctx;
        isRootShell = root;
        LOCAL = (local != null) ? local : new HashMap<String, Object>(61);
    }

    NanoShell(final MainActivity ctx)
    {
        this(ctx, null, true);
    }

    /**
     * Request a halt to an already running thread.
     */
    void cancellationRequest()
    {
        Thread thread = nanoThread;
        if (thread != null)
        {
            thread.interrupt();
        }
    }

    /**
     * Runs the given commands in a new thread.
     *
     * @param args lexed command lines
     */
    void nanoShell(final List<String[]> args)
    {
        // A run already in progress is asked to stop and waited for, so that it never runs on
        // this shell's fields beside the new one.
        Thread running = nanoThread;
        cancellationRequest();
        if (running != null)
        {
            try
            {
                running.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        // shiftAWK builds the Plus arguments from this: "-lib" and the home path, then either a
        // script path or "-e" with an expression.
        AWK_PREFIX = new String[]{"-lib", context.HOME_PATH.getPath(), "-e"};

        // Exported variables are cleared at each run, so nothing carries over from a previous
        // nanoShell call.
        Map<String, Object> map = ENVIRON;
        map.clear();
        map.put("BASE", context.BASE_PATH);
        map.put("HOME", context.HOME_PATH);
        map.put("NULL", NULL);
        map.put("FS", " ");

        nanoThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Initialize the log buffer
                buffers.console_.reset();
                buffers.nano_.reset();
                buffers.log_.reset();
                // Console header written first, so the echo output of each run starts under it.
                buffers.console.println("<Console> - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
                executor(args);
            }
        });

        nanoThread.start();
    }

    private void initialize(final List<String[]> args)
    {
        // Only the root shell clears the stacks and the stderr collected over the run. A
        // sub-script shell keeps the variables copied from its caller.
        if (isRootShell)
        {
            LOCALS.clear();
            LOCAL.clear();
            buffers.accumulateErr.reset();
        }
        LOCAL.put(STATUS, 0);
        LOCAL.put(STDOUT, "");
        LOCAL.put(STDERR, "");
        exception = null;
        hasFlush = false;
        hasLoadHTML = false;
        isAlreadyLoaded = false;
        this.endOfLine = args.size();
        this.args = args;
        // A child reads the caller's level from the MESSAGE_LEVEL entry that evalCommand copies
        // into its LOCAL; a fresh root shell starts at verbose.
        messageLevel = (Integer) getValue(LOCAL, verbose, MESSAGE_LEVEL);
        isReadyToLog = true;
        // parse runs before any line executes and throws on a syntax or block error, so a faulty
        // script runs nothing.
        parse();
    }

    private void initializeStep()
    {
        // Override standard input
        String str = (String) getValue(LOCAL, "", STDOUT);
        // The previous command's captured stdout becomes standard input, so a command can read
        // what the last one printed; the bytes use the platform default charset.
        System.setIn(new ByteArrayInputStream(str.getBytes()));

        // Redirect standard output and standard error
        MessageBuffer buffer = buffers;
        // Each step gets new PrintStreams over the shared buffers, and the reset leaves only the
        // current command's output in them.
        System.setOut(new PrintStream(buffer.stdout_));
        System.setErr(new PrintStream(buffer.stderr_));
        buffer.stdout_.reset();
        buffer.stderr_.reset();

        if (!isReprocessingMode)
        {
            // A clone, because initiator overwrites argv entries with expanded values and args
            // must stay unexpanded for later passes of a loop.
            argv = args.get(ic).clone();
        }
        isReprocessingMode = false;
        argumentLength = argv.length;
        parameterLength = argumentLength - POSITION_PARAMETER;
        pc = argv[0];
        cmd = argv[1];
        // Expands quotes, constants, variables and paths in place, and may change argumentLength
        // when bit 2 rebuilds the line.
        initiator();
        information(pc + " " + indent[ic] + commandLine(COMMAND_LINE_SEPARATOR));
    }

    private void executor(final List<String[]> args)
    {
        try
        {
            initialize(args);
            ic = 0;
            while (ic < endOfLine)
            {
                Thread thread = nanoThread;
                if ((thread != null) && thread.isInterrupted())
                {
                    break;
                }
                initializeStep();

                // Commands such as "run.sh" or "x.awk" are matched before the PARSES lookup, so
                // script files need no PARSES entry.
                if (SHELL_COMMAND.matcher(cmd).matches())
                {
                    evalCommand(cmd);
                    // Thread.interrupted also clears the flag; a child shell leaves it set for its
                    // caller's check.
                    if ((exception != null) || (isRootShell ? Thread.interrupted() : Thread.currentThread().isInterrupted()))
                    {
                        break;
                    }
                    // For an ordinary line jump[ic] is ic + 1; for an end line it points back to
                    // its loop head.
                    ic = jump[ic];
                    continue;
                }

                if (!PARSES.containsKey(cmd))
                {
                    throw new UndefinedCommand(pc, commandLine(COMMAND_LINE_SEPARATOR));
                }
                // jump of an end line goes back to the loop head for while and foreach, or to the
                // next line for an if block.
                if (END.equals(cmd) || NANO.equals(cmd))
                {
                    ic = jump[ic];
                    continue;
                }
                else if (FOREACH.equals(cmd))
                {
                    ic = foreach();
                    continue;
                }
                else if (WHILE.equals(cmd))
                {
                    ic = while_();
                    continue;
                }
                else if (BREAK.equals(cmd))
                {
                    ic = break_();
                    continue;
                }
                else if (CONTINUE.equals(cmd))
                {
                    ic = continue_();
                    continue;
                }
                else if (IF.equals(cmd))
                {
                    ic = if_();
                    continue;
                }
                else if (ELSE.equals(cmd))
                {
                    // After shifting, the layout matches an if line: argv[1] is "if", argv[3] the
                    // condition, argv[5] the action. For example, [n, else, if, (, c, ), then]
                    // becomes [else, if, (, c, ), then].
                    if (parameterLength > 0)    // else if文の場合
                    {
                        shiftArgs(1);
                        ic = if_();
                        continue;
                    }
                    // A plain else is reached only through jump from a false if, because the line
                    // before it jumps past the end; stepping forward enters the else body.
                    ic++;
                    continue;
                }
                else if (EXIT.equals(cmd))
                {
                    // Returns endOfLine, which ends only this shell's loop; a caller of a child
                    // script goes on.
                    ic = exit();
                    continue;
                }

                if (ARRAY.equals(cmd))
                {
                    array();
                }
                else if (ECHO.equals(cmd))
                {
                    echo();
                }
                else if (COPY.equals(cmd))
                {
                    copy();
                }
                else if (LOAD_HTML.equals(cmd))
                {
                    loadHTML();
                }
                else if (POP.equals(cmd))
                {
                    pop();
                }
                else if (PUSH.equals(cmd))
                {
                    push();
                }
                else if (PUSH2.equals(cmd))
                {
                    push2();
                }
                else if (REPLACE.equals(cmd))
                {
                    replace();
                }
                else if (SET.equals(cmd))
                {
                    set();
                }
                else if (SET2.equals(cmd))
                {
                    set2();
                }
                else if (SET3.equals(cmd))
                {
                    set3();
                }
                else if (SPLIT.equals(cmd))
                {
                    split();
                }
                else if (READ.equals(cmd))
                {
                    read();
                }
                else if (REMOVE.equals(cmd))
                {
                    remove();
                }
                else if (EXPORT.equals(cmd))
                {
                    export();
                }
                else if (PRINTENV.equals(cmd))
                {
                    printenv();
                }
                else if (WAIT.equals(cmd))
                {
                    wait_();
                }
                else if (FLUSH.equals(cmd))
                {
                    hasFlush = true;
                    flush();
                }
                else if (SLEEP.equals(cmd))
                {
                    sleep(getValue(DEFAULT_TIMER_VALUE));
                }
                else if (MESSAGE_LEVEL.equals(cmd))
                {
                    messageLevel();
                }
                else
                {
                    throw new UndefinedCommand(pc, commandLine(COMMAND_LINE_SEPARATOR));
                }
                // Ordinary commands fall through to here, so a handler never changes ic itself.
                ic = jump[ic];
            }
            // STDERR holds everything written to stderr over the run, not just the last command's
            // output.
            LOCAL.put(STDERR, getByteArray(buffers.accumulateErr));
            information("_ done " + getValue(LOCAL, 0, STATUS));
            // A flush anywhere in the run, including in a child, triggers one final flush. A root
            // shell then waits half a second and clears nanoLog, while a child passes the flag up
            // through LOCAL.
            if (hasFlush)
            {
                flush();
                if (isRootShell)
                {
                    sleep(0.5);
                    context.nanoLog = "";
                }
                LOCAL.put(HAS_FLUSH, hasFlush);
            }
        }
        catch (Throwable e)
        {
            try
            {
                // Records the first non-interrupt failure in exception and requests cancellation
                // of the thread.
                printException(e);
                // An interrupt that ends a child shell is handed on to its caller.
                if (!isRootShell && e instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
            }
            finally
            {
                // The root shell posts the result even after a failure, together with the
                // recorded exception. A child's result comes back through LOCAL.
                if (isRootShell && !isAlreadyLoaded)
                {
                    String str = (String) getValue(LOCAL, "", STDOUT);
                    String cnt = (String) getValue(LOCAL, "", STDERR);
                    context.execPost(str, cnt, exception);
                }
                nanoThread = null;
            }
            return;
        }

        // Normal completion posts the final stdout, the accumulated stderr and any recorded
        // exception, unless loadHTML already handed inline data to the context.
        if (isRootShell && !isAlreadyLoaded)
        {
            String str = (String) getValue(LOCAL, "", STDOUT);
            String cnt = (String) getValue(LOCAL, "", STDERR);
            context.execPost(str, cnt, exception);
        }
        nanoThread = null;
    }

    private void messageLevel()
    {
        // initiator has already turned a level name into its number through CONSTANTS, so
        // "warning" arrives here as "2"; the value is also stored so child scripts inherit it.
        messageLevel = atoi(getValue("", 1));
        LOCAL.put(MESSAGE_LEVEL, messageLevel);
    }

    /**
     * continueJumps[ic] is the loop head line, so clearing its active bit makes the next foreach
     * start fresh; the result is the line after the loop's end.
     */
    private int break_()
    {
        flags[continueJumps[ic]] = FALSE;
        return endJumps[ic];
    }

    /**
     * Returns to the loop head, which re-tests its condition or takes the next foreach item.
     */
    private int continue_()
    {
        return continueJumps[ic];
    }

    private int if_()
    {
        // Parameter 2 (argv[3]) is the condition and parameter 4 (argv[5]) the word after ")",
        // both read raw because eval does the expansion here.
        Object exp = getValue(RAW, 2);
        String cmd = getValue(RAW, 4).toString();
        Object cond = eval(exp.toString());
        boolean boo = Compare.boolValue(cond);
        if (THEN.equals(cmd))
        {
            // For a block if, a false condition jumps to the matching else or to the line after
            // end, as wired by parse.
            return boo ? ic + 1 : jump[ic];
        }
        else
        {
            if (boo)
            {
                if (BREAK.equals(cmd))
                {
                    return break_();
                }
                else if (CONTINUE.equals(cmd))
                {
                    return continue_();
                }
                else
                {
                    // For an inline action such as "if ( c ) echo hi", argv becomes "echo hi" and
                    // the same line runs again; its jump then moves on to the next line.
                    overrideCommandMaker();
                    isReprocessingMode = true;
                    return ic;
                }
            }
            else
            {
                return jump[ic];
            }
        }
    }

    private int while_()
    {
        Object expr = getValue(RAW, 2);
        Object x;
        // Only a whole backquoted expression is evaluated; any other condition is turned into a
        // number or string and tested for truth.
        Matcher m = AWK_COMMAND.matcher(expr.toString());
        if (m.matches())
        {
            x = eval((String) expr);
        }
        else
        {
            x = NumHelper.toStringNumber(expr);
        }
        btoi(Compare.boolValue(x));
        // A false condition goes to jump[ic], which parse set to the line after the loop's end.
        return testBit(FLAGS_ACTIVE) ? ic + 1 : jump[ic];
    }

    /**
     * Keeps the remaining items in LOCAL under "<line>.foreach". Each pass hands the first item to
     * the loop variable, and the list is refilled from the next parameter groups when it runs out.
     * Example: "foreach x ( a b )" sets x to a, then to b, then jumps past end.
     */
    private int foreach()
    {
        final String KEY = ic + ".foreach";
        List<Object> list = new ArrayList<>();
        list = (List<Object>) getValue(LOCAL, list, KEY);
        String var = getValue("", 1);

        if (!testBit(FLAGS_ACTIVE))
        {
            flags[ic] = FLAGS_ACTIVE;
            // Parameter 3 is the first item after "(": parameter 1 is the variable and parameter 2
            // is "(".
            setIndex(POSITION_PARAMETER + 1);
            list = foreachAgent(KEY);
            // With no item at all the body is skipped.
            if (list.size() == 0)
            {
                flags[ic] = FALSE;
                return jump[ic];
            }
        }
        else if (LOCAL.containsKey(KEY))
        {
            list = (List<Object>) getValue(LOCAL, list, KEY);
            if (list.size() == 0)
            {
                list = foreachAgent(KEY);
                if (list.size() == 0)
                {
                    LOCAL.remove(KEY);
                    flags[ic] = FALSE;
                    return jump[ic];
                }
            }
        }

        if (list.size() > 0)
        {
            LOCAL.put(var, list.remove(0));
        }

        return ic + 1;
    }

    /**
     * Reads the parameter at the current position without advancing, returns nothing when it is
     * absent or beyond lastIndex, and then advances. It tries, in order, a range function, stdout
     * or stderr text, an "&name" variable holding a list or array, and finally the word itself. An
     * empty word yields nothing, so the caller moves on.
     */
    private List<Object> foreachImpl(final int lastIndex)
    {
        List<Object> list = new ArrayList<>();

        Object raw = getValue(RAW, inclement(POSITION_SEQUENCE));
        if ((raw == RAW) || (inclement(POSITION_SEQUENCE) > lastIndex))
        {
            return list;
        }

        // FUNCTION
        inclement(POSITION_COMMAND);
        String word = raw.toString();
        Matcher m = NanoBuiltInAWK.FUN_RANGE.matcher(word);
        if (m.find())
        {
            return NanoBuiltInAWK.range(m);
        }

        // STDOUT | STDERR
        list = getStdout(word);
        if (!list.isEmpty())
        {
            return list;
        }

        Object val = getRefValue(LOCAL, null, word);
        if (val instanceof List)
        {
            // A copy, because the loop takes its items out of the list it keeps.
            return new ArrayList<>((List<Object>) val);
        }

        if (val instanceof Object[])
        {
            list.addAll(Arrays.asList((Object[]) val));
            return list;
        }

        if (!word.isEmpty())
        {
            list.add(word);
        }

        return list;
    }

    /**
     * Returns an empty list when the name is neither stdout nor stderr or its value is not text.
     */
    private List<Object> getStdout(String name)
    {
        String val = getStdoutImpl(name);
        if (val != null)
        {
            return NanoUtil.splitToList(val);
        }
        return new ArrayList<>();
    }

    /**
     * <tt>NanoShell</tt>展開<tt>stdout,stderr</tt>の値を抽出する。
     */
    private String getStdoutImpl(String name)
    {
        Object val = null;

        // Bare "stdout" or "stderr" is read directly; "&stdout" and "&stderr" go through
        // getRefValue, which strips the "&".
        if (IS_STDOUT.matcher(name).matches())
        {
            val = getValue(LOCAL, null, name);
        }
        else if (IS_AMP_STDOUT.matcher(name).matches())
        {
            val = getRefValue(LOCAL, null, name);
        }

        return (val instanceof String) ? (String) val : null;
    }

    /**
     * Skips parameters that give no items until one gives some or the parameters run out. Storing
     * or removing KEY tells foreach whether items remain.
     */
    private List<Object> foreachAgent(String KEY)
    {
        List<Object> list = new ArrayList<>();
        // The last parameter is ")", so it is excluded.
        final int lastIndex = parameterLength - 1;
        while (inclement(POSITION_SEQUENCE) <= lastIndex)
        {
            list = foreachImpl(lastIndex);
            if (list.size() > 0)
            {
                break;
            }
        }

        if (list.size() == 0)
        {
            LOCAL.remove(KEY);
        }
        else
        {
            LOCAL.put(KEY, list);
        }
        return list;
    }

    /**
     * An operator without '+' (such as '=') drops the existing variable first, while '+=' appends
     * to its current list or array. Then every remaining parameter is expanded through foreachImpl
     * and appended.
     */
    private List<Object> pushAgent(final String name, final String assign, final int lastIndex)
    {
        List<Object> list = new ArrayList<>();

        if (assign.indexOf('+') < 0)
        {
            LOCAL.remove(name);
        }

        Object val = getValue(LOCAL, null, name);
        if (val instanceof List)
        {
            list.addAll((List) val);
        }
        else if (val instanceof Object[])
        {
            list.addAll(Arrays.asList((Object[]) val));
        }

        while (inclement(POSITION_SEQUENCE) <= lastIndex)
        {
            list.addAll(foreachImpl(lastIndex));
        }
        return list;
    }

    /**
     * Writes to "name[index]" with a 1-based index, or to the whole variable when no index is
     * given. Example: "a[2]" on a three-element array sets arr[1]; "a[4]" throws.
     */
    private void set2ArrayElement(String var, Object value)
    {
        Matcher m = ARRAY_.matcher(var);
        if (!m.matches())
        {
            throw new IllegalArgumentException(pc + ": Contradiction with parser definition: " + var);
        }
        String name = m.group(1);
        String index = getValue(m.group(2)).trim();    // 要素番号を求める
        if (!index.isEmpty())
        {
            // 値のセット
            Object xx = getValue(LOCAL, name);
            if (xx instanceof Object[])
            {
                Object[] arr = (Object[]) xx;
                final int len = arr.length;

                final int ix = getSingleIndex(arr, index);
                if ((ix >= 1) && (ix <= len))
                {
                    arr[ix - 1] = value;
                }
                else
                {
                    throw new ArrayIndexOutOfBoundsException("length: " + len + " index: " + index);
                }
            }
            else
            {
                throw new IllegalArgumentException(pc + ": Simple variables cannot specify indexes: " + name);
            }
        }
        else
        {
            setValueAnyPlaces(name, value);
        }
    }

    /**
     * A name already exported is updated in ENVIRON, and any local copy is removed so the two
     * never differ; every other name goes to LOCAL.
     */
    private void setValueAnyPlaces(String var, Object value)
    {
        // 値のセット
        Map<String, Object> map = ENVIRON;
        if (map.containsKey(var))
        {
            map.put(var, value);
            if (LOCAL.containsKey(var))
            {
                LOCAL.remove(var);
                error("Removed duplicate local variable: " + var);
            }
        }
        else
        {
            LOCAL.put(var, value);
        }
    }

    /**
     * Expands variables in the index, then rejects ranges: "2" returns 2, while "1-3" splits into
     * two parts and throws. The result is 1-based and checked against the array length.
     */
    private int getSingleIndex(Object[] arr, String index)
    {
        String[] idx = parse$Index(index).split("\\s*[-]\\s*");
        if (idx.length == 1)
        {
            final int len = arr.length;
            final int ix = atoi(idx[0]);
            if ((ix >= 1) && (ix <= len))
            {
                return ix;
            }
            else
            {
                throw new ArrayIndexOutOfBoundsException(pc + ": length: " + len + " index: " + index);
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(pc + ": Requires single index: " + index);
        }
    }

    /**
     * "set name op value": with a plain "=" and no index, the old value is ignored and
     * NanoUtil.set starts from an empty string. Otherwise the current value (numbers formatted by
     * getValue) is combined with the operand.
     */
    private void set()
    {
        String var = getValue("", 1);
        String op = getValue("", 2);
        String val2 = getValue("", 3);

        Matcher m = ARRAY_.matcher(var);
        if (!m.matches())
        {
            throw new IllegalArgumentException(pc + ": Contradiction with parser definition: <" + var + ">");
        }

        String name = m.group(1);
        String index = getValue(m.group(2)).trim(); // index

        // 左辺値
        Object val1;
        if ("=".equals(op) && index.isEmpty())
        {
            val1 = "";
        }
        else
        {
            val1 = getValue(LOCAL, name);
        }

        if (val1 instanceof Object[])
        {
            Object[] arr = (Object[]) val1;

            // getSingleIndex is 1-based, so one is taken off for the Java array.
            final int ix = getSingleIndex(arr, index) - 1;

            arr[ix] = NanoUtil.set(arr[ix], op, val2);
            setValueAnyPlaces(name, arr);
        }
        else
        {
            Object x = NanoUtil.set(val1, op, val2);
            setValueAnyPlaces(name, x);
        }
    }

    /**
     * Both operands come from the line after eval expansion, and the result goes to a variable or
     * array element through set2ArrayElement.
     */
    private void set2()
    {
        String var = getValue("", 1);
        String val1 = getValue("", 3);
        String op = getValue("", 4);
        String val2 = getValue("", 5);
        Object x = NanoUtil.set(val1, op, val2);
        set2ArrayElement(var, x);
    }

    private void set3()
    {
        String name = getValue("", 1);
        String assign = getValue("", 2);
        // Items start at parameter 4, after the name, the operator and "(".
        setIndex(POSITION_PARAMETER + 2);

        // The last parameter is ")", so it is excluded.
        final int lastIndex = parameterLength - 1;

        List<Object> list = pushAgent(name, assign, lastIndex);

        // Same as push, but the result is stored as an Object[] array, which supports "[index]"
        // access in set and set2ArrayElement.
        LOCAL.put(name, list.toArray(new Object[0]));
    }

    private void push()
    {
        String name = getValue("", 1);
        String assign = getValue("", 2);

        // Items start at parameter 4, after the name, the operator and "(".
        setIndex(POSITION_PARAMETER + 2);

        final int lastIndex = parameterLength - 1;

        List<Object> list = pushAgent(name, assign, lastIndex);

        // Stored as a List, which pop takes items from; replace$Var turns it into an array when
        // referenced.
        LOCAL.put(name, list);
    }

    private void push2()
    {
        String name = getValue("", 1);

        // Parameter 3, the single value after the name and operator, is the only item.
        setIndex(POSITION_PARAMETER + 1);

        final int lastIndex = parameterLength;

        // Always appends, whatever operator the line uses.
        List<Object> list = pushAgent(name, "+", lastIndex);

        LOCAL.put(name, list);
    }

    private void pop()
    {
        String name = getValue("", 1);
        String container = getValue("", 3);
        // Without a fourth parameter the container's own name decides: "myQueue" pops from the
        // front, "items" from the back.
        String id = getValue("", 4);
        if (id.isEmpty())
        {
            id = container;
        }

        final boolean isQueue = QUEUE_IDENTIFIER.matcher(id).find();

        // Queue or stack
        Object var = getValue(LOCAL, null, container);

        if (var instanceof List)
        {
            List<Object> list = (List<Object>) var;
            int index;
            if (isQueue)    // Queue
            {
                index = 0;
            }
            else    // FILO (stack)
            {
                index = list.size() - 1;
            }

            Object x;
            if (!list.isEmpty())
            {
                x = list.remove(index);
            }
            else
            {
                // An empty container gives the NULL marker instead of throwing.
                x = NULL;
            }

            Object val = NumHelper.toStringNumber(x);
            set2ArrayElement(name, val);
        }
        else
        {
            throw new IllegalArgumentException(pc + ": Queue type error: " + container);
        }
    }

    private void echo()
    {
        StringBuilder sb = new StringBuilder();
        boolean isNl = false, isNoLog = false;
        int i = 1;
        // Options combine: "-n" drops the trailing newline, "-l" keeps the text out of the log,
        // and "-nl" does both.
        String opt = getValue(RAW, 1).toString();
        if (ECHO_OPTIONS.matcher(opt).matches())
        {
            isNl = opt.indexOf('n') >= 0;
            isNoLog = opt.indexOf('l') >= 0;
            i = 2;
        }
        for (; i <= parameterLength; i++)
        {
            sb.append(getValue("", i));
            sb.append(' ');
        }
        // Takes off the space after the last word; with no words the builder stays empty and only
        // the newline is added.
        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - 1);
        }
        if (!isNl)
        {
            sb.append('\n');
        }
        console(sb);
        if (!isNoLog)
        {
            buffers.log.print(sb);
        }
    }

    private void split()
    {
        // The split separator defaults to the FS variable, which nanoShell sets to a single space,
        // unless a fourth parameter is given.
        String FS_ = (String) getValue(LOCAL, " ", FS);
        String name = getValue("", 1);
        String target = getValue("", 3);
        String fs = getValue(FS_, 4);

        // The source may be stdout or stderr text, an "&name" string variable, or the literal text
        // of the parameter, in that order.
        List<Object> list = getStdout(target);
        if (list.isEmpty())
        {
            Object x = getRefValue(LOCAL, null, target);
            if (x instanceof String)
            {
                list = NanoUtil.splitToList((String) x, fs);
            }
            else
            {
                list = NanoUtil.splitToList(target, fs);
            }
        }

        LOCAL.put(name, list.toArray(new Object[0]));
    }

    private void replace()
    {
        String var = getValue("", 1);
        String target = getValue("", 3);
        // A plain word comes back as itself, so literal text works; an "&name" must refer to a
        // string.
        Object x3 = getRefValue(LOCAL, target, target);
        if (!(x3 instanceof String))
        {
            throw new IllegalArgumentException(pc + ": Unsupported data format: " + target + " <" + x3.getClass().getSimpleName() + ">");
        }
        target = (String) x3;
        String regex = getValue("", 4);
        String rep = getValue("", 5);

        // Java regex replaceAll, so the replacement may use "$1" style group references.
        String x = target.replaceAll(regex, rep);

        set2ArrayElement(var, x);
    }

    private void copy()
    {
        String in = getValue("", 1);
        String out = getValue("", 2);
        String base = context.BASE_PATH.getPath();
        final boolean isIn = existFile(in);
        // A source file under BASE_PATH with a destination under it is copied as a file. Otherwise
        // the text is read through copyIn and written to a file under BASE_PATH or stored in a
        // variable.
        if (isIn && out.startsWith(base))
        {
            File path = new File(out);
            context.addCache(path);
            ToolKit.copy(new File(in), path);
        }
        else
        {
            String input = copyIn(in);
            if (out.startsWith(base))
            {
                File path = new File(out);
                context.AddCacheFolder(path);
                ToolKit.putText(path, input);
            }
            else
            {
                // 値のセット
                set2ArrayElement(out, input);
            }
        }
    }

    /**
     * Source order: stdout or stderr, then a file under BASE_PATH, then an "&name" string or the
     * literal word.
     */
    private String copyIn(String in)
    {
        String stdout = getStdoutImpl(in);
        if (stdout != null)
        {
            return stdout;
        }

        if (existFile(in))
        {
            return ToolKit.getText(new File(in));
        }

        Object x = getRefValue(LOCAL, in, in);
        if (!(x instanceof String))
        {
            throw new IllegalArgumentException(pc + ": Unsupported data format: " + in + " <" + x.getClass().getSimpleName() + ">");
        }
        return (String) x;
    }

    /**
     * Paths under BASE_PATH must name an existing file or this throws; any other path returns
     * false without touching the file system.
     */
    private boolean existFile(String path)
    {
        String base = context.BASE_PATH.getPath();
        if (path.startsWith(base))
        {
            if (new File(path).isFile())
            {
                return true;
            }
            throw new RuntimeException(new FileNotFoundException(pc + ": File: " + path));
        }
        return false;
    }

    private void remove()
    {
        String base = context.BASE_PATH.getPath();
        // Each parameter under BASE_PATH is deleted as a path; any other parameter is treated as a
        // variable name and removed from both maps, with a warning when it was in neither.
        for (int i = 1; i <= parameterLength; i++)
        {
            String var = getValue("", i);
            if (var.startsWith(base))
            {
                File path = new File(var);
                if (path.exists())
                {
                    context.removeCache(path);
                    ToolKit.delete(path);
                }
                else
                {
                    warning("Folder not found: " + var);
                }
            }
            else
            {
                int removeCount = 0;
                Map<String, Object> map = ENVIRON;
                if (map.containsKey(var))
                {
                    map.remove(var);
                    removeCount++;
                }
                if (LOCAL.containsKey(var))
                {
                    LOCAL.remove(var);
                    removeCount++;
                }
                if (removeCount == 0)
                {
                    warning("Var not found: " + var);
                }
                else if (removeCount == 2)
                {
                    error("Removed duplicate variables: " + var);
                }
            }
        }
    }

    private void export()
    {
        String var = getValue("", 1);
        String val = getValue("", 3);
        // If the value names a variable its content is exported, otherwise the literal text;
        // "export X = Y" copies Y's value into ENVIRON as X.
        Object x = getValue(LOCAL, val, val);
        ENVIRON.put(var, x);
        if (LOCAL.containsKey(var))
        {
            LOCAL.remove(var);
            error("Removed duplicate local variable: " + var);
        }
    }

    private void printenv()
    {
        // With no parameters every exported variable is listed as "name = value"; with parameters
        // only the values of those names are shown, and unknown names print nothing.
        if (parameterLength == 0)
        {
            for (Map.Entry<String, Object> x : ENVIRON.entrySet())
            {
                printEnvImpl(x.getKey(), x.getValue(), true);
            }
        }
        else
        {
            for (int i = 1; i <= parameterLength; i++)
            {
                String var = getValue("", i);
                Object val = ENVIRON.get(var);
                printEnvImpl(var, val, false);
            }
        }
    }

    /**
     * A local variable shadowed by an exported one is removed as a side effect of listing it.
     */
    private void printEnvImpl(String var, Object val, boolean isEmpty)
    {
        if (val == null)
        {
            return;
        }
        String x = (val instanceof Object[]) ? Arrays.toString((Object[]) val) : val.toString();
        if (isEmpty)
        {
            information(var + " = " + x);
        }
        else
        {
            information(x);
        }
        if (LOCAL.containsKey(var))
        {
            LOCAL.remove(var);
            error("Removed duplicate variables: " + var);
        }
    }

    private int exit()
    {
        int status;
        //noinspection ObjectEquality
        if (RAW == getValue(RAW, 1))
        {
            status = atoi(LOCAL.get(STATUS));
        }
        else
        {
            status = atoi(getValue("0", 1));
        }
        LOCAL.put(STATUS, status);
        return endOfLine;
    }

    private void array()
    {
        String name = getValue("", 1);
        // Negative sizes become positive; every element starts as an empty string.
        int size = Math.abs(atoi(getValue(0, 2)));
        Object[] arr = new Object[size];
        Arrays.fill(arr, "");
        LOCAL.put(name, arr);
    }

    private void flush()
    {
        // The last lines of the log, HTML-escaped by getLogMessage, for the context to show.
        context.nanoLog = NanoUtil.tail(getLogMessage(buffers.log_), COMMAND_LOG_TAIL_NUMBER);
    }

    private void read() throws InterruptedException
    {
        String name = getValue("", 1);
        String def = getValue("", 2);
        // The prompt goes to the context, which clears nanoReadVar once the user answers; polling
        // every 500 ms throws on interrupt, which ends the run.
        context.nanoReadValue = def;
        context.nanoReadPrompt = getValue("", 3);
        context.nanoReadVar = name;
        while (context.nanoReadVar != null)
        {
            Thread.sleep(500L);
        }
        LOCAL.put(name, context.nanoReadValue);
    }

    private void loadHTML()
    {
        isWebProcessingCompleted = false;
        String var = getValue("", 1);
        // A plain word comes back as itself, so the page source may be given inline or through an
        // "&name" variable.
        String x = (String) getRefValue(LOCAL, var, var);
        if (URL.matcher(x).matches())
        {
            context.loadURL = x;
        }
        else
        {
            // Inline data, not a URL: the context shows it, and executor then skips posting the
            // final result.
            isAlreadyLoaded = true;
            context.loadData = x;
        }
        waitingForWeb();
        hasLoadHTML = true;
    }

    private void waitingForWeb()
    {
        int i = 0;
        // Returns as soon as the flag is set, after twelve polls, or when interrupted.
        while (i < WAITING_FOR_WEB)
        {
            try
            {
                if (isWebProcessingCompleted)
                {
                    return;
                }
                Thread.sleep(500L);
                i++;
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    private void wait_() throws InterruptedException
    {
        // Waits only after loadHTML, until the context sets waitForUserResponse back to 0; the
        // flag is then cleared so a second wait returns at once.
        if (hasLoadHTML)
        {
            context.waitForUserResponse = 1;
            while (context.waitForUserResponse != 0)
            {
                Thread.sleep(500L);
            }
            hasLoadHTML = false;
        }
    }

    private void sleep(double sec) throws InterruptedException
    {
        // Seconds become milliseconds with the fraction truncated: 0.5 gives 500 and 0.0004 gives
        // 0.
        Thread.sleep(Double.valueOf(1000 * sec).longValue());
    }

    private void btoi(boolean boo)
    {
        // Replaces only the active bit of flags[ic] with the boolean and keeps the other bits.
        flags[ic] = (flags[ic] & ~FLAGS_ACTIVE) | (boo ? TRUE : FALSE);
    }

    private boolean testBit(int bit)
    {
        return (flags[ic] & bit) != FALSE;
    }

    private void setIndex(int value)
    {
        // Keeps the low four bits of indexes[ic] and stores the position above them: a value of 3
        // gives 48 plus the low bits.
        indexes[ic] = (indexes[ic] & 0xF) | (value << 4);
    }

    private int inclement(int value)
    {
        // Returns the position before advancing: inclement(POSITION_SEQUENCE) only peeks, and
        // inclement(POSITION_COMMAND) moves to the next parameter. Example: 48 returns 3 and, with
        // 1, becomes 64.
        int x = indexes[ic] >> 4;
        indexes[ic] += (value << 4);
        return x;
    }

    private static int atoi(Object value)
    {
        return NumHelper.intValue(value);
    }

    private void shiftArgs(int n)
    {
        // Drops the first n entries and recomputes the counts, so index positions match an if line
        // again.
        argv = Arrays.copyOfRange(argv, n, argv.length);
        argumentLength = argv.length;
        parameterLength = argumentLength - POSITION_PARAMETER;
    }

    /**
     * Drops argv[0] and puts the first n AWK_PREFIX entries in front. With n = 2, ["-lib", home,
     * cmd, p1] comes out and the caller puts the script path in slot 2; with n = 3, slot 3 after
     * "-e" takes the expression.
     */
    private String[] shiftAWK(final String[] mArgv, final int n)
    {
        final int len = mArgv.length - 1;
        String[] arr = new String[len + n];
        System.arraycopy(AWK_PREFIX, 0, arr, 0, n);
        System.arraycopy(mArgv, 1, arr, n, len);
        return arr;
    }

    /**
     * スタックトレースをログ出力。
     */
    private void printException(final Throwable e)
    {
        // Only the first non-interrupt failure is kept, as its innermost cause, so later errors
        // during unwinding don't replace it. The command line and trace go to the redirected
        // stderr and to the nano buffer.
        if ((exception == null) && !(e instanceof InterruptedException))
        {
            Throwable cause = e;
            while (cause.getCause() != null)
            {
                cause = cause.getCause();
            }
            exception = cause;

            System.err.println("- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
            System.err.println(commandLine());
            System.err.println(e);
            if (!(e instanceof RuntimeExceptionAWK))
            {
                cause.printStackTrace(System.err);
            }
            System.err.flush();

            print("<Stack Trace> - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
            MessageBuffer buffer = buffers;
            cause.printStackTrace(buffer.nano);
            buffer.nano.flush();
            cancellationRequest();
        }
    }

    private void AWK_plus(String[] mArgv)
    {
        try
        {
            // Removing the exit-value key first leaves no value from an earlier inline expression
            // in place.
            GLOBALS.remove("AWK˜plus for Android");
            Plus.main(mArgv);
        }
        catch (Throwable e)
        {
            throw new RuntimeExceptionAWK("AWK˜plus", e);
        }
        finally
        {
            System.out.flush();
            System.err.flush();
            MessageBuffer buffer = buffers;
            // The script's stderr is added to the run's accumulated stderr, and stdout and stderr
            // become the STDOUT and STDERR variables even when Plus throws.
            buffer.accumulateErr.write(buffer.stderr_.toByteArray(), 0, buffer.stderr_.size());
            String str = getByteArray(buffer.stdout_);
            String cnt = getByteArray(buffer.stderr_);
            LOCAL.put(STDOUT, str);
            LOCAL.put(STDERR, cnt);
        }
    }

    private Object evalCommand(String command)
    {
        try
        {
            // A whole backquoted expression is wrapped in a BEGIN block that exits with its value:
            // "1+2" becomes "BEGIN{exit(1+2)}". The result is read from the GLOBALS key, which is
            // set to false beforehand.
            Matcher m = AWK_COMMAND.matcher(command);
            if (m.matches())
            {
                String script = getValue(m.group(1));
                script = "BEGIN{exit(" + script + ")}";
                String[] line = shiftAWK(argv, PREFIX_AWK_COMMAND + 1);
                line[PREFIX_AWK_COMMAND + 1] = script;
                GLOBALS.put("AWK˜plus for Android", false);
                Plus.main(line);
                return getValue(GLOBALS.get("AWK˜plus for Android"));
            }

            m = SHELL_COMMAND.matcher(command);
            if (m.matches())
            {
                final String path = NanoUtil.findPathWithError(context, command);
                String lang = getValue(m.group(1));
                // Script parameters are evaluated in place before the script runs.
                for (int i = 1; i <= parameterLength; i++)
                {
                    argv[i + POSITION_PARAMETER - 1] = getValue("", i);
                }
                if ("awk".equalsIgnoreCase(lang))
                {
                    String[] line = shiftAWK(argv, PREFIX_AWK_COMMAND);
                    line[PREFIX_AWK_COMMAND] = path;
                    AWK_plus(line);
                    return 0;
                }
                else
                {
                    // Any other script file is lexed and run in a child shell on the same thread,
                    // so this call returns only when the child finishes.
                    final String script = ToolKit.getText(new File(path));

                    final List<String[]> args = NanoLex.lexSecondPhase(NanoLex.lexicalAnalyzer(script));

                    LOCALS.add(LOCAL);

                    // The child works on a copy, so its assignments don't reach the caller except
                    // STATUS and the flush flag, which are read from the copy before it is
                    // discarded.
                    LOCAL = new HashMap<>(LOCAL);

                    // The parameters become both positional variables "1", "2", ... and the array
                    // argv; for "run.sh a b", LOCAL gets 1=a, 2=b and argv=[a, b].
                    Object[] arr = new Object[parameterLength];
                    for (int i = POSITION_PARAMETER; i < argumentLength; i++)
                    {
                        arr[i - POSITION_PARAMETER] = argv[i];
                        LOCAL.put(Integer.toString(i + 1 - POSITION_PARAMETER), argv[i]);
                    }
                    LOCAL.put(ARGUMENT_VECTOR, arr);
                    LOCAL.put(MESSAGE_LEVEL, messageLevel);

                    NanoShell sh = new NanoShell(context, LOCAL, false);
                    sh.AWK_PREFIX = AWK_PREFIX;

                    sh.executor(args);
                    // A child's failure stops this shell too.
                    exception = sh.exception;

                    // -888 is the fallback when the child left no STATUS.
                    int status = (Integer) getValue(LOCAL, -888, STATUS);
                    hasFlush = (Boolean) getValue(LOCAL, hasFlush, HAS_FLUSH);

                    if (!LOCALS.isEmpty())
                    {
                        LOCAL = LOCALS.remove(LOCALS.size() - 1);
                    }
                    LOCAL.put(STATUS, status);
                    return status;
                }
            }
            // A command that is neither form comes back unchanged.
            return command;
        }
        catch (Throwable e)
        {
            throw new RuntimeExceptionAWK("AWK˜plus", e);
        }
    }

    private String eval(String input)
    {
        // Escaped backquotes are hidden during processing so they are not taken as expression
        // delimiters, and restored at the end.
        String source = input.replace("\\`", BOM_AWK_ESCAPE);
        Matcher m = NanoBuiltInAWK.IS_BUILT_IN_AWK.matcher(source);
        if (m.find())
        {
            m = NanoBuiltInAWK.FUN_AWK_length.matcher(source);
            if (m.find())
            {
                source = NanoBuiltInAWK.length(m);
            }

            m = NanoBuiltInAWK.FUN_AWK_substr.matcher(source);
            if (m.find())
            {
                source = NanoBuiltInAWK.substr(m);
            }

            m = NanoBuiltInAWK.FUN_AWK_match.matcher(source);
            if (m.find())
            {
                source = NanoBuiltInAWK.match(m);
            }

            m = NanoBuiltInAWK.FUN_AWK_logical.matcher(source);
            if (m.find())
            {
                source = NanoBuiltInAWK.LogicalComparison(m);
            }

            // A built-in call still left after the rewrites counts as a typo.
            if (NanoBuiltInAWK.IS_BUILT_IN_AWK.matcher(source).find())
            {
                throw new IllegalArgumentException(pc + ": typo! " + source);
            }
        }

        m = AWK_COMMAND.matcher(source);
        // Each backquoted part is replaced by its value from left to right, and the matcher
        // restarts on the changed text: "x`1+2`" becomes "x3".
        while (m.find())
        {
            String target = m.group();
            Object val = evalCommand(target);
            source = m.replaceFirst(val.toString());
            m.reset(source);
        }
        return source.replace(BOM_AWK_ESCAPE, "\\`");
    }

    private void overrideCommandMaker()
    {
        StringBuilder sb = new StringBuilder();
        // Uses the unexpanded line, so initiator expands the action again when the line is
        // reprocessed.
        String[] temp = args.get(ic);
        // Words from argv index 5 on, after "if ( cond )", form the new command: "if ( c ) echo
        // hi" gives "echo hi".
        for (int i = 5; i < argumentLength; i++)
        {
            sb.append(temp[i]);
            sb.append(' ');
        }
        List<String[]> args = NanoLex.lexSecondPhase(NanoLex.lexicalAnalyzer(sb.toString()));

        // The rebuilt command keeps the original sequence label, so logs and errors still name the
        // if line.
        String seq = argv[0];
        argv = args.get(0);
        argv[0] = seq;

        RuntimeException e = parseSyntaxChecker(sb, sb);
        if (e != null)
        {
            throw e;
        }

        // Actions with control bit 1 (if, else, end, while, foreach) cannot appear inline.
        if (0 != ((Integer) getValue(PARSES, 0, cmd) & 1))
        {
            throw new IllegalArgumentException(pc + ": Control statements cannot be used");
        }
    }

    private void initiator()
    {
        List<String> newARGV = new ArrayList<>();
        String x = cmd;
        Matcher m = SCRIPT.matcher(cmd);
        // A quoted script name loses its quotes, and escaped quotes inside are unescaped.
        if (m.matches())
        {
            x = getValue(m.group(1));
            String quote = getValue(m.group(3));
            if (!quote.isEmpty())
            {
                x = x.replace("\\" + quote, quote);
            }
        }

        x = expansionPath(x);

        // Save the command
        argv[POSITION_COMMAND] = cmd = x;

        // Each parameter is expanded one by one: 'strong' text only unescapes \', constants are
        // replaced, and anything else has variable references expanded. "weak" text, /regex/ and
        // backquoted words count as quoted, so their expansion stays one word.
        for (int i = POSITION_PARAMETER; i < argumentLength; i++)
        {
            int argvProcessed = newARGV.size();
            x = argv[i];
            m = STRONG_STRING.matcher(x);
            if (m.matches())
            {
                x = getValue(m.group(1)).replace("\\'", "'");
            }
            else if (CONSTANTS.containsKey(x))
            {
                x = getValue(CONSTANTS.get(x)).toString();
            }
            else
            {
                boolean hasQuote = false;
                String original = x;
                m = WEAK_STRING.matcher(original);
                if (m.matches())
                {
                    x = getValue(m.group(1)).replace("\\\"", "\"");
                    hasQuote = true;
                }
                m = REGEX.matcher(original);
                if (m.matches())
                {
                    x = getValue(m.group(1)).replace("\\/", "/");
                    hasQuote = true;
                }
                if (AWK_COMMAND.matcher(original).matches())
                {
                    hasQuote = true;
                }
                x = x.replace("\\$", BOM_$_ESCAPE);
                if (VAR_REF.matcher(x).find())
                {
                    x = replace$Var(newARGV, x, hasQuote, true);
                }
                x = x.replace(BOM_$_ESCAPE, "$");
                // A word with no slash and no leading backquote goes to NanoUtil.findPath; a word
                // with a slash has its home or "*" prefix expanded.
                if (!FIND_PATH.matcher(x).find())
                {
                    x = NanoUtil.findPath(context, x);
                }
                else
                {
                    x = expansionPath(x);
                }
            }
            // Handling escapes from VAR_REF, EXPANSION_PATH and FIND_PATH
            argv[i] = Escape.outputFilter(x.replace("\\$", "$"));
            // When replace$Var added no words for this parameter, the final value is added as a
            // single word.
            if (argvProcessed == newARGV.size())
            {
                newARGV.add(argv[i]);
            }
        }

        // With bit 2, the expanded word list replaces argv: "foreach x ( $a )" with a = [p, q]
        // becomes "foreach x ( p q )".
        if (0 != ((Integer) getValue(PARSES, 0, cmd) & 2))
        {
            reconstruction(newARGV);
        }
    }

    private void reconstruction(List<String> newARGV)
    {
        // The sequence label and command go back in front of the expanded parameters.
        newARGV.add(0, argv[0]);
        newARGV.add(1, argv[1]);
        argv = newARGV.toArray(new String[0]);
        argumentLength = argv.length;
        parameterLength = argumentLength - POSITION_PARAMETER;
    }

    private String expansionPath(String path)
    {
        Matcher m = EXPANSION_PATH.matcher(path);
        if (m.find())
        {
            String prefix = getValue(m.group(1));
            String postfix = path.substring(prefix.length() - 1);
            switch (prefix.charAt(0))
            {
                case '$':
                case '~':
                    // $HOME/* -> context.HOME_PATH + *, ~/* -> context.HOME_PATH + *
                    return context.HOME_PATH.getPath() + postfix;
                case '*':
                    return NanoUtil.findPath(context, postfix);
            }
        }
        return path;
    }

    /**
     * Process $Var string.
     * <p>
     * Target is one parameter of command.
     */
    private String replace$Var(List<String> list, final String source, final boolean hasQuote, final boolean returnsEmpty)
    {
        StringBuilder result = new StringBuilder();
        StringBuilder input = new StringBuilder(source);
        StringBuilder output = new StringBuilder();
        final int top = list.size();

        Matcher m = VAR_REF.matcher(input);
        while (m.find())
        {
            // NanoLex.analysis$RegexMatch puts the normalized reference into result and returns
            // how many input characters it used. The text before the reference is emitted, both
            // are cut from the input, and the groups are then read from result.
            int subjectLength = NanoLex.analysis$RegexMatch(result, m.group());
            replace$Append(list, output, hasQuote, top, input.substring(0, m.start()));
            input.delete(0, m.start() + subjectLength);
            m = m.reset(result);
            if (!m.find())
            {
                throw new IllegalArgumentException(pc + ": typo! " + source + ": " + result);
            }

            final String len = getValue(m.group(1));
            final String name = m.group(2);
            String index = getValue(m.group(3));
            Object val = getValue(LOCAL, null, name);
            // "$systime" gives the current time in milliseconds; a name with no value expands to
            // nothing.
            if ("systime".equals(name))
            {
                replace$Append(list, output, hasQuote, top, Long.toString(System.currentTimeMillis()));
            }
            else
            {
                if (val instanceof List)
                {
                    val = ((List) val).toArray();
                }

                if (val instanceof Object[])
                {
                    Object[] arr = (Object[]) val;
                    // "$#name" gives the element count; otherwise the index selects elements, and
                    // an empty index or "*" means all of them.
                    if (!len.isEmpty())
                    {
                        final String x = Integer.toString(arr.length);
                        replace$Append(list, output, hasQuote, top, x);
                    }
                    else
                    {
                        // Index
                        index = parse$Index(index);

                        List<Object> apply = NanoUtil.apply$IndexToList(arr, index);
                        replace$Append(list, output, hasQuote, top, apply);
                    }
                }
                else if (val != null)
                {
                    final String x = val.toString();
                    replace$Append(list, output, hasQuote, top, x);
                }
            }
            m.reset(input);
        }
        // With a quoted source the whole output is added as one word; otherwise the pieces were
        // already added along the way.
        replace$Append(list, output, hasQuote, top, input.toString());
        String out = output.toString();
        if (hasQuote && !out.isEmpty())
        {
            list.add(out);
        }
        // When nothing was expanded and returnsEmpty is set, an empty string comes back instead of
        // the unchanged text.
        return (returnsEmpty && source.equals(out)) ? "" : out;
    }

    /**
     * Unquoted text joins the last word added during this call (top is the list size at its
     * start), so "a$x" stays one word instead of two.
     */
    private static void replace$Append(List<String> list, StringBuilder output, final boolean hasQuote, final int top, final String value)
    {
        if (!value.isEmpty())
        {
            output.append(value);
            if (!hasQuote)
            {
                if (top != list.size())
                {
                    final int current = list.size() - 1;
                    list.set(current, list.get(current) + value);
                }
                else
                {
                    list.add(value);
                }
            }
        }
    }

    /**
     * A single selected element joins the current word, while several become separate words, so
     * "$arr" spreads an array into parameters.
     */
    private static void replace$Append(List<String> list, StringBuilder output, final boolean hasQuote, final int top, final List<Object> apply)
    {
        if (!apply.isEmpty())
        {
            output.append(NanoUtil.toSpaceSeparatedValue(apply));
            if (!hasQuote)
            {
                List<String> array = NanoUtil.toStringList(apply);
                if ((top != list.size()) && (array.size() == 1))
                {
                    final int current = list.size() - 1;
                    list.set(current, list.get(current) + array.get(0));
                }
                else
                {
                    list.addAll(array);
                }
            }
        }
    }

    /**
     * Variables on both sides of the dash are expanded, and the range shape is rebuilt: "$i-5"
     * with i = 2 gives "2-5", "2-" stays open-ended, "-3" open-started, and "" or "*" give "-" for
     * everything.
     */
    private String parse$Index(final String index)
    {
        List<String> list = new ArrayList<>();
        String source = index.trim();
        if (source.isEmpty() || "*".equals(source))
        {
            source = "-";
        }
        String[] ix = source.split("\\s*[-]\\s*");
        if (ix.length > 0)
        {
            for (int i = 0; i < ix.length; i++)
            {
                String x = ix[i];
                if (!x.isEmpty())
                {
                    ix[i] = replace$Var(list, x, false, false);
                }
            }
            int posMinus = source.indexOf('-');
            String idx;
            if (ix.length == 2)
            {
                idx = ix[0] + '-' + ix[1];
            }
            else if (posMinus == 0)
            {
                idx = '-' + ix[0];
            }
            else if (posMinus > 0)
            {
                idx = ix[0] + '-';
            }
            else
            {
                idx = ix[0];
            }
            return idx;
        }
        else
        {
            return "-";
        }
    }

    /**
     * Checks the syntax of the commands and builds the jump tables for the control statements.
     */
    private void parse()
    {
        // PARENT holds open if and while blocks; STACK holds the if/else branch lines and
        // break/continue lines waiting for their targets.
        List<Integer[]> PARENT = new ArrayList<>();
        List<Integer[]> STACK = new ArrayList<>();
        StringBuilder sbIndent = new StringBuilder();
        StringBuilder sxIndent = new StringBuilder();
        final int len = args.size();
        indent = new String[len + 1];
        jump = new int[len + 1];
        continueJumps = new int[len + 1];
        endJumps = new int[len + 1];
        // The three names refer to one array after this assignment.
        flags = indexes = endJumps;
        // The slot past the last line points beyond the script, so a jump there ends the loop.
        jump[jump.length - 1] = jump.length;
        RuntimeException x, e = null;

        nano("AWK˜plus for Android - - - - - - - - - - - - - - - - - - - - - -");

        for (int i = 0; i < len; i++)
        {
            ic = i;
            argv = args.get(i).clone();
            jump[ic] = ic + 1;
            // Only the first syntax error is kept, but every line is still checked, logged and
            // added to the jump tables. A block imbalance found by popCheck is thrown before that
            // error.
            x = parseSyntaxChecker(sbIndent, sxIndent);
            if ((e == null) && (x != null))
            {
                e = x;
            }
            parse(PARENT, STACK);
        }
        parseAssemble();
        popCheck(STACK, "STACK");
        popCheck(PARENT, "PARENT");
        if (e != null)
        {
            throw e;
        }
    }

    private void parse(List<Integer[]> PARENT, List<Integer[]> STACK)
    {
        int k, next, me, nextBlock;
        if (IF.equals(cmd))
        {
            String then = argv[5];    // if ( condition ) then
            if (THEN.equals(then))
            {
                PARENT.add(new Integer[]{STACK_IF, ic, STACK.size()});
                STACK.add(new Integer[]{STACK_IF, ic});
            }
            else if (BREAK.equals(then))
            {
                cmd = BREAK;
            }
            else if (CONTINUE.equals(then))
            {
                cmd = CONTINUE;
            }
        }
        else if (ELSE.equals(cmd))
        {
            STACK.add(new Integer[]{STACK_IF, ic});
        }
        else if (FOREACH.equals(cmd))
        {
            // foreach is wired like while: its end jumps back to it, and its head jumps past end
            // when the items run out.
            cmd = WHILE;
        }

        if (WHILE.equals(cmd))
        {
            PARENT.add(new Integer[]{STACK_WHILE, ic, STACK.size()});
        }
        else if (!BREAK.equals(cmd) && !CONTINUE.equals(cmd))
        {
            if (END.equals(cmd))
            {
                Integer[] x = pop(PARENT, STACK_ANY, true);
                next = ic + 1;
                if (STACK_IF == x[STACK_ID])
                {
                    me = ic;
                    nextBlock = me;
                    Integer[] j;
                    // Walks the branch lines above the block's recorded STACK size from last to
                    // first. Each line jumps to the following branch, and the line before each
                    // else jumps past end. Break lines of an enclosing loop are kept for that
                    // loop.
                    while ((j = pop(x, STACK, STACK_IF, true)) != null)
                    {
                        k = j[STACK_IC];
                        jump[k] = nextBlock;
                        if (x[STACK_IC] != k)
                        {
                            jump[k - 1] = me + 1; // else jump
                        }
                        nextBlock = k;
                    }
                }
                else if (STACK_WHILE == x[STACK_ID])
                {
                    Integer[] j;
                    // Every break or continue in the loop learns the line after end. Example: 0
                    // "while", 1 "break", 2 "end" gives endJumps[1] = 3, jump[0] = 3 and jump[2] =
                    // 0.
                    while ((j = pop(x, STACK, STACK_WHILE, true)) != null)
                    {
                        k = j[STACK_IC];
                        endJumps[k] = next;
                    }
                    jump[x[STACK_IC]] = next;
                    jump[ic] = x[STACK_IC];
                }
            }
        }
        else
        {
            // break and continue, both plain and inline, target the innermost open while or
            // foreach without closing it; outside any loop pop throws.
            Integer[] x = pop(PARENT, STACK_WHILE, false);
            continueJumps[ic] = x[STACK_IC];
            STACK.add(new Integer[]{STACK_WHILE, ic});
        }
    }

    private void parseAssemble()
    {
        // Logs the jump tables once per run, with columns for line, jump, continue target, end
        // target, then the indent and the command.
        information("ad jr&nbsp; g1 g2 <Assemble> - - - - - - - - - - - - - - - - - - - -");
        for (int ic = 0; ic < args.size(); ic++)
        {
            argv = args.get(ic);
            argumentLength = argv.length;
            cmd = argv[POSITION_COMMAND];
            information(String.format("%02d %02d %2d %2d %s %s", ic, jump[ic], continueJumps[ic], endJumps[ic], indent[ic], commandLine()));
        }
        information("<Log> - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
    }

    private RuntimeException parseSyntaxChecker(StringBuilder sbIndent, StringBuilder sxIndent)
    {
        argumentLength = argv.length;
        parameterLength = argumentLength - POSITION_PARAMETER;
        pc = argv[0];
        cmd = argv[1];

        // The indent of each line depends on the previous one, carried from line to line in the
        // two builders.
        indent[ic] = NanoUtil.indent(sbIndent, sxIndent, commandLine());
        sbIndent.setLength(0);
        sbIndent.append(sxIndent);

        // A messageLevel line takes effect already during parse, so the parse log that follows
        // uses the new level.
        if (cmd.equals(MESSAGE_LEVEL))
        {
            String val = getValue("", 1);
            messageLevel = atoi(getValue(CONSTANTS, val, val));
        }

        nano(pc + ' ' + indent[ic] + commandLine(COMMAND_LINE_SEPARATOR));

        // Script commands have no PARSES entry, so their syntax is not checked.
        if (SCRIPT.matcher(cmd).matches())
        {
            return null;
        }

        Map<String, Object> map = PARSES;

        if (!map.containsKey(cmd))
        {
            return parseException("Undefined command", ic);
        }

        String key = cmd + '.' + parameterLength;
        if (!map.containsKey(key))
        {
            key = cmd + ".-1";    // ... ARGV[]
            if (!map.containsKey(key))
            {
                // The short cast picks the overload that reports the parameter count instead of a
                // line position.
                return parseException("Parameter length mismatch", (short) parameterLength);
            }
        }

        Pattern[] syntax = (Pattern[]) getValue(map, nilPatterns, key);

        return parseSyntaxCheckerImpl(syntax);
    }

    private RuntimeException parseSyntaxCheckerImpl(Pattern[] syntax)
    {
        final int syntaxLength = syntax.length;
        // The i-th pattern is checked against parameter i + 1. MANY stops the check, PARENTHESES
        // only needs ")" at the end, and a missing parameter or a failed match returns an error.
        // For example, "sleep 2" uses "sleep.1", and NUMBER matches "2".
        if ((parameterLength == 0) && (argumentLength == syntaxLength))
        {
            return null;
        }
        for (int i = 0; i < syntaxLength; i++)
        {
            final int ix = i + POSITION_PARAMETER;
            Pattern pat = syntax[i];
            //noinspection ObjectEquality
            if (MANY == pat)
            {
                break;
            }
            else if (PARENTHESES != pat)
            {
                if (i >= parameterLength)
                {
                    String pe = "Parameter number mismatch #" + (i + 1) + ':' + parameterLength;
                    return parseException(pe);
                }
                String var = argv[ix];
                if (!pat.matcher(var).matches())
                {
                    String pe = "Regular expression mismatch <" + var + ">";
                    return parseException(pe, ix, pat);
                }
            }
            else
            {
                if (!")".equals(argv[argumentLength - 1]))
                {
                    String pe = "The parentheses do not correspond";
                    return parseException(pe, ix, pat);
                }
                else
                {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Searches from the top for the nearest entry of the given kind (STACK_ANY takes the top one),
     * optionally removing it; an end with no open block throws here.
     */
    private Integer[] pop(List<Integer[]> parent, final int id, boolean remove)
    {
        for (int i = parent.size() - 1; i >= 0; i--)
        {
            Integer[] pa = parent.get(i);
            if ((id == STACK_ANY) || (id == pa[STACK_ID]))
            {
                return remove ? parent.remove(i) : pa;
            }
        }
        throw new IllegalStackStatus("PARENT", "is empty");
    }

    /**
     * Looks only at entries pushed since the parent block opened (at or above its STACK_TOP) and
     * returns null once none of the kind remain.
     */
    private Integer[] pop(Integer[] parent, List<Integer[]> stack, final int id, boolean remove)
    {
        final int k = parent[STACK_TOP];
        for (int i = stack.size() - 1; i >= k; i--)
        {
            Integer[] ch = stack.get(i);
            if ((id == STACK_ANY) || (id == ch[STACK_ID]))
            {
                return remove ? stack.remove(i) : ch;
            }
        }
        return null;
    }

    private void popCheck(List<Integer[]> stack, final String name)
    {
        // Blocks left open at the end of the script are logged one by one before the exception.
        if (!stack.isEmpty())
        {
            for (Integer[] x : stack)
            {
                nano("<" + name + "> " + STACK_NAME[x[STACK_ID]] + " #" + x[STACK_IC] + " " + Arrays.toString(x));
            }
            throw new IllegalStackStatus(name, "is not empty");
        }
    }

    private RuntimeException parseException(final String msg)
    {
        nano(COMMAND_LINE_SEPARATOR + msg);
        return new IllegalParseException(commandLine(COMMAND_LINE_SEPARATOR) + ": " + msg);
    }

    private RuntimeException parseException(final String msg, final short size)
    {
        nano(COMMAND_LINE_SEPARATOR + msg + " #" + size);
        return new IllegalParseException(commandLine(COMMAND_LINE_SEPARATOR) + ": " + msg, size);
    }

    private RuntimeException parseException(final String msg, final int position)
    {
        // The message carries the sequence label of the given line, not its list index.
        final String pos = args.get(position)[POSITION_SEQUENCE];
        nano(COMMAND_LINE_SEPARATOR + msg);
        return new IllegalParseException(commandLine(COMMAND_LINE_SEPARATOR) + ": " + msg, pos);
    }

    private RuntimeException parseException(final String msg, final int offset, final Pattern pa)
    {
        nano(COMMAND_LINE_SEPARATOR + msg + " #" + offset + " /" + pa + "/");
        return new IllegalParseException(commandLine(COMMAND_LINE_SEPARATOR) + ": " + msg, offset, pa);
    }

    private static String getValue(String value)
    {
        return (value != null) ? value : "";
    }

    private static Object getValue(Object value)
    {
        return (value != null) ? value : "";
    }

    private double getValue(double _default)
    {
        // The first parameter as a double: sleep without an argument waits DEFAULT_TIMER_VALUE
        // seconds.
        int ix = POSITION_PARAMETER;
        return (argumentLength <= ix) ? _default : NumHelper.doubleValue(argv[ix]);
    }

    private String getValue(final String _default, int index)
    {
        // Parameter index maps to argv[index + 1]; the value passes through eval, so backquoted
        // expressions are computed, and the default is returned when the line is shorter.
        int ix = index + 1;
        return (argumentLength <= ix) ? _default : eval(argv[ix]);
    }

    private Object getValue(final Object _default, int index)
    {
        int ix = index + 1;
        //noinspection ObjectEquality
        return (argumentLength <= ix) ? _default : ((_default == RAW) ? argv[ix] : eval(argv[ix]));
    }

    private Object getRefValue(Map<String, Object> map, final Object _default, String name)
    {
        // Only "&name" is looked up, as "name"; any other text returns the default, which callers
        // often set to the text itself.
        if (name.indexOf(VARIABLE_EXPANSION) == 0)
        {
            String key = name.substring(1);
            return getValue(map, _default, key);
        }
        return _default;
    }

    private Object getValue(Map<String, Object> map, String name)
    {
        Object x = getValue(map, "", name);
        if (x instanceof Number)
        {
            // Numbers are formatted through NanoUtil.formatFloatingPointValue; a missing name
            // gives an empty string.
            return NanoUtil.formatFloatingPointValue(x.toString());
        }
        return x;
    }

    private Object getValue(Map<String, Object> map, final Object _default, String name)
    {
        // An exported value always wins. Finding the name in both places removes the entry from
        // the given map and logs an error, so the duplicate goes away on first read.
        final Object env = ENVIRON.get(name);
        final Object lcl = map.get(name);
        if ((env == null) && (lcl == null))
        {
            return _default;
        }
        else if ((env != null) && (lcl != null))
        {
            map.remove(name);
            error("Removed duplicate local variable: " + name);
        }
        return (env != null) ? env : lcl;
    }

    private String commandLine()
    {
        return commandLine(' ');
    }

    private String commandLine(final char sep)
    {
        String cmdX;
        // The nano command is shown with a star in the log.
        if (NANO.equals(cmd))
        {
            cmdX = "☆nano";
        }
        else
        {
            cmdX = cmd;
        }
        StringBuilder sb = new StringBuilder(cmdX);
        for (int i = POSITION_PARAMETER; i < argumentLength; i++)
        {
            sb.append(sep);
            sb.append(argv[i]);
        }
        return sb.toString();
    }

    /**
     * The nano buffer is reset once it passes NANO_MAX, so it keeps only recent parse and trace
     * output.
     */
    private static void print(final CharSequence x)
    {
        MessageBuffer buffer = buffers;
        if (NANO_MAX < buffer.nano_.size())
        {
            buffer.nano_.reset();
        }
        buffer.nano.println(x);
        buffer.nano.flush();
    }

    private static void console(CharSequence sb)
    {
        MessageBuffer buffer = buffers;
        if (NANO_MAX < buffer.console_.size())
        {
            buffer.console_.reset();
        }
        buffer.console.print(sb);
        buffer.console.flush();
    }

    private static void printLog(final CharSequence x)
    {
        MessageBuffer buffer = buffers;
        if (NANO_MAX < buffer.log_.size())
        {
            buffer.log_.reset();
        }
        buffer.log.println(x);
        buffer.log.flush();
    }

    private void error(final CharSequence x)
    {
        // A message is printed only when messageLevel reaches its level; at "warning" (2), errors
        // and warnings appear but information does not.
        if (error <= messageLevel)
        {
            printLog("★ " + x);
        }
    }

    private void nano(final CharSequence x)
    {
        if (information <= messageLevel)
        {
            print(x);
        }
    }

    private void warning(final CharSequence x)
    {
        if (warning <= messageLevel)
        {
            printLog("☆ " + x);
        }
    }

    private void information(final CharSequence x)
    {
        if (information <= messageLevel)
        {
            printLog("¦ " + x);
        }
    }

    private void verbose(final CharSequence x)
    {
        if (verbose <= messageLevel)
        {
            printLog("% " + x);
        }
    }

    /**
     * Printed at every message level.
     */
    static void debug(final CharSequence x)
    {
        printLog("〆 " + x);
    }

    private static String joinRegex(Object... pattern)
    {
        // joinRegex(TRUE_, FALSE_) gives "(?:true)|(?:false)", so each part keeps its own
        // alternation.
        StringBuilder sb = new StringBuilder("(?:");
        sb.append(pattern[0].toString());
        for (int i = 1; i < pattern.length; i++)
        {
            sb.append(")|(?:");
            sb.append(pattern[i]);
        }
        sb.append(')');
        return sb.toString();
    }

    void viewLog()
    {
        // Posts the log as the first argument and the console and nano text as the second. It does
        // nothing until a run has started, because isReadyToLog is set in initialize.
        if (isReadyToLog)
        {
            MessageBuffer buffer = buffers;
            String nano = getLogMessage(buffer.nano_);
            String console = getLogMessage(buffer.console_);
            String log = getLogMessage(buffer.log_);
            context.execPost(log, console + nano, null);
        }
    }

    private String getLogMessage(ByteArrayOutputStream byteArray)
    {
        // Spaces become &nbsp; so the indentation survives in HTML.
        return getByteArray(byteArray).replace(" ", "&nbsp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String getByteArray(ByteArrayOutputStream byteArray)
    {
        try
        {
            MessageBuffer buffer = buffers;
            // The PrintStream over the nano or log buffer is flushed first so pending bytes are
            // included in the text.
            if (byteArray == buffer.nano_)
            {
                buffer.nano.flush();
            }
            else if (byteArray == buffer.log_)
            {
                buffer.log.flush();
            }

            return getValue(byteArray.toString("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            printException(e);
            return "?";
        }
    }

    /**
     * Marker for requesting a parameter without evaluation.
     */
    private enum Tag
    {
        RAW, ;

        @Override
        public String toString()
        {
            // Prints as an empty string, so a RAW value placed in text adds nothing.
            return "";
        }
    }

    /**
     * stdout_ and stderr_ capture one command at a time; accumulateErr collects stderr over a run;
     * nano_ holds parse and trace output, console_ the echo output, and log_ the message log.
     */
    private static class MessageBuffer
    {
        private static final int STDOUT_BYTE_BUFFER_SIZE = 16 * 1024;
        private static final int STDERR_BYTE_BUFFER_SIZE = 8 * 1024;
        private static final int NANO_BYTE_BUFFER_SIZE = 16 * 1024;

        final ByteArrayOutputStream stdout_ = new ByteArrayOutputStream(STDOUT_BYTE_BUFFER_SIZE);
        final ByteArrayOutputStream stderr_ = new ByteArrayOutputStream(STDERR_BYTE_BUFFER_SIZE);
        final ByteArrayOutputStream accumulateErr = new ByteArrayOutputStream(STDERR_BYTE_BUFFER_SIZE);
        final ByteArrayOutputStream nano_ = new ByteArrayOutputStream(NANO_BYTE_BUFFER_SIZE);
        final PrintStream nano = new PrintStream(nano_);
        final ByteArrayOutputStream console_ = new ByteArrayOutputStream(NANO_BYTE_BUFFER_SIZE);
        final PrintStream console = new PrintStream(console_);
        final ByteArrayOutputStream log_ = new ByteArrayOutputStream(NANO_LOG_MAX);
        final PrintStream log = new PrintStream(log_);
    }
}
