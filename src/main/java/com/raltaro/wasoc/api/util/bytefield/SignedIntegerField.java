/*
 * Binds four bytes of the container's byte array to an Integer, passing reads and writes to the
 * base class's signed-integer accessors; setValueFromLong range-checks a long before narrowing it.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class SignedIntegerField extends ByteArrayField<Integer> {
	
	/**
	 * Same limits as Java's int, the range of this 4-byte field.
	 */
	public static final int MAX_VALUE = Integer.MAX_VALUE;
	public static final int MIN_VALUE = Integer.MIN_VALUE;
	private static final long serialVersionUID = 1L;


	public SignedIntegerField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 4, fieldName);
	}

	
	/* implementations */
	
	@Override
	public Integer getValue() {
		return super.getSignedInteger();
	}

	@Override
	public void setValue(Integer val) {
		super.setSignedInteger(val);
	}

	@Override
	public int getSignedInteger() {
		return super.getSignedInteger();
	}

	@Override
	public void setSignedInteger(int val) {
		super.setSignedInteger(val);
	}
	
	/**
	 * Values above Integer.MAX_VALUE throw before any byte is written; for example, 2147483648 is
	 * rejected, while 100 is cast to int 100 and stored.
	 */
	@Override
	public void setValueFromLong(long val) {
		if(val > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Converting "+val+" to a 4 byte integer failed! "
					+ "Only values between 0.."+ Integer.MAX_VALUE+" are allowed!");
		}
		setSignedInteger((int) val);
	}

	/**
	 * Same IIII as UnsignedIntegerField, so the definition string shows the width of four bytes
	 * but not the signedness.
	 */
	@Override
	public String getDefinitionString() {
		return "IIII";
	}

}
