/*
 * Drives CopyTool.main end to end on images built in a temporary folder, checking the printed
 * listing and comparing result trees as path-to-content maps. Output is captured by swapping
 * System.out, and failures are read from the Error the tool throws, whose cause carries the
 * original exception.
 */
package com.hp.systinet.soa.image.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void noSystemExit() {
        // Set once before any test; failure() relies on the tool throwing an Error rather than
        // ending the process.
        System.setProperty("doSystemExit", "false");
    }

    @Test
    public void copiesTreeAndPrintsDirectories() throws Exception {
        File src = image("src", "top.txt", "top", "a/f1.txt", "one", "a/b/f2.txt", "two", "empty/", "");
        String dest = path("dest");
        // Only directories are printed, in name order, with one leading space per nesting level:
        // a, then b inside a, then empty.
        assertEquals("a\n b\nempty\n", run("-i", src.getPath(), "-o", dest));
        assertEquals(contents(src), contents(new File(dest)));

        String dest2 = path("dest2");
        // The same copy with the layout method and both factory classes named explicitly, all
        // being the defaults, must give an identical tree.
        run("-i", src.getPath(), "-o", dest2, "-m", "flat",
                "-f", "com.hp.systinet.soa.image.impl.LayoutFactoryImpl",
                "-s", "com.hp.systinet.soa.image.impl.StorageFactoryImpl");
        assertEquals(contents(src), contents(new File(dest2)));
    }

    @Test
    public void copiesOverlayLayeredOverSource() throws Exception {
        String base = image("base", "conf/app.properties", "base", "lib/a.jar", "a", "lib/ext/b.jar", "b",
                "readme.txt", "r").getPath();
        String over = image("over", "conf/app.properties", "over", "bin/run.sh", "run", "lib/ext/c.jar", "c").getPath();
        File expected = image("expected", "conf/app.properties", "over", "bin/run.sh", "run", "lib/a.jar", "a",
                "lib/ext/b.jar", "b", "lib/ext/c.jar", "c", "readme.txt", "r");
        String dest = path("dest");
        // Expected result: the overlay's app.properties wins, bin comes only from the overlay,
        // readme only from the base, and lib/ext merges b.jar and c.jar.
        run("-i", base, "-r", over, "-o", dest);
        assertEquals(contents(expected), contents(new File(dest)));
    }

    @Test
    public void errorsEndTheRun() throws Exception {
        String src = image("src", "top.txt", "top").getPath();
        assertTrue(failure("-i", src) instanceof MissingOptionException);
        // An unknown layout method must fail before the destination directory is created.
        assertTrue(failure("-i", src, "-o", path("d"), "-m", "nosuch").getMessage().contains("nosuch"));
        assertFalse(new File(path("d")).exists());
        assertTrue(failure("-i", path("nothere"), "-o", path("d")).getMessage().contains("nothere"));
        // A class that is not a LayoutFactory fails on the cast.
        assertTrue(failure("-i", src, "-o", path("d"), "-f", "java.lang.String") instanceof ClassCastException);
    }

    /** Creates an image from path and content pairs; a path ending in "/" is a directory. */
    private File image(String name, String... entries) throws Exception {
        File root = tmp.newFolder(name);
        for (int i = 0; i < entries.length; i += 2) {
            File f = new File(root, entries[i]);
            // A directory marker's content value is ignored; writeStringToFile creates missing
            // parent directories.
            if (entries[i].endsWith("/")) {
                f.mkdirs();
            } else {
                FileUtils.writeStringToFile(f, entries[i + 1], "UTF-8");
            }
        }
        return root;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Maps each relative path under root to its content, or to "/" for a directory. */
    private Map<String, String> contents(File root) throws Exception {
        Map<String, String> map = new TreeMap<String, String>();
        for (File f : FileUtils.listFilesAndDirs(root, TrueFileFilter.TRUE, TrueFileFilter.TRUE)) {
            // Relativizing URIs gives "/"-separated names on every platform, with directories
            // ending in "/" and the root itself as the empty string.
            String name = root.toURI().relativize(f.toURI()).getPath();
            map.put(name, f.isDirectory() ? "/" : FileUtils.readFileToString(f, "UTF-8"));
        }
        return map;
    }

    /** Runs the tool and returns what it printed. */
    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CopyTool.main(args);
        } finally {
            // Restored in finally so a throwing run does not leave later output captured.
            System.setOut(out);
        }
        // Line separators are normalized so expectations written with "\n" hold on every platform.
        return printed.toString().replace(System.lineSeparator(), "\n");
    }

    /** Runs the tool, expecting it to fail, and returns the cause of the failure. */
    private Throwable failure(String... args) {
        try {
            run(args);
        } catch (Error e) {
            return e.getCause();
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no failure for " + java.util.Arrays.asList(args));
        return null;
    }
}
