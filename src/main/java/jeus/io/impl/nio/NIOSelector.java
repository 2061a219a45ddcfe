/*
 * Runs one thread that owns a java.nio Selector and dispatches readiness events to non-blocking
 * StreamHandlers. Other threads ask for register, update or cancel by setting the handler's action
 * state, putting its channel into channelStreamHandlerMap under that map's lock, and waking the
 * selector. On each pass the selector thread applies these requests in preSelect, dispatches
 * handlers whose interest ops changed, selects, and hands ready keys to runWaked. Blocking
 * handlers skip the selector and run their own thread. Repeated select failures rebuild the
 * selector, and repeated unexplained early wakeups cause a sleep. destroySelector cancels all keys
 * and hands their handlers to the superclass.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;

import jeus.io.Selector;
import jeus.io.handler.BlockingStreamHandler;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandlerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;

/**
 * Selector implementation based on a java.nio selector.
 */
public class NIOSelector extends Selector implements Runnable {
  /** The selector. */
  private java.nio.channels.Selector selset;

  /** Whether this selector has been destroyed. */
  private volatile boolean destroyed;

  /** The SocketChannel/StreamHandler Pairs */
  private final Map channelStreamHandlerMap = new HashMap();

  /** The selector thread. */
  private Thread selectorThread;

  /**
   * Created per instance in runSelectorOnThread and returned by getThreadGroup.
   */
  private ThreadGroup selectorThreadGroup;

  /** The logger. */
  private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

  /**
   * Instantiates a new nIO selector.
   * 
   * @param threadName
   *          the thread name
   */
  public NIOSelector(String threadName, boolean isDaemon) {
    try {
      // The selector is opened before the thread starts because run uses selset at once.
      selset = java.nio.channels.Selector.open();

      runSelectorOnThread(isDaemon, threadName);

    } catch (IOException e) {
      // Wrapping the IOException as unchecked means neither this constructor nor open declares a
      // checked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Open.
   * 
   * @param threadName
   *          the thread name
   * @return the selector
   */
  public static Selector open(String threadName, boolean isDaemon) {
    return new NIOSelector(threadName, isDaemon);
  }

  /**
   * Creates the selector thread, sets its daemon flag and priority and starts it.
   * 
   * @param daemon
   *          whether the selector thread is a daemon thread
   * @param threadName
   *          the thread name
   */
  protected void runSelectorOnThread(boolean daemon, String threadName) {
    selectorThreadGroup = new ThreadGroup("SelectorThreadGroup");
    selectorThread = new Thread(selectorThreadGroup, this, threadName);
    selectorThread.setDaemon(daemon);
    selectorThread.setPriority(Thread.MAX_PRIORITY);
    selectorThread.start();
  }

  public void addSelectItem(StreamHandler attacher) throws IOException {
    // A handler that is already registered is ignored, so a repeated add queues nothing.
    if (attacher.isRegistered())
      return;

    attacher.setSelector(interceptor);

    if (attacher instanceof BlockingStreamHandler)
      ((BlockingStreamHandler) attacher).runThread();
    else {
      // Only a socket created through a SocketChannel has a channel here.
      SocketChannel nioChannel = attacher.getSocket().getChannel();

      // Non-blocking mode must be set before preSelect registers the channel, since registering a
      // blocking channel with a selector throws IllegalBlockingModeException.
      nioChannel.configureBlocking(false);

      // RegisterAction SocketChannel/StreamHandler Pair into set channelStreamHandlerMap
      synchronized (channelStreamHandlerMap) {
        // The action state is set inside the map lock, so preSelect, which runs under the same
        // lock, always sees the state and the map entry together.
        attacher.setRegisterAction();
        channelStreamHandlerMap.put(nioChannel, attacher);
      }

      if (Thread.currentThread() != selectorThread) {
        // The wakeup makes a select in progress return so the pending action is applied at the
        // next preSelect; the selector thread itself reaches preSelect anyway.
        selset.wakeup();
      }
    }
  }

  public void updateSelectItem(StreamHandler attacher) throws IOException {
    synchronized (attacher) {
      // A pending cancel wins, and the update request is dropped with only a log entry.
      if (attacher.isCancelActionState()) {
        if (logger.isLoggable(JeusMessage_Network._1032_LEVEL))
          logger.log(JeusMessage_Network._1032_LEVEL, JeusMessage_Network._1032);
        return;
      }

      SocketChannel nioChannel = attacher.getSocket().getChannel();

      // Update SocketChannel/StreamHandler Pair
      synchronized (channelStreamHandlerMap) {
        attacher.setUpdateAction();

        // An entry is added only when none is pending for this channel; an existing entry is left
        // alone, and preSelect acts on the handler's action state when it drains the map.
        if (channelStreamHandlerMap.get(nioChannel) == null) {
          channelStreamHandlerMap.put(nioChannel, attacher);
          if (logger.isLoggable(JeusMessage_Network._212_LEVEL))
            logger.log(JeusMessage_Network._212_LEVEL, JeusMessage_Network._212, this);
        }
      }
    }
    if (Thread.currentThread() != selectorThread) {
      selset.wakeup();
    }
  }

  public void removeSelectItem(StreamHandler attacher) {
    synchronized (attacher) {
      if (!attacher.isRegistered()) {
        return;
      }

      SocketChannel nioChannel = attacher.getSocket().getChannel();

      // Cancel SocketChannel/StreamHandler Pair using by handling KeyCancelAction
      synchronized (channelStreamHandlerMap) {
        // If a register is still pending, removing the entry means the channel is never
        // registered; if an update is pending, switching to cancel makes preSelect cancel the key
        // instead.
        if (channelStreamHandlerMap.get(nioChannel) != null) {
          if (attacher.isRegisterActionState())
            channelStreamHandlerMap.remove(nioChannel);
          if (attacher.isUpdateActionState())
            attacher.setCancelAction();
        } else {
          // With no entry pending, a cancel request is queued for preSelect to apply.
          attacher.setCancelAction();
          channelStreamHandlerMap.put(nioChannel, attacher);
        }
      }
    }

    if (Thread.currentThread() != selectorThread) {
      selset.wakeup();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // failCount counts consecutive select failures and triggers replaceSelector at
    // SELECT_FAIL_LIMIT; wakeCount counts consecutive early, empty returns with no pending
    // actions.
    int failCount = 0;
    long wakeCount = 0;

    while (!destroyed) {
      try {
        if (failCount >= JeusNetProperties.SELECT_FAIL_LIMIT) {
          replaceSelector();
        }

        int preSelectActionCount;
        List updatedAttachers;

        // Accomplish each Concrete action(Register, Update, and Cancel)
        synchronized (channelStreamHandlerMap) {
          // Taken before preSelect drains the map, so it is the number of actions handled in this
          // pass.
          preSelectActionCount = channelStreamHandlerMap.size();
          updatedAttachers = preSelect();
        }
        // preSelect returns null only after seeing destroyed, which ends the loop.
        if (updatedAttachers != null) {
          // dispatch the handlers whose interest ops were updated
          for (int i = 0; i < updatedAttachers.size(); i++) {
            NIOStreamHandlerImpl impl = (NIOStreamHandlerImpl) updatedAttachers.get(i);

            // Updated handlers are run at once with their interest events rather than waiting for
            // the selector to report them ready.
            runWaked(impl, impl.getInterestEvents());
          }

          Set selectedKeys;

          try {
            long startTime = System.currentTimeMillis();

            int selected = selset.select(JeusNetProperties.SELECT_TIMEOUT);

            long elapsedTime = System.currentTimeMillis() - startTime;

            selectedKeys = selset.selectedKeys();

            // An empty result counts as an early wakeup only when it comes more than 10 ms before
            // the timeout; with a SELECT_TIMEOUT of 1000, a return after 500 ms counts and one
            // after 995 ms does not.
            if (selected == 0 && selectedKeys.size() == 0
                && elapsedTime < (JeusNetProperties.SELECT_TIMEOUT - 10)) {
              int actionCount;

              synchronized (channelStreamHandlerMap) {
                actionCount = channelStreamHandlerMap.size();
              }

              // If no action was handled before select and none is pending now, nothing explains
              // the wakeup, so it counts toward the limit; otherwise a wakeup() from add, update
              // or remove explains it and the count resets.
              if (actionCount == 0 && preSelectActionCount == 0) {
                wakeCount++;

                if (wakeCount == Long.MAX_VALUE) {
                  // Resetting to the limit, rather than letting the count overflow, keeps it at or
                  // above SELECT_WAKE_LIMIT, so the sleeping goes on.
                  wakeCount = JeusNetProperties.SELECT_WAKE_LIMIT;
                }

                if (wakeCount >= JeusNetProperties.SELECT_WAKE_LIMIT) {
                  handleWakeLimit(wakeCount);
                }

                continue;
              }

              wakeCount = 0;

              continue;
            }

            wakeCount = 0;
          } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Network._215_LEVEL))
              logger.log(JeusMessage_Network._215_LEVEL, JeusMessage_Network._215, selectorThread.getName(), ioe);

            // Failures are counted so that enough of them in a row rebuild the selector at the top
            // of the loop.
            failCount++;

            continue;
          } catch (NullPointerException ioe) {
            if (logger.isLoggable(JeusMessage_Network._208_LEVEL))
              logger.log(JeusMessage_Network._208_LEVEL, JeusMessage_Network._208, selectorThread.getName(), ioe);

            failCount++;

            continue;
          } catch (java.nio.channels.CancelledKeyException ex) {
            if (logger.isLoggable(JeusMessage_Network._209_LEVEL))
              logger.log(JeusMessage_Network._209_LEVEL, JeusMessage_Network._209, selectorThread.getName(), ex);

            failCount++;

            continue;
          }

          // A successful select resets the failure count, so only consecutive failures lead to a
          // rebuild.
          failCount = 0;

          if (!destroyed)
            wakedStreamHandler(selectedKeys);
          else
            break;

        } else {
          break;
        }
      } catch (Throwable t) {
        // Any other Throwable, including one from replaceSelector, is logged without changing
        // failCount, so a failed rebuild is tried again on the next pass.
        if (logger.isLoggable(JeusMessage_Network._210_LEVEL))
          logger.log(JeusMessage_Network._210_LEVEL, JeusMessage_Network._210, selectorThread.getName(), t);
      }
    }

    try {
      if (logger.isLoggable(JeusMessage_Network._214_LEVEL))
        logger.log(JeusMessage_Network._214_LEVEL, JeusMessage_Network._214, selectorThread.getName());

      // The selector is closed only by its own thread, after the loop ends.
      selset.close();
    } catch (IOException e) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, e.getMessage(), e);
      }
    }
  }

  /**
   * Preselect.
   * 
   * @return the list
   */
  private List preSelect() {
    // Must be called with the channelStreamHandlerMap lock held; it drains the map and returns the
    // handlers whose interest ops were changed.
    List list = new ArrayList();

    if (channelStreamHandlerMap.size() > 0) {
      Set entrySet = channelStreamHandlerMap.entrySet();
      Iterator iterator = entrySet.iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        SelectableChannel nioChannel = (SelectableChannel) entry.getKey();
        NIOStreamHandlerImpl attacher = (NIOStreamHandlerImpl) entry.getValue();

        // Each selectionkey key shall be handled
        try {
          // Returning null here leaves the unvisited entries in the map and signals run to stop.
          if (destroyed) {
            if (logger.isLoggable(JeusMessage_Network._200_LEVEL))
              logger.log(JeusMessage_Network._200_LEVEL, JeusMessage_Network._200, this);

            return null;
          }

          // For registered socketchannel, register attacher(streamhandler) with writable or nonwritable,
          if (attacher.isRegisterActionState()) {
            // Interest events are masked with eventFilter, and the handler is attached to the key
            // so wakedStreamHandler can get it back through attachment().
            SelectionKey key = nioChannel.register(selset, (short) (attacher.getInterestEvents() & eventFilter), attacher);

            attacher.setSelectItem(key);
          }

          if (attacher.isUpdateActionState()) {
            // update selectableChannel
            SelectionKey key = attacher.getSelectItem();

            if (key != null && key.isValid()) {
              if (logger.isLoggable(JeusMessage_Network._201_LEVEL))
                logger.log(JeusMessage_Network._201_LEVEL, JeusMessage_Network._201,
                    new Object[] { attacher.isWritable(attacher.getInterestEvents() & eventFilter) ? "write"
                        : "non write", attacher });

              key.interestOps((attacher.getInterestEvents() & eventFilter));

              // A handler whose key is missing or invalid is only logged and is not dispatched.
              list.add(attacher);
            } else {
              if (logger.isLoggable(JeusMessage_Network._202_LEVEL))
                logger.log(JeusMessage_Network._202_LEVEL, JeusMessage_Network._202,
                    new Object[] { attacher.isWritable(attacher.getInterestEvents() & eventFilter) ? "write"
                        : "non write", attacher });
            }
          }

          if (attacher.isCancelActionState()) {
            // update selectableChannel cancel
            SelectionKey key = attacher.getSelectItem();

            if (key != null) {
              key.cancel();
              // key.cancel only marks the key; the selector drops it during its next select.
              attacher.keyCancelCalled();
              attacher.setSelectItem(null);
            }
          }
        } catch (java.nio.channels.CancelledKeyException ex) {
          if (logger.isLoggable(JeusMessage_Network._203_LEVEL))
            logger.log(JeusMessage_Network._203_LEVEL, JeusMessage_Network._203, selectorThread.getName(), ex);
        } catch (ClosedChannelException ex) {
          if (logger.isLoggable(JeusMessage_Network._204_LEVEL))
            logger.log(JeusMessage_Network._204_LEVEL, JeusMessage_Network._204, selectorThread.getName(), ex);

          // A closed channel cannot be registered, so the handler is closed with that exception.
          attacher.close(ex);
        } finally {
          // Remove attacher that was actually taken care from checklist

          iterator.remove();
        }
      }
    } else if (logger.isLoggable(JeusMessage_Network._205_LEVEL))
      logger.log(JeusMessage_Network._205_LEVEL, JeusMessage_Network._205, selectorThread.getName());

    return list;
  }

  /**
   * Wakedstreamhandler.
   * 
   * @param selectedKeys
   *          the selected keys
   */
  private void wakedStreamHandler(Set selectedKeys) {
    // Each key is removed from the selected set once handled, because the selector never clears
    // that set itself and would report the key again.
    Iterator keyIterator = selectedKeys.iterator();
    while (keyIterator.hasNext()) {
      SelectionKey selectionKey = (SelectionKey) keyIterator.next();
      NIOStreamHandlerImpl attacher = (NIOStreamHandlerImpl) selectionKey.attachment();
      int readyOps;

      try {
        readyOps = selectionKey.readyOps();
      } catch (CancelledKeyException ex) {
        if (logger.isLoggable(JeusMessage_Network._209_LEVEL))
          logger.log(JeusMessage_Network._209_LEVEL, JeusMessage_Network._209, ex);

        // A key cancelled after selection leads to a cancel request for its handler.
        removeSelectItem(attacher);

        keyIterator.remove();
        continue;
      }

      try {
        runWaked(attacher, readyOps);
      } finally {
        keyIterator.remove();
      }
    }
  }

  /**
   * Handlewakelimit.
   * 
   * @param wakeCount
   *          the wake count
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private void handleWakeLimit(long wakeCount) throws IOException {
    // Only every SELECT_WAKE_LIMIT-th wakeup is logged, so with a limit of 100 a log entry appears
    // at counts 100, 200 and so on, while the sleep happens on every call from the limit on.
    if (((wakeCount % JeusNetProperties.SELECT_WAKE_LIMIT) == 0) && logger.isLoggable(JeusMessage_Network._213_LEVEL)) {
      logger.log(JeusMessage_Network._213_LEVEL, JeusMessage_Network._213);
    }

    try {
      Thread.sleep(JeusNetProperties.SELECT_WAKE_SLEEP);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Replaceselector.
   * 
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private void replaceSelector() throws IOException {
    if (logger.isLoggable(JeusMessage_Network._206_LEVEL))
      logger.log(JeusMessage_Network._206_LEVEL, JeusMessage_Network._206,
          new Object[] { Long.toString(JeusNetProperties.SELECT_FAIL_LIMIT), Thread.currentThread().getName() });

    // NIO Selector cannot maintain illegalState. So if this method is called,
    // trying of returning the selector normal state

    java.nio.channels.Selector newSelset = java.nio.channels.Selector.open();

    Set keys = selset.keys();

    // Invalid(or canceled or exceptional) keys should be removed
    SelectionKey[] selectionKeys = (SelectionKey[]) (SelectionKey[]) keys.toArray(new SelectionKey[0]);

    // Only valid keys are carried over: each is cancelled on the old selector and registered on
    // the new one with the handler's current interest events, while invalid keys are dropped.
    for (int i = 0; i < selectionKeys.length; i++) {
      SelectionKey oldSelectionKey = selectionKeys[i];
      NIOStreamHandlerImpl attacher = (NIOStreamHandlerImpl) oldSelectionKey.attachment();
      SelectableChannel nioChannel = oldSelectionKey.channel();

      if (oldSelectionKey.isValid()) {
        oldSelectionKey.cancel();

        SelectionKey newSelectionKey = nioChannel.register(newSelset,
            (short) (attacher.getInterestEvents() & eventFilter), attacher);

        // The handler must hold the new key, since later updates and cancels go through
        // getSelectItem.
        attacher.setSelectItem(newSelectionKey);
      }
    }

    java.nio.channels.Selector old = selset;
    selset = newSelset;

    try {
      // Close errors are ignored because the new selector is already in use.
      old.close();
    } catch (Exception ex) {
    }

    if (logger.isLoggable(JeusMessage_Network._207_LEVEL))
      logger.log(JeusMessage_Network._207_LEVEL, JeusMessage_Network._207, Thread.currentThread().getName());
  }

  /**
   * Runwaked.
   * 
   * @param attacher
   *          the attacher
   * @param readyOps
   *          the ready ops
   */
  protected void runWaked(NIOStreamHandlerImpl attacher, int readyOps) {
    try {
      if (!attacher.isClosed()) {
        // A handler with a pending cancel is not dispatched.
        if (!attacher.isCancelActionState())
          attacher.waked(readyOps);
      } else {
        try {
          // A closed handler that is still selected is closed again with an explanatory exception,
          // and the finally block queues its removal even if close throws.
          attacher.close(new IllegalStateException("Stream Handler selected from selector is already closed"));
        } finally {
          removeSelectItem(attacher);
        }
      }
    } catch (IOException ex) {
      if (logger.isLoggable(JeusMessage_Network._211_LEVEL))
        logger.log(JeusMessage_Network._211_LEVEL, JeusMessage_Network._211,
            new Object[] { attacher, selectorThread.getName() });

      try {
        attacher.close(ex);
      } finally {
        removeSelectItem(attacher);
      }
    }
  }

  /**
   * Destroy selector.
   */
  public void destroySelector() {
    // Setting destroyed first makes run and preSelect stop at their next check.
    destroyed = true;

    while (true) {
      SelectionKey[] selectionKeys;

      try {
        Set keys = selset.keys();

        selectionKeys = (SelectionKey[]) keys.toArray(new SelectionKey[0]);
      } catch (NoSuchElementException ex) {
        // A NoSuchElementException while copying the key set retries the snapshot.
        continue;
      }

      StreamHandler[] attachers = new StreamHandler[selectionKeys.length];

      for (int i = 0; i < selectionKeys.length; i++) {
        SelectionKey selectionKey = selectionKeys[i];

        attachers[i] = (StreamHandler) selectionKey.attachment();
        selectionKey.cancel();
      }

      // The wakeup lets a blocked select return so run sees destroyed and closes the selector.
      selset.wakeup();
      super.destroySelector(attachers);

      break;
    }
  }

  public int getReadOp() {
    // OP_READ and OP_WRITE are the values handlers use to build their interest events.
    return SelectionKey.OP_READ;
  }

  public int getWriteOp() {
    return SelectionKey.OP_WRITE;
  }

  public ThreadGroup getThreadGroup() {
    return selectorThreadGroup;
  }
}
