package com.raltaro.wasoc.api.util.bytefield;

import com.raltaro.wasoc.api.util.ByteUtilities;

import java.util.Arrays;

/**
 * A telegram owns one byte array whose length is the sum of its defined field lengths. Its fields
 * read and write that array directly.
 */
public abstract class AbstractByteArrayFieldTelegram implements ByteArrayFieldTelegramBlock {

	private static final long serialVersionUID = 1L;

	/**
	 * The creator is built with this telegram as its container, so every field it creates resolves
	 * the byte array through getByteArray.
	 */
	protected final ByteArrayFieldCreator fieldCreator = new ByteArrayFieldCreator(this);
	protected byte[] telegramData;

	public <T extends AbstractByteArrayFieldTelegram> T initEmptyTelegram() {
		// The array must exist before the fields are initialized, because field initialization
		// writes through it. A new array starts as all zeros.
		telegramData = new byte[getTelegramLength()];
		fieldCreator.initializeFieldsExpectingEmptyByteArray();
		return (T) this;
	}

	public <T extends AbstractByteArrayFieldTelegram> T setTelegramData(byte[] telegramData) {
		// The input is copied, so later changes to the caller's array do not reach the telegram. A
		// null argument fails here.
		this.telegramData = new byte[telegramData.length];
		System.arraycopy(telegramData, 0, this.telegramData, 0, telegramData.length);
		checkTelegramLength();
		return (T) this;
	}
	
	/**
	 * Returns the live array, not a copy, so writing into it changes the field values.
	 */
	@Override
	public byte[] getByteArray() {
		return telegramData;
	}

	public byte[] getTelegramData() {
		return telegramData;
	}

	protected void checkTelegramLength() {
		if (telegramData.length != getTelegramLength()) {
			throw new IllegalStateException("Telegram implementation expects byte array of length "
				+ getTelegramLength() + " but actual byte array has length " + telegramData.length + "! Telegram definition: "
				+ fieldCreator.getDefinitionString());
		}
	}

	public int getTelegramLength() {
		return fieldCreator.getOverallFieldLength();
	}

	@Override
	public ByteArrayFieldCreator getFieldCreator() {
		return fieldCreator;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		// Equality needs the same concrete class and equal bytes. This matches hashCode, which
		// uses only the bytes.
		if (getClass().equals(other.getClass())) {
			final AbstractByteArrayFieldTelegram that = (AbstractByteArrayFieldTelegram) other;
			return Arrays.equals(this.getByteArray(), that.getByteArray());
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(telegramData);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();

		// An empty array is reported as not initialized, just like a missing one.
		if (telegramData == null || telegramData.length <= 0) {
			b.append(getClass().getSimpleName()).append(": NOT-INITIALIZED! Definition: ");
			b.append(getFieldCreator().getDefinitionString());
		} else {
			final String shortString = toShortString();
			if (shortString != null) {
				b.append(shortString).append(" // ");
			}
			b.append(fieldCreator.toString());
		}
		
		return b.toString();
	}

	public abstract String toShortString();

	/**
	 * Provides the string representation of the (current) field's values.
	 * @return the string representation of the (current) field's values
	 */
	public String toFieldValueString() {
		return fieldCreator.toString();
	}

	/**
	 * Provides the string representation of the (current) field's values
	 * in context of the underlying byte array (field index positions).
	 * @return the string representation of the (current) field's values
	 * in context of the underlying byte array
	 */
	public String toStringVerbose() {
		return fieldCreator.toStringVerbose();
	}

	/**
	 * Provides the string representation of the field's definition.
	 * @return the string representation of the field's definition
	 */
	public String toDefinitionString() {
		return fieldCreator.getDefinitionString();
	}

	/**
	 * Provides the hex string representation of the underlying byte array.
	 * @return the hex string representation of the underlying byte array
	 */
	public String toHexString() {
		return ByteUtilities.toHex(telegramData);
	}

}
