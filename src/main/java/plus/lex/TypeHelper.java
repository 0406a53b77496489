package plus.lex;

import static plus.lex.Flags.*;

/**
 * 型推論.
 */
abstract class TypeHelper extends Lex {
	/**
	 * With wantColon, a ":" is taken only when the remaining text also starts with ':'. Unknown
	 * and boxed type names get T13OBJ. Each trailing "*" sets T15VARG. Dotted names are not written to
	 * Symbols. Without an annotation the result is the untyped marker with an empty name.
	 */
	T4Types optType(final String name, boolean wantColon) {
		if (":".equals(tok) && (!wantColon || yyText.startsWith(":"))) {
			for (; ":".equals(tok); eat(tok)) {}
			nl();
			int typ;
			String sType;
			if (tok instanceof Node.NAME) {
				final Node.NAME nameNode = (Node.NAME)tok;
				if (TypeForGroovy.hasVarType(nameNode.name)) {
					typ = TypeForGroovy.getVarType(nameNode.name);
				} else {
					typ = T13OBJ;
				}
				sType = nameNode.name;
			} else
			if (tok instanceof Term.BOXING) {
				final Term.BOXING boxing = (Term.BOXING)tok;
				typ = T13OBJ;
				sType = boxing.id;
			} else {
				throw new IllegalStateException(String.valueOf(tok));
			}

			advance();
			if ("[".equals(tok)) {
				sType += subType();
			}
			for (; "*".equals(tok); advance()) {
				typ |= T15VARG;
			}
			if (0 > name.indexOf('.')) {
				return new T4Types(Symbols.setType(name, typ, 0), sType);
			}
			return new T4Types(typ, sType);
		}
		return new T4Types(T26NIL, "");
	}

	private String subType() {
		final LexArray<String> buf = new LexArray<>();
		// Collects tokens up to "]"; a null token becomes "".
		for (eat("["); ! "]".equals(tok); eat(tok)) {
			buf.add(nullSafeObject2String(tok));
		}
		eat("]");
		return buf.mkString("[", ",", "]");
	}

	private static String nullSafeObject2String(final Object obj) {
		return null != obj ? obj.toString(): "";
	}

	/**
	 * A value type of T25UNDEFIN is treated as T11ANY, and T16ARRAY is cleared before storing.
	 */
	Object assignType(final String cid, final String name, final Object xobj, final int optTyp) {
		final int orType = optTyp | T20ASSIGN;
		final int valueType = Type.getNodeType(xobj);
		final int  a1 = (T25UNDEFIN == valueType ? T11ANY : valueType) & ~T16ARRAY;

		final int varType = Symbols.setType(name, a1, orType);
		final int  a2 = varType & T12X15M;
		final int  a3 = a1 & T12X15M;
		// For a return value whose base type differs, the function type is rebuilt from
		// checkType's merge.
		if (a2 != a3 && Flags.isAnyType(varType) && "RETURN".equals(cid)) {	// function 戻り値指定
			final int mergedType = checkType(varType, a1);
			if (varType != mergedType) {
				Symbols.resetFunctionType(name);
				Symbols.setType(name, mergedType, T20ASSIGN);
			}
		}
		if (Flags.isAnyType(a1) && !Flags.isVoid(varType) && (a3 & a2) == 0) {
			// When the types share no base bits and the target's base type is at most 1, a warning
			// is issued and the value is wrapped in a NUMBER conversion.
			if (T01NUM >= a2) {
				yyWARNING(cid + " ? " + name + " <" + Integer.toHexString(a2) + "> : " + xobj + " <" + Integer.toHexString(a3) + ">");
				return new Node.IncDec(Node.NUMBER_OP, xobj);
			}
		}
		return xobj;
	}

	static Node.YyVariable incdecNegateType(final Node.YyVariable node) {
		return updateType(node, T01NUM, T20ASSIGN);
	}

	static Node.YyVariable arrayType(final Node.Arr node) {
		return updateType(node, T11ANY, T16ARRAY);
	}

	static Node.YyVariable updateType(final Node.YyVariable node, final int defaults, final int orType) {
		int  t = Symbols.getType(node.name);
		t = T26NIL == t ? defaults: t;
		if (T26NIL != t) {
			// T16ARRAY is added only when the node has a non-empty index.
			Symbols.setType(node.name, t, orType | (Type.isEmpty(node.index)? 0: T16ARRAY) );
		}
		return node;
	}

	static int getMaskType(final Object obj) {
		return Type.getNodeType(obj) & T12X15M;
	}

	/**
	 * Example: t1=1, t2=2 gives 1|0x23 = 35. Either side being T11ANY or StrNum wins. If t1 is untyped
	 * the result is t2; otherwise it is t1.
	 */
	static int checkType(final int t1, final int t2) {
		final int a1 = t1 & T12X15M;
		final int a2 = t2 & T12X15M;

		if (T26NIL != t1 && T26NIL != t2 && a1 != a2) {
			if (T11ANY == a1) {
				return t1;
			}
			if (T11ANY == a2) {
				return t2;
			}
			if (Flags.isStrNum(t1)) {
				return t1;
			}
			if (Flags.isStrNum(t2)) {
				return t2;
			}
			if ((T01NUM == a1 || T07STR == a1)
			&&  (T01NUM == a2 || T07STR == a2)) {
				return t1 | T09STNUM;
			}
		}
		return T26NIL == t1 ? t2 : t1;
	}

	/**
	 * 型推論用ホルダ.
	 */
	static class T4Types {
		final int    nType;
		final String sType;
		T4Types(final int nType, final String sType) {
			this.nType = nType;
			this.sType = sType;
		}
	}
}
