package plus.lex;

import java.util.HashMap;
import java.util.Map;

/**
 * Reserved words of the lexer and node ids of the parser. A Sym id has a source word, a Syy id
 * (and SymINVOKE, SymHAS) has none. new, in, is, as, true, false and null are not reserved.
 */
public enum Keyword {
    SymBEGIN("BEGIN"), SymEND("END"), SymFUNCTION("function"), SymPACKAGE("package"),
    SymIMPORT("import"), SymVAR("var"), SymVAL("val"), SymIF("if"), SymELSE("else"), SymDO("do"),
    SymWHILE("while"), SymFOR("for"), SymDELETE("delete"), SymBREAK("break"),
    SymCONTINUE("continue"), SymEXIT("exit"), SymRETURN("return"), SymNEXT("next"),
    SymNEXTFILE("nextfile"), SymTRY("try"), SymCATCH("catch"), SymFINALLY("finally"),
    SymTHROW("throw"), SymGETLINE("getline"), SymPRINT("print"), SymPRINTF("printf"),
    SymINVOKE, SymHAS, SyyNAME, SyyARRAY, SyyASSIGN, SyyCALL, SyyFN, SyyFNI, SyyFNP, SyyQIF, SyyBDO,
    SyyBFOR, SyyBWHILE, SyyFVal, SyyFValFuture, SyyNEW;

    private static final Map<String, Keyword> WORDS = new HashMap<>();

    static {
        for (Keyword x : values()) {
            if (null != x.word) {
                WORDS.put(x.word, x);
            }
        }
    }

    private final String word;

    Keyword() {
        this(null);
    }

    Keyword(final String word) {
        this.word = word;
    }

    public static boolean contains(final String word) {
        return WORDS.containsKey(word);
    }

    public static Keyword apply(final String word) {
        return WORDS.get(word);
    }

    /**
     * The source word, e.g. "print" for SymPRINT; an id without one gives its name.
     */
    public static String toName(final Keyword x) {
        return null == x.word ? x.name() : x.word;
    }
}
