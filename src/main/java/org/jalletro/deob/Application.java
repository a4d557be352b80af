/*
 * Keeps a program's classes as BCEL ClassGen objects keyed by class name, together with a jar
 * Manifest, so other code can look up, replace and walk classes, methods and fields and then write
 * the result back out. Classes come in through loadJar, loadDirectory or loadClass, which all fill
 * the same classMap. Only loadJar takes a manifest, and it strips per-class digest attributes from
 * it. dumpDirectory writes one .class file per class. dumpJar writes the manifest first, filling
 * in Manifest-Version and, when missing, a Main-Class found from the single loaded class with a
 * standard main method.
 */
package org.jalletro.deob;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.MethodGen;
import org.jalletro.deob.util.FieldID;
import org.jalletro.deob.util.MethodID;

public class Application {

    /**
     * Keyed by dotted name such as "a.b.C"; a later class with the same name replaces the earlier
     * one, and HashMap order leaves every walk and dump in unspecified order.
     */
    private HashMap<String, ClassGen> classMap;

    /**
     * Written by dumpJar; taken from the jar by loadJar, otherwise an empty Manifest, so later
     * code can read its main attributes without a null check.
     */
    private Manifest manifest;

    public Application() {
        classMap = new HashMap<String, ClassGen>();
        manifest = new Manifest();
    }

    /**
     * Any name ending in .jar in any letter case (e.g. "App.JAR") is read as a jar; anything else
     * is loaded as a directory tree when it is one, else as a single class file.
     */
    public Application(String fileName) {
        classMap = new HashMap<String, ClassGen>();

        if (fileName.toLowerCase().endsWith(".jar")) {
            loadJar(fileName);
        } else {
            File f = new File(fileName);
            if (f.isDirectory()) {
                loadDirectory(f);
            } else {
                loadClass(f);
            }
        }
        // Only loadJar sets the manifest, so the directory and single-class paths leave it null
        // until here.
        if (manifest == null) {
            manifest = new Manifest();
        }
    }

    public void loadJar(String fileName) {
        JarFile jar = null;
        try {
            jar = new JarFile(fileName);
        } catch (IOException ioe) {
            System.out.println("could not read jar file \"" + fileName + "\": "
                    + ioe);
            return;
        }

        try {
            manifest = jar.getManifest();
        } catch (IOException ioe) {
        }
        if (manifest == null) {
            manifest = new Manifest();
        } else {
            // Output bytes come from ClassGen rather than the original entries, so digests
            // recorded for those entries are removed instead of being carried into a new jar.
            scrubManifest(manifest);
        }

        for (Enumeration<JarEntry> je = jar.entries(); je.hasMoreElements();) {
            JarEntry entry = je.nextElement();
            if (!entry.isDirectory()) {
                String entryName = entry.getName();
                try {
                    InputStream is = new BufferedInputStream(jar
                            .getInputStream(entry));
                    // Non-class entries are opened and closed but not kept, so resources are not
                    // carried into dumpJar output.
                    if (entryName.endsWith(".class")) {
                        JavaClass clazz = new ClassParser(is, entryName).parse();
                        classMap.put(clazz.getClassName(), new ClassGen(clazz));
                    }
                    is.close();
                } catch (ClassFormatException cfe) {
                    // A bad entry is reported and skipped; the loop goes on with the remaining
                    // entries.
                    System.out.println("\"" + entryName
                            + "\" is not a valid class: " + cfe);
                } catch (IOException ioe) {
                    System.out.println("could not load class \"" + entryName
                            + "\": " + ioe);
                }
            }
        }
    }

    /**
     * Removes digest data from per-entry sections whose name ends in .class, leaving other
     * sections and the main attributes alone; removal goes through the iterators, so the maps
     * change without a ConcurrentModificationException.
     */
    private void scrubManifest(Manifest manifest) {
        Iterator<String> entryIt = manifest.getEntries().keySet().iterator();

        while (entryIt.hasNext()) {
            String entry = entryIt.next();
            if (!entry.endsWith(".class")) {
                continue;
            }

            Attributes attr = manifest.getAttributes(entry);

            for (Iterator attrIt = attr.keySet().iterator(); attrIt.hasNext();) {
                // Keys are compared in lower case, so "SHA-256-Digest" ends in "-digest" and
                // "SHA1-Digest-Manifest" contains "-digest-" past index 0; both are removed, as
                // are Digest-Algorithms and Magic.
                String key = attrIt.next().toString().toLowerCase();
                if (key.indexOf("-digest-") > 0 || key.endsWith("-digest")
                        || key.equals("digest-algorithms") || key.equals("magic")) {
                    attrIt.remove();
                }
            }

            // A class section left with no attributes is dropped entirely rather than written as
            // an empty section.
            if (attr.size() == 0) {
                entryIt.remove();
            }
        }
    }

    public void loadDirectory(String dirName) {
        loadDirectory(new File(dirName));
    }

    public void loadDirectory(File dir) {
        if (!dir.isDirectory()) {
            throw new RuntimeException("file \"" + dir + "\" is not a directory");
        }

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File f) {
                if (f.getName().endsWith(".class") || f.isDirectory()) {
                    return true;
                }
                return false;
            }
        };

        File[] files = dir.listFiles(fileFilter);

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                loadDirectory(files[i]);
            }
            // Directories reach this call too after recursion; loadClass ignores any name not
            // ending in .class.
            loadClass(files[i]);
        }
    }

    public void loadClass(String fileName) {
        loadClass(new File(fileName));
    }

    public void loadClass(File f) {
        if (f.getName().endsWith(".class")) {
            try {
                JavaClass clazz = new ClassParser(f.getPath()).parse();
                classMap.put(clazz.getClassName(), new ClassGen(clazz));
            } catch (ClassFormatException cfe) {
                System.out.println("\"" + f.getName()
                        + "\" is not a valid class: " + cfe);
            } catch (IOException ioe) {
                System.out.println("could not load class \"" + f.getName()
                        + "\": " + ioe);
            }
        }
    }

    public void dumpDirectory(String dirName) {
        for (Iterator<ClassGen> it = classMap.values().iterator(); it.hasNext();) {
            ClassGen cgen = it.next();
            // Class "a.b.C" with dirName "out" becomes "out/a/b/C.class" on a system whose
            // separator is '/'.
            String fileName = dirName + File.separatorChar
                    + cgen.getClassName().replace('.', File.separatorChar)
                    + ".class";
            try {
                cgen.getJavaClass().dump(fileName);
            } catch (IOException ioe) {
                // A failure is reported and the loop moves on to the remaining classes.
                System.out.println("could not write class \"" + dirName
                        + "\": " + ioe);
            }
        }
    }

    /**
     * Any failure to create the file or write to it is rethrown as a RuntimeException.
     */
    public void dumpJar(String fileName) {
        FileOutputStream os;
        try {
            os = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException fnfe) {
            throw new RuntimeException("could not create file \"" + fileName
                    + "\": " + fnfe);
        }

        Attributes attr = manifest.getMainAttributes();
        try {
            if (attr.getValue(Attributes.Name.MANIFEST_VERSION) == null) {
                attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            }

            // Main-Class is inferred only when the manifest lacks one; getMainClassName then falls
            // through to getMainClass, and when there is no single candidate the attribute stays
            // unset.
            if (attr.getValue(Attributes.Name.MAIN_CLASS) == null) {
                String mainClassName = getMainClassName();
                if (mainClassName != null) {
                    setMainAttribute(mainClassName);
                }
            }

            // The manifest is written as the jar's first entry here, so any change to it must
            // happen above this line.
            JarOutputStream jos = new JarOutputStream(os, manifest);

            for (Iterator<ClassGen> it = classMap.values().iterator(); it.hasNext();) {
                ClassGen cgen = it.next();
                // jar entry names always use '/' as separator
                jos.putNextEntry(new JarEntry(cgen.getClassName().replace('.',
                        '/')
                        + ".class"));
                jos.write(cgen.getJavaClass().getBytes());
                jos.flush();
            }
            jos.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Returns the manifest's Main-Class when set, else the name of the single loaded class with a
     * main method, else null.
     */
    public String getMainClassName() {
        Attributes attr = manifest.getMainAttributes();
        String mainClassName;
        if ((attr != null)
                && (mainClassName = (String) attr.get(Attributes.Name.MAIN_CLASS)) != null) {
            return mainClassName;
        }

        ClassGen cgen = getMainClass();
        return cgen == null ? null : cgen.getClassName();
    }

    /**
     * Counts classes, not methods: the break stops at the first main in a class. With exactly one
     * such class it is returned; with none, or with two or more (e.g. two classes each declaring
     * main), the result is null.
     */
    public ClassGen getMainClass() {
        ClassGen main = null;
        int mainCount = 0;

        for (Iterator<ClassGen> it = classMap.values().iterator(); it.hasNext();) {
            ClassGen cgen = it.next();

            Method[] methods = cgen.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (isMainMethod(m)) {
                    main = cgen;
                    mainCount++;
                    break;
                }
            }
        }

        if (mainCount == 1) {
            return main;
        }
        return null;
    }

    public void setMainAttribute(String name) {
        if (name != null) {
            Attributes attr = manifest.getMainAttributes();
            attr.put(Attributes.Name.MAIN_CLASS, name);
        }
    }

    /**
     * The descriptor "([Ljava/lang/String;)V" means one String array parameter and a void return.
     */
    private boolean isMainMethod(Method m) {
        return m.getName().equals("main")
                && m.getSignature().equals("([Ljava/lang/String;)V")
                && m.isPublic() && m.isStatic();
    }

    /**
     * Checks loaded classes first, then BCEL's Repository; a class found there is wrapped but not
     * added to classMap, so setClassGen is needed for edits to be written. Returns null when
     * neither has it.
     */
    public ClassGen getClassGen(String className) {
        ClassGen cgen = classMap.get(className);
        if (cgen == null) {
            try {
                cgen = new ClassGen(Repository.lookupClass(className));
            } catch (ClassNotFoundException cnfe) {
            }
        }
        return cgen;
    }

    /**
     * Stores or replaces the entry under the class's own name, which is how edited classes reach
     * dumpDirectory and dumpJar.
     */
    public void setClassGen(ClassGen cgen) {
        classMap.put(cgen.getClassName(), cgen);
    }

    public JavaClass getJavaClass(String className) {
        return getClassGen(className).getJavaClass();
    }

    public void setJavaClass(JavaClass jc) {
        classMap.put(jc.getClassName(), new ClassGen(jc));
    }

    public MethodGen getMethod(MethodID mid) {
        return getMethod(mid.getClassName(), mid.getName(), mid.getSignature());
    }

    /**
     * Returns a new MethodGen for the first method matching both name and descriptor, sharing the
     * class's ConstantPoolGen; edits reach the class only if the resulting Method is put back into
     * the ClassGen. Returns null on no match.
     */
    public MethodGen getMethod(String className, String name, String sig) {
        ClassGen cgen = getClassGen(className);
        Method[] methods = cgen.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getSignature().equals(sig)) {
                return new MethodGen(m, cgen.getClassName(), cgen
                        .getConstantPool());
            }
        }
        return null;
    }

    public FieldGen getField(FieldID fid) {
        return getField(fid.getClassName(), fid.getName(), fid.getSignature());
    }

    public FieldGen getField(String className, String name, String sig) {
        ClassGen cgen = getClassGen(className);
        Field[] fields = cgen.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getSignature().equals(sig)) {
                return new FieldGen(f, cgen.getConstantPool());
            }
        }
        return null;
    }

    /**
     * Both accessors return live views of classMap, so removing through them removes classes from
     * the output.
     */
    public Set<String> getClassNames() {
        return classMap.keySet();
    }

    public Collection<ClassGen> getClasses() {
        return classMap.values();
    }

    /**
     * Classes reached only through the Repository fallback in getClassGen are not in classMap and
     * so are not included.
     */
    public MethodGen[] allMethods() {
        ArrayList<MethodGen> list = new ArrayList<MethodGen>();
        for (Iterator<ClassGen> it = classMap.values().iterator(); it.hasNext();) {
            ClassGen cgen = it.next();
            String className = cgen.getClassName();
            ConstantPoolGen cpg = cgen.getConstantPool();
            Method[] methods = cgen.getMethods();
            for (int i = 0; i < methods.length; i++) {
                list.add(new MethodGen(methods[i], className, cpg));
            }
        }
        return list.toArray(new MethodGen[0]);
    }

    public FieldGen[] allFields() {
        ArrayList<FieldGen> list = new ArrayList<FieldGen>();
        for (Iterator<ClassGen> it = classMap.values().iterator(); it.hasNext();) {
            ClassGen cgen = it.next();
            ConstantPoolGen cpg = cgen.getConstantPool();
            Field[] fields = cgen.getFields();
            for (int i = 0; i < fields.length; i++) {
                list.add(new FieldGen(fields[i], cpg));
            }
        }
        return list.toArray(new FieldGen[0]);
    }

}
