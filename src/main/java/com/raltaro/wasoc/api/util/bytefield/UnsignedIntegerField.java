/*
 * Binds four bytes to a Long so that unsigned values up to 4294967295, beyond int's range, can be
 * held; reads and writes are passed to the base class's unsigned-integer accessors.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class UnsignedIntegerField extends ByteArrayField<Long> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * 4294967295 written as a long literal, since it does not fit in an int.
	 */
	public static final long MAX_VALUE = 0xFFFFFFFFl;
	public static final int MIN_VALUE = 0;

	public UnsignedIntegerField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 4, fieldName);
	}

	/* implementations */
	
	@Override
	public Long getValue() {
		return super.getUnsignedInteger();
	}

	@Override
	public void setValue(Long val) {
		super.setUnsignedInteger(val);
	}

	@Override
	public long getUnsignedInteger() {
		return super.getUnsignedInteger();
	}

	@Override
	public void setUnsignedInteger(long val) {
		super.setUnsignedInteger(val);
	}

	/**
	 * Values above 4294967295 throw before any write; for example, 4294967296 is rejected, while
	 * 4294967295 is passed to setUnsignedInteger unchanged.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 4 byte integer failed! "
					+ "Only values between 0.."+ MAX_VALUE+" are allowed!");
		}
		setUnsignedInteger(val);
	}

	/**
	 * Same IIII as SignedIntegerField, marking four bytes.
	 */
	@Override
	public String getDefinitionString() {
		return "IIII";
	}

}
