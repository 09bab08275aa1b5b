package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack that can also pop several items at once, in the order they were pushed.
 */
public class Stack<T> {

	private final List<T> items = new ArrayList<>();

	public void push(T item) {
		items.add(item);
	}

	public T pop() {
		// On an empty stack this throws IndexOutOfBoundsException, and so does peek.
		return items.remove(items.size() - 1);
	}

	/**
	 * @return the top n items, the lowest first, in a list that may be changed
	 */
	public List<T> pop(int n) {
		// The sublist is a view of the items. It is copied before clear removes those items from
		// the stack. n = 0 gives an empty list; n larger than the size throws
		// IndexOutOfBoundsException.
		List<T> top = items.subList(items.size() - n, items.size());
		List<T> popped = new ArrayList<>(top);
		top.clear();
		return popped;
	}

	public T peek() {
		return items.get(items.size() - 1);
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public int size() {
		return items.size();
	}

}
