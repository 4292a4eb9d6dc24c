package com.raltaro.wasoc.internal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last capacity elements added; the oldest is dropped when a new one does not fit. Not
 * synchronized, the owner guards it.
 *
 * @param <T> the element type
 */
public class WaSocRingBuffer<T> {

	private final int capacity;
	/**
	 * ArrayDeque rejects null, so add(null) throws NullPointerException.
	 */
	private final ArrayDeque<T> elements = new ArrayDeque<>();

	public WaSocRingBuffer(int capacity) {
		this.capacity = capacity;
	}

	public void add(T element) {
		elements.addLast(element);
		// This is a loop, not a single removal. With capacity 0, every added element is removed at
		// once.
		while (elements.size() > capacity) {
			elements.removeFirst();
		}
	}

	/**
	 * @return a copy of the elements, oldest first
	 */
	public List<T> getElements() {
		return new ArrayList<>(elements);
	}
}
