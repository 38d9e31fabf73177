package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * This class implements the methods in Transport that can be commonly
 * implemented. These methods can be overriden when necessary.
 * @see Transport
 */
public abstract class TransportBase implements Transport{

   /**
    * Trace setup.
    */
   private static final String thisClassName
                                    = "com.ibm.CORBA.Transport.TransportBase";

  public abstract TransportConnection createTransportConnection(Socket socket, Thread thread);
  
  /**
   * Create an instance of com.ibm.rmi.transport.ListenerThread that is not a daemon thread.
   * 
   * @param conntable the connection table used by the ListenerThread
   * @param serverSocket specify the ServerSocket to be used
   * @param port   specifiy the port for the ServerSocket to accepts requests.
   * @param announce passed on to the ListenerThread.
   * @return a <code>ListenerThread</code> which can be configured and started by ORB. 
   */
  public Thread createListenerThread(ConnectionTable conntable, ServerSocket serverSocket, int port,
                                     String announce) {
    // This overload always makes a non-daemon listener.
    return createListenerThread(conntable, serverSocket, port, false, announce);
  }
  
  /**
   * Create an instance of com.ibm.rmi.transport.ListenerThread.
   * 
   * @param conntable the connection table used by the ListenerThread
   * @param serverSocket specify the ServerSocket to be used
   * @param port   specifiy the port for the ServerSocket to accepts requests.
   * @param isDaemon indicates if this ListenerThread is a daemon thread
   * @param announce passed on to the ListenerThread.
   * @return a <code>ListenerThread</code> which can be configured and started by ORB. 
   */
  public Thread createListenerThread(ConnectionTable conntable, ServerSocket serverSocket, int port,
                                     boolean isDaemon, String announce) {
    // Passes this transport to the listener thread along with the caller's table, socket, port,
    // daemon flag and announce string.
    return new com.ibm.rmi.transport.ListenerThread(conntable,serverSocket,port,isDaemon,announce,this);     
  }
  /**
   *  If host name is specified, then this method finds InetAddress and returns 
   *  the associated host address string. For example if
   *  "localhost" is provided, "127.0.0.1" is returned. Throws a
   *  org.omg.CORBA.INTERNAL exception if the IP address can not be resolved.
   *  @param hostName specify a valid host name.
   *  @return hostAddress associated with the specified host 
   */
  public String getHostIPAddress(String hostName) {
    //no validation for host name!
    try {   
      return InetAddress.getByName(hostName).getHostAddress();
    }
    catch ( UnknownHostException e) {
      ORBRas.orbTrcLogger.exception(4104L,
          this,"getHostIPAddress:138",e);
      // A name that cannot be resolved is reported as INTERNAL with COMPLETED_MAYBE, and the
      // UnknownHostException is kept as the cause.
      INTERNAL ex = new INTERNAL(e.toString() , 
          1229125046, CompletionStatus.COMPLETED_MAYBE);
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * Returns the LocalHost's address as a String in "dot decimal" notation 
   * such as "nnn.nnn.nnn.nnn". Throws a org.omg.CORBA.INTERNAL exception if the local
   * host address cannot be resolved.
   * @return the LocalHost's address as a String in "dot decimal" notation, 
   * such as "nnn.nnn.nnn.nnn". 
   */
  public String getLocalHost() {
    try {
      // Catches any Exception, not only UnknownHostException. Unlike getHostIPAddress, it reports
      // COMPLETED_NO.
      return InetAddress.getLocalHost().getHostAddress();
    } catch ( Exception e) {
      ORBRas.orbTrcLogger.exception(4104L,
                                 this,"getLocalHost:170",e);
      INTERNAL ex = new INTERNAL(e.toString(), 
                          1229124995, CompletionStatus.COMPLETED_NO);
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * Casts the delegate to a ClientDelegate and forwards to
   * getConnection(Profile, ClientDelegate, String).
   * @param targetProfile the profile of the target
   * @param profileID the profile id
   * @param delegate used to identify target ORB.
   * @return a Connection based on the Transport type. 
   */
  public ORBConnection getConnection(Profile targetProfile, String profileID, Delegate delegate) {

    // The argument order changes here. A delegate that is not a ClientDelegate fails this cast
    // with ClassCastException before any transport code runs.
    return getConnection(targetProfile, (ClientDelegate)delegate, profileID);
  }
  
  /**
   * Base implementation is not valid and always throws an
   * org.omg.CORBA.INTERNAL exception; transports override it.
   * @param targetProfile the profile of the target
   * @param usageManager the client delegate
   * @param profileID the profile id
   * @return a Connection based on the Transport type. 
   */
  public ORBConnection getConnection(Profile targetProfile, ClientDelegate usageManager, String profileID) {
    ORBRas.orbTrcLogger.trace(4104L,this,"getConnection:200"," invalid method call");
    // Subclasses must override this three-argument form; the Delegate overload above always ends
    // up here.
    throw new INTERNAL("getConnection call invalid", 0, CompletionStatus.COMPLETED_NO);
  }
  
  private Object transportData = null;
  /**
   * Saves object to instance variable.
   * @param transportData
   */
  public synchronized void setTransportData(Object transportData) {
    // Reads and writes share this object's lock, so a value set on one thread is seen by a later
    // get on another.
    this.transportData = transportData;
  }
  
  /**
   * retrieves object from instance variable
   * @return Object
   */
  public synchronized Object getTransportData() { 
    return transportData;
  }

  /**
   * Returns the transport connection table.
   * @return the transport connection table
   */
  public ConnectionTable getConnectionTable() {
    // unimplemented here, but may be defined in subclass
    return null;
  }

}
