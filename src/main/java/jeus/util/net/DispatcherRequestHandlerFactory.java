/*
 * Builds a fresh set of four request handlers for one active dispatcher each time getInstance is
 * called, with nothing cached between calls. All four get the dispatcher's name, the last three
 * share its receiver table, and the connection handler also gets its executor. getHandler then
 * maps a packet opcode onto the array slot of its handler.
 */
package jeus.util.net;

/**
 * The request handlers of one active dispatcher, by opcode.
 */
class DispatcherRequestHandlerFactory {
    private final DispatcherRequestHandler[] handlers = new DispatcherRequestHandler[4];

    private DispatcherRequestHandlerFactory(AbstractActiveDispatcher dispatcher) {
        String name = dispatcher.getDispatcherName();
        ReceiverTable table = dispatcher.getReceiverTable();
        handlers[0] = new SockTransRegRequestHandler(dispatcher.pipeSupported(), name);
        handlers[1] = new RegRequestHandler(table, name);
        handlers[2] = new UnregRequestHandler(table, name);
        handlers[3] = new ConRequestHandler(dispatcher.getExecutor(), table, name);
    }

    static DispatcherRequestHandlerFactory getInstance(AbstractActiveDispatcher dispatcher) {
        return new DispatcherRequestHandlerFactory(dispatcher);
    }

    /**
     * 97 transceiver registration, 98 register, 99 unregister, 100 connection; anything else null.
     */
    DispatcherRequestHandler getHandler(int opcode) {
        // Subtracting 97 turns opcode 99 into slot 2, the unregister handler; 96 or 101 gives
        // null, so the caller must check before calling handleRequest.
        return opcode >= 97 && opcode <= 100 ? handlers[opcode - 97] : null;
    }
}
