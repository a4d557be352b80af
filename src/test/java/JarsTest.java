/*
 * Compiles small Java sources in a temporary folder with the JDK's javac and packs them with the
 * jar tool. It then runs Renamer, Packager and Application on the results. Each output is checked
 * by loading its classes through an isolated class loader and calling them by reflection. The
 * compile, jar, loader and read helpers all work inside the per-test TemporaryFolder, so each test
 * starts from empty folders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.spi.ToolProvider;

import org.apache.bcel.generic.Type;
import org.jalletro.deob.Application;
import org.jalletro.deob.util.FieldID;
import org.jalletro.deob.util.MethodID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renamer, Packager and Application on classes compiled here.
 */
public class JarsTest {

    /**
     * JUnit creates a fresh root before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles the sources (Java 8 classes, as BCEL 5.2 reads them) into a new folder. */
    File compile(String... sources) throws Exception {
        // Sources and classes go to separate folders, so the jar built from the classes folder
        // holds only class files.
        File src = tmp.newFolder();
        File classes = tmp.newFolder();
        // There are four fixed options followed by one path per source, so two sources give six
        // arguments.
        String[] args = new String[sources.length + 4];
        args[0] = "--release";
        args[1] = "8";
        args[2] = "-d";
        args[3] = classes.getPath();
        for (int i = 0; i < sources.length; i++) {
            // The first word after "class " becomes the file name, because javac needs a public
            // class in a file of the same name; for example, "package util; public class Helper {
            // }" gives Helper.java. The (?s) flag lets the match span multi-line sources.
            String name = sources[i].replaceAll("(?s).*?class (\\w+).*", "$1");
            File f = new File(src, name + ".java");
            Files.write(f.toPath(), sources[i].getBytes());
            args[i + 4] = f.getPath();
        }
        // An exit code of 0 means every source compiled; get() throws NoSuchElementException if no
        // javac tool is available.
        assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, args));
        return classes;
    }

    File jar(File classes) throws Exception {
        // The jar is named after its classes folder, so jars from different folders do not clash
        // in the shared root.
        File jar = new File(tmp.getRoot(), classes.getName() + ".jar");
        // The -C option makes entries relative to the classes folder, so each entry path matches
        // its class's package.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", classes.getPath(), ".");
        return jar;
    }

    static ClassLoader loader(File jar) throws Exception {
        // A null parent delegates only to the bootstrap loader, so classes on the test classpath
        // cannot shadow the jar's classes.
        return new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void renamerAppliesParserOutput() throws Exception {
        File in = jar(compile(read(new File(RulesTest.CLIENT, "Class3.java")),
                read(new File(RulesTest.CLIENT, "Class30.java"))));
        File config = tmp.newFile("rs.cfg");
        // The config maps new names to old ones, in the same format Parser prints in RulesTest.
        Files.write(config.toPath(), ("[classes]\nLinkable=Class3\nNode=Class30\n\n"
                + "[constants]\ndoAction=method12\n").getBytes());
        File out = new File(tmp.getRoot(), "renamed.jar");
        // output is used here only to keep Renamer's printing out of the test log.
        RulesTest.output(() -> Renamer.main(new String[] { config.getPath(), in.getPath(), out.getPath() }));

        Class<?> node = loader(out).loadClass("Node");
        assertEquals("Linkable", node.getSuperclass().getName());
        // The field aClass3_1 is expected as aLinkable_1, because the type part of its name
        // follows the class rename.
        assertEquals(node.getSuperclass(), node.getField("aLinkable_1").getType());
        node.getMethod("doAction", int.class);
        String printed = RulesTest.output(() -> {
            try {
                node.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Class30.main calls method12(185), which is now doAction; it prints the class name, 185
        // and the superclass name, which are now Node and Linkable.
        assertEquals("Node 185 Linkable\n", printed);
    }

    @Test
    public void packagerMovesClassesAndReferences() throws Exception {
        // These sources cover a nested class, a subclass, a method taking both moved types, and a
        // class that refers to java.io.InputStream.
        File in = jar(compile("public class Class3 { int v = 3; static class Inner { } static Inner inner() { return new Inner(); } }",
                "public class Class30 extends Class3 { static int sum(Class3 a, Class30 b) { return a.v + b.v; } }",
                "public class Stream { static int read(java.io.InputStream in, Stream s) throws Exception { return in.read(); } }"));
        File out = new File(tmp.getRoot(), "packaged.jar");
        Packager.main(new String[] { in.getPath(), out.getPath() });

        // The entries are sorted, so the comparison does not depend on the jar's entry order.
        TreeSet<String> entries = new TreeSet<String>();
        try (JarFile jar = new JarFile(out)) {
            for (Object e : Collections.list(jar.entries())) {
                entries.add(e.toString());
            }
        }
        // Every class, the nested one included, moves under rs/, and the jar tool adds the
        // manifest.
        assertEquals("[META-INF/MANIFEST.MF, rs/Class3$Inner.class, rs/Class3.class, rs/Class30.class, rs/Stream.class]", entries.toString());
        ClassLoader cl = loader(out);
        Class<?> class3 = cl.loadClass("rs.Class3");
        Class<?> class30 = cl.loadClass("rs.Class30");
        assertEquals(class3, class30.getSuperclass());
        assertEquals(cl.loadClass("rs.Class3$Inner"), class3.getDeclaredMethod("inner").getReturnType());
        // Finding sum with the moved parameter types shows that its descriptor was rewritten.
        java.lang.reflect.Method sum = class30.getDeclaredMethod("sum", class3, class30);
        sum.setAccessible(true);
        // Each Class30 instance inherits v = 3, so the sum is 6; setAccessible is needed because
        // sum is package-private.
        assertEquals(6, sum.invoke(null, class30.newInstance(), class30.newInstance()));
        Class<?> stream = cl.loadClass("rs.Stream");
        java.lang.reflect.Method read = stream.getDeclaredMethod("read", InputStream.class, stream);
        read.setAccessible(true);
        // InputStream stays a java.io type, and reading the single byte 42 returns 42.
        assertEquals(42, read.invoke(null, new ByteArrayInputStream(new byte[] { 42 }), null));
    }

    @Test
    public void applicationLoadsWritesAndLooksUp() throws Exception {
        File classes = compile(read(new File(RulesTest.CLIENT, "Class3.java")),
                read(new File(RulesTest.CLIENT, "Class30.java")), "package util; public class Helper { }");
        File written = tmp.newFolder();
        // The folder is loaded and dumped, and the checks below run on the dumped copy, so they
        // cover writing as well.
        new Application(classes.getPath()).dumpDirectory(written.getPath());

        Application app = new Application(written.getPath());
        // Names in a package use dots, as in util.Helper.
        assertEquals("[Class3, Class30, util.Helper]", new TreeSet<String>(app.getClassNames()).toString());
        assertEquals("Class30", app.getMainClassName());
        // Lookup matches class, name and descriptor: (I)V finds method12(int), while ()V gives
        // null.
        assertEquals(Type.INT, app.getMethod(new MethodID("Class30", "method12", "(I)V")).getArgumentType(0));
        assertNull(app.getMethod(new MethodID("Class30", "method12", "()V")));
        // Field lookup also needs the exact descriptor, so LClass30; finds nothing.
        assertEquals("Class3", app.getField(new FieldID("Class30", "aClass3_1", "LClass3;")).getType().toString());
        assertNull(app.getField(new FieldID("Class30", "aClass3_1", "LClass30;")));
        // There are two fields in all, Class3.anInt42 and Class30.aClass3_1, because Helper
        // declares none.
        assertEquals(2, app.allFields().length);
        // A path to a single class file loads as well.
        assertNotNull(new Application(new File(written, "Class3.class").getPath()).getClassGen("Class3"));
    }
}
