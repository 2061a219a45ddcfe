/*
 * Wraps the input stream of one entry of a JAR file so that its owner also owns the
 * `InputJarArchive` it was read from. The constructor opens the archive and the entry, and `close`
 * releases both. Each delegated call that can throw an `IOException` also closes the archive
 * before rethrowing.
 */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Since zip archive handler doesn't contain close interface,
 * should create a special wrapper for the entry stream which is
 * responsible for closing an archive
 */
public class JarEntryInputStream extends InputStream {
  private InputStream entryIs;

  private InputJarArchive archive;

  /**
   * If the entry is missing, the archive is closed at once and an `IOException` naming it is
   * thrown.
   */
  public JarEntryInputStream(File input, String jarName) throws IOException {
    archive = (InputJarArchive)JarArchiveFactory.openArchiveStatic(input);
    entryIs = archive.getEntry(jarName);

    if (entryIs == null) {
      archive.close();
      // `close` does not clear `archiveUri`, so the path is still available for the message.
      String uri = archive.getArchiveUri();
      archive = null;
      throw new IOException("there is no entry " + jarName + " in the archive " + uri );
    }
  }

  /**
   * The `finally` closes the archive even when closing the entry stream fails.
   */
  public void close() throws IOException {
    try {
      entryIs.close();
    } 
    finally {
      archive.close();
    }
  }

  public int read() throws IOException {
    try {
      return entryIs.read();
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  public int read(byte[] b) throws IOException {
    try {
      return entryIs.read(b);
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    try {
      return entryIs.read(b, off, len);
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  public long skip(long n) throws IOException {
    try {
      return entryIs.skip(n);
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  public int available() throws IOException {
    try {
      return entryIs.available();
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  /**
   * `mark` throws no `IOException`, so there is nothing to clean up here.
   */
  public synchronized void mark(int readlimit){
    entryIs.mark(readlimit);
  }

  public synchronized void reset() throws IOException {
    try {
      entryIs.reset();
    } catch(java.io.IOException ex) {
      archive.close();
      throw ex;
    }
  }

  public boolean markSupported() {
    return entryIs.markSupported();
  }

  /**
   * Identity, equality and text all come from the wrapped entry stream, not this wrapper.
   */
  public int hashCode() {
    return entryIs.hashCode();
  }

  public boolean equals(Object obj) {
    return entryIs.equals(obj);
  }

  public String toString() {
    return entryIs.toString();
  }
}
