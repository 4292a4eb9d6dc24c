/*
 * Binds a single byte to a Short, passing reads and writes to the base class's signed single-byte
 * accessors; setValueFromLong checks the upper limit before casting.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class SignedSingleByteShortField extends ByteArrayField<Short> {

	private static final long serialVersionUID = 1L;

	/**
	 * Byte limits, -128 and 127, held as int so that setValueFromLong can compare a long against
	 * them.
	 */
	public static final int MAX_VALUE = Byte.MAX_VALUE;
	public static final int MIN_VALUE = Byte.MIN_VALUE;
	

	public SignedSingleByteShortField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 1, fieldName);
	}
	

	/* implementations */
	
	@Override
	public Short getValue() {
		return super.getSignedSingleByteShort();
	}

	@Override
	public void setValue(Short val) {
		super.setSignedSingleByteShort(val);
	}

	@Override
	public short getSignedSingleByteShort() {
		return super.getSignedSingleByteShort();
	}

	@Override
	public void setSignedSingleByteShort(short val) {
		super.setSignedSingleByteShort(val);
	}

	/**
	 * A value above 127 throws before anything is written; e.g. 128 is rejected, while 127 is cast
	 * to short 127 and passed to setSignedSingleByteShort.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a single byte short failed! "
					+ "Only values between 0.."+MAX_VALUE+" are allowed!");
		}
		setSignedSingleByteShort((short) val);
	}


	/**
	 * A lowercase s stands for one byte, which keeps it apart from the two-letter SS of
	 * SignedShortField.
	 */
	@Override
	public String getDefinitionString() {
		return "s";
	}

}
