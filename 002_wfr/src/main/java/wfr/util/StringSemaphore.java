/*
 * Gives named one-permit fair locks, shared across the JVM through a static map; the semaphore for
 * an id is created on first use and kept. acquire waits up to timeout milliseconds and returns
 * false on timeout or interrupt.
 */
package wfr.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StringSemaphore {

	private static Logger logger = Logger.getLogger(StringSemaphore.class);
	private static ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<>();

	private static final Semaphore getSemaphore(String id) {
		Semaphore retValue;
	    retValue = semaphores.get(id);
	    if (retValue == null) {
	        // The second lookup under the map's lock makes two threads asking for a new id get the
	        // same semaphore.
	        synchronized (semaphores) {
	        	retValue = semaphores.get(id);
	            if (retValue == null) {
	            	retValue = new Semaphore(1, true);
	            	semaphores.put(id, retValue);
	            }
	        }
	    }
	    return retValue;
	}
	
	public static final boolean acquire (String id, long timeout) {
		try {
			return getSemaphore(id).tryAcquire(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(e);
			return false;
		}
	}

	public static final void release (String id) {
		Semaphore semaphore = getSemaphore(id);
		// Releasing only when no permit is free keeps the count at one at most, so an extra
		// release cannot let two holders in.
		if (semaphore.availablePermits () == 0) {
			semaphore.release(1);
		}
	}
}
