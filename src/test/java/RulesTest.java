/*
 * Runs Parser, Actions and Massager on the rule files and sample client sources, capturing printed
 * output for comparison. It also checks that malformed rules and missing paths raise
 * RuntimeExceptions whose messages start with the expected text. The output helper and the CLIENT
 * path are shared with the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pd.parser.SourceFile;

/**
 * Parser, Actions and Massager on the rules and sources in src/test/resources.
 */
public class RulesTest {

    /**
     * RULES ends with a slash because file names are appended to it by concatenation; CLIENT is
     * instead passed to new File(parent, name).
     */
    static final String RULES = "src/test/resources/rules/";
    static final String CLIENT = "src/test/resources/client";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a program's main and returns what it printed. */
    static String output(Runnable main) {
        // The original stream is kept so that the finally block restores it even when main throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // CRLF is turned into LF, so expectations written with \n also pass where println ends
        // lines with \r\n.
        return buf.toString().replace("\r\n", "\n");
    }

    @Test
    public void parserPrintsClassesThenConstants() {
        String printed = output(() -> Parser.main(new String[] { RULES + "parser.def", CLIENT }));
        // the optregex matches nowhere; file * skips the classes already named
        assertEquals("[classes]\nLinkable=Class3\nNode=Class30\n\n"
                + "[constants]\ndoAction=method12\njump=method3\nversion=anInt7\n", printed);
    }

    @Test
    public void actionsPrintsActionConstants() {
        String printed = output(() -> Actions.main(new String[] { RULES + "actions.def", CLIENT }));
        // 185 is the literal that Class30.method12 compares against, now exposed as a named
        // constant.
        assertEquals("package rs;\npublic class ActionConstants {\n"
                + "\tpublic static final int doAction = 185;\n}\n", printed);
    }

    /**
     * The test fails if it runs longer than ten seconds.
     */
    @Test(timeout = 10000)
    public void massagerReplacesAndDeclares() throws Exception {
        File out = new File(tmp.getRoot(), "output");
        Massager.main(new String[] { RULES + "massager.def", CLIENT, out.getPath() });
        String written = new String(Files.readAllBytes(new File(out, "Class30.java").toPath()));
        // The literal 185 is replaced by the constant that Actions names.
        assertTrue(written, written.contains("if (i == ActionConstants.doAction) {"));
        // A constant holding the superclass name is appended before the closing brace.
        assertTrue(written, written.endsWith("    public static final String PARENT = \"Class3\";\n}\n"));
        written = new String(Files.readAllBytes(new File(out, "Class5.java").toPath()));
        // The dollar-named field type gains the rs package prefix.
        assertTrue(written, written.contains("public static rs.Class3$Inner aClass3$Inner_1;"));

        SourceFile source = new SourceFile("Class5.java", "}");
        // Lines are read once before the contents change, so the assert shows that setContents
        // resets them: the count matches the new text, not the one-line "}".
        source.getLines();
        source.setContents(written);
        assertEquals(written.split("\n").length, source.getLines().length);
    }

    @Test
    public void badRulesAndInputsFail() throws Exception {
        File rules = tmp.newFile("rules.def");
        assertFails("Invalid definition file", new File(tmp.getRoot(), "none.def"), new File(CLIENT));
        assertFails("Invalid input directory", rules, new File(tmp.getRoot(), "none"));
        // Each pair is an expected message prefix and a rules text that should cause it; for
        // example, a regex with no capture group is expected to be reported as useless.
        String[][] cases = {
                { "Unknown variable \"nothing\"", "file Class3.java\nregex (%nothing%)\nendrule\n" },
                { "Expression failed to match", "file *\nregex (aLong\\d+)\nconstant l 1\nendrule\n" },
                { "Useless pattern", "file Class3.java\nregex anInt42\nendrule\n" },
                { "Invalid extraction instruction", "file Class3.java\nregex (anInt\\d+)\nconstant count\nendrule\n" },
                { "Match index 2 out of range", "file Class3.java\nregex (anInt\\d+)\nconstant count 2\nendrule\n" },
                { "Invalid inmethod assignment", "file Class30.java\ninmethod 185\nconstant a 1\nendrule\n" },
                { "Invalid beginning of rule", "file Class3.java\nconstant count 1\n" },
        };
        for (String[] c : cases) {
            // The same rules file is overwritten in each round.
            Files.write(rules.toPath(), c[1].getBytes());
            assertFails(c[0], rules, new File(CLIENT));
        }
    }

    static void assertFails(String message, File rules, File dir) {
        // Only a RuntimeException is caught; fail() throws an AssertionError, which passes through
        // and shows the "no error" message.
        try {
            new Parser(rules, dir).parse();
            fail("no error: " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
