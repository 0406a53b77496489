/*
 * Defines the node types the parser builds for a script's syntax tree. Every node extends Root,
 * which records whether the node is an expression and the lexer's line number when the node was
 * created. The abstract families are values with an operator name and type flag, variables with a
 * name and index list, statements, calls with an argument list, and no-op text nodes. Child slots
 * are typed Object, so a child may be another node, an Object[] list or a plain value. The
 * toString methods render nested trees as text, using Arrays.toString wherever a slot may hold an
 * array.
 */
package plus.lex;

import java.util.Arrays;

public final class Node {
    /**
     * An Object[] is rendered element by element through Arrays.toString, and anything else
     * through its own toString; a null argument fails the instanceof test and then throws
     * NullPointerException on toString.
     */
    public static String mkString(Object object) {
        return (object instanceof Object[]) ? Arrays.toString((Object[]) object)
                : object.toString();
    }

    /**
     * genCompare in PerseHelper uses this as the name of the B00l node it builds when it wraps a
     * value that is neither boolean nor a regex in a truth test.
     */
    public static final String BOOL_OP = "?";
    public static final String NOT_OP = "!";
    public static final String CONCAT_OP = "cat_";
    public static final String INDEX_OP = "INDEX";
    public static final String NUMBER_OP = "NUMBER";

    /**
     * Only holds constants and nested types, so it is never instantiated.
     */
    private Node() {}

    public static abstract class Root {
        public final boolean isEexpression;
        public final int linenumber;

        /**
         * The line number is read from Advance when the node is constructed, so it is whatever
         * line the lexer reports at that moment.
         */
        Root(boolean isExpression) {
            linenumber = Advance.yyLineNumber();
            isEexpression = isExpression;
        }
    }

    /**
     * The name holds the operator text and is also the rendered form; nType is a type flag that
     * genCompare masks to choose how to wrap the node.
     */
    public static abstract class YyeValue extends Root {
        public final String name;
        public final int nType;

        YyeValue(final String name, final int type) {
            super(true);
            this.name = name;
            this.nType = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Binary arithmetic node, always typed T01NUM; either operand may be a node, a value or an
     * Object[] list.
     */
    public static class Calc extends YyeValue {
        public final Object left;
        public final Object right;

        public Calc(final String op, final Object left, final Object right) {
            super(op, Flags.T01NUM);
            this.left = left;
            this.right = right;
        }

        @Override
        public final String toString() {
            // Array operands are expanded, so Calc("+", 1, new Object[]{2, 3}) renders as "(1 +
            // [2, 3])".
            return "(" + ((left instanceof Object[]) ? Arrays.toString((Object[]) left) : left)
                    + ' ' + name + ' '
                    + ((right instanceof Object[]) ? Arrays.toString((Object[]) right) : right) + ')';
        }
    }

    /**
     * Unary node typed T01NUM; with name "++" and expr x it renders as "++(x)".
     */
    public static class IncDec extends YyeValue {
        public final Object expr;

        public IncDec(final String op, final Object expr) {
            super(op, Flags.T01NUM);
            this.expr = expr;
        }

        @Override
        public final String toString() {
            return name + "(" + expr + ")";
        }
    }

    /**
     * Unary boolean wrapper. Its type T02BOOL matches Comp, so genCompare returns it unchanged instead
     * of wrapping it again.
     */
    public static class B00l extends YyeValue {
        public final Object expr;

        public B00l(final String op, final Object expr) {
            super(op, Flags.T02BOOL);
            this.expr = expr;
        }

        @Override
        public final String toString() {
            // mkString expands an Object[] expression, so an array operand prints its elements
            // rather than an array identity string.
            return name + "(" + mkString(expr) + ")";
        }
    }

    /**
     * Comparison node, typed T02BOOL like B00l.
     */
    public static class Comp extends YyeValue {
        public final Object left;
        public final Object right;

        public Comp(final String op, final Object left, final Object right) {
            super(op, Flags.T02BOOL);
            this.left = left;
            this.right = right;
        }

        @Override
        public final String toString() {
            // Operands are joined directly, so unlike Calc an Object[] operand is not expanded.
            return "(" + left + ' ' + name + ' ' + right + ")";
        }
    }

    /**
     * Base for variable references; index must not be null because toString reads its length, and
     * name is the only non-final field here, so it can be reassigned after construction.
     */
    public static abstract class YyVariable extends Root {
        public final Keyword id;
        public String name;
        public final Object[] index;

        YyVariable(final Keyword id, final String name, final Object[] index) {
            super(true);
            this.id = id;
            this.name = name;
            this.index = index;
        }

        @Override
        public String toString() {
            // An empty index prints just the name, so name "a" with index {1, 2} gives "a[1, 2]"
            // and with no index gives "a".
            return (index.length == 0) ? name : (name + Arrays.toString(index));
        }
    }

    public static class NAME extends YyVariable {
        /**
         * Every NAME shares this one zero-length array; sharing works because a zero-length array
         * has no slots to change.
         */
        private static final Object[] EMPTY_INDEX = new Object[0];

        public NAME(final Keyword type, final String name) {
            super(type, name, EMPTY_INDEX);
        }

        /**
         * Always prints only the name, which matches the inherited result because the index is
         * always empty.
         */
        @Override
        public final String toString() {
            return name;
        }
    }

    /**
     * The keyword is always SyyARRAY, and toString always prints brackets, so an empty index
     * renders as "a[]".
     */
    public static class Arr extends YyVariable {
        public Arr(final String name, final Object[] index) {
            super(Keyword.SyyARRAY, name, index);
        }

        @Override
        public final String toString() {
            return name + Arrays.toString(index);
        }
    }

    /**
     * Statements pass false to Root, so isEexpression is false for every statement node.
     */
    public static abstract class YyStatement extends Root {
        public final Keyword id;

        YyStatement(final Keyword id) {
            super(false);
            this.id = id;
        }
    }

    /**
     * Assignment statement: name holds the operator and can be reassigned, left is the target
     * variable, and nType and sType carry its type as a flag and as text.
     */
    public static class Ass extends YyStatement {
        public String name;
        public final YyVariable left;
        public final Object right;
        public final int nType;
        public final String sType;

        public Ass(final Keyword id, final String op, final YyVariable left,
                final Object right, final int nodeType, final String sType) {
            super(id);
            name = op;
            this.left = left;
            this.right = right;
            nType = nodeType;
            this.sType = sType;
        }

        @Override
        public final String toString() {
            // With keyword k, target x, operator "=" and value 1 this renders as "(k x = 1)".
            return "(" + id + ' ' + left + ' ' + name	+ ' ' + right + ")";
        }
    }

    /**
     * Statement with one keyword and one expression plus a type flag; it renders as the keyword's
     * name followed by the expression.
     */
    public static class Stmt extends YyStatement {
        public final Object e;
        public final int nType;

        public Stmt(final Keyword id, final Object e, final int nodeType) {
            super(id);
            this.e = e;
            nType = nodeType;
        }

        @Override
        public final String toString() {
            return id.name() + ' ' + e;
        }
    }

    /**
     * The keyword is always SymCATCH; name, claz and stmt hold the bound name, the class names and
     * the body, and toString leaves the name out.
     */
    public static class Catch extends YyStatement {
        public final String name;
        public final String[] claz;
        public final Object[] stmt;

        public Catch(final String name, final String[] claz, final Object[] stmt) {
            super(Keyword.SymCATCH);
            this.name = name;
            this.claz = claz;
            this.stmt = stmt;
        }

        @Override
        public final String toString() {
            return "catch " + Arrays.toString(claz) + Arrays.toString(stmt);
        }
    }

    /**
     * Statement with three expression slots and a body list, printed as "id((e1;e2;e3)[body])".
     */
    public static class For extends YyStatement {
        public final Object e1;
        public final Object e2;
        public final Object e3;
        public final Object[] stmt;

        public For(final Keyword id,
                final Object e1, final Object e2, final Object e3, final Object[] stmt) {
            super(id);
            this.e1 = e1;
            this.e2 = e2;
            this.e3 = e3;
            this.stmt = stmt;
        }

        @Override
        public final String toString() {
            return id + "((" + e1 + ';' + e2 + ';' + e3 + ")"
                    + Arrays.toString(stmt) + ")";
        }
    }

    /**
     * Loop over a variable e1 and an expression e2, printed as "id((e1 in e2)[body])".
     */
    public static class ForIn extends YyStatement {
        public final YyVariable e1;
        public final Object e2;
        public final Object[] stmt;

        public ForIn(final Keyword id, final YyVariable e1, final Object e2, final Object[] stmt) {
            super(id);
            this.e1 = e1;
            this.e2 = e2;
            this.stmt = stmt;
        }

        @Override
        public final String toString() {
            return id + "((" + e1 + " in " + e2 + ")" + Arrays.toString(stmt) + ")";
        }
    }

    /**
     * Delete statement whose target is a variable node, either a plain NAME or an indexed Arr.
     */
    public static class Del extends YyStatement {
        public final YyVariable e;

        public Del(final YyVariable e) {
            super(Keyword.SymDELETE);
            this.e = e;
        }

        @Override
        public final String toString() {
            return "delete(" + e + ")";
        }
    }

    /**
     * Function declaration with the keyword SyyFN; argsLength is stored apart from parm, and
     * toString leaves out sType, comment and annotation.
     */
    public static class Func extends YyStatement {
        public final String name;
        public final FnP[] parm;
        public final int argsLength;
        public final int nType;
        public final String sType;
        public final String[] comment;
        public final String[] annotation;
        public final Object[] stmt;

        public Func(final String name, final FnP[] parm, final int argsLength, final int nType,
                final String sType, final String[] comment, final String[] annotation,
                final Object[] stmt) {
            super(Keyword.SyyFN);
            this.name = name;
            this.parm = parm;
            this.argsLength = argsLength;
            this.nType = nType;
            this.sType = sType;
            this.comment = comment;
            this.annotation = annotation;
            this.stmt = stmt;
        }

        @Override
        public final String toString() {
            return name + "(" + Arrays.toString(parm) + ","
                    + argsLength + "," + nType + "," + Arrays.toString(stmt)
                    + ")";
        }
    }

    /**
     * Holds only a name under the keyword SyyFNI, and prints as that name.
     */
    public static class FnI extends YyStatement {
        public final String name;

        public FnI(final String name) {
            super(Keyword.SyyFNI);
            this.name = name;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    /**
     * Function parameter: the name plus a type given both as a flag and as text.
     */
    public static class FnP extends YyStatement {
        public final String name;
        public final int nType;
        public final String sType;

        public FnP(final String name, final int nodeType, final String sType) {
            super(Keyword.SyyFNP);
            this.name = name;
            nType = nodeType;
            this.sType = sType;
        }

        @Override
        public final String toString() {
            // An empty sType falls back to the flag in hex, so name "x" with nType 0x211 prints
            // "x:211"; a non-empty sType such as "String" prints "x:String"; a null sType throws
            // here.
            return name + ':' + ((sType.isEmpty()) ? Integer.toHexString(nType)
                    : sType);
        }
    }

    /**
     * Loop statement with a condition cc and a body list, printed as "id(cc,[body])".
     */
    public static class While extends YyStatement {
        public final Object cc;
        public final Object[] stmt;

        public While(final Keyword id, final Object cc, final Object[] stmt) {
            super(id);
            this.cc = cc;
            this.stmt = stmt;
        }

        @Override
        public final String toString() {
            return id + "(" + cc + "," + Arrays.toString(stmt) + ")";
        }
    }

    public static class If extends YyStatement {
        public final Object cc;
        public final Object[] left;
        public final Object[] right;

        public If(final Keyword id, final Object cc, final Object[] left, final Object[] right) {
            super(id);
            this.cc = cc;
            this.left = left;
            this.right = right;
        }

        @Override
        public final String toString() {
            // Only the SymIF keyword prints the "if(cc)" form; any other keyword prints the
            // "(cc)?" form, so cc "a" with branches [1] and [2] gives "(a)?[1],[2]".
            String w = (Keyword.SymIF == id) ? ("if(" + cc + ')') : ("(" + cc + ")?");
            return w + Arrays.toString(left) + "," + Arrays.toString(right);
        }
    }

    /**
     * The keyword is always SymTRY; e1, e2 and e3 hold the body statements, the Catch clauses and
     * the third statement list, each printed with Arrays.toString.
     */
    public static class Try extends YyStatement {
        public final Object[] e1;
        public final Catch[] e2;
        public final Object[] e3;

        public Try(final Object[] e1, final Catch[] e2, final Object[] e3) {
            super(Keyword.SymTRY);
            this.e1 = e1;
            this.e2 = e2;
            this.e3 = e3;
        }

        @Override
        public final String toString() {
            return "try(" + Arrays.toString(e1) + Arrays.toString(e2)
                    + Arrays.toString(e3) + ")";
        }
    }

    /**
     * Holds the one expression given to the SymTHROW statement.
     */
    public static class Throw extends YyStatement {
        public final Object expr;

        public Throw(final Object expr) {
            super(Keyword.SymTHROW);
            this.expr = expr;
        }

        @Override
        public final String toString() {
            return "throw(" + expr + ")";
        }
    }

    /**
     * Base for call expressions; Root gets true, and args and nType hold the argument list and the
     * result type flag.
     */
    public static abstract class YyCall extends Root {
        public final Keyword id;
        public final String name;
        public final Object[] args;
        public final int nType;

        YyCall(Keyword id, String name, Object[] args, final int nodeType) {
            super(true);
            this.id = id;
            this.name = name;
            this.args = args;
            nType = nodeType;
        }
    }

    /**
     * Named call under the keyword SyyCALL, printed as the name followed by its arguments, such as
     * "f[1, 2]".
     */
    public static class Call extends YyCall {
        public Call(final String name, final Object[] args, int nodeType) {
            super(Keyword.SyyCALL, name, args, nodeType);
        }

        @Override
        public final String toString() {
            return name + Arrays.toString(args);
        }
    }

    public static class Getline extends YyCall {
        /**
         * Built once when the class is first loaded: one Arr named "$" with index 0, so its line
         * number is whatever the lexer reported at that moment.
         */
        private static final Object[] DEFAULT_ARGS = {
                new Arr("$", new Integer[] {0})
        };

        public final String rid;
        public final Object filename;

        public Getline(final Object[] args, final String rid, final Object filename) {
            // An empty argument array is replaced by the shared DEFAULT_ARGS, and the result is
            // always typed T03INT; a null args throws on the length check.
            super(Keyword.SyyCALL, "getline", (args.length == 0) ? DEFAULT_ARGS : args,
                    Flags.T03INT);
            this.rid = rid;
            this.filename = filename;
        }

        @Override
        public final String toString() {
            // Renders the arguments, the quoted rid, then the filename, for example
            // "getline([$[0]]: '<'f)".
            return name + "(" + Arrays.toString(args) + ": '" + rid + "'" + filename + ")";
        }
    }

    /**
     * Print is a statement (isEexpression false) despite its SyyCALL keyword, and unlike Getline
     * it keeps an empty argument list as given.
     */
    public static class Print extends YyStatement {
        public final String name;
        public final Object[] args;
        public final String rid;
        public final Object filename;

        public Print(final String name, final Object[] args, final String rid,
                final Object filename) {
            super(Keyword.SyyCALL);
            this.name = name;
            this.args = args;
            this.rid = rid;
            this.filename = filename;
        }

        @Override
        public final String toString() {
            return name + "(" + Arrays.toString(args) + ": `" +
                    rid + "`" + filename + ")";
        }
    }

    /**
     * Call on the target obj, with isMethod flagging the kind of call and sType its type as text.
     */
    public static class Invoke extends YyCall {
        public final Object obj;
        public final String sType;
        public final boolean isMethod;

        public Invoke(final Keyword id, final Object obj,
                final String name, final Object[] args, final int nodeType, final String sType,
                final boolean isMethod) {
            super(id, name, args, nodeType);
            this.obj = obj;
            this.sType = sType;
            this.isMethod = isMethod;
        }

        @Override
        public final String toString() {
            // An Object[] target is expanded, so it renders as "id [a, b].m[x]" rather than as an
            // array identity string.
            return id + " " + ((obj instanceof Object[]) ? Arrays.toString((Object[]) obj) : obj)
                    + "." + name + Arrays.toString(args);
        }
    }

    /**
     * Carries raw text in value; Root is given true, so these nodes report themselves as
     * expressions.
     */
    public static abstract class YyNop extends Root {
        public final String value;

        YyNop(final String value) {
            super(true);
            this.value = value;
        }
    }

    /**
     * Does not override toString, so it prints with Object's default form rather than its value.
     */
    public static class Comment extends YyNop {
        public Comment(final String value) {
            super(value);
        }
    }

    public static class Annotation extends YyNop {
        public Annotation(final String value) {
            super(value);
        }

        /**
         * Annotations print as their raw text.
         */
        @Override
        public final String toString() {
            return value;
        }
    }
}
