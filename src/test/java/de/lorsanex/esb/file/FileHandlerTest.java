/*
 * Checks FileHandler against real files in a JUnit temporary directory that is fresh for each
 * test, so no files carry over between tests. Small helpers write and read UTF-8 text and build a
 * zip archive. Each test calls a handler operation and asserts on both the returned value and the
 * file system. The later tests fix the contract for blank or null arguments, for missing files and
 * folders, and for zip entries that point outside the target.
 */
package de.lorsanex.esb.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandlerTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own handler.
     */
    private final FileHandler handler = new FileHandler();

    @TempDir
    Path tmp;

    /**
     * Creates the parent folders first, so names like d/a.xml work, and overwrites any existing
     * file.
     */
    private Path write(String name, String text) throws IOException {
        final Path file = tmp.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Always writes tmp/in.zip, replacing any earlier archive. Each file entry holds its own name
     * as content, and names ending in / become directory entries with no data.
     */
    private Path zip(String... names) throws IOException {
        final Path archive = tmp.resolve("in.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive.toFile()))) {
            for (final String name : names) {
                zos.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zos.write(name.getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        return archive;
    }

    @Test
    void writeXmlStoresUtf8UnderNameOrUuid() throws IOException {
        final Path dir = tmp.resolve("out");
        assertTrue(handler.writeXML(dir.toString(), "m1", "<a>Grüße</a>"));
        assertEquals("<a>Grüße</a>", read(dir.resolve("m1.xml")));

        assertTrue(handler.writeXML(dir.toString(), null, "<b/>"));
        // A null name still stores a file, under a name the handler picks, so the folder now holds
        // two entries.
        assertEquals(2, dir.toFile().list().length);
    }

    @Test
    void writeToFileAppendsLinesWithCrlf() throws IOException {
        final Path dir = tmp.resolve("log");
        assertTrue(handler.writeToFile(dir.toString(), "app.log", "Grüße 1"));
        assertTrue(handler.writeToFile(dir.toString(), "app.log", "zwei"));
        // Each call appends the text plus CRLF in UTF-8, so two calls give exactly these bytes,
        // with ü as two bytes.
        assertArrayEquals("Grüße 1\r\nzwei\r\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("app.log")));
    }

    @Test
    void storeBase64StringAsFileDecodes() throws IOException {
        // The bytes 0 and 0xFF are not valid text on their own, so only a byte-exact decode
        // passes. The att folder does not exist yet.
        final byte[] bytes = {0, 1, (byte) 0xFF, 'x'};
        assertTrue(handler.storeBase64StringAsFile(Base64.getEncoder().encodeToString(bytes), tmp.resolve("att").toString(), "a.bin"));
        assertArrayEquals(bytes, Files.readAllBytes(tmp.resolve("att/a.bin")));
    }

    @Test
    void readFileJoinsLines() throws IOException {
        // The input ends its lines with CRLF and then LF, and the expected result joins them with
        // a single \n and has no trailing newline.
        assertEquals("ä\nb", handler.readFile(write("r.txt", "ä\r\nb\n").toString()));
    }

    @Test
    void readPropertyFileGivesMap() throws IOException {
        final Map<String, String> expected = new HashMap<>();
        expected.put("host", "bus");
        expected.put("port", "7");
        // Spaces around = are dropped, so port = 7 maps to "7".
        assertEquals(expected, handler.readPropertyFile(write("p.properties", "host=bus\nport = 7\n").toString()));
    }

    @Test
    void unzipArchiveUnpacksAndDeletesArchive() throws IOException {
        final Path archive = zip("a.txt", "sub/", "sub/b.txt", "leer/");
        final Path dest = tmp.resolve("dest");
        assertEquals(dest.toString(), handler.unzipArchive(archive.toString(), dest.toString()));
        assertEquals("a.txt", read(dest.resolve("a.txt")));
        assertEquals("sub/b.txt", read(dest.resolve("sub/b.txt")));
        // The entry leer/ has no files under it but must still become a folder.
        assertTrue(Files.isDirectory(dest.resolve("leer")));
        // The archive is removed after a successful unpack.
        assertFalse(Files.exists(archive));

        // ohne Ziel: Pfad des Archivs ohne Extension
        zip("c.txt");
        // A blank target falls back to the archive path minus its extension, so tmp/in.zip gives
        // tmp/in. The first archive was deleted above, so zip builds a fresh in.zip here.
        assertEquals(tmp.resolve("in").toString(), handler.unzipArchive(archive.toString(), " "));
        assertTrue(Files.exists(tmp.resolve("in/c.txt")));
    }

    @Test
    void getFileListFromDirGivesPaths() throws IOException {
        write("d/a.xml", "a");
        write("d/b.txt", "b");
        final String dir = tmp.resolve("d").toString();
        // The filter keeps only a.xml, returned as a full path, while a null filter keeps both
        // files.
        assertEquals(Collections.singletonList(tmp.resolve("d/a.xml").toString()), handler.getFileListFromDir(dir, ".xml"));
        assertEquals(2, handler.getFileListFromDir(dir, null).size());
    }

    @Test
    void getFileNamesFromDirGivesNamesOfFiles() throws IOException {
        write("d/a.xml", "a");
        write("d/b.txt", "b");
        // The directory c.xml matches the filter but is left out, so only a.xml is named.
        Files.createDirectories(tmp.resolve("d/c.xml"));
        assertEquals(Collections.singletonList("a.xml"), handler.getFileNamesFromDir(tmp.resolve("d").toString(), ".xml"));
    }

    @Test
    void getFileNameBySubstringSkipsExtension() throws IOException {
        write("d/order_7.done", "x");
        write("d/order_7.xml", "x");
        final String dir = tmp.resolve("d").toString();
        // Both names contain order_7, and the third argument rules out order_7.done, which leaves
        // order_7.xml. No name contains order_8, so the next call gives null.
        assertEquals("order_7.xml", handler.getFileNameBySubstringWithoutExtension(dir, "order_7", ".done"));
        assertNull(handler.getFileNameBySubstringWithoutExtension(dir, "order_8", null));
    }

    @Test
    void moveFileMakesTargetAndReplaces() throws IOException {
        write("in/a.xml", "neu");
        write("done/a.xml", "alt");
        // The existing done/a.xml is replaced by the moved file.
        assertTrue(handler.moveFile(tmp.resolve("in").toString(), tmp.resolve("done").toString(), "a.xml"));
        assertEquals("neu", read(tmp.resolve("done/a.xml")));
        assertFalse(Files.exists(tmp.resolve("in/a.xml")));

        write("in/b.xml", "b");
        // The missing target x/y is created together with its parent.
        assertTrue(handler.moveFile(tmp.resolve("in").toString(), tmp.resolve("x/y").toString(), "b.xml"));
        assertTrue(Files.exists(tmp.resolve("x/y/b.xml")));
    }

    @Test
    void moveDirMovesTree() throws IOException {
        write("src/sub/a.txt", "a");
        // moveDir has no result, so the test checks the moved tree and that src is gone.
        handler.moveDir(tmp.resolve("src").toString(), tmp.resolve("target").toString());
        assertEquals("a", read(tmp.resolve("target/sub/a.txt")));
        assertFalse(Files.exists(tmp.resolve("src")));
    }

    @Test
    void deleteFileDeletes() throws IOException {
        write("d/a.txt", "a");
        assertTrue(handler.deleteFile(tmp.resolve("d").toString(), "a.txt"));
        assertFalse(Files.exists(tmp.resolve("d/a.txt")));
        // A file that is not there gives false rather than an exception.
        assertFalse(handler.deleteFile(tmp.resolve("d").toString(), "nope.txt"));
    }

    @Test
    void deleteDirDeletesTree() throws IOException {
        write("d/sub/a.txt", "a");
        handler.deleteDir(tmp.resolve("d").toString());
        assertFalse(Files.exists(tmp.resolve("d")));
    }

    @Test
    void fileExistsTells() throws IOException {
        assertTrue(handler.fileExists(write("a.txt", "a").toString()));
        assertFalse(handler.fileExists(tmp.resolve("b.txt").toString()));
    }

    @Test
    void getFileNameFromPathGivesLastPart() {
        assertEquals("c.xml", handler.getFileNameFromPath("/a/b/c.xml"));
    }

    @Test
    void getFileNameWithoutExtensionCutsAtFirstDot() {
        // Cuts at the first dot, so a.b.xml gives a, not a.b.
        assertEquals("a", handler.getFileNameWithoutExtension("a.b.xml"));
    }

    @Test
    void blankArgumentsAreRefused() {
        // writeXML throws IllegalArgumentException for a blank folder or empty content, while the
        // other methods below answer false or null instead.
        assertThrows(IllegalArgumentException.class, () -> handler.writeXML(" ", "m", "<a/>"));
        assertThrows(IllegalArgumentException.class, () -> handler.writeXML(tmp.toString(), "m", ""));
        assertFalse(handler.writeToFile(tmp.toString(), " ", "x"));
        assertFalse(handler.storeBase64StringAsFile("", tmp.toString(), "a.bin"));
        assertFalse(handler.moveFile(tmp.toString(), "", "a.xml"));
        assertFalse(handler.deleteFile(null, "a.txt"));
        assertNull(handler.readFile(" "));
        assertNull(handler.readPropertyFile(null));
        assertNull(handler.unzipArchive("", null));
        assertNull(handler.getFileListFromDir(" ", null));
        assertNull(handler.getFileNamesFromDir(null, null));
        assertNull(handler.getFileNameBySubstringWithoutExtension("", "a", null));
        assertNull(handler.getFileNameFromPath(" "));
        assertNull(handler.getFileNameWithoutExtension(""));
        // deleteDir has no result, so a blank path is checked by the temp folder still existing.
        handler.deleteDir(" ");
        assertTrue(Files.exists(tmp));
    }

    @Test
    void missingFilesGiveNullOrFalse() {
        final String missing = tmp.resolve("nope.txt").toString();
        assertNull(handler.readFile(missing));
        assertNull(handler.readPropertyFile(missing));
        // Moving a missing file gives false and must not create the target folder.
        assertFalse(handler.moveFile(tmp.toString(), tmp.resolve("done").toString(), "nope.txt"));
        assertFalse(Files.exists(tmp.resolve("done")));
    }

    @Test
    void emptyOrMissingFolderListsNull() {
        final Path dir = tmp.resolve("new");
        // Listing a missing folder creates it but still returns null, and the now empty folder
        // also gives null rather than an empty list.
        assertNull(handler.getFileListFromDir(dir.toString(), null));
        assertTrue(Files.isDirectory(dir));
        assertNull(handler.getFileNamesFromDir(dir.toString(), ".xml"));
    }

    @Test
    void unzipArchiveRefusesEntryLeavingTarget() throws IOException {
        // The entry ../evil.txt would land one level above dest.
        final Path archive = zip("../evil.txt");
        assertNull(handler.unzipArchive(archive.toString(), tmp.resolve("dest").toString()));
        // A refused archive is kept, and nothing is written outside dest.
        assertTrue(Files.exists(archive));
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }
}
