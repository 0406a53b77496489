/*
 * Reads one or more script sources in order and builds one SyntaxTree from all of them. parse
 * pulls tokens from the inherited lexer and, at top level, handles package, import, annotation,
 * global var or val, BEGIN, END and function forms; anything else is parsed as a main pattern.
 * Results go into lists, which are turned into arrays on the tree at the end. The inherited
 * function and call maps are copied into the tree and then cleared. readline feeds the lexer line
 * by line and moves to the next source at the end of each. On failure the open source is closed
 * and the innermost cause is rethrown.
 */
package plus.lex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Parser extends Action {
    /**
     * A script whose name contains this string puts its imports in preImport, and any other script
     * puts them in userImport.
     */
    private static final String PRE_IMPORT_FILE_NAME = "import.awk";

    private String[] scriptFiles;
    private BufferedReader reader;
    /**
     * Position of the next source to open in scriptFiles; reader is null between sources.
     */
    private int scriptIndex;

    private final SyntaxTree sTree = new SyntaxTree();
    private final List<String> annotation = new LexArray<String>();
    private final List<String> annoteMain = new LexArray<String>();
    private final List<Object> mainBlock = new LexArray<Object>();
    private final List<Object> globalBlock = new LexArray<Object>();
    private final List<Object> beginBlock = new LexArray<Object>();
    private final List<Object> endBlock = new LexArray<Object>();
    private final List<String> commentList = new LexArray<String>();

    /**
     * Stays true until the first global var or val, so file-level annotations are collected only
     * before the first global definition.
     */
    private boolean isDefinable = true;

    /**
     * Result holder filled at the end of parse; both import sets are TreeSets, so their paths come
     * out sorted and without repeats.
     */
    public static class SyntaxTree {
        public String 	scriptName;
        public Map<String, Node.Func> func;
        public Map<String, Integer[]> call;
        public Map<String, Integer> 	globalValues;
        public String[] 	annotation;
        public String[] 	annotateBEGIN;
        public String[] 	annotateMAIN;
        public String[] 	annotateEND;
        public String[] 	comment;
        public Object[] 	global;
        public Object[] 	begin;
        public Object[] 	main;
        public Object[] 	end;
        public final Set<String>	preImport = new TreeSet<String>();
        public final Set<String>	userImport = new TreeSet<String>();
        public String				packageName = "";
    }

    public SyntaxTree parse(final String[] scriptSources) throws Throwable {
        scriptFiles = scriptSources;
        try {
            advance();
            while (tok != null) {
                // PACKAGE
                if (Keyword.SymPACKAGE == tok) {
                    eat(tok);
                    // The package name is taken from the token after the keyword, trimmed.
                    sTree.packageName = tok.toString().trim();
                    advance();//eat STRING
                    nl();
                } else
                // IMPORT
                if (Keyword.SymIMPORT == tok) {
                    // The import path is the second word of the line: "import  java.util.List  ;"
                    // is trimmed, loses "import  " to the first pattern and "  ;" to the second,
                    // leaving "java.util.List".
                    String path = yyText.trim().replaceFirst("^\\w+\\s+", "")
                            .replaceFirst("\\s+.*$", "");
                    if (yyScriptName.contains(PRE_IMPORT_FILE_NAME))
                        sTree.preImport.add(path);
                    else
                        sTree.userImport.add(path);
                    eat(tok);//eat IMPORT
                    eat(tok);//eat STRING
                    advance();
                    nl();
                } else
                // ANNOTATION STRING
                if (tok instanceof Node.Annotation) {
                    // Annotations are taken only while the list is still empty, so the first group
                    // seen before any global definition is the one kept.
                    if ( isDefinable && annotation.isEmpty() ) {
                        annotation.addAll( yyAnnotation.moveList() );
                    }
                    eat(tok);//eat Annotation
                    advance();
                    nl();
                } else
                // GLOBAL DEFINE
                if (Keyword.SymVAR == tok || Keyword.SymVAL == tok) {
                    if (isDefinable) {
                        annotation.addAll( yyAnnotation.moveList() );
                        isDefinable = false;
                    }
                    // isGlobalDef is set only while the definition expression is being parsed.
                    isGlobalDef = true;
                    globalBlock.add(expression());
                    isGlobalDef = false;
                    nl();
                } else
                // BEGIN
                if (Keyword.SymBEGIN == tok) {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    // The assignment replaces earlier BEGIN annotations, so a later BEGIN block's
                    // annotations win, while the statements of every BEGIN block are appended in
                    // order.
                    sTree.annotateBEGIN = yyAnnotation.moveArray();
                    eat(tok);
                    requireLeftBraces();
                    beginBlock.addAll(Arrays.asList(pattern(false)));
                } else
                // END
                if (Keyword.SymEND == tok) {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    sTree.annotateEND = yyAnnotation.moveArray();
                    eat(tok);
                    requireLeftBraces();
                    endBlock.addAll(Arrays.asList(pattern(false)));
                } else
                // FUNCTION
                if (Keyword.SymFUNCTION == tok) {
                    eat(tok);
                    functionDecl();
                } else
                // MAIN
                {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    // Main annotations are copied and then cleared, so they are not taken again by
                    // the next block.
                    annoteMain.addAll(yyAnnotation);
                    yyAnnotation.clear();
                    mainBlock.addAll(Arrays.asList(pattern(true)));
                }
            }
            // Runs before functionMap is copied, so the tree gets the updated definitions.
            updateFunctionDef();
            sTree.comment = commentList.toArray(new String[0]);
            sTree.annotation = annotation.toArray(new String[0]);
            sTree.annotateMAIN = annoteMain.toArray(new String[0]);
            sTree.global = globalBlock.toArray();
            sTree.begin = beginBlock.toArray();
            sTree.main = mainBlock.toArray();
            sTree.end = endBlock.toArray();
            sTree.globalValues = Symbols.cleanGlobal();
            // The tree gets its own copies of the two maps before they are cleared, so the clear
            // does not empty the tree's maps.
            sTree.func = new HashMap<String, Node.Func>(functionMap);
            sTree.call = new HashMap<String, Integer[]>(callMAP);

            functionMap.clear();
            callMAP.clear();

            return sTree;
        } catch (Throwable e) {
            dumpLog();
            // A source left half read is closed, as it is at its end.
            if (reader != null) reader.close();
            // rethrow the root cause
            for(;;) {
                // Follows getCause to the innermost exception; an IOException wrapped in
                // RuntimeException by readline is rethrown as the IOException itself.
                if (e.getCause() != null) {
                    e = e.getCause();
                } else {
                    throw e;
                }
            }
        }
    }

    @Override/*package private*/String readline() {
        String x = null;
        // Loops so that a source with no lines, which gives null at once, moves straight on to the
        // next source.
        while (x == null) {
            try {
                if (reader == null) {
                    // Returning null once every source is used tells the lexer that input has
                    // ended.
                    if (scriptFiles.length <= scriptIndex)
                        return null;
                    // Updated for each source, so the finished tree's scriptName is the last
                    // source opened.
                    sTree.scriptName = yyScriptName = scriptFiles[scriptIndex];
                    scriptIndex++;

                    //	 clear script depend values
                    commentList.clear();
                    // A string naming an existing file is read as UTF-8, and any other string is
                    // read as the script text itself.
                    if (new File(sTree.scriptName).isFile()) {
                        reader = new BufferedReader(new InputStreamReader(
                                new FileInputStream(yyScriptName), "UTF-8"));
                    } else {
                        reader = new BufferedReader(new StringReader(
                                sTree.scriptName));
                    }
                }
                x = reader.readLine();
                if (x == null) {
                    // The line number and yyLexNumber are reset so the next source counts from
                    // zero.
                    reader.close();
                    reader = null;
                    Advance.yyLineNumber(0);
                    yyLexNumber = 0;
                }
            } catch (IOException e) {
                // Wrapped unchecked so readline keeps its signature; parse's catch unwraps it
                // again.
                throw new RuntimeException(e);
            }
        }
        return x;
    }
}
