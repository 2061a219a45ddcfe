/*
 * Runs the two-process passive dispatcher case over TCP, with pipes switched off before any test
 * loads the network code.
 */
package jeus.util.net;

import org.junit.jupiter.api.BeforeAll;

class PassiveOverTcpTest extends PassiveProcessCase {
    @BeforeAll
    static void noPipes() {
        // read once, when JeusNetUtil loads
        System.setProperty("jeus.pipe.enable", "false");
    }

    boolean pipe() {
        return false;
    }
}
