/*
 * Maps one byte of the container's byte array, at the offset it was created with, to a Character;
 * reads and writes are passed to the base class's character accessors.
 */
package com.raltaro.wasoc.api.util.bytefield;

public class CharacterField extends ByteArrayField<Character> {

	private static final long serialVersionUID = 1L;

	public CharacterField(ByteArrayContainer byteArrayContainer, int offset, String fieldName) {
		super(byteArrayContainer, offset, 1, fieldName);
	}

	@Override
	protected byte getInitialByteValue() {
		// use space as default value for characters
		return 32;
	}


	/* implementations */
	
	@Override
	public Character getValue() {
		return super.getCharacter();
	}

	@Override
	public void setValue(Character val) {
		super.setCharacter(val);
	}
	
	@Override
	public char getCharacter() {
		return super.getCharacter();
	}

	@Override
	public void setCharacter(char val) {
		super.setCharacter(val);
	}

	/**
	 * One letter for one byte, so this field adds a single C to the pipe-separated definition
	 * string that ByteArrayFieldCreator builds.
	 */
	@Override
	public String getDefinitionString() {
		return "C";
	}

}
