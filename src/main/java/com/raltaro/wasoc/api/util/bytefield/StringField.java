/*
 * Maps a fixed number of bytes to a String with one byte per character, converting each byte with
 * byte2char on reads and each char with char2byte on writes.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class StringField extends ByteArrayField<String> {
	
	private static final long serialVersionUID = 1L;

	public StringField(ByteArrayContainer byteArrayContainer, int startPos, int length, String fieldName) {
		super(byteArrayContainer, startPos, length, fieldName);
	}

	@Override
	protected byte getInitialByteValue() {
		// use space as default value for characters
		return 32;
	}

	
	/* implementations */
	
	@Override
	public String getValue() {
		StringBuilder val = new StringBuilder();
		// Reads all length bytes, padding included; nothing is trimmed from the result.
		for (int i = 0; i < length; i++) {
			val.append(byte2char(super.getByteAtPos(i)));
		}
		return val.toString();
	}

	@Override
	public void setValue(String val) {
		// A null value is handled as an empty string, so every byte gets the space padding.
		if(val == null) {
			val = "";
		}
		int sl = val.length();
		if(sl > length) {
			throw new IllegalArgumentException("String value to long for "+length+" bytes: >"+val+"< (length="+sl+")");
		}		
		for (int i = 0; i < length; i++) {
			super.setByteAtPos(i, char2byte(i < sl ? val.charAt(i) : ' '));
		}		
	}


	public String getString() {
		return getValue();
	}

	public void setString(String val) {
		setValue(val);
	}


	/**
	 * One C for each byte, so a 3-byte field gives CCC.
	 */
	@Override
	public String getDefinitionString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append("C");
		}
		return b.toString();
	}

}
