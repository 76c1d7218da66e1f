/*
 * FIFO list whose methods all lock the instance. pop() returns null when the list is empty, while
 * pop(index) and get(index) throw for an index out of range. No method waits for items to arrive.
 */
package com.ap3.jpos.util;

import java.util.LinkedList;

public class BQueue<T> {
	private LinkedList<T> list = new LinkedList<T>();

	public synchronized void addLast(T item) {
		list.addLast(item);
	}

	public synchronized T pop() {
		return list.pollFirst();
	}

	public synchronized T pop(int index) {
		return list.remove(index);
	}

	public synchronized T get(int index) {
		return list.get(index);
	}

	public synchronized int getLength() {
		return list.size();
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized void clear() {
		list.clear();
	}
}
