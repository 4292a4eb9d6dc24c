/*
 * Binds eight bytes of the container's byte array to a Long, passing every read and write to the
 * base class's signed-long accessors.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class SignedLongField extends ByteArrayField<Long> {
	
	/**
	 * Limits match Java's long, so any long value is in range.
	 */
	public static final long MAX_VALUE = Long.MAX_VALUE;
	public static final long MIN_VALUE = Long.MIN_VALUE;

	private static final long serialVersionUID = 1L;

	public SignedLongField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 8, fieldName);
	}

	/* implementations */
	
	@Override
	public Long getValue() {
		return super.getSignedLong();
	}

	@Override
	public void setValue(Long val) {
		super.setSignedLong(val);
	}

	@Override
	public long getSignedLong() {
		return super.getSignedLong();
	}

	@Override
	public void setSignedLong(long val) {
		super.setSignedLong(val);
	}

	/**
	 * Any long fits this 8-byte field, so no range check comes before the write.
	 */
	@Override
	public void setValueFromLong(long val) {
		setSignedLong(val);
	}

	/**
	 * Eight L letters, one for each byte.
	 */
	@Override
	public String getDefinitionString() {
		return "LLLLLLLL";
	}

}
