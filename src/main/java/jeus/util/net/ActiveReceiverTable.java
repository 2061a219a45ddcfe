/*
 * Keeps listeners in the inherited receivers map, keyed by the id string each listener reports,
 * and logs every add and remove with the dispatcher name. All three methods synchronize on the
 * table, so a register and an unregister for the same id never interleave.
 */
package jeus.util.net;

import jeus.util.message.JeusMessage_Network;

/**
 * Active 모드에서 등록된 리스너들을 관리하기 위한 테이블을 제공하는 클래스이다.
 */



public class ActiveReceiverTable extends ReceiverTable {

    //Constructor.
    public ActiveReceiverTable(String dispatcherName) {
        super(dispatcherName);
    }

    /**
     * Active 모드에서 등록 이벤트를 receiver 테이블에 등록한다.
     *
     * @param event 등록 될 이벤트.
     * @return 고유 ID
     */
    public synchronized Object register(VirtualListener event) {
        String id = event.getId();

        // A duplicate id replaces the earlier entry, and the non-null result from put selects
        // message _1020 instead of _1021.
        if (receivers.put(id, event) != null) {

            if(logger.isLoggable(JeusMessage_Network._1020_LEVEL))
                logger.log(JeusMessage_Network._1020_LEVEL, JeusMessage_Network._1020, new Object[] { dispatcherName, id });

        } else if (logger.isLoggable(JeusMessage_Network._1021_LEVEL)) {
            logger.log(JeusMessage_Network._1021_LEVEL, JeusMessage_Network._1021, new Object[] { dispatcherName, id });
        }

        // The returned value is the event's own id, not a generated one.
        return id;
    }

    /**
     * Active 모드에서 등록 이벤트를 receiver 테이블에서 제거한다.
     *
     * @param event 제거 될 이벤트.
     */
    public synchronized void unregister(VirtualListener event) {
        String key = event.getId();

        if (receivers.remove(key) != null) {
            if(logger.isLoggable(JeusMessage_Network._1023_LEVEL))
                logger.log(JeusMessage_Network._1023_LEVEL, JeusMessage_Network._1023, new Object[] { dispatcherName, key });
        } else if (logger.isLoggable(JeusMessage_Network._1024_LEVEL)) {
            logger.log(JeusMessage_Network._1024_LEVEL, JeusMessage_Network._1024, new Object[] { dispatcherName, key });
        }
    }

    /**
     * Removes each key unless it maps to a SocketEventSender bound to a different buffer, so a
     * closing connection cannot drop a sender that now uses another buffer. A key with no entry
     * gets null, passes the check and logs _1024.
     */
    public synchronized void unregister(Object[] keyArray, JNBBuffer buffer) {
        for (int i = 0; i < keyArray.length; i++) {
            String key = (String)keyArray[i];

            Object obj = receivers.get(key);

            boolean shouldUnregister = true;

            //Special case for sender
            if (obj instanceof SocketEventSender) {
                SocketEventSender sender = (SocketEventSender)obj;

                JNBBuffer registeredBuffer = sender.getRegisteredBuffer();
                //Close를 request한 Buffer가 현재 sender가 가지고 있는 buffer와 일치하는지 검사
                shouldUnregister = (buffer == registeredBuffer);
            }

            if (shouldUnregister) {
                if (receivers.remove(key) != null) {
                    if(logger.isLoggable(JeusMessage_Network._1023_LEVEL))
                        logger.log(JeusMessage_Network._1023_LEVEL, JeusMessage_Network._1023, new Object[] { dispatcherName, key });
                } else if (logger.isLoggable(JeusMessage_Network._1024_LEVEL)) {
                    logger.log(JeusMessage_Network._1024_LEVEL, JeusMessage_Network._1024, new Object[] { dispatcherName, key });
                }
            }
        }
    }
}
