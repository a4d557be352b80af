/*
 * Collects name/value pairs handed to handleExtraction and prints them as a Java source for a
 * class ActionConstants in package rs, with one int constant per pair. main builds the reader from
 * a rule file and an input directory, runs parse, then dump, which writes the class to standard
 * output.
 */
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.pd.parser.RuleReader;

/**
 * A simple wrapper around the RuleReader class which retrieves and dumps
 * action constants.
 */
public class Actions extends RuleReader {
    
    /**
     * A TreeMap keeps the names sorted, so dump prints the constants in name order.
     */
    private TreeMap<String, String> actions; // stores extracted action constants
    
    public Actions(File rulesFile, File inputDir) {
        super(rulesFile, inputDir);
        actions = new TreeMap<String, String>();
    }
    
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Actions deffile inputdir");
            System.exit(1);
        }
        
        Actions actions = new Actions(new File(args[0]), new File(args[1]));
        actions.parse();
        actions.dump();
    }
    
    /**
     * Store extracted action constants.
     */
    public void handleExtraction(String type, String name, String value) {
        // The type argument is ignored, so every extraction lands in one map, and a repeated name
        // keeps only its last value.
        actions.put(name, value);
    }
    
    public void dump() {
        System.out.println("package rs;");
        System.out.println("public class ActionConstants {");
        for (Map.Entry<String, String> entry : actions.entrySet()) {
            // The value is written verbatim after the equals sign, so the output compiles only if
            // each value is valid int initializer text.
            System.out.println("\tpublic static final int " + entry.getKey() + " = " + entry.getValue() + ";");
        }
        System.out.println("}");
    }

    public String findVariable(String name) {
        // Looks only in the inherited variable map; extracted action constants are not searched.
        return getVariables().get(name);
    }
}
