package jeus.util.net;

import java.io.IOException;
import java.util.HashMap;

import jeus.util.concurrent.SynchronizedInt;
import jeus.util.message.JeusMessage_Network;

/**
 * Keeps two maps under the same lock: id to integer key in keyTable, and key to listener in the
 * inherited receivers map.
 */
public class PassiveReceiverTable extends ReceiverTable {

  public PassiveReceiverTable(String name) {
    super(name);
  }

  private SynchronizedInt synchronizedPort = new SynchronizedInt(0);
  private HashMap keyTable = new HashMap();

  /**
   * register the listener under a newly allocated integer key and return that key.
   */
  public synchronized Object register(VirtualListener event)
      throws IOException {
    String id = event.getId();
    Object key;
    // A duplicate id is rejected before the counter moves, so no key is used up; otherwise each
    // new registration takes the next value from a counter that starts at 0.
    if (keyTable.containsKey(id)) {
      throw new IOException("Already used id : " + id);
    }
    key = new Integer((synchronizedPort.increment()));
    keyTable.put(id, key);
    receivers.put(key, event);
    if (logger.isLoggable(JeusMessage_Network._1021_LEVEL)) {
      logger.log(JeusMessage_Network._1021_LEVEL, JeusMessage_Network._1021, new Object[] {dispatcherName, id});
    }
    return key;
  }

  public synchronized void unregister(VirtualListener event) {
    String id = event.getId();
    Object key = keyTable.remove(id);
    // Removing the id drops its key even when receivers holds no entry for it; either miss is
    // logged with message 1024 instead of 1023.
    if (key != null && receivers.remove(key) != null) {
      if (logger.isLoggable(JeusMessage_Network._1023_LEVEL)) {
        logger.log(JeusMessage_Network._1023_LEVEL, JeusMessage_Network._1023, new Object[] {dispatcherName, id});
      }
    } else
    {
      if (logger.isLoggable(JeusMessage_Network._1024_LEVEL)) {
        logger.log(JeusMessage_Network._1024_LEVEL, JeusMessage_Network._1024, new Object[] {dispatcherName, id});
      }
    }
  }

  public void unregister(Object[] keys, JNBBuffer jnbbuffer)
  {
  }
}
