/*
 * Checks Helper on fixed input: little- and big-endian readers, the three-column hex dump, line
 * and offset lookups in text, and parsing of a "#" mark at the end of a name.
 */
package com.rentatec.nfs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HelperTest {

    @Test
    void readersDumpLinesAndMarks() {
        byte[] bytes = { 0x01, 0x02, 0x03, 0x04, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x7F, 'A', 0x00,
                0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47 };
        assertEquals(0x04030201L, Helper.getLong(bytes, 0));
        assertEquals(0x7FFFFF80L, Helper.getLong(bytes, 4));
        // Only two bytes remain from offset 15, and getLong returns 0.
        assertEquals(0L, Helper.getLong(bytes, 15));
        assertEquals(0xFF80, Helper.getInt(bytes, 4));
        // The same bytes 80 FF give 0xFF80 low byte first and 0x80FF high byte first.
        assertEquals(0x80FF, Helper.getInt_BE(bytes, 4));

        StringBuilder address = new StringBuilder();
        StringBuilder hex = new StringBuilder();
        StringBuilder asc = new StringBuilder();
        // 17 bytes at 16 per row make two rows, at 0x0000 and 0x0010. The second row holds one
        // byte, 47, followed by 15 three-space gaps that pad it to full width.
        Helper.writeBytes(address, hex, asc, bytes, 0, 17);
        assertEquals("0x0000\n0x0010\n", address.toString());
        assertEquals("01 02 03 04 80 FF FF 7F 41 00 41 42 43 44 45 46\n47" + repeat("   ", 15) + "\n",
                hex.toString());
        // Bytes 01 to 04, 80, FF and 00 show as '.', while 7F is kept as is.
        assertEquals(".......\u007FA.ABCDEF\nG\n", asc.toString());

        String text = "ab\ncd\nef";
        assertEquals(1, Helper.getLineNumber(text, 4));
        assertEquals(2, Helper.getLineNumber(text, 99));
        assertEquals(0, Helper.getTextOffset(text, 0));
        assertEquals(3, Helper.getTextOffset(text, 1));
        assertEquals(-1, Helper.getTextOffset(text, 3));

        // The number after '#' is parsed. "#" with nothing after gives 0x8000, no '#' gives 0, and
        // a non-number throws.
        assertEquals(12, Helper.getMark("x#12"));
        assertEquals(0x8000, Helper.getMark("x#"));
        assertEquals(0, Helper.getMark("x"));
        assertThrows(NumberFormatException.class, () -> Helper.getMark("x#y"));
        assertEquals("x", Helper.removeMark("x#12"));
        assertEquals("x", Helper.removeMark("x"));
    }

    private static String repeat(String s, int times) {
        StringBuilder bld = new StringBuilder();
        for (int i = 0; i < times; i++) {
            bld.append(s);
        }
        return bld.toString();
    }
}
