package com.raltaro.wasoc.api.util.bytefield;

/**
 * This class abstracts a low-level {@link ByteArrayFieldTelegramBlock} building block
 * as used to build up an {@link AbstractByteArrayFieldTelegram}. It is
 * mainly used if only a part of an existing {@link AbstractByteArrayFieldTelegram}
 * content has to be processed or if this specific part is used redundantly.
 */
public abstract class AbstractByteArrayFieldTelegramBlock implements ByteArrayFieldTelegramBlock {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the block's own field definitions. They become part of the parent only once apply
	 * copies them into the parent's creator.
	 */
	protected final ByteArrayFieldCreator subFieldCreator = new ByteArrayFieldCreator(this);
	protected final ByteArrayFieldTelegramBlock parentTelegramBlock;
	protected String fieldNamePrefix;

	public AbstractByteArrayFieldTelegramBlock(ByteArrayFieldTelegramBlock parent) {
		this.parentTelegramBlock = parent;
	}

	/**
	 * The prefix is passed to the parent's creator along with the fields, and null adds none. The
	 * cast to T is unchecked, so a wrong type fails at the caller.
	 */
	public <T extends AbstractByteArrayFieldTelegramBlock> T apply(String prefix) {
		this.fieldNamePrefix = prefix; // optional: for dynamically created field names or optional fields of same type
		parentTelegramBlock.getFieldCreator().appendFieldsFrom(subFieldCreator, fieldNamePrefix);
		return (T) this;
	}

	public <T extends AbstractByteArrayFieldTelegramBlock> T apply() {
		return apply(null);
	}

	public String getFieldNamePrefix() {
		return fieldNamePrefix;
	}

	public <T extends ByteArrayFieldTelegramBlock> T getParentBlock() {
		return (T) parentTelegramBlock;
	}

	/**
	 * A block has no bytes of its own, so its fields address the parent's array.
	 */
	@Override
	public byte[] getByteArray() {
		return parentTelegramBlock.getByteArray();
	}

	@Override
	public ByteArrayFieldCreator getFieldCreator() {
		return subFieldCreator;
	}

	/**
	 * Provides the string representation of the (current) block's field values.
	 * @return the string representation of the (current) block's field values
	 */
	public String toFieldValueString() {
		return subFieldCreator.toString();
	}

	/**
	 * Provides the string representation of the (current) block's field values
	 * in context of the underlying byte array (field index positions).
	 * @return the string representation of the (current) block's field values
	 * in context of the underlying byte array
	 */
	public String toStringVerbose() {
		return subFieldCreator.toStringVerbose();
	}

	/**
	 * Provides the string representation of the block's definition.
	 * @return the string representation of the block's definition
	 */
	public String toDefinitionString() {
		return subFieldCreator.getDefinitionString();
	}

	public abstract String toShortString();
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		// Only a missing array counts as not initialized here. An empty parent array goes on to
		// the field output.
		if (getByteArray() == null) {
			b.append(getClass().getSimpleName()).append(": NOT-INITIALIZED! Definition: ");
			b.append(getFieldCreator().getDefinitionString());
		} else {
			final String shortString = toShortString();
			if (shortString != null) {
				b.append(shortString).append(" // ");
			}
			b.append(getFieldCreator().toString());
		}
		
		return b.toString();
	}

}
