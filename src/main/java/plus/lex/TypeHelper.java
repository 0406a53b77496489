package plus.lex;

/**
 * 型推論.
 */
abstract class TypeHelper extends Lex {
	/**
	 * With wantColon, a ":" is taken only when the remaining text also starts with ':'. Unknown
	 * and boxed type names get 287. Each trailing "*" sets 0x200. Dotted names are not written to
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
					typ = 287;
				}
				sType = nameNode.name;
			} else
			if (tok instanceof Term.BOXING) {
				final Term.BOXING boxing = (Term.BOXING)tok;
				typ = 287;
				sType = boxing.id;
			} else {
				throw new IllegalStateException(String.valueOf(tok));
			}

			advance();
			if ("[".equals(tok)) {
				sType += subType();
			}
			for (; "*".equals(tok); advance()) {
				typ |= 0x200;
			}
			if (0 > name.indexOf('.')) {
				return new T4Types(Symbols.setType(name, typ, 0), sType);
			}
			return new T4Types(typ, sType);
		}
		return new T4Types(524323, "");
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
	 * A value type of 524288 is treated as 31, and bit 0x400 is cleared before storing.
	 */
	Object assignType(final String cid, final String name, final Object xobj, final int optTyp) {
		final int zzOpt = optTyp | 0x4000;
		final int aa1 = Type.getNodeType(xobj);
		final int  a1 = (524288 == aa1 ? 31 : aa1) & ~0x400;

		final int aa2 = Symbols.setType(name, a1, zzOpt);
		final int  a2 = aa2 & 0x1f;
		final int  a3 = a1 & 0x1f;
		// For a return value whose base type differs, the function type is rebuilt from
		// checkType's merge.
		if (a2 != a3 && Flags.isAnyType(aa2) && "RETURN".equals(cid)) {	// function 戻り値指定
			final int z1 = checkType(aa2, a1);
			if (aa2 != z1) {
				Symbols.resetFunctionType(name);
				Symbols.setType(name, z1, 16384);
			}
		}
		if (Flags.isAnyType(a1) && !Flags.isVoid(aa2) && (a3 & a2) == 0) {
			// When the types share no base bits and the target's base type is at most 1, a warning
			// is issued and the value is wrapped in a NUMBER conversion.
			if (1 >= a2) {
				yyWARNING(cid + " ? " + name + " <" + Integer.toHexString(a2) + "> : " + xobj + " <" + Integer.toHexString(a3) + ">");
				return new Node.IncDec("NUMBER", xobj);
			}
		}
		return xobj;
	}

	static Node.YyVariable incdecNegateType(final Node.YyVariable node) {
		return updateType(node, 1, 16384);
	}

	static Node.YyVariable arrayType(final Node.Arr node) {
		return updateType(node, 31, 1024);
	}

	static Node.YyVariable updateType(final Node.YyVariable node, final int defaults, final int orType) {
		int  t = Symbols.getType(node.name);
		t = 524323 == t ? defaults: t;
		if (524323 != t) {
			// 0x400 is added only when the node has a non-empty index.
			Symbols.setType(node.name, t, orType | (Type.isEmpty(node.index)? 0: 0x400) );
		}
		return node;
	}

	static int getMaskType(final Object obj) {
		return Type.getNodeType(obj) & 0x1f;
	}

	/**
	 * Example: t1=1, t2=2 gives 1|0x23 = 35. Either side being 31 or StrNum wins. If t1 is untyped
	 * the result is t2; otherwise it is t1.
	 */
	static int checkType(final int t1, final int t2) {
		final int a1 = t1 & 0x1f;	// mask
		final int a2 = t2 & 0x1f;	// mask

		if (524323 != t1 && 524323 != t2 && a1 != a2) {
			if (31 == a1) {
				return t1;
			}
			if (31 == a2) {
				return t2;
			}
			if (Flags.isStrNum(t1)) {
				return t1;
			}
			if (Flags.isStrNum(t2)) {
				return t2;
			}
			if ((1 == a1 || 2 == a1)
			&&  (1 == a2 || 2 == a2)) {
				return t1 | 0x23;
			}
		}
		return 524323 == t1 ? t2 : t1;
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
