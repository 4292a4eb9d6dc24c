/*
 * Binds four bytes of the container's byte array to a Float, passing every read and write to the
 * base class's float accessors; long input goes through setValueFromLong.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class FloatField extends ByteArrayField<Float> {
	
	private static final long serialVersionUID = 1L;

	public FloatField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 4, fieldName);
	}

	/* implementations */
	
	@Override
	public Float getValue() {
		return super.getFloat();
	}

	@Override
	public void setValue(Float val) {
		super.setFloat(val);
	}

	@Override
	public float getFloat() {
		return super.getFloat();
	}

	@Override
	public void setFloat(float val) {
		super.setFloat(val);
	}

	/**
	 * The bound is tested before writing; setFloat receives the long through Java's implicit
	 * long-to-float widening, which keeps 24 significant bits, so 16777217 is stored as 16777216.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > Float.MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 4 byte float failed! "
					+ "Only values between 0.."+Float.MAX_VALUE+" are allowed!");
		}
		setFloat(val);
	}

	/**
	 * Four F letters, one for each byte.
	 */
	@Override
	public String getDefinitionString() {
		return "FFFF";
	}

}
