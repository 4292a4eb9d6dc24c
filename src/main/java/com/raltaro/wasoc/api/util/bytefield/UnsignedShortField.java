/*
 * Maps a two-byte slot of a ByteArrayContainer to an unsigned value held in an Integer. The
 * getters and setters pass straight to the inherited unsigned-short accessors. Only
 * setValueFromLong checks the range before anything is written.
 */
package com.raltaro.wasoc.api.util.bytefield;

/**
 * Two-byte unsigned short held in an Integer, since the range 0..65535 does not fit a short.
 */
public class UnsignedShortField extends ByteArrayField<Integer> {

	private static final long serialVersionUID = 1L;

	public static final int MAX_VALUE = MAX_UNSIGNED_SHORT;
	public static final int MIN_VALUE = 0;

	public UnsignedShortField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 2, fieldName);
	}

	/* implementations */

	@Override
	public Integer getValue() {
		return super.getUnsignedShort();
	}

	@Override
	public void setValue(Integer val) {
		// Unboxing with intValue means a null value throws NullPointerException before any byte is
		// written.
		super.setUnsignedShort(val.intValue());
	}

	@Override
	public int getUnsignedShort() {
		return super.getUnsignedShort();
	}

	@Override
	public void setUnsignedShort(int val) {
		super.setUnsignedShort(val);
	}

	@Override
	public void setValueFromLong(long val) {
		// The check runs on the long before the int cast, so for example 4294967297 (2^32 + 1) is
		// refused instead of being cast to 1 and written.
		if(val < MIN_VALUE || val > MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 2 byte unsigned short failed! "
					+ "Only values between 0.."+MAX_VALUE+" are allowed!");
		}
		setUnsignedShort((int) val);
	}

	@Override
	public String getDefinitionString() {
		return "SS";
	}

}
