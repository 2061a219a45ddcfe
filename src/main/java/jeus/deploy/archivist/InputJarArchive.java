/*
 * Reads a JAR either straight from a file on disk (through `jarFile`) or as an entry nested inside
 * a parent `InputJarArchive` (through `parentArchive` and `jarIS`). Most read methods check
 * `jarFile` first and fall back to the parent path. On that path they build a fresh
 * `JarInputStream` over the parent's entry for each call, because a scan uses up the stream.
 * `open` sets `archiveUri` and `jarFile`, while `getEmbeddedArchive` builds child archives that
 * carry only the parent link. Every write method throws `UnsupportedOperationException`.
 * `extractArchive` copies all file entries into a `FileArchive`, rejecting absolute or ".." names.
 */
package jeus.deploy.archivist;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import jeus.util.file.FileUtils;

public class InputJarArchive extends AbstractArchive {
  /**
   * Non-null only for a top-level archive whose file existed when opened; null after `close`,
   * `delete` or `renameTo`, and always null for embedded archives.
   */
  protected JarFile jarFile = null;
  /**
   * For embedded archives, the stream over the nested JAR's bytes; `entries`, `getEntry`,
   * `contains` and `getManifest` reopen it so each scan starts at the first entry.
   */
  protected JarInputStream jarIS = null;
  private String archiveUri;
  /**
   * Set only by `getEmbeddedArchive` on the child it creates.
   */
  private InputJarArchive parentArchive = null;
  /**
   * A "jar:" URL ending in "!/", set together with `jarFile` and cleared whenever `jarFile` is
   * closed.
   */
  private URL jarFileUrl = null;

  public InputJarArchive() {
  }

  public String getArchiveUri() {
    return archiveUri;
  }

  public OutputStream addEntry(String name) throws IOException {
    throw new UnsupportedOperationException("Cannot write to an JAR archive open for reading");
  }

  public void close() throws IOException {
    if( jarFile != null ) {
      jarFile.close();
      jarFile = null;
      jarFileUrl = null;
    }

    if( jarIS != null ) {
      jarIS.close();
      jarIS = null;
    }
  }

  public void closeEntry(OutputStream os) throws IOException {
    throw new UnsupportedOperationException("Cannot write to an JAR archive open for reading");
  }

  public void create(String path) throws IOException {
    throw new UnsupportedOperationException("Cannot write to an JAR archive open for reading");
  }

  /**
   * Collects the names of non-directory entries into a `Vector`. The embedded path returns null on
   * an `IOException`, while the file path returns an empty enumeration when the file is missing or
   * cannot be opened.
   */
  public Enumeration entries() {
    JarEntry ze;
    Vector entries = new Vector();

    if( parentArchive != null ) {
      try {
        jarIS = new JarInputStream(parentArchive.jarFile.getInputStream(parentArchive.jarFile.getJarEntry(archiveUri)));

        try {
          do {
            ze = jarIS.getNextJarEntry();
            if( ze != null && !FileUtils.isDirectory(ze)) {
              entries.add(ze.getName());
            }
          }
          while( ze != null );
        }
        finally {
          jarIS.close();
          jarIS = null;
        }
      }
      catch(IOException ioe) {
        return null;
      }
    }
    else {
      try {
        // Lazily opens `archiveUri` if no `JarFile` is held; a missing file leaves `jarFile` null.
        if( jarFile == null )
          getJarFile(archiveUri);
      }
      catch(IOException ioe) {
        return entries.elements();
      }

      if( jarFile == null ) return entries.elements();

      Enumeration zipEntries = jarFile.entries();
      while (zipEntries.hasMoreElements()) {
        ZipEntry e = (ZipEntry) zipEntries.nextElement();
        // the manifest is not listed as an entry
        if (!FileUtils.isDirectory(e) && !e.getName().equals("META-INF/MANIFEST.MF"))
        {
          entries.add(e.getName());
        }
      }
    }

    return entries.elements();
  }

  /*
   * Returns the entries of this archive; the given embedded archives are ignored
   */
  public Enumeration entries(Enumeration embeddedArchives) {
    return entries();
  }

  public InputStream getEntry(String entryName) throws IOException {
    ZipEntry ze;
    String alternativeEntryName;

    // On a system whose separator is '\\', "META-INF/a.xml" gives "META-INF\\a.xml"; a name with
    // no '/' is mapped the other way. Where the separator is '/', both replacements leave the name
    // unchanged.
    alternativeEntryName = entryName.replace('/', File.separatorChar);
    if (alternativeEntryName.equals(entryName))            //no '/' in filename
    {
      alternativeEntryName = entryName.replace(File.separatorChar, '/');
    }

    if( jarFile != null ) {
      ze = jarFile.getEntry(entryName);
      if (ze != null) {
        return new BufferedInputStream(jarFile.getInputStream(ze));
      }
      ze = jarFile.getEntry(alternativeEntryName);
      if (ze != null) {
        return new BufferedInputStream(jarFile.getInputStream(ze));
      }
    }
    else {
      if( parentArchive != null ) {
        if( parentArchive.jarFile != null) {
          // The previous scan stream is closed before a new one is opened from the start of the
          // nested entry.
          if( jarIS != null ) {
            jarIS.close();
          }

          JarEntry archiveJarEntry = archiveUri == null? null : parentArchive.jarFile.getJarEntry(archiveUri);
          if (archiveJarEntry == null) {
            return null;
          }

          jarIS = new JarInputStream(parentArchive.jarFile.getInputStream(archiveJarEntry));
          JarEntry je;

          // Stops when the stream is positioned at the matching entry, so the returned stream
          // yields only that entry's bytes; it stays in `jarIS`, so a later reopening call closes
          // it.
          do {
            je = jarIS.getNextJarEntry();
          }
          while (je != null && !je.getName().equals(entryName) && !je.getName().equals(alternativeEntryName));

          if( je != null ) 
            return new BufferedInputStream(jarIS);
        }
      }
    }

    return null;
  }

  public void open(String path) throws IOException {
    archiveUri = path;
    jarFile = getJarFile(path);
  }

  /**
   * A missing file leaves `jarFile` null, so `exists` reports false instead of an exception being
   * thrown.
   */
  public void open(File path) throws IOException {
    archiveUri = path.getAbsolutePath();

    if (path.exists()) {
      jarFile = new JarFile(path);
      jarFileUrl = new URL("jar:" + path.toURL() + "!/");
    }
    else {
      jarFile = null;
      jarFileUrl = null;
    }
  }

  public JarFile getJarFile() {
    return jarFile;
  }

  /**
   * Clears the current handle first, so a missing file yields null rather than a stale `JarFile`.
   */
  protected JarFile getJarFile(String path) throws IOException {
    jarFile = null;
    jarFileUrl = null;

    try {
      File file = new File(path);
      if (file.exists()) {
        jarFile = new JarFile(file);
        jarFileUrl = new URL("jar:" + file.toURL() + "!/");
      }
    }
    catch (IOException e) {
      throw e;
    }

    return jarFile;
  }

  public Manifest getManifest() throws IOException {
    if (jarFile != null) {

      // Tries the '/' form of the manifest name first, then the platform-separator form.
      JarEntry appclientxmlentry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
      if (appclientxmlentry == null)
        appclientxmlentry = jarFile.getJarEntry("META-INF" + File.separator + "MANIFEST.MF");

      if (appclientxmlentry == null)
        return null;

      InputStream isAppclientXml = jarFile.getInputStream(appclientxmlentry);
      try {
        return new Manifest(isAppclientXml);
      }
      finally {
        isAppclientXml.close();
      }
    }

    //Check if it is an embedded archive
    if (parentArchive != null) {
      if( jarIS != null ) jarIS.close();

      if (jarIS == null) {
        jarIS = new JarInputStream(parentArchive.jarFile.getInputStream(parentArchive.jarFile.getJarEntry(archiveUri)));
      }

      // `JarInputStream` reads the manifest when constructed, from the leading entries. The
      // `getEntry` fallback below reopens `jarIS` and searches the whole nested archive.
      Manifest m = jarIS.getManifest();

      if (m == null) {
        InputStream is = getEntry("META-INF/MANIFEST.MF");

        if (is == null) {
          is = getEntry("META-INF" + File.separator + "MANIFEST.MF");
        }

        if (is != null) {
          m = new Manifest();
          m.read(is);
          is.close();
        }
      }

      return m;
    }

    return null;
  }

  public boolean exists() {
    return jarFile != null;
  }

  /**
   * Closes the `JarFile` before deleting the file. Returns false without a `JarFile` (including
   * embedded archives) or if closing fails.
   */
  public boolean delete() {
    if(jarFile == null) {
      return false;
    }

    try {
      jarFile.close();
      jarFile = null;
      jarFileUrl = null;
    }
    catch(IOException ioe) {
      return false;
    }

    return new File(archiveUri).delete();
  }

  /**
   * `archiveUri` is left at the old path, so this object no longer points at the renamed file;
   * `JarArchiveFactory.appendJarArchive` reopens the new name instead.
   */
  public boolean renameTo(String name) {
    if(jarFile == null) {
      return false;
    }

    try {
      jarFile.close();
      jarFile = null;
      jarFileUrl = null;
    }
    catch(IOException ioe) {
      return false;
    }

    return new File(archiveUri).renameTo(new File(name));
  }

  /**
   * The child's `archiveUri` is the entry name inside this JAR, not a file path. Null is returned
   * when this archive holds no `JarFile` or the entry is missing.
   */
  public AbstractArchive getEmbeddedArchive(String name) throws IOException {
    if(jarFile != null) {
      AbstractArchive ja   = new InputJarArchive();
      JarEntry        je   = jarFile.getJarEntry(name);

      if(je != null) {
        JarInputStream  jis  = new JarInputStream(new BufferedInputStream(jarFile.getInputStream(je)));
        ((InputJarArchive) ja).archiveUri      = name;
        ((InputJarArchive) ja).jarIS           = jis;
        ((InputJarArchive) ja).parentArchive   = this;

        return ja;
      }
    }
    return null;
  }

  public void closeEntry(AbstractArchive os) throws IOException {
    throw new UnsupportedOperationException("Cannot write to an JAR archive open for reading");
  }

  public boolean supportsElementsOverwriting() {
    return false;
  }

  public boolean contains(String entryName) throws IOException {
    // Backslashes become '/'. Unlike `getEntry`, only this exact name is tried, with no
    // alternative spelling.
    entryName = entryName.replace('\\', '/');

    if (jarFile != null) {
      ZipEntry ze = jarFile.getEntry(entryName);

      if (ze != null) {
        return true;
      }
      else {
        return false;
      }
    }
    else if (parentArchive != null) {
      if (parentArchive.jarFile != null) {
        if (jarIS != null) jarIS.close();

        JarEntry archiveJarEntry   = (archiveUri == null) ? null : parentArchive.jarFile.getJarEntry(archiveUri);
        if (archiveJarEntry == null) {
          return false;
        }

        jarIS = new JarInputStream(parentArchive.jarFile.getInputStream(archiveJarEntry));
        JarEntry je;

        do {
          je = jarIS.getNextJarEntry();
        }
        while (je != null && !je.getName().equals(entryName));

        if (je != null) {
          // Closes only the current entry; `jarIS` stays open until the next reopen or `close`.
          jarIS.closeEntry();
          return true;
        }
        else
          return false;
      }
    }

    return false;
  }

  public URL getArchiveUrl() {
    return jarFileUrl;
  }

  /**
   * Needs `jarFile` open. The first invalid entry name aborts the loop with an `IOException`, and
   * entries already copied remain in the target.
   */
  public void extractArchive(FileArchive earHomeArchive, String embeddedName) throws IOException {
    OutputStream os;
    InputStream is;
    AbstractArchive targetArchive = earHomeArchive.getEmbeddedArchive(embeddedName);
    Enumeration zipEntries = jarFile.entries();
    while (zipEntries.hasMoreElements()) {
      ZipEntry entryName = (ZipEntry) zipEntries.nextElement();
      if (!FileUtils.isDirectory(entryName)) {
        if (!isRelativeEntryName(entryName.getName())) {
          throw new IOException("Invalid entry name " + entryName.getName() + " in " + jarFile.getName());
        }
        os = null;
        is = null;
        try {
          os = targetArchive.addEntry(entryName.getName());
          is = jarFile.getInputStream(entryName);
          if (is == null) {
            throw new UnsupportedOperationException("Cannot read " + entryName + " in " + jarFile.getName());
          }

          ArchiveHelper.copy(is, os);
        }
        finally {
          if (is != null) {
            is.close();
            is = null;
          }

          if (os != null) {
            os.close();
            os = null;
          }
        }
      }
    }
  }

  /**
   * "/etc/x" and "C:/x" are rejected, as is "a/../b" for its ".." segment; "a/b.class" and a
   * segment "..." are accepted.
   */
  private static boolean isRelativeEntryName(String name) {
    String normalized = name.replace('\\', '/');
    if (normalized.startsWith("/") || new File(name).isAbsolute()
        || (normalized.length() > 1 && normalized.charAt(1) == ':')) {
      return false;
    }
    String[] segments = normalized.split("/");
    for (int i = 0; i < segments.length; i++) {
      if (segments[i].equals("..")) {
        return false;
      }
    }
    return true;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof InputJarArchive) {
      // Identity is the `archiveUri` string alone.
      return archiveUri.equals(((InputJarArchive) obj).archiveUri);
    }

    return false;
  }

  /**
   * Inserts "___" and the count before the last extension: "app.jar" with count 3 gives
   * "app___3.jar".
   */
  public String getClassFtpUri(int count) {
    String extension = archiveUri.substring(archiveUri.lastIndexOf("."));
    return archiveUri.substring(0, archiveUri.lastIndexOf(".")) + "___" + count + extension;
  }

}
