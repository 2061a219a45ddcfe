/*
 * Circular FIFO buffer over an array that doubles when full. front indexes the empty slot just
 * before the oldest element and rear indexes the newest element, so front == rear means empty, and
 * an array of length size holds at most size - 1 elements. add enqueues at rear, getFront dequeues
 * after front, and addFront pushes ahead of the oldest element. getIndex and deleteItems work on
 * raw array slots, not queue positions.
 */
package jeus.util;

import java.io.Serializable;

/**
 * implementation for circulated queue
 */
public class Queue implements Serializable {
	private Object[] queue;

	/**
	 * Used by the no-argument constructor and by clear.
	 */
	final int defaultSize = 10;
	/**
	 * Array length, not element count; see size().
	 */
	private int size;
	private int front;
	private int rear;

	public Queue() {
		queue = new Object[defaultSize];
		size = defaultSize;
	}

	public Queue(int initialSize) {
		queue = new Object[initialSize];
		size = initialSize;
	}

	public boolean isEmpty() {
		if (front == rear) {
			return true;
		}
		return false;
	}

	public void add(Object target) {
		// If advancing rear lands on front, the array is full; queueFull grows it and leaves rear
		// on the free slot after the old elements.
		rear = (rear + 1) % size;
		if (front == rear) {
			queueFull();
		}

		queue[rear] = target;
	}

	public void addFront(Object obj) {
		if ((rear + 1) % size == front) {
			queueFull();
			// queueFull() places rear one past the last element when called from here
			rear--;
		}

		queue[front] = obj;
		front--;
		if (front < 0)
			front = size - 1;
	}

	public int getIndex(Object obj) {
		if (rear == front) {
			return -1;
		}

		if (rear > front) {
			for (int i = front + 1; i <= rear; i++) {
				if (obj.equals(queue[i])) {
					return i;
				}
			}
		}

		else {
			for (int i = front + 1; i < size; i++) {
				if (obj.equals(queue[i])) {
					return i;
				}
			}

			for (int i = 0; i <= rear; i++) {
				if (obj.equals(queue[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	public boolean contains(Object obj) {
		if (getIndex(obj) > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Drops every element from the oldest through slot index (as returned by getIndex) by moving
	 * front onto it; the skipped slots are not cleared. Returns false when index is not an
	 * occupied slot, and in the unwrapped case the newest slot at rear is refused too.
	 */
	public boolean deleteItems(int index) {
		if (rear > front) {
			if (index < rear && front < index) {
				front = index;
				return true;
			}

		} else { // rear <= front
			if (index < size && (front < index || index < rear) && index > -1) {
				front = index;
				return true;
			}
		}

		return false;
	}

	/**
	 * Unrolls the wrapped contents into a doubled array starting at index 1: slots
	 * front+1..size-1, then 0..front-1. Example: size 4, front 2, elements in slots 3, 0, 1 land
	 * in 1, 2, 3; then front becomes 0, rear 4 and size 8.
	 */
	private void queueFull() {
		Object[] newQueue = new Object[2 * size];
		System.arraycopy(queue, front + 1, newQueue, 1, size - front - 1);
		System.arraycopy(queue, 0, newQueue, size - front, front);

		queue = newQueue;
		front = 0;
		rear = size;
		size = size * 2;
	}

	public Object getFront() {
		if (front == rear) {
			return null;
		}

		front = (front + 1) % size;
		Object obj = queue[front];
		// Clears the slot so the queue no longer holds the dequeued object.
		queue[front] = null;
		return obj;
	}

	public Object peekRear() {
		if (front == rear)
			return null;

		return queue[rear];
	}

	public Object peekFront() {
		if (front == rear) {
			return null;
		}

		return queue[(front + 1) % size];
	}

	public Object[] getAll() {
		if (rear > front) {
			Object[] allData = new Object[rear - front];
			System.arraycopy(queue, front + 1, allData, 0, rear - front);
			front = 0;
			rear = 0;
			// The drained queue keeps its current capacity.
			queue = new Object[size];
			return allData;
		} else if (front > rear) {
			// Wrapped case: size 8, front 6, rear 2 holds slots 7, 0, 1, 2, which is 8 - (6 - 2) =
			// 4 elements.
			Object[] allData = new Object[size - (front - rear)];
			System.arraycopy(queue, front + 1, allData, 0, size - front - 1);
			System.arraycopy(queue, 0, allData, size - front - 1, rear + 1);
			front = 0;
			rear = 0;
			queue = new Object[size];
			return allData;
		} else {
			return new Object[0];
		}
	}

	public Object[] browse() { // just get the list by Object Array.
		if (rear > front) {
			Object[] allData = new Object[rear - front];
			System.arraycopy(queue, front + 1, allData, 0, rear - front);
			return allData;
		} else if (front > rear) {
			Object[] allData = new Object[size - (front - rear)];
			System.arraycopy(queue, front + 1, allData, 0, size - front - 1);
			System.arraycopy(queue, 0, allData, size - front - 1, rear + 1);
			return allData;
		} else {
			// Unlike getAll, an empty queue yields null here.
			return null;
		}
	}

	public int size() {
		if (rear == front) {
			return 0;
		} else if (rear > front) {
			return rear - front;
		} else {
			// Wrapped count: size 8, front 6, rear 2 gives 8 - 6 + 2 = 4.
			return size - front + rear;
		}
	}

	void printQueue() {
		System.out.print("[Queue] queue : ");
		for (int i = 0; i < size; i++) {
			System.out.print(i + " ");
		}
		System.out.println("");
		System.out.print("[Queue] queue : ");
		for (int i = 0; i < size; i++) {
			System.out.print(queue[i] + " ");
		}
		System.out.println("");
	}

	public void clear() {
		front = 0;
		rear = 0;
		// Capacity returns to defaultSize even when the queue was built with another initial size.
		size = defaultSize;
		queue = new Object[size];
	}
}
