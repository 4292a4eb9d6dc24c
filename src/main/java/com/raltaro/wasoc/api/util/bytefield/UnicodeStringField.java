/*
 * Maps an even number of bytes to a String of length/2 characters, converting each byte pair with
 * bytes2unicodeChar on reads and unicodeChar2bytes on writes.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class UnicodeStringField extends ByteArrayField<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of characters, half the byte length; the read, write and definition loops all run
	 * over this rather than over length.
	 */
	protected final int stringLength;

	public UnicodeStringField(ByteArrayContainer byteArrayContainer, int startPos, int length, String fieldName) {
		super(byteArrayContainer, startPos, length, fieldName);
		// check if length is even (2 bytes for each character!)
		if(length % 2 != 0) {
			throw new IllegalArgumentException("The length of a unicode string field must be even since each character needs two bytes! Actual length: "+length);
		}
		stringLength = length / 2; 
	}

	/* implementations */
	
	@Override
	public String getValue() {
		StringBuilder val = new StringBuilder();
		for (int i = 0; i < stringLength; i++) {
			// Character i comes from field bytes 2i and 2i+1, and the byte at 2i is passed first.
			val.append(bytes2unicodeChar(super.getByteAtPos(2*i), super.getByteAtPos(2*i+1)));
		}
		return val.toString();
	}

	@Override
	public void setValue(String val) {
		if(val == null) {
			val = "";
		}
		int sl = val.length();
		// The limit is counted in characters, not bytes: a 6-byte field takes at most 3
		// characters, shorter strings are padded with spaces, and null is written as all spaces.
		if(sl > stringLength) {
			throw new IllegalArgumentException("String value to long for "+length+" bytes (=stringlength "+stringLength+"): >"+val+"< (length="+sl+")");
		}		
		for (int i = 0; i < stringLength; i++) {
			byte[] b = unicodeChar2bytes(i < sl ? val.charAt(i) : ' ');
			// Element 0 of the pair goes to position 2i, the same order in which getValue passes
			// bytes back to bytes2unicodeChar.
			super.setByteAtPos(2*i, b[0]);
			super.setByteAtPos(2*i+1, b[1]);
		}		
	}


	public String getString() {
		return getValue();
	}

	public void setString(String val) {
		setValue(val);
	}

	/**
	 * UC for each character, so a 6-byte field gives UCUCUC.
	 */
	@Override
	public String getDefinitionString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < stringLength; i++) {
			b.append("UC");
		}
		return b.toString();
	}

}
