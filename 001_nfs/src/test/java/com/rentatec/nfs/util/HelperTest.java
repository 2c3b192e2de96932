/*
 * Checks Helper's byte readers: getLong takes four bytes and getInt two, low byte first, unsigned.
 */
package com.rentatec.nfs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HelperTest {

	@Test
	void byteReadersAreLittleEndianAndTakeHighBytesUnsigned() {
		byte[] bytes = { 0x01, 0x02, 0x03, 0x04, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x7F };
		assertEquals(0x04030201L, Helper.getLong(bytes, 0));
		assertEquals(0x7FFFFF80L, Helper.getLong(bytes, 4));
		// Offset 3 reads 04 80 FF FF as positive 0xFFFF8004, with no sign extension.
		assertEquals(0xFFFF8004L, Helper.getLong(bytes, 3));
		// Only two bytes remain from offset 6, and getLong returns 0 there.
		assertEquals(0L, Helper.getLong(bytes, 6));
		assertEquals(0x0201, Helper.getInt(bytes, 0));
		assertEquals(0xFF80, Helper.getInt(bytes, 4));
	}
}
