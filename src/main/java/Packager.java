/*
 * Moves every class of an input jar into the rs package. rename first records each class's
 * slash-separated name against an rs/ prefixed one and renames the class to rs.<name>. Only then
 * does it rewrite the UTF-8 constant-pool entries of every class, so each class sees the full set
 * of mappings. save puts the rewritten classes into a new Application and writes it as a jar to
 * outFile, so rename must run first or the jar is empty.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.jalletro.deob.Application;

public class Packager {
    
    // /////////////////////////////////////////////
    // CONST
    // /////////////////////////////////////////////
    
    private static final String DEFAULT_OUTFILE = "./packaged.jar";
    
    /**
     * Loaded from the input jar path at construction.
     */
    private Application app;
    private String outFile;
    private static boolean verbose;
    /**
     * Filled by rename in the order app.getClasses() yields, and read by save.
     */
    private ArrayList<JavaClass> finalClasses = new ArrayList<JavaClass>();
    /**
     * Keys are slash names such as "foo/Bar"; values add the prefix, "rs/foo/Bar".
     */
    private HashMap<String, String> classes = new HashMap<String, String>(); // stores class names
    
    public Packager(String jarFile) {
        this(jarFile, DEFAULT_OUTFILE);
    }
    
    public Packager(String jarFile, String outFile) {
        this.outFile = outFile;
        app = new Application(jarFile);
    }
    
    public static void main(String[] args) {
        if (args.length < 1) {
            fatal("Usage: Packager inputJar [outputJar]");
        }
        
        verbose = System.getenv("VERBOSE") != null;
        
        Packager packager;
        
        // Setup the output if the user defined it
        if (args.length > 1) {
            packager = new Packager(args[0], args[1]);
        }
        else {
            packager = new Packager(args[0]);
        }
        
        packager.rename();
        packager.save();
    }
    
    /**
     * Move every class into the rs package and update references to it
     */
    public void rename() {
        debug("-- Beginning packaging process --");
        // Collect classes
        for (ClassGen classGen : app.getClasses()) {
            String name = classGen.getClassName();
            // Dots become slashes to match the internal form in constant-pool strings: "foo.Bar"
            // becomes "foo/Bar".
            String fileName = name.replaceAll("\\.", "/");
            
            debug("Storing " + fileName + " => rs/" + fileName);
            classes.put(fileName, "rs/" + fileName);
            
            // Alter class's class name to add rs
            debug("Renaming class " + name + " => rs." + name);
            // ClassGen takes the dotted form, hence "rs." here but "rs/" in the map.
            classGen.setClassName("rs." + name);
        }
        
        // A second pass, because the map must hold every class before any pool is rewritten.
        for (ClassGen classGen : app.getClasses()) {
            debug("Renaming class " + classGen.getClassName());
            JavaClass javaClass = renameJavaClass(classGen.getJavaClass());
            finalClasses.add(javaClass);
        }
    }
    
    /**
     * Save our work to a jar
     */
    public void save() {
        Application finalApp = new Application();
        
        for (JavaClass c : finalClasses) {
            finalApp.setJavaClass(c);
        }
        
        finalApp.dumpJar(outFile);
    }
    
    /**
     * Rename class references in a class' constant pool
     */
    public JavaClass renameJavaClass(JavaClass jc) {
        ConstantPool cp = jc.getConstantPool();
        Constant[] constants = cp.getConstantPool();
        
        // Entries that are not ConstantUtf8, including null slots, fail the instanceof test and
        // are skipped.
        for (int i = 0; i < constants.length; i++) {
            if (constants[i] instanceof ConstantUtf8) {
                ConstantUtf8 utf = (ConstantUtf8) constants[i];
                
                // The bytes are reread for each mapping, so several class names in one entry are
                // all rewritten in turn.
                for (Map.Entry<String, String> entry : classes.entrySet()) {
                    String name = entry.getKey();
                    String newName = entry.getValue();
                    String cpBytes = utf.getBytes();
                    
                    if (cpBytes.contains(name)) {
                        if (shouldAlter(name, cpBytes)) {
                            // A whole entry equal to name becomes newName; otherwise only an "L"
                            // not preceded by a word character, $ or /, then name, then ";" or
                            // "<", is rewritten, so "(Lfoo/Bar;)V" becomes "(Lrs/foo/Bar;)V" while
                            // "Lfoo/Barx;" is left alone.
                            debug("  - " + name + " -> " + newName + " in " + cpBytes);
                            // only the whole name after L, or the whole entry
                            utf.setBytes(cpBytes.equals(name) ? newName : cpBytes.replaceAll("(?<![\\w$/])L"
                                    + Pattern.quote(name) + "(?=[;<])", "L" + Matcher.quoteReplacement(newName)));
                            debug("    - new value: " + utf.getBytes());
                            constants[i] = utf;
                        }
                        else {
                            debug("  - shouldn't alter: " + cpBytes);
                        }
                    }
                }
            }
        }
        
        // The array changed in place is stored back into the pool, and the pool into the class.
        cp.setConstantPool(constants);
        jc.setConstantPool(cp);
        
        return jc;
    }
    
    // alter only if not preceeded by rs/ (regex)
    public boolean shouldAlter(String name, String haystack) {
        // True when the whole entry equals name, or when the entry contains an "L" directly
        // followed by name; with name "foo/Bar", both "foo/Bar" and "(Lfoo/Bar;)V" qualify.
        return Pattern.matches(".*L(?<!rs/)" + Pattern.quote(name) + ".*", haystack) || haystack.equals(name);
    }
    
    /**
     * Basic, temporary debugging
     */
    public static void debug(String str) {
        // Prints only when VERBOSE was set in main.
        if (verbose) {
            System.out.println(str);
        }
    }
    
    /**
     * Quick and easy fatal errors
     */
    public static void fatal(String str) {
        // Exits with status 1, so a failure ends the run.
        System.err.println(str);
        System.exit(1);
    }
}
