/*
 * Listens on a UNIX domain socket at a file path through PipeSocketImpl and hands each accepted
 * connection back as a PipeSocket; construction fails on platforms where JeusNetUtil reports no
 * pipe support.
 */
package jeus.util.net;

import java.io.File;
import java.io.IOException;

public class PipeServerSocket {
    private PipeSocketImpl impl;
    private String path;
    private int backlog;

    /**
     * Relative paths are prefixed with JeusNetUtil.jeusPipePath. For absolute paths, missing parent
     * directories are created.
     */
    public PipeServerSocket(String jeusbasePath, int backlog) throws IOException {
        if (!JeusNetUtil.pipeSupported) {
            throw new IllegalStateException("UNIX domain socket not supported in this platform");
        }
        path = jeusbasePath;
        this.backlog = backlog;
        // A path not starting with the separator is joined to jeusPipePath by plain concatenation,
        // so "JPIPE_4321" becomes jeusPipePath followed directly by "JPIPE_4321".
        if (!path.startsWith(File.separator)) {
            path = JeusNetUtil.jeusPipePath + path;
        } else //path is absolute path
        {
            File f = new File(path).getParentFile();
            if (!f.exists()) {
                f.mkdirs();
            }
            path = jeusbasePath;
        }
        impl = new PipeSocketImpl(path);
        // Listening starts in the constructor, so accept can be called right away; the
        // one-argument constructor uses a backlog of 50.
        impl.listen(backlog);
    }

    public PipeServerSocket(String jeusbasePath) throws IOException {
        this(jeusbasePath, 50);
    }

    public String getPath() {
        return path;
    }

    public PipeSocket accept()
            throws IOException {
        return impl.accept();
    }

    public void close()
            throws IOException {
        impl.close();
    }

    public int getfd() {
        if (impl == null) {
            throw new IllegalStateException("PipeServerSocket impl is null");
        }
        return impl.getFileDescriptor();
    }

    public String toString() {
        return "PipeServerSocket(" + path + ")";
    }
}
