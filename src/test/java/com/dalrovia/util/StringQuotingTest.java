/*
 * Round-trip tests for the quoting of command arguments. joinArgs quotes only the arguments that
 * need it, quote and unquote undo each other, unescape reads octal escapes, and malformed input is
 * refused with OperationException.
 */
package com.dalrovia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Command arguments: ArgumentJoiner quotes only where needed, StringQuoting reads back what it writes. */
public class StringQuotingTest {

    @Test
    public void argumentsAreQuotedOnlyWhenTheyMustBe() {
        // Spaces and the empty string force quotes, with quotes and backslashes escaped inside
        // them; a\b has neither, so it stays bare, backslash included.
        assertEquals("USER \"Away mode\" BOOLEAN \"\" \"say \\\"hi\\\"\" a\\b",
                ArgumentJoiner.joinArgs("USER", "Away mode", "BOOLEAN", "", "say \"hi\"", "a\\b"));
        assertEquals("\"tab\\there\" \"line\\nbreak\"", ArgumentJoiner.joinArgs("tab\there", "line\nbreak"));
    }

    @Test
    public void quotedTextReadsBackIncludingControlCharacters() throws Exception {
        String text = "it's \"quoted\"\\ \t\r\n\b\f\u001b end";
        String quoted = StringQuoting.quote(text);
        assertEquals("\"it\\'s \\\"quoted\\\"\\\\ \\t\\r\\n\\b\\f\\033 end\"", quoted);
        assertEquals(text, StringQuoting.unquote(quoted));
        assertEquals("\n" + "x", StringQuoting.unescape("\\12x"));
        // At most three octal digits are read: \377 is 255 (ÿ), and the final 7 stays literal.
        assertEquals("\u00ff" + "7", StringQuoting.unescape("\\3777"));
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x01}, StringQuoting.parseByteArray("$0aFF 01$"));
    }

    @Test
    public void malformedQuotingIsRefused() {
        // In order: no quotes at all, no closing quote, a closing quote escaped away, and an
        // unknown escape.
        String[] bad = {"no quotes", "\"open", "\"ends in backslash\\\"", "\"bad \\q escape\""};
        for (String text : bad) {
            try {
                StringQuoting.unquote(text);
                fail("accepted " + text);
            } catch (OperationException expected) {
            }
        }
        try {
            StringQuoting.parseByteArray("$0g$");
            fail("accepted a non-hex byte");
        } catch (OperationException expected) {
        }
    }
}
