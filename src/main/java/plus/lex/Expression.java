/*
 * Parses awk-style expressions by recursive descent from the current token tok and builds tree
 * nodes such as Calc, Comp, Call, Ass, IncDec and Print. Precedence runs from expression through
 * expr, orop (ternary and ||), andop, relativeop, concatop, addop, multiop, unaryop and powerop
 * down to invokeop, term and factor. Each level calls the next tighter one for its operands.
 * printStmt and getlineStmt set cPARENNEST, isPRINTSTAT and isGETLINESTAT so the lower levels
 * leave redirect and pipe tokens for them. Variable types are recorded in Symbols as declarations
 * and assignments are parsed.
 */
package plus.lex;

import static plus.lex.Flags.*;
import static plus.lex.Keyword.*;
import static plus.lex.Node.*;
import static plus.lex.Term.*;
import static plus.lex.Type.*;

import java.util.ArrayList;
import java.util.Collection;

import plus.util.NumHelper;

@SuppressWarnings("unchecked")
abstract class Expression extends Function {
  private static final LexRegx rxADDOP = new LexRegx("^([-+])$");
  private static final LexRegx rxMULTIOP = new LexRegx("^([/%]|[*]{1,2})$");
  private static final LexRegx rxPOWEROP = new LexRegx("^([*]{2})$");
  private static final LexRegx rxRELATIVEOP = new LexRegx("^([!=]={1,2}|[<>]=?|[!]?~)$");
  private static final LexRegx rxANDOP = new LexRegx("^(&{1,2})$");
  private static final LexRegx rxOROP = new LexRegx("^([|]{1,2})$");
  /**
   * Has no end anchor and covers "<", ">", ">>" and "|&", the tokens that may redirect print
   * output.
   */
  private static final LexRegx rxREDIRECT = new LexRegx("^(<|>{1,2}|[|]&)");
  /**
   * Matches each assignment operator: plain "=" through the empty alternative, and compound forms
   * such as "+=", "**=", "<<=", ">>>=", "&=" and "`~=".
   */
  private static final LexRegx rxEXPR = new LexRegx("^(([-+/%]|[*]{1,2})|(<<|>{2,3})|[&|^]|`~|)=$");
  /**
   * These tokens are Strings, yet each may start a further concatenated operand.
   */
  private static final LexRegx rxCONCATOP = new LexRegx("^([($]|[+][+]|--)$");
  private static final LexRegx rxHasGETLINE = new LexRegx("^\\s*getline");
  /**
   * A token matching this after print or getline means no operand list or target follows.
   */
  private static final LexRegx rxREADLINE = new LexRegx("^[<|>;)}\n]");
  private static final LexRegx rxUNARYOP = new LexRegx("^[-+!]$");
  /**
   * Paren depth yyPARENc saved when print began; "|" and redirect tokens are parsed as operators
   * only when the current depth is greater.
   */
  private int cPARENNEST;
  /**
   * When nonzero, var/val declarations reset the local type and get T21FORVAR, which exempts them
   * from the val reassignment check.
   */
  int enableReAssign = 0;
  private boolean isGETLINESTAT;
  boolean isGlobalDef;
  private boolean isPRINTSTAT;

  /**
   * Builds a subscript from a bracket list. Two or more elements, or a single numeric node that is
   * not a literal, become an INDEX_OP call typed as string. A number literal with a fraction is
   * handled the same way, so [3] stays the raw array while [1.5] becomes INDEX_OP. An empty list
   * and non-numeric single elements come back unchanged.
   */
  private static Object index(final Object[] e) {
    if (0 == e.length) return e;
    if (1 < e.length) return new Call(INDEX_OP, castWrapArray(e), T07STR);
    final int typ = getNodeType(e[0]);
    if (isNumber(typ) && !isStrNum(typ)) {
      if (e[0] instanceof NUMBER) {
        final NUMBER x = (NUMBER) e[0];
        return (0D == (x.doubleValue() - (double) ((int) x.doubleValue())) ? e : new Call(INDEX_OP, castWrapArray(e), T07STR));
      } else return new Call(INDEX_OP, castWrapArray(e), T07STR);
    } else return e;
  }

  /**
   * getlineStmt uses this to recognise a "$" reference whose index is a number literal with empty
   * text.
   */
  private static boolean isEmptyNumber(final Object a[]) {
    return 1 <= a.length && (a[0] instanceof NUMBER) && ((NUMBER) a[0]).id.isEmpty();
  }

  /**
   * Left-associative + and -. Addition or subtraction of a literal 0 is folded: "x + 0" and "x -
   * 0" keep x, and so does "0 + x". Either way x is wrapped in IncDec(NUMBER_OP) when its type is
   * not already numeric. "0 - x" is not folded.
   */
  private Object addop() {
    Object e = multiop();
    while (rxADDOP.find(tok)) {
      final String op = rxADDOP.group(1);
      eat(tok);
      final Object x = multiop();
      if (x instanceof NUMBER && "0".equals(((NUMBER) x).id)) {
        if (!isNumber(getNodeType(e))) {
          e = new IncDec(NUMBER_OP, e);
        } else yyOPTIMIZE("addop: " + e + " (" + op + " 0)");
      } else if (e instanceof NUMBER && "0".equals(((NUMBER) e).id) && "+".equals(op)) {
        if (!isNumber(getNodeType(x))) {
          e = new IncDec(NUMBER_OP, x);
        } else { yyOPTIMIZE("addop: (0 +) " + x); e = x; }
      } else e = new Calc(op, e, x);
    }
    return e;
  }

  private Object andop() {
    Object e = relativeop();
    while (rxANDOP.find(tok)) {
      final String op = rxANDOP.group(1);
      eat(tok);
      // Both operands go through genCompare, and the chain is built left to right.
      e = new Comp(op, genCompare(e), genCompare(relativeop()));
    }
    return e;
  }

  /**
   * Reduces a compound operator to its base, so "+=" gives op "+". If another assignment operator
   * follows the right side, as in "a = b = 1", it recurses with b as the new left and builds a
   * right-nested Ass. Non-val assignments throw when the name's type has T19VALTYPE without
   * T21FORVAR, unless the type is exactly T26NIL.
   */
  private Ass assignop(final Keyword id, final YyVariable left, final String sType) {
    final String name = left.name;
    final String op = "=".equals(tok) ? "=" : tok.toString().replaceFirst("=$", "");
    eat(tok);
    nl();
    // For var/val with a variable on the right, that name gets a symbol-table type before orop
    // parses it, in local mode unless isGlobalDef.
    if ((tok instanceof YyVariable) && (SymVAL == id || SymVAR == id)) {
      if (!isGlobalDef) Symbols.setLocalDefMode(true);
      Symbols.createType(((YyVariable) tok).name);
      if (!isGlobalDef) Symbols.setLocalDefMode(false);
    }
    final Object ex = orop();
// fix error "val x = foo; x = 3"
    if (SymVAL != id) {
      if (SymVAR == id && 0 != enableReAssign) Symbols.resetLocalType(name);
      final int typ = Symbols.getType(name);
      if (T26NIL != typ && 0 != (typ & T19VALTYPE) && 0 == (typ & T21FORVAR)) throw new IllegalStateException("ERROR: reassignment to val `" + name + "`");
    }
    // With enableReAssign on, val gets T21FORVAR|T19VALTYPE and var gets T21FORVAR; otherwise no
    // extra bits are added.
    final int vType = (0 != enableReAssign) && (SymVAL == id) ? T21FORVAR | T19VALTYPE //
        : (0 != enableReAssign) && (SymVAR == id) ? T21FORVAR //
            : 0;
    final Object right = assignType("VAR " + op, name, ex, T20ASSIGN | vType);
    return (rxEXPR.find(tok)) ? new Ass(id, op, left, assignop(id, (YyVariable) ex, sType), Symbols.getType(name), sType) //
        : new Ass(id, op, left, right, Symbols.getType(name), sType);
  }

  /**
   * Collects juxtaposed operands into one CONCAT_OP call typed as string. String literals with
   * empty text are dropped, so a, "" and b concatenate only a and b. An operand followed by "|"
   * while yyText begins with getline becomes a piped getline with that operand as the command.
   */
  private Object concatop() {
    Object e = addop();
    if (null == tok) throw new AssertionError();
    if ('|' == tok.toString().charAt(0) && rxHasGETLINE.find(yyText)) {
      final String op = tok.toString();
      eat(tok);
      eat(SymGETLINE);
      e = getlineStmt(e, op);
    }
    if (!(e instanceof String) && isConcat()) {
      final Collection<Object> buf = new ArrayList<>();
      if (!(e instanceof STRING) || 0 != ((STRING) e).id.length()) {
        buf.add(e);
      }
      while (isConcat()) {
        Object x = addop();
        if (!(x instanceof STRING) || 0 != ((STRING) x).id.length()) {
          if ('|' == tok.toString().charAt(0) && rxHasGETLINE.find(yyText)) {
            final String op = tok.toString();
            eat(tok);
            eat(SymGETLINE);
            x = getlineStmt(x, op);
          }
          buf.add(x);
        }
      }
      e = new Call(CONCAT_OP, buf.toArray(), T07STR);
    }
    return e;
  }

  /**
   * With var or val, the name is parsed in local definition mode and any type annotation from
   * optType is stored, adding T19VALTYPE for val. The assignment is then parsed. Otherwise an orop
   * expression is parsed, and a variable followed by an assignment operator becomes an SyyASSIGN;
   * its annotated type gets T20ASSIGN only for plain "=".
   */
  private Object expr(final boolean wantColon) {
    if (SymVAR == tok || SymVAL == tok) {
      if (!isGlobalDef) Symbols.setLocalDefMode(true);
      final Keyword id = (Keyword) tok;
      eat(tok);
      final Object e = term();
      if (!(e instanceof YyVariable)) throw new IllegalStateException("unmatch: " + e);
      final YyVariable x = (YyVariable) e;
      if (!isGlobalDef) Symbols.setLocalDefMode(false);
      {
        final TypeHelper.T4Types optTypes = optType(x.name, false);
        final int typ = optTypes.nType;
        final String sType = optTypes.sType;
        if (!sType.isEmpty()) Symbols.setType(x.name, typ, T20ASSIGN | ((SymVAL == id) ? T19VALTYPE : 0));
        return assignop(id, x, sType);
      }
    }
    else {
      final Object e = orop();
      if (!(e instanceof YyVariable)) return e;
      {
        final YyVariable x = (YyVariable) e;
        final TypeHelper.T4Types optTypes = optType(x.name, wantColon);
        final int typ = optTypes.nType;
        final String sType = optTypes.sType;
        if (rxEXPR.find(tok)) {
          if (!sType.isEmpty()) Symbols.setType(x.name, typ, "=".equals(tok) ? T20ASSIGN : 0);
          return assignop(SyyASSIGN, x, sType);
        }
        return x;
      }
    }
  }

  @Override
  Object expression() {
    if (SymPRINT == tok) {
      return printStmt(SymPRINT);
    } else if (SymPRINTF == tok) {
      return printStmt(SymPRINTF);
    } else return expr(false);
  }

  /**
   * Completes a name term has already advanced past: a "$" field reference, a subscripted array, a
   * postfix ++ or --, a call, or a plain variable. A call is chosen when "(" follows with no space
   * before it, or when the name is a known function. Closure variables raise cCLOSURE.
   */
  private Object factor(final NAME e) {
    final String name = e.name;
    if ("$".equals(name)) {
      boolean parenAdjusted = false;
      if ("(".equals(tok)) {
        parenAdjusted = false;
      } else { ++yyPARENg; parenAdjusted = true; }
      final Object ex = new Arr(name, castWrapArray(nonPostSimpExp()));
      if (parenAdjusted) yyPARENg--;
      return (!"++".equals(tok) && !"--".equals(tok)) ? ex : optPostIncdec((YyVariable) ex);
    } else if ("[".equals(tok)) {
      final Object ex = arrayType(new Arr(name, castWrapArray(term())));
      return (!"++".equals(tok) && !"--".equals(tok)) ? ex : optPostIncdec((YyVariable) ex);
    }
    else if ("++".equals(tok) || "--".equals(tok)) {
      if (Symbols.isClosure(e.name)) ++cCLOSURE;
      return optPostIncdec((YyVariable) e);
    } else if ("(".equals(tok) && !yyHasLEFTSPACE || hasFunction(name)) return callStmt(name);
    else { if (Symbols.isClosure(e.name)) ++cCLOSURE; return e; }
  }

  /**
   * After "." or "..", a token "(" or "{" starts an inline function declaration that is wrapped in
   * an Invoke tagged with id. Otherwise the next token is taken as a function name and passed to
   * invokeStmt.
   */
  private YyCall functionValue(final Keyword id) {
    if ("(".equals(tok) || "{".equals(tok)) {
      final Object e = functionDecl();
      if (!(e instanceof Call)) throw new IllegalStateException("unmatch: " + e);
      Call x = (Call) e;
      System.err.println(x.name + ": 無名関数値　-- ここには来ないはず");
      final String name = x.name;
      final Object[] args = x.args;
      callStmtImpl(getFunctionId(name), args);
      return new Invoke(id, "", name, args, x.nType, "", true);
    } else {
      final String name = tok.toString();
      advance();
      return invokeStmt(id, name);
    }
  }

  /**
   * Chains are folded left to right: "a.b.c" applies b to a, then c to that result.
   */
  private Object invokeop() {
    Object e = term();
    while (".".equals(tok)) {
      advance();
      final String methd = tok.toString();
      advance();
      e = invokeStmtImpl(SymINVOKE, e, methd);
    }
    return e;
  }

  /**
   * True when the current token can start another concatenated operand: any non-null token that is
   * not a Keyword, a String or "in", or one of "(", "$", "++", "--".
   */
  private boolean isConcat() {
    return (null != tok && !(tok instanceof Keyword) && !"in".equals(tok) && !(tok instanceof String)) || rxCONCATOP.find(tok);
  }

  /**
   * yyEnableANAREG is raised while multiplicative operands are parsed and lowered before
   * returning, so nested calls leave it balanced.
   */
  private Object multiop() {
    Object e = unaryop();
    ++yyEnableANAREG;
    while (rxMULTIOP.find(tok)) {
      final String op = rxMULTIOP.group(1);
      eat(tok);
      e = new Calc(op, e, unaryop());
    }
    --yyEnableANAREG;
    return e;
  }

  private YyCall newStmt() {
    Object e = tok;
    eat(tok);
    final Term.BOXING obj = className(e);
    final TypeHelper.T4Types optTypes = optType(e.toString(), false);
    final int typ = optTypes.nType;
    final String sType = optTypes.sType;
    yyHasLEFTSPACE = false;
    return new Invoke(SyyNEW, obj, "", castWrapArray(callArgments()), typ, sType, true);
  }

  /**
   * Folds leading signs, e.g. "- + - x" flips twice and yields plain x, while "- x" yields Calc(0
   * - x). Only a term follows, so the operand of "$" binds tighter than binary operators.
   */
  private Object nonPostSimpExp() {
    int sign = 1;
    while ("-".equals(tok) || "+".equals(tok)) {
      if ("-".equals(tok)) sign *= -1;
      eat(tok);
    }
    Object e = term();
    if (sign < 0) e = new Calc("-", NUMBER_ZERO, e);
    return e;
  }

  /**
   * Postfix operators are taken only while yyPARENg does not exceed yyPARENca. They become IncDec
   * "+-" and "-+", distinct from the prefix "++" and "--" built by term.
   */
  private Object optPostIncdec(final Object e) {
    if (yyPARENg <= yyPARENca && "++".equals(tok)) {
      advance();
      return new IncDec("+-", incdecNegateType((YyVariable) e));
    } else if (yyPARENg <= yyPARENca && "--".equals(tok)) {
      advance();
      return new IncDec("-+", incdecNegateType((YyVariable) e));
    } else return e;
  }

  /**
   * Handles ?: first: the condition goes through genCompare and each branch is a full expr, after
   * which it returns without looking for | or ||. Otherwise | and || are joined left to right.
   */
  private Object orop() {
    Object e = andop();
    if ("?".equals(tok)) {
      eat(tok);
      nl();
      final Object e1 = expr(true);
      eat(":");
      nl();
      final Object e2 = expr(true);
      {
        final int t1 = getMaskType(e1);
        final int t2 = getMaskType(e2);
        // A branch whose masked type is T11ANY matches anything, so it never triggers the
        // warning.
        if (T11ANY != t1 && T11ANY != t2 && t1 != t2) yyWARNING("TYPE UNMATCH: ? " + e1 + ":<" + Integer.toHexString(t1) + "> " + e2 + ":<" + Integer.toHexString(t2) + ">");
      }
      return new If(SyyQIF, genCompare(e), castWrapArray(e1), castWrapArray(e2));
    }
    // In print at the print's own paren depth, "|" is a pipe, not an operator.
    while (rxOROP.find(tok) && (!isPRINTSTAT || cPARENNEST < yyPARENc || !"|".equals(tok))) {
      final String op = rxOROP.group(1);
      eat(tok);
      e = new Comp(op, genCompare(e), genCompare(andop()));
    }
    return e;
  }

  /**
   * Folds ** left to right, so "2 ** 3 ** 2" builds Calc(Calc(2 ** 3) ** 2).
   */
  private Object powerop() {
    Object e = invokeop();
    while (rxPOWEROP.find(tok)) {
      final String op = rxPOWEROP.group(1);
      eat(tok);
      e = new Calc(op, e, invokeop());
    }
    return e;
  }

  /**
   * Reads the argument list with isPRINTSTAT set and the paren depth saved. A following token that
   * starts with '>' or '|' is then a redirect whose target is a full expr. So "print a > f"
   * redirects, while "print (a > b)" compares. With no arguments, as in "print;", the list is
   * empty.
   */
  private YyStatement printStmt(final Keyword id) {
    cPARENNEST = yyPARENc;
    advance();
    final boolean hasParen = "(".equals(tok);
    isPRINTSTAT = true; // "print"
    final Object x = rxREADLINE.find(tok) ? EMPTY_ARRAY //
        : (hasParen) ? commalist() //
            : optparenlist();
    Object f;
    isPRINTSTAT = false;
    final String rop = tok.toString();
    final Object[] a = castWrapArray(x);
    if (('>' != rop.charAt(0)) && ('|' != rop.charAt(0))) {
      return new Print(toName(id), a, "", "");
    } else {
      eat(tok);
      f = expr(false);
      return new Print(toName(id), a, rop, f);
    }
  }

  /**
   * Parses the optional target with isGETLINESTAT set, so relativeop inside it folds no
   * comparisons. The source is a following "<" or "|&" and its term, or else command with op for
   * "cmd | getline"; with neither, rid and f are both empty. No target, or "$" with an empty
   * number index, gives EMPTY_ARRAY. Any other target must be a variable and is typed string with
   * T20ASSIGN.
   */
  private Getline getlineStmt(final Object command, final String op) {
    final YyVariable x;
    final String rid;
    Object f;
    isGETLINESTAT = true;
    final Object v = rxREADLINE.find(tok) ? EMPTY_ARRAY : term();
    isGETLINESTAT = false;
    if (("<".equals(tok) || "|&".equals(tok))) { rid = tok.toString(); eat(tok); f = term(); }
    else if (!"".equals(command)) { rid = op; f = command; }
    else { f = rid = ""; }
    if (v instanceof Object[] && 0 == ((Object[]) v).length) { // FIXME too tricky
      return new Getline(EMPTY_ARRAY, rid, f);
    } else if ((v instanceof Arr) && "$".equals(((Arr) v).name) && isEmptyNumber(((Arr) v).index)) {
      return new Getline(EMPTY_ARRAY, rid, f);
    } else if (!(v instanceof YyVariable)) {
      throw new IllegalStateException("unmatch: " + v);
    }
    else {
      x = (YyVariable) v;
      updateType(x, T07STR, T20ASSIGN); // [ASSIGN]
      if ("".equals(f)) {
        return new Getline(castWrapArray(x), "", "");
      } else return new Getline(castWrapArray(x), rid, f);
    }
  }

  /**
   * After one concatop operand, "is" or "as" takes the next token as a class name. For "in", an
   * Invoke on the left becomes a SymHAS invoke on the container. Otherwise a key into a container
   * not typed varargs is first wrapped as an INDEX_OP string. Failing both, comparisons fold left
   * to right, except inside a getline target; in print at its own depth, redirect tokens such as
   * ">" are left for printStmt.
   */
  private Object relativeop() {
    {
      final Object e = concatop();
      if ("is".equals(tok) || "as".equals(tok)) {
        final String id = tok.toString();
        eat(tok);
        final Object ex = tok;
        eat(tok);
        final Object obj = className(ex);
        return new Comp(id, castWrapArray(e), obj);
      }
      else if ("in".equals(tok)) {
        Object ex = null;
        eat(tok);
        ex = concatop();
        if (e instanceof Invoke) {
          Invoke call = (Invoke) e;
          return new Invoke(SymHAS, ex, call.name, call.args, -1, "", true);
        } else return isVarArgs(getNodeType(ex)) ? new Comp("in", e, ex) : new Comp("in", new Call(INDEX_OP, castWrapArray(e), T07STR), ex);
      }
      else {
        Object e1 = e;
        while (!isGETLINESTAT && rxRELATIVEOP.find(tok) && (!isPRINTSTAT || cPARENNEST < yyPARENc || !rxREDIRECT.find(tok))) {
          final String op = rxRELATIVEOP.group(1);
          eat(tok);
          e1 = new Comp(op, e1, concatop());
        }
        return e1;
      }
    }
  }

  /**
   * Dispatches on the current token: a paren list, a bracket subscript via index, prefix `~, ++ or
   * --, getline, print, a "." or ".." function value, a BOXING class, new, or a name completed by
   * factor. Any other token is returned as itself after advancing.
   */
  @Override
  Object term() {
    Object x = tok;
    if ("(".equals(x)) return parenlist();
    else if ("[".equals(x)) {
      eat(tok);
      Object[] ex = optparenlist();
      eat("]");
      return index(ex);
    }
    else if ("`~".equals(x)) { advance(); return new IncDec("~", incdecNegateType((YyVariable) term())); }
    else if ("++".equals(x)) { advance(); return new IncDec("++", incdecNegateType((YyVariable) term())); }
    else if ("--".equals(x)) { advance(); return new IncDec("--", incdecNegateType((YyVariable) term())); }
    else if (SymGETLINE == x) { advance(); return getlineStmt("", ""); }
    else if (SymPRINT == x) return printStmt(SymPRINT);
    else if (SymPRINTF == x) return printStmt(SymPRINTF);
    else if (x.toString().matches("^[.]{1,2}")) {
      final Keyword id;
      if (1 == x.toString().length()) id = SyyFVal; else id = SyyFValFuture;
      advance();
      return functionValue(id);
    }
    if (x instanceof BOXING) { advance(); return invokeStmt(SymINVOKE, ((BOXING) x).id); }
    else if ((x instanceof NAME) && "new".equals(((NAME) x).name)) {
      advance();
      return newStmt();
    }
    else if (x instanceof NAME) {
      advance();
      return factor((NAME) x);
    } else {
      advance();
      return x;
    }
  }

  /**
   * Recursive, so stacked signs apply inside out. A number literal after "-" is folded, so "-5"
   * becomes NUMBER -5 via NumHelper.normalise. "+5" returns the wrapped literal, and so does "-0",
   * since its negation is 0. "-x" becomes 0 - x, "+x" drops the sign, and "!" builds NOT_OP over
   * genCompare.
   */
  private Object unaryop() {
    if (rxUNARYOP.find(tok)) {
      final String op = tok.toString();
      eat(tok);
      final Object e = unaryop();
      final Object[] ea = castWrapArray(e);
      if ("!".equals(op)) return new B00l(NOT_OP, genCompare(e));
      else if (e instanceof NUMBER) {
        final double dd = 0D - ((NUMBER) e).doubleValue();
        if (0D == dd || "+".equals(op)) return ea;
        final Number num = NumHelper.normalise(dd);
        return new NUMBER(num.toString(), num);
      } else if ("-".equals(op)) return new Calc(op, NUMBER_ZERO, ea);
      else { yyOPTIMIZE("unaryop: (" + op + ") " + unWrapList(e)); return ea; }
    } else return powerop();
  }
}
