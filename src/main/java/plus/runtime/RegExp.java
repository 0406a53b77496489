package plus.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.reflect.Cache;

/**
 * 正規表現ヘルパー
 */
public final class RegExp {
	/**
	 * Group 1 is backslashes then '&', with the backslashes alone in group 2; group 3 is
	 * backslashes then a digit 1-9.
	 */
	private static final Pattern RX_REPLACE  = Pattern.compile( "(([\\\\]*)[&])|([\\\\]+[1-9])" );
	private static final int C_INTEGER0 = 0;
	private static final int      C_INTEGER1     = 1;
	/**
	 * Pattern.DOTALL; compile always adds it, so '.' also matches line terminators.
	 */
	private static final int REGX_DOTALL_FLAG = 0x20;
	/**
	 * \t \f \r \n を文字にするのみ
	 *
	 * @param s 文字列
	 * @return 実行結果
	 */
	private static String simpleDecode( String s ){
		final StringBuilder sb = new StringBuilder();
		for( int i = 0;i < s.length(); ){
			char c = s.charAt( i++ );
			// A single backslash at the end is kept as it is.
			if( '\\' == c && i < s.length() ){
				c = s.charAt( i++ );
				if( 't' == c ){
					sb.append( '\t' );
				}else if( 'f' == c ){
					sb.append( '\f' );
				}else if( 'r' == c ){
					sb.append( '\r' );
				}else if( 'n' == c ){
					sb.append( '\n' );
				}else{
					sb.append( '\\' );
					sb.append( c );
				}
			}else{
				sb.append( c );
			}
		}
		return sb.toString();
	}
	/**
	 * POSIXの全置換
	 * @param 第1引数  正規表現文字列
	 * @param 第2引数  置換後の文字列
	 * @param 第3引数  置換対象文字列(省略時 $0)
	 * @return 置換結果を変数 RESULT に代入し、第1引数にマッチした回数を返します。
	 */
	public static int gsub( final Object... args ){
		// args needs at least two entries; with only two, the target is $0, and it is written back
		// only when something matched.
		String r  = nullSafeObject2String( args[0] );
		String s  = nullSafeObject2String( args[1] );
		String t  = 3 > args.length 
		            
		            ? BuiltInVar.$.getAt( C_INTEGER0 ).toString()
		            : nullSafeObject2String( args[2] );
		// The target is data, so its backslashes are left as they are.
		r = simpleDecode( r );
		s = simpleDecode( s );
		// Any '&' or backslash routes each match through subreplace; otherwise ss is used as the
		// literal replacement.
		final boolean hasAmp = s.indexOf( '&' ) >= C_INTEGER0 || s.indexOf( '\\' ) >= C_INTEGER0;
		// '$' is escaped so the Matcher does not read it as a group reference.
		final String  ss     = s.indexOf( '$' ) >= C_INTEGER0 
		          
		                        ? s.replace( "$","\\$" )
		                        : s;
		final StringBuffer sb  = new StringBuffer();
		final Matcher      mat = RegExp.compile( r )
		                                       .matcher( nullSafeObject2String( t ) );
		int cc                     = C_INTEGER0;
		while( mat.find() ){
			mat.appendReplacement( sb,hasAmp
			                        
			                        ? RegExp.subreplace( mat.group(),s )
			                        : ss );
			cc++;
		}
		final String tt = mat.appendTail( sb ).toString();
		if( cc > C_INTEGER0 && 3 > args.length ){
			BuiltInVar.$.putAt( C_INTEGER0,tt );
			BuiltInVar.NF.intValue();
		}
		// RESULT is set even with no match, and then holds the unchanged target.
		BuiltInVar.RESULT.put( tt );
		return cc;
	}
	/**
	 * POSIXの最初の一致の置換
	 * @param 第1引数  正規表現文字列
	 * @param 第2引数  置換後の文字列
	 * @param 第3引数  置換対象文字列(省略時 $0)
	 * @return 置換結果を変数 RESULT に代入し、第1引数にマッチした回数を返します。
	 */
	public static int sub( final Object... args ){
		String r  = nullSafeObject2String( args[0] );
		String s  = nullSafeObject2String( args[1] );
		String t  = 3 > args.length 
		            
		            ? BuiltInVar.$.getAt( C_INTEGER0 ).toString()
		            : nullSafeObject2String( args[2] );
		// The target is data, so its backslashes are left as they are.
		r = simpleDecode( r );
		s = simpleDecode( s );
		final boolean hasAmp = s.indexOf( '&' ) >= C_INTEGER0 || s.indexOf( '\\' ) >= C_INTEGER0;
		final String  ss     = s.indexOf( '$' ) >= C_INTEGER0 
		          
		                        ? s.replace( "$","\\$" )
		                        : s;
		int    cc  = C_INTEGER0;
		final Matcher mat = RegExp.compile( r )
		                                .matcher( t );
		// replaceFirst rescans from the start and replaces the same first match that mat.group()
		// names here.
		if( mat.find() ){
			t = mat.replaceFirst( hasAmp
			                       ? RegExp.subreplace( mat.group(),s )
			                       : ss );
			cc++;
		}
		if( cc > C_INTEGER0 && 3 > args.length ){
			BuiltInVar.$.putAt( C_INTEGER0,t );
			BuiltInVar.NF.intValue();
		}
		BuiltInVar.RESULT.put( t );
		return cc;
	}
	/**
	 * マッチの成否
	 * @param 第1引数 検索対象文字列
	 * @param 第2引数 正規表現
	 * @return 成功(開始位置)、失敗(0)
	 */
	public static int match( final Object s,final Object r ){
		String ss     = RegExp.nullSafeObject2String( s );
		String rr     = RegExp.nullSafeObject2String( r );
		final Matcher mat = RegExp.compile( RegExp.simpleDecode( rr ) ).matcher( ss );
		// Start is 1-based and 0 means no match; e.g. "foobar" against "ob" gives RSTART 3 and
		// RLENGTH 2.
		int start = C_INTEGER0,length = C_INTEGER0;
		if( mat.find() ){
			start  = mat.start() + C_INTEGER1;
			length = mat.end() - mat.start();
		}
		BuiltInVar.RSTART.put( start );
		BuiltInVar.RLENGTH.put( length );
		return start;
	}
	/**
	 * 置換
	 * @param mat マッチ
	 * @param pat パターン
	 * @return 結果
	 */
	private static String subreplace( final CharSequence mat,final String pat ){
		// Builds a Matcher replacement string from the replacement as written; literal text and the
		// matched text are quoted so that their backslashes and '$' stay literal.
		final StringBuilder   sb = new StringBuilder();
		final Matcher matched = RegExp.RX_REPLACE.matcher( pat );
		int i       = C_INTEGER0;
		while( matched.find( i ) ){
			final String foo  = pat.substring( i,matched.start() );
			sb.append( Matcher.quoteReplacement( foo ) );
			if( matched.group( C_INTEGER1 ) != null ){
				// An even length means an odd number of backslashes before '&'; it is kept as an
				// escape, so "\&" yields a plain '&'. Otherwise the backslashes are kept and the
				// match is inserted, so "x&y" gives x, the match, then y.
				if( (C_INTEGER1 & matched.end() - matched.start()) == C_INTEGER0 ){
					sb.append( matched.group() ); //減らす
				}else{
					sb.append( matched.group( 2 ) );
					sb.append( Matcher.quoteReplacement( mat.toString() ) );
				}
			}else{
				// Backslash-digit sequences pass through unchanged for the Matcher to interpret.
				sb.append( matched.group( 3 ) );
			}
			i = matched.end();
		}
		if( i < pat.length() ){
			final String foo = pat.substring( i );
			sb.append( Matcher.quoteReplacement( foo ) );
		}
		return sb.toString();
	}
	/**
	 * 正規表現 Pattern のキャッシュ
	 * @param regex 正規表現
	 * @param flags フラグ
	 * @return Pattern
	 */
	public static Pattern compile( final String regex,final int flags ){
		// The key joins the final flags and the regex; with IGNORECASE set, "a+" is keyed "34,a+"
		// (CASE_INSENSITIVE 2 plus DOTALL 32).
		final int f   = flags | RegExp.REGX_DOTALL_FLAG;
		final String key = f + "," + regex;
		Pattern      x   = (Pattern) Cache.REGEXP.get( key );
		if( x == null ){
			x = Pattern.compile( regex,f );
			Cache.REGEXP.put( key,x );
		}
		return x;
	}
	/**
	 * 正規表現 Pattern のキャッシュ
	 * @param regex 正規表現
	 * @return Pattern
	 */
	public static Pattern compile( final String regex ){
		// Any non-zero IGNORECASE switches on case-insensitive matching.
		final int ignoreCase         = BuiltInVar.IGNORECASE.intValue();
		return RegExp.compile( regex
		                        ,ignoreCase == C_INTEGER0 
		                           ? 0
		                           : Pattern.CASE_INSENSITIVE );
	}
	private static String nullSafeObject2String( Object o ){
		return o != null ? o.toString() : "";
	}
}
