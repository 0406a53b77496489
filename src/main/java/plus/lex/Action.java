/*
 * Parses the statement part of the grammar: pattern–action pairs, braced actions and every
 * statement form, emitting nodes into the shared codeBuf through gen. Each compound statement
 * follows the same steps. It saves the pending buffer with unloadBuffer, parses its body so that
 * only the body's nodes collect in codeBuf, and copies them out. It then restores the saved buffer
 * and emits one node holding the body. Loops also snapshot cBREAK before their body, so hasBreak
 * can tell whether a break or continue occurred inside and pick the loop's "B" keyword variant.
 */
package plus.lex;

/**
 * statement
 * pattern action (PEG Grammar)
 */
abstract class Action extends Expression {

  /**
   * Default action used when a pattern has no braced action, or an action that generated no code.
   */
  private static final Node.Print EMPTY_PRINTSTMT = new Node.Print(Keyword.toName(Keyword.SymPRINT),
      Function.EMPTY_ARRAY, "", "");
  /**
   * A token of ";", "}" or newline here means the do body is empty.
   */
  private static final LexRegx rxDOSTMT = new LexRegx("^[;}\n]");
  private static final LexRegx rxOPTSTATEMENT = new LexRegx("^[;}\n]");
  /**
   * Running count of break and continue statements parsed; loops read it before and after their
   * body and reset it through hasBreak.
   */
  private int cBREAK;
  /**
   * Incremented for each range pattern ("a, b"), so every range comparison node gets its own id
   * string.
   */
  private int cP2PID;

  /**
   * rule: action = "{" nl (statement)* "}";
   */
  @Override
  void action() {
    eat("{");
    nl();
    // A null token is end of input, which also stops the loop; eat("}") then reports the missing
    // brace.
    while (tok != null && !"}".equals(tok)) {
      optStatement();
    }
    eat("}");
    nl();
  }

  private void doStmt() {
    final Object[] backup = unloadBuffer();
    // Snapshot so that only break/continue statements inside this body select SyyBDO.
    final int breakCount = cBREAK;
    eat(Keyword.SymDO);
    optSEMI();
    Object e;
    if (rxDOSTMT.find(tok)) {
      nl();
    } else if (Keyword.SymWHILE != tok) {
      // A braced block is a single statement; otherwise statements are parsed one after another
      // until the "while" keyword appears.
      if ("{".equals(tok)) {
        statement();
      } else {
        while (Keyword.SymWHILE != tok) {
          statement();
        }
      }
    }
    eat(Keyword.SymWHILE);
    e = logicalop();
    // The body is copied out before restoreBuffer puts the enclosing code back.
    final Object[] stmt = codeBuf.toArray();
    restoreBuffer(backup);
    final Node.While node;
    node = new Node.While(hasBreak(breakCount) ? Keyword.SyyBDO : Keyword.SymDO, e, stmt);
    gen(node);
  }

  /**
   * Parses one clause of a for header, where n is 1 for the initializer, 2 for the condition and 3
   * for the update. An empty clause yields Function.EMPTY_ARRAY. A trailing ";" and one newline
   * after it are consumed.
   */
  private Object forArgments(int n) {
    if (1 == n) {
      // enableReAssign is raised only while the initializer is parsed and lowered again before
      // returning.
      enableReAssign++;
    }
    Object e = Function.EMPTY_ARRAY;
    if (!";".equals(tok) && !")".equals(tok)) {
      // Only the condition clause is passed through genCompare.
      e = 2 == n ? genCompare(expression()) : expression();
    }
    if (";".equals(tok)) {
      advance();
      if ("\n".equals(tok)) {
        advance();
      }
    }
    if (1 == n) {
      enableReAssign--;
    }
    return Type.unWrapList(e);
  }

  private void forStmt() {
    final Object[] backup = unloadBuffer();
    final int breakCount = cBREAK;
    eat(Keyword.SymFOR);
    eat("(");
    final Object e1 = forArgments(1);
    final Keyword forID;
    final Object e3;
    final Object[] stmtArr;
    // A ")" right after the first clause means the for-in form; otherwise the three-clause form
    // follows.
    if (")".equals(tok)) {
      eat(")");
      Node.YyVariable left;
      Object right;
      // In "for (k = x)" style input the assignment's target becomes the loop variable and its
      // value the iterated object.
      if (e1 instanceof Node.Ass) {
        final Node.Ass x = (Node.Ass) e1;
        left = new Node.NAME(x.id, x.left.name);
        right = x.right;
      } else if (e1 instanceof Node.Comp) {
        final Node.Comp x = (Node.Comp) e1;
        // For the comparison form the left side must be a call node, and the variable is taken
        // from its unwrapped arguments; a non-variable argument becomes a NAME built from its
        // text.
        final Node.Call call = (Node.Call) x.left;
        final Object o = Type.unWrapList(call.args);
        if (o instanceof Node.YyVariable) {
          left = (Node.YyVariable) o;
          assignType("ForIn", left.name, x.right, 0);
        } else {
          left = new Node.NAME(Keyword.SyyNAME, o.toString());
        }
        right = x.right;
      } else {
        // Any other header expression cannot be a for-in and is rejected.
        throw new IllegalStateException("unmatch: " + e1);
      }
      optStatement();
      stmtArr = codeBuf.toArray();
      restoreBuffer(backup);
      forID = hasBreak(breakCount) ? Keyword.SyyBFOR : Keyword.SymFOR;
      gen(new Node.ForIn(forID, left, right, stmtArr));
    } else {
      final Object w = forArgments(2);
      // An empty condition clause becomes Boolean.TRUE, so "for (;;)" loops until a break.
      final Object e2 = Type.isEmpty(w) ? Boolean.TRUE : w;
      e3 = forArgments(3);
      eat(")");
      optStatement();
      stmtArr = codeBuf.toArray();
      restoreBuffer(backup);
      forID = hasBreak(breakCount) ? Keyword.SyyBFOR : Keyword.SymFOR;
      gen(new Node.For(forID, e1, e2, e3, stmtArr));
    }
  }

  /**
   * Returns whether cBREAK grew past count, and always resets cBREAK to count so enclosing loops
   * do not see inner breaks. Example: count 2 and cBREAK 5 give breakCount 3, cBREAK set back to
   * 2, result true.
   */
  private boolean hasBreak(int count) {
    final int cBREAK = this.cBREAK;
    final int breakCount = cBREAK - count;
    this.cBREAK = cBREAK - breakCount;
    return breakCount > 0;
  }

  private void ifStmt() {
    final Object[] backup = unloadBuffer();
    eat(Keyword.SymIF);
    final Object e = logicalop();
    optStatement();
    // The then-branch is taken out of the buffer here, so the else branch collects its code
    // separately.
    final Object[] left = unloadBuffer();
    final Object[] right;
    if (Keyword.SymELSE == tok) {
      eat(tok);
      nl();
      optStatement();
      right = codeBuf.toArray();
    } else {
      // Without an else the node gets an empty array as its right branch.
      right = Function.EMPTY_ARRAY;
    }
    restoreBuffer(backup);
    gen(new Node.If(Keyword.SymIF, e, left, right));
  }

  private Object logicalop() {
    // A leading "(" is parsed as a parenthesized list; either way the result is turned into a
    // comparison by genCompare.
    final Object e = "(".equals(tok) ? parenlist() : expression();
    return genCompare(e);
  }

  private void optStatement() {
    // Records the current source line for the statement about to be parsed.
    lexlinenumber = yyLexNumber;
    optSEMI();
    // ";", "}" or newline means an empty statement; nl only skips the separators.
    if (rxOPTSTATEMENT.find(tok)) {
      nl();
    } else {
      statement();
    }
  }

  /**
   * rule: pattern = (expression (&space* "," &space* expression)?)? action;
   */
  Object[] pattern(boolean doEmpty) {
    // Called with an empty codeBuf; the action's nodes are read from it and it is cleared before
    // returning.
    final Object stmt;
    if ("{".equals(tok)) {
      action();
      // doEmpty decides whether a bare "{}" still gets the default print action; otherwise an
      // empty action yields an empty array.
      if (doEmpty && codeBuf.isEmpty()) {
        stmt = EMPTY_PRINTSTMT;
      } else {
        stmt = codeBuf.toArray();
      }
    } else {
      final Object first = expression();
      Object second = null;
      if (",".equals(tok)) {
        eat(",");
        second = expression();
      }
      // The action is optional after an expression pattern; without one, codeBuf stays empty and
      // the default print is used.
      if ("{".equals(tok)) {
        action();
      }
      Object ex;
      if (codeBuf.isEmpty()) {
        ex = EMPTY_PRINTSTMT;
      } else {
        ex = codeBuf.toArray();
      }
      Object cc;
      if (second == null) {
        cc = genCompare(first);
      } else {
        // Both range ends go through genCompare; the pre-incremented counter makes the first range
        // id "1", the next "2", and so on.
        cc = new Node.Comp(Integer.toString(++cP2PID), genCompare(first), genCompare(second));
      }
      // An expression pattern becomes an if with no else branch around its action.
      stmt = new Node.If(Keyword.SymIF, cc, Type.castWrapArray(ex), Function.EMPTY_ARRAY);
    }
    nl();
    codeBuf.clear();
    return Type.castWrapArray(stmt);
  }

  private void simpleStmt() {
    if (tok instanceof Node.Annotation) {
      eat(tok);
    } else if (Keyword.SymDELETE == tok) {
      advance();
      final Object o = term();
      // The cast requires delete's operand to be a variable node; anything else raises
      // ClassCastException.
      final Node.YyVariable x = (Node.YyVariable) o;
      if (":".equals(tok)) {
        optType(x.name, false);
      }
      updateType(x, Flags.T11ANY, Flags.T20ASSIGN | Flags.T16ARRAY);
      gen(new Node.Del(x));
    } else if (Keyword.SymBREAK == tok) {
      eat(tok);
      // Counted so the enclosing loop is generated in its break-aware form.
      cBREAK++;
      gen(new Node.Stmt(Keyword.SymBREAK, Function.EMPTY_ARRAY, Flags.T00VOID));
    } else if (Keyword.SymCONTINUE == tok) {
      eat(tok);
      // continue raises the same counter as break, so it also selects the loop's "B" variant.
      cBREAK++;
      gen(new Node.Stmt(Keyword.SymCONTINUE, Function.EMPTY_ARRAY, Flags.T00VOID));
    } else if (Keyword.SymEXIT == tok) {
      advance();
      Object e;
      // A bare exit uses zero as its status.
      if (rxOPTSTATEMENT.find(tok)) {
        e = Term.NUMBER_ZERO;
      } else {
        e = expression();
      }
      // A non-numeric exit value is reported and wrapped in a numeric conversion node.
      if (!Flags.isNumber(Type.getNodeType(e))) {
        yyWARNING("ToNUMBER: exit(" + e + ")");
        e = new Node.IncDec(Node.NUMBER_OP, e);
      }
      gen(new Node.Stmt(Keyword.SymEXIT, e, Flags.T00VOID));
    } else if (Keyword.SymRETURN == tok) {
      advance();
      cRETURN++;
      Object e;
      if (rxOPTSTATEMENT.find(tok)) {
        e = Function.EMPTY_ARRAY;
      } else {
        e = expression();
      }
      // The returned value is type-checked against the current function's symbol; a function still
      // typed T26NIL is then widened to any assignable type.
      final Object ex = assignType("RETURN", functionId, e, 0);
      if (Flags.T26NIL == Symbols.getType(functionId)) {
        Symbols.setType(functionId, Flags.T20ASSIGN | Flags.T11ANY, 0);
      }
      gen(new Node.Stmt(Keyword.SymRETURN, ex, Type.getNodeType(ex)));
    } else if (Keyword.SymNEXT == tok) {
      eat(tok);
      gen(new Node.Stmt(Keyword.SymNEXT, Function.EMPTY_ARRAY, Flags.T00VOID));
    } else if (Keyword.SymNEXTFILE == tok) {
      eat(tok);
      gen(new Node.Stmt(Keyword.SymNEXTFILE, Function.EMPTY_ARRAY, Flags.T00VOID));
    } else if (Keyword.SymTHROW == tok) {
      advance();
      final Object e = expression();
      gen(new Node.Throw(e));
    } else {
      gen(expression());
    }
  }

  /**
   * doc Simple Statements
   * rule: statement = <br>
   * &nl* (("{" nl (statement)* "}")
   * | pannotation
   * | "if" "(" logicalop ")" optstatement ("else" nl optstatement)?
   * | "for ( expression ";" expression ";" expression ")" optstatement
   * | "for ( expression "IN" expression ")" optstatement
   * | "do" optSEMI (nl | !"while" statement) "while" "(" expression ")"
   * | "while" "(" logicalop ")" optstatement
   * | "try" optstatement (catch {2})* ("finally" optstatement)?
   * | "@function" nl pfunctiondecl
   * | ((dIncDec? (term ("=" expression)?
   * | (";" | "{"))) | expression))
   * eos;
   */
  private void statement() {
    if (hasComment()) {
      // Pending captured comment lines are emitted first, joined as "//" lines separated by
      // newline-tab.
      final String strComment = getComment().mkString("//", "\n\t//", "");
      gen(new Node.Comment(strComment));
    }
    final Object x = tok;
    // A nested block creates no node and no separate buffer; its statements go straight into the
    // current code.
    if ("{".equals(x)) {
      eat("{");
      nl();
      while (tok != null && !"}".equals(tok)) {
        statement();
      }
      eat("}");
    } else if (Keyword.SymIF == x) {
      ifStmt();
    } else if (Keyword.SymFOR == x) {
      forStmt();
    } else if (Keyword.SymDO == x) {
      doStmt();
    } else if (Keyword.SymWHILE == x) {
      whileStmt();
    } else if (Keyword.SymTRY == x) {
      tryCatchStmt();
    } else if (Keyword.SymFUNCTION == x) {
      eat(tok);
      functionDecl();
    } else {
      simpleStmt();
    }
    nl();
  }

  private void tryCatchStmt() {
    // The try body, each catch body and the finally body are taken out of the buffer in turn with
    // unloadBuffer, so each is collected separately.
    final LexArray<Node.Catch> catchs = new LexArray<>();
    final Object[] backup = unloadBuffer();
    eat(Keyword.SymTRY);
    optStatement();
    final Object[] trystmt = unloadBuffer();
    while (Keyword.SymCATCH == tok) {
      final LexArray<String> exceptions = new LexArray<>();
      eat(tok);
      eat("(");
      Object xx;
      while (true) {
        xx = tok;
        // Each catch names one or more class names joined by "|"; a token that is not a class name
        // is rejected.
        final Term.BOXING claz = classNameOrNull(xx);
        if (claz == null) {
          throw new IllegalArgumentException("Var type mistake! '" + xx + "' " + xx.getClass());
        }
        eat(tok);
        exceptions.add(claz.value.toString());
        if ("|".equals(tok)) {
          eat("|");
        } else {
          break;
        }
      }
      xx = tok;
      // The catch variable must be a plain name token.
      if (!(xx instanceof Node.NAME)) {
        throw new IllegalArgumentException("Var type mistake! '" + xx + "' " + xx.getClass());
      }
      final Node.NAME ex = (Node.NAME) xx;
      eat(tok);
      eat(")");
      // The catch variable is declared before its body is parsed, typed as any and assignable.
      Symbols.createType(ex.name);
      Symbols.setType(ex.name, Flags.T11ANY, Flags.T20ASSIGN);
      optStatement();
      final Object[] catstmt = unloadBuffer();
      catchs.add(new Node.Catch(ex.name, exceptions.toArray(new String[0]), catstmt));
    }
    if (Keyword.SymFINALLY == tok) {
      eat(tok);
      optStatement();
    }
    // Without a finally clause this takes whatever the buffer holds after the last catch.
    final Object[] finalstmt = unloadBuffer();
    final Object w;
    w = new Node.Try(trystmt, catchs.toArray(new Node.Catch[0]), finalstmt);
    restoreBuffer(backup);
    gen(w);
  }

  private void whileStmt() {
    final Object[] backup = unloadBuffer();
    final int breakCount = cBREAK;
    eat(Keyword.SymWHILE);
    final Object e = logicalop();
    optStatement();
    final Keyword forID;
    final Object[] stmt = codeBuf.toArray();
    restoreBuffer(backup);
    // The break check happens after the body is parsed and before the node is emitted, so the node
    // kind reflects only this loop's own breaks.
    forID = hasBreak(breakCount) ? Keyword.SyyBWHILE : Keyword.SymWHILE;
    gen(new Node.While(forID, e, stmt));
  }
}
