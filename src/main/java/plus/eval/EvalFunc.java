/*
 * Calls functions. callFunction evaluates the arguments, then runs either a user function from the
 * syntax tree or a built-in. userFunction opens a local frame and binds the parameters by declared
 * type: scalars by value, arrays by name, varargs collected into an array, and references wrapped.
 * It then gives typed defaults to the parameters left without arguments, runs the body, and takes
 * the value of a ReturnException as its result. Function and ConcurrentFunction wrap a callable
 * together with a captured local context, and Reference is a by-reference handle on one variable
 * element.
 */
package plus.eval;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import plus.BiBase;
import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Node;
import plus.reflect.Listener;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.variable.Frame;

@SuppressWarnings({"all"})
abstract class EvalFunc extends EvalVar {

    // Static, so one lock is shared by every ConcurrentFunction, and their apply calls run one at
    // a time across the process.
    private final static ReentrantLock SYNC = new ReentrantLock();

    // Binds arguments to parameters in order and returns the index of the first parameter left
    // unbound. args holds the argument nodes and vals their evaluated values at the same
    // positions. Passing any argument to a function with no parameters throws.
    private int setUserCallParam(Node.Func fn, Object[] args, final Object[] vals) {
        if (null == args) throw new AssertionError();
        if (null == vals) throw new AssertionError();
        int argslen = args.length;
        int k, i, j;
        if (1 <= argslen && 0 == fn.argsLength) {
            throw new IllegalArgumentException(fn.name + Debug.objectOf(args));
        }
        for (i = 0, k = 0; argslen > k; k++, i++) {
            final String id = fn.parm[i].name;
            final int typ = fn.parm[i].nType;
            // A varargs parameter takes this argument and all the rest. With params (a, ...rest)
            // and 4 arguments, a gets vals[0], rest gets 3 items and k reaches 4, then the outer
            // step makes i 2, which is returned.
            if (Flags.isVarArgs(typ)) {
                Object[] arr = new Object[argslen - k];
                for (j = 0; argslen > k; k++, j++) {
                    Object w;
                    // A reference element must be a variable node and is wrapped with its name and
                    // index key. An array element must be a NAME node, and the array is allocated
                    // under that name.
                    if (Flags.isReference(typ)) {
                        Node.YyVariable variable = (Node.YyVariable) args[k];
                        w = new Reference(variable.name, mkIndex(variable.index));
                    } else if (Flags.isArray(typ)) {
                        Node.NAME name = (Node.NAME) args[k];
                        w = _VARIABLES._allocArray(name.name);
                    } else {
                        w = vals[k];
                    }
                    arr[j] = w;
                }
                Frame._putLocalVar(id, arr);
            } else if (!Flags.isArray(typ)) {
                Frame._putLocalVar(id, vals[k]);
            } else {
                final Object arg = args[k];
                // An array parameter given by name is set up through _allocLocalArray, which
                // receives both the parameter name and the argument's array name.
                if (arg instanceof Node.NAME) {
                    _VARIABLES._allocLocalArray(id, ((Node.NAME) arg).name);
                } else if ((arg instanceof AtomicMap) || (arg instanceof Object[])) {
                    // An array value passed directly, as by apply, is bound as it is.
                    Frame._putLocalVar(id, arg);
                } else {
                    throw new IllegalStateException("unmatch: " + Debug.objectOf(arg));
                }
            }
        }
        return i;
    }

    // Parameters from ix on received no argument. Varargs get EMPTY_ARRAY, arrays get a new local
    // array, integer and number types get a new AtomicNumber, strings get "", and anything else
    // gets 0.
    private void setUserLocalVars(Node.Func fn, int ix) {
        final int len = fn.parm.length;
        for (int i = ix; len > i; i++) {
            final String id = fn.parm[i].name;
            final int typ = fn.parm[i].nType;
            if (Flags.isVarArgs(typ)) {
                /* no arguments passed: empty varargs */
                Frame._putLocalVar(id, EMPTY_ARRAY);
            } else if (Flags.isArray(typ)) {
                _VARIABLES._allocLocalArray(id, null);
            } else {
                Object w;
                if (Flags.isInteger(typ)) {
                    w = new AtomicNumber();
                } else if (Flags.isNumber(typ)) {
                    w = new AtomicNumber();
                } else if (Flags.isString(typ)) {
                    w = "";
                } else {
                    w = 0;
                }
                Frame._putLocalVar(id, w);
            }
        }
    }

    Object callFunction(String name, Object[] args) {
        // Arguments are evaluated before either path is taken, and a user function with a
        // built-in's name is chosen over that built-in.
        return sTree.func.containsKey(name) ? userFunction(name, args, evalArgs(args)) : builtinFunction(name, args, evalArgs(args));
    }

    Object userFunction(String name, Object[] args, Object[] vals) {
        // A fresh local frame is opened before parameters are bound, and it is closed after the
        // body returns or throws.
        Frame._startLocal();
        Node.Func fn = sTree.func.get(name);
        if (null == fn) throw new AssertionError();

        // Typed defaults are filled only after arguments are bound, starting at the index that
        // setUserCallParam returns.
        int ix = setUserCallParam(fn, args, vals);
        setUserLocalVars(fn, ix);
        Object rs;
        try {
            // The body's value is the result unless a return statement throws ReturnException,
            // whose value is used instead.
            rs = eval(fn.stmt);
        } catch (ReturnException ex) {
            rs = ex.value();
        } finally {
            Frame._endLocal();
        }
        return rs;
    }

    // Names that match no built-in cause the sorted user function names to be printed to stderr,
    // and then an error is thrown.
    private Object builtinFunction(String name, final Object[] args, final Object[] vals) {
        if (Node.INDEX_OP.equals(name)) {
            return 0 == vals.length ? null : _index(vals);
        } else if (Node.CONCAT_OP.equals(name)) {
            return _cat(vals);
        } else if ("double".equals(name)) {
            return _double(vals[0]);
        } else if ("float".equals(name)) {
            return _float(vals[0]);
        } else if ("long".equals(name)) {
            return _long(vals[0]);
        } else if ("int".equals(name)) {
            return _int(vals[0]);
        } else if ("gsub".equals(name)) {
            // When gsub or sub gets a variable target, the text left in BuiltInVar.RESULT is
            // written back into that variable afterwards.
            Object[] os = preGsub(args, vals);
            int cc = gsub(os);
            if (2 < os.length) {
                /* variable or $Num */
                postGsub((Node.YyVariable) args[2]);
            }
            return cc;
        } else if ("sub".equals(name)) {
            Object[] os = preGsub(args, vals);
            int cc = sub(os);
            if (2 < os.length) {
                /* variable or $Num */
                postGsub((Node.YyVariable) args[2]);
            }
            return cc;
        } else if ("assertEquals".equals(name)) {
            // The current script line number is passed along for the assertion report.
            return assertEquals(scriptLineNumber(), vals);
        } else if ("assertTrue".equals(name)) {
            return assertTrue(scriptLineNumber(), vals);
        }
        System.err.println(new TreeSet(sTree.func.keySet()));
        throw new IllegalArgumentException("undefined: '" + name + "'");
    }

    // A third argument must be a variable. When it is $[0], only the first two values are kept, so
    // os has length 2 and the write-back in builtinFunction is skipped.
    private Object[] preGsub(Object[] args, Object[] vals) {
        if (2 < args.length) {
            if (!(args[2] instanceof Node.YyVariable)) {
                throw new IllegalArgumentException("Target must be a variable. " + args[2] + " " + args[2].getClass());
            }
            Node.YyVariable target = (Node.YyVariable) args[2];
            if ("$[0]".equals(target.toString())) {
                return Arrays.copyOf(vals, 2);
            }
        }
        return vals;
    }

    private void postGsub(Node.YyVariable e) {
        final String result = BuiltInVar.RESULT.toString();
        // Copies the text in BuiltInVar.RESULT into the target variable or element with a plain
        // assignment.
        _putValue(e.name, mkIndex(e.index), "=", result);
    }

    // Same as Function, but apply holds the shared SYNC lock while it runs.
    protected class ConcurrentFunction extends Function {
        ConcurrentFunction(Object obj, String name, Object[] args) {
            super(obj, name, args);
        }

        @Override
        public Object apply(Object... params) {
            SYNC.lock();
            try {
                return super.apply(params);
            } finally {
                SYNC.unlock();
            }
        }
    }

    // Callable value: with a null obj, name is a user function to call; otherwise name is the
    // method BiBase._invoke calls on obj.
    protected class Function extends Listener {
        private final Object obj;
        private final String name;
        private final Object[] args;
        private final AtomicMap closure;

        Function(Object obj, String name, Object[] args) {
            this.obj = obj;
            this.name = name;
            // The array clone is shallow, so later changes to the caller's array don't change the
            // stored defaults.
            this.args = args.clone();
            // Context captured at creation; each apply passes it to _startNewContext before
            // calling.
            this.closure = Frame._cloneLocalContext();
        }

        @Override
        public Object apply(Object... params) {
            // With no params, the stored args are used. For a user function the same array serves
            // as both nodes and values, so array parameters need NAME nodes, AtomicMap or array
            // values.
            Object[] arr = 0 == params.length ? this.args : params;
            Frame._startNewContext(closure);
            return (null == obj) ? userFunction(name, arr, arr) : BiBase._invoke(this.obj, this.name, arr);
        }

        @Override
        public Object call() {
            return apply(this.args);
        }

        @Override
        public String getName() {
            // Strips everything up to the last '$', because the regex is greedy: "a$b$c" gives
            // "c", and a name without '$' is unchanged.
            return name.replaceFirst("^.*[$]", "");
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // Keeps a variable's name and index key with the value read at creation. apply returns that
    // cached value without reading again, and update writes through _putRefValue and caches what
    // it returns.
    protected static class Reference extends Listener {
        private final String name;
        private final String index;
        private Object value;

        Reference(String name, String index) {
            this.name = name;
            this.index = index;
            this.value = EvalVar._getRefValue(name, index);
        }

        @Override
        public Object apply(Object... params) {
            return this.value;
        }

        @Override
        public Object update(Object newValue) {
            return this.value = EvalVar._putRefValue(name, index, newValue);
        }

        @Override
        public String toString() {
            // Formats as name[index] value, for example "arr[k] 5".
            return name + "[" + index + "] " + this.value;
        }
    }

}
