/*
 * Routes incoming requests to the servants held by portable object adapters, and turns each
 * outcome into a reply. dispatch checks the server id, finds the POA from the adapter name in the
 * object key, and calls internalDispatch. internalDispatch gets the servant, records postinvoke
 * data on the request and calls dispatchToServant. That method uses a special-method handler, the
 * servant's InvokeHandler skeleton, or dynamic invocation. Exceptions travel back to dispatch,
 * which maps them to system, unknown or location-forward replies and returns the servant to its
 * POA in a finally block. getPOAServant and releasePOAServant form a separate get-then-release
 * pair joined by a POAServantObject.
 */
package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.poa.POADestroyed;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Server subcontract that dispatches requests to POA servants.
 */
public class POAServerDelegate extends ServerDelegate {

    /** trace string */
    private final static String CLASS = POAServerDelegate.class.getName();


    /**
     * is this a Transient server?
     */
    public final boolean isTransient() {
        // Transient mode depends only on the inherited id being 21. In that mode getPOAServant and
        // dispatch reject object keys whose server id differs from this ORB's.
        return id == 21;
    }


    /**
     * Has no effect for this delegate.
     */
    protected final void setObjectManager() {
        // nop
    }

    public InvokeHandler getPOAServant(ObjectKey objectKey,
                                       ExtendedServerRequestInfo requestInfo)
        throws ForwardRequest, POADestroyed {
        if (Trc.enabled()) Trc.begin(CLASS, "getPOAServant:128");
        // The adapter name selects the POA, and the user key's bytes become the object id that the
        // servant is looked up and later returned under.
        byte[] poa_name = objectKey.getPOAName();
        UserKey user_key = objectKey.getUserKeyObject();
        InterceptorManager im = (InterceptorManager) getOrb().getInterceptorManager();

        // make sure servant is suitable for Transient/Persistent
        int sid = objectKey.getServerId();
        // Only transient servers check the id. A foreign key is refused with COMPLETED_NO before
        // any POA lookup, so no servant is fetched that would need releasing.
        if (isTransient() && sid != getOrb().getServerId()) {
            if (Trc.enabled()) Trc.fail(CLASS, "getPOAServant:140");
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x" + Integer.toHexString(sid),
                                       1229126659,
                                       CompletionStatus.COMPLETED_NO);
        }

        // The holder keeps the POA, cookie, operation, object id and servant, which is everything
        // releasePOAServant needs. The object returned here must be passed back there.
        POAServantObject servantObject = new POAServantObject(getOrb());
        servantObject.poa = (POAImpl) POAImpl.getPOA(getOrb(), poa_name);
        servantObject.cookieHolder = new CookieHolder();
        servantObject.method = requestInfo.operation();
        servantObject.objectId = user_key.getBytes();
        // ForwardRequest and POADestroyed from getServant propagate to the caller. The same
        // cookieHolder is later handed to postInvoke through doPostinvoke.
        servantObject.servant = servantObject.poa.getServant(servantObject.objectId,
                                                             servantObject.cookieHolder,
                                                             servantObject.method);
        // setup the request info object for interceptors!
        // call target is obtained from POA
        if (im.haveServerInterceptors()) {
            // The cast assumes that requests seen with interceptors installed carry a
            // ServerRequestInfoImpl. Target and POA are set only once the servant is known.
            ServerRequestInfoImpl sri = (ServerRequestInfoImpl) requestInfo;
            sri.setTarget(servantObject.servant);
            sri.setPOA(servantObject.poa);
            im.setThreadCurrent(sri.getRequestCurrent());
        }
        if (Trc.enabled()) Trc.complete(CLASS, "getPOAServant:166");
        return servantObject;

    }

    /**
     * Runs postinvoke for a servant obtained by getPOAServant and returns it to its POA.
     */
    public void releasePOAServant(Object usObject, ObjectKey objectKey,
                                  ExtendedServerRequestInfo requestInfo) {
        if (Trc.enabled()) Trc.begin(CLASS, "releasePOAServant:179");
        POAServantObject servantObject = null;

        try {
            // If the object is not a POAServantObject, the cast throws and servantObject stays
            // null. In that case the finally block has nothing to return.
            servantObject = (POAServantObject) usObject;
            // postinvoke needs the UserKey bytes, POA and the servant that was used
            doPostinvoke(servantObject.poa,
                         objectKey,
                         servantObject.servant,
                         servantObject.cookieHolder,
                         servantObject.method);
        } catch (ClassCastException cce) {

        } catch (Exception e) {

        } finally {
            // The servant is returned whenever the holder and its POA exist, even if postinvoke
            // threw.
            if (null != servantObject && null != servantObject.poa) {
                servantObject.poa.returnServant(servantObject.objectId);
            }
        }

        if (Trc.enabled()) Trc.complete(CLASS, "releasePOAServant:197");
    }

    /**
     * this is where dispatches for all POA servants gets done
     **/
    public ServerResponse dispatch(ServerRequest request) {
        if (Trc.enabled()) Trc.begin(CLASS, "dispatch:213");
        ServerResponse r = null;
        Object skeleton = null;
        ServerRequestInfoImpl sri = null;

        ServerRequestImpl req = (ServerRequestImpl) request;
        UserKey key = null;
        POAImpl poa = null;
        InterceptorManager im = (InterceptorManager) getOrb().getInterceptorManager();

        try {
            if (im.haveServerInterceptors()) {
                // This runs before any lookup, so an exception thrown here is turned into a reply
                // by the catch blocks below and no POA has to be released.
                req.throwInterceptorException();
                // setup the request info object for interceptors!
                sri = req.getServerRequestInfo();
                im.setThreadCurrent(sri.getRequestCurrent());
            }

            // check that the server id matches for transient servers
            if (null == skeleton) {
                // The same transient server-id check as in getPOAServant. Its OBJECT_NOT_EXIST is
                // caught below as a SystemException and sent as a system-exception reply.
                int sid = req.getObjectKeyObject().getServerId();
                if (isTransient() && sid != getOrb().getServerId()) {
                    if (Trc.enabled()) Trc.fail(CLASS, "dispatch:241");
                    throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x" + Integer.toHexString(sid),
                                               1229126659,
                                               CompletionStatus.COMPLETED_NO);
                }
                // trigger ServiceContext interceptor processing in core
                req.consumeServiceContexts();
            }

            // get the servant from the POA and continue to dispatch
            ObjectKey objKey = req.getObjectKeyObject();
            // key is assigned before poa, so it is non-null whenever the finally block uses poa.
            key = objKey.getUserKeyObject();
            byte[] poaName = objKey.getPOAName();

            // internalDispatch returns null when the POA has been destroyed,
            // in which case the POA is looked up again
            while (r == null) {
                // Each pass looks the POA up again by name. A destroyed POA makes internalDispatch
                // return null, so the loop repeats until a reply is built or an exception escapes.
                // poa ends up holding the last adapter found, which is the one the finally block
                // returns the servant to.
                poa = (POAImpl) POAImpl.getPOA(getOrb(), poaName);
                r = internalDispatch(poa, key, req, im, sri);
            }
        }
        catch (final CancelRequestException cre) {
            // Cancellation is rethrown unchanged instead of becoming a reply.
            throw cre;
        } catch (UnknownException e) {
            // a wrapped cancel exception is rethrown as is
            if (e.originalEx instanceof CancelRequestException) {
                // A cancellation wrapped in UnknownException is unwrapped, so callers see it the
                // same way as a direct one.
                throw (CancelRequestException) e.originalEx;
            }

            if (Trc.enabled()) Trc.warn(e, CLASS, "dispatch:272");
            ORBRas.orbTrcLogger.trace(4104L, this,
                                      "dispatch:277", req.getOperationName(), e.originalEx);

            // Other unknown exceptions are traced and sent as an unknown-exception reply.
            r = req.createUnknownExceptionResponse(e);
        } catch (ThreadDeath td) {

            if (Trc.enabled()) Trc.fail("Caught exception: " + td, CLASS, "dispatch:284");
            throw td; // Any top-level ThreadDeath must always be rethrown
        } catch (Throwable t) {

            Trc.ffdc("Caught exception during " + req.getOperationName() + ": " + t,
                     CLASS, "dispatch:289");

            // Mapping order: system exceptions keep their own reply. Both kinds of forward become
            // location-forward replies built from the ORB's IOR for the forward object. Everything
            // else becomes UNKNOWN or UnknownException, depending on whether the request already
            // has an exception.
            if (t instanceof SystemException) {
                r = req.createSystemExceptionResponse((SystemException) t);
            } else if (t instanceof org.omg.PortableInterceptor.ForwardRequest) {
                org.omg.PortableInterceptor.ForwardRequest pifr = (org.omg.PortableInterceptor.ForwardRequest) t;
                org.omg.CORBA.Object obj = pifr.forward;
                // Interceptor forwards carry the target object directly in pifr.forward.
                r = req.createLocationForward(getOrb().objectToIOR(obj));
            } else if (t instanceof ForwardRequestWrapper) {
                ForwardRequestWrapper fr = (ForwardRequestWrapper) t;
                org.omg.CORBA.Object obj = fr.forward.forward;
                // The wrapper holds a ForwardRequest whose forward field names the new target.
                r = req.createLocationForward(getOrb().objectToIOR(obj));
            } else if (req.hasException()) {
                // When the request already has an exception, the throwable is sent as an UNKNOWN
                // system exception with the throwable as its cause.
                UNKNOWN ue = new UNKNOWN(t.toString());
                ue.initCause(t);
                r = req.createSystemExceptionResponse(ue);
            } else {
                // Otherwise the throwable is wrapped in UnknownException and sent as an
                // unknown-exception reply.
                UnknownException ue = new UnknownException(t);
                ue.initCause(t);
                r = req.createUnknownExceptionResponse(ue);
            }
        } finally {
            // poa is still null when the failure came before the first lookup, for example a bad
            // server id, so no servant is returned then.
            if (poa != null) {
                poa.returnServant(key.getBytes());
            }
        }

        if (Trc.enabled()) Trc.complete(CLASS, "dispatch:320");

        return r;

    }

    /**
     * Gets the servant from the POA and dispatches the request to it.
     * Returns null if the POA has been destroyed.
     **/
    private ServerResponse internalDispatch(POAImpl poa, UserKey uk,
    										ServerRequestImpl req,
                                            InterceptorManager im,
                                            ServerRequestInfoImpl sri) 
    {
    	if (Trc.enabled()) Trc.begin(CLASS, "internalDispatch:332");
        ServerResponse r = null;
        String operation = req.getOperationName();
        Servant theServant = null;
        CookieHolder cookie = new CookieHolder();
        // The minor code records how far the attempt got. The first value applies if getting the
        // servant fails, the second once dispatch to the servant has begun. Either is used only in
        // the OBJ_ADAPTER built from a non-system throwable.
        int minorCode = 1229126568;
        
        try {
        	
            // The servant is fetched again on each retry from dispatch. setPostInvoke stores this
            // delegate, the POA, the servant and the cookie on the request for later postinvoke.
            theServant = poa.getServant(uk.getBytes(), cookie, operation);
            
            // store the postinvoke data on the request for later use
            req.setPostInvoke(this, poa, theServant, cookie);
            
            minorCode = 1229126570;
            r = dispatchToServant(poa, theServant,req,im, sri);
            
	    } catch (POADestroyed poad) {
	        // The POA has been destroyed; the caller looks it up again
	        return null;
		} catch (ForwardRequest fr) {
	        // A POA ForwardRequest is turned into a location forward by marshalling the forward
	        // reference's ClientSubcontract delegate. The casts require that reference to be an
	        // ObjectImpl with such a delegate.
	        r = req.createLocationForward(((ClientSubcontract) ((ObjectImpl) fr.forward_reference)._get_delegate()).marshal());
        }    	
        catch (org.omg.PortableInterceptor.ForwardRequest x) {
            // Interceptor forwards are traced only when ORB trace logging is on.
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4104L, this,
                                          "internalDispatch:361", req.getOperationName(), x);
            }
            
            org.omg.CORBA.Object obj = x.forward;
            // Interceptor forwards are converted with the ORB's objectToIOR rather than through a
            // delegate.
            r = req.createLocationForward(getOrb().objectToIOR(obj));
        }
    	catch (SystemException e) {
    		Trc.ffdc(e, CLASS, "internalDispatch:366");
    		if (Trc.enabled()) Trc.fail(CLASS, "internalDispatch:368");
    		// System exceptions are rethrown with their own minor code and completion status, for
    		// dispatch to reply with.
    		throw e;
    	}
        catch (Throwable t) {
        	Trc.ffdc("Caught throwable: " + t, CLASS, "internalDispatch:371");
        	if (Trc.enabled()) Trc.fail(CLASS, "internalDispatch:373");
            // Any other throwable becomes OBJ_ADAPTER with COMPLETED_MAYBE, because the servant
            // may already have run. The original throwable is kept as the cause.
            OBJ_ADAPTER se = new OBJ_ADAPTER(t.toString(), minorCode, CompletionStatus.COMPLETED_MAYBE);
            se.initCause(t);
            throw se;
        }
        if (Trc.enabled()) Trc.complete(CLASS, "internalDispatch:380");
        return r;
    }

    /**
     * Dispatches to the given servant.  This method will check for
     * special methods, using the skeleton if it is an InvokeHandler
     * servant, otherwise it will use the DSI.
     **/
    private ServerResponse dispatchToServant(POAImpl poa,
                                             Servant theServant,
                                             ServerRequestImpl req,
                                             InterceptorManager im,
                                             ServerRequestInfoImpl sri) throws Throwable {
        if (Trc.enabled()) Trc.begin(CLASS, "dispatchToServant:392");
        String operation = req.getOperationName();

        // check for special method
        if (SpecialMethod.isSpecialMethod(operation)) {
            // Interceptors receive the request only after target and POA are set on the request
            // info. The same order is repeated on the InvokeHandler path.
            if (im.haveServerInterceptors()) {
                sri.setTarget(theServant);
                sri.setPOA(poa);
                im.iterateReceiveRequest( sri);
            }
            
            // Special operations are answered by their own handler, whatever kind of servant this
            // is.
            return SpecialMethod.getSpecialMethod(operation).invoke(theServant, req);
        }
        
        // InvokeHandler servants are invoked through their skeleton
        if (theServant instanceof InvokeHandler) {
            if (im.haveServerInterceptors()) {
                sri.setTarget(theServant);
                sri.setPOA(poa);
                im.iterateReceiveRequest( sri);
            }            
            // The request serves as both input stream and response handler. The stream the
            // skeleton returns is cast to ServerResponse and becomes the reply.
            return (ServerResponse) ((InvokeHandler) theServant)._invoke(operation, req, req);            
        }

        // use the DSI
        com.ibm.rmi.corba.ServerRequestImpl dsiReq = new com.ibm.rmi.corba.ServerRequestImpl(req, getOrb(), im, sri, theServant);
        ((DynamicImplementation) theServant).invoke(dsiReq);

        //
        //	If a result Any was set, the response is built from it.
        //    	Otherwise the reply parameters are marshaled into a normal response.
        //
        Any checkedAny = dsiReq.checkResultCalled();

        ServerResponse r;
        // No result Any means a normal reply: an empty response is created, and the reply
        // parameters are marshalled into it.
        if (checkedAny == null) {
            r = req.createResponse(null);
            dsiReq.marshalReplyParams((OutputStream) r);
        } else if (Utility.isSystemException(checkedAny.type().id())) {
            // An Any whose type id is a system exception is read back into a SystemException and
            // sent as a system-exception reply.
            SystemException ex = Utility.readSystemException(checkedAny.create_input_stream());
            r = req.createSystemExceptionResponse(ex);
        } else {
            // Any other result Any is treated as a user exception and its value is written into
            // the reply stream.
            r = req.createUserExceptionResponse();
            checkedAny.write_value((OutputStream) r);
        }

        if (Trc.enabled()) Trc.complete(CLASS, "dispatchToServant:457");
        return r;
    }



    /**
     * Checks that the key belongs to this server and that its POA can get the servant.
     **/
    public final IOR locate(ObjectKey key) {
        // Unlike dispatch, locate checks the server id for every key, transient or not.
        if (key.getServerId() != getOrb().getServerId()) {
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for key " + key,
                                       1229126658,
                                       CompletionStatus.COMPLETED_NO);
        }
        byte[] poaName = key.getPOAName();
        POAImpl poa;
        try {
            poa = (POAImpl) POAImpl.getPOA(getOrb(), poaName);
        } catch (OBJ_ADAPTER e) {
            // A failed POA lookup, reported as OBJ_ADAPTER, is passed to the caller as
            // OBJECT_NOT_EXIST.
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for key " + key,
                                       1229126674,
                                       CompletionStatus.COMPLETED_NO);
        }
        byte[] userKey = key.getUserKeyObject().getBytes();
        // A POA that cannot give a servant for these user-key bytes fails the locate with the same
        // minor code as a missing POA.
        if (!poa.canGetServant(userKey)) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2a) for key " + key,
                                       1229126674,
                                       CompletionStatus.COMPLETED_NO);
        }
        // Success always returns null, and every failure is reported by an exception.
        return null;
    }


    /**
     * get the client subcontract class installed into IORs!
     */
    public Class getClientSubcontractClass() {
        // References for this delegate's objects use POAClientDelegate as their client side.
        return POAClientDelegate.class;
    }


    public final boolean isServantSupported() {
        return false;
    }
    

    /**
     * Casts poa, servant and cookieHolder to POAImpl, Servant and CookieHolder, so callers must
     * pass those types. The object id passed to postInvoke is the key's user-key bytes.
     */
    public final void doPostinvoke(POA poa,
                                   ObjectKey objectKey,
                                   Object servant,
                                   Object cookieHolder,
                                   String method) {
        // cast and invoke!
        ((POAImpl) poa).postInvoke((Servant) servant,
                                   objectKey.getUserKeyObject().getBytes(),
                                   (CookieHolder) cookieHolder,
                                   method);
    }
    /**
     * Always throws OBJ_ADAPTER with COMPLETED_MAYBE.
     */
    public final Object getServant(ObjectKey objectKey) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.getServant not implemented",
                              1229126572,
                              CompletionStatus.COMPLETED_MAYBE);
    }
    
    /**
     * Always throws OBJ_ADAPTER with COMPLETED_MAYBE, like getServant and createObjref.
     */
    public final void destroyObjref(Object servantObject) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.destroyObjref not implemented",
                              1229126572,
                              CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Always throws OBJ_ADAPTER, with the same minor code and completion status as getServant.
     */
    public final Object createObjref(UserKey uk,
                                      Object servantObject,
                                      com.ibm.CORBA.iiop.Profile orb_specific) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.creatObjref not implemented",
                              1229126572,
                              CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Calls the inherited implementation, which this final override keeps subclasses from
     * changing.
     */
    public final ObjectKey constructSystemKey(UserKey userKey, byte[] poaName) {
        return super.constructSystemKey(userKey, poaName);
    }

    public final Profile getServerIIOPProfile() {
        return super.getServerIIOPProfile();
    }
}
