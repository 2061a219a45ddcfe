/*
 * Checks how the utility splits underscore-joined system names, strips a prefix and reads a whole
 * stream, and that a malformed name raises IllegalJeusSystemNameException with a readable message.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class StringUtilTest {
    @Test
    void systemNamesSplitAtTheirUnderscores() throws Exception {
        // "my_node_c1" keeps its inner underscore in the node part "my_node", so the split for a
        // container name is at the last underscore, not the first.
        assertEquals("my_node", StringUtil.getNodeNameFromContainerName("my_node_c1"));
        assertEquals("c1", StringUtil.getEngineContainerNameFromContainerName("my_node_c1"));
        assertEquals("n1", StringUtil.getNodeNameFromEngineName("n1_c1_e1"));
        // A "_default" suffix is dropped ("n1_default" gives "n1"); any other name, such as
        // "n1_c1", comes back unchanged.
        assertEquals("n1", StringUtil.getJMXManagerValue("n1_default"));
        assertEquals("n1_c1", StringUtil.getJMXManagerValue("n1_c1"));
    }

    @Test
    void prefixesAndStreamsComeOutWhole() throws Exception {
        assertEquals("/opt/app.jar", StringUtil.removePrefix("file:/opt/app.jar", "file:"));
        byte[] text = "caf\u00e9 \u00fcber".getBytes();
        // one byte a read, so each two-byte character is split between reads
        InputStream bytewise = new ByteArrayInputStream(text) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // Equality holds only if bytes split across reads are joined before they are decoded, in
        // the same default charset getBytes used.
        assertEquals(new String(text), StringUtil.getStringFromInputStream(bytewise));
    }

    @Test
    void malformedNamesThrow() {
        assertThrows(IllegalJeusSystemNameException.class, () -> StringUtil.getNodeNameFromContainerName("plain"));
        IllegalJeusSystemNameException e = assertThrows(IllegalJeusSystemNameException.class,
                () -> StringUtil.getNodeNameFromEngineName("n1_e1"));
        // An engine name needs three parts, so the two-part "n1_e1" fails, and the message names
        // the input.
        assertEquals("n1_e1 is not engine name", e.getMessage());
    }
}
