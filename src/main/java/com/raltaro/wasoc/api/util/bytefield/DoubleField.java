/*
 * Binds eight bytes of the container's byte array to a Double, passing every read and write to the
 * base class's double accessors; long input goes through setValueFromLong.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class DoubleField extends ByteArrayField<Double> {
	
	private static final long serialVersionUID = 1L;

	public DoubleField(ByteArrayContainer byteArrayContainer, int offset, String fieldName) {
		super(byteArrayContainer, offset, 8, fieldName);
	}

	/* implementations */
	
	@Override
	public Double getValue() {
		return super.getDouble();
	}

	@Override
	public void setValue(Double val) {
		super.setDouble(val);
	}

	@Override
	public double getDouble() {
		return super.getDouble();
	}

	@Override
	public void setDouble(double val) {
		super.setDouble(val);
	}
	
	/**
	 * The check runs before anything is written, so a rejected call leaves the bytes unchanged; an
	 * accepted long is widened to double implicitly, which keeps 53 significant bits, so
	 * 9007199254740993 is stored as 9007199254740992.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > Double.MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 8 byte double failed! "
					+ "Only values between 0.."+Double.MAX_VALUE+" are allowed!");
		}
		setDouble(val);
	}
	
	/**
	 * Eight D letters, one for each byte.
	 */
	@Override
	public String getDefinitionString() {
		return "DDDDDDDD";
	}

}
