/*
 * Runs getBCVer on a prepared source folder and batch file, and checks that it fills in the
 * badclass and version lines while leaving the other lines unchanged.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * getBCVer on sources under target/, with the stand-in sign.signlink from stubs/.
 */
public class GetBCVerTest {

    @Test
    public void writesBadClassAndVersionToBat() throws Exception {
        File dir = new File("target/bcver/output");
        dir.mkdirs();
        Files.write(new File(dir, "Class3.java").toPath(), "public class Class3 { }\n".getBytes());
        Files.copy(new File(RulesTest.CLIENT, "Class5.java").toPath(), new File(dir, "Class5.java").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File bat = new File("target/bcver/run.bat");
        Files.write(bat.toPath(), "set badclass=\r\nset version=0\r\njava client\r\n".getBytes());

        // The prefix is a static field, so it must be set before main runs, and it stays set for
        // any later test in the same JVM.
        getBCVer.fileprefix = dir.getPath() + "/";
        getBCVer.main(new String[] { bat.getPath() });
        // 317 equals sign.signlink.clientversion, and the CRLF line ends survive the rewrite.
        assertEquals("set badclass=Class5\r\nset version=317\r\njava client\r\n", new String(Files.readAllBytes(bat.toPath())));
    }
}
