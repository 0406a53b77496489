/*
 * Defines int type flags for parsed values and predicates that test them. The low five bits (mask
 * T12X15M) hold the base kind: number 0x01, string 0x02, class 0x08, void 0x10, any 0x1f. Bits up
 * to 0x100 (mask T14X512M) refine it, so T03INT 0x21 and T06DBL 0x101 both pass isNumber. Higher
 * bits such as T16ARRAY or T20ASSIGN are independent markers, each tested alone.
 */
package plus.lex;

public final class Flags {
  static final int T00VOID = 0x10;
  static final int T01NUM = 0x01;
  /**
   * Low five bits are 0x11 rather than 0x01, so isNumber is false for it.
   */
  static final int T02BOOL = 0x11;
  public static final int T03INT = 0x21;
  static final int T04LONG = 0x41;
  static final int T05FLOAT = 0x81;
  public static final int T06DBL = 0x101;
  public static final int T07STR = 0x02;
  static final int T08REGX = 0x12;
  /**
   * Low five bits are 0x03, so neither isNumber nor isString holds; isStrNum does.
   */
  static final int T09STNUM = 0x23;
  static final int T10CLAZ = 0x08;
  public static final int T11ANY = 0x1f;
  static final int T12X15M = 0x1f;
  static final int T13OBJ = 0x11f;
  static final int T14X512M = 0x1ff;
  static final int T15VARG = 0x200;
  public static final int T16ARRAY = 0x400;
  static final int T17FVAL = 0x800;
  static final int T18REF = 0x1000;
  static final int T19VALTYPE = 0x2000;
  static final int T20ASSIGN = 0x4000;
  static final int T21FORVAR = 0x8000;
  static final int T22CLOSURE = 0x10000;
  public static final int T23RETURNS = 0x20000;
  public static final int T24ATOM = 0x40000;
  static final int T25UNDEFIN = 0x080000;
  /**
   * T25UNDEFIN combined with T09STNUM, so isStrNum is true for it.
   */
  public static final int T26NIL = 0x80023;
  static final int T27DISABLE = 0xffffffff;

  private Flags() { ; }

  /**
   * Exact match with 0x401f only; any extra bit, such as T16ARRAY, makes it false.
   */
  public static boolean isAnyRefReturn(final int x) {
    return (T20ASSIGN | T11ANY) == x;
  }

  /**
   * Only the low five bits are compared, so T13OBJ (0x11f) also counts as any.
   */
  static boolean isAnyType(final int x) {
    return T11ANY == (x & T12X15M);
  }

  public static boolean isArray(final int x) {
    return T16ARRAY == (x & T16ARRAY);
  }

  public static boolean isAssign(final int x) {
    return T20ASSIGN == (x & T20ASSIGN);
  }

  public static boolean isAtomic(final int x) {
    return T24ATOM == (x & T24ATOM);
  }

  static boolean isBoolean(final int x) {
    return T02BOOL == (x & T14X512M);
  }

  static boolean isClass(final int x) {
    return T10CLAZ == (x & T12X15M);
  }

  public static boolean isClosure(final int x) {
    return (x & T22CLOSURE) != 0;
  }

  static boolean isDouble(final int x) {
    return T06DBL == (x & T14X512M);
  }

  public static boolean isFuncVar(final int x) {
    return T17FVAL == (x & T17FVAL);
  }

  public static boolean isInteger(final int x) {
    return T03INT == (x & T14X512M);
  }

  public static boolean isNumber(final int x) {
    return T01NUM == (x & T12X15M);
  }

  public static boolean isReference(final int x) {
    return T18REF == (x & T18REF);
  }

  public static boolean isString(final int x) {
    return T07STR == (x & T12X15M);
  }

  public static boolean isStrNum(final int x) {
    return T09STNUM == (x & T14X512M);
  }

  public static boolean isVarArgs(final int x) {
    return T15VARG == (x & T15VARG);
  }

  static boolean isVoid(final int x) {
    return T00VOID == (x & T12X15M);
  }
}
