/*
 * Exposes a fixed-length slice of the container's byte array as a raw byte[], returned as a copy
 * on read, written in place, and shown as hex in text output.
 */
package com.raltaro.wasoc.api.util.bytefield;

import java.util.Arrays;

/**
 * Field that contains a subByteArray with a fixed length.
 */
public class SubByteArrayField extends ByteArrayField<byte[]> {

	private static final long serialVersionUID = 1L;

	public SubByteArrayField(ByteArrayContainer byteArrayContainer, int startPos, int length, String fieldName) {
		super(byteArrayContainer, startPos, length, fieldName);
	}

	@Override
	public byte[] getValue() {
		byte[] byteArray = byteArrayContainer.getByteArray();
		// Arrays.copyOfRange returns a new array, so changing the result does not touch the
		// container; with offset 4 and length 3 it copies indices 4, 5 and 6.
		byte[] subArray = Arrays.copyOfRange(byteArray, offset, offset+length);
		return subArray;	
	}

	@Override
	public void setValue(byte[] val) {
		byte[] byteArray = byteArrayContainer.getByteArray();
		int vl = val.length;
		// The size check comes before the loop, so an array of the wrong size throws without
		// partial writes; a null val fails at val.length.
		if(vl != length) {
			throw new IllegalArgumentException("Illegal length od byte arrea value! Expected "+length+" bytes but was "+vl+" bytes!");
		}
		for (int i = 0; i < length; i++) {
			// Writes straight into the container's live array at its absolute position offset+i.
			byteArray[offset+i] = val[i];
		}	
	}


	public byte[] getBytes() {
		return getValue();
	}

	public void setBitSet(byte[] val) {
		setValue(val);
	}

	/**
	 * One dash for each byte; the unused padding that ByteArrayFieldCreator adds is also of this
	 * class, so it shows up as dashes.
	 */
	@Override
	public String getDefinitionString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append("-");
		}
		return b.toString();
	}
	
	@Override
	public String getValueAsString() {
		return toHexString();
	}

}
