/*
 * Base for typed views on the bytes offset to offset + length - 1 of an array owned by a
 * ByteArrayContainer. The array is fetched from the container on each access, so a field follows
 * whichever array the container currently holds. Subclasses implement getValue and setValue on top
 * of the protected converters, which all store numbers big-endian, with the most significant byte
 * at offset. Each converter first fetches the bounds-checked array and then asserts that the field
 * length matches the type's width. The string methods build the name=value [bytes] form used when
 * whole telegrams are printed.
 */
package com.raltaro.wasoc.api.util.bytefield;

import com.raltaro.wasoc.api.util.ByteUtilities;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Ermöglicht Zugriff auf Feld in einem größeren Byte-Array an bestimmter Stelle mit
 * bestimmter Länge.
 */
public abstract class ByteArrayField<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Upper limits for the unsigned setters' range checks: one, two and four bytes.
	 */
	protected static final short MAX_UNSIGNED_SINGLE_BYTE_SHORT = 255;
	protected static final int MAX_UNSIGNED_SHORT = 65535;
	protected static final long MAX_UNSIGNED_INTEGER = 4294967295L;

	/**
	 * Only the container is kept, never the array itself, so a replaced array is seen at once.
	 */
	protected final ByteArrayContainer byteArrayContainer;
	protected final String fieldName;
	/**
	 * Null means no prefix; getCompleteFieldName and toString join prefix and name with a dot.
	 */
	protected String fieldNamePrefix = null;
	/**
	 * Mutable, unlike length: resetOffset can move the field while its width stays fixed.
	 */
	protected int offset;
	protected final int length;
	
	public ByteArrayField(ByteArrayContainer byteArrayContainer, int offset, int length, String fieldName) {
		this.byteArrayContainer = byteArrayContainer;
		this.fieldName = fieldName;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Only checks for a non-null array, not that it is long enough for this field.
	 */
	public boolean isInitialized() {
		return byteArrayContainer.getByteArray() != null;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Example: prefix "hdr" and name "len" give "hdr.len".
	 */
	public String getCompleteFieldName() {
		if (fieldNamePrefix == null) {
			return fieldName;
		} else {
			return fieldNamePrefix + "." + fieldName;
		}
	}
	
	public String getFieldNamePrefix() {
		return fieldNamePrefix;
	}

	public void setFieldNamePrefix(String fieldNamePrefix) {
		this.fieldNamePrefix = fieldNamePrefix;
	}

	public int getOffset() {
		return offset;
	}
	
	/**
	 * Reset the offset index of this field.
	 * @param newOffset the new offset index
	 */
	void resetOffset(int newOffset) {
		offset = newOffset;
	}

	public int getLength() {
		return length;
	}

	public ByteArrayContainer getContainer() {
		return byteArrayContainer;
	}

	/**
	 * Checked accessor used by the converters: a null array or an array ending before offset +
	 * length throws. Example: offset 8 and length 4 need 12 bytes, so a 10-byte array fails.
	 */
	protected byte[] getByteArray() {
		final byte[] byteArray = byteArrayContainer.getByteArray();
		if (byteArray == null) {
			throw new NullPointerException("Byte Array not jet initialized (accessing field " + fieldName + " failed!");
		}
		if (byteArray.length < offset + length) {
			throw new NullPointerException("Byte Array is too short (" + byteArray.length + " < offset + length = "
					+ offset + " + " + length + " = " + (offset + length) + "! Byte Array: " + Arrays.toString(byteArray));
		}
		return byteArray;
	}

	/**
	 * posInField is relative to the field start and must be 0 to length - 1.
	 */
	protected byte getByteAtPos(int posInField) {
		if (posInField < 0 || posInField >= length) {
			throw new IllegalArgumentException("Position in field has to be between 0 and " + length + " but is: " + posInField);
		}
		return getByteArray()[offset + posInField];
	}

	protected byte setByteAtPos(int posInField, byte b) {
		if (posInField < 0 || posInField >= length) {
			throw new IllegalArgumentException("Position in field has to be between 0 and " + length + " but is: " + posInField);
		}
		getByteArray()[offset + posInField] = b;
		return b;
	}

	/**
	 * Called after getByteArray in each converter, so a field of the wrong width fails before any
	 * byte is read or written.
	 */
	protected void assertLengthForConversion(int expectedLength) {
		if (length != expectedLength) { 
			throw new IllegalStateException("Unexpected byte array field length for the conversion! " +
					"Expected length = " + expectedLength + " real length = " + length);
		}
	}

	/**
	 * Keeps only the low 8 bits of the char.
	 */
	protected byte char2byte(char c) {
		return (byte) c;
	}

	/**
	 * The byte is sign-extended, so byte -1 becomes char 0xFFFF.
	 */
	protected char byte2char(byte b) {
		return (char) b;
	}

	/**
	 * High byte at index 0, e.g. 'A' (0x0041) gives {0x00, 0x41}.
	 */
	protected byte[] unicodeChar2bytes(char c) {
		final byte b[] = new byte[2];
		b[1] = (byte) ((c >>> 0) & 0xFF);
		b[0] = (byte) ((c >>> 8) & 0xFF);
		return b;
	}

	/**
	 * b1 is shifted into the high byte and b2, masked to 0..255, fills the low byte.
	 */
	protected char bytes2unicodeChar(byte b1, byte b2) {
		return  (char) ((((b2 & 0xff) << 0)) + ((b1) << 8));
	}

	protected boolean getBoolean() {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Any non-zero byte reads as true.
		return (b[offset] != 0);
	}

	protected char getUnicodeCharacter() {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		return (char) ((((b[offset + 1] & 0xff) << 0)) + ((b[offset + 0]) << 8));
	}

	protected char getCharacter() {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		return (char) (b[offset]);
	}

	protected short getUnsignedSingleByteShort() {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Masking gives 0..255, so byte 0xFF reads as 255 here but as -1 from
		// getSignedSingleByteShort.
		return (short) ((b[offset] & 0xff));
	}

	protected short getSignedSingleByteShort() {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// The byte is sign-extended, so results are -128..127.
		return (short) (b[offset]);
	}

	protected short getSignedShort() {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		// The cast keeps the low 16 bits, so {0xFF, 0xFE} reads as -2.
		return (short) ((((b[offset + 1] & 0xff) << 0)) + ((b[offset + 0]) << 8));
	}

	protected int getUnsignedShort() {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		// Both bytes are masked, so {0xFF, 0xFE} reads as 65534.
		return (((b[offset + 1] & 0xff) << 0) + ((b[offset + 0] & 0xff) << 8));
	}

	protected int getSignedInteger() {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// Only the top byte is left unmasked, so its sign becomes the result's sign, e.g. {0x80,
		// 0, 0, 0} gives Integer.MIN_VALUE.
		return (((b[offset + 3] & 0xff) << 0) + ((b[offset + 2] & 0xff) << 8) + ((b[offset + 1] & 0xff) << 16) + ((b[offset + 0]) << 24));
	}

	protected long getUnsignedInteger() {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// The long mask 0xffL keeps every byte positive, so {0xFF, 0xFF, 0xFF, 0xFF} gives
		// 4294967295 instead of -1.
		return (((b[offset + 3] & 0xffl) << 0) + ((b[offset + 2] & 0xffl) << 8) + ((b[offset + 1] & 0xffl) << 16) + ((b[offset + 0] & 0xffl) << 24));
	}

	protected long getSignedLong() {
		final byte b[] = getByteArray();
		assertLengthForConversion(8);
		// The top byte is cast to long before the shift by 56, so its sign bit becomes the sign of
		// the result.
		return (((b[offset + 7] & 0xffl) << 0) + ((b[offset + 6] & 0xffl) << 8) + ((b[offset + 5] & 0xffl) << 16) 
				+ ((b[offset + 4] & 0xffl) << 24) + ((b[offset + 3] & 0xffl) << 32) + ((b[offset + 2] & 0xffl) << 40) 
				+ ((b[offset + 1] & 0xffl) << 48) + (((long) b[offset + 0]) << 56));
	}

	protected float getFloat() {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// Assembles the bits as getSignedInteger does, then reinterprets them as an IEEE 754
		// single.
		final int i = (((b[offset + 3] & 0xff) << 0) + ((b[offset + 2] & 0xff) << 8) + ((b[offset + 1] & 0xff) << 16) + ((b[offset + 0]) << 24));
		return Float.intBitsToFloat(i);
	}

	protected double getDouble() {
		final byte b[] = getByteArray();
		assertLengthForConversion(8);
		// Assembles the bits as getSignedLong does, then reinterprets them as an IEEE 754 double.
		final long j = (((b[offset + 7] & 0xffl) << 0) + ((b[offset + 6] & 0xffl) << 8) + ((b[offset + 5] & 0xffl) << 16) + ((b[offset + 4] & 0xffl) << 24)
				+ ((b[offset + 3] & 0xffl) << 32) + ((b[offset + 2] & 0xffl) << 40) + ((b[offset + 1] & 0xffl) << 48) + (((long) b[offset + 0]) << 56));
		return Double.longBitsToDouble(j);
	}

	protected void setBoolean(boolean val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Writes 1 or 0, which getBoolean reads back as true or false.
		b[offset] = (byte) (val ? 0x01 : 0x00);
	}

	protected void setUnicodeCharacter(char val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		b[offset + 1] = (byte) ((val >>> 0) & 0xFF);
		b[offset + 0] = (byte) ((val >>> 8) & 0xFF);
	}

	protected void setCharacter(char val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Only the low 8 bits of the char are stored.
		b[offset + 0] = (byte) (val);
	}
	
	protected void setUnsignedSingleByteShort(short val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Example: 200 is accepted and stored as 0xC8, which getSignedSingleByteShort would read
		// as -56.
		if (val < 0 || val > MAX_UNSIGNED_SINGLE_BYTE_SHORT) {
			throw new IllegalArgumentException("Converting " + val + " to a single byte short failed! Only values between 0.."
				+ MAX_UNSIGNED_SINGLE_BYTE_SHORT + " are allowed!");
		}
		b[offset + 0] = (byte) (val >>> 0);
	}
	
	protected void setSignedSingleByteShort(short val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(1);
		// Limited to -128..127 so the value survives the sign-extending read.
		if (val < Byte.MIN_VALUE || val > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("Converting " + val + " to a single byte short failed! Only values between "
					+ Byte.MIN_VALUE + ".." + Byte.MAX_VALUE + " are allowed!");
		}
		b[offset + 0] = (byte) (val >>> 0);
	}

	/**
	 * Has no range check: the short's 16 bits are stored as they are, so -1 becomes {0xFF, 0xFF}
	 * and getUnsignedShort reads 65535.
	 */
	protected void setUnsignedShort(short val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		b[offset + 1] = (byte) (val >>> 0);
		b[offset + 0] = (byte) (val >>> 8);
	}

	protected void setUnsignedShort(int val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(2);
		// Example: 65534 is stored as {0xFF, 0xFE}, while 65536 or -1 throws.
		if (val < 0 || val > MAX_UNSIGNED_SHORT) {
			throw new IllegalArgumentException("Converting " + val + " to a 2 byte short failed! Only values between 0.."
				+ MAX_UNSIGNED_SHORT + " are allowed!");
		}
		b[offset + 1] = (byte) (val >>> 0);
		b[offset + 0] = (byte) (val >>> 8);
	}

	protected void setSignedInteger(int val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// Bytes are written lowest first, from the end of the field back toward offset.
		b[offset + 3] = (byte) (val >>> 0);
		b[offset + 2] = (byte) (val >>> 8);
		b[offset + 1] = (byte) (val >>> 16);
		b[offset + 0] = (byte) (val >>> 24);
	}

	protected void setUnsignedInteger(long val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// After this check, the low 32 bits of the long are exactly the value.
		if (val < 0 || val > MAX_UNSIGNED_INTEGER) {
			throw new IllegalArgumentException("Converting " + val + " to a 4 byte unsigned integer failed! Only values between 0.."
				+ MAX_UNSIGNED_INTEGER + " are allowed!");
		}
		b[offset + 3] = (byte) (val >>> 0);
		b[offset + 2] = (byte) (val >>> 8);
		b[offset + 1] = (byte) (val >>> 16);
		b[offset + 0] = (byte) (val >>> 24);
	}
	
	protected void setSignedLong(long val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(8);
		// Eight bytes, big-endian, the inverse of getSignedLong.
		b[offset + 7] = (byte) (val >>> 0);
		b[offset + 6] = (byte) (val >>> 8);
		b[offset + 5] = (byte) (val >>> 16);
		b[offset + 4] = (byte) (val >>> 24);
		b[offset + 3] = (byte) (val >>> 32);
		b[offset + 2] = (byte) (val >>> 40);
		b[offset + 1] = (byte) (val >>> 48);
		b[offset + 0] = (byte) (val >>> 56);
	}

	protected void setFloat(float val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(4);
		// The float's IEEE 754 bits are written big-endian, the inverse of getFloat.
		final int i = Float.floatToIntBits(val);
		b[offset + 3] = (byte) (i >>> 0);
		b[offset + 2] = (byte) (i >>> 8);
		b[offset + 1] = (byte) (i >>> 16);
		b[offset + 0] = (byte) (i >>> 24);
	}

	protected void setDouble(double val) {
		final byte b[] = getByteArray();
		assertLengthForConversion(8);
		// The double's IEEE 754 bits are written big-endian, the inverse of getDouble.
		final long j = Double.doubleToLongBits(val);
		b[offset + 7] = (byte) (j >>> 0);
		b[offset + 6] = (byte) (j >>> 8);
		b[offset + 5] = (byte) (j >>> 16);
		b[offset + 4] = (byte) (j >>> 24);
		b[offset + 3] = (byte) (j >>> 32);
		b[offset + 2] = (byte) (j >>> 40);
		b[offset + 1] = (byte) (j >>> 48);
		b[offset + 0] = (byte) (j >>> 56);
	}

	public abstract T getValue();

	public abstract void setValue(T val);
	
	/**
	 * Sets the field value from a long value; unsupported unless overridden by a field type.
	 * @param val The value to set.
	 */
	public void setValueFromLong(long val) {
		// Throws unless a field type overrides it, and names the type and its definition in the
		// message.
		throw new UnsupportedOperationException(
				"Failed to convert the field value from a long value (" + val + ")! Field type: "
			+ getClass().getSimpleName() + ": " + getDefinitionString());
	}

	/**
	 * Fill byte used by initialize; subclasses may return another value.
	 */
	protected byte getInitialByteValue() {
		return 0;
	}

	/**
	 * Overwrites offset to offset + length - 1 and goes through the checked accessor, so a missing
	 * or short array throws.
	 */
	public void initializeAllBytesWith(byte initByteValue) {
		final byte b[] = getByteArray();
		for (int i = offset; i < offset + length; i++) {
			b[i] = initByteValue;
		}
	}

	public void initialize() {
		final byte initial = getInitialByteValue();
		initializeAllBytesWith(initial);
	}

	public void initializesExpectingEmptyByteArray() {
		final byte initial = getInitialByteValue();
		// A new Java byte array is already all zeros, so only a non-zero fill byte needs writing.
		if (initial != 0) {
			initializeAllBytesWith(initial);
		}
	}
	
	public abstract String getDefinitionString();

	/**
	 * Returns a more or less readable string representation of the value and byte string.
	 */
	@Override
	public String toString() {
		// Builds [prefix.]name=value [bytes]; without an array the value is null and each byte
		// shows as "--", e.g. "x=null [----]" for 2 bytes.
		StringBuilder b = new StringBuilder();
		if (fieldNamePrefix != null) {
			b.append(fieldNamePrefix).append(".");
		}
		b.append(fieldName);
		b.append("=");
		if (!isInitialized()) {
			b.append("null");
			b.append(" [");
			for (int i = 0; i < length; i++) {
				b.append("--");
			}
			b.append("]");
		} else {
			b.append(getValueAsString());
			b.append(" [");
			b.append(toByteString());
			b.append("]");
		}
		return b.toString();
	}

	/**
	 * Provides the bytes of the field as hex or dual string (for bit field types).
	 * @return the bytes of the field as hex or dual string (for bit field types)
	 */
	public String toByteString() {
		// Defaults to hex; BitField prints bits instead.
		return toHexString();
	}

	/**
	 * Provides the bytes of the field as hex string.
	 * @return the bytes of the field as hex string
	 */
	public String toHexString() {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each byte goes through the checked getByteArray and is converted by ByteUtilities.
			b.append(ByteUtilities.toHex(getByteArray()[offset + i]));
		}
		return b.toString();
	}

	/**
	 * Provides the value as string (without bytes).
	 * @return the value as string (without bytes)
	 */
	public String getValueAsString() {
		// String.valueOf turns a null value into "null".
		return String.valueOf(getValue());
	}

	/**
	 * Provides the value and bytes of the field as string but in context of the underlying byte array (field index positions).
	 * @return the string representation of the (current) field's value and byte string
	 * in context of the underlying byte array 
	 */
	public String toStringVerbose() {
		StringBuilder b = new StringBuilder();
		b.append(toString());
		// The end position is exclusive: offset 4 and length 2 give "@Byte#4-6".
		b.append("@Byte#");
		b.append(offset);
		b.append("-");
		b.append(offset + length);
		return b.toString();
	}

}
