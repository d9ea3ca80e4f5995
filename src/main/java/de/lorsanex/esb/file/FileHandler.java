package de.lorsanex.esb.file;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHandler.class);
    private static final int BUFFERED_STREAM_BUFFERSIZE = 65536; // Buffer für einen gepufferten Stream für Dateibehandlungen

    /**
     * Fügt dem Directory dir einen Dateinamen fileName hinzu und erzeugt diese Datei mit dem Inhalt content
     *
     * @param dir
     *         Ordnername
     * @param fileName
     *         Dateiname
     * @param content
     *         Inhalt der Datei
     * @return wahr, wenn die Datei erfolgreich bearbeitet wurde, sonst falsch
     */
    public boolean writeXML(String dir, String fileName, String content) {
        if (StringUtils.isBlank(dir) || StringUtils.isBlank(content)) {
            throw new IllegalArgumentException();
        }

        final Path tmpDir = Paths.get(dir);
        try {
            if (!Files.exists(tmpDir)) {
                Files.createDirectories(tmpDir);
            }

            final Path tmpFile;
            // A null fileName gets a random UUID name; ".xml" is always appended, so fileName must
            // be given without extension.
            if (fileName == null) {
                tmpFile = Paths.get(dir, UUID.randomUUID().toString() + ".xml");
            } else {
                tmpFile = Paths.get(dir, fileName + ".xml");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Filepath: " + tmpFile.toAbsolutePath());
            }

            // An existing file with the same name is overwritten.
            FileUtils.writeStringToFile(tmpFile.toFile(), content, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return false;
        }

        return true;
    }

    /**
     * entpackt ein Zip-Archiv in einen Pfad destDirName und löscht das Zip-Archiv
     *
     * @param fileZipName
     *         Pfad und Dateiname des Zip-Archivs
     * @param destDirName
     *         Ordner, in den das Zip-Archiv entpackt wird
     * @return Pfad des Zielverzeichnisses
     */
    public String unzipArchive(String fileZipName, String destDirName) {
        if (StringUtils.isBlank(fileZipName)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        final Path zipFile = Paths.get(fileZipName);
        final Path destDir;
        if (StringUtils.isBlank(destDirName)) {
            LOGGER.warn("String " + destDirName + " ist leer");
            // Without a destination the archive path minus its last extension is used, e.g.
            // "/in/a.zip" becomes "/in/a"; an archive name without extension gives its own path,
            // which cannot become a folder, so null is returned.
            destDir = Paths.get(FilenameUtils.removeExtension(zipFile.toString()));
        } else {
            destDir = Paths.get(destDirName);
        }

        try {
            Files.createDirectories(destDir);

            // Entries are copied in archive order; an entry whose name escapes destDir aborts the
            // whole unzip with null, leaving already extracted files in place and the archive
            // undeleted.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    final Path newFile = Paths.get(destDir.toString(), zipEntry.getName());

                    // Einträge, die aus dem Zielverzeichnis hinausführen, werden abgewiesen
                    if (!newFile.toAbsolutePath().normalize().startsWith(destDir.toAbsolutePath().normalize())) {
                        throw new IOException("Ungültiger Eintrag im Zip-Archiv: " + zipEntry.getName());
                    }

                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(newFile);
                    } else {
                        Files.createDirectories(newFile.getParent());
                        // Files.copy without REPLACE_EXISTING fails with an IOException if the target
                        // already exists, so unzipping into a directory that already holds the same
                        // names returns null.
                        Files.copy(zis, newFile);
                    }

                    zis.closeEntry();
                    zipEntry = zis.getNextEntry();
                }
            } catch (FileNotFoundException ex) {
                LOGGER.error("{}", ex);

                return null;
            }
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        try {
            // The archive is deleted only after every entry was extracted; a failure here still
            // returns null although the extraction succeeded.
            Files.deleteIfExists(zipFile);
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        return destDir.toString();
    }

    /**
     * liest einen Property-Inhalt aus einer Datei mit fileName ein
     *
     * @param fileName
     *         Pfad zur PropertyDatei
     * @return Name/Wert-Paar
     */
    public Map<String, String> readPropertyFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        if (!Files.exists(Paths.get(fileName))) {
            LOGGER.error("Datei existiert nicht");

            return null;
        }

        final Properties prop = new Properties();
        final Map<String, String> result = new HashMap<>();
        // Properties.load on a byte stream reads ISO 8859-1, not UTF-8.
        try (FileInputStream input = new FileInputStream(fileName)) {
            prop.load(input);
            prop.stringPropertyNames()
                    .forEach(name -> result.put(name, prop.getProperty(name)));
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        return result;
    }

    /**
     * Löscht ein Verzeichnis
     *
     * @param dir
     *         Pfad zum Verzeichnis
     */
    public void deleteDir(String dir) {
        if (StringUtils.isBlank(dir)) {
            LOGGER.error("IllegalArgument");

            return;
        }

        try {
            FileUtils.deleteDirectory(new File(dir));
        } catch (IOException ex) {
            LOGGER.error("{}", ex);
        }
    }

    /**
     * Bewegt ein Verzeichnis
     *
     * @param source
     *         Quelle
     * @param target
     *         Ziel
     */
    public void moveDir(String source, String target) {
        try {
            final File srcFile = new File(source);
            final File targetFile = new File(target);
            // The source is deleted only after the copy completed; if copying fails the source
            // stays and the error is only logged.
            FileUtils.copyDirectory(srcFile, targetFile);
            FileUtils.deleteDirectory(srcFile);
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * liest eine Datei mit fileName und Zeichensatz UTF-8 ein
     *
     * @param fileName
     *         Pfad zur Datei
     * @return Dateiinhalt als String
     */
    public String readFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Filename: " + fileName);
        }

        final String result;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            // Lines are joined with "\n" regardless of the original line endings, and a trailing
            // line break is lost.
            result = br.lines().collect(Collectors.joining("\n"));
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        // Content made only of whitespace is treated like an empty file and returns null.
        if (StringUtils.isBlank(result)) {
            return null;
        }

        return result;
    }

    /**
     * Liefert eine Liste mit Dateien zurück, die in dir enthalten sind
     *
     * @param dir
     *         Verzeichnis
     * @param extension
     *         Dateiextension, wenn extension==null, liefert diese Methode Dateien mit beliebigen Extensions
     * @return Liste der Dateien, die in dir enthalten sind
     */
    public List getFileListFromDir(String dir, String extension) {
        if (StringUtils.isBlank(dir)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(": dir: " + dir);
        }

        // A missing directory is created so that listing yields an empty result instead of an
        // exception; if creation fails, the following listing fails and null is returned.
        if (!Files.exists(Paths.get(dir))) {
            try {
                Files.createDirectories(Paths.get(dir));
            } catch (IOException ex) {
                LOGGER.error("{}", ex);
            }
        }

        final List<String> files = new ArrayList<>();
        try {
            if (extension != null) {
                // Unlike getFileNamesFromDir, this listing keeps directories too and returns full
                // paths rather than bare names.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir),
                                                                             path -> path.toString().toLowerCase().endsWith(extension))) {
                    stream.forEach(file -> files.add(file.toString()));
                }
            } else {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
                    stream.forEach(file -> files.add(file.toString()));
                }
            }
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        // An empty directory returns null rather than an empty list, so callers must check for
        // null.
        if (files.isEmpty()) {
            return null;
        }

        return files;
    }

    /**
     * Liefert eine Liste mit Dateinamen und Extensions aus, aber ohne Pfad
     *
     * @param dir
     *         Verzeichnis, in dem nach Dateien gesucht wird
     * @param extension
     *         Dateiextension
     * @return Liste mit Dateinamen, einschließlich Extensions
     */
    public List getFileNamesFromDir(String dir, String extension) {
        if (StringUtils.isBlank(dir)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(": dir: " + dir);
            LOGGER.debug(": extension: " + extension);
        }

        if (!Files.exists(Paths.get(dir))) {
            try {
                Files.createDirectories(Paths.get(dir));
            } catch (IOException ex) {
                LOGGER.error("{}", ex);
            }
        }

        final List<String> files = new ArrayList<>();
        try {
            if (extension != null) {
                // Extension matching is a lower-cased suffix test on the whole path, so the
                // extension argument must be given in lower case and without assumptions about a
                // leading dot, e.g. "xml" also matches "fooxml".
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir), path -> path.toFile()
                                                                                   .isFile() && path.toString()
                                                                                   .toLowerCase()
                                                                                   .endsWith(extension))) {
                    stream.forEach(file -> files.add(file.getFileName().toString()));
                }
            } else {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir), path -> path.toFile()
                        .isFile())) {
                    stream.forEach(file -> files.add(file.getFileName().toString()));
                }
            }
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        if (files.isEmpty()) {
            return null;
        }

        return files;
    }

    /**
     * Liefert den Dateinamen inkl. der Extension aus
     *
     * @param path
     *         Pfad zur Datei
     * @return Datei inkl. der Extension
     */
    public String getFileNameFromPath(String path) {
        if (StringUtils.isBlank(path)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        // getFileName returns null for a root path such as "/", which then throws here.
        final Path fileName = Paths.get(path).getFileName();

        return fileName.toString();
    }

    /**
     * löscht eine Datei mit dir und fileName
     *
     * @param dir
     *         Pfad des Verzeichnisses der Datei
     * @param fileName
     *         Dateiname der Datei inklusive der Extension
     * @return wahr, wenn die Datei erfolgreich gelöscht wurde, sonst falsch
     */
    public boolean deleteFile(String dir, String fileName) {
        if (StringUtils.isBlank(dir) || StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return false;
        }

        try {
            Files.delete(Paths.get(dir, fileName));
        } catch (NoSuchFileException x) {
            LOGGER.error(dir + fileName + " existiert nicht");

            return false;
        } catch (IOException x) {
            LOGGER.error("{}", x);

            return false;
        }

        return true;
    }

    /**
     * Liefert aus einem String einen Substring - oder den String unverändert zurück bis zum ersten Trennzeichen .
     * Gedacht für Dateinamen
     *
     * @param fileName
     *         Name der Datei
     * @return Dateiname ohne Extension
     */
    public String getFileNameWithoutExtension(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        // Everything after the first dot is dropped, e.g. "a.b.xml" gives "a", not "a.b"; a name
        // starting with "." yields an empty string.
        return fileName.split("\\.")[0];
    }

    /**
     * verschiebt eine Datei von sourceDir nach targetDir. Erzeugt das Zielverzeichnis, wenn es nicht existiert
     *
     * @param sourceDir
     *         Quelle
     * @param targetDir
     *         Ziel
     * @param fileName
     *         Dateiname
     * @return wahr, wenn die Datei erfolgreich verschoben wurde, sonst falsch
     */
    public boolean moveFile(String sourceDir, String targetDir, String fileName) {
        if (StringUtils.isBlank(sourceDir) || StringUtils.isBlank(targetDir) || StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return false;
        }

        // The existence check and the move are separate steps, so the file can vanish in between;
        // that case then ends in the IOException branch.
        if (!Files.exists(Paths.get(sourceDir, fileName))) {
            LOGGER.error("Datei " + sourceDir + "/" + fileName + " existiert nicht. Datei wird nicht verschoben.");

            return false;
        }

        try {
            if (!Files.exists(Paths.get(targetDir))) {
                Files.createDirectories(Paths.get(targetDir));
            }

            // REPLACE_EXISTING overwrites a file of the same name in targetDir.
            Files.move(Paths.get(sourceDir, fileName), Paths.get(targetDir, fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return false;
        }

        return true;
    }

    /**
     * sucht eine Datei, deren Basisname substring enthält, in dem Verzeichnis dir und liefert den ersten gefundenen
     * Dateinamen zurück
     *
     * @param dir
     *         Verzeichnis, das durchsucht wird
     * @param substring
     *         Suchattribut, mit dem der Dateiname gesucht wird
     * @param extension
     *         Dateiextension, deren Dateien nicht berücksichtigt werden
     * @return Dateiname
     */
    public String getFileNameBySubstringWithoutExtension(String dir, String substring, String extension) {
        if (StringUtils.isBlank(dir)) {
            LOGGER.error("IllegalArgument");

            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(": dir: " + dir);
        }

        if (!Files.exists(Paths.get(dir))) {
            try {
                Files.createDirectories(Paths.get(dir));
            } catch (IOException ex) {
                LOGGER.error("{}", ex);
            }
        }

        final List<String> files = new ArrayList<>();
        try {
            if (extension != null) {
                // Here the extension excludes files instead of selecting them; files ending in it
                // are skipped, and only regular files whose name contains substring are kept.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir), path -> path.toFile()
                         .isFile() && !path.toString()
                         .toLowerCase()
                         .endsWith(extension) && StringUtils.contains(path.getFileName().toString(), substring))) {
                    stream.forEach(file -> files.add(file.getFileName().toString()));
                }
            } else {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir), path -> path.toFile()
                         .isFile() && StringUtils.contains(path.getFileName().toString(), substring))) {
                    stream.forEach(file -> files.add(file.getFileName().toString()));
                }
            }
        } catch (IOException ex) {
            LOGGER.error("{}", ex);

            return null;
        }

        if (LOGGER.isDebugEnabled() && !files.isEmpty()) {
            LOGGER.debug("getFileNameBySubstring - Result: " + files.get(0));
        }

        if (files.isEmpty()) {
            return null;
        }

        // DirectoryStream gives no ordering, so which match is "first" depends on the file system
        // when several files contain substring.
        return files.get(0);
    }

    /**
     * Dekodiert ein Base64-kodiertes String content in eine Datei
     *
     * @param content
     *         Inhalt als Base64
     * @param dir
     *         Dateiverzeichnis
     * @param fileName
     *         Dateiname mit Extension
     * @return true, wenn die Datei korrekt dekodiert wurde, sonst falsch
     */
    public boolean storeBase64StringAsFile(String content, String dir, String fileName) {
        if (StringUtils.isBlank(content) || StringUtils.isBlank(dir) || StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return false;
        }

        // The false flag puts Base64InputStream into decoding mode, so content is read as Base64
        // and raw bytes are written.
        try (Base64InputStream bis = new Base64InputStream(new BufferedInputStream(IOUtils.toInputStream(content, StandardCharsets.UTF_8),
                                                                                   BUFFERED_STREAM_BUFFERSIZE),
                                                           false)) {

            final Path tmpDir = Paths.get(dir);
            if (!Files.exists(tmpDir)) {
                Files.createDirectories(tmpDir);
            }

            final Path tmpFile = Paths.get(dir, fileName);
            Files.copy(bis, tmpFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Hängt text mit einem Zeilenumbruch an die Datei an und legt Verzeichnis und Datei bei Bedarf an
     */
    public boolean writeToFile(String dir, String fileName, String text) {
        if (StringUtils.isBlank(dir) || StringUtils.isBlank(fileName)) {
            LOGGER.error("IllegalArgument");

            return false;
        }

        // Each call adds text plus CRLF, so the file ends with a line break; a null text is
        // written as "null".
        final String contentToAppend = text + "\r\n";

        final Path tmpDir = Paths.get(dir);
        final Path tmpFile = Paths.get(dir, fileName);

        try {
            if (!Files.exists(tmpDir)) {
                Files.createDirectories(tmpDir);
            }

            // Creating the file first is needed because APPEND alone without CREATE fails on a
            // missing file.
            if (!Files.exists(tmpFile)) {
                Files.createFile(tmpFile);
            }

            Files.write(Paths.get(dir, fileName), contentToAppend.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage());

            return false;
        }

        return true;
    }

    public boolean fileExists(String filePath) {
        // A null filePath makes Paths.get throw; there is no blank check here as in the other
        // methods.
        return Files.exists(Paths.get(filePath));
    }

    private enum Extension {
        CSV,
        XML,
    }
}
