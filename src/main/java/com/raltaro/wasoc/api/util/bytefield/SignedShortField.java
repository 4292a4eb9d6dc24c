/*
 * Binds two bytes to a Short; reads use the base class's getSignedShort, and writes, including
 * setValue and setValueFromLong, go through setUnsignedShort, which this class overrides only to
 * delegate.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class SignedShortField extends ByteArrayField<Short> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Same limits as Java's short.
	 */
	public static final short MAX_VALUE = Short.MAX_VALUE;
	public static final short MIN_VALUE = Short.MIN_VALUE;

	/**
	 * Lets subclasses pick a length other than the fixed 2 bytes used by the public constructor.
	 */
	protected SignedShortField(ByteArrayContainer byteArrayContainer, int startPos, int lenth, String fieldName) {
		super(byteArrayContainer, startPos, lenth, fieldName);
	}
	
	public SignedShortField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 2, fieldName);
	}

	
	/* implementations */
	
	@Override
	public Short getValue() {
		return super.getSignedShort();
	}

	@Override
	public void setValue(Short val) {
		super.setUnsignedShort(val);
	}
	
	@Override
	public short getSignedShort() {
		return super.getSignedShort();
	}

	@Override
	public void setUnsignedShort(short val) {
		super.setUnsignedShort(val);
	}

	/**
	 * Values above Short.MAX_VALUE throw before writing; an accepted value is narrowed by the
	 * short cast, e.g. 1000 is written as short 1000.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 2 byte short failed! "
					+ "Only values between 0.."+Short.MAX_VALUE+" are allowed!");
		}
		setUnsignedShort((short) val);
	}

	/**
	 * Two S letters, one for each byte.
	 */
	@Override
	public String getDefinitionString() {
		return "SS";
	}


}
