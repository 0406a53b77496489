/*
 * Holds the interpreter's special variables as enum constants, each storing its value in a place
 * fixed by its constructor: an AtomicNumber for numbers, the volatile obj field for strings and
 * other objects, or an ArrayAccessor for arrays. get, put and calculate switch on that storage
 * kind, while getAt and putAt treat a null index as the whole variable and any other index as an
 * element of the accessor. The static initializer builds the name lookup, copies the process
 * environment into ENVIRON and makes _$ share the accessor of $.
 */
package plus.runtime;

import java.util.HashMap;
import java.util.Map;

import plus.concurrent.ArrayAccessor;
import plus.concurrent.AtomicNumber;
import plus.concurrent.FutureMap;
import plus.concurrent.Record;
import plus.util.NumHelper;

/**
 * 特殊変数
 */
public enum BuiltInVar implements ArrayAccessor<Object,Object> {
	_$( new Record() ) // $0 field
	,
	$    ( new Record() ) // $N record
	,
	ENVIRON  ( new FutureMap()  )  // 環境変数
	,
	ARGV( new Record() ) // 引数
	,
	ARGC                                                      // 引数の数
	,
	ARGIND                                                      // 概ね @ARGV のインデックス
	,
	CONVFMT ( "%.6g"      )                                     // 浮動小数点の文字列化フォーマット
	,
	ERRNO(""                              )
	,
	FIELDWIDTHS( ""                                )
	,
	FILENAME( ""                                    )           // 入力ファイル名
	,
	FNR                                                      // NR の入力ごとの値
	,
	FS( " "                                        )
	,
	IGNORECASE
	,
	NF                                                      // Number of Field
	,
	NR          // Number of Record
	,
	OFMT( "%.6g"                                       )        // print 文で浮動小数点の文字列化フォーマット
	,
	OFS( " "                                             )      // print 文の field 間のセパレータ
	,
	ORS( "\n"                                              )    // print 文の record の間のセパレータ
	,
	PROCINFO( new FutureMap() )
	,
	RESULT( ""                                          )
	,
	RLENGTH
	,
	RS( "\n"                                               )     // セパレータ
	,
	RSTART
	,
	RT( ""                                                     )
	,
	SUBSEP( "\034"                                      );       // sep for multi subscript
	/**
	 * False only for constants built with an array accessor; getAlias adds a leading '$' only when
	 * it is true.
	 */
	private final boolean enableAlias;
	private final int type;
	private volatile Object obj;
	/**
	 * Set by the array constructor or by put; getAt and putAt with a non-null index need it to be
	 * non-null.
	 */
	private transient ArrayAccessor<Object,Object> arr;
	/**
	 * The numeric value of number constants; intValue reads it for every kind, and put never
	 * changes it for non-number kinds.
	 */
	private final AtomicNumber atom = new AtomicNumber();
	private final BuiltInVar thisENUM = this;
	private static final Map<String,BuiltInVar> REVERCE_MAP     = new HashMap<String,BuiltInVar>( BuiltInVar.values().length );
	static{
		for( BuiltInVar var : BuiltInVar.values() ){
			REVERCE_MAP.put( var.name(),var );
		}
		// Backslashes in environment values become slashes, so a value such as C:\tmp is stored as
		// C:/tmp.
		for( Map.Entry<String,String> e : System.getenv().entrySet() ){
			ENVIRON.putAt( e.getKey(),e.getValue().replace( '\\','/' ) );
		}
		// Runs after every constant is built, so from here on _$ indexes through the same accessor
		// as $, replacing what its own constructor stored.
		_$.arr = $.arr;
	}
	/**
	 * These codes are compile-time constants, so the constructors above can use them before this
	 * declaration is reached.
	 */
	private static final int NumberType = 0;
	private static final int StringType = 1;
	private static final int ObjectType = 2;
	private static final int ArrayType  = 3;
	/**
	 * Resets only the listed variables to their starting values; NF, FILENAME, RT and the other
	 * constants keep what they hold.
	 */
	public static void reInitialize(){
		BuiltInVar.CONVFMT.put( "%.6g" );
		BuiltInVar.FNR.put( 0 );
		BuiltInVar.FS.put( " " );
		BuiltInVar.IGNORECASE.put( 0 );
		BuiltInVar.NR.put( 0 );
		BuiltInVar.OFMT.put( "%.6g" );
		BuiltInVar.OFS.put( " " );
		BuiltInVar.ORS.put( "\n" );
		BuiltInVar.RS.put( "\n" );
		BuiltInVar.SUBSEP.put( "\034" );
	}
	public static BuiltInVar forName( String name ){
		return BuiltInVar.REVERCE_MAP.get( name );
	}
	/**
	 * NR becomes $NR and $ becomes _$, while unknown names and names of constants built with an
	 * array accessor come back unchanged.
	 */
	public static String getAlias( String name ){
		BuiltInVar var = BuiltInVar.forName( name );
		return var == null 
		       ? name
		       : "$".equals( name )
		       ? _$.name()
		       : var.enableAlias
		       ? '$' + name
		       : name;
	}
	BuiltInVar(){
		enableAlias = true;
		type = BuiltInVar.NumberType;
	}
	BuiltInVar( Object value ){
		enableAlias 
		 = true;
		type        
		 = value instanceof String 
		   ? BuiltInVar.StringType 
		   : BuiltInVar.ObjectType;
		obj = value;
	}
	BuiltInVar( ArrayAccessor<Object,Object> array ){
		enableAlias = false;
		type        = BuiltInVar.ArrayType;
		arr         = array;
	}
	/**
	 * Number constants return an int read from atom, string and object constants return obj, and
	 * array constants return their accessor.
	 */
	public Object get(){
		switch( type ){
		default                      :
			return obj;
		case BuiltInVar.NumberType:
			// NF は $0 (フィールドがあれば $1) を参照してから返す
			if( this.thisENUM == NF ){
				$.getAt( 0 );
				if( NF.intValue() > 0 ){
					$.getAt( 1 );
				}
			}
			return atom.intValue();
		case BuiltInVar.ArrayType:
			return arr;
		}
	}
	/**
	 * Number constants store NumHelper.doubleValue of the value, string constants store
	 * RunHelper.toString with no format, so CONVFMT applies to non-integral numbers, and array
	 * constants cast the value, failing with ClassCastException if it is not an accessor.
	 */
	@SuppressWarnings( "unchecked" )
	public void put( Object value ){
		switch( type ){
		default                      :
			obj = value;
			break;
		case BuiltInVar.NumberType:
			atom.setAtom( NumHelper.doubleValue( value ) );
			break;
		case BuiltInVar.StringType:
			obj
			 = RunHelper.toString( null,value );
			break;
		case BuiltInVar.ArrayType:
			arr = (ArrayAccessor<Object,Object>) value;
			obj = value;
			break;
		}
	}
	/**
	 * Only number constants apply op, through atom; every other kind ignores op, assigns var and
	 * returns it.
	 */
	public Object calculate( String op,Object var ){
		if( type == BuiltInVar.NumberType ){
			return atom.calculate( op,var );
		}else{
			put( var );
			return var;
		}
	}
	@SuppressWarnings( "unchecked" )
	public Object getAt( Object idx ){
		return idx == null
		       ? get()
		       : arr.getAt( idx );
	}
	@SuppressWarnings( "unchecked" )
	public void putAt( Object idx,Object val ){
		if( idx == null )
		{ put( val ); }
		else
		{ arr.putAt( idx,val ); }
	}
	public int intValue(){
		return atom.intValue();
	}
	@Override
	public String toString(){
		return get().toString();
	}
}
