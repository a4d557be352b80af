import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.pd.parser.RuleReader;

/**
 * Extract captured class names and constant values
 */
public class Parser extends RuleReader {
    
    /**
     * TreeMaps make the dump output sorted by key.
     */
    private TreeMap<String, String> classes; // stores extracted class names
    private TreeMap<String, String> constants; // stores extracted constants
    private static boolean verbose = false;
    
    public Parser(File defFile, File inputDir) {
        super(defFile, inputDir);
        classes = new TreeMap<String, String>();
        constants = new TreeMap<String, String>();
    }
    
    public static void main(String[] args) {
        if (args.length < 2) {
            fatal("usage: Parser deffile inputdir");
        }
        
        /*
         * Set verbose regardless of contents
         */
        verbose = System.getenv("VERBOSE") != null;
        
        Parser parser = new Parser(new File(args[0]), new File(args[1]));
        parser.parse();
        parser.dump();
    }
    
    /**
     * Store extracted fields.
     * type must be either "class" or "constant"; anything else is fatal.
     */
    public void handleExtraction(String type, String name, String value) {
        // Print when verbose
        if (verbose) {
            System.err.println(name + "=" + value);
        }
        
        // Store our classes and constants in their respective maps
        if (type.equalsIgnoreCase("class")) {
            classes.put(name, value);
        }
        else if (type.equalsIgnoreCase("constant")) {
            constants.put(name, value);
        }
        else {
            // fatal exits, so an unknown type stops the whole run.
            fatal("Unsupported extraction type: " + type);
        }
    }
    
    /**
     * Output the results to stdout
     */
    public void dump() {
        // Dump class names
        System.out.println("[classes]");
        for (Map.Entry<String, String> className : classes.entrySet()) {
            System.out.println(className.getKey() + "=" + className.getValue());
        }
        
        // Renamer.parseConfig uses this blank line to tell class entries from constants. Without
        // it, every entry is also treated as a class rename.
        System.out.println(""); // blank space
        
        // Dump constants
        System.out.println("[constants]");
        for (Map.Entry<String, String> constant : constants.entrySet()) {
            System.out.println(constant.getKey() + "=" + constant.getValue());
        }
    }
    
    /**
     * Look up a variable in the classes, then the constants, then the
     * reader's own variables.
     */
    public String findVariable(String name) {
        // A name present in both maps resolves to the class value.
        if (classes.containsKey(name)) {
            return classes.get(name);
        }
        else if (constants.containsKey(name)) {
            return constants.get(name);
        }
        
        return getVariables().get(name);
    }
    
    /**
     * Little check to see if a class has been renamed by us during
     * parse.
     */
    public boolean isClassRenamed(String name) {
        // Searches values, not keys, so this scans every class entry.
        return classes.containsValue(name);
    }
    
    public static void fatal(String str) {
        System.err.println(str);
        System.exit(1);
    }
}
