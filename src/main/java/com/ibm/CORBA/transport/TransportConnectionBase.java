package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * This class implements the methods in TransportConnection that can
 * be commonly implemented. These methods can be overriden when necessary.
 * @see TransportConnection
 */
public abstract class TransportConnectionBase implements TransportConnection, SocketConnection {

   /**
    * Counts retries after the first attempt, not total attempts.
    */
   private int MAX_SOCKET_RETRIES = 5;
  
    private Socket              socket         = null;
    private ConnectionKey       key            = null;
    private ORBConnection          conn           = null;
    private InputStream         inputStream    = null;
    private OutputStream        outputStream   = null;
    private ReaderPool          readerPool     = null;
    private ConnectionTable     table          = null;
    private Object              readerHandle   = null;

    private ORBForTransports       orbForTransports = null;

    private String remoteHostName = null;
    private int    remotePort     = 0;
    private String remoteHost     = null;
    private String localHostName  = null;
    /**
     * -1 means not yet known.
     */
    private int    localPort      = -1;       // -1 means not yet known
    private String localHost      = null;
    private InetAddress localInetAddress = null;
    private int connectTimeout    = 0;

    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";
    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

    /**
     * This is the server-side constructor.  The "sock" param
     * gives us an open socket, which is where this connection is talking to.
     *
     * @param conntable the server side connection table
     * @param sock an open socket, which is where this connection is talking
     * to.
     * @param pool provides the method addConnection to add an 
     * Connection to listen to and the method removeConnection to remove
     * an Connection.
     * @param mgr the ORB services for transports
     */
    protected TransportConnectionBase(ConnectionTable conntable, Socket sock,
                             ReaderPool pool,
                             ORBForTransports mgr) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.entry(4100L,this,
                                  "<init> (server-side):166", "socket=" + sock);
      }

        try {

	    table = conntable;
            socket = sock;
            readerPool = pool;
	    orbForTransports = mgr;

            // The streams must exist before the ORBConnection is given them below.
            getIOStreams();

            remoteHostName = socket.getInetAddress().getHostName();  
            remotePort     = socket.getPort();

            conn = orbForTransports.createORBConnectionForServer();    
	    conn.setStreams(inputStream, outputStream, this);

        } catch (Exception e) {
	    // The failure is only traced and the socket closed. The constructor still returns
	    // normally, with whatever fields were set before the failure.
	    ORBRas.orbTrcLogger.exception(4104L,this,"<init> (server-side):193",e);

            try {
                sock.close();
            } catch (Exception f) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,this,
                                 "<init> (server-side):201",f.toString());
            }
        }
	
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L,this,
            "<init> (server-side):208");
      }
    }

    /**
     * This is the client-side constructor.  It only stores the data we need
     * to know to actually establish the connection when connect() is called
     * to do that.
     */
    protected TransportConnectionBase  (ORBForTransports mgr, 
                              ConnectionTable conntable,
                              ConnectionKey key,
                              ORBConnection conn,
                              ReaderPool pool,
							  Profile profile
) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.entry(4100L,this,
            "<init> (client-side):246","key=" + key);
      }
 
	orbForTransports = mgr;
        table = conntable;
        this.key = key;
        this.conn = conn;
        this.readerPool = pool;


        // get the host name and port for connection failure reporting
        remoteHostName = profile.getHostIPAddress();
        remotePort     = profile.getPort();

        localInetAddress = getLocalInetAddress();
      
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L,this,
            "<init> (client-side):263","localHost=" + localInetAddress);
      }
              
        connectTimeout = orbForTransports.getConnectTimeout();
    }

  /**
   * Returns the local address cached in the transport data, or resolves the
   * user specified local host and caches it (null if none could be resolved).
   */
  private InetAddress getLocalInetAddress() {    
    InetAddress targetAddress=null;

    Object localObject = orbForTransports.getTransportData();

    if (localObject == null) {
      String lh = orbForTransports.getUserSpecifiedLocalHost();
      if (lh != null && lh.length() > 0) {    
        try {
          targetAddress = InetAddress.getByName(lh);
          localHost = targetAddress.getHostAddress();
          localHostName = targetAddress.getHostName();
        } catch (UnknownHostException e) {
          if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(8200L,this,"getLocalInetAddress:296",e);
        }
      }

      // An empty, missing or unresolvable user host falls back to the loopback defaults for the
      // reported names, while the connection itself uses no local binding.
      if (targetAddress == null) {
        localHost = DEFAULT_LOCAL_HOST;
        localHostName = DEFAULT_LOCAL_HOST_NAME;
      } else {
        localHost = targetAddress.getHostAddress();
        localHostName = targetAddress.getHostName();
      }
    
      // The resolved address is cached in the ORB's transport data. If nothing resolved, null is
      // stored, which leaves the cache empty, so the next construction resolves again.
      orbForTransports.setTransportData(targetAddress);
    } else {
      // On a cache hit, localHost and localHostName are left unset. The getters then fall back to
      // the socket's local address.
      targetAddress = (InetAddress) localObject;
    }
    return targetAddress;
  }

    /**
     * Get the input and output stream objects from the socket connection
     * (an exception throw there means the connection failed).
     */
    private void getIOStreams ()
    {
        try {
          inputStream = socket.getInputStream();
          outputStream = socket.getOutputStream();
        } catch (Exception e) {
	    ORBRas.orbTrcLogger.exception(4104L,this,"getIOStreams:332",e);
	    TRANSIENT ex = new TRANSIENT(e.toString() + ":socket=" + socket, 
			1229127173, CompletionStatus.COMPLETED_NO);
	    ex.initCause(e);
	    throw ex;
        }

    }

    /**
     * Actually establish the connection.  Once we have the socket connection
     * established, its streams are handed to the ORBConnection and the
     * connection is registered with the reader pool.
     */
    public final void connect()
    {
      int socketAttempt = 0;
      
      while (true)
      {
        try {
            if (localInetAddress == null) {
              socket = createSocket(remoteHostName,remotePort);
            } else {
              // Port 0 on the local side lets the system pick an ephemeral port on the chosen
              // interface. The base createSocket for this form drops the local address.
              socket = createSocket(new InetSocketAddress(remoteHostName,remotePort),
                                  new InetSocketAddress(localInetAddress,0)); 
            }
	    
	    if (ORBRas.isTrcLogging) {
	      ORBRas.orbTrcLogger.trace(4112L,
                                        this,"connect:367", "new socket " + socket);
            }
	    
	    try {
	        // These options are best effort; if they fail, that is only traced and the connect
	        // goes on.
	        socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,this,"connect:378",e.toString());
            }
            getIOStreams();

            conn.setStreams(inputStream, outputStream, this); // Let connection know its stream!
            // readerHandle is set and cleared under this object's lock, so removeConnection never
            // sees a half-registered handle.
            synchronized (this) {
                readerHandle = readerPool.addConnection(conn);
            }
            break; // break out of the attemps if the above succeeded

        } catch (Exception e1) {
	    // evaluate whether the original exception can be handle by retrying to establish the connection
	    boolean couldBeHandledBySocketRetry = (e1 instanceof SocketException && !(e1 instanceof BindException) && 
		   		          !(e1 instanceof ConnectException) && !(e1 instanceof NoRouteToHostException));

	    // Refused connections and timeouts are logged only when tracing is on; every other failure
	    // is always logged.
	    if (ORBRas.isTrcLogging || (!(e1 instanceof ConnectException) && !(e1 instanceof SocketTimeoutException))) {
              ORBRas.orbTrcLogger.exception(4104L,this,"connect:408",e1);
            }

            // is it worth to retry to establish the connection?
            if ( couldBeHandledBySocketRetry &&
                 socketAttempt != MAX_SOCKET_RETRIES ) {        
              // A retry happens only when cleanUp reports it freed something. With
              // MAX_SOCKET_RETRIES at 5 this allows at most six connect attempts; a cleanup that
              // frees nothing ends the loop on the first failure.
              if ( table.cleanUp() ) { 
                // clean up found a free socket, retry connecting
                socketAttempt++;
                continue;
              }
            }
            
            // no retry possible, remove the still active connection and
            // propagate the error to above layer

            if ( e1 instanceof INTERNAL ) {
              try {
                conn.cleanUp(); // failed local situation
              } 
              catch ( Exception e2) {/* ignore */}
            } else {
              table.removeConnection(conn);
              conn.abortConnection(); // failed remote situation
            }

            // CORBA system exceptions, such as the TRANSIENT from getIOStreams, pass through
            // unchanged. Only plain Java exceptions are wrapped below.
            if ( e1 instanceof SystemException ) throw (SystemException) e1;   
          
            int minorCode  =  0;
            // A timeout gets its own minor code, so callers can tell it apart from other connect
            // failures.
            if ( e1 instanceof SocketTimeoutException )
              minorCode   =   1229127174;
            else 
              minorCode   =   1229127170;

            org.omg.CORBA.TRANSIENT ex = new org.omg.CORBA.TRANSIENT(e1.toString() + ":host=" 
                                         + remoteHostName
                                         + ",port=" + remotePort,
                                         minorCode, CompletionStatus.COMPLETED_NO);
            ex.initCause(e1);
            throw ex;

        } catch (Error err) {
            com.ibm.CORBA.ras.Trc.ffdc(err.getMessage(), this.toString(),
                                       "connect:449");
            // The Connection needs to be removed
            try {
                conn.cleanUp();
            } catch (Exception f) {/* ignore exceptions during clean up */}                
            throw err;
        } 
      } // eo while()
    } // eo connect()

    /**
     * This method removes our Connection from the connection table and the
     * readerPool and closes the streams and the socket.
     */
    public void removeConnection() {
	if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,this,
                                                           "removeConnection:476","socket=" + socket);
	
	// first find the original ConnectionTable entry and remove that.
	table.removeConnection(conn);

    synchronized (this) {
	    // The table entry is removed before the reader is detached. The handle is cleared under
	    // the same lock connect and activateServer use to set it.
	    readerPool.removeConnection(conn, readerHandle);
        readerHandle = null;
    }

        // now clean up our own stuff
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (Exception e) {
	    // Close failures are only traced; removal still counts as done.
	    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4104L,this,"removeConnection:498",e.toString());
        }
      if (ORBRas.isTrcLogging)  ORBRas.orbTrcLogger.exit(4100L,this,
                                                         "removeConnection:503");
    }

    /**
     * Registers the server-side connection in the connection table under a
     * key built from the remote host and port, and adds it to the reader pool.
     */
    protected void activateServer()
    {

        // The server-side key is built from the peer's host name and port as seen on the accepted
        // socket.
        key = createKey(remoteHostName,remotePort);
	table.addConnection(key, conn);
	table.checkConnectionTable();  
        try {
	    //	start the reader for this connection
            synchronized (this) {
                readerHandle = readerPool.addConnection(conn); 
            }
	} catch (org.omg.CORBA.INTERNAL e) {
            // If the reader pool fails with INTERNAL or an Error, the connection is cleaned up and
            // the same throwable is rethrown.
            try {
                conn.cleanUp();
						  } catch (Exception f) {/* ignore */} 
		throw e;
	} catch (Error err) {
            // The Connection needs to be removed
            try {
                conn.cleanUp();
            } catch (Exception f) {/* ignore */}                
            Trc.ffdc(err.getMessage(), this.toString(), "activateServer:544");
            throw err;
	}
    }

	// lazy initialization
	private String theParameterString = null;
		
	/**
	 * for logging; mostly used my subclasses in tracing 
	 */
	public String getConnectionParameterString() {
		
		if (theParameterString == null) {
			String clazzName = this.getClass().getName(); 
			int pos = clazzName.lastIndexOf('.');
			
			String shortName = (pos == -1 ? clazzName:clazzName.substring(pos+1));
				
			theParameterString = "" + shortName
									+	("[addr=" + this.getRemoteHost() 
									+ ",port=" + this.getRemotePort()
									+ ",local=" + this.getLocalPort()
									+ "]");
		}
		return theParameterString;
	}
	
    /**
     * for debugging purposes: gives class, hash code, socket and key
     * 
     * @return String class, hashcode, socket and key value
     */
    @Override
	public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) + " socket=" + socket + " key=" + key;
    }

    /**
     * creates a ConectionKey for the specified host/request
     * @param host specifies the host name to which we conect 
     * @param port specifies the port to wich we connect
     */
    public abstract ConnectionKey createKey(String host, int port);

    /**
     * Use this method to create a socket connection having a specific local interface. Override
     * this method in transports that can specify a local interface for the connection.
     * The default implementation ignores the local address.
     * 
     * @param remoteAddress the address of the host we wish to connect to
     * @param localAddress the local address from which we wish to connect   
     * @return Socket
     */
    public Socket createSocket(InetSocketAddress remoteAddress,InetSocketAddress localAddress) throws Exception{
       if (ORBRas.isTrcLogging)
           ORBRas.orbTrcLogger.trace(8208L,this,"createSocket:625",
                               "createSocket(InetAddress remote, InetAddress local) is not implemented by this transport. Using default values for local address.");
       // The base version ignores localAddress and connects by host name and port only.
       return createSocket(remoteAddress.getHostName(), remoteAddress.getPort());
       
    }  

    /**
     * Use this method to create a socket connection to a given host using a given port.
     * This method's implementation is different for different transports.
     * 
     * @param host the host to connect to
     * @param port the port to connect to
     * @return Socket object representing the socket between client/server
     */
    public abstract Socket createSocket(String host, int port) throws Exception;

    public int getConnectTimeout() {
        return connectTimeout;
    }

	public abstract Object getConnectionData();

	public ORBForTransports getORBForTransports() { 
		return orbForTransports; 
	}

        /**
         * @return the socket of this connection, or null if not yet connected
         */   
        public Socket getSocket() {
	    return socket;
        }

    // functions for failure reporting

    public int getRemotePort() {
        return remotePort;
	}


    /**
     * @return host address of the remote connection
     */
	public String getRemoteHost() {
       if (remoteHost == null && socket != null) {
          remoteHost = socket.getInetAddress().getHostAddress();
       }
       return remoteHost;
	}

        public  String getRemoteHostName() {
	    return remoteHostName;
	}

        public int getLocalPort() {
          // Cached only once a socket exists; before that it returns -1.
          if (localPort < 0 && socket != null) {
              localPort = socket.getLocalPort();
          }
          return localPort;
	}

        public String getLocalHost() {
          if (localHost == null) {
            // With no socket, the default is returned without caching, so a later call can still
            // pick up the socket's real address.
            if (socket == null) {
              return DEFAULT_LOCAL_HOST;
            } else {
              localHost = socket.getLocalAddress().getHostAddress();
            }
          }

          return localHost;
	}

        public  String getLocalHostName() {
          if (localHostName == null) {
            if (socket == null) return DEFAULT_LOCAL_HOST_NAME;
            try {
              // A failed reverse lookup of any kind, or a null name, falls back to the default
              // name, and that fallback is cached.
              localHostName = socket.getLocalAddress().getHostName();
            } catch (Throwable e) {
              localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            
            if (localHostName == null) localHostName = DEFAULT_LOCAL_HOST_NAME;
          }
          
	    return localHostName;
	}

    /*    
     * Called before writing to the output stream; does nothing by default.
     */    
    public void preWrite(boolean fragment){
    }

    /*    
     * Called before a server ORB may send a reply; does nothing by default.
     */
    public void preReply() {
    }
}
