/*
 * Parses function declarations, call argument lists and dotted invocations, and keeps the type
 * information that links them. Calls record one merged type per argument position in callMAP,
 * keyed by function id. Declarations go into functionMap when they have a body, or into builtinMAP
 * when they end in ';'. Nested functions are named by joining the enclosing names with '$', and
 * functionId holds the current name while a body is parsed. Generated nodes collect in codeBuf,
 * which is emptied with unloadBuffer and refilled with restoreBuffer around each body, so a body's
 * statements stay apart from the enclosing code; updateFunctionDef later folds the recorded call
 * types into each stored declaration.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

abstract class Function extends PerseHelper {

    /**
     * Shared empty argument list, used for zero-argument calls and for declarations without
     * statements.
     */
    static final Object[] EMPTY_ARRAY = new Object[0];
    private static final Integer[] EMPTY_INT_ARRAY = new Integer[0];
    private static final Pattern RX_DOLLAR_SPLIT = Pattern.compile("[$]");
    private static final Pattern RX_DOT_SPLIT = Pattern.compile("[.]");
    /**
     * Matches when the token text starts with one of < | > ; ) } or a newline; right after an
     * opening bracket this means the list has no arguments.
     */
    private static final LexRegx rxENDLIST = new LexRegx("^[<|>;)}\n]");
    private static final Pattern RX_METHOD_NAME = Pattern.compile("[.][^.]+$");

    /**
     * Running counters; functionDeclImpl reads how much each one grew during a single body and
     * then takes that growth back off.
     */
    int cCLOSURE;
    int cRETURN;
    /**
     * Line number that restoreBuffer puts back into Advance each time a saved buffer is restored.
     */
    int lexlinenumber;

    /**
     * Pre-incremented before use, so the first anonymous function is named _anon1_.
     */
    private int varSequence;
    /**
     * Per function id, the merged argument types seen at calls. Each call rewrites its entry, and
     * the entry never gets shorter, except for varargs functions, whose entry is fixed at the
     * parameter count.
     */
    final Map<String, Integer[]> callMAP = new HashMap<>();
    final List<Object> codeBuf = new LexArray<>();
    final Map<String, Node.Func> functionMap = new HashMap<String, Node.Func>();
    /**
     * Declarations that end in ';': they carry parameters and a return type but no statements.
     */
    private final Map<String, Node.Func> builtinMAP = new HashMap<String, Node.Func>();
    /* current Function name. */
    String functionId = "";

    abstract void action();

    /**
     * Returns an empty array for an id that has never been called, so callers can treat that case
     * as length zero.
     */
    private Integer[] applyCallMAP(final String k) {
        final Integer[] x = callMAP.get(k);
        return x == null ? EMPTY_INT_ARRAY : x;
    }

    /**
     * A '(' group holds full expressions; a '{' group is read term by term.
     */
    private Object callArgExpr(final Object op) {
        return "(".equals(op) ? expression() : term();
    }

    abstract Object term();

    /**
     * Reads consecutive argument groups and joins them into one list, so f(a)(b, c) yields [a, b,
     * c]. A '(' opens a group only when no space comes before it.
     */
    Object[] callArgments() {
        final Collection<Object> buf = new ArrayList<Object>();
        // read arguments.
        while (("(".equals(tok) && !yyHasLEFTSPACE)
                || "{".equals(tok)) {
            // grouping expression.
            final Object op = tok;
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                buf.add(callArgExpr(op));
                while (",".equals(tok)) {
                    eat(tok);
                    buf.add(callArgExpr(op));
                }
            }
            // A closing bracket that doesn't match its opener is left unconsumed for the caller.
            if (("(".equals(op) && ")".equals(tok))
                    || ("{".equals(op) && "}".equals(tok))) {
                advance();
            }
        }
        return buf.toArray();
    }

    /**
     * Resolves the name through the enclosing function scopes before recording the call.
     */
    Node.YyCall callStmt(final String name) {
        return callStmtImpl(getFunctionId(name), callArgments());
    }

    /**
     * Merges the argument types of one call into the signature kept in callMAP and builds the call
     * node. The return type comes from a user function, then from a ';' declaration, and is T26NIL
     * when neither knows the id. With a varargs last parameter the record is cut to the parameter
     * count, so surplus arguments leave no type; otherwise it covers the longer of this call and
     * the earlier calls.
     */
    Node.YyCall callStmtImpl(final String id, final Object[] args) {
        boolean hasVarArgs = false;
        int parmlen;
        int argslen = args.length;
        int rtyp;
        Node.Func x = functionMap.get(id);

        if (x != null) {
            parmlen = x.argsLength;
            rtyp = x.nType;
            if (x.argsLength > 0 && Flags.isVarArgs(x.parm[x.argsLength - 1].nType)) {
                hasVarArgs = true;
            }
        } else {
            x = builtinMAP.get(id);
            if (x != null) {
                parmlen = x.argsLength;
                rtyp = x.nType;
                if (x.argsLength > 0 && Flags.isVarArgs(x.parm[x.argsLength - 1].nType)) {
                    hasVarArgs = true;
                }
            } else {
                parmlen = argslen;
                rtyp = Flags.T26NIL; // type used when no declaration is known
            }
        }

        Integer[] cald = applyCallMAP(id);
        final int caldlen = cald.length;
        Integer[] arr = new Integer[hasVarArgs ? parmlen : Math.max(argslen, caldlen)];
        final int len = arr.length;
        for (int i = 0; len > i; i++) {
            int paramType;
            if (caldlen > i) {
                paramType = cald[i];
            } else {
                paramType = Flags.T26NIL;
            }
            final int argType;
            // Types that differ in the T12X15M bits are reconciled with the earlier recorded type
            // through checkType; a missing argument takes the recorded type as it is.
            final int paramMask = paramType & Flags.T12X15M;
            int resType = argType = argslen > i ? Type.getNodeType(args[i]) : paramType;
            final int argMask = argType & Flags.T12X15M;
            if (paramMask != argMask) {
                resType = checkType(resType, paramType);
            }
            // A position unknown both from earlier calls and from this call is recorded as T11ANY.
            if (Flags.T26NIL == paramType && Flags.T26NIL == argType) {
                resType = Flags.T11ANY;
            } else if (Flags.isArray(resType) && argslen > i) {
                if (args[i] instanceof Node.NAME) {
                    final int typ = Symbols.getType(((Node.NAME) args[i]).name);
                    if (Flags.isArray(typ)) {
                        resType = typ;
                    }
                } else {
                    resType &= ~Flags.T16ARRAY;
                }
            }
            // Flags.T20ASSIGN is never stored in a recorded type.
            arr[i] = resType & ~Flags.T20ASSIGN;
        }
        // The second argument of split and the third argument of sub or gsub are marked as
        // assigned, as an array of T11ANY or as a reference.
        if (1 < args.length && "split".equals(id)) {
            final int typ = Flags.T20ASSIGN | Flags.T16ARRAY | Flags.T11ANY;
            updateType((Node.YyVariable) args[1], typ, typ);
        } else if (2 < args.length && ("gsub".equals(id) || "sub".equals(id))) {
            final int typ = Flags.T20ASSIGN | Flags.T18REF;
            updateType((Node.YyVariable) args[2], typ, typ);
        }
        callMAP.put(id, arr);
        return new Node.Call(id, args, rtyp);
    }

    /**
     * Takes the name from a NAME or keyword token, or invents _anonN_ when neither follows. The
     * enclosing buffer is set aside during the declaration, and functionId moves to the nested
     * name through Symbols.startLocal and back through Symbols.endLocal. A nested function leaves
     * an FnI node in the enclosing code. An anonymous function is returned as a zero-argument
     * call, typed from its symbol.
     */
    Node.Root functionDecl() {
        String name;
        boolean isAnonymous;
        if (tok instanceof Node.NAME) {
            final Node.NAME x = (Node.NAME) tok;
            advance();
            name = x.name;
            isAnonymous = false;
        } else if (tok instanceof Keyword) {
            final Keyword x = (Keyword) tok;
            advance();
            name = Keyword.toName(x);
            isAnonymous = false;
        } else {
            name = makeAnonymousName();
            isAnonymous = true;
        }
        final String fullname;
        functionId = fullname = Symbols.startLocal(makeFunctionId(name));
        final Object[] backup = unloadBuffer();
        functionDeclImpl(fullname);
        restoreBuffer(backup);
        functionId = Symbols.endLocal(fullname);
        if (!fullname.equals(name)) {
            gen(new Node.FnI(fullname));
        }
        return isAnonymous ? new Node.Call(fullname, EMPTY_ARRAY, Symbols.getType(fullname)) : new Node.FnI(fullname);
    }

    /**
     * Parses the parameter groups, the return type, and either ';' or a body, then stores the
     * result. Annotations collected so far are taken over and cleared. Parameters from every '('
     * group are kept, but argsLength counts only the first group: for f(a, b)(c) it is 2, with
     * three parameters.
     */
    private void functionDeclImpl(final String name) {
        String[] anno = yyAnnotation.moveArray();
        final LexArray<Node.FnP> parm = new LexArray<Node.FnP>();
        int linenumber = yyLexNumber;
        int declType;
        String sType;

        Symbols.setLocalDefMode(true);
        boolean hasLength = false;
        int callPrmlen = 0;
        while ("(".equals(tok)) {
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                boolean hasNext = true;
                while (hasNext) {
                    final Object o = term();
                    if (o instanceof Node.YyVariable) {
                        final Node.YyVariable x = (Node.YyVariable) o;
                        final TypeHelper.T4Types rr = optType(x.name, false);
                        declType = rr.nType;
                        sType = rr.sType;
                        // update or set (function parameter)
                        parm.add(new Node.FnP(x.name, declType, sType));
                    }
                    if (",".equals(tok)) {
                        eat(tok);
                    } else {
                        hasNext = false;
                    }
                }
            }
            eat(")");
            if (!hasLength) {
                hasLength = true;
                callPrmlen = parm.size();
            }
        }
        // The optional type annotation on the name gives the declared return type and its type
        // string.
        final TypeHelper.T4Types rr = optType(name, false);
        declType = rr.nType;
        sType = rr.sType;
        Symbols.setLocalDefMode(false);
        int argslen;
        final int parmlen = parm.size();
        // argument length
        argslen = (hasLength ? callPrmlen : parmlen);
        final String[] comment = getCommentArray();
        if (";".equals(tok)) {
            eat(tok); // ;
            nl();
            // function is placed in to builtinMAP
            builtinMAP.put(name, new Node.Func(name, parm.toArray(new Node.FnP[parmlen]), argslen, declType, sType, comment, anno, EMPTY_ARRAY));
        } else {
            // userfunction
            final Object[] backup = unloadBuffer(); // save
            final int closureCount = cCLOSURE;
            final int returnCount = cRETURN;
            // Parses the body into the buffer that was just emptied, so stmt below holds only this
            // body's code.
            action();
            // send Parameter Type information
            for (int i = 0; parmlen > i; i++) {
                final Node.FnP x = parm.get(i);
                final int symbolsType = Symbols.getType(x.name);
                int paramType;
                if (Flags.T26NIL == x.nType) {
                    paramType = symbolsType;
                } else {
                    paramType = x.nType;
                }
                final int pType = checkType(paramType, symbolsType);
                final Node.FnP newnode = new Node.FnP(x.name, pType, x.sType);
                parm.set(i, newnode);
            }
            final Object[] stmt = unloadBuffer();
            // restore file state
            restoreBuffer(backup);
            int ntype = Symbols.getType(name);
            // An undetermined return type defaults to Flags.T00VOID.
            if (Flags.T26NIL == ntype) {
                ntype = Flags.T00VOID;
            }
            // closure
            final int cCLOSURE_local = cCLOSURE - closureCount;
            cCLOSURE -= cCLOSURE_local;
            if (cCLOSURE_local > 0) {
                ntype |= Flags.T22CLOSURE;
            }
            // multireturn
            final int cRETURN_local = cRETURN - returnCount;
            cRETURN -= cRETURN_local;
            if (1 < cRETURN_local) {
                ntype |= Flags.T23RETURNS;
            }
            // restoreBuffer moved the line number to lexlinenumber, so it is set back to the
            // declaration line before the entry is built.
            Advance.yyLineNumber(linenumber);
            functionMap.put(name,
                    new Node.Func(name, parm.toArray(new Node.FnP[parmlen]),
                            argslen, ntype, sType, comment, anno, stmt));
        }
    }

    /**
     * Appends to whichever buffer is current: the enclosing code, or the body being parsed.
     */
    void gen(final Object x) {
        codeBuf.add(x);
    }

    /* Resolves a function name, searching the enclosing function scopes. */
    String getFunctionId(final String name) {
        // A match on the current function, on the nested id, or on a known declaration wins.
        // Otherwise each enclosing scope is tried from the outermost in. Inside a$b, the name f
        // checks a$b$f first, then a$f and a$b$f in the loop, and falls back to plain f.
        final String k = makeFunctionId(name);
        if (name.equals(functionId) || k.equals(functionId) || functionMap.containsKey(k) || builtinMAP.containsKey(k)) {
            return k;
        }
        // Dotted names are not looked up in function scopes.
        if (name.indexOf('.') >= 0) {
            return name;
        }
        final String[] parts = RX_DOLLAR_SPLIT.split(functionId);
        final StringBuilder sb = new StringBuilder();
        for (final String part : parts) {
            sb.append(part);
            sb.append('$');
            sb.append(name);
            final String key = sb.toString();
            if (functionMap.containsKey(key)) {
                return key;
            }
            // Trims the name but keeps the trailing '$', so the next part extends the prefix.
            sb.setLength(sb.length() - name.length());
        }
        return name;
    }

    /**
     * True for functions with a body and for ';' declarations alike.
     */
    boolean hasFunction(final String name) {
        final String id = getFunctionId(name);
        return builtinMAP.containsKey(id) || functionMap.containsKey(id);
    }

    /**
     * Splits a dotted name into a target and a method, resolving the method through function
     * scopes. With exactly two parts and a known symbol first, the target is that variable, and a
     * closure variable raises cCLOSURE. Otherwise a dotted name's target is the text before its
     * last dot, so x.y.f gives x.y. A single name is a static call with an empty target.
     */
    Node.Invoke invokeStmt(final Keyword id, final String name) {
        final String[] parts = RX_DOT_SPLIT.split(name);
        parts[parts.length - 1] = getFunctionId(parts[parts.length - 1]);
        final Object obj;
        final String method;
        if (2 == parts.length && Symbols.findType(parts[0])) {
            if (Symbols.isClosure(parts[0])) {
                cCLOSURE++;
            }
            obj = new Node.NAME(Keyword.SyyNAME, parts[0]);
            method = parts[1];
        } else if (1 < parts.length) { // x.org.y.name.f
            obj = new Term.BOXING(RX_METHOD_NAME.matcher(name).replaceFirst(""));
            method = parts[parts.length - 1];
        } else {
            obj = new Term.BOXING(""); // STATIC
            method = parts[parts.length - 1];
        }
        return invokeStmtImpl(id, obj, method);
    }

    /**
     * An argument list makes this a method call; without one, the member is taken as a value. A
     * ':' annotation after it sets the result type from optType of "target.method"; otherwise the
     * type is T11ANY with an empty type string.
     */
    Node.Invoke invokeStmtImpl(final Keyword id, final Object obj, final String method) {
        int type;
        Object[] args = EMPTY_ARRAY;
        String sType;
        boolean isMethod = false;

        if ("(".equals(tok)) {
            args = parenlist();
            isMethod = true;
        }
        if (":".equals(tok) && yyText.startsWith(":")) {
            final TypeHelper.T4Types rr = optType(obj + "." + method, false);
            type = rr.nType;
            sType = rr.sType;
        } else {
            type = Flags.T11ANY;
            sType = "";
        }
        // static call: record the call signature; a function value (no argument list) is no call.
        if (isMethod && obj.toString().isEmpty()) {
            callStmtImpl(method, args);
        }
        return new Node.Invoke(id, obj, method, args, type, sType, isMethod);
    }

    private String makeAnonymousName() {
        return "_anon" + ++varSequence + "_";
    }

    /**
     * Builds the nested id for name under functionId: under outer, inner becomes outer$inner. If
     * functionId already ends with $name, as for a recursive call inside outer$inner, the current
     * id is returned unchanged. At top level, or for the current name itself, the name stands
     * alone.
     */
    private String makeFunctionId(final String name) {
        if (functionId.isEmpty() || name.equals(functionId)) {
            return name;
        }
        final String x = "$" + name;
        return functionId.endsWith(x) ? functionId : (functionId + x);
    }

    /**
     * Replaces the buffer with a snapshot from unloadBuffer and resets the line number to
     * lexlinenumber.
     */
    void restoreBuffer(final Object[] a) {
        codeBuf.clear();
        codeBuf.addAll(Arrays.asList(a));
        Advance.yyLineNumber(lexlinenumber);
    }

    /**
     * Takes a snapshot of the buffer and empties it; together with restoreBuffer this lets code
     * collection nest.
     */
    Object[] unloadBuffer() {
        final Object[] x = codeBuf.toArray();
        codeBuf.clear();
        return x;
    }

    // 呼び出し情報から各functionのパラメータ型と引数長を更新します
    void updateFunctionDef() {
        // A declared parameter type wins; otherwise the type recorded from calls is used. A
        // parameter still at T26NIL at or beyond argsLength gets an info message, reported at the
        // function's line with no column.
        for (Map.Entry<String, Node.Func> e : functionMap.entrySet()) {
            final String k = e.getKey();
            final Node.Func x = e.getValue();
            final Integer[] cald;
            Advance.yyLineNumber(x.linenumber);
            yyLexColumn = 0;
            final boolean hasCall = callMAP.containsKey(k);
            final Node.FnP[] arr;
            final int siz;
            cald = applyCallMAP(k);
            final int caldlen = cald.length;
            final int parmlen = x.parm.length;

            arr = new Node.FnP[parmlen];
            for (int i = 0; parmlen > i; i++) {
                final int paramType;
                if (caldlen > i) {
                    paramType = cald[i];
                } else {
                    paramType = Flags.T26NIL;
                }
                final int declType = x.parm[i].nType;
                final int typ;
                if (Flags.T26NIL == declType) {
                    typ = paramType;
                } else {
                    typ = declType;
                }
                if (Flags.T26NIL == typ && x.argsLength <= i) {
                    yyINFOMATION("uninitialized Function Parameter: " + k + "( " + x.parm[i].name + " )");
                }
                arr[i] = new Node.FnP(x.parm[i].name, typ, x.parm[i].sType);
            }
            // When parameter groups made argsLength differ from the parameter count, it is kept.
            // Otherwise a recorded call count that differs replaces it: f(a, b, c) only ever
            // called as f(1) gets 1.
            if (parmlen != x.argsLength) {
                siz = x.argsLength;
            } else {
                siz = (hasCall && parmlen != caldlen) ? caldlen : x.argsLength;
            }
            functionMap.put(k, new Node.Func(k, arr, siz, x.nType, x.sType, x.comment, x.annotation, x.stmt));
        }
    }

}
