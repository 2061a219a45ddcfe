package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import jeus.util.file.FileUtils;

/**
 * Factory to create zip archive handlers.
 */
public class JarArchiveFactory implements AbstractArchiveFactory {
  public JarArchiveFactory() {
  }

  public AbstractArchive createArchive(String path) throws IOException {
    OutputJarArchive ja = new OutputJarArchive();
    ja.create(path);
    return ja;
  }

  public static AbstractArchive createArchiveStatic(String path) throws IOException {
    OutputJarArchive ja = new OutputJarArchive();
    ja.create(path);
    return ja;
  }

  public AbstractArchive openArchive(String path) throws IOException {
    InputJarArchive ja = new InputJarArchive();
    ja.open(path);
    return ja;
  }

  public static AbstractArchive openArchiveStatic(String path) throws IOException {
    InputJarArchive ja = new InputJarArchive();
    ja.open(path);
    return ja;
  }

  public static AbstractArchive openArchiveStatic(File path) throws IOException {
    InputJarArchive ja = new InputJarArchive();
    ja.open(path);
    return ja;
  }

  /**
   * path must be an existing directory, since list() returns null otherwise. Only non-exploded
   * names ending in "ear" are opened.
   */
  public static ArrayList openArchivesStatic(String path) throws IOException {
    File pathDirectory = new File(path);
    String[] files = pathDirectory.list();
    ArrayList archives = new ArrayList();

    for (int i = 0; i < files.length; i++) {
      String file = files[i];

      if (FileUtils.isExploded(file) || !file.endsWith("ear")) {
        continue;
      }

      archives.add(openArchiveStatic(path + File.separator + file));
    }

    return archives;
  }

  /**
   * Copies the manifest and every entry except entryName into a new archive at the original path
   * and returns it open, so the caller can write entryName and must close it. The renamed ".tmp"
   * copy is deleted once the copy is done; if the copy fails, the new archive is closed and
   * removed and the ".tmp" copy is renamed back.
   */
  public static OutputJarArchive appendJarArchive(InputJarArchive archive, String entryName) throws IOException  {
    String fileName = archive.getArchiveUri();
    String tempFileName = fileName + ".tmp";

    if (!archive.renameTo(fileName + ".tmp"))
      throw new IOException("cannot rename " + fileName + " to " + tempFileName);
    archive = (InputJarArchive) openArchiveStatic(tempFileName);

    boolean copied = false;
    OutputJarArchive outJar = null;
    try  {
      outJar = (OutputJarArchive) createArchiveStatic(fileName);

      // entries() leaves out META-INF/MANIFEST.MF, so the manifest is copied first, on its own.
      Manifest manifest = archive.getManifest();
      if (manifest != null && !JarFile.MANIFEST_NAME.equals(entryName)) {
        ZipOutputStream os = (ZipOutputStream) outJar.addEntry(JarFile.MANIFEST_NAME);
        manifest.write(os);
        os.closeEntry();
      }

      Enumeration entryNames = archive.entries();
      while (entryNames.hasMoreElements()) {
        String entry = (String) entryNames.nextElement();

        if (!entry.equals(entryName)) {
          InputStream is = archive.getEntry(entry);
          ZipOutputStream os = (ZipOutputStream) outJar.addEntry(entry);

          ArchiveHelper.copyWithoutClose(is, os);
          is.close();
          os.closeEntry();
        }
      }

      copied = true;
      return outJar;
    }
    finally  {
      if (copied) {
        archive.delete();
      } else {
        if (outJar != null)
          outJar.close();
        new File(fileName).delete();
        archive.renameTo(fileName);
      }
    }
  }
}
