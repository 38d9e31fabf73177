/*
 * Links the ORB and a pluggable Transport, and most methods delegate straight to the Transport.
 * theTransport starts null, so setTransport must run before get, initTransports or any other
 * delegating method. Connections returned by get are stamped with the partner version carried in
 * the profile. initTransports runs the transport's initialization at most once successfully, and
 * getServerIIOPProfile triggers it before reading the server profile.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.transport.ConnectionTableImpl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * This class is used to facilitate communication between the transport package and
 * the ORB
 */

public class TransportManager implements ORBForTransports,TransportInterface {

    private Transport    theTransport             = null;
    private GIOPImpl     theGIOPImpl              = null;
    private ORB          theORB                   = null;
    /**
     * serverInitStarted claims the right to initialize, and serverHasBeenInitialized records
     * success. The fast path in initTransports returns only when both flags are true.
     */
    private AtomicBoolean serverHasBeenInitialized = new AtomicBoolean(false);
    private AtomicBoolean serverInitStarted        = new AtomicBoolean(false);

    public TransportManager (ORB orb, GIOPImpl gi) {
        theGIOPImpl = gi;
        theORB = orb;
    }

    public Connection getConnection(IOR ior, ClientDelegate del, String testname) {
        // Takes the IOR's profile and delegates to get. The ClientDelegate is passed as the
        // ClientSubcontract parameter.
        return get((Profile) ior.getProfile(), del, testname);
    }

    public Connection get(Profile profile, ClientSubcontract del, String testname) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "get:99",
                 "before calling Transport.getConnection");
        }
        // The cast assumes the transport hands back this package's Connection type.
        Connection connection = (Connection)theTransport.getConnection(profile, testname, del);

        // Partner versions of -1 and 0 are skipped, which leaves the connection's partner version
        // untouched.
        if (profile != null && profile.getPartnerVersion() != -1 &&
                               profile.getPartnerVersion() != 0) {
            int partnerVersion = profile.getPartnerVersion();

            // The int packs two shorts. For example, 0x00010002 splits into high part 1 (via >>>
            // 16) and low part 2 (via & 0xFFFF).
            connection.setPartnerVersion((short) (partnerVersion >>> 16),
                                         (short) (partnerVersion & 0xFFFF),
                                          profile.getPartnerExtended());
        }

        return connection;
    }

    public void setTransport(Transport transport) {
        theTransport = transport;
    }

    public ORBConnection createORBConnection() {
        // Matches createORBConnectionForServer except that the last constructor argument is false
        // here instead of true.
        ORBConnection c = new Connection(theORB, theGIOPImpl, false);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnection:133",
                 " created " + c);
        }
        return c;
    }

    public ORBConnection createORBConnectionForServer() {
        ORBConnection c = new Connection(theORB, theGIOPImpl, true);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnectionForServer:150",
                 " created " + c);
        }
        return c;
    }

    public void initTransports() {
        // Fast path once initialization has finished, with no compare-and-set or lock needed.
        if (serverInitStarted.get() == true &&
            serverHasBeenInitialized.get() == true) {
            return;
        }
        // Only the thread that wins the compare-and-set initializes. A thread that loses waits for
        // the lock until the winner is done, and retries only if the winner failed.
        synchronized (this) {
            if (serverInitStarted.compareAndSet(false,true)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "initTransports:168",
                         "before calling Transport.initTransports");
                }

                try {
                    // If this throws, the finally block resets serverInitStarted before the
                    // exception propagates, so the next caller takes the lock and retries.
                    theTransport.initTransports();
                    serverHasBeenInitialized.set(true);
                } finally {
                    // Initialization failed; allow a later attempt
                    if (serverHasBeenInitialized.get() == false) {
                        serverInitStarted.set(false);
                    }
                }
            }
        }
    }

    public Profile getServerIIOPProfile() {
        // Initialization runs first. If it throws, the exception reaches the caller and no profile
        // is read.
        initTransports();
        return (Profile) theTransport.getIIOPProfile();
    }

    public String getProperty(String name) {
        return theORB.getProperty(name);
    }

    public void createListener(final int portNo) {
        theTransport.createListener(portNo);
    }

    public void shutdown() {
        theTransport.shutdown();
    }

    public String getHostIPAddress(String inetHost) {
        return theTransport.getHostIPAddress(inetHost);
    }

    public String getLocalHost() {
        return theTransport.getLocalHost();
    }

    public void setTransportData(Object data) {
        theTransport.setTransportData(data);
    }

    public Object getTransportData() {
        return theTransport.getTransportData();
    }

    public int getConnectTimeout() {
        return theORB.getConnectTimeout();
    }

    public String getUserSpecifiedLocalHost() {
        return theORB.getUserSpecifiedLocalHost();
    }

    /**
     * Returns the underlying transport.
     */
    Transport getTheTransport() {
        return theTransport;
    }

    public ConnectionTableImpl getConnectionTable() {
        // Only TransportBase implementations expose a connection table, so for any other transport
        // the result is null and callers must check it.
        if ( theTransport instanceof TransportBase ) {
            return (ConnectionTableImpl )
                       ((TransportBase)theTransport).getConnectionTable();
        }
        return null;
    }

}
