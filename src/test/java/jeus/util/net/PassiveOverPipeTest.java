/*
 * Runs the two-process passive dispatcher case over the pipe transport.
 */
package jeus.util.net;

class PassiveOverPipeTest extends PassiveProcessCase {
    boolean pipe() {
        return true;
    }
}
