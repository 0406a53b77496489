/*
 * Runs a parsed AWK-style script. execute resets the shared runtime state, creates the declared
 * globals and runs the global code, then runs the begin statements. Next it reads input files
 * record by record, running the main statements for each record, and finally runs the end
 * statements. eval is the central dispatcher: it walks statement arrays and passes each node kind
 * to yyeValue for expressions or yyStatement for statements. Control flow such as break, continue,
 * next and exit travels as exceptions, which the loops here and execute catch by type. The syntax
 * tree, isGlobalDef and the variable frames come from the superclasses.
 */
package plus.eval;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.lex.Parser;
import plus.lex.Term;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.util.NumHelper;
import plus.variable.Frame;

@SuppressWarnings({"all"})
public final class Eval extends EvalAssign {

    // Key looked up in Frame.GLOBALS. When a global with this name exists, an exit value is stored
    // there and does not become the code that execute returns.
    public static final String AWK_PLUS_FOR_ANDROID = "AWK\u02dcplus for Android";
    // Matches operator names made only of digits; yyeValue sends such comparison names to _p2p.
    private static final Pattern RX_INT_NUMBER = Pattern.compile("^\\d+$");
    // Boxed 1 that is reused as the step added to NR and FNR for each record read.
    private static final Integer C_INTEGER1 = 1;
    // Static, so the warning about 'as' is printed at most once per JVM, across all Eval
    // instances.
    private static boolean appliedAsMessage = false;

    public Eval(Parser.SyntaxTree tree) {
        sTree = tree;
    }

    // Returns 0 unless an exit statement supplies a value and the AWK_PLUS_FOR_ANDROID global is
    // absent. An exit in the end statements overrides one from begin or main. Any other error is
    // reported and rethrown, and close() runs on every path.
    public int execute(String[] args) throws Throwable {
        int intExit = 0;
        // Both calls are static, so values left by an earlier run are cleared before this run
        // creates its globals.
        BuiltInVar.reInitialize();
        Frame.cleanup();
        _GLOBALS("false", Boolean.FALSE);
        _GLOBALS("true", Boolean.TRUE);
        // While this flag is set, assignStmt stores var and val declarations with _putValue
        // instead of binding them in a local frame.
        isGlobalDef = true;
        // Every global the parser collected exists before the global code runs: arrays are
        // allocated empty and scalars start at 0.
        for (Map.Entry<String, Integer> key : sTree.globalValues.entrySet()) {
            String name = key.getKey();
            boolean bool = Flags.isArray(key.getValue());
            if (bool) {
                _VARIABLES._allocArray(name);
            } else {
                _GLOBALS(name, 0);
            }
        }
        if (exists(sTree.global)) {
            eval(sTree.global);
        }
        isGlobalDef = false;
        _newArgs(args, null);

        try {
            try {
                // Begin statements run only when there are some, and each phase opens its own
                // block context first.
                if (0 != sTree.begin.length) {
                    Frame._startBlockContext();
                    eval(sTree.begin);
                }
                // Input is read only when main or end statements exist, so a script with only
                // begin statements never opens a file.
                if (0 != sTree.main.length || (0 != sTree.end.length)) {
                    Object fn;
                    // With ARGIND at 0 the first file is opened through nextfile; otherwise the
                    // file already named in FILENAME is continued.
                    if (0 == BuiltInVar.ARGIND.intValue()) {
                        fn = nextfile();
                    } else {
                        fn = BuiltInVar.FILENAME.get();
                    }
                    Frame._startBlockContext();
                    // Outer loop over input files; it stops once nextfile returns a value for
                    // which exists is false.
                    while (exists(fn)) {
                        // FNR restarts at 0 for each file, while NR keeps counting across all
                        // files.
                        BuiltInVar.FNR.put(0);
                        while (null != getline("", fn, 0)) {
                            BuiltInVar.NR.calculate("+", C_INTEGER1);
                            BuiltInVar.FNR.calculate("+", C_INTEGER1);
                            try {
                                // All main statements run for each record. A NextException from
                                // next or nextfile skips the rest of them, and the record loop
                                // goes on.
                                for (Object stmt : sTree.main) {
                                    eval(stmt);
                                }
                            } catch (NextException next) {
                                // 'nextfile' may have switched the current file.
                                fn = BuiltInVar.FILENAME.get();
                            }
                        } //while getline;
                        // Once getline returns null for the current file, the next one is taken.
                        fn = nextfile();
                    } //while for next file.
                }
            } catch (ExitException exit) {
                // An exit in begin or main leaves the input loop, but the end statements below
                // still run.
                if (Frame.GLOBALS.containsKey(AWK_PLUS_FOR_ANDROID)) {
                    Frame.GLOBALS.put(AWK_PLUS_FOR_ANDROID, exit.value);
                } else {
                    intExit = exit.value();
                }
            }
            try {
                // An exit inside the end statements stops them, and its value replaces any earlier
                // exit code.
                if (0 != sTree.end.length) {
                    Frame._startBlockContext();
                    eval(sTree.end);
                }
            } catch (ExitException exit) {
                if (Frame.GLOBALS.containsKey(AWK_PLUS_FOR_ANDROID)) {
                    Frame.GLOBALS.put(AWK_PLUS_FOR_ANDROID, exit.value);
                } else {
                    intExit = exit.value();
                }
            }
        } catch (Throwable ex) {
            // report the root cause and the interpreter's trace.
            Throwable cause = ex;
            // Script throws reach here wrapped by eval, so the chain is walked to its root. The
            // error is rethrown after the report, so the caller sees that the run failed.
            while (null != cause.getCause()) {
                cause = cause.getCause();
            }
            cause.printStackTrace();
            System.err.println(logging.snap());
            throw ex;
        } finally {
            // Runs after a normal finish and also when an error is being rethrown.
            close();
        }
        return intExit;
    }

    // For an array, every element except the last is evaluated for its side effects, and the value
    // of the last is returned. For [a, b, c]: a is evaluated and input becomes [b, c]; then b is
    // evaluated and input becomes c, whose value is returned. An empty array is returned as it is.
    @Override
    Object eval(Object input) {
        try {
            for (; ; ) {
                if (input instanceof Object[]) {
                    Object[] stmts = (Object[]) input;
                    int len = stmts.length;
                    if (1 == len) {
                        input = stmts[0];
                    } else if (1 < len) {
                        eval(stmts[0]);
                        input = Arrays.copyOfRange(stmts, 1, stmts.length);
                    } else {
                        return stmts;
                    }
                } else {
                    break;
                }
            }

            // Plain values are already evaluated and are returned unchanged.
            if ((input instanceof CharSequence) || (input instanceof Number) || (input instanceof Boolean)) return input;
            if (input instanceof Term.YyValue) {
                return ((Term.YyValue) input).value;
            } else if (input instanceof Node.Root) {
                // Each node is logged before it is evaluated; execute prints the logging snapshot
                // when a run fails.
                logging.log((Node.Root) input);
                if (input instanceof Node.YyVariable) {
                    Node.YyVariable p = (Node.YyVariable) input;
                    String name = p.name;
                    // A bare NAME that matches a user function is a call with no arguments; any
                    // other variable node is read, with its index turned into a key by mkIndex.
                    if (p instanceof Node.NAME && sTree.func.containsKey(name)) {
                        /* user defined function called without parameters. */
                        return callFunction(name, EMPTY_ARRAY);
                    }
                    return _getValue(name, mkIndex(p.index));
                } else if (input instanceof Node.YyeValue) {
                    return yyeValue((Node.YyeValue) input);
                } else if (input instanceof Node.YyStatement) {
                    return yyStatement((Node.YyStatement) input);
                } else if (input instanceof Node.Call) {
                    Node.Call p = (Node.Call) input;
                    return callFunction(p.name, p.args);
                } else if (input instanceof Node.Invoke) {
                    return invoke((Node.Invoke) input);
                } else if (input instanceof Node.Getline) {
                    Node.Getline p = (Node.Getline) input;
                    String fn = "" + eval(p.filename);
                    Node.YyVariable vv = (Node.YyVariable) p.args[0];
                    String key = mkIndex(vv.index);
                    String rs;
                    // For a "$" target, getline stores the record into the field selected by key.
                    // For any other target, the line read is assigned to the variable.
                    if ("$".equals(vv.name)) {
                        rs = getline(p.rid, fn, key);
                    } else {
                        rs = getline(p.rid, fn);
                        // At the end of input the variable keeps its value.
                        if (null != rs) _putValue(vv.name, key, "=", rs);
                    }
                    // Returns 1 when a line was read and 0 at end of input.
                    return null != rs ? 1 : 0;
                } else if (input instanceof Node.YyNop) {
                    // A no-op node evaluates to 0.
                    return 0;
                }
                throw new IllegalStateException("unmatch: " + Debug.objectOf(input));
            } else {
                throw new IllegalStateException("unmatch: " + Debug.objectOf(input));
            }
        } catch (RuntimeException skip) {
            // RuntimeExceptions pass through unchanged, so callers can catch them by type; any
            // other Throwable is wrapped in a RuntimeException.
            throw skip;
        } catch (Throwable execute) {
            throw new RuntimeException(execute);
        }
    }

    // Evaluates expression nodes: negation and truth tests, comparisons and logic, arithmetic, and
    // increment or decrement.
    private Object yyeValue(Node.YyeValue e) {
        String name = e.name;
        if (e instanceof Node.B00l) {
            Node.B00l p = (Node.B00l) e;
            boolean bo = _if(eval(p.expr));
            // With NOT_OP the truth value is flipped: bo true gives (false == true), which is
            // false. With any other name, bo is returned unchanged.
            return !Node.NOT_OP.equals(name) == bo;
        } else if (e instanceof Node.Comp) {
            Node.Comp p = (Node.Comp) e;
            // 'is' tests the left value against the imported class name. 'as' still evaluates its
            // left side but always yields 0.
            if ("is".equals(name) || "as".equals(name)) {
                Object obj = eval(p.left);
                Object claz = applyImport(p.right.toString());
                if ("is".equals(name)) {
                    return _is(obj, claz.toString());
                } else if (!appliedAsMessage) {
                    appliedAsMessage = true;
                    System.err.println(" 'as'(forced cast) is not supported by the interpreter.");
                }
                return 0;
            } else if ("in".equals(name) && (p.left instanceof Node.Call)) {
                Node.Call call = (Node.Call) p.left;
                return _in(eval(p.right), mkIndex(call.args));
            } else if (name.matches("[|]{1,2}")) {
                return _if(eval(p.left)) || _if(eval(p.right));
            } else if (name.matches("&{1,2}")) {
                return _if(eval(p.left)) && _if(eval(p.right));
            } else if (RX_INT_NUMBER.matcher(name).find()) {
                return _p2p(name, eval(p.left), eval(p.right));
            } else if ("in".equals(name)) {
                return _in(eval(p.right), eval(p.left));
            } else {
                // Any other operator name, such as an ordinary comparison, is handled by _if with
                // the name and both values.
                return _if(name, eval(p.left), eval(p.right));
            }
        } else if (e instanceof Node.Calc) {
            Node.Calc o = (Node.Calc) e;
            return AtomicNumber.calculate(name, eval(o.left), eval(o.right));
        } else if (e instanceof Node.IncDec) {
            Node.IncDec p = (Node.IncDec) e;
            // NUMBER_OP only converts its operand to a normalised number and changes no variable.
            // Any other operator here needs a variable operand, which _putValue updates with that
            // operator and 1.
            if (Node.NUMBER_OP.equals(name)) {
                return NumHelper.normalise(NumHelper.doubleValue(eval(p.expr)));
            }
            Node.YyVariable L = (Node.YyVariable) p.expr;
            return _putValue(L.name, mkIndex(L.index), name, 1);
        }
        throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
    }

    private Object yyStatement(Node.YyStatement e) throws Throwable {
        Keyword id = e.id;
        if (e instanceof Node.Ass) {
            return assignStmt((Node.Ass) e);
        } else if (e instanceof Node.If) {
            Node.If p = ((Node.If) e);
            Object bo = _if(eval(p.cc)) ? eval(p.left) : eval(p.right);
            // An if statement yields 0; any other If node, such as a conditional expression,
            // yields the value of the branch taken.
            return Keyword.SymIF == id ? 0 : bo;
        } else if (e instanceof Node.Stmt) {
            simpleStmt((Node.Stmt) e);
            return 0;
        } else if (e instanceof Node.ForIn) {
            Node.ForIn p = (Node.ForIn) e;
            Iterator<?> jIte = iterator(eval(p.e2));
            // A var or val loop variable is first declared locally with "" as its value; then each
            // element is assigned to it with a null index.
            if (Keyword.SymVAL == p.e1.id || Keyword.SymVAR == p.e1.id) {
                assignStmt(new Node.Ass(Keyword.SymVAR, "=", p.e1, "", Flags.T11ANY, ""));
            }
            boolean hasNext = true;
            while (hasNext && jIte.hasNext()) {
                Object k = jIte.next();
                try {
                    // Each item from the iterator is itself evaluated before it is assigned.
                    _putValue(p.e1.name, null, "=", eval(k));
                    eval(p.stmt);
                } catch (BreakException ex) {
                    hasNext = false;
                } catch (ContinueException ok) {
                    //next loop;
                }
            }
            return 0;
        } else if (e instanceof Node.For) {
            Node.For p = (Node.For) e;
            // The order is init, test, body, then update and test on later passes. A continue is
            // caught inside the loop, so the update still runs before the next test, while a break
            // skips both.
            eval(p.e1);
            boolean is1st = true;
            boolean hasNext = true;
            while (hasNext) {
                try {
                    if (is1st) {
                        is1st = false;
                    } else {
                        eval(p.e3);
                    }
                    if (_if(eval(p.e2))) {
                        eval(p.stmt);
                    } else {
                        hasNext = false;
                    }
                } catch (BreakException ex) {
                    hasNext = false;
                } catch (ContinueException ok) {
                    //next loop;
                }
            }
            return 0;
        } else if (e instanceof Node.While) {
            Node.While p = (Node.While) e;
            // In a do loop the first body runs without a test, and the condition is checked only
            // after each body.
            boolean isDO = (Keyword.SymDO == id || Keyword.SyyBDO == id);
            boolean hasNext = true;
            while (hasNext && (isDO || _if(eval(p.cc)))) {
                try {
                    eval(p.stmt);
                } catch (BreakException ex) {
                    hasNext = false;
                } catch (ContinueException note) {
                    //next loop;
                }
                // The condition is checked after a continue too, but not after a break.
                if (hasNext && isDO) {
                    hasNext = _if(eval(p.cc));
                }
            }
            return 0;
        } else if (e instanceof Node.Del) {
            Node.Del p = (Node.Del) e;
            String key = mkIndex(p.e.index);
            // Deleting an element of "$" sets the field to "" instead of removing it.
            if ("$".equals(p.e.name)) {
                BuiltInVar.$.putAt(key, "");
            } else {
                _VARIABLES._remove(p.e.name, key);
            }
            return 0;
        } else if (e instanceof Node.Print) {
            Node.Print p = (Node.Print) e;
            String fn = "" + eval(p.filename);
            // The output target and all arguments are evaluated before print or printf is chosen.
            Object[] args = evalArgs(p.args);
            if ("print".equals(p.name)) {
                return print(p.rid, fn, args);
            }
            return _printf(p.rid, fn, args);
        } else if (e instanceof Node.Try) {
            return tryCatch((Node.Try) e);
        } else if (e instanceof Node.Throw) {
            Object obj = eval(((Node.Throw) e).expr);
            // Only Throwable values are thrown; any other value makes the throw statement a no-op
            // that yields 0.
            if (obj instanceof Throwable) {
                throw (Throwable) obj;
            }
            return 0;
        } else if (e instanceof Node.FnI) {
            return 0;
        }
        throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
    }

}
