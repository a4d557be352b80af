/*
 * Rewrites the source files held by the inherited rule reader and writes the results to an output
 * directory. handleLine reads a rule line's first word: "define" stores one group of the rule's
 * match as a variable through setVariable, and "replace" rewrites every match in the current file,
 * expanding %n% group references and then variables. addDeclaration inserts a line before the last
 * closing brace of the current file. main runs parse and then dump, which writes each entry of
 * getSources into outDir under its own name. debug and fatal are static helpers, and verbose is
 * set only in main.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pd.parser.RuleReader;
import org.pd.parser.SourceFile;

/**
 * Rewrites the input sources based on extracted data.
 * A rule line either defines a variable from a matched group
 * ("define NAME index") or replaces every match of the rule's pattern
 * ("replace text"), where the replacement may refer to groups as %1%.
 */
public class Massager extends RuleReader {
    
    private static final String DEFAULT_OUTDIR = "./output"; // default
    /**
     * The reluctant digit run must still reach the closing percent sign, so this matches whole
     * tokens such as "%12%".
     */
    private static Pattern groupPattern = Pattern.compile("%\\d+?%"); // pattern matching %group#%
    private File outDir;
    /**
     * Static and set only in main, so a Massager built from other code stays silent in debug.
     */
    private static boolean verbose;
    
    public Massager(File rulesFile, File inputDir) {
        this(rulesFile, inputDir, new File(DEFAULT_OUTDIR));
    }
    
    public Massager(File rulesFile, File inputDir, File outDir) {
        super(rulesFile, inputDir);
        // The directory is created at construction so dump can open files inside it later.
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        this.outDir = outDir;
    }
    
    public static void main(String[] args) {
        if (args.length < 2) {
            fatal("usage: Massager deffile inputdir [outputdir]");
        }
        
        // Any value of VERBOSE, even an empty one, turns debug output on.
        verbose = System.getenv("VERBOSE") != null;
        
        Massager massager;
        
        // Define our output if they specified one
        if (args.length > 2) {
            // The third argument replaces the default "./output" directory.
            massager = new Massager(new File(args[0]), new File(args[1]), new File(args[2]));
        }
        else {
            massager = new Massager(new File(args[0]), new File(args[1]));
        }
        
        massager.parse();
        massager.dump();
    }
    
    /**
     * Handle replacements/defines in the output source
     */
    public void handleLine(String line, Matcher matcher) {
        Pattern p = matcher.pattern();
        SourceFile sourceFile = getSource(getCurrentFile());
        // A limit of 2 keeps the whole rest of the line, spaces included, as the replacement text
        // in split[1].
        String[] split = line.split(" ", 2);
        
        if (split[0].equalsIgnoreCase("define")) {
            // Splits on every space, so a define line must be exactly three tokens, "define NAME
            // index"; an extra space yields more tokens and is fatal.
            String[] s = line.split(" ");
            
            if (s.length != 3) {
                fatal("Invaild definition line: " + line);
            }
            
            int var = -1;
            
            try {
                var = Integer.parseInt(s[2]);
            }
            catch (Exception e) {
                fatal("Couldn't parse integer: " + s[2] + ": " + e);
            }
            
            // Group 0 is excluded; with a pattern that has two groups, only 1 or 2 is accepted.
            if (var < 1 || var > matcher.groupCount()) {
                fatal("Index out of range " + var + ": " + line);
            }
            
            debug("Storing variable " + s[1] + " as: " + matcher.group(var));
            setVariable(s[1], matcher.group(var));
        }
        else if (split[0].equalsIgnoreCase("replace")) {
            debug("Pattern = " + p);
            // The search resumes after the inserted text, so a replacement is never rescanned: a
            // match at 10 replaced by 4 characters restarts the search at 14.
            int from = 0; // search on after the last replacement
            
            while (true) {
                // The matcher is rebuilt on each pass because the previous replacement shifted
                // every later offset.
                matcher = p.matcher(sourceFile.getContents());
                StringBuffer buf = new StringBuffer(sourceFile.getContents());
                
                if (matcher.find(from)) {
                    int start = matcher.start();
                    debug("  match from " + matcher.start() + " to " + matcher.end());
                    String found = buf.substring(start, matcher.end());
                    debug("  matched text: " + found);
                    String replacement = expandVariables(expandGroups(split[1], matcher));
                    debug("  replacement: " + replacement);
                    // found.length() equals end minus start, so exactly the matched span is
                    // replaced.
                    buf.replace(start, start + found.length(), replacement);
                    sourceFile.setContents(buf.toString());
                    from = start + replacement.length();
                }
                else {
                    // The file is stored back only once no further match is found from the current
                    // offset.
                    setSource(getCurrentFile(), sourceFile);
                    break;
                }
            }
        }
        else {
            fatal("Unknown extraction type: " + line);
        }
    }
    
    /**
     * Append a declaration to the end of the output source
     */
    public void addDeclaration(String decl) {
        // The text is inserted, indented four spaces, before the last "}" in the file; a file with
        // no "}" gives lastIndexOf -1, and insert then throws.
        SourceFile sourceFile = getSource(getCurrentFile());
        StringBuffer buf = new StringBuffer(sourceFile.getContents());
        
        /*
         * We want to insert it before the closing brace.
         */
        buf.insert(buf.lastIndexOf("}"), "    " + decl + "\n");
        sourceFile.setContents(buf.toString());
        setSource(getCurrentFile(), sourceFile);
    }
    
    /**
     * Extracted values are not used by this class.
     */
    public void handleExtraction(String type, String name, String value) {
        
    }
    
    /**
     * Expand group refs such as "%1%" in the regex to the corresponding group
     */
    public String expandGroups(String line, Matcher m) {
        // Each pass finds the first %n% token and replaces every copy of it, so "x%1%y%1%" with
        // group 1 "ab" becomes "xabyab" in a single pass; the loop ends when no token remains.
        String expanded = line;
        
        while (true) {
            Matcher groupMatcher = groupPattern.matcher(expanded);
            
            if (!groupMatcher.find()) {
                break;
            }
            
            // Drops the surrounding percent signs, leaving only the digits.
            String var = expanded.substring(groupMatcher.start() + 1, groupMatcher.end() - 1);
            int value = -1;
            
            try {
                value = Integer.parseInt(var);
            }
            catch (Exception e) {
                fatal("Couldn't parse integer: " + var + ": " + e);
            }
            
            if (value < 1 || value > m.groupCount()) {
                fatal("Indexed variable out of bounds: " + value + ": " + line);
            }
            
            // A group that took no part in the match gives null, which is fatal.
            String found = m.group(value);
            
            if (found != null) {
                // quoteReplacement makes any $ or \ in the group text literal.
                expanded = expanded.replaceAll("%" + var + "%", Matcher.quoteReplacement(found));
            }
            else {
                fatal("Error extracting group " + value + ": " + line);
            }
        }
        
        return expanded;
    }
    
    public void dump() {
        for (SourceFile sourceFile : getSources().values()) {
            try {
                // Each file is written under outDir using its getName(); getBytes uses the
                // platform default charset.
                FileOutputStream out = new FileOutputStream(new File(outDir, sourceFile.getName()));
                out.write(sourceFile.getContents().getBytes());
                out.close();
            }
            catch (Exception e) {
                fatal("Exception writing output: " + e);
            }
        }
    }
    
    /**
     * Basic, temporary debugging
     */
    public static void debug(String str) {
        if (verbose) {
            System.out.println(str);
        }
    }
    
    /**
     * Quick and easy fatal errors
     */
    public static void fatal(String str) {
        // Exits with status 1, so code after a fatal call never runs.
        System.err.println(str);
        System.exit(1);
    }
}
