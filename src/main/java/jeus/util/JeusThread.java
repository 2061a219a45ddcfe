/*
 * A thread that tracks the Runnable it is running: beginRunnable stamps the start time and class
 * name, and endRunnable clears the name and returns that time.
 */
package jeus.util;

public class JeusThread extends Thread {
	private String currentRunnableClassName;
	private long beginTime;
	private int sequence;

	public JeusThread(Runnable runnable, String name, int sequence) {
		// The sequence is appended to the name: "worker" and 3 give "worker3".
		super(runnable, name + sequence);
		this.sequence = sequence;
	}

	public void beginRunnable(Runnable runnable) {
		beginTime = System.currentTimeMillis();
		currentRunnableClassName = runnable.getClass().getName();
	}

	public long endRunnable() {
		currentRunnableClassName = null;
		return beginTime;
	}

	public String getCurrentRunnableClassName() {
		return currentRunnableClassName;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public int getSequence() {
		return sequence;
	}
}
