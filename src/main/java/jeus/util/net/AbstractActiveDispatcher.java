/*
 * Base for the accept-and-read dispatchers. The constructor stores the listen settings, calls the
 * subclass's initSocket, marks the dispatcher running and starts a daemon thread on run. destroy
 * clears running and calls destroyInternal under the shared dispatcher lock. The static factory
 * picks the blocking or the selector-based subclass from a system property.
 */
package jeus.util.net;

import java.io.IOException;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.concurrent50.concurrent.Executor;

/**
 * ActiveDispatcher의 abstract class 이다.
 */



public abstract class AbstractActiveDispatcher
        extends SocketDispatcher
{
    /**
     * The default of 128 is always replaced by the constructor argument.
     */
    protected int backlog = 128;

    protected boolean enableSSL;

    protected int sslPort;

    /**
     * 디스패처의 상태를 나타내는 변수. 생성자에서 true로 설정된다.
     */
    protected volatile boolean running;

    /**
     * Pipe 지원 여부.
     */
    private boolean pipeSupported;

    /**
     * DispatcherRequestHandlerFactory 객체
     */
    DispatcherRequestHandlerFactory handlerFactory;

    AbstractActiveDispatcher(Executor executor, int listenport, int backlog,
                                     boolean enableSSL, int sslPort,
                                     SocketDispatcherListener listener)
            throws IOException {
        super(executor, listenport, listener);

        receiverTable = new ActiveReceiverTable(getDispatcherName());

        this.enableSSL = enableSSL;
        this.sslPort = sslPort;

        this.backlog = backlog;

        this.pipeSupported = JeusNetUtil.pipeSupported;
        this.handlerFactory = DispatcherRequestHandlerFactory.getInstance(this);

        // Runs before the subclass constructor body and its field initializers, so a subclass
        // field given an initializer would overwrite what initSocket stores. An IOException here
        // aborts construction before the thread starts.
        initSocket();

        // Set before start, so the loop in run sees true on its first check.
        running = true;

        thread = new Thread(this);
        thread.setName("ActiveDispatcher-"+listenport);
        // A daemon thread, so this thread alone does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 디스패처를 종료한다.
     */
    public void destroy() {
        synchronized (dispatcherGlobalSynch) {
            // Cleared first, so a run loop woken by destroyInternal sees false and stops.
            running = false;
            destroyInternal();
        }
    }

    /**
     * 디스패처에서 사용된 모든 객체를 종료한다.
     */
    protected abstract void destroyInternal();

    /**
     * Dispatcher 에서 사용하는 Socket을 초기화 한다.
     */
    protected abstract void initSocket()
            throws IOException;

    protected abstract Executor getExecutor();

    public abstract int getPort();

    public abstract String getHostAddress();

    abstract void removeListenerById(Object[] id, JNBBuffer buffer);

    public ReceiverTable getReceiverTable() {
        return receiverTable;
    }

    public boolean pipeSupported() {
        return pipeSupported;
    }

    public static SocketDispatcher createActiveDispatcher(Executor executor, int listenport, int backlog,
                                                          boolean enableSSL,int sslPort,SocketDispatcherListener listener)
            throws IOException {

        String blocking = JeusBootstrapPropertyValues.getSystemProperty("jeus.dispatcher.blocking", "false");

        // Only "true", in any case, selects the blocking variant. An unset property defaults to
        // "false", and every other value gives ActiveDispatcher.
        if (blocking.equalsIgnoreCase("true"))
            return new BlockingActiveDispatcher(executor, listenport, backlog, enableSSL,sslPort,listener);
        else
            return new ActiveDispatcher(executor, listenport, backlog, enableSSL,sslPort,listener);
    }
}
