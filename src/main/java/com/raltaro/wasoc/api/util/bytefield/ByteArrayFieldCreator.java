package com.raltaro.wasoc.api.util.bytefield;

import com.raltaro.wasoc.api.util.ByteUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper for the editing and creation of {@link ByteArrayField}s.
 */
public class ByteArrayFieldCreator implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** Contains the byte array container whose{@link ByteArrayField}s are created or edited by this fieldCreator */
	protected final ByteArrayContainer byteArrayContainer;
	
	/** Actual offset where ist starts with the field editor */
	protected int currentOffset = 0;
	
	/** list with all {@link ByteArrayField}s that are created by this field editor */
	protected List<ByteArrayField<?>> byteArrayFields = new ArrayList<ByteArrayField<?>>();
	
	
	public ByteArrayFieldCreator(ByteArrayContainer byteArrayContainer) {
		this.byteArrayContainer = byteArrayContainer;
	}

	/* NEEDED GETTERS */
	
	public int getOverallFieldLength() {
		return currentOffset;
	}
	
	public int getNumberOfFields() {
		return byteArrayFields.size();
	}
	
	/* CREATE NEW FIELDS*/
	
	public UnsignedSingleByteShortField create1ByteUnsignedShortField(String fieldName) {
		// The field is placed at the current offset, then the offset moves past it, so fields are
		// laid out back to back in call order.
		UnsignedSingleByteShortField field = new UnsignedSingleByteShortField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public SignedSingleByteShortField create1ByteSignedShortField(String fieldName) {
		SignedSingleByteShortField field = new SignedSingleByteShortField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	public UnsignedShortField create2ByteUnsignedShortField(String fieldName) {
		UnsignedShortField field = new UnsignedShortField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public UnsignedIntegerField create4ByteUnsignedIntegerField(String fieldName) {
		UnsignedIntegerField field = new UnsignedIntegerField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	public SignedShortField create2ByteSignedShortField(String fieldName) {
		SignedShortField field = new SignedShortField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	public SignedIntegerField create4ByteSignedIntegerField(String fieldName) {
		SignedIntegerField field = new SignedIntegerField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	public SignedLongField create8ByteSignedLongField(String fieldName) {
		SignedLongField field = new SignedLongField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public FloatField create4ByteFloatField(String fieldName) {
		FloatField field = new FloatField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public DoubleField create8ByteDoubleField(String fieldName) {
		DoubleField field = new DoubleField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public CharacterField create1ByteCharacterField(String fieldName) {
		CharacterField field = new CharacterField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for next field
		currentOffset += field.getLength();
		return field;
	}

	public UnicodeCharacterField create2ByteUnicodeCharacterField(String fieldName) {
		UnicodeCharacterField field = new UnicodeCharacterField(byteArrayContainer, currentOffset, fieldName);
		byteArrayFields.add(field);
		// increase for next field
		currentOffset += field.getLength();
		return field;
	}

	public StringField createNByteStringField(int length, String fieldName) {
		StringField field = new StringField(byteArrayContainer, currentOffset, length, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	
	public BitField createSingleByteBitFieldMSBFirst(String fieldName) {
		BitField field = new BitField(byteArrayContainer, currentOffset, 1, true, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	
	public BitField createSingleByteBitFieldLSBFirst(String fieldName) {
		BitField field = new BitField(byteArrayContainer, currentOffset, 1, false, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	public BitField createNByteBitFieldMSBFirst(int length, String fieldName) {
		BitField field = new BitField(byteArrayContainer, currentOffset, length, true, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	
	public BitField createNByteBitFieldLSBFirst(int length, String fieldName) {
		BitField field = new BitField(byteArrayContainer, currentOffset, length, false, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}
	
	
	public SubByteArrayField createNByteSubByteArrayField(int length, String fieldName) {
		SubByteArrayField field = new SubByteArrayField(byteArrayContainer, currentOffset, length, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	
	public SubByteArrayField createUnusedField(int length) {
		SubByteArrayField field = new SubByteArrayField(byteArrayContainer, currentOffset, length, "unused");
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	/**
	 * Pads with an unused field up to endIndex. If the offset is already at or past endIndex, a
	 * zero-length field is still added, so the field count grows by one either way.
	 */
	public SubByteArrayField createUnusedUpToIdx(int endIndex) {
		// get number of unused bytes
		int length = endIndex - currentOffset;
		if(length > 0) {
			return createUnusedField(length);
		} else {
			return createUnusedField(0);
		}
	}
	
	public UnicodeStringField createNByteUnicodeStringField(int length, String fieldName) {
		UnicodeStringField field = new UnicodeStringField(byteArrayContainer, currentOffset, length, fieldName);
		byteArrayFields.add(field);
		// increase for nex field
		currentOffset += field.getLength();
		return field;
	}

	/**
	 * Moves the other creator's field objects into this layout by resetting their offsets, so
	 * afterwards they no longer sit at their old positions. The values are still read from the
	 * container each field was created with.
	 */
	public void appendFieldsFrom(ByteArrayFieldCreator fieldCreator, String fieldNamePrefix) {
		List<ByteArrayField<?>> fields = fieldCreator.getAllFields();
		for (ByteArrayField<?> field : fields) {
			// add field to this fieldCreator
			// adjust offset since field may have another one and adjust current offset
			field.resetOffset(currentOffset);
			// if a prefix for the field name was defined add it
			if(fieldNamePrefix != null && !fieldNamePrefix.isEmpty()) {
				StringBuilder prefix = new StringBuilder();
				prefix.append(fieldNamePrefix);
				// if the field itself as field name prefixes them add these too
				if(field.getFieldNamePrefix() != null) {
					prefix.append(".").append(field.getFieldNamePrefix());
				}
				field.setFieldNamePrefix(prefix.toString().intern());
			}
			// and store for localAccess but take its value (link) to the byte array from the other fieldCreator
			byteArrayFields.add(field);
			// increase for next
			currentOffset += field.getLength();
		}
	}
	
	public void appendFieldsFrom(ByteArrayFieldCreator fieldCreator) {
		appendFieldsFrom(fieldCreator, null);
	}

	
	/**
	 * Every field is initialized in creation order, so later fields overwrite any bytes they share
	 * with earlier ones.
	 */
	public void initializeFieldsExpectingEmptyByteArray() {
		for (ByteArrayField<?> field : byteArrayFields) {
			field.initializesExpectingEmptyByteArray();
		}
	}
	
	public void initializeFields() {
		for (ByteArrayField<?> field : byteArrayFields) {
			field.initialize();
		}
	}
	
	/**
	 * This is a read-only view, not a copy, so later additions show up in it.
	 */
	public List<ByteArrayField<?>> getAllFields() {
		return Collections.unmodifiableList(byteArrayFields);
	}
	
	/**
	 * Field definitions are joined with "|", for example "SS|IIII|CCC" for a short, an int and a
	 * 3-byte string.
	 */
	public String getDefinitionString() {
		StringBuilder b = new StringBuilder();
		for (ByteArrayField<?> field : byteArrayFields) {
			if(b.length() > 0) {
				b.append("|");
			}
			b.append(field.getDefinitionString());
		}
		return b.toString();
	}
	
	/**
	 * Any failure is caught and recorded, so toString never throws for a field error. After a
	 * failure the definition and a hex dump of the whole array are appended.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		boolean exceptionOccurred = false;
		try {
			b.append(byteArrayContainer.getClass().getSimpleName());
			b.append(":");
			if(byteArrayContainer.getByteArray() == null) {
				b.append(" NOT-INITIALIZED! Definition: ").append(getDefinitionString());
			} else {
				int cnt = 0;
				for (ByteArrayField<?> field : byteArrayFields) {
					if(cnt++ > 0) {
						b.append("|");
					}
					// PRINT value-NAME
					b.append(field.getCompleteFieldName());
					b.append("=");
					// PRINT VALUE
					if(field.isInitialized()) {
						try {
							b.append(field.getValueAsString());
						} catch (Throwable e) {
							// something  is wrong
							b.append("->Exception: ").append(e.toString());
							exceptionOccurred = true;
						}
					} else {
						b.append("null");
					}
				}				
			}
		} catch (Throwable e) {
			exceptionOccurred = true;
			b.append("!!!EXCEPTION occured: "+e+"!!!");
		} 
		if(exceptionOccurred) {
			// if exception occred add definition and hex bytes
			b.append(" Definition: ");
			b.append(getDefinitionString());
			b.append(" Telegram(HexCode): ");
			b.append(ByteUtilities.toHex(byteArrayContainer.getByteArray()));
		}
		return b.toString();
	}

	public String toStringVerbose() {
		return String.valueOf(byteArrayFields);
	}
	
	
}
