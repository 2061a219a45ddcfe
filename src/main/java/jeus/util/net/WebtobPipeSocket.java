/*
 * A PipeSocket that also stores an hthno and includes it in toString when it is zero or more.
 */
package jeus.util.net;

import java.io.IOException;

public class WebtobPipeSocket extends PipeSocket {
    private int hthno;

    public WebtobPipeSocket(String path, int port, int hthno)
            throws IOException {
        super(path, port);
        this.hthno = hthno;
    }

    public java.lang.String toString() {
        // For example, hthno 2 on port 80 with descriptor 7 gives "unix(hth-2:80:7)", while hthno
        // -1 gives "unix(80:7)".
        if (hthno >= 0)
            return "unix(" + "hth-" + hthno + ":" + getPort() + ":" +
                    getImpl().getFileDescriptor() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        else
            return "unix(" + getPort() + ":" + getImpl().getFileDescriptor() +
                    ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
