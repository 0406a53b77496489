/*
 * Provides the statement helpers that Eval dispatches to: try/catch/finally, assignment, and the
 * simple jump statements. tryCatch matches a caught exception against each catch clause's class
 * names in order. assignStmt converts the value according to the declared type and decides whether
 * it goes into a local frame. simpleStmt turns break, continue, exit, next, nextfile and return
 * into exceptions, which the loops in Eval, userFunction and execute catch.
 */
package plus.eval;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.util.NumHelper;
import plus.variable.Frame;

@SuppressWarnings({"all"})
abstract class EvalAssign extends EvalInvoke {

    // True when e is an instance of any named class after import resolution; each name is resolved
    // again on every call, and an empty list gives false.
    private boolean isCatchException(Throwable e, String[] catchs) {
        for (String catchClass : catchs) {
            String path = applyImport(catchClass).toString();
            Class<?> claz = classForName(path);
            if (claz.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    // Only Exception subclasses are matched; other Throwables still run e3 and then propagate.
    // Returns the value of e1 or of the matching catch body. An unmatched exception is rethrown
    // after e3 has run.
    Object tryCatch(Node.Try e) throws Throwable {
        Throwable throwable = null;
        Object result = null;
        try {
            result = eval(e.e1);
        } catch (Exception ex) {
            boolean hasNext = true;
            for (int i = 0, len = e.e2.length; hasNext && len > i; i++) {
                Node.Catch cat = e.e2[i];
                // The exception is bound under each clause's name as that clause is tried, even
                // when its class test then fails.
                Frame._putLocalVar(cat.name, ex);
                boolean bo = isCatchException(ex, cat.claz);
                if (bo) {
                    result = eval(cat.stmt);
                    hasNext = false;
                }
            }
            if (hasNext) {
                throwable = ex;
            }
        } finally {
            eval(e.e3);
        }
        if (exists(throwable)) {
            throw throwable;
        }
        return result;
    }

    Object assignStmt(Node.Ass e) {
        String name = e.left.name;
        String index = mkIndex(e.left.index);
        Object rval = eval(e.right);
        Object dd;
        // A plain "=" in a var declaration converts by the declared type: a number becomes a new
        // AtomicNumber, a string becomes its text, any other type goes through _cloneAtom, and nil
        // is kept. Other "=" assignments pass the value through _strip, and compound operators use
        // it raw.
        if ("=".equals(e.name)) {
            if (Keyword.SymVAR == e.id) {
                if (isNil(rval)) {
                    dd = rval;
                } else if (Flags.isNumber(e.nType)) {
                    dd = new AtomicNumber(NumHelper.numberValue(rval));
                } else if (Flags.isString(e.nType)) {
                    dd = rval.toString();
                } else {
                    dd = _cloneAtom(rval);
                }
            } else {
                dd = _strip(rval);
            }
        } else {
            dd = rval;
        }

        // Outside global definitions, a scalar var or val becomes a local variable, with null
        // stored as "". An indexed one first allocates a local array and then stores the element
        // through _putValue.
        if (!isGlobalDef && (Keyword.SymVAL == e.id || Keyword.SymVAR == e.id)) {
            if (isNil(index)) {
                if (null == dd) {
                    dd = "";
                }
                return Frame._putLocalVar(name, dd);
            }
            _VARIABLES._allocLocalArray(name, null);
        }
        return _putValue(name, index, e.name, dd);
    }

    void simpleStmt(Node.Stmt e) {
        // The operand is evaluated before the jump is thrown, so exit and return carry its value;
        // without an operand they carry 0.
        Object arg = isNil(e.e) ? 0 : eval(e.e);
        if (Keyword.SymBREAK == e.id) {
            throw BreakException.THIS;
        } else if (Keyword.SymCONTINUE == e.id) {
            throw ContinueException.THIS;
        } else if (Keyword.SymEXIT == e.id) {
            throw new ExitException(arg);
        } else if (Keyword.SymNEXT == e.id) {
            throw NextException.THIS;
        } else if (Keyword.SymNEXTFILE == e.id) {
            // nextfile switches files at once; the NextException then ends the current record, and
            // execute reloads FILENAME when it catches it.
            nextfile();
            throw NextException.THIS;
        } else if (Keyword.SymRETURN == e.id) {
            throw new ReturnException(arg);
        }
        throw new IllegalStateException("unmatch: " + e);
    }
}
