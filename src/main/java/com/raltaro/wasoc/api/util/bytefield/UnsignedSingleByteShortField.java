/*
 * Maps a one-byte slot of a ByteArrayContainer to an unsigned value exposed as a Short. The
 * getters and setters forward to the inherited single-byte accessors. setValueFromLong refuses
 * anything outside MIN_VALUE..MAX_VALUE before it narrows the value.
 */
package com.raltaro.wasoc.api.util.bytefield;

/**
 * One-byte unsigned field exposed as a Short, range 0..255.
 */
public class UnsignedSingleByteShortField extends ByteArrayField<Short> {

	private static final long serialVersionUID = 1L;

	public static final int MAX_VALUE = MAX_UNSIGNED_SINGLE_BYTE_SHORT;
	public static final int MIN_VALUE = 0;

	public UnsignedSingleByteShortField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 1, fieldName);
	}

	/* implementations */

	@Override
	public Short getValue() {
		return super.getUnsignedSingleByteShort();
	}

	@Override
	public void setValue(Short val) {
		// Auto-unboxing the Short throws NullPointerException for a null value.
		super.setUnsignedSingleByteShort(val);
	}

	@Override
	public short getUnsignedSingleByteShort() {
		return super.getUnsignedSingleByteShort();
	}

	@Override
	public void setUnsignedSingleByteShort(short val) {
		super.setUnsignedSingleByteShort(val);
	}

	@Override
	public void setValueFromLong(long val) {
		// The range test runs on the long before the short cast, so 65537 is refused rather than
		// narrowed to 1 and written.
		if(val < MIN_VALUE || val > MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a single byte unsigned short failed! "
					+ "Only values between 0.."+MAX_VALUE+" are allowed!");
		}
		setUnsignedSingleByteShort((short) val);
	}

	@Override
	public String getDefinitionString() {
		return "s";
	}

}
