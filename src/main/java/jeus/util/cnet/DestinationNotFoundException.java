package jeus.util.cnet;

import java.io.IOException;

/**
 * No virtual listener with the requested id is registered with the dispatcher.
 */
public class DestinationNotFoundException extends IOException {
    public DestinationNotFoundException(String message) {
        super(message);
    }
}
