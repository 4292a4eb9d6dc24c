/*
 * Binds two bytes to a single Character, passing reads and writes to the base class's
 * unicode-character accessors.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class UnicodeCharacterField extends ByteArrayField<Character> {

	private static final long serialVersionUID = 1L;

	public UnicodeCharacterField(ByteArrayContainer byteArrayContainer, int startPos, String fieldName) {
		super(byteArrayContainer, startPos, 2, fieldName);
	}

	/* implementations */
	
	@Override
	public Character getValue() {
		return super.getUnicodeCharacter();
	}

	@Override
	public void setValue(Character val) {
		super.setUnicodeCharacter(val);
	}

	@Override
	public char getUnicodeCharacter() {
		return super.getUnicodeCharacter();
	}

	@Override
	public void setUnicodeCharacter(char val) {
		super.setUnicodeCharacter(val);
	}

	
	/**
	 * UnicodeStringField repeats the same UC token once for each character it holds.
	 */
	@Override
	public String getDefinitionString() {
		return "UC";
	}

}
