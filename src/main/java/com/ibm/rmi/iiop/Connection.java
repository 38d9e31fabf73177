package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * One instance per transport connection; its monitor guards the State field, the purge and
 * fragment-registration sections and the request counter, so those all serialize with each other.
 */
public class Connection
  implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo
{

    /**
     * Class name passed to every Trc call as the source identifier.
     */
    private static final String CLASS = Connection.class.getName();

    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED    = true;
    
    // Value pushed onto LinkedList for fragmented requests
    public static final Object END_FRAG = new Object();
    /**
     * Sentinel compared by identity; processInput pushes it to the front of a request's fragment
     * list when a CancelRequest arrives, so the reader sees the cancel before any fragments still
     * queued behind it.
     */
    public static final Object CANCEL_REQUEST = new Object();

    // Global counter, used in computing connection suitability
    private static AtomicLong globalTimeCounter = new AtomicLong( 0 );

    
    /**
     * Type-safe state constants compared with ==; the string is only for traces. OPENING is set in
     * the constructor, ESTABLISHED by setStreams, FAILING by a failed send, ABORT or CLOSE_RECVD
     * by purge_calls, CLOSE_SENT after a server sends CloseConnection, and CLOSED at the end of a
     * purge.
     */
    public static class State 
    {
       private final String type;
 
       /**
        * Private so the constants declared below are the only instances, which is what makes the
        * identity comparisons valid.
        */
       private State( String type )
       {
           this.type = "State: " + type;
       }
 
       public String toString()
       {
           return type;
       }

       public static final State OPENING         = 
           new State( "OPENING (1)" );
 
       public static final State ESTABLISHED     = 
           new State( "ESTABLISHED (2)" );

       public static final State CLOSE_SENT      = 
           new State( "CLOSE_SENT (3)" );

       public static final State CLOSE_RECVD     = 
           new State( "CLOSE_RECVD (4)" );

       public static final State ABORT     = 
           new State( "ABORT (5)" );
       
       public static final State FAILING = 
           new State( "FAILING (6)" );        
       
       public static final State CLOSED          = 
           new State( "CLOSED (7)" );
    }


    /**
     * Cause passed to purge_calls: CONN_REBIND marks an orderly close and fails pending calls with
     * COMPLETED_NO, while CONN_ABORT and FAILING move to ABORT and fail them with COMPLETED_MAYBE.
     */
    public static class Reason
    {
       private final String type;
 
       private Reason( String type )
       {
           this.type = "Reason: " + type;
       }
 
       public String toString()
       {
           return type;
       }
 
       public static final Reason CONN_ABORT     = 
           new Reason( "CONN_ABORT (1)" );
 
       public static final Reason CONN_REBIND    = 
           new Reason( "CONN_REBIND (2)" );

       public static final Reason FAILING = 
           new Reason( "FAILING (6)" );                                   
    }


    protected ServerGIOP server;  /* server code - RequestHandler */
    /**
     * The code base reference is held in up to three forms (parsed IOR, pooled buffers, plain byte
     * array); each setter keeps one form and clears the others, and the getters rebuild missing
     * forms lazily under codeBaseServerIORLock.
     */
    private IOR codeBaseServerIOR = null; /* codeBase IOR */
    /* codeBase IOR byte buffers */
    private WsByteBuffer[] codeBaseServerIORBytes;
    /* codeBase IOR bytes */
    private byte[] codeBaseServerIORByteArray;
    /**
     * Built lazily by getFVDCodeBase and cleared by every code base setter, so it always matches
     * the current reference.
     */
    private FVDCodeBaseDelegate codeBaseDelegate = null;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * Endpoint copies filled by purge_calls just before the transport connection is removed; the
     * getters fall back to them only while transportConnection is null, and the ports read -1
     * until then.
     */
    private String remoteHost;
    private String localHost;
    private int remotePort = -1;
    private int localPort = -1;

    // variables added for the counting algorithm.
    private long useCount = 0;

    /**
     * Counts uses that came from a different thread than the previous use; updated only in
     * updateTimeStamp under countMutex together with useCount.
     */
    private long switchCount = 0;

    /**
     * Holds one UseMeter per thread that has used this connection, so each thread can tell how
     * many uses and switches happened since its own last use.
     */
    private ThreadLocal threadLocal = new ThreadLocal();

    private static class CountLock
    {
    }

    /**
     * Guards useCount and switchCount so both counters change atomically with respect to each
     * other.
     */
    private Object countMutex = new CountLock();

    /**
     * Per-thread snapshot of useCount (and of switchCount when a switch happened) at that thread's
     * last use; -1 means the thread has not recorded a value yet.
     */
    private static class UseMeter
    {
        long lastSwitch = -1;

        long lastUse = -1;
    }

    /**
     * Global counter value at the latest use; volatile because isMoreStaleThan and
     * considerForCurrentThread read it from other threads without locking.
     */
    protected volatile long timeStamp = 0;

    protected boolean isServer = false;
    /**
     * Request id to LinkedList of queued fragments, markers or exceptions for a fragmented
     * message; entries are created by handleFirstFragment and removed on the last fragment, in
     * doWork or through removeFragments.
     */
    private final Hashtable fragments = new Hashtable();
    /**
     * Request id to OutCallDesc for each call that is waiting for a reply; send and sendFragment
     * add entries and purge_calls fails and clears them.
     */
    private final Hashtable out_calls = new Hashtable();
    /**
     * Server requests currently being handled, adjusted by requestBegins and requestEnds; isBusy
     * and cleanUp treat any positive value as busy.
     */
    protected int requestCount = 0;
    private boolean processingInput = false;
    /**
     * Set by setContext; when true the message header is left to the channel framework and writes
     * go through callLink and giopConnCtx instead of outputStream.
     */
    private boolean useCFW = false;

    private final ORB orb;    
    /**
     * Timeouts come from the ORB in milliseconds as used with System.currentTimeMillis; a value of
     * zero means no deadline.
     */
    private final int requestTimeout;
    private final int locateTimeout;
    private final int fragTimeout;
    /**
     * True when a fragment timeout was configured, i.e. fragTimeout is not zero.
     */
    private final boolean finiteFragTimeout;
    private final boolean allowUserInterrupt;
    private TransportConnection transportConnection = null;
    
    private State state;

    /**
     * Opaque token handed out by getRemoveToken at most once.
     */
    private Object removeToken;

    protected boolean versionIdSent = false;

    /**
     * -1 means the partner version has not been learned yet; partnerMajor doubles as the set flag
     * for all three parts.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * Zero means unset; setStreamFormatVersion keeps the first non-zero value.
     */
    private byte streamFormatVersion = 0;

    /**
     * Separate locks so code set, addressing and reply-context updates do not contend with the
     * connection monitor.
     */
    private final Object codesetLock = new Object();
    private final Object addrDispLock = new Object();
    private final Object replyContextsLock = new Object();

    /**
     * Set once an IOR with code set information has been processed, whether or not negotiation
     * found a common set, so negotiation is not retried.
     */
    private boolean codeSetNegotiationCompleted = false;
    /**
     * Negotiated transmission code sets; zero means unset and the first non-zero value received
     * stays in place.
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;

    /**
     * Get the codeset info of the ORB
     * 
     * @return codeset component info
     */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo()
    {
        // Returns the ORB-wide native code set information, not the values negotiated for this
        // connection.
        return orb.getCodeSetComponentInfo();
    }

    /**
     * Starts with the ORB default and is replaced by setAddressingDisposition; respondTo and
     * doLocateRequestWork send it when a peer needs re-addressing.
     */
    private short addressingDisposition = 0;

    /**
     * Cached context arrays: connectionContexts is the full set sent first, requestContexts the
     * set sent after the initial exchange, replyContexts the set attached to replies.
     */
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    /**
     * True until the first send, sendFragment or respondTo, so isBusy reports a connection that
     * has not carried traffic yet as busy.
     */
    private boolean newConnection  = true;
    
    /**
     * Once set, getServiceContexts and getServiceContextReplyList stop sending the full initial
     * context set.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    private PMIPlugin pmiServer;
    
    /**
     * Read buffer for the non-channel path; messages are parsed in place starting at
     * startMsgOffset and stream objects are created over this same array.
     */
    byte[] buf;

    /**
     * Offset in buf where the next unparsed message begins.
     */
    private int startMsgOffset = 0;

    /**
     * Offset in buf just past the last byte read from the input stream.
     */
    private int endDataOffset = 0;

    /**
     * Bytes read but not yet consumed, i.e. endDataOffset minus startMsgOffset, refreshed by
     * createInputStream and advanced by readMoreData.
     */
    private int bytesAlreadyRead = 0;

    /**
     * Default size only; the constructor replaces it with the ORB buffer size before buf is
     * allocated.
     */
    private int bufferSize  = 2 * 1024;

    /**
     * Read-ahead is capped at this offset, and buffer compaction is triggered once data passes 80
     * percent of it.
     */
    private int halfBufferSize = bufferSize / 2;

    /**
     * Channel-framework reader and writer, also stored as inputStream and outputStream by
     * setContext.
     */
    private MessageReader inputContext; // interface type used for CFW read

    private MessageWriter outputContext; // interface type used for CFW write

    private GIOPConnectionContext giopConnCtx;
    
    /**
     * Link passed to writeTo on the channel-framework write path; set by the multiplexing
     * setContext overload.
     */
    private CallLink callLink;

    // field used in multiplex support
    private GIOPClientLink giopClientLink;

    public ORB getORB() {
        return orb;
    }
    
    /**
     * Returns null when no fragment list is open for the id.
     */
    public LinkedList getFragmentsList(int request_id) {
        return (LinkedList) fragments.get(new java.lang.Integer((request_id)));
    }
    
    public int getFragmentTimeout() {
        return fragTimeout;
    }
   
    public boolean allowUserInterrupt() {
        return allowUserInterrupt;
    }
    
    /**
     * Returns the removed list, or null if none was registered.
     */
    public Object removeFragments(Integer reqkey) {
        return fragments.remove(reqkey);
    }
    
    public boolean finiteFragTimeout(){
        return finiteFragTimeout;
    }

    
    private LSDPlugin lsdPlugin;
    private Object lsdLock = new Object();
    private boolean checkedLSDPlugin = false;

    /**
     * Looks up the ORB plugin once the ORB state is above 1 and caches it for later calls,
     * including a null result; before that it returns null without caching, so the lookup is tried
     * again on the next call. Callers in this class call it and then read the lsdPlugin field
     * directly.
     */
    private LSDPlugin getLSDPlugin()
    {
      /*
       * If the plugin has been checked for, return the reference.
       */
      synchronized(lsdLock) {
        if (checkedLSDPlugin) {
          return lsdPlugin;
        }
      }

      /*
       * If the ORB is active, setup the plugin.
       */
      if (orb.getState() > 1) {
        synchronized(lsdLock) {
          lsdPlugin = orb.getLSDPlugin();
          checkedLSDPlugin = true;
        }
        return lsdPlugin;
      }

      return null;
    }

    /*
     * locate section
     */

    public IOR locate( int requestId, IOR ior,IOR otherIOR,byte gmajor,
                       byte gminor, short addressing_disposition )
    {
        // Starts the locate exchange with a retry count of zero.
        return _locate( requestId, ior, otherIOR, gmajor, gminor,
                        addressing_disposition, 0);
    }
    
    /**
     * Sends a LocateRequest and interprets the LocateReply status: OBJECT_HERE returns null,
     * OBJECT_FORWARD returns the forwarded IOR, UNKNOWN_OBJECT and LOC_SYSTEM_EXCEPTION throw. For
     * LOC_NEEDS_ADDRESSING_MODE it calls itself once with the disposition from the reply; e.g.
     * sent with disposition 0, answered with 5 and disposition 2, the request is resent with 2,
     * and a second such answer throws INTERNAL.
     */
    private IOR _locate( int requestId, IOR ior, IOR otherIOR, byte gmajor,
                         byte gminor, short addressing_disposition,
                         int addressingRetries )
    {
        Message message = new LocateRequestMessage(
            requestId, ior, otherIOR, gmajor, gminor, addressing_disposition );
        IIOPOutputStream out = (IIOPOutputStream)orb.newOutputStream(this,gmajor,gminor);
        // On the channel path the message object is attached without writing its header here; the
        // framework is given the message through setMessage.
        if (!useCFW) {
            message.write( out );
        }
        out.setMessage( message);

        // send the LocateRequest and return
        // the response data.
        IIOPInputStream in =  send( out, false );
        // A two-way send never returns null, and any failure reaches the caller as a
        // SystemException from send.
        message = (LocateReplyMessage)in.getMessage();

        com.ibm.rmi.IOR result = null;

        switch( ((LocateReplyMessage)message).getLocateReplyStatus()) {
        case 2 : // object forward
            result = new com.ibm.rmi.IOR( orb );
            // For OBJECT_FORWARD the reply body carries the target IOR, read from the same stream.
            result.read( in );
            break;
        case 4 : // system exception
            throw ((LocateReplyMessage)message).getSystemException();
        case 0 : // unknown object
            throw new OBJECT_NOT_EXIST(
                "LocateRequest " + requestId +
                " received LocateReply.UNKNOWN_OBJECT",
                1229126657,
                CompletionStatus.COMPLETED_NO );
        case 5 : // needs addressing mode
            short rd=
                ((LocateReplyMessage)message).
                getAddressingDisposition();
            if( addressingRetries > 0 ){
                throw new INTERNAL(
                    "LocateRequest " + requestId +
                    " received LocateReply.LOC_NEEDS_ADDRESSING_MODE" +
                    " twice",
                    1229125049,
                    CompletionStatus.COMPLETED_NO );
            }
            // else transparently retry with the new disposition
            ++addressingRetries;
            return _locate( requestId, ior, otherIOR,
                            gmajor, gminor, rd, addressingRetries );
        case 1 : // object here
          break;
        default :
            throw new INTERNAL(
                "LocateRequest " + requestId + " received unknown" +
                " LocateReply status: " +
                ((LocateReplyMessage)message).getLocateReplyStatus(),
                1229124997,
                CompletionStatus.COMPLETED_NO );
        }

        return result;
    }

    /*
     * pooling section
     */
    
    public void updateTimeStamp()
    {
        // Records a use by the current thread: timeStamp takes the next global tick, useCount
        // grows by one, and switchCount grows when another thread used the connection since this
        // thread's last use. Example: the constructing thread turns useCount 0 into 1 and
        // switchCount 0 into 1 (its meter starts at -1); a second thread then makes them 2 and 2;
        // the first thread again sees lastUse 1 against 2, so 3 and 3; a further use by it sees 3
        // against 3, giving 4 and 3.
        UseMeter meter = (UseMeter) threadLocal.get();

        if (meter == null)
        {
            meter = new UseMeter();
            threadLocal.set(meter);
        }

        long newSwitch = 0;
        long lastUse = meter.lastUse;
        long newUse = 0;
        
        // Taken outside countMutex; only the counters need to change together.
        timeStamp = nextGlobalTimeStamp();
           
        synchronized(countMutex)
        {
            if(lastUse != useCount)
                newSwitch = ++switchCount;

            newUse = ++useCount;
        }

        meter.lastUse = newUse;

        // lastSwitch changes only when this use counted as a switch.
        if(newSwitch > 0)
            meter.lastSwitch = newSwitch;
    }


    private static long nextGlobalTimeStamp()
    {
       return globalTimeCounter.incrementAndGet(); 
    }
    
    
    private static long getGlobalTimeStamp()
    {
       return globalTimeCounter.get(); 
    }
    
    
    /**
     * True once the current thread has called updateTimeStamp on this connection, which includes
     * the thread that constructed it.
     */
    public boolean usedOnCurrentThread()
    {
        UseMeter meter = (UseMeter)threadLocal.get();
        return meter != null;
    }

    /**
     * Rates this connection for the calling thread. lastUse becomes the number of uses since this
     * thread's last one, or the whole useCount if the thread never used it; zero means this thread
     * was the latest user and yields Long.MAX_VALUE. Otherwise suitability is dTime +
     * dTime/switches + dTime/lastUse, with dTime the global ticks since the last use; e.g. global
     * 100, timeStamp 90, switches 2, lastUse 5 gives 10 + 5 + 2 = 17.
     */
    public long considerForCurrentThread()
    {
        if(ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.entry(8196L,this,"considerForCurrentThread:642");

        long suitability = 0;   
        long switches = 0;
        
        UseMeter meter = (UseMeter)threadLocal.get();

        long lastSwitch = 0;
        long lastUse = 0;

        if(meter != null)
        {
            lastSwitch -= meter.lastSwitch;
            lastUse -= meter.lastUse;
        }
         
        synchronized(countMutex)
        {
            lastUse += useCount;    
            
            if(lastUse == 0)
                return Long.MAX_VALUE;
            
            // switchCount is at least 1 from the constructor's updateTimeStamp, because a new
            // thread meter starts at -1 while useCount starts at 0.
            switches = switchCount;
        }
       
        long dTime = getGlobalTimeStamp()-timeStamp;

        //use 3 heuristics
        suitability = dTime;         
        suitability += dTime/switches;
        suitability += dTime/lastUse;

        if(ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.exit(8196L,this,"considerForCurrentThread:677", 
                "suitability = " + suitability);
        
        return suitability;
    }

    
    /**
     * A null argument counts as fresher than anything; equal timestamps return false. The argument
     * is cast to Connection.
     */
    public boolean isMoreStaleThan( ORBConnection conn )
    {
        if( conn == null){
            return true;
        }
        Connection cn = (Connection)conn;
        if( this.timeStamp < cn.timeStamp){
            return true;
        }
        return false;
    }

    /**
     * While a transport connection is attached its live value is returned, otherwise the copy
     * taken by purge_calls, or -1 if none was taken.
     */
    public synchronized int getLocalPort()
    {
        if( transportConnection != null ){
            return transportConnection.getLocalPort();
        }

        return localPort;
    }

    public synchronized String getLocalHost()
    {
        if( transportConnection != null ){
            return transportConnection.getLocalHost();
        }

        return localHost;
    }


    /**
     * notifyAll wakes every thread blocked in waitForStateChange so it can recheck the state.
     */
    private synchronized void setState(State state)
    {
        this.state = state;
        notifyAll();
    }


    /**
     * Blocks while the state equals the given value; interrupts are caught and the wait resumes,
     * so only a state change through setState ends it.
     */
    private synchronized void waitForStateChange(State state)
    {
        while(this.state == state)
            try {
                wait();
            } catch(InterruptedException exception) {
            }
    }


    /**
     * No PMI server is kept when the ORB is null; requestBegins and requestEnds skip PMI calls in
     * that case.
     */
    public void pmiInit()
    {
        if (orb != null)
           this.pmiServer = orb.getPMIServer();
    }

    /**
     * Copies buffer sizes, timeouts and the addressing default from the ORB, starts in OPENING so
     * callers of checkEstablished and isClosed block until setStreams, and records the
     * constructing thread as the first user.
     */
    public Connection(ORB orb, ServerGIOP serverGIOP, boolean serverSide)
    {
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry( 4100L, this, "<init>:787" );
                        
        this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = serverGIOP;
        
        bufferSize = orb.getBufferSize();
        
        halfBufferSize = bufferSize / 2;
        // Allocated here and replaced only by compaction in createInputStream.
        buf = new byte[bufferSize];

        requestTimeout =  orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();        
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();
               
        if( serverSide ){
            isServer = true;
        }
        state = State.OPENING;
        pmiInit();
        getLSDPlugin();       

        // make the current timestamp as having been used
        updateTimeStamp();
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "<init>:823" );
    }

    /**
     * The first call stores all three parts, using partnerMajor == -1 as the unset flag with a
     * second check under the monitor so two racing first calls store one set. Later calls never
     * overwrite: a matching major and minor with a different extended part is only warned, and any
     * other mismatch is recorded with ffdc. Example: set to 1:2:5, a later 1:2:7 warns, a later
     * 1:3:5 goes to ffdc.
     */
    public void setPartnerVersion(  short partnerMajor, short partnerMinor
                                  , short partnerExtended){
        if (this.partnerMajor == -1) {
            synchronized( this ) {
                if (this.partnerMajor == -1) {
                    this.partnerMajor = partnerMajor;
                    this.partnerMinor = partnerMinor;
                    this.partnerExtended = partnerExtended;
                    if (Trc.enabled())
                        Trc.info("partnerVersion=0x"+Integer.toHexString(partnerMajor)
                            +":"+partnerMinor+":"+Integer.toHexString(partnerExtended)
                            , CLASS, "setPartnerVersion:839");
                    return;
                }
            }
        }
        if( this.partnerMajor == partnerMajor && this.partnerMinor == partnerMinor ){
            if( this.partnerExtended != partnerExtended){
                if (Trc.enabled())
                    Trc.warn( "Extended PartnerVersion conflict: received 0x"
                            + Integer.toHexString(partnerExtended )
                            + ". Already set to 0x" + Integer.toHexString(this.partnerExtended)
                            , CLASS, "setPartnerVersion:859");
            }
        } else {
            Trc.ffdc("PartnerVersion conflict: received 0x"+ Integer.toHexString(partnerMajor)
                    +":"+partnerMinor+":"+ Integer.toHexString(partnerExtended)
                    +". Already set to 0x"+ Integer.toHexString(this.partnerMajor)
                    +":"+ this.partnerMinor+":" + Integer.toHexString(this.partnerExtended)
                    , CLASS, "setPartnerVersion:852");
        }
    }

    /**
     * While unset the read happens under the monitor so it sees values stored by
     * setPartnerVersion; once set the fields do not change and are read directly.
     */
    public short getPartnerMajor() {
        if (partnerMajor == -1) {
             synchronized( this ) {
                 return partnerMajor;
             }
         } else {
             return partnerMajor;
         }
    }

    public short getPartnerMinor() {
        if (partnerMajor == -1) {
             synchronized( this ) {
                 return partnerMinor;
             }
         } else {
             return partnerMinor;
         }
    }

    public short getPartnerExtended() {
        if (partnerMajor == -1) {
             synchronized( this ) {
                 return partnerExtended;
             }
         } else {
             return partnerExtended;
         }
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }
    
    /**
     * Only a zero current value is replaced, so the first non-zero version sticks; passing zero
     * leaves the field unset, and a differing later value is only traced.
     */
    public void setStreamFormatVersion(byte version) {
        if (streamFormatVersion==0) {
            
            streamFormatVersion = version;
            
            if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace( 4112L, this
                , "setStreamFormatVersion:916", "streamFormatVersion=" + version );
        
        } else {
            if( streamFormatVersion != version ) {

                ORBRas.orbTrcLogger.trace( 4112L, this
                    , "setStreamFormatVersion:920", "StreamFormatVersion conflict: received=" + version
                      + ", already set=" + streamFormatVersion );
            }
        }
    }

    /**
     * Negotiates code sets between the ORB's native set and the target IOR's component; when a
     * common pair is found it is recorded on the connection and a CodeSets service context is
     * appended, encoded as an encapsulation that begins with the endian flag. Negotiation is
     * marked complete whenever the IOR carries code set data, even if no pair was agreed.
     */
    private void addCodesetsContextIfPossible(ArrayList result,IOR profile_list)
    {
        CodeSetComponentInfo cscInfo = (CodeSetComponentInfo)profile_list.getCodeSetComponentInfo();
        
        if ( cscInfo != null){
             
            com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csc = (CodeSetComponentInfo.CodeSetContext)
                    orb.getCodeSetComponentInfo().negotiate( cscInfo );
            if (csc != null) {
                setCodeSets( csc.getCharCodeSet(), csc.getWCharCodeSet() );

                com.ibm.CORBA.iiop.CDROutputStream out = orb.newOutputStream();
                out.putEndian();
                csc.write( out );
                result.add( com.ibm.CORBA.iiop.ORB.createServiceContext(org.omg.IOP.CodeSets.value,out.toByteArray()) );
                out.releaseBuffer();
            }

            codeSetNegotiationCompleted = true;
            if (Trc.enabled())
                Trc.info("CodeSet Negotiation Completed", CLASS, "negotiateCodesets:961");
        } 
    }
    
    /**
     * addInitialContexts - add the initial service contexts to the list <p>
     * 
     * @param result is the list of service contexts for connectionContexts or requestContexts
     */
    private void addInitialContexts(ArrayList result,byte gmajor,byte gminor)
    {
        result.add( orb.getPartnerServiceCtx());
        if (GIOPVersion.getGIOPVersion(gmajor,gminor).advertiseCustomMarshalStreamFormatVersion()) {
            result.add( orb.getStreamFormatVersionCtx());
        }
    }
    
    /**
     * Adds a SendingContextRunTime context holding the code base servant reference, encapsulated
     * with its endian flag, only when the ORB supports code base.
     */
    private void addCodeBaseContext(ArrayList result)
    {
        if ( orb.getCbSupported() ){   
            IIOPOutputStream out = (IIOPOutputStream)orb.newOutputStream( this );
            out.putEndian();
            
            out.write_Object(orb.getCodeBaseServant(this));
            result.add(com.ibm.CORBA.iiop.ORB.createServiceContext (org.omg.IOP.SendingContextRunTime.value, out.toByteArray()));
            out.releaseBuffer();
        }
                
    }
    
    /**
     * Stores the list as the full connection set and resets the post-initial flag and the request
     * cache, so the next request again carries the complete set and the short request set is
     * rebuilt afterwards.
     */
    private void setConnectionContexts(ArrayList result)
    {
        connectionContexts=new ServiceContext[result.size()];
        result.toArray(connectionContexts);        

        //make sure that the first message passed will be preceded by the complete
        //Context structure
        postInitialRequestContexts = false;

        //force creation of minimal request context structure with the next message
        requestContexts = null;
    }
    
   /**
    * getServiceContexts - marshal the back context contents
    * 
    * @param profile_list is the list of profiles
    * @param gmajor is major GIOP Version
    * @param gminor is the minor GIOP Version
    * 
    * @return ServiceContext[]
    */
    public final synchronized ServiceContext[] getServiceContexts(IOR profile_list,byte gmajor,byte gminor)
    {
        if (profile_list.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        }
        
        if (connectionContexts==null) {
            ArrayList context_list = new ArrayList();
            addInitialContexts(context_list,gmajor,gminor);
            addCodesetsContextIfPossible(context_list, profile_list);
            addCodeBaseContext(context_list);

            setConnectionContexts(context_list);
            
            return connectionContexts;
        }
        
        if ((codeSetNegotiationCompleted==false)&&(profile_list.getCodeSetComponentInfo() != null)){

            ArrayList context_list = new ArrayList(Arrays.asList(connectionContexts));
            addCodesetsContextIfPossible(context_list, profile_list);
            setConnectionContexts(context_list);            
            return connectionContexts;
        }
        if ( ! isPostInitialRequestContexts()){
            return connectionContexts;
        }
        
        // postInitialRequestContexts==true
        if (requestContexts==null){
            if ( orb.alwaysSendConnectionContexts()) {
               requestContexts=connectionContexts;
           }
           else {
               if ( ! PartnerVersionUtil.requestContextsAreCached(partnerMajor,partnerMinor,partnerExtended)) {
                   // the partner does not cache contexts, so send the initial ones again
                   ArrayList context_list = new ArrayList();
                   addInitialContexts(context_list,gmajor,gminor);
                   requestContexts=new ServiceContext[context_list.size()];
                   context_list.toArray(requestContexts);
               } else {
                   requestContexts=new ServiceContext[0];
               }
           }
        }
        return requestContexts;
    }

   /**
    * getServiceContextReplyList - marshal the reponse context contents  <p>
    * 
    * @return ServiceContext[] is the list of Service Contexts
    */
    public final ServiceContext[] getServiceContextReplyList() 
    { 
        // Replies carry contexts until setPostInitialReplyContexts is called, or always when the
        // ORB requires it; otherwise null is returned.
        if ( orb.alwaysSendConnectionContexts()
            ||
             ! isPostInitialReplyContexts())
        {            
            synchronized (replyContextsLock)
            {
                // Built once and shared by later replies: a single code base context when
                // supported, else an empty array.
                if (replyContexts==null)
                {
                    if ( orb.getCbSupported())
                    {   
                        replyContexts=new ServiceContext[1];
                        IIOPOutputStream out = (IIOPOutputStream)orb.newOutputStream( this );
                        out.putEndian();
                        
                        out.write_Object(orb.getCodeBaseServant(this));
                        replyContexts[0]=com.ibm.CORBA.iiop.ORB.createServiceContext (org.omg.IOP.SendingContextRunTime.value, out.toByteArray());
                        out.releaseBuffer();
                    }
                    else 
                    {
                        replyContexts=new ServiceContext[0];
                    }
                }
                return replyContexts;
            }
        }
        return null;
    }
    

    /*
     * setAddressingDisposition
     */
    public void setAddressingDisposition( short disposition ){
       // Guarded by its own lock because re-addressing replies may change it while requests read
       // it.
       synchronized(addrDispLock) {
           addressingDisposition = disposition;
       }
    }

    /*
     * getAddressingDisposition
     */
    public short getAddressingDisposition( ){
       synchronized(addrDispLock) {
           return addressingDisposition;
       }
    }

    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }
    
    public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }
    
    /**
     * Switches getServiceContexts to the shorter request set; setConnectionContexts clears it
     * again whenever the full set is rebuilt.
     */
    public void setPostInitialRequestContexts() {
        postInitialRequestContexts=true;
    }
    
    public void setPostInitialReplyContexts() {
        postInitialReplyContexts=true;
    }

  /*
   * getImplementation - no longer supported, always throws INTERNAL
   */
    public String getImplementation( String repositoryID ) {
        INTERNAL ex = new INTERNAL(CLASS+"."+"getImplementation no longer in use", 
            1229125056,
            CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,"getImplementation:2464", ex);
        throw ex; 
    }
  /*
   * getFVD - no longer supported, always throws INTERNAL
   */
    public FullValueDescription getFVD(String repositoryID) {
        INTERNAL ex = new INTERNAL(CLASS+"."+"getFVD no longer in use", 
            1229125057,
            CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,"getFVD:2477", ex);
        throw ex;
    }
  /*
   * getBases - no longer supported, always throws INTERNAL
   */
    public String[] getBases(String id) {
        INTERNAL ex = new INTERNAL(CLASS+"."+"getBases no longer in use", 
            1229125058,
            CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,"getBases:2489", ex);
        throw ex;
    }

    /**
     * Keeps only the buffer form and clears the parsed IOR, byte array and delegate, so the next
     * getter rebuilds them from these buffers.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseServerIORBytes)
    {   
        synchronized (codeBaseServerIORLock)
        {
           this.codeBaseServerIORByteArray = null;
           this.codeBaseServerIORBytes = codeBaseServerIORBytes;
           this.codeBaseServerIOR = null;
           this.codeBaseDelegate = null;
        }
    }
    
    
    /**
     * Keeps only the byte array form and clears the other forms and the delegate.
     */
    public void setCodeBaseRefByteArray(byte [] codeBaseServerIORByteArray)
    {
        synchronized (codeBaseServerIORLock)
        {
           this.codeBaseServerIORByteArray = codeBaseServerIORByteArray;
           this.codeBaseServerIORBytes = null;
           this.codeBaseServerIOR = null;
           this.codeBaseDelegate = null;
        }
    }
    
    
    /**
     * Rebuilds missing forms in order IOR to bytes to buffers, caching each one; returns null when
     * no form of the reference is set.
     */
    public WsByteBuffer[] getCodeBaseRefBytes()
    {   
        synchronized (codeBaseServerIORLock)
        {
            if (codeBaseServerIORBytes==null&&
                codeBaseServerIORByteArray==null&&
                codeBaseServerIOR!=null){
                com.ibm.CORBA.iiop.CDROutputStream out=orb.newOutputStream();
                codeBaseServerIOR.write(out);
                codeBaseServerIORByteArray = out.toByteArray();
                out.releaseBuffer();
            }
                    
            if (codeBaseServerIORBytes==null&&
                codeBaseServerIORByteArray!=null){
                codeBaseServerIORBytes
                    = new WsByteBuffer[] {
                        WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray) };
            }

            return codeBaseServerIORBytes;
        }
    }

    /**
     * Replaces any earlier reference even when it is not equivalent, only warning about the
     * conflict, and clears the byte forms and delegate.
     */
    public void setCodeBaseRef(IOR codeBaseServerIOR) 
    {   
        synchronized (codeBaseServerIORLock)
        {
            if (this.codeBaseServerIOR != null)
            {
                if (! this.codeBaseServerIOR.isEquivalent(codeBaseServerIOR) ){
                        if (Trc.enabled()) { Trc.warn( "codeBaseRef conflict: ", 
                            codeBaseServerIOR.stringify(), " replacing ",
                            this.codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1248");
                        }
                }
            }
            
            this.codeBaseServerIOR = codeBaseServerIOR;
            this.codeBaseServerIORByteArray = null;
            this.codeBaseServerIORBytes = null;
            this.codeBaseDelegate = null;
        }
    }


  /*
   * The codeBase IOR is obtained.
   */

   private final Object codeBaseServerIORLock = new Object();

   /**
    * Parses the reference lazily from the byte forms. If the channel context reports a different
    * GIOPConnectionInfo, that object is asked first so a parse it already holds can be shared; the
    * guest != this check keeps this connection from recursing into itself. Otherwise the bytes are
    * read as an encapsulation (endian flag first), the result is cached here and handed to the
    * guest. When the partner wants callbacks on the same connection, the parsed profile is bound
    * to this connection.
    */
   public IOR getCodeBaseRef()
   {
      synchronized(codeBaseServerIORLock)
      
      {
          if (codeBaseServerIOR == null && (codeBaseServerIORBytes != null ||
          codeBaseServerIORByteArray != null))
          {
             GIOPConnectionInfo guest = null;
             if( (giopConnCtx != null) ){
                 guest = giopConnCtx.getGIOPConnectionInfo();
             }

             if (guest != null && guest != this)
             {
                 if(codeBaseServerIORBytes == null)
                     codeBaseServerIORBytes = getCodeBaseRefBytes();
    
                 codeBaseServerIOR = guest.getCodeBaseRef(codeBaseServerIORBytes);
             }
    
             if (codeBaseServerIOR == null) {
                 if(codeBaseServerIORByteArray == null)
                     codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
    
                 CDRInputStream in=new CDRInputStream( 
                     orb,codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
                 in.consumeEndian();
                 com.ibm.rmi.IOR ior=new com.ibm.rmi.IOR(orb);
                 ior.read(in);
                 if (Trc.enabled())
                     Trc.info(ior.stringify(), CLASS, "getCodeBaseRef:1296");
                 codeBaseServerIOR = ior;
                 if (guest != null)
                     guest.cacheCodeBaseRef(ior,codeBaseServerIORBytes);
             }
    
                // This profile binding runs only on the parse path, i.e. when the IOR was rebuilt
                // from bytes during this call.
                Profile p = codeBaseServerIOR.getProfile();
                if(p instanceof com.ibm.rmi.Profile){
                    if(PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())){
                        if (Trc.enabled())
                            Trc.info("Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1309");
                        ((com.ibm.rmi.Profile)p).setConnection(this);
                    }
                }
            }
            
            return codeBaseServerIOR;
      }
   }

   /**
    * The buffers argument is ignored; the reference held by this connection is returned.
    */
   public IOR getCodeBaseRef(WsByteBuffer[] codeBaseRefBytes){       
        return getCodeBaseRef();
    }
    
    /**
     * The buffers argument is ignored; setCodeBaseRef keeps only the parsed IOR and clears the
     * byte forms.
     */
    public void cacheCodeBaseRef(IOR codeBaseRef, WsByteBuffer[] codeBaseRefBytes)
    {
        
        setCodeBaseRef( codeBaseRef);
    }

    /**
     * Returns the negotiated context, or null when the ORB and the given component share no code
     * set, in which case nothing is recorded.
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(
        com.ibm.CORBA.iiop.CodeSetComponentInfo cscInfo)
    {
        com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csc =
            (CodeSetComponentInfo.CodeSetContext)orb.getCodeSetComponentInfo().negotiate
                ( cscInfo );
        if (csc != null) {
            setCodeSets( csc.getCharCodeSet()
                        ,csc.getWCharCodeSet());
        }
        return csc;
    }
    
    /**
     * Char and wchar sets are handled independently: a zero field takes the new value, a set field
     * keeps its value and only warns on a difference. Example: starting from 0/0, setting A/B
     * stores both; a later A/C keeps B and warns about the wchar set.
     */
    public void setCodeSets(int charSet, int wcharSet){
        synchronized( codesetLock ){
                if( tcsChar == 0 ) {
                   tcsChar = charSet;
                } else {
                   if( tcsChar != charSet ){
                       if (Trc.enabled())
                           Trc.warn( "charSet conflict: received ", 
                               Trc.str(charSet), " already set to ", 
                               Trc.str(tcsChar),
                               CLASS, "setCodeSets:1366" );
                   }
                }
                if( tcsWChar == 0 ) {
                   tcsWChar = wcharSet;
                } else {
                   if( tcsWChar != wcharSet ){
                       if (Trc.enabled())
                           Trc.warn( "wcharSet conflict: received ",
                               Trc.str(wcharSet), " already set to ", Trc.str(tcsWChar),
                                 CLASS, "setCodeSets:1374" );
                   }
                }
        }
    }
    
    public int getCharCodeSet(){
        synchronized( codesetLock ){
            return tcsChar;
        }
    }
    
    public int getWCharCodeSet(){
        synchronized( codesetLock ){
            return tcsWChar;
        }
    }

   /*
    * getFVDCodeBase() returns CodeBase
    * 
    */
    public CodeBase getFVDCodeBase()
    {   
        synchronized(codeBaseServerIORLock)
        {
            if (codeBaseDelegate==null)
            {   
                codeBaseDelegate=FVDCodeBaseDelegate.createFVDCodeBaseDelegate(
                    orb,this.getCodeBaseRef());
            }

            return codeBaseDelegate;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
      return versionIdSent;
    }

    public void setVersionIdSent() {
      versionIdSent = true;
    }

    /**
     * Reads and frames the next GIOP message from buf. It makes sure the 12-byte GIOP header is
     * present, parses it, rejects a minor version above the ORB maximum by sending MessageError,
     * reads the rest of the body either in place or into an exact-size separate array, and wraps
     * the bytes in the stream type chosen by createStreamObject.
     */
    public IIOPInputStream createInputStream()
        throws Exception
    {   

        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry( 4100L, this, "createInputStream:1453" );
                        			 
        // Bytes left over from read-ahead of the previous call belong to this message or later
        // ones.
        bytesAlreadyRead = endDataOffset - startMsgOffset;

        byte[] msgBuf = null;

        // Compaction copies the unread bytes to offset 0 of a new array, leaving the old array
        // that earlier stream objects were created over untouched. Example: bufferSize 2048 gives
        // a threshold of 819.2; with startMsgOffset 900 and endDataOffset 905 the 5 bytes move to
        // offsets 0 to 4 and the read asks for at least 7 and at most 1019 more.
        if( bytesAlreadyRead < 12 ){
            // we need to compact the buffer
            if( endDataOffset > 0.8 * halfBufferSize){
                byte[] tmpBuf = buf;
                buf = new byte[bufferSize];
                System.arraycopy( tmpBuf, startMsgOffset, buf, 0, bytesAlreadyRead );
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            readMoreData( buf, endDataOffset, // dst, offset
                      12 - bytesAlreadyRead, // minimum to read
                      halfBufferSize - endDataOffset ); // maximum to read
        }

        Message message = null;
        try{        
            // Message.createMessage parses the header at startMsgOffset and throws
            // GIOPVersionException for versions it does not accept.
            message = Message.createMessage( buf, startMsgOffset );
            if( message.getGIOPMinor() > orb.getMaxGIOPMinor()){
                throw new GIOPVersionException(
                    message.getGIOPMajor() + "." + message.getGIOPMinor());
            }
        } catch( GIOPVersionException ge ){
            if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace( 8208L
            , this, "createInputStream:1493", "Exception="+ge );
            // The peer is told about the unsupported version before the exception leaves this
            // method.
            sendGIOPExceptionMessage( ge );
            throw ge;        
        }
        
        int messageSize = message.getSize();

        // Caches the version of the first message so sendCloseConnection answers in the version
        // the peer used.
        if( firstMessage ){
            GIOPMajor = message.getGIOPMajor();
            GIOPMinor = message.getGIOPMinor();
            firstMessage = false;            
        }

        // The message does not fit between startMsgOffset and the end of buf, so it gets its own
        // array of exactly messageSize. Reads never go past the end of buf, so every byte already
        // read fits in it. Example: buf of 2048, startMsgOffset 1000, messageSize 1500 gives 2500
        // > 2048.
        if( startMsgOffset + messageSize > buf.length ){
            msgBuf = new byte[ messageSize ];
            System.arraycopy( buf, startMsgOffset, msgBuf, 0, bytesAlreadyRead );
        }

        if( messageSize > bytesAlreadyRead ){
            if( msgBuf == null ){
                // message stays in the current buffer
                int maxRead;
                // A message ending past 80 percent of the half-buffer is read only up to its own
                // end; otherwise read-ahead continues up to the half-buffer limit.
                if(startMsgOffset + messageSize > 0.8 * halfBufferSize) {
                    maxRead = messageSize - bytesAlreadyRead;
                } else {
                    maxRead = halfBufferSize - endDataOffset;
                }
                readMoreData( buf, endDataOffset, // dst, offset
                messageSize - bytesAlreadyRead, // minimum to read
                maxRead ); // maximum to read
            } else {
                // message stays in a separate buffer
                readMoreData( msgBuf, bytesAlreadyRead, //dst, offset
                    messageSize - bytesAlreadyRead ,    // minimum to read
                    messageSize - bytesAlreadyRead );   // maximum to read
            }
        }

        IIOPInputStream in = null;
        // For an in-place message startMsgOffset moves past it and extra read-ahead bytes stay for
        // the next call; for a separate array every byte in buf was copied out, so endDataOffset
        // falls back to startMsgOffset and the next call starts empty.
        if( msgBuf == null ){
            // message stays in the current buffer
            in  = createStreamObject( buf, startMsgOffset, message );
            startMsgOffset += messageSize;
        } else {
            // message stays in a separate buffer
            in = createStreamObject( msgBuf, 0, message );
            endDataOffset = startMsgOffset;
        }

        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "createInputStream:1554" );

        return in;    
    }

    public IIOPInputStream getStreamObject(byte[] buf, int pos, Message message)
        throws Exception
    {
        return message.getStreamObject( orb, this, buf, pos );
    }

    public ServiceContext[] getConnectionServiceContexts(){
        return connectionContexts;
    }
    public ServiceContext[] getRequestServiceContexts(){
        return requestContexts;
    }
    public ServiceContext[] getReplyServiceContexts(){
        return replyContexts;
    }
    /**
     * Maps the GIOP message type to a stream class: Request and Reply get their own server-request
     * and client-response types, the other known types share IIOPInputStream, and any other type
     * throws INTERNAL.
     */
    private IIOPInputStream createStreamObject( byte[] buf, int pos, Message message )
        throws Exception
    {

        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry( 4100L, this, "createStreamObject:1595" );
                        			 

        switch( message.getType()){

        case 0: // Request
           ((RequestMessage)message).setOrb( (com.ibm.CORBA.iiop.ORB)orb );
           ServerRequestImpl req = new ServerRequestImpl( this, buf, (RequestMessage)message, pos );
           if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "createStreamObject:1606" );
           return req;

        case 1: // Reply
            ClientResponseImpl resp = new ClientResponseImpl( this, buf, (ReplyMessage)message, pos );
            if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "createStreamObject:1614" );
	        return resp;

        // LocateRequest sets the ORB on the message and then falls through to the shared stream
        // type.
        case 3: // LocateRequest
            ((LocateRequestMessage)message).setOrb( (com.ibm.CORBA.iiop.ORB)orb );
        case 2: // CancelRequest
        case 4: // LocateReply
        case 5: // CloseConnection
        case 6: // MessageError
        case 7: // Fragment
            IIOPInputStream inputObject = new IIOPInputStream( this, buf, message, pos );
            if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "createStreamObject:1628" );
            return inputObject;
        default:
            if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "createStreamObject:1634" );
            throw new INTERNAL( "Bad GIOP message type:0x" + Integer.toHexString( message.getType()),
               1229125000
               , CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads at least minToRead and at most maxToRead bytes into buf at offset. An
     * InterruptedIOException adds its partial byte count and the read is retried; a
     * SocketException is retried, and the sixth within one attempt is rethrown; a negative total
     * from read, as at end of stream, raises IOException. Example: min 7 and max 1019 stops as
     * soon as 7 or more bytes have arrived. Offsets are advanced only when reading into this.buf.
     */
    private void readMoreData( byte[] buf, int offset, int minToRead, int maxToRead )
        throws IOException
    {
        int bytesToRead = maxToRead;
        int totalBytesRead = 0;
        int bytesRead = 0;

readLoop:
        while( totalBytesRead < bytesToRead ){
            int socketExceptionCounter = 0;
            int bytesTransferred = 0;
    
inputLoop:
            while( true ){
                try{
                    if( (bytesRead = inputStream.read( buf, offset+totalBytesRead+bytesTransferred,
                        bytesToRead-totalBytesRead-bytesTransferred)) + bytesTransferred < 0 ){            
                        throw new IOException( "bytesRead < 0" );
                    }
                    totalBytesRead += bytesRead+bytesTransferred;
                } catch( InterruptedIOException ie ){
                    bytesTransferred += ie.bytesTransferred;
                    continue inputLoop;
                } catch( SocketException se ){
                    if( socketExceptionCounter++ < 5){
                        continue inputLoop;
                    } else {
                        throw se;
                    }
                }
                break inputLoop;
            }
            if( totalBytesRead >= minToRead){
                break readLoop;
            }
        }
    
        if( buf == this.buf){
            endDataOffset += totalBytesRead;
            bytesAlreadyRead += totalBytesRead;
        }
    }

    /**
     * Cleared after the first message so only its version is cached.
     */
    private boolean firstMessage = true;

    // used to cache the GIOPMajor and GIOPMinor 
    // for the first message on this connection.
    private byte GIOPMajor = 1;
    /**
     * GIOP 1.0 is used by sendCloseConnection until a first message has been read.
     */
    private byte GIOPMinor = 0;

    /*
     * Sends a MessageError when a message with an unsupported
     * GIOP version is received.
     */
    public void sendGIOPExceptionMessage( GIOPVersionException ge ){
        
        // The stream is created inside a privileged block, so the permission checks for it are
        // made against this class's protection domain rather than the calling code.
        final ORB orb = this.orb;
        IIOPOutputStream out = (IIOPOutputStream) AccessController.doPrivileged( new PrivilegedAction() {
        public Object run() {
                return new IIOPOutputStream( orb, Connection.this );
            }
        });
        // GIOP major 1 with the highest supported minor version
        Message message = new MessageErrorMessage(
            (byte)1, orb.getMaxGIOPMinor() );
        
        out.setMessage( message );
        if (!useCFW) {
            message.write( out );
        }
        // Sent as one-way, so send returns without waiting for a reply.
        send( out, true );
    }

    /**
     * Completes the registered call for the id with a COMM_FAILURE (COMPLETED_MAYBE) carrying the
     * cause's message and the current state.
     */
    public void notifyErrorResponse(int request_id, Exception e) {
        OutCallDesc resp = (OutCallDesc)out_calls.get((new Integer(request_id)));
        CompletionStatus cs = CompletionStatus.COMPLETED_MAYBE;
        resp.setResponse(new COMM_FAILURE("notifyErrorResponse:1729"
                + ", reason=" + e.getMessage() + ", state="+state
                , 1229124358, cs));
    }

    
    /**
     * Dispatches one incoming message by GIOP type. The processing-input flag is raised for the
     * duration so isBusy and cleanUp treat the connection as busy. handleFirstFragment runs first
     * so the fragment list exists before the request is handed off and before its later fragments
     * can arrive.
     */
    public void processInput(final IIOPInputStream inputStream) {
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.entry( 4100L, this, "processInput:1747" );
        setProcessingInput(true);
        
        handleFirstFragment(inputStream);

        final Message m = (Message) inputStream.getMessage();

        int type = m.getType();
        Integer reqKey = new Integer(m.getRequestId());

        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace( 4112L, this
            , "processInput:1758", "messageType=" + m.getTypeName());

        switch (type) {
        case 0: // Request
        case 3: // LocateRequest
            // With a work queue the request is handed to a worker thread; otherwise it is served
            // on the reader thread, bracketed by requestBegins and requestEnds so requestCount
            // stays correct even if doWork throws.
            if (orb.useWorkQueue()) {
                WorkUnitImpl wu 
                    = new WorkUnitImpl(server.getRequestHandler(), this, inputStream);
                orb.getThreadPool().startWorkerThread(wu);
            } else {
                // no work queue, handle the request on this thread
                requestBegins();
                try {
                    doWork( server.getRequestHandler(), inputStream );
                } finally {
                    requestEnds();
                }
            }
            break;

        case 4: // LocateReply
        case 1: // Reply
            // A reply goes to its waiting call unless there is none or a response is already
            // stored. In that case, if a fragment list is open for the id, a user exception id or
            // system exception from the reply (or a system exception from a LocateReply with
            // status 4) is pushed to the front of the list, and the waiter is woken for any
            // status.
            OutCallDesc calldesc = (OutCallDesc) out_calls.get(reqKey);
            if (null != calldesc && ! calldesc.isResponseSet()) {
                calldesc.setResponse(inputStream);
            } else {
                LinkedList res = (LinkedList) fragments.get(reqKey);
                if (res != null) {
                    synchronized (res) {
                        if (type == 1)
                        {
                            ReplyMessage reply = (ReplyMessage) m;
                            switch (reply.getReplyStatus()) {
                            case 1 : // user exception
                                res.addFirst(reply.getExceptionId());
                                break;
                            case 2 : // system exception
                                res.addFirst(reply.getSystemException());
                                break;
                            }
                        }
                        else
                        {
                            LocateReplyMessage lmessage = (LocateReplyMessage) m;
                            if (lmessage.getLocateReplyStatus() == 4)
                                res.addFirst(lmessage.getSystemException());
                        }
                        res.notify();
                    }
                }
            }
            break;

        // Only a fragmented request with an open list can be cancelled here; without a list the
        // CancelRequest is dropped.
        case 2: // CancelRequest
            LinkedList res = (LinkedList) fragments.get(reqKey);
            if (res != null) {
                synchronized(res) {
                    res.addFirst(CANCEL_REQUEST);
                    res.notify();
                }
            }
            break;
        // A peer CloseConnection is an orderly close, so pending calls fail with COMPLETED_NO.
        case 5: // CloseConnection
            purge_calls( Reason.CONN_REBIND );
            break;
        // Each fragment is appended in arrival order; after the last one END_FRAG is appended and
        // the list is dropped from the table, so later fragments with the same id count as
        // orphans.
        case 7: // Fragment
            res = (LinkedList) fragments.get(reqKey);
            if (res != null) {
                synchronized(res) {
                    res.add(inputStream);
                    if (!m.isFragmentToFollow()) {
                        res.add(END_FRAG);
                        fragments.remove(reqKey);
                    }
                    res.notify();
                }
            } else {
                // no fragment list is registered for this request
                if (Trc.enabled())
                    Trc.info("Ignoring orphaned fragment (reqId=", 
                        Trc.str(reqKey), ")", CLASS, "processInput:1869");
            }
            break;
        // MessageError and any unknown type abort the connection and fail every pending call.
        default:
            purge_calls( Reason.CONN_ABORT );
        }
        setProcessingInput(false);
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.exit( 4100L, this, "processInput:1885" );
    }

    /**
     * Opens a fragment list when the message says more fragments follow. A Reply or LocateReply
     * gets a list only when a call is still waiting without a response; otherwise it, like any
     * Fragment, returns without one. Requests and the other types always get a new list, attached
     * to their input stream so the reader can collect the fragments.
     */
    public void handleFirstFragment(final IIOPInputStream inputStream)
    {
        LinkedList res;
        final Message m = (Message) inputStream.getMessage();
        Integer reqKey = m.getRequestId();
        if (m.isFragmentToFollow()) {

            switch(m.getType()) {
            case 1: // Reply
            case 4: // LocateReply
                OutCallDesc calldesc = (OutCallDesc) out_calls.get(reqKey);
                if (calldesc != null && ! calldesc.isResponseSet()) {                  
                    break;
                }
            case 7: // Fragment
                return;
            }
            
            res = new LinkedList();
            fragments.put(reqKey,res);
            if (inputStream instanceof IIOPInputStream) {
               inputStream.setFragmentsList(res);
            }
            if (Trc.enabled())
                Trc.info("request Id =" + reqKey.toString() , CLASS, "handleFirstFragment:1918");
        }       
    }
    

    /*
     * purge_calls
     */
    public void purge_calls() {
        purge_calls( Reason.FAILING);
    }

    /**
     * Fails every pending call and fragment list and closes the transport. If the state is already
     * ABORT, CLOSE_RECVD or CLOSED it only makes sure the state is CLOSED, so repeated purges do
     * nothing more. FAILING and CLOSE_SENT are not in that list, so a failed send or cleanUp after
     * CloseConnection still purge fully.
     */
    private synchronized void purge_calls( Reason reason ) {

        if (Trc.enabled())
            Trc.begin2( reason, state, CLASS, "purge_calls:1942");

        if( state == State.ABORT || state == State.CLOSE_RECVD
           || state == State.CLOSED ){
            if( state != State.CLOSED){
                setState(State.CLOSED);
            }
            if (Trc.enabled())
                Trc.complete(CLASS, "purge_calls:1959");
            return;
        }
        CompletionStatus cs;
        int reason_code;

        if (reason == Reason.CONN_REBIND) {
            setState(State.CLOSE_RECVD);
            cs = CompletionStatus.COMPLETED_NO;
            reason_code = 1229124357;
        }
        else {
            setState(State.ABORT);
            // An error occurred - says request may have been delivered.
            cs = CompletionStatus.COMPLETED_MAYBE;
            // After a write timeout a separate minor code is used so callers can tell a stuck
            // write from other aborts.
            if (writeTimeoutOccured){ 
                reason_code = 1229126405;
            } else {
                reason_code = 1229124358;
            }
        }    

        COMM_FAILURE resp = 
          new COMM_FAILURE(
            "purge_calls:1985" + " " + reason +", "+state, reason_code, cs);
                
        // Pending calls are only failed here when the channel framework is not used
        if (! useCFW) {
            // Purge all the calls with failed responses.
            Enumeration e = out_calls.elements();
            while (e.hasMoreElements()) {
                ((OutCallDesc)e.nextElement()).setResponse(resp);
            }
    
            // Purge all the open fragment list calls with failed responses.
            Enumeration fe = fragments.elements();
            while (fe.hasMoreElements()) {
                LinkedList val = (LinkedList)fe.nextElement();
                // Each list gets the failure at its front under its own monitor, and one waiter is
                // woken to see it.
                synchronized(val) {
                    val.addFirst(resp);
                    val.notify();
                }
            }
        
            out_calls.clear();
        
        }
            // The endpoint values are copied into the local fields before removeConnection is
            // called.
            if( transportConnection != null ){
                localPort = transportConnection.getLocalPort();
                remotePort = transportConnection.getRemotePort();
                remoteHost = transportConnection.getRemoteHost();
                localHost = transportConnection.getLocalHost();
                transportConnection.removeConnection();
            }
            setState(State.CLOSED);
            
            if (Trc.enabled())
                Trc.complete(CLASS, "purge_calls:2034");
    }


    /**
     * Attaches the byte streams and transport, then moves to ESTABLISHED, which releases threads
     * blocked in checkEstablished or isClosed.
     */
    public void setStreams( InputStream in, 
                             OutputStream out,
                             TransportConnection conn 
                           )
    {
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace( 4112L,this,"setStreams:2054"
        , "setting streams into " 
        + this 
        + ", transport conn params:"
        + conn.getConnectionParameterString()
        );

        inputStream = in;
        outputStream = out;
        
        transportConnection = conn;
        setState(State.ESTABLISHED);
    }


    /**
     * Switches to the channel path: the context's reader and writer become the connection's
     * streams.
     */
    public void setContext(TransportConnection conn, GIOPConnectionContext giopConnCtx)
    {
        useCFW = true;
        this.giopConnCtx = giopConnCtx;
        inputContext = (MessageReader)giopConnCtx.getReadInterface();
        outputContext = (MessageWriter)giopConnCtx.getWriteInterface();

        setStreams( inputContext, outputContext, conn );
    }

    /**
     * Seeds partner version and code sets from the connection profile before attaching, so the
     * first request can use them.
     */
    public void setContext(TransportConnection conn, GIOPConnectionContext giopConnCtx, 
                                      GIOPConnectionProfile gProfile)
    {
        setPartnerVersion( PartnerVersionUtil.unpackMajor(gProfile.getPartnerVersion())
                          ,PartnerVersionUtil.unpackMinor(gProfile.getPartnerVersion())
                          ,gProfile.getPartnerExtended());
        com.ibm.CORBA.iiop.CodeSetComponentInfo codeSets = gProfile.getCodeSetComponentInfo();
        if (codeSets != null) {
            setCodeSets( codeSets );
        }
        setContext(conn, giopConnCtx);
    }

    /**
     * Used for multiplexed links: the negotiated values are copied from the parent connection info
     * before attaching.
     */
    public void setContext(CallLink callLink, TransportConnection conn, GIOPConnectionContext giopConnCtx)
    {
        this.callLink = callLink;
        GIOPConnectionInfo parent = giopConnCtx.getGIOPConnectionInfo();

        setGIOPConnectionInfo( parent );

        setContext( conn, giopConnCtx );
    }

    /**
     * Each setter keeps values already set on this connection and only traces differences.
     */
    private void setGIOPConnectionInfo(GIOPConnectionInfo guestInfo) {

        setCodeSets( guestInfo.getCharCodeSet(), guestInfo.getWCharCodeSet());
        setPartnerVersion( (short) guestInfo.getPartnerMajor(), (short) guestInfo.getPartnerMinor(), 
                (short)guestInfo.getPartnerExtended());
        setStreamFormatVersion(guestInfo.getStreamFormatVersion());
    }

    /**
     * Sets ABORT without purging; later checkEstablished calls throw TRANSIENT and a later
     * purge_calls only marks the connection CLOSED.
     */
    public void abortConnection() {
        setState(State.ABORT);
    }

    /*
     * invoke
     */
    public IIOPInputStream invoke( IIOPOutputStream out )
        throws SystemException
    {        
        // Always two-way, so the result is the reply stream and failures arrive as
        // SystemException.
        return send( out, false );
    }

    /**
     * preWrite tells the transport whether a reply is expected before any bytes go out; the plain
     * path flushes so the message is not held in a stream buffer.
     */
    private void write( IIOPOutputStream out
                       ,boolean waitForReply) throws IOException
    {
        transportConnection.preWrite( waitForReply);
        if (useCFW) {
            out.writeTo(callLink, giopConnCtx);
        } else {
            out.writeTo(outputStream);
            outputStream.flush();
        }
    }


  /*
   * send - returns null for a one-way message, otherwise the reply stream
   */
    public IIOPInputStream send( IIOPOutputStream out, boolean isOneWay )
    {
        OutCallDesc orb_call = null;

        // Any traffic marks the connection as used, so isBusy stops treating it as new.
        newConnection = false;

        Message m = (Message) out.getMessage();
        int rqstId = m.getRequestId();
        Integer reqKey = rqstId;
            
        int type = m.getType();

        IIOPInputStream response;

        Message response_message;

        if (Trc.enabled())
            Trc.begin1( "reqID=" + rqstId + ' '
                    + "type=" 
                    + m.getTypeName(), 
                CLASS, "send:2195" );

            // a fragment continues a call that is already registered
            if (type == 7) {
                // A Fragment continues a call whose registration was made when its first part was
                // sent, so the existing entry is reused.
                orb_call = (OutCallDesc)out_calls.get(reqKey);
            } else {
                orb_call = new OutCallDesc();
                out_calls.put( reqKey, orb_call);
            }
         
        try {
             try {
                     checkEstablished();
                     write( out, !isOneWay);
                     // lastFragSent is reached only after a successful write.
                     out.lastFragSent();
             } catch( Exception e ) {  
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    final SystemException sex = new NO_RESPONSE(e.getMessage(),
                                                    1229126405,
                                                     CompletionStatus.COMPLETED_NO);
                    sex.initCause( e.getCause() );
                    throw sex;
                }
                else if ( (e instanceof SocketException || e instanceof TRANSIENT)  && writeTimeoutOccured) {  
                     final SystemException sex = new COMM_FAILURE("Error sending fragment to remote host = " + this.getRemoteHost() + " port = " + this.getRemotePort(),
                                                              1229126405, CompletionStatus.COMPLETED_NO);
                     sex.initCause( e );
                     throw sex;
                } else {            
                    setState(State.FAILING);
                    purge_calls( Reason.CONN_ABORT);
                    final SystemException sex1 = new COMM_FAILURE( e.toString(),
                                                                                1229124368, CompletionStatus.COMPLETED_NO);
                    sex1.initCause( e );
                    throw sex1;
                }
            }

            if( isOneWay ){
                if (Trc.enabled())
                    Trc.complete( "reqID=" + rqstId+":one-way", CLASS, "send:2238");
                return null;
            }

            if (transportConnection != null)
                transportConnection.preReply();

            response = getCallStream(orb_call, m, rqstId);
        } finally {
            out_calls.remove(reqKey);
        }


        // On the plain path a fragmented reply has its remaining fragments read before the stream
        // is returned.
        if (false == useCFW) {
            response_message = (Message) response.getMessage();
            if (response_message.isFragmentToFollow()) {
                response_message.read(response);
                if (response.isFirstFragment()) {
                    response.logCommTrace();
                }
            }
        }

        if (Trc.enabled())
            Trc.complete( "reqID=" + rqstId + ' '
                        + "type=" 
                        + m.getTypeName(), 
                     CLASS, "send:2269" );

        return response;
    }

    /**
     * Waits for the call's response, using the locate timeout for LocateRequests and the request
     * timeout otherwise. With a deadline the remaining wait is recomputed after each wakeup, e.g.
     * timeout 30000 ms woken after 10000 ms waits 20000 more, and at or past the deadline a
     * NO_RESPONSE is stored so the loop ends. With timeout zero timeToWait stays 0 for every wait.
     * An interrupt stores NO_RESPONSE when user interrupts are allowed; otherwise it is only
     * traced and waiting continues.
     */
    private IIOPInputStream getCallStream(OutCallDesc orb_call, Message request_message, int rqstId) {

        final int timeout = (request_message instanceof LocateRequestMessage) ? locateTimeout : requestTimeout;
        final boolean finiteTimeout = (0 != timeout);
        final long baseTime = finiteTimeout ? System.currentTimeMillis() + timeout : 0 ;
        Object response_obj;
        long timeToWait = timeout;

        while(null == (response_obj = orb_call.getResponse())) {

            try {
                orb_call.waitForResponse(timeToWait);
            } catch (InterruptedException ie) {
                if (allowUserInterrupt) {
                    orb_call.setResponse(new NO_RESPONSE("Request " + rqstId + " interrupted by user", 
                                                                1229126403,
                                                                CompletionStatus.COMPLETED_MAYBE));
                    continue;
                    
                } else {
                    if (Trc.enabled())
                        Trc.warn(ie, CLASS, "getCallStream2304");
                }
            }

            if (finiteTimeout) {
                timeToWait = baseTime - System.currentTimeMillis();
                if (timeToWait <=0) {
                    orb_call.setResponse(new NO_RESPONSE("Request " + rqstId + " timed out", 
                                                                1229126401,
                                                                CompletionStatus.COMPLETED_MAYBE));
                }
            }

        }

        // Stored failures such as timeouts or purge results are thrown to the caller; on the
        // channel path the request is first finished in the context.
        if (response_obj instanceof SystemException) {
	    if (useCFW) {
                giopConnCtx.finishRequest(rqstId);
            }
            Trc.ffdc((SystemException)response_obj, CLASS, "getCallStream:2328");
            throw (SystemException) response_obj;
        }

        return (IIOPInputStream) response_obj;

    }

  /*
   * sendFragment
   */
    public void sendFragment( IIOPOutputStream out, int rqstId, int type, boolean isSRI)
        throws Exception
    {
        Integer reqKey = rqstId;
        newConnection = false;
        try {        
            checkEstablished();
            // Same monitor as purge_calls, so registering a call and purging calls do not
            // interleave.
            synchronized( this ){
                switch( type){
                    case 0 : // Request
                    case 3 : // LocateRequest
                        OutCallDesc outCall=null;
                        if (isSRI)
                        {
                            outCall=out.getCall();
                        }
                        else
                        {
                            outCall=new OutCallDesc();
                            out_calls.put( reqKey, outCall);
                            out.setCall(outCall);
                        }
                        //This checks the out_calls table for failing errors
                        SystemException sysEx=outCall.getResponseException();
                        if (sysEx!=null)
                        {
                            Trc.ffdc( sysEx, CLASS, "sendFragment:2372");
                            throw sysEx;
                        }
                        break;
                    case 2 : // CancelRequest
                        out_calls.remove(reqKey);
                        break;
                }
            }
            write( out, false );
        } catch( Exception e ){
            
            if (Trc.enabled()) Trc.warn(e, CLASS, "sendFragment:2383");
            
            out_calls.remove( reqKey );
            if (e instanceof IIOPOutputStream.SocketWriteTimeOutException ) {
                final SystemException sex = new NO_RESPONSE(e.getMessage(), 
                                                    1229126405,
                                                     CompletionStatus.COMPLETED_NO);
                sex.initCause( e.getCause() );
                throw sex;
            }
            else if(e instanceof SocketException || e instanceof TRANSIENT) {
                if(writeTimeoutOccured) {
                    final SystemException sex1 = new COMM_FAILURE("Error sending fragment to remote host = " + this.getRemoteHost() + " port = " + this.getRemotePort(),
                                                              1229126405, CompletionStatus.COMPLETED_NO);
                    sex1.initCause( e );
                    throw sex1;
                }   else {
                    final SystemException sex1 = new COMM_FAILURE("Error sending fragment to remote host = " + this.getRemoteHost() + " port = " + this.getRemotePort(),
                                                              1229124368, CompletionStatus.COMPLETED_NO);
                    sex1.initCause( e );
                    throw sex1;                    
                }
            }                    
            throw e;
        }
    }

  /*
   * sendReply
   */
    public void sendReply( com.ibm.CORBA.iiop.CDROutputStream out )
        throws Exception 
    {


        // Called outside the try, so a TRANSIENT from a closed connection reaches the caller
        // unchanged.
        checkEstablished();
        try {
            write( ((IIOPOutputStream)out), false );
        } catch( Exception ex ){
            ORBRas.orbTrcLogger.exception(4104L,this, "sendReply:2437",ex);
	        // A reply is sent after the request was processed, so a timed-out reply write is
	        // reported as COMPLETED_YES.
	        if( ex instanceof IIOPOutputStream.SocketWriteTimeOutException || writeTimeoutOccured) {
	            final SystemException sex = new COMM_FAILURE("Error sending fragment to remote host = " + this.getRemoteHost() + " port = " + this.getRemotePort(),
                                                             1229126405, CompletionStatus.COMPLETED_YES);
	            sex.initCause( ex );
	            throw sex;
	        } else {
	            throw ex;
	        }
        }
    }

     /**
      * Sends a header-only CloseConnection in the GIOP version cached from the first message; an
      * IOException is only logged so cleanUp can go on.
      */
     private void sendCloseConnection(){        
        Message message = new Message(GIOPMajor, GIOPMinor);
            message.setType( 5 ); // CloseConnection
        IIOPOutputStream out = (IIOPOutputStream)orb.newOutputStream(this,GIOPMajor, GIOPMinor);
        if (!useCFW) {
            message.write(out);
        }
        out.setMessage(message);

        try {
            write( out, false );
        } catch( IOException e ){
            ORBRas.orbTrcLogger.exception(4104L,this, "sendCloseConnection:2516",e);
        }
     }

    /**
     * The channel path asks the GIOP connection; the plain path is busy while reading input,
     * serving requests, holding waiting calls, or before any traffic.
     */
    public boolean isBusy() {

       if (useCFW) {
          if (((GIOPConnection)this.giopConnCtx).isBusy())
             return true;
          else
             return false;
       }

    if( isProcessingInput() || requestCount > 0 ||
        out_calls.size() > 0 || newConnection){
        return true;
    } else {
        return false;
    }
    }

    /**
     * Refuses to close while input, server requests or waiting calls are active; unlike isBusy it
     * ignores newConnection, so an unused connection can be cleaned up. A server sends
     * CloseConnection and moves to CLOSE_SENT; the orderly purge runs in finally even if that
     * fails. The code base profile is unbound from this connection and the context caches are
     * cleared.
     */
    public synchronized void cleanUp() throws Exception {
        if( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace( 4112L,this,"cleanUp:2563"
            , "cleaning up " 
            + this
            );
        if( isProcessingInput() || requestCount > 0 ||
                out_calls.size() > 0 ) {
            throw new Exception( "Connection is busy" );
        }
        try {
        if( isServer ){
                sendCloseConnection();
                setState(State.CLOSE_SENT);
     }
        }catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,this, "cleanUp:2580",e);
        } finally {
            purge_calls( Reason.CONN_REBIND );
        }

        if ( codeBaseServerIOR != null && codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile ){            
            ((com.ibm.rmi.Profile)codeBaseServerIOR.getProfile()).setConnection(null);            
        }
        codeBaseServerIOR=null;
        requestContexts=replyContexts=connectionContexts=null;
    }


    /**
     * Runs under the monitor so the count and PMI notification match requestEnds.
     */
    public synchronized void requestBegins(){
        if (Trc.enabled()) Trc.info(CLASS, "requestBegins:2611");
        if( pmiServer != null ){
           pmiServer.newRequest();
       }
       requestCount ++;
    }



    public synchronized void requestEnds(){
        if (Trc.enabled()) Trc.info(CLASS, "requestEnds:2628");
        if( pmiServer != null ){
           pmiServer.requestCompleted();
       }
       requestCount --;
    }

     /**
      * Blocks while the connection is still OPENING; any state other than ESTABLISHED then counts
      * as closed.
      */
     public boolean isClosed() {
          waitForStateChange( State.OPENING );
         return state != State.ESTABLISHED;
     }
 


    /**
     * Serves one request and then, whether or not respondTo threw, drops the request's fragment
     * list and releases the response buffer.
     */
    public void doWork( RequestHandler serverHandler
                      , IIOPInputStream in
                      )
    {
        IIOPOutputStream response = null;
        try {
            response = respondTo( serverHandler, in );
        } finally {
            Integer reqKey=new Integer(in.getMessage().getRequestId());
            if (fragments.containsKey(reqKey)) {
                if (Trc.enabled())
                    Trc.info("Cleaning up fragments for request ID: ", Trc.str(reqKey), CLASS, "doWork:2661");
                fragments.remove(reqKey);
            }
            if (response != null) {
                try {
                    response.releaseBuffer();
                    response.close();
                } catch (IOException e) {
                    if (Trc.enabled())
                       Trc.warn(e, CLASS, "doWork:2672");
                }
            }
        }
    }
     

    /**
     * Builds and sends the answer to one incoming request and returns the response stream, or null
     * when no reply is sent. Fragmented requests are fully collected first on the plain path; a
     * closed connection, a CancelRequest, a one-way request or an unexpected type end without a
     * reply. A Request may be re-addressed, forwarded by the location plugin, or dispatched to the
     * handler; a LocateRequest is answered by doLocateRequestWork.
     */
    public IIOPOutputStream respondTo( RequestHandler serverHandler
                                     , IIOPInputStream in
                                     )
    {
        if (Trc.enabled())
            Trc.begin1( getConnectionString(), CLASS, "respondTo:2688");

        IIOPOutputStream out = null;


        Message reqMessage = (Message) in.getMessage();
              // A CancelRequestException while collecting fragments means the client cancelled, so
              // no reply is built.
              if (!useCFW && ((reqMessage.getType() == 7)
                  || reqMessage.isFragmentToFollow())) {
                // collect the remaining fragments of the request
                try {
                    reqMessage.read(in);
                    if (in.isFirstFragment()) {
                        in.logCommTrace();
                    }
                } catch (CancelRequestException e) {
                    if (Trc.enabled())
                        Trc.complete("REQUEST CANCELLED", CLASS, "respondTo:2707");
                    return out;
                }
              }

          newConnection = false;

          // Checked only after the fragments are in, so a close during collection also abandons
          // the request.
          if( isClosed()){
            if (Trc.enabled())
                Trc.complete( "Abandon respondTo - connection is closed", CLASS, "respondTo:2722");
            return out;
          }

          if( Trc.enabled() ) Trc.info("msgType=", Trc.str(reqMessage.getType()), CLASS, "respondTo:2728");

        switch( reqMessage.getType() ){ 
        case 0 : // Request
            ServerRequestImpl request = (ServerRequestImpl)in;
            request.runInterceptors();
            // The client used an addressing form this side does not accept; the reply asks it to
            // resend with this connection's disposition.
            if( ((RequestMessage)reqMessage).needsReAddressing() ){
                out = (IIOPOutputStream)request.createNeedsAddressingMode( addressingDisposition );
            } else {
                try {
                    getLSDPlugin();
                    // The plugin is consulted only when interceptors raised no exception.
                    // LSDPlugin_02 receives the object key object, the older interface its raw
                    // bytes, each with the client's host and port.
                    if( ! request.hasException() && lsdPlugin != null )
                    {
                        final IOR directIOR1;
                        IOR directIOR = null;
                        if (lsdPlugin instanceof LSDPlugin_02)
                            directIOR = ((LSDPlugin_02)lsdPlugin).
                             getDirectIOR(( (RequestMessage)reqMessage).getObjectKeyObject(),
                             transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                        else
                            directIOR = lsdPlugin.getDirectIOR(
                                    ( (RequestMessage)reqMessage).getObjectKeyObject().getBytes(),
                                    transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                        directIOR1 = directIOR;
                        // A direct IOR yields a Reply with status 3, the GIOP LOCATION_FORWARD,
                        // built in a privileged block; the break skips the handler and goes to
                        // sendReply.
                        if( directIOR1!= null ){
                              // forward the client to the direct IOR
                              final ReplyMessage reply = new ReplyMessage( null, 
                                  reqMessage.getRequestId(),
                                    3,
                                    reqMessage.getGIOPMajor(),
                                    reqMessage.getGIOPMinor()
                              );
                             final ServerRequestImpl requestI = request;
                             out = (IIOPOutputStream)AccessController.doPrivileged( new PrivilegedAction() {
                                 public Object run() {
                                             return new ServerResponseImpl( requestI, reply, directIOR1, true );
                                         }
                                     });
                             break;
                         }
                     }
                     if (Trc.enabled())
                         Trc.info("Dispatching request to request handler"," - i.e. the ORB", CLASS, "respondTo:2794");
                     
                     try{
                         out = (IIOPOutputStream)serverHandler.process( request );    
                         if (Trc.enabled())
                             Trc.info("Request handler returned ", out, CLASS, "respondTo:2799");
                     }
                     catch(Throwable t)
                     {
                         if (Trc.enabled())
                             Trc.warn("Request handler threw ", t, CLASS, "respondTo:2803");
                         throw t;
                     }                             
                                
                     // One-way requests get no reply.
                     if( request.isOneWay() ){
                         if (Trc.enabled())
                                 Trc.complete( "Request is one-way", CLASS, "respondTo:2810");
                         return out;
                     }
                 } catch( CancelRequestException e ){
                   request.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339, CompletionStatus.COMPLETED_NO));
                   if (Trc.enabled())
                       Trc.complete( "REQUEST CANCELLED", CLASS, "respondTo:2826");
                    return out;
   	            } catch( SystemException e ){
                    if (Trc.enabled())
                        Trc.warn(e, CLASS, "respondTo:2832");
                    try {
                        out = (IIOPOutputStream) request.createSystemExceptionResponse( e ); 
                    } catch( Exception ee ) {
                          if (Trc.enabled()) Trc.warn(e, CLASS, "respondTo:2838");
                        return out;
                    }
    	        } catch( ThreadDeath td){
                    throw td;
                } catch (Throwable t) {
                    if (Trc.enabled())
                        Trc.warn("Caught an unknown Throwable, ", "marshal SystemException to client", t, CLASS, "respondTo:2850");
                    SystemException e = new UNKNOWN( t.toString() , 1229127299, CompletionStatus.COMPLETED_NO);
                    e.initCause(t);
                    try {
                        out = (IIOPOutputStream)request.createSystemExceptionResponse( e ); 
                    } catch( Exception ee ) {
                          if (Trc.enabled()) Trc.warn(t, CLASS, "respondTo:2865");
                        return out;
                    }
                }
            }
            break;
        case 2 : // CancelRequest
            if (Trc.enabled())
                Trc.complete( "Received GIOPCancelRequest", CLASS, "respondTo:2883");
            return out;
        case 3 : // LocateRequest
            out = doLocateRequestWork( serverHandler, in, reqMessage );
            break;
        default:
            if (Trc.enabled())
                Trc.complete( "Unexpected Message type: ", Trc.str(reqMessage.getType()), CLASS, "respondTo:2896");
            return out;
        }
        // Once a reply that carried the initial contexts has gone to a partner that caches them,
        // later replies omit them, because getServiceContextReplyList then returns null.
        try {
            sendReply(out);
            if (out instanceof ServerResponseImpl)
                {
                final IIOPOutputStream myout = out;
                if (PartnerVersionUtil.requestContextsAreCached(partnerMajor,partnerMinor,partnerExtended) 
                   && ((ServerResponseImpl)myout).replyHasInitialContexts()) 
               {
               setPostInitialReplyContexts();             
                }
            }
        } catch( Exception ex ) {
            if (Trc.enabled()) Trc.warn(ex, CLASS, "respondTo:2919");
            return out;
        }
        if (Trc.enabled())
            Trc.complete( CLASS, "respondTo:2924");
        return out;
    }

    /**
     * Builds the LocateReply for a LocateRequest: status 5 with this connection's disposition when
     * re-addressing is needed, otherwise a forward (status 2) to an IOR from the location plugin
     * or the handler's locate, or OBJECT_HERE (status 1) when both return null. A failure becomes
     * LOC_SYSTEM_EXCEPTION (status 4) for GIOP 1.2 and later, where that status exists, and
     * UNKNOWN_OBJECT (status 0) for earlier versions.
     */
    private IIOPOutputStream doLocateRequestWork( RequestHandler serverHandler
                                            , IIOPInputStream in
                                            , final Message msg
                                            )
    {

        IIOPOutputStream out = null;
        final IIOPInputStream request = in;
        final LocateRequestMessage lrmsg = (LocateRequestMessage) msg;
        int rqstId = msg.getRequestId();
        LocateReplyMessage reply;
        IOR ior = null;
        SystemException ex = null; 

        if( lrmsg.needsReAddressing()){
            // needs addressing mode
            reply = new LocateReplyMessage(
                    rqstId, 5,
                    msg.getGIOPMajor(), msg.getGIOPMinor() );

        } else {
            try {
                getLSDPlugin();
                if( lsdPlugin != null ){
                    if (lsdPlugin instanceof LSDPlugin_02)
                        ior = ((LSDPlugin_02)lsdPlugin).
                                    getDirectIOR(lrmsg.getObjectKeyObject(),
                                                transportConnection.getRemoteHost(), 
                                                transportConnection.getRemotePort());
                    else
                        ior = lsdPlugin.getDirectIOR(
                                    lrmsg.getObjectKeyObject().getBytes(),
                                    transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                }
                if( ior == null ){
                    ior = serverHandler.locate( lrmsg.getObjectKeyObject());
                }
    
                if( ior == null ){
                    // object here
                    reply = new LocateReplyMessage(rqstId, 1,
                                                   msg.getGIOPMajor(),
                                                   msg.getGIOPMinor());
                } else {
                    // object forward
                    reply = new LocateReplyMessage(rqstId, 2,
                                                   msg.getGIOPMajor(),
                                                   msg.getGIOPMinor());
                }
            } catch( Exception e ){
                ORBRas.orbTrcLogger.exception(4104L,this, "doLocateRequestWork:2997",e);
                if( e instanceof SystemException && ! msg.preGIOP12()){
                    ex = (SystemException) e;
                    // system exception
                    reply = new LocateReplyMessage(rqstId, 4,
                                          msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    // unknown object
                    reply = new LocateReplyMessage(rqstId, 0,
                                                   msg.getGIOPMajor(),
                                                   msg.getGIOPMinor());
                }
            }
        }

        // The stream uses the request's GIOP version so the reply matches what the client sent.
        out = (IIOPOutputStream)AccessController.doPrivileged( new PrivilegedAction() {
        public Object run() {
                return new IIOPOutputStream( request.getConnection().getORB(), request.getConnection(),
                                   msg.getGIOPMajor(), msg.getGIOPMinor())  ;
            }
        });


        if (!useCFW) {
            reply.write(out);
        }
        out.setMessage( reply );

        // The body matches the status: the system exception, the addressing disposition, the
        // forward IOR, or nothing for OBJECT_HERE and UNKNOWN_OBJECT.
        if( ex != null ){
            Utility.writeSystemException( ex, out );
        } else if( lrmsg.needsReAddressing()){
            out.write_short( addressingDisposition );
        } else if( ior != null ){
            ior.write( out );
        }
        return out;
    }

 
    /**
     * Reads and dispatches one message. An IOException from reading aborts the connection and
     * returns normally with nothing dispatched; any other Throwable also aborts the connection and
     * is then rethrown, with failures of the purge itself ignored so the original error surfaces.
     */
    public void doReaderWorkOnce()
        throws Exception
    {
        try {
                IIOPInputStream in = null;
                try {
                    in = createInputStream();
                } catch( IOException e ) {
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(8208L, this,"doReaderWorkOnce:3076", e);
                    purge_calls( Reason.CONN_ABORT );
                }

                if (in != null) {
                    processInput(in);
                }
        } catch( ThreadDeath td ) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 4104L, this, "doReaderWorkOnce:3090", 
                td.toString(), td);
            try {
                purge_calls( Reason.CONN_ABORT );
            } catch(Throwable t) {
            }
            throw td;
        } catch( Error err ) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 4104L, this, "doReaderWorkOnce:3107", 
                err.toString(), err);
            try {
                purge_calls( Reason.CONN_ABORT );
            } catch(Throwable t) {
            }
            throw err;
        } catch( Exception e ){
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4104L,this, "doReaderWorkOnce:3122",e);
            try {
              purge_calls( Reason.CONN_ABORT );
             } catch(Throwable t) {}
            throw e;
        }
    }

    /**
     * Identity, timestamp, role, state and transport for trace output; it does not wait on the
     * state.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append( getClass().getName());
        result.append( '@' );
        result.append( Integer.toHexString( hashCode()));

        result.append(": timeStamp=").append( timeStamp);
        result.append( ", isServer=").append( isServer);        
        result.append( ", " ).append( state);
        result.append( ", transportConnection: ").append( transportConnection);
        return result.toString();
    }

    /**
     * Waits out OPENING, then throws TRANSIENT with COMPLETED_NO for any state other than
     * ESTABLISHED; a separate minor code is used after a write timeout.
     */
    public void checkEstablished()
    {
        waitForStateChange(State.OPENING);
        if (state != State.ESTABLISHED) {
            if(writeTimeoutOccured) {
                 throw new TRANSIENT("Connection state: " + state
                + " remote host =" + this.getRemoteHost() + this.getRemotePort(),
                                1229126405, CompletionStatus.COMPLETED_NO);
            } else {
                throw new TRANSIENT("Connection state: " + state
                    + " remote host =" + this.getRemoteHost() + " port = " + this.getRemotePort(),
                                      1229124359, CompletionStatus.COMPLETED_NO);
            }
        }
    }



    /*
     * TransportConnection methods
     */
    public TransportConnection getTransportConnection()
    {
        // Waits out OPENING and throws TRANSIENT unless the connection is established.
        checkEstablished();
        return transportConnection;
    }

    public String getConnectionParameterString()
    {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionParameterString();
        return "";
    }

    public Object getConnectionData()
    {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionData();
        return null;
    }
    
    /**
     * compareAndSet lets exactly one caller, across threads, receive the token; every later call
     * gets null.
     */
    public Object getRemoveToken()
    {
        if (tokenAddedInRemovelList.compareAndSet(false, true))
            return removeToken;
        return null;
    }
    
    public void setRemoveToken(Object token)
    {
        removeToken = token;
    }
    
    private String connectionString = null;

    /**
     * Built once and cached; it includes the connection parameter string, so the first call waits
     * for the connection to be established and throws TRANSIENT if it is not.
     */
    private String getConnectionString()
    {
        if(connectionString == null)
        {
            StringBuilder buf = new StringBuilder();
            
            buf.append("P=");
            buf.append(ORB.orbLoadTime);
            buf.append(":");
            buf.append("O=");
            buf.append(orb.thisInstanceNumber);
            buf.append(":");
            buf.append(getConnectionParameterString( ));
    
            connectionString = buf.toString();
        }
        return connectionString;
    }

    // Set in processInput() and checked in isBusy() and cleanUp()
    private synchronized boolean isProcessingInput() {
       return processingInput;
   }
   
   private synchronized void setProcessingInput(boolean inputBool) {
       processingInput = inputBool;
   }


     public GIOPClientLink getGiopClientLink()
     {
      return giopClientLink;
     }

    public GIOPConnectionContext getGiopConnCtx(){
        return giopConnCtx;
    }


    /**
     * Only socket-based transports can return a socket; any other transport is reported with ffdc
     * and UnsupportedOperationException.
     */
    public Socket getSocket() {
        try{
            return ((SocketConnection)transportConnection).getSocket();
        }catch (ClassCastException ex) {
            Trc.ffdc("Cannot get socket from transportConnection = "+transportConnection, CLASS,"getSocket:3257");
            throw new UnsupportedOperationException("transport does not use sockets");
        }
    }
    
    /**
     * Returns the live table, so changes made by the caller are seen by this connection.
     */
    Hashtable getFragmentsTable(){
        return fragments;
    }
    
    Hashtable getOutCallsTable(){
        return out_calls;
    }
    
    /**
     * The live transport value is used while one is attached, otherwise the copy saved during
     * purge_calls.
     */
    public int getRemotePort() {
        if( transportConnection != null){
            return transportConnection.getRemotePort();
        }
        
        return remotePort;
    }
    
    public String getRemoteHost() {    
        if( transportConnection !=null){
            return transportConnection.getRemoteHost();
        }
        
        return remoteHost;
    }
    
    /**
     * Flags set from outside the connection; volatile so readers in other threads see the latest
     * value without locking.
     */
    private volatile boolean inWriteBlock = false;
    
    public boolean getinWriteBlock() {
        return inWriteBlock;
    }
    
    public void setinWriteBlock(boolean in_writeBlock) {
        inWriteBlock = in_writeBlock; 
    }

    private volatile boolean stuckInWriteBlock = false;
    
    public boolean getstuckInWriteBlock() {
        return stuckInWriteBlock;
    }
    
    public void setstuckInWriteBlock(boolean in_writeBlock) {
        stuckInWriteBlock = in_writeBlock; 
    }  
    
    /**
     * When set, purge_calls, send, sendFragment, sendReply and checkEstablished report failures
     * with the write-timeout minor code.
     */
    private volatile boolean writeTimeoutOccured = false;
    
    public boolean getwriteTimeoutOccured() {
        return writeTimeoutOccured;
    }

    
    public void setwriteTimeoutOccured(boolean in_writeTimeoutOccured) {
        writeTimeoutOccured = in_writeTimeoutOccured; 
    }
    
    // Used to ensure that connection is added only once to list to be removed.
    private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false); 

}
