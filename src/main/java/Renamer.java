/*
 * Renames classes and constant-pool strings in a jar from a mapping file. parseConfig runs from
 * the constructor and reads name=value lines: each value is a current name, and each key, cut to
 * the text after its last dot, is the new name. Lines before the first blank line also feed the
 * class map. rename changes each class name and superclass name found in classes, then rewrites
 * every UTF-8 pool entry that holds any mapped name, counting rewrites in renameCount. save writes
 * the rewritten classes to outFile.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

/**
 * This class will rename classes and other constant pool names in a jar.
 * The constant pool is of main importance.
 */
public class Renamer {
    
    // /////////////////////////////////////////////
    // CONST
    // /////////////////////////////////////////////
    
    private static final String DEFAULT_OUTFILE = "./renamed.jar";
    
    private Application app;
    private String outFile;
    private static boolean verbose;
    private ArrayList<JavaClass> finalClasses;
    /**
     * Current class name to new class name, filled from the first section only.
     */
    private HashMap<String, String> classes;
    /**
     * Current name to new name for lines of every section, so class names are also rewritten
     * inside pool strings.
     */
    private HashMap<String, String> constants; // stores values
    /**
     * Static and shared across all classes; it rises once per replaceAll call, not once per pool
     * entry.
     */
    private static int renameCount;
    
    public Renamer(String config, String jarFile) {
        this(config, jarFile, DEFAULT_OUTFILE);
    }
    
    public Renamer(String config, String jarFile, String outFile) {
        this.outFile = outFile;
        app = new Application(jarFile);
        finalClasses = new ArrayList<JavaClass>();
        classes = new HashMap<String, String>();
        constants = new HashMap<String, String>();
        
        // A bad or missing config exits through fatal before any class is touched.
        parseConfig(new File(config));
    }
    
    public static void main(String[] args) {
        // The timing printed at the end includes jar loading and config parsing.
        long start = System.currentTimeMillis();
        
        if (args.length < 2) {
            fatal("Usage: Renamer configFile inputJar [outputJar]");
        }
        
        verbose = System.getenv("VERBOSE") != null;
        
        Renamer renamer;
        
        // Set the outfile if user defined it
        if (args.length > 2) {
            renamer = new Renamer(args[0], args[1], args[2]);
        }
        else {
            renamer = new Renamer(args[0], args[1]);
        }
        
        renamer.rename();
        renamer.save();
        
        System.out.println(renameCount + " constant entries renamed in " + (System.currentTimeMillis() - start) + "ms");
    }
    
    /**
     * Rename classes, their superclasses and their constant pool entries
     */
    public void rename() {
        debug("-- Beginning renaming process --");
        // Go through classes and rename where needed.
        for (ClassGen classGen : app.getClasses()) {
            String className = classGen.getClassName();
            String superClassName = classGen.getSuperclassName();
            
            // The lookup uses the dotted name that ClassGen returns, so a config value matches
            // only as a full class name.
            if (classes.containsKey(className)) {
                classGen.setClassName(classes.get(className));
            }
            
            if (classes.containsKey(superClassName)) {
                classGen.setSuperclassName(classes.get(superClassName));
            }
            
            debug("  - In class: " + className + " = " + classGen.getClassName());
            
            // The class is built from the ClassGen after renaming, so its pool already carries the
            // new names set above.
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
     * Rename configured names in a class' constant pool
     */
    public JavaClass renameJavaClass(JavaClass jc) {
        ConstantPool cp = jc.getConstantPool();
        Constant[] constants = cp.getConstantPool();
        
        for (int i = 0; i < constants.length; i++) {
            if (constants[i] instanceof ConstantUtf8) {
                ConstantUtf8 utf = (ConstantUtf8) constants[i];
                
                // this.constants is the name map; the local array named constants is the pool.
                for (Map.Entry<String, String> entry : this.constants.entrySet()) {
                    String name = entry.getKey();
                    String newName = entry.getValue();
                    String cpBytes = utf.getBytes();
                    
                    // The name is used as a regular expression, not quoted, and (?!\d) stops it
                    // matching the front of a longer numbered name: with aa mapped to Foo, "Laa;"
                    // becomes "LFoo;" but "aa1" is left unchanged.
                    if (cpBytes.contains(name) && shouldAlter(name, cpBytes)) {
                        debug("    - s/" + name + "(?!\\d)" + "/" + newName + "/: " + cpBytes);
                        utf.setBytes(cpBytes.replaceAll(name + "(?!\\d)", newName)); // Use replaceAll to use regex
                        constants[i] = utf;
                        renameCount++;
                    }
                }
            }
        }
        
        cp.setConstantPool(constants);
        jc.setConstantPool(cp);
        
        return jc;
    }
    
    // alter only if not followed by a digit or _Sub
    // so matches animateable and animateable_ but not animateable8
    public boolean shouldAlter(String name, String haystack) {
        // Looks for "a" plus name followed by Array repeats or underscores and then digits. With
        // name "Class12", the entry "aClass12_3" gives group 1 "aClass12_3".
        Matcher dualMatcher = Pattern.compile(".*?(a" + name + "(?!_Sub|\\d)(?:(?:Array)*|_)+\\d+).*?").matcher(haystack);
        
        if (dualMatcher.find()) {
            // When that longer form is a mapped name in its own right, it is left to its own
            // mapping, and this one does not alter the entry.
            return !constants.containsKey(dualMatcher.group(1));
        }
        // Otherwise name must occur somewhere not directly followed by "_Sub" or a digit: with
        // name "Class5", "Class5;" qualifies but "Class5_Sub1" does not.
        return Pattern.matches(".*?" + name + "(?!_Sub|\\d).*?", haystack);
    }
    
    public void parseConfig(File config) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(config));
            // Stays true until the first blank line, which ends the class section.
            boolean firstSection = true;
            String line;
            
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0) {
                    firstSection = false;
                    continue;
                }
                
                // Bracketed section headers such as "[constants]" are skipped.
                if (line.trim().matches("^\\[.*\\]$")) {
                    continue;
                }
                
                // Exactly one "=" is required; a second "=" or an empty value (split drops
                // trailing empty strings) makes the line fatal.
                String[] split = line.split("=");
                
                if (split.length != 2) {
                    fatal("Invalid input line: " + line);
                }
                
                // Only the text after the last dot is kept, so "client.Foo=abc" maps "abc" to
                // "Foo".
                if (split[0].indexOf('.') != -1) {
                    split[0] = split[0].substring(split[0].lastIndexOf('.') + 1);
                }
                
                if (firstSection == true) {
                    classes.put(split[1], split[0]);
                }
                
                constants.put(split[1], split[0]);
            }
        }
        catch (Exception e) {
            // Any exception, including a missing file, is fatal.
            fatal("Exception parsing config file: " + e);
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
        System.err.println(str);
        System.exit(1);
    }
    
}
