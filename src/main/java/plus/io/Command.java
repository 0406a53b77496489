/*
 * Runs shell-like command lines as pipelines through Util.spawn. parse splits the text into stages
 * of arguments, handling quotes and turning redirects into descriptor-prefixed tokens.
 * processReader and processWriter then pull the input or output redirect out of those tokens, open
 * the matching source or target, and hand the remaining stages to spawn.
 */
package plus.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.spawn.system.Util;
import plus.spawn.system.UtilInterface;

public final class Command
{
	
	private static final int REGX_GROUP3 = 3;
	private static final String REGX_REDIRECT_12 = "(\\d?)([<>]+)[ \t]*";
	private static final String REGX_SIMPLE_STRING = "[^ \t'\"|\n]+";
	
	private static final Pattern RX_PIPE = Pattern.compile("^([\n|]&?)[ \t]*");
	private static final Pattern RX_QUOTE = Pattern.compile("^(?:\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|'([^']*)')");
	// A redirect always has the descriptor digit that parse adds; quoted text such as '>x' has none.
	private static final Pattern RX_REDIRECT = Pattern.compile("^(\\d)([<>]+)[ \t]*([^ \t'\"|\n]+)");
	private static final Pattern RX_REDIRECT_12 = Pattern.compile("^"+REGX_REDIRECT_12);
	private static final Pattern RX_SIMPLE_STRING = Pattern.compile("^"+REGX_SIMPLE_STRING);
	private static final Pattern RX_SPACE_OF = Pattern.compile("^[^ \t<>|]+");
	private static final Pattern RX_SPACES = Pattern.compile("^[ \t]+");
	
	private Command()
	{
	}
	
	/**
	 * Splits a command line into pipeline stages, each a list of arguments.
	 */
	private static List<List<String>> parse(String command)
	{
		// parse command
		
		String arg = command.trim()+'|';
		
		// Example: cat -n >out | sort yields [[cat, -n, 1>out], [sort]]. The pipe appended to the
		// trimmed text makes sure the last stage is flushed.
		final int len = arg.length();
		
		final List<List<String>> cmds = new ArrayList<>();
		
		StringBuilder sb = new StringBuilder();
		
		int i = 0;
		
		while( len > i )
		{
			List<String> args = new ArrayList<>();
			
			while( len > i )
			{
				final String x = arg.substring(i);
				final char c = arg.charAt(i);
				
				Matcher m;
				
				// A pipe or newline, with an optional & and any following blanks, ends the stage.
				// Stages with no arguments, such as between two adjacent pipes, are dropped.
				if( '|' == c || '\n' == c )
				{
					m = RX_PIPE.matcher(x);
					
					if( !m.find() )
					{
						throw new IllegalArgumentException("bug! "+m);
					}
					
					i += m.end();
					
					// push piarr
					if( sb.length() > 0 )
					{
						args.add(sb.toString());
						sb.setLength(0);
					}
					
					// next piarr
					if( !args.isEmpty() )
					{
						cmds.add(args);
					}
					
					break;// end of piarr
				}
				else
				if( ' ' == c || '\t' == c )
				{
					m = RX_SPACES.matcher(x);
					
					if( !m.find() )
					{
						throw new IllegalArgumentException("bug! "+m);
					}
					
					i += m.end();
					
					// push argp
					if( sb.length() > 0 )
					{
						args.add(sb.toString());
						sb.setLength(0);
					}
				}
				else
				if( '\'' == c || '"' == c )
				{
					// A closed quote contributes its inner text without the quotes and with
					// backslashes kept as they are, joined to any adjacent text, so a'b c'd gives
					// ab cd. An unclosed quote is taken literally up to the next blank, angle
					// bracket or pipe.
					m = RX_QUOTE.matcher(x);
					
					if( m.find() )
					{
						sb.append(m.group(1)!=null ? m.group(1) : m.group(2));
					}
					else
					{
						m = RX_SPACE_OF.matcher(x);
						
						if( !m.find() )
						{
							throw new IllegalArgumentException("bug! "+m);
						}
						
						sb.append(m.group());// no trim
					}
					
					i += m.end();
				}
				else
				{
					// A redirect operator with no digit gets 0 for input or 1 for output, and
					// blanks after it are skipped. So > out and <in become the tokens 1>out and
					// 0<in.
					m = RX_REDIRECT_12.matcher(x);
					
					if( m.find() )
					{
						String descriptor = group(m, 1);
						String rid = group(m, 2);
						
						if( descriptor.isEmpty() )
						{
							descriptor = '<'==rid.charAt(0) ?"0" :"1";
						}
						
						sb.append(descriptor);// emulate zsh-syntax here
						sb.append(rid);
					}
					else
					{
						m = RX_SIMPLE_STRING.matcher(x);
					
						if( !m.find() )
						{
							throw new IllegalArgumentException("bug! "+m);
						}
						
						sb.append(m.group());
					}
					
					i += m.end();
				}
			}
		}
		
		return cmds;
	}
	
	private static String group(Matcher matcher, int group)
	{
		final String x = matcher.group(group);
		return x!=null ?x :"";
	}
	
	/**
	 * @param command like "cat -n"
	 */
	static Reader processReader(final String command) throws IOException 
	{
		String file = "/dev/stdin";
		
		final List<List<String>> list = parse(command);
		
		// parse redirect
		
		for( List<String> cmd : list )
		{
			int k = cmd.size();
			
			// Walking from the end lets remove(k) run without shifting tokens that are still to be
			// checked. Index 0, the program name, is never treated as a redirect.
			while( --k > 0 ) // skip index 0
			{
				final String x = cmd.get(k);
				final Matcher md = RX_REDIRECT.matcher(x);
				
				// Every redirect token is removed, but only input redirects change file, and &0
				// maps back to standard input.
				if( md.find() )
				{
					final String rid = md.group(2);
					
					if( rid == null )
					{
						throw new AssertionError();
					}
					
					if( '<' == rid.charAt(0) )
					{
						String name = md.group(REGX_GROUP3);
						
						if( name == null )
						{
							throw new AssertionError();
						}
						
						if( "&0".equals(name) )
						{
							file = "/dev/stdin";
						}
						else
						{
							file = name;
						}
						
						System.err.println("`redirect "+x+" to `"+file+"`");
					}
					
					cmd.remove(k);
				}
			}
		}
		
		PipedWriter writer = new PipedWriter();
		
		final UtilInterface out = (UtilInterface) Util.spawn(list, writer);
		
		try
		{
			// The file is copied into the pipeline when the pipeline reports hasInput or when
			// input was redirected. out is closed even if copying fails, and the returned reader
			// is the read side of the writer that spawn was given.
			if( out.hasInput() || !"/dev/stdin".equals(file) )
			{
				IoHelper.copyline(file, (Writer) out);
			}
		}
		finally
		{
			out.close();
		}
		
		return writer.getReader();
	}
	
	/**
	 * @param command like "cat -n"
	 */
	public static Writer processWriter(String command) throws IOException 
	{
		String file = "/dev/stdout";
		String rid = ">";
		
		final List<List<String>> list = parse(command);
		
		// parse redirect
		
		for( List<String> cmd : list )
		{
			int k = cmd.size();
			
			while( --k > 0 ) // skip index 0
			{
				final String x = cmd.get(k);
				final Matcher md = RX_REDIRECT.matcher(x);
				
				if( md.find() )
				{
					String descriptor = md.group(1);
					
					if( descriptor == null )
					{
						throw new AssertionError();
					}
					
					// Only descriptor-1 redirects set the target, and the operator, such as > or
					// >>, is kept for Device.openOutput. &1 and &2 map to the standard streams,
					// and redirects for other descriptors are only removed.
					if( '1' == descriptor.charAt(0) )
					{
						rid = md.group(2);
						
						String name = md.group(REGX_GROUP3);
						
						if( rid == null || name == null )
						{
							throw new AssertionError();
						}
						
						if( "&1".equals(name) ) 
						{
							file = "/dev/stdout";
						}
						else
						if( "&2".equals(name) )
						{
							file = "/dev/stderr";
						}
						else
						{
							file = name;
						}
						
						System.err.println("`redirect "+x);
					}
					
					cmd.remove(k);
				}
			}
		}
		
		Writer writer = Device.openOutput(rid, file);
		
		return Util.spawn(list, writer);
	}
}
