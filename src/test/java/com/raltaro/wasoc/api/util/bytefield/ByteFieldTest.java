/*
 * Checks the byte-field toolkit by defining a telegram layout as fields that take consecutive
 * bytes in declaration order, with a nested block whose fields follow under a name prefix. One
 * test writes a value to every field, compares the whole byte image in hex, reads each value back
 * and rebuilds a telegram from a copy of the bytes. The other test feeds each field a value just
 * outside its range and expects it to be refused without changing the field.
 */
package com.raltaro.wasoc.api.util.bytefield;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * The byte-field toolkit: a telegram with a field of every type and a block.
 */
class ByteFieldTest {

	/** A caller's block, appended to a telegram. */
	static class Block extends AbstractByteArrayFieldTelegramBlock {
		private static final long serialVersionUID = 1L;
		/**
		 * The block's fields come from subFieldCreator and follow the telegram's last field: id
		 * occupies offsets 52 and 53, and code occupies 54 to 56.
		 */
		final UnsignedShortField id = subFieldCreator.create2ByteUnsignedShortField("id");
		final StringField code = subFieldCreator.createNByteStringField(3, "code");

		Block(ByteArrayFieldTelegramBlock parent) {
			super(parent);
		}

		@Override
		public String toShortString() {
			return "Block";
		}
	}

	/** A caller's telegram layout. */
	static class Tel extends AbstractByteArrayFieldTelegram {
		private static final long serialVersionUID = 1L;
		final UnsignedSingleByteShortField u8 = fieldCreator.create1ByteUnsignedShortField("u8");
		final SignedSingleByteShortField s8 = fieldCreator.create1ByteSignedShortField("s8");
		final UnsignedShortField u16 = fieldCreator.create2ByteUnsignedShortField("u16");
		final SignedShortField s16 = fieldCreator.create2ByteSignedShortField("s16");
		final UnsignedIntegerField u32 = fieldCreator.create4ByteUnsignedIntegerField("u32");
		final SignedIntegerField s32 = fieldCreator.create4ByteSignedIntegerField("s32");
		final SignedLongField s64 = fieldCreator.create8ByteSignedLongField("s64");
		final FloatField f = fieldCreator.create4ByteFloatField("f");
		final DoubleField d = fieldCreator.create8ByteDoubleField("d");
		final CharacterField c = fieldCreator.create1ByteCharacterField("c");
		final UnicodeCharacterField uc = fieldCreator.create2ByteUnicodeCharacterField("uc");
		final StringField str = fieldCreator.createNByteStringField(4, "str");
		final UnicodeStringField ustr = fieldCreator.createNByteUnicodeStringField(4, "ustr");
		final BitField msb = fieldCreator.createNByteBitFieldMSBFirst(2, "msb");
		final BitField lsb = fieldCreator.createSingleByteBitFieldLSBFirst("lsb");
		final SubByteArrayField raw = fieldCreator.createNByteSubByteArrayField(2, "raw");
		/**
		 * Reserves the unused bytes from the end of raw at offset 50 up to offset 52, so the block
		 * starts at 52.
		 */
		final SubByteArrayField gap = fieldCreator.createUnusedUpToIdx(52);
		/**
		 * apply names the block, and that name prefixes its fields, as in blk.id.
		 */
		final Block block = new Block(this).apply("blk");

		@Override
		public String toShortString() {
			return "Tel";
		}
	}

	@Test
	void fieldsOfEveryTypeReadAndWriteTheirBytes() {
		final Tel tel = new Tel().initEmptyTelegram();
		// Length 57 is made of 50 bytes of typed fields, 2 unused bytes up to offset 52, then the
		// block's 2-byte id and 3-byte code. The definition string lists the fields in order, with
		// markers sized to their bytes and - for raw or unused bytes.
		assertEquals(57, tel.getTelegramLength());
		assertEquals("s|s|SS|SS|IIII|IIII|LLLLLLLL|FFFF|DDDDDDDD|C|UC|CCCC|UCUC|BB|B|--|--|SS|CCC", tel.toDefinitionString());
		assertEquals("    ", tel.str.getValue(), "string fields start with spaces");

		tel.u8.setValueFromLong(255);
		tel.s8.setValueFromLong(-1);
		tel.u16.setValueFromLong(65535);
		tel.s16.setValue((short) -2);
		tel.u32.setValue(4294967295L);
		tel.s32.setValue(-3);
		tel.s64.setValue(-4L);
		tel.f.setValue(1.5f);
		tel.d.setValue(-2.5d);
		tel.c.setValue('A');
		tel.uc.setValue('\u20AC');
		tel.str.setValue("ab");
		tel.ustr.setValue("\u00E4");
		// Bits 0 and 9 in the 2-byte MSB-first field come out as 0x0201: bit 9 sets 0x02 in the
		// first byte and bit 0 sets 0x01 in the second.
		final BitSet bits = new BitSet();
		bits.set(0);
		bits.set(9);
		tel.msb.setValue(bits);
		// Only bit 0 goes to the LSB-first single byte, which writes it as its top bit, 0x80, as
		// toDualString shows.
		tel.lsb.setValue(bits.get(0, 1));
		tel.raw.setValue(new byte[] { 1, 2 });
		tel.block.id.setValue(258);
		tel.block.code.setValue("XYZ");

		// Traced from the values: u8 255 and s8 -1 are FF each, u16 65535 is FFFF and s16 -2 is
		// FFFE, so the high byte comes first. str ab is padded with spaces (2020), ustr holds ä as
		// 00E4 followed by a space, 0020, and the block id 258 is 0102.
		assertEquals("FFFFFFFFFFFEFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFC3FC00000C004000000000000" + "4120AC61622020"
				+ "00E40020" + "0201" + "80" + "0102" + "0000" + "0102" + "58595A", tel.toHexString());
		assertEquals(255, tel.u8.getValue().intValue());
		assertEquals(-1, tel.s8.getValue().intValue());
		assertEquals(65535, tel.u16.getValue().intValue());
		// A second field over the same offset 2 reads the u16 bytes FFFF as signed and gives -1,
		// so fields are views onto shared bytes.
		assertEquals(-1, new SignedShortField(tel, 2, "same bytes").getValue().intValue(), "signed view of 0xFFFF");
		assertEquals(-2, tel.s16.getValue().intValue());
		assertEquals(4294967295L, tel.u32.getValue().longValue());
		assertEquals(-3, tel.s32.getValue().intValue());
		assertEquals(-4L, tel.s64.getValue().longValue());
		assertEquals(1.5f, tel.f.getValue(), 0f);
		assertEquals(-2.5d, tel.d.getValue(), 0d);
		assertEquals('A', tel.c.getValue().charValue());
		assertEquals('\u20AC', tel.uc.getValue().charValue());
		assertEquals("ab  ", tel.str.getValue());
		assertEquals("\u00E4 ", tel.ustr.getValue());
		assertEquals(bits, tel.msb.getValue());
		assertEquals("00000010 00000001", tel.msb.toDualString());
		assertEquals("10000000", tel.lsb.toDualString());
		assertArrayEquals(new byte[] { 1, 2 }, tel.raw.getValue());
		assertEquals(258, tel.block.id.getValue().intValue());
		assertEquals("blk.id", tel.block.id.getCompleteFieldName());

		// a copy of the bytes reads the same values
		final Tel copy = new Tel().setTelegramData(tel.getTelegramData());
		assertEquals(tel, copy);
		assertEquals("XYZ", copy.block.code.getValue());
		assertThrows(IllegalStateException.class, () -> new Tel().setTelegramData(new byte[56]));
	}

	@Test
	void rangeChecksRefuseValuesOutsideTheField() {
		final Tel tel = new Tel().initEmptyTelegram();
		// Each value is one past the field's range: 256 and -1 for one unsigned byte, 65536 for
		// two, 4294967296 for four, and 128, 32768 and 2147483648 past the signed maxima. Strings
		// longer than their field (5 chars in 4 bytes, or 3 two-byte chars in 4 bytes) and a
		// 3-byte array for a 2-byte field are refused as well.
		assertThrows(IllegalArgumentException.class, () -> tel.u8.setValueFromLong(256));
		assertThrows(IllegalArgumentException.class, () -> tel.u8.setValueFromLong(-1));
		assertThrows(IllegalArgumentException.class, () -> tel.u8.setValue((short) 300));
		assertThrows(IllegalArgumentException.class, () -> tel.s8.setValueFromLong(128));
		assertThrows(IllegalArgumentException.class, () -> tel.u16.setValueFromLong(65536));
		assertThrows(IllegalArgumentException.class, () -> tel.u16.setValueFromLong(-1));
		assertThrows(IllegalArgumentException.class, () -> tel.u16.setValue(70000));
		assertThrows(IllegalArgumentException.class, () -> tel.s16.setValueFromLong(32768));
		assertThrows(IllegalArgumentException.class, () -> tel.u32.setValueFromLong(4294967296L));
		assertThrows(IllegalArgumentException.class, () -> tel.u32.setValue(-1L));
		assertThrows(IllegalArgumentException.class, () -> tel.s32.setValueFromLong(2147483648L));
		assertThrows(IllegalArgumentException.class, () -> tel.str.setValue("abcde"));
		assertThrows(IllegalArgumentException.class, () -> tel.ustr.setValue("abc"));
		assertThrows(IllegalArgumentException.class, () -> tel.raw.setValue(new byte[3]));
		// Bit 8 does not fit the single-byte bit field, and a character field does not accept a
		// number at all.
		assertThrows(IllegalArgumentException.class, () -> tel.lsb.setValue(BitSet.valueOf(new long[] { 0x100 })));
		assertThrows(UnsupportedOperationException.class, () -> tel.c.setValueFromLong(1));
		assertEquals(0, tel.u8.getValue().intValue(), "a refused value leaves the field unchanged");
	}
}
