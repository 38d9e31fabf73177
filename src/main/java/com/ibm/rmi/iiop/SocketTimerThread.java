package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.transport.ConnectionTableImpl;

/**
 * SocketTimerThread
 * Periodically asks the connection table to remove connections whose
 * outgoing writes are taking too long.
 */
public class 
SocketTimerThread extends Thread
{
    private static final String CLASS = SocketTimerThread.class.getName();
    ConnectionTableImpl conTab;
    private long socketWriteTimeout = Long.MAX_VALUE;
    private boolean isShutdownPending = false;


    public
    SocketTimerThread (ConnectionTableImpl conTab, long timeout) {
	this.conTab = conTab;
	this.socketWriteTimeout = timeout;
	// Daemon, so this timer alone does not keep the JVM running.
	setDaemon(true);
    }

    public void 
    run() {
	final String m = "run";
	while ( ! isShutdownPending ) {
	    try {
		// The thread sleeps before each sweep, so the first sweep comes one full timeout after
		// start and the interval equals the write timeout.
		Thread.sleep( this.socketWriteTimeout );
		conTab.removeConnectionsStuckInWrite ( );
	    } catch ( InterruptedException ie ) {
		// An interrupt with no shutdown pending is ignored and the loop sleeps again.
		if ( isShutdownPending ) {
		    // thread has been interrupted, drop out of the run loop.  Note
		    // if thread gets interrupted when shutdown is pending then 
		    // this is by design. (ie. no real error).
		    Trc.warn ( "SocketWriteTimer interrupted with shutdown pending",
		       CLASS, m + ":59" );
		    break;
		}
	    } catch ( Exception e ) {
		// Other failures are logged and the loop keeps running, so one bad sweep does not end the
		// timer.
		Trc.ffdc ( e, CLASS, m + ":66" );
	    }
	}
    }

    public void
    setShutdownPending() {
	// The flag is checked only between sleeps; unless the thread is also interrupted, it stops
	// only after the current sleep and sweep finish.
	this.isShutdownPending = true;
    }

}
