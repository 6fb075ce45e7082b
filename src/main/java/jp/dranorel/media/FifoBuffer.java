/*
 * First-in-first-out queue shared between threads: producers call addObject, and consumers call
 * getObject, which blocks on this object's monitor until an add, a timeout or close wakes it.
 */
package jp.dranorel.media;

import java.util.Vector;

public class FifoBuffer {
	private static int buffer_size = 30;
	private int nbObjects = 0;
	private Vector<Object> fifo = new Vector<Object>();

	public FifoBuffer() {
	}

	synchronized public void addObject(Object obj) {
		// Overflow discards the whole backlog, not just the oldest item; because the test is >,
		// the queue holds up to 31 items and the 32nd add clears it first.
		if (nbObjects > buffer_size)
		{
			fifo.clear();
			nbObjects = 0;
		}
		fifo.addElement(obj);
		nbObjects++;
		notifyAll();
	}

	synchronized public Object getObject() {
		Object obj = null;
		// It waits only once, so a wake-up from close, an interrupt or a competing consumer
		// returns null instead of waiting again.
		if (nbObjects == 0)
		{
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}
		if (nbObjects != 0)
		{
			obj = fifo.elementAt(0);
			fifo.removeElementAt(0);
			nbObjects--;
			notifyAll();
		}
		return obj;
	}

	synchronized public Object getObject(int wait_time) {
		Object obj = null;
		if (nbObjects == 0)
		{
			try {
				wait(wait_time);
			} catch (InterruptedException ie) {
			}
		}
		if (nbObjects != 0)
		{
			obj = fifo.elementAt(0);
			fifo.removeElementAt(0);
			nbObjects--;
			notifyAll();
		}
		return obj;
	}

	synchronized public void close() {
		notifyAll();
	}
}
