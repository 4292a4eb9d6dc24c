/*
 * Views a field of length bytes as a BitSet of length * 8 bits, and msbFirst picks the mapping
 * between bit numbers and bytes. With msbFirst, bit 0 is the lowest bit of the field's last byte
 * and numbers rise toward the first byte. Without it, bit 0 is the highest bit of the first byte
 * and numbers rise left to right. getValue and setValue(BitSet) apply the same mapping in opposite
 * directions, while the dual string shows raw bytes whatever the mapping.
 */
package com.raltaro.wasoc.api.util.bytefield;

import java.util.Arrays;
import java.util.BitSet;

public class BitField extends ByteArrayField<BitSet> {

	private static final long serialVersionUID = 1L;

	protected final boolean msbFirst;

	public BitField(ByteArrayContainer byteArrayContainer, int startPos, int length, boolean msbFirst, String fieldName) {
		super(byteArrayContainer, startPos, length, fieldName);
		this.msbFirst = msbFirst;
	}

	@Override
	public BitSet getValue() {
		final byte[] byteArray = byteArrayContainer.getByteArray();

		final BitSet val = new BitSet(length * 8);
		
		// Example: bytes {0x01, 0x00} give {8} here, because byteNr 1 maps to index 0, whose bit 0
		// lands at 8 + 0.
		if (msbFirst) {
			for (int byteNr = 0; byteNr < length; byteNr++) {
				final int bitNrOffset = 8 * byteNr;
				final int byteIdx = length - 1 - byteNr;
				for (int bitNr = 0; bitNr < 8; bitNr++) {
					final int bitIdxFromRight = bitNr;
					if ((byteArray[offset + byteIdx] & (1 << bitIdxFromRight)) > 0) {
						val.set(bitNrOffset + bitNr);
					}
				}
			}
		} else {
			// The same bytes {0x01, 0x00} give {7} here, because byteNr 0, bitNr 7 tests bit 0 of
			// the first byte.
			for (int byteNr = 0; byteNr < length; byteNr++) {
				final int bitNrOffset = 8 * byteNr;
				final int byteIdx = byteNr;
				for (int bitNr = 0; bitNr < 8; bitNr++) {
					final int bitIdxFromRight = 7 - bitNr;
					if ((byteArray[offset + byteIdx] & (1 << bitIdxFromRight)) > 0) {
						val.set(bitNrOffset + bitNr);
					}
				}
			}
		}

		return val;
	}

	public void setValue(byte... bytes) {
		// Copies raw bytes in array order and ignores msbFirst; the byte count must equal the
		// field length.
		if (bytes.length != length) {
			throw new IllegalArgumentException("byte array value length " + bytes.length + " does not match length of this bit field: " + length + "! Passed value: " + Arrays.toString(bytes));
		}
		for (int i = 0; i < bytes.length; i++) {
			final byte[] byteArray = byteArrayContainer.getByteArray();
			byteArray[offset + i] = bytes[i];
		}
	}

	@Override
	public void setValue(BitSet val) {
		final byte[] byteArray = byteArrayContainer.getByteArray();

		// length() is the highest set bit plus one, so for a 2-byte field any set bit at 16 or
		// above is rejected.
		final int vl = val.length();
		if (vl > length * 8) {
			throw new IllegalArgumentException("BitSet value to long for " + length + " bytes = " + (length * 8)
				+ " bits: >" + val + "< (length=" + vl + ")");
		}

		// Bits are only ORed in below, so stale set bits would otherwise survive.
		for (int i = 0; i < length; i++) {
			byteArray[offset + i] = 0; // clear first, then set the desired bits
		}

		if (msbFirst) {
			final int leftmostByteIdx = offset + length - 1;
			for (int bitNr = 0; bitNr < length * 8; bitNr++) {
				if (val.get(bitNr)) {
					// For a 2-byte field, bit 9 goes to the first byte (offset + 1 - 1), bit 1
					// from the right.
					final int byteIdx = leftmostByteIdx - bitNr / 8;
					final int bitIdxFromRight = bitNr % 8;
					byteArray[byteIdx] |= (1 << bitIdxFromRight);
				}
			}
		} else {
			for (int i = 0; i < length * 8; i++) {
				if (val.get(i)) {
					final int byteIdx = offset + i / 8;
					final int bitIdxFromRight = 7 - i % 8;
					byteArray[byteIdx] |= (1 << bitIdxFromRight);
				}
			}
		}
	}

	public BitSet getBitSet() {
		return getValue();
	}

	public void setBitSet(BitSet val) {
		setValue(val);
	}

	public boolean getBitValue(int bitIndex) {
		return getBitSet().get(bitIndex);
	}

	/**
	 * Reads, changes and writes back the whole BitSet, so every byte of the field is rewritten.
	 */
	public void setBitValue(int bitIndex, boolean bitValue) {
		final BitSet bitSet = getBitSet();
		bitSet.set(bitIndex, bitValue);
		setBitSet(bitSet);
	}

	@Override
	public String getDefinitionString() {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append("B");
		}

		return b.toString();
	}

	@Override
	public String toByteString() {
		return toDualString();
	}

	protected boolean isBitSet(int byteNr, int bitNr) {
		return (getByteArray()[offset + byteNr] & (1 << bitNr)) > 0;
	}

	/**
	 * Example: {0x01, 0x80} gives "00000001 10000000".
	 */
	public String toDualString() {
		final StringBuilder b = new StringBuilder();
		for (int byteNr = 0; byteNr < length; byteNr++) {
			if (byteNr > 0) {
				b.append(" ");
			}
			for (int bitNr = 7; bitNr >= 0; bitNr--) {
				b.append(isBitSet(byteNr, bitNr) ? "1" : "0");
			}
		}

		return b.toString();
	}

	@Override
	public String toStringVerbose() {
		return super.toStringVerbose() + (msbFirst ? " MSB-FIRST" : " LSB-FIRST");
	}

}
