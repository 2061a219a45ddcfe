/*
 * Mutable holder pairing an int file descriptor with a timeout, which is 0 until set; toString
 * shows only the descriptor, for example "(fd=5)".
 */
package jeus.util.net;

public class JeusFileDescriptor {
	private int fd;
	private int timeout;

	public JeusFileDescriptor(int fd) {
		this.fd = fd;
	}

	public void setFileDescriptor(int fd) {
		this.fd = fd;
	}

	public int getFileDescriptor() {
		return this.fd;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public String toString() {
		return "(fd=" + this.fd + ")";
	}
}
