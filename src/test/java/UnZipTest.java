import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnZipTest {
  @TempDir
  Path tmp;

  /** Calls the private extraction the way the wizard does, with a trailing "/" on the folder. */
  private static void unzip(Path zip, Path out) throws Exception {
    Method m = UnZip.class.getDeclaredMethod("processUnZip", String.class, String.class,
          String.class);
    m.setAccessible(true);
    try {
      // The receiver is null because processUnZip is static, and the encoding must match the one
      // writeZip uses for entry names.
      m.invoke(null, zip.toString(), out + "/", "MS932");
    } catch (InvocationTargetException e) {
      // Rethrows the real cause so assertThrows sees the IOException itself, not the reflection
      // wrapper.
      throw (Exception) e.getCause();
    }
  }

  private static Path writeZip(Path zip, String... namesAndContents) throws IOException {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
      zos.setEncoding("MS932");
      // Arguments come in name/content pairs, so an odd count fails on the missing content. A null
      // content writes an empty entry, as for "dir/".
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zos.putNextEntry(new ZipEntry(namesAndContents[i]));
        if (namesAndContents[i + 1] != null) {
          zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zos.closeEntry();
      }
    }
    return zip;
  }

  @Test
  void makezipStoresFilesUnderTheFolderName() throws Exception {
    Path folder = Files.createDirectories(tmp.resolve("docs"));
    Files.write(folder.resolve("a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(folder.resolve("sub"));
    Files.write(folder.resolve("sub/日本語.txt"), "にほん".getBytes(StandardCharsets.UTF_8));
    Path zip = tmp.resolve("out.zip");

    UnZip.makezip(new File(folder.toAbsolutePath().toString()), zip.toString(), "MS932");

    Map<String, String> entries = new TreeMap<>();
    try (ZipFile zf = new ZipFile(zip.toFile(), "MS932")) {
      for (ZipEntry e : Collections.list(zf.getEntries())) {
        entries.put(e.getName(),
              new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertEquals(Map.of("docs/a.txt", "alpha", "docs/sub/日本語.txt", "にほん"), entries);
  }

  @Test
  void makezipFailsAndLeavesNoArchiveWhenAFileCannotBeRead() throws Exception {
    Path folder = Files.createDirectories(tmp.resolve("docs"));
    Files.write(folder.resolve("a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
    // The dangling link still appears in the folder listing, but reading it fails.
    Files.createSymbolicLink(folder.resolve("gone.txt"), tmp.resolve("missing.txt"));
    Path zip = tmp.resolve("out.zip");

    assertThrows(IOException.class,
          () -> UnZip.makezip(folder.toFile(), zip.toString(), "MS932"));
    // A failed run must not leave a partial archive behind.
    assertFalse(Files.exists(zip));
  }

  @Test
  void processUnZipExtractsEntriesAndMissingParents() throws Exception {
    // "上/下/ファイル.txt" has no directory entries for its parents, so extraction has to create them.
    Path zip = writeZip(tmp.resolve("in.zip"), "dir/", null, "dir/x.txt", "x",
          "上/下/ファイル.txt", "深い");
    Path out = tmp.resolve("out");

    unzip(zip, out);

    assertTrue(Files.isDirectory(out.resolve("dir")));
    assertArrayEquals("x".getBytes(StandardCharsets.UTF_8),
          Files.readAllBytes(out.resolve("dir/x.txt")));
    assertArrayEquals("深い".getBytes(StandardCharsets.UTF_8),
          Files.readAllBytes(out.resolve("上/下/ファイル.txt")));
  }

  @Test
  void processUnZipRejectsEntriesOutsideTheOutputFolder() throws Exception {
    Path zip = writeZip(tmp.resolve("evil.zip"), "../outside.txt", "bad");
    Path out = tmp.resolve("out");

    assertThrows(IOException.class, () -> unzip(zip, out));
    // "../outside.txt" resolved from out lands in tmp, so that is where a leak would appear.
    assertFalse(Files.exists(tmp.resolve("outside.txt")));
  }
}
