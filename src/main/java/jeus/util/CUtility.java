package jeus.util;

public class CUtility {
    /** The operating-system process id of this JVM. */
    public static final int thisProcessPID = (int) ProcessHandle.current().pid();
}
