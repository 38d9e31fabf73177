/*
 * Dispatches incoming requests to servants looked up by object key, and builds object references
 * whose client delegates point back at those servants. `setOrb` must run before any lookup or
 * dispatch, because it fetches the PMI plugin and installs the object manager that `locate`,
 * `getServant`, `dispatch`, `createObjref` and `destroyObjref` all rely on. `dispatch` checks the
 * key's server id, then finds the servant and counts the request on the servant's delegate. It
 * then runs preinvoke and routes the call to a special method, an `InvokeHandler` or a dynamic
 * servant, turning thrown exceptions into responses. `createObjref` stores the servant, builds a
 * system key and IOR, and attaches a client delegate cached weakly per object key.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

/**
 * Server subcontract whose `id` and `orb` are stamped into every system key it builds, and whose
 * object manager owns the mapping from user keys to servants.
 */
public class ServerDelegate implements ServerSubcontract {
  protected ORB orb;
  protected int id;
  protected ObjectManagerInterface objectManager;
  private PMIPlugin pmiServer;

  /**
   * Field initializers run before this body, so the flag starts false and becomes true only if the
   * runtime class itself declares `constructSystemKey(UserKey)`. `getDeclaredMethod` does not
   * search superclasses, so a subclass that does not redeclare it throws `NoSuchMethodException`,
   * which is swallowed.
   */
  public ServerDelegate() {
    try {
      hasNewConstructSystemKey = (null != getClass().getDeclaredMethod("constructSystemKey", cskArgs));
    } catch (Exception e) {
    }
  }
  /**
   * Parameter list for the reflective lookup of the `UserKey` overload of `constructSystemKey`.
   */
  private static final Class[] cskArgs = {UserKey.class};
  /**
   * Chooses in `createObjref` between the `UserKey` overload and the byte-array overload of
   * `constructSystemKey`.
   */
  private boolean hasNewConstructSystemKey = false;

  private void pmiInit() {
    pmiServer = orb.getPMIServer();
  }

  public final int getId() {
    return this.id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final ORB getOrb() {
    return this.orb;
  }

  /**
   * The order matters: `pmiInit` reads `getPMIServer` from the ORB just assigned, and the object
   * manager must exist before any servant is stored or looked up.
   */
  public final void setOrb(ORB orb) {
    this.orb = orb;
    pmiInit();
    setObjectManager();
  }

  /**
   * A manager already assigned is kept, so only the first call installs the transient default.
   */
  protected void setObjectManager() {
		if (objectManager == null) {
			objectManager = new TransientObjectManager();
		}
	}

  public Class getClientSubcontractClass() {
    return ClientDelegate.class;
  }

  /**
   * Returns null when the key belongs to this server and a servant is registered. Otherwise it
   * throws `OBJECT_NOT_EXIST`, with a different minor code for a wrong server id than for a
   * missing servant.
   */
  public IOR locate(ObjectKey objectKey) {
    if (objectKey.getServerId() != orb.getServerId()) {
      throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for " + objectKey,
                                 1229126658,
                                 CompletionStatus.COMPLETED_NO);
    }
    if (getServant(objectKey) == null) {
      throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for " + objectKey,
                                 1229126674,
                                 CompletionStatus.COMPLETED_NO);
    }
    return null;
  }

  public boolean isServantSupported() {
    return true;
  }

  /**
   * Unlike `locate`, this reports a foreign server id or an unknown key by returning null instead
   * of throwing.
   */
  public Object getServant(ObjectKey objectKey) {
    if (objectKey.getServerId() != orb.getServerId())
      return null;

    return objectManager.lookupServant(objectKey.getUserKeyObject());
  }

  /**
   * Timing is taken only when a PMI plugin is present. Both failure paths throw before the report,
   * so only successful lookups have their duration sent to `postObjectReferenceLookup`.
   */
  private Object getServantForRequest(Request serverRequest)  {
    Object servant = null;
    long startTime = 0;
    long endTime = 0;

    if (pmiServer != null) {
      startTime = System.currentTimeMillis();
    }

    ObjectKey objectKey = serverRequest.getObjectKeyObject();

    int requestServerId = objectKey.getServerId();
    int serverId = orb.getServerId();

    if (requestServerId != serverId) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this,
                                 "getServantForRequest:362OBJECT_NOT_EXIST - BAD_SERVER_ID (2)",
                                 new Object[] {new Integer(requestServerId), new Integer(serverId), objectKey});
      }
      throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2) for " + objectKey,
                                 1229126659,
                                 CompletionStatus.COMPLETED_NO);
    }

    servant = objectManager.lookupServant(objectKey.getUserKeyObject());
    if (servant == null) {
      if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this,
                                 "getServantForRequest:381 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", objectKey);
      }
      throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (1) for " + objectKey,
                                 1229126673,
                                 CompletionStatus.COMPLETED_NO);
    }

    if (pmiServer != null) {
      endTime = System.currentTimeMillis();
      pmiServer.postObjectReferenceLookup(endTime - startTime);
    }

    return servant;
  }

  /**
   * The servant's delegate counter is incremented before invocation and decremented in the
   * `finally` block, so it is released on every exit path once the servant and its
   * `ServantObjectImpl` are known. Exceptions are turned into reply responses, except those
   * deliberately rethrown.
   */
  public ServerResponse dispatch(ServerRequest req) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:418");
    }

    Object servant = null;
    String operation          = null ;

    com.ibm.rmi.corba.ClientSubcontract clientSubcontract = null;
    ServantObjectImpl servantObject     = null;

    ServerResponse response ;
    ServerRequestImpl serverRequest = (ServerRequestImpl) req ;

    try {
      ServerRequestInfoImpl ri = null;

      com.ibm.rmi.pi.InterceptorManager interceptorManager =
          (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
      // With server interceptors present, errors raised while intercepting service contexts
      // surface here first. The request's `RequestCurrent` is then made the thread's current so
      // later interceptor points can read attributes.
      if (interceptorManager.haveServerInterceptors())
      {
        // Throws any exceptions from intercepting the ServiceContexts.
        serverRequest.throwInterceptorException();

        ri = serverRequest.getServerRequestInfo();
        // RequestCurrent set up for client to set attributes.
        // ThreadCurrent set up for server interceptors to get attributes.
        interceptorManager.setThreadCurrent(ri.getRequestCurrent());
      }

      operation = serverRequest.getOperationName() ; // !!! should be cached

      // Throws `OBJECT_NOT_EXIST` for a wrong server id or an unregistered key, so `servant` stays
      // null and the `finally` block skips the decrement.
      servant = getServantForRequest(serverRequest);
      // A registered servant is expected to be an `ObjectImpl` whose delegate is a
      // `ClientSubcontract`, as `createObjref` sets up. Its `ServantObjectImpl` is later handed
      // back to `decrementRequestCounter`.
      clientSubcontract = (com.ibm.rmi.corba.ClientSubcontract) ((ObjectImpl)servant)._get_delegate() ;

      servantObject =  clientSubcontract.getServant();

      //
      // Increment request count for servant
      //
      int count =  clientSubcontract.incrementRequestCounter();
      // A negative count rejects the request. `servantObject` is already set at this point, so the
      // `finally` block still calls `decrementRequestCounter`.
      if (count < 0)  {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:455 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)",
                                   servant.getClass().getName());
        }
        throw new OBJECT_NOT_EXIST(
           "SERVANT_NOT_FOUND (3) for " + servant.getClass().getName() + "." + operation ,
           1229126675, CompletionStatus.COMPLETED_NO);
      }
      //Support for pre/post invoke
      serverRequest.consumeServiceContexts();
      // The token returned by the object manager's preinvoke is stored on the request together
      // with this delegate and the servant, so the matching postinvoke can be run later.
      Object postInvId = doPreinvoke(servant, operation);
			serverRequest.setPostInvoke( this, null, servant, postInvId ) ;
      // Special operation names are checked first, so they are handled by `SpecialMethod` even
      // when the servant also implements `InvokeHandler`. Servants that are neither take the
      // dynamic path, which casts them to `DynamicImplementation`.
      if ( SpecialMethod.isSpecialMethod( operation ) ) {
        response = dispatchSpecialMethod(interceptorManager, ri, operation, servant, serverRequest);
      } else if (servant instanceof org.omg.CORBA.portable.InvokeHandler) {
        response = dispatchInvokeHandler(interceptorManager, ri, operation, servant, serverRequest);
      } else {
        response = dispatchDynamic(interceptorManager, ri, operation, servant, serverRequest);
      }
    } catch ( CancelRequestException cre ) {
       // Cancellation is propagated to the caller rather than turned into a reply.
       throw cre;
    } catch ( org.omg.CORBA.portable.UnknownException e ) {
      // An `UnknownException` that only wraps a cancellation or an interceptor forward is
      // unwrapped and rethrown. Any other wrapped cause becomes an unknown-exception reply.
      if (e.originalEx instanceof CancelRequestException) {
        throw (CancelRequestException)e.originalEx;
      }

      if (e.originalEx instanceof ForwardRequestWrapper) {
        throw (ForwardRequestWrapper)e.originalEx;
      }

      ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:501", operation, e.originalEx);
      response = serverRequest.createUnknownExceptionResponse( e ) ;
    } catch ( java.lang.ThreadDeath death ) {
      throw death ;
    } catch ( java.lang.Throwable t ) {
      ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:513", operation, t);
      // System exceptions become system-exception replies, and both plain and wrapped
      // `ForwardRequest` become location-forward replies to the forward target's IOR.
      if ( t instanceof SystemException ) {
        response = serverRequest.createSystemExceptionResponse( (SystemException )t ) ;
      } else if (t instanceof ForwardRequest) {
        ForwardRequest fr = (ForwardRequest) t;
        org.omg.CORBA.Object  forward;
        forward = fr.forward;
        response = serverRequest.createLocationForward(orb.objectToIOR(forward));
      } else if (t instanceof ForwardRequestWrapper) {
        ForwardRequest fr = ((ForwardRequestWrapper) t).forward;
        org.omg.CORBA.Object forward = fr.forward;
        response = serverRequest.createLocationForward(orb.objectToIOR(forward));
      } else {
        // When the request already carries an exception, the failure is reported as a CORBA
        // `UNKNOWN` system exception. Otherwise it is wrapped in an `UnknownException` response,
        // with the original throwable kept as the cause in both cases.
        if ( serverRequest.hasException() ) {
          UNKNOWN unknownEx = new UNKNOWN(t.toString());
          unknownEx.initCause(t);
          response = serverRequest.createSystemExceptionResponse( unknownEx ) ;
        } else {
          UnknownException unknownEx = new UnknownException( t );
          unknownEx.initCause(t);
          response = serverRequest.createUnknownExceptionResponse( unknownEx ) ;
        }
      }
    } finally {
      //
      // Decrement servant request count
      //
      if (servant != null && clientSubcontract != null && servantObject != null) {
        clientSubcontract.decrementRequestCounter(servantObject);
      }
    }

    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:550");
    }
    return response ;
  }

  private ServerResponse dispatchSpecialMethod(
    com.ibm.rmi.pi.InterceptorManager interceptorManager,
    ServerRequestInfoImpl ri, String operation, Object servant,
    ServerRequestImpl serverRequest) throws Throwable
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:576", operation, servant.getClass().getName());
    }

    // Interceptors see the receive-request point with the target set before the special method
    // runs.
    if (interceptorManager.haveServerInterceptors()) {
      ri.setTarget(servant);
      interceptorManager.iterateReceiveRequest(ri);
    }

    ServerResponse r = SpecialMethod.getSpecialMethod(operation).invoke(servant, serverRequest);

    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:593");
    }

    return r;
  }
  //
  // private method to dispatch Invoke Handler
  //
  private ServerResponse dispatchInvokeHandler(
    com.ibm.rmi.pi.InterceptorManager interceptorManager, ServerRequestInfoImpl ri,
    String operation, Object servant, ServerRequestImpl serverRequest)
    throws Throwable
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:618", operation, servant.getClass().getName());
    }
    //Perform before _invoke processing
    if (interceptorManager.haveServerInterceptors()) {
      ri.setTarget(servant);
      interceptorManager.iterateReceiveRequest(ri);
    }

    //Perform _invoke call
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:632 _invoke", operation, servant.getClass().getName());
    }
    // The request object is passed both as the input stream to read arguments from and as the
    // response handler that creates the reply stream, which is then cast to the response type.
    ServerResponse r = (ServerResponse) ((InvokeHandler)servant)
      ._invoke(operation, serverRequest, serverRequest);

    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:644");
    }
    return r;
 }

  //
  // private method to Dispatch
  // all requests to DSI
  //
  private ServerResponse dispatchDynamic(
    com.ibm.rmi.pi.InterceptorManager interceptorManager, ServerRequestInfoImpl ri,
    String operation, Object servant, ServerRequestImpl serverRequest)
    throws Exception
  {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:669", operation, servant.getClass().getName());
    }
    // Handle DSI - creates request, invokes on target, and
    // reads reply
    com.ibm.rmi.corba.ServerRequestImpl serverRequestImpl =
        new com.ibm.rmi.corba.ServerRequestImpl(serverRequest, orb, interceptorManager,
                                                ri, servant);
    DynamicImplementation dsi = (DynamicImplementation) servant;

    //call invoke on the DSI servant
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:684 invoke", operation, servant.getClass().getName());
    }
    dsi.invoke(serverRequestImpl);

    //ascertain how the DSI servant disposed the request, i.e whether it
    //sent a result or an exception and create the DSI response
    //accordingly.
    ServerResponse response = null;
    // The result tells how the servant disposed of the request. Null means no exception was set,
    // and the reply parameters are marshalled into a normal response.
    Any exception = serverRequestImpl.checkResultCalled();

    if(exception == null) {
        //Send back the reply

        response = serverRequest.createResponse(null);
        serverRequestImpl.marshalReplyParams((OutputStream)response);
    } else if (Utility.isSystemException(exception.type().id())) {
        response = serverRequest.createSystemExceptionResponse(
          Utility.readSystemException(exception.create_input_stream()));
    } else {
        response = serverRequest.createUserExceptionResponse();
        exception.write_value( (OutputStream) response);
    }

    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:722");
    }
    return response ;
  }

  /**
   * The key is taken from the first profile of the delegate's marshalled IOR. The servant is
   * removed from the object manager before the delegate is unexported.
   */
  public void destroyObjref(Object servant) {
    com.ibm.rmi.corba.ClientSubcontract clientSubcontract =
        (com.ibm.rmi.corba.ClientSubcontract) ((org.omg.CORBA.portable.ObjectImpl)servant)._get_delegate() ;
    ObjectKey objectKey = clientSubcontract.marshal().getProfile(0).getObjectKeyObject();
    objectManager.deleteServant(objectKey.getUserKeyObject());
    clientSubcontract.unexport() ;
  }

  /**
   * A null `key` makes the object manager store the servant and generate its user key. A supplied
   * key is used as is and is not registered here.
   */
  public Object createObjref(
    UserKey key,
    Object   servant,
    Profile  profile
  ) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:778");
    }

    ObjectImpl servantImpl = (ObjectImpl) servant;
    // The first repository id of the servant becomes the IOR's type id. A servant whose `_ids()`
    // is empty makes this throw `ArrayIndexOutOfBoundsException`.
    String id = getImplId(servantImpl);


    if (key == null)
      key = objectManager.storeServant(servant);

    ObjectKey objectKey;
    // Either branch yields a key built from this delegate's id and the ORB's server id. The
    // byte-array route goes through `getBytes` and re-parses the bytes into an `ObjectKey`.
    if (hasNewConstructSystemKey) {
       objectKey = constructSystemKey(key);
    } else {
       byte[] skeyBytes = constructSystemKey(key.getBytes());
       objectKey =  new ObjectKey(skeyBytes);
    }

    com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR( orb, id, profile, objectKey, servant);
    //
    // clientSubcontractMappingFactory.get calls this.createClientSubcontract if
    // the client delegate is not in the cache, which calls
    //     clientSub.setOrb(this.orb, ior, servant, this)
    servantImpl._set_delegate(clientSubcontractMappingFactory.get(ior, servant));


    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:812");
    }
    return servantImpl ;
  }

  /**
   * Hands out one client delegate per object key. The delegates are held in a weakly referenced
   * hash cache, so entries can be collected once no longer reachable elsewhere.
   */
  private static final class ClientSubcontractMappingFactory implements MappingFactory
  {
    private static final String CLASS = ClientSubcontractMappingFactory.class.getName();

    private final Cache cache;
    private final ServerDelegate serverDelegate;

    ClientSubcontractMappingFactory (ServerDelegate serverDelegate)
    {
      this.cache = CacheFactories.WEAK.create(MapFactories.HASH);
      this.serverDelegate = serverDelegate;
    }

    // implementation of MappingFactory.get(Object)
    public Object get (Object key) {
      // The generic key is expected to be a two-element array holding the IOR first and the
      // servant second.
      Object [] actual_key = (Object[])key;
      return get((com.ibm.rmi.IOR)actual_key[0],
                 actual_key[1]);
    }
    public com.ibm.rmi.corba.ClientSubcontract get (com.ibm.rmi.IOR ior, Object servant)
    {
      Profile profile = ior.getProfile();
      ObjectKey objectKey = profile.getObjectKeyObject();
      // The lookup is by the profile's object key. When the cache yields a future entry, its value
      // is resolved or created under that entry's lock.
      Object delegate = cache.get(objectKey);
      boolean needsInit = true;


      if (delegate instanceof Cache.FutureEntry)
      {
        Cache.FutureEntry entry = (Cache.FutureEntry)delegate;

        // Locking on the entry makes concurrent requests for the same key agree on a single
        // delegate instead of each creating one.
        synchronized (entry)
        {

          delegate = entry.get();

          // If delegate is null, either gc has partially cleared the cache entry
          // or the initialization is incomplete => (re)create the client subcontract.
          if (null == delegate)
          {
            // A freshly created delegate already received the servant through `setOrb` in
            // `createClientSubcontract`, so the `setServant` call below is skipped.
            needsInit = false;

            com.ibm.rmi.corba.ClientSubcontract cs = serverDelegate.createClientSubcontract(ior, servant);
            if (cs instanceof ClientDelegate)
            {
                if (Trc.enabled())
                  Trc.info("Caching created ClientDelegate", CLASS, "get:874");
                // Only a `ClientDelegate` is stored into the entry. Any other type is reported
                // through FFDC and leaves `delegate` null.
                delegate = entry.get( cs );
            }
            else
                Trc.ffdc("Unexpected ClientSubcontract type: " + Trc.clz(cs), CLASS, "get:879");
          }
        }
      }

      // A delegate reused from the cache is rebound to the servant passed in this call.
      if (needsInit) {
          if (Trc.enabled())
              Trc.info("Re-using cached ClientDelegate", CLASS, "get:888");
          ((ClientDelegate)delegate).setServant(servant, serverDelegate);
      }

      return (com.ibm.rmi.corba.ClientSubcontract) delegate;
    }
  }

  /**
   * Bound to this instance, so created delegates get this ORB and this server delegate.
   */
  private final ClientSubcontractMappingFactory clientSubcontractMappingFactory =
      new ClientSubcontractMappingFactory(this);


  /**
   * Instantiates the class named by `getClientSubcontractClass`, which subclasses may override,
   * and binds it to the ORB, IOR and servant. Any failure, including the instantiation, is logged
   * and rethrown as `OBJ_ADAPTER` with completion status NO.
   */
  private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant)
  {
    try {
        com.ibm.rmi.corba.ClientSubcontract cs = (com.ibm.rmi.corba.ClientSubcontract) this.getClientSubcontractClass().newInstance() ;
        cs.setOrb(this.orb, ior, servant, this);
        return cs;
    } catch (Exception e) {
        ORBRas.orbTrcLogger.exception(4104L, this, "createClientSubContract:919", e);
        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (8) " + e.getMessage(),
                                            1229126546,
                                            CompletionStatus.COMPLETED_NO);
    }
  }

	public ObjectKey constructSystemKey(UserKey userKey)
	{
	    return constructSystemKey(userKey, null);
	}

	/**
	 * Wraps the raw bytes in a `UserKeyImpl` and returns the encoded system key, with no adapter
	 * id.
	 */
	protected byte[] constructSystemKey(byte[] userkey)
	{
	    return constructSystemKey(new UserKeyImpl(userkey), null).getBytes();
	}

	protected ObjectKey constructSystemKey(UserKey userKey, byte[] adapterId)
	{
		// The key combines a fixed leading value, this delegate's id, the ORB's server id, the
		// user key and the adapter id. The adapter id is null on both public routes above.
		return new ObjectKey( 1280131657, id, orb.getServerId(), userKey, adapterId);
	}

  private static String getImplId( ObjectImpl servant ) {
    return servant._ids()[0];
  }

  protected Profile getServerIIOPProfile() {
    return orb.getServerIIOPProfile();
  }

  /**
   * Delegates to the object manager, and the returned token is what `dispatch` stores on the
   * request for postinvoke.
   */
  public Object doPreinvoke(Object servant, String opName) {
	return objectManager.preinvoke(servant, opName);
  }

  public void doPostinvoke(
		 POA oa, ObjectKey key, Object id, Object servant, String operation) {
	// Only the servant is forwarded to the object manager. The adapter, key, id and operation
	// arguments are not used.
	objectManager.postinvoke(servant);
  }
}
