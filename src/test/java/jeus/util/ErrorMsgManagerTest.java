/*
 * Checks how ErrorMsgManager turns message numbers into text, fills in arguments by position, and
 * decodes level, module and message number from the number itself. It also checks that
 * JeusException and JeusRuntimeException keep their message number and arguments.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import jeus.util.message.JeusMessage_Console;
import jeus.util.message.JeusMessage_Sample;

class ErrorMsgManagerTest {
    @Test
    void argumentsAreFilledInByPosition() {
        assertEquals("fail to get a command : [ls]", ErrorMsgManager.getErrorStringMessage(JeusMessage_Console.Console_1, "ls"));
        assertEquals("The engine container[ c1 ] does not exist.",
                ErrorMsgManager.getErrorStringMessage(JeusMessage_Console._13, new Object[] {"c1"}));
        // A null argument is printed as the text "null".
        assertEquals("fail to get a command : [null]",
                ErrorMsgManager.getErrorStringMessage(JeusMessage_Console.Console_1, new Object[] {null}));
        // Number 0 gives null from getErrorStringMessage, while an unknown number below gives an
        // empty raw string, so the two lookups differ on a miss.
        assertNull(ErrorMsgManager.getErrorStringMessage(0, "x"));
        assertEquals("", ErrorMsgManager.getRawString(JeusMessage_Console.Console_1 + 100000));
    }

    @Test
    void helperFieldsAreSkippedAndUnnumberedBracesStayText() {
        // Sample_1 must come out with its unnumbered braces left as text, and the module's fields
        // that are not messages must not count as messages.
        assertEquals("keep x as it is", ErrorMsgManager.getErrorStringMessage(JeusMessage_Sample.Sample_1));
    }

    @Test
    void levelAndModuleAreEncodedInTheNumber() {
        assertEquals(Level.SEVERE, ErrorMsgManager.getLevel(JeusMessage_Console.Console_1));
        assertEquals(Level.FINE, ErrorMsgManager.getLevel(JeusMessage_Console.Console_7));
        assertEquals(Level.INFO, ErrorMsgManager.getLevel(JeusMessage_Console._13));
        assertEquals(400, ErrorMsgManager.getLevelValue(JeusMessage_Console.Console_7));
        assertEquals("Console", ErrorMsgManager.getSourceModule(JeusMessage_Console.Console_7));
        // All four values are read back from the one constant, so a change to how the number is
        // built breaks these checks together.
        assertEquals(7, ErrorMsgManager.getMessageNumber(JeusMessage_Console.Console_7));
    }

    @Test
    void exceptionsCarryTheirMessageNumber() {
        JeusException checked = new JeusException(JeusMessage_Console.Console_1, "cmd");
        assertEquals(JeusMessage_Console.Console_1, checked.getMessageNumber());
        assertEquals("fail to get a command : [cmd]", checked.getMessage());
        assertEquals("cmd", checked.getParameter());
        // A message given as plain text carries -1 as its number.
        assertEquals(-1, new JeusException("plain").getMessageNumber());

        JeusRuntimeException unchecked = new JeusRuntimeException(JeusMessage_Console._13, new Object[] {"c2"});
        assertEquals(JeusMessage_Console._13, unchecked.getMessageNumber());
        assertArrayEquals(new Object[] {"c2"}, unchecked.getParameters());
        // Only containment is checked, so the runtime message may carry more text around the
        // argument.
        assertTrue(unchecked.getMessage().contains("c2"));
    }
}
