/*
 * Static helpers behind the runtime's built-in operations: number-to-string conversion,
 * concatenation, field splitting, printf-style formatting, substring and search, sleep, system
 * commands and record reading. They read BuiltInVar settings such as CONVFMT, FS, RS and
 * IGNORECASE at call time, and getlineImpl writes RT. toString and sprintf depend on each other:
 * toString formats non-integral numbers through sprintf, and a %s in sprintf converts its argument
 * with toString. Field separators are compiled through RegExp.compile, so its pattern cache and
 * IGNORECASE apply to them.
 */
package plus.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.io.Command;
import plus.io.IoHelper;
import plus.io.TextReader;
import plus.spawn.system.UtilInterface;
import plus.util.NumHelper;

/**
 * Runner 用 Utility
 *
 */
public final class RunHelper {
	/**
	 * Splits exponent output into the part up to the exponent sign and the exponent digits; on
	 * Windows a 0 is inserted between them, so 1.5e+05 becomes 1.5e+005.
	 */
	private static final Pattern RX_SPRINTF_EXPONENTIAL = Pattern.compile( "(.+e[-+])(\\d+)$" );
	/**
	 * Group 1 is %%, group 2 an optional argument number before '$', group 3 any flags, width and
	 * precision, group 4 the conversion letter; for %2$-5d these are 2, -5 and d.
	 */
	private static final Pattern RX_SPRINTF_FORMAT      = Pattern.compile( "(%%)|%(?:(\\d*)\\$)?([^a-zA-Z]*)([a-zA-Z])" );
	/**
	 * With the pattern below, trims %g output that has a decimal point and trailing zeros: 1.50000
	 * becomes 1.5 and 2.00000 becomes 2, while 100000 is left alone.
	 */
	private static final Pattern RX_SPRINTF_G           = Pattern.compile( "\\.?0+$" );
	private static final Pattern RX_SPRINTF_ZTERMINATE_DECIMAL
	                                                    = Pattern.compile( "\\d\\.\\d*0+$" );
	private static final Pattern RX_SYSTEM_SPLIT        = Pattern.compile( "\\s+" );
	private static final int C_INTEGER0 = 0;
	private static final int      C_INTEGER1     = 1;
	private static final int    REGX_GRP2_ARGUMENTINDEX = 2;
	private static final int      REGX_GRP3_FLAGS            = 3;
	private static final int REGX_GRP4_CONVERSION    = 4;
	private static final String[] EMPTY_STRING_ARRAY   = new String[0];
	private static final int      CSTAT_ABEND_CODE     = 0x80;
	private static final int CSTAT_CNCEL_CODE     = 0x81;
	private static final boolean IS_WINDOWS          = "\r\n".equals( System.getProperty( "line.separator" ) );
	/**
	 * 連結<br>
	 * @param convfmt 浮動小数点の文字列化フォーマット
	 * @param sep    セパレータ
	 * @param args　連結する対象
	 * @return 連結結果
	 */
	public static String concat( CharSequence sep,CharSequence convfmt,Object[] args ){
		// Each argument is converted with convfmt, or with CONVFMT when it is null, and the
		// separator after the last one is cut off; sep " " with 1 and 2.5 gives "1 2.5".
		CharSequence fmt = convfmt == null ? BuiltInVar.CONVFMT.toString() : convfmt;
		StringBuilder sb = new StringBuilder();
		for( Object i : args ){
			sb.append( RunHelper.toString( fmt,i ) );
			sb.append( sep );
		}
		sb.setLength( sb.length() - sep.length() );
		return sb.toString();
	}
	/**
	 * TextReaderからレコードセパレータ区切りの行を読む
	 */
	public static synchronized String getlineImpl( final TextReader reader ) throws IOException{
		String line;
		String rs     = BuiltInVar.RS.toString();
		line = reader.readLine( rs );
		if( line != null )
		{ BuiltInVar.RT.put( reader.getRT() ); }
		return line;
	}
	/**
	 * 所在を特定 <br> at/strpos/instr<br>
	 * @return 見つかった場合その位置、見つからない場合は0
	 */
	public static int indexOf( final CharSequence s,final CharSequence t ){
		String someString = toString( null,s );
		String another = t == null ? "" : t.toString();
		final int ignoreCase = BuiltInVar.IGNORECASE.intValue();
		final int       index     = ignoreCase == C_INTEGER0 
		              
		                             ? someString.indexOf( another )
		                             : someString.toLowerCase().indexOf( another.toLowerCase() );
		// Turns the 0-based position into a 1-based one, so a miss (-1) gives 0 and finding ll in
		// hello gives 3; a null t searches for the empty string and gives 1.
		return index + C_INTEGER1;
	}
	/**
	 * 長さ<br>
	 * @param s Object
	 * @return s の長さ
	 */
	public static int length( Object s ){
		// The tests run in this order: a Number counts the characters of its string form, so 2.5
		// has length 3, an Iterator or Enumeration is consumed while counting, and null gives 0.
		int length = C_INTEGER0;
		if( s instanceof Object[] )
		{ length = ((Object[]) s).length; }
		else if( s instanceof Map )
		{ length = ((Map<?,?>) s).size(); }
		else if( s instanceof CharSequence )
		{ length = ((CharSequence) s).length(); }
		else if( s instanceof Number )
		{ length = RunHelper.toString( null,s ).length(); }
		else if( s instanceof List )
		{ length = ((List<?>) s).size(); }
		else if( s instanceof Collection )
		{ length = ((Collection<?>) s).size(); }
		else if( s instanceof Iterator ){
			Iterator<?> iter = (Iterator<?>) s;
			while( iter.hasNext() ){
				length++;
				iter.next();
			}
		}else if( s instanceof Enumeration ){
			Enumeration<?> iter = (Enumeration<?>) s;
			while( iter.hasMoreElements() ){
				length++;
				iter.nextElement();
			}
		}else if( s != null )
		{ length = s.toString().length(); }
		return length;
	}
	public static String replaceNL2ORS( final String x,final String ors ){
		// ors is used as a regex replacement string, so a $ or backslash in it is read as a group
		// reference or an escape.
		return x.replaceAll( "\r\n|\r|\n",ors );
	}
	public static int sleep( final double second ){
		// Returns 1 when the thread is already interrupted or is interrupted while sleeping,
		// setting the flag again in that case, and 0 otherwise.
		if( Thread.currentThread().isInterrupted() )
		{ return C_INTEGER1; }
		// Splits the delay into whole milliseconds and leftover nanoseconds: 1.25 s is 1250 ms and
		// 0 ns, and 0.0005 s is 0 ms and about 500000 ns.
		final double ms = 1000.0 * second;
		final long l = (long) ms;
		final int u    = (int) ((ms - l) * 1e6); //ナノ秒
		int            ret  = C_INTEGER0;
		try{
			if( u == C_INTEGER0 )
			{ Thread.sleep( l ); }
			else
			{ Thread.sleep( l,u ); }
		}catch( final InterruptedException e ){
			ret = C_INTEGER1;
			Thread.currentThread().interrupt();
		}
		return ret;
	}
	/**
	 * 配列変数への分割<br>
	 *
	 * @param s   文字列
	 * @param a   配列
	 * @param r   区切り文字
	 * @return 配列a の長さ
	 */
	public static int split( final String s,final Map<String,Object> a,final String... r ){
		final String fs       = r.length == 0 
		          ? null
		          : r[0];
		// The map is cleared first, so its keys are exactly "1" up to the returned count, each
		// value passed through NumHelper.toStringNumber; only the first element of r is used.
		a.clear();
		final String[] arr    = RunHelper.split2Array( s,fs );
		final int      length = arr.length;
		for( int i = 0;length > i; i++ ){
			a.put( Integer.toString( i + C_INTEGER1 ),NumHelper.toStringNumber( arr[i] ) );
		}
		return length;
	}
	/**
	 * 配列変数への分割 getline,FS<br>
	 *
	 * @param s   文字列
	 * @param f   区切り文字
	 */
	public static String[] split2Array( String s,final String f ){
		if( s == null || s.length() <= 0 )
		{ return RunHelper.EMPTY_STRING_ARRAY; }
		//未指定なら変数 FS
		//空なら空分割
		String fs = f;
		if( f == null ){
			fs = BuiltInVar.FS.toString();
			// A single-space FS means runs of whitespace, with leading and trailing whitespace
			// dropped, so "  a  b " gives a and b.
			if( " ".equals( fs ) ){
				fs = "\\s+";
				//前後の空白は無視する
				s  = s.trim();
			}
		}
		if( fs.isEmpty() ){
			// An empty separator, given or from FS, splits the input into single characters.
			final String[] arr = new String[s.length()];
			for( int i = s.length();--i >= 0; ){
				arr[i] = Character.toString( s.charAt( i ) );
			}
			return arr;
		}
		//分割文字列末尾にガード
		final String guard = "\000\001\002\003";
		s = s + guard;
		final String          fx;
		// A one-character separator becomes a character class, with [, ] and backslash escaped, so
		// | and . match only themselves; longer separators are used as regular expressions.
		if( 1 < fs.length() )
		{ fx = fs; }
		else{
			final String tmp = "[]\\";
			if( tmp.indexOf( fs.charAt( 0 ) ) >= C_INTEGER0 )
			{ fx = "[\\" + fs + ']'; }
			else
			{ fx = '[' + fs + ']'; }
		}
		final Matcher m = RegExp.compile( fx ).matcher( s );
		final List<String> list = new ArrayList<String>();
		int i                = C_INTEGER0;
		while( m.find( i ) ){
			list.add( s.subSequence( i,m.start() ).toString() );
			i = m.end();
		}
		//末端処理
		if( i < s.length() ){
			list.add( s.subSequence( i,s.length() ).toString() );
		}else{
			// 入力が区切り文字で終わっている場合追分を加える
			list.add( "" );
		}
		//末尾Nullの排除、ガードの排除
		for( int j = list.size() - 1;j >= C_INTEGER0;j-- ){
			String x = list.get( j );
			if( x.isEmpty() ){
				list.remove( j );
			}else{
				if( x.endsWith( guard ) ){
					x = x.substring( C_INTEGER0,x.length() - guard.length() );
					if( x.isEmpty() ){
						list.remove( j );
					}else{
						list.set( j,x );
					}
				}
				break;
			}
		}
		return list.toArray( EMPTY_STRING_ARRAY );
	}
	/**
	 * Java方式のフォーマットによる sprintf
	 * @param args 書式と引数
	 * @return 整形結果
	 */
	public static String sprintf( final Object... args ){
		// Each non-%% specifier takes the next argument, counted from 1 after the format, unless
		// it gives its own number; a number of 0 or one past the end gets an empty string.
		int argc;
		final int aglen = args.length;
		String fm,sprintf;
		if( aglen == 0 ){
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		int i,sp = 0;
		char t;
		String            fmt  = args[0].toString(),
			convfmt=null;
		final Matcher     m    = RunHelper.RX_SPRINTF_FORMAT
			                             .matcher( fmt );
		for( i = C_INTEGER0;m.find(); sp = m.end() ){
			sb.append( fmt,sp,m.start() );
			if( m.group( C_INTEGER1 ) != null ){
				sb.append( '%' ); //%%
			}else{
				final Object arg;
				// The counter advances even for numbered specifiers, so in %2$s %s the second
				// specifier also takes argument 2.
				i++;
				argc = m.group( REGX_GRP2_ARGUMENTINDEX ) == null 
				       
				       ? i
				       : NumHelper.intValue( m.group( REGX_GRP2_ARGUMENTINDEX ) );
				if( argc > C_INTEGER0  
				 && aglen > argc )
				{ arg = args[argc]; }
				else
				{ arg = ""; }
				fm  = '%' + m.group( REGX_GRP3_FLAGS ) + m.group( REGX_GRP4_CONVERSION );
				t = Character.toLowerCase( m.group( REGX_GRP4_CONVERSION ).charAt( C_INTEGER0 ) );
				try{
					// Numeric conversions read the argument as a double; d, o and x then truncate
					// it to long, so %d of 3.7 prints 3.
					if( "aefgdox".indexOf( t ) >= C_INTEGER0 ){
						final double dd = NumHelper.doubleValue( arg );
						if( "dox".indexOf( t ) >= C_INTEGER0 )
						{ sprintf = String.format( fm,(long) dd ); }
						else{
							sprintf = String.format( fm,dd );
							if( RunHelper.IS_WINDOWS && "efg".indexOf( t ) >= C_INTEGER0 ){
								final Matcher me = RunHelper.RX_SPRINTF_EXPONENTIAL.matcher( sprintf );
								if( me.find() )
								{ sprintf = me.group( C_INTEGER1 ) + '0' + me.group( 2 ); }
							}
							if( 'g' == t ){
								if( RunHelper.RX_SPRINTF_ZTERMINATE_DECIMAL.matcher( sprintf )
								     .find() )
								{ sprintf = RunHelper.RX_SPRINTF_G.matcher( sprintf ).replaceFirst( "" ); }
							}
						}
					}else if( 'c' == t ){
						// %c gives the character with a number's code, or a string's first character.
						final String str = arg instanceof Number ? String.valueOf( (char) ((Number) arg).intValue() ) : arg.toString();
						// The conversion letter is swapped for s, or S for %C, keeping the flags,
						// and an empty string prints nothing.
						sprintf = String.format( fm.substring( 0,fm.length() - 1 ) + (fm.endsWith( "C" ) ? 'S' : 's')
						                          ,str.substring( 0,Math.min( 1,str.length() ) ) );
					}else if( "cs".indexOf( t ) >= C_INTEGER0 ){
						// CONVFMT is read at most once per call, and only when a %s needs
						// it.
						if( convfmt==null )
						{ convfmt = BuiltInVar.CONVFMT.toString(); }
						sprintf = String.format( fm
						                          ,RunHelper.toString( convfmt
						                                                ,arg ) );
					}else{
						// Any other conversion gets the raw argument; format errors other than
						// UnknownFormatConversionException propagate without the message below.
						sprintf = String.format( fm,arg );
					}
					sb.append( sprintf );
				}catch( final UnknownFormatConversionException e ){
					System.err.println( "INFO: sprintf('" + m.group() + "','" + arg + "')" );
					throw e;
				}
			}
		}
		if( sp < fmt.length() )
		{ sb.append( fmt.substring( sp ) ); }
		return sb.toString();
	}
	/**
	 *
	 * @param format SimpleDateFormat の書式
	 * @param timestamp long
	 * @return String
	 */
	public static String strftime( final String format,final long timestamp ){
		// timestamp is milliseconds since the epoch and format is a SimpleDateFormat pattern; an
		// invalid pattern falls back to Date.toString.
		final Date date     = new Date( timestamp );
		String        datestr;
		try{
			datestr = new SimpleDateFormat( format ).format( date );
		}catch( final IllegalArgumentException e ){
			datestr = date.toString();
		}
		return datestr;
	}
	public static String substr( final CharSequence s,final int i,final int n ){
		final int length = s.length();
		// Positions are 1-based: an i of 0 or less starts at the beginning without shortening n,
		// and an i past the end gives an empty string; hello with 2, 3 gives ell, and with 0, 2
		// gives he.
		int start  = i <= C_INTEGER0 
		             
		             ? C_INTEGER0
		             : length < i 
		               
		               ? length
		               : i - C_INTEGER1;
		int limit  = n <= C_INTEGER0 
		             
		             ? C_INTEGER0
		             : Math.min( length,start + n ) - start;
		return length - limit - start < C_INTEGER0
		               ? ""
		               : s.subSequence( start,start += limit ).toString();
	}
	public static int system( String command ){
		int code;
		String[] commandArray;
		// An empty command only flushes standard output and error and returns 0; exit N returns N
		// and sleep S sleeps in this process, and neither of them starts a process.
		command = command.trim();
		if( command.isEmpty() ){
			System.out.flush();
			System.err.flush();
			return C_INTEGER0;
		}else{
			commandArray = RunHelper.RX_SYSTEM_SPLIT.split( command );
			if( "exit".equals( commandArray[C_INTEGER0] ) ){
				return C_INTEGER1 < commandArray.length 
				       
				       ? NumHelper.intValue( commandArray[C_INTEGER1] )
				       : C_INTEGER0;
			}else if( "sleep".equals( commandArray[C_INTEGER0] ) ){
				return C_INTEGER1 < commandArray.length 
				       
				       ? RunHelper.sleep( NumHelper.doubleValue( commandArray[C_INTEGER1] ) )
				       : C_INTEGER0;
			}
		}
		// Starts as the failure code, so an IOException returns 0x80 and an InterruptedIOException
		// 0x81; standard input is copied to the command only when it reports wanting input, and
		// the exit value is read after closing.
		code = RunHelper.CSTAT_ABEND_CODE;
		try{
			final UtilInterface wt = (UtilInterface) Command.processWriter( command );
			try{
				if( wt.hasInput() )
				{ IoHelper.copyline( "/dev/stdin",(Writer) wt ); }
			}finally{
				wt.close();
			}
			code = wt.exitValue();
		}catch( final InterruptedIOException e ){
			System.err.println( "system: " + e + ": `" + command + "`" );
			code = RunHelper.CSTAT_CNCEL_CODE;
		}catch( final IOException e ){
			System.err.println( "system: " + e + ": `" + command + "`" );
			e.printStackTrace();
		}
		return code;
	}
	/**
	 * Strings pass through, Integer and Long after normalising print as digits, and other numbers
	 * go through sprintf with convfmt or CONVFMT, so 0.1 with %.6g gives 0.1 after %g trimming;
	 * Boolean gives 1 or 0, and null gives an empty string.
	 */
	public static String toString( CharSequence convfmt,Object x ){
		if( x instanceof String )
		{ return (String) x; }
		if( x instanceof Number ){
			Number n = NumHelper.normalise( (Number) x );
			return n instanceof Integer || n instanceof Long 
			       ? n.toString()
			       : RunHelper.sprintf( convfmt==null 
			                             ? BuiltInVar.CONVFMT.toString()
			                             : convfmt,x );
		}
		if( x instanceof Boolean )
		{ return ((Boolean) x) ? "1" : "0"; }
		return x == null ? "" : x.toString();
	}
}
