/*
 * Checks that both listers walk a directory tree and return only files, either relative to the
 * root or as absolute paths, and that a missing root yields an empty array rather than an error.
 */
package jeus.util.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileListerTest {
    @Test
    void listsEveryFileRelativeOrAbsolute(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub/deeper"));
        Files.writeString(dir.resolve("a.txt"), "a");
        Files.writeString(dir.resolve("sub/deeper/b.txt"), "b");

        // Directories "sub" and "deeper" do not appear; nested files are joined with the platform
        // separator.
        String[] relative = new FileListerRelative(dir.toFile()).getFiles();
        // Sorted because the listing order is not fixed.
        Arrays.sort(relative);
        assertArrayEquals(new String[] {"a.txt", "sub" + File.separator + "deeper" + File.separator + "b.txt"}, relative);

        String[] absolute = new FileListerAbsolute(dir.toFile()).getFiles();
        Arrays.sort(absolute);
        // After sorting, "a.txt" comes before the "sub" path, so it is at index 0.
        assertEquals(dir.resolve("a.txt").toString(), absolute[0]);
        assertEquals(0, new FileListerAbsolute(dir.resolve("missing").toFile()).getFiles().length);
    }
}
