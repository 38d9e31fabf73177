/*
 * Serves requests for one INS key by running any server receive-request interceptors and then
 * replying with a location forward to the IOR of the object reference given at construction. The
 * orb, object reference and servant are fixed when the agent is built, and locate answers with the
 * same IOR that dispatch forwards to. Creating keys or object references, setOrb, setId and
 * getClientSubcontractClass all throw NO_IMPLEMENT, so the agent can only be set up through its
 * constructor.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * Server subcontract for an INS key. Requests are answered with a location
 * forward to the registered object; INSObjectImpl serves as the servant.
 * 
 */

final class INSAgent implements ServerSubcontract {
    private com.ibm.rmi.iiop.ORB orb;

    private String key;

    private org.omg.CORBA.Object objref;

    private INSObjectImpl servant;

    /**
     * One INSObjectImpl is made per agent, and getServant hands out that same instance on every
     * call.
     */
    public INSAgent(com.ibm.rmi.iiop.ORB orb, String key, org.omg.CORBA.Object objref) {
        this.orb = orb;
        this.key = key;
        this.objref = objref;
        servant = new INSObjectImpl();
    }

    /**
     * Handle the Client-Server communication for invoking a CORBA request.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ServerResponse response;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"dispatch:127");
        }

        // The cast sits outside the try, so a request of any other ServerRequest type throws
        // ClassCastException to the caller instead of getting an UNKNOWN reply.
        com.ibm.rmi.iiop.ServerRequestImpl serverRequest = (com.ibm.rmi.iiop.ServerRequestImpl) request;

        try {
            // call receive request interceptors

            InterceptorManager interceptorManager = (InterceptorManager) orb.getInterceptorManager();

            if (interceptorManager.haveServerInterceptors()) {

                // This runs before any interceptor is called; if it throws a SystemException, the
                // catch below sends that exception as the reply.
                serverRequest.throwInterceptorException();

                ServerRequestInfoImpl info = serverRequest.getServerRequestInfo();

                // Make the request's slot table the thread current for
                // the receive request interceptors.
                interceptorManager.setThreadCurrent(info.getRequestCurrent());

                // No target object is set, because the request is forwarded and never invoked on a
                // servant.
                info.setTarget(null);
                interceptorManager.iterateReceiveRequest(info);

            }

            serverRequest.consumeServiceContexts();

            // forward the client to the registered object
            IOR ior = orb.objectToIOR(objref);
            // The client gets the IOR of objref and is expected to resend the request there.
            response = serverRequest.createLocationForward(ior);
        }
        catch (SystemException exception) {
            ORBRas.orbTrcLogger.exception(4104L,this,"dispatch:159",exception);
            response = serverRequest.createSystemExceptionResponse(exception);

        }

        // catch rt exceptions that get mapped to UNKNOWN system exceptions
        catch (RuntimeException exception) {
            // SystemException is a subclass of RuntimeException, so it is caught first and sent
            // unchanged; only other runtime exceptions reach this branch, and they are wrapped as
            // UNKNOWN with COMPLETED_NO.
            ORBRas.orbTrcLogger.exception(4104L,this,"dispatch:167",exception);
            response = serverRequest.createSystemExceptionResponse(new UNKNOWN(
                    exception.getMessage(),
                    1229127329, CompletionStatus.COMPLETED_NO));
        }

        // catch any other exceptions.
        catch (Throwable t) {
            // First deal with ThreadDeath correctly
            if (t instanceof ThreadDeath) {
                // ThreadDeath is rethrown so that stopping the thread is not turned into a reply.
                throw (ThreadDeath) t;
            }

            // Exceptions are logged through exception(); Errors, which that call does not take
            // here, are traced with their text instead.
            if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L,this,"dispatch:180",(Exception)t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L,this,"dispatch:184",t.toString(), t);
            }

            response = serverRequest.createSystemExceptionResponse(new UNKNOWN(t.getMessage(),
                    1229127330, CompletionStatus.COMPLETED_NO));
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"dispatch:195");
        }
        return response;
    }

    public IOR locate(ObjectKey key) {
        // The object key is ignored, so every key this agent handles resolves to the same IOR.
        return orb.objectToIOR(objref);
    }

    public void destroyObjref(Object objref) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"destroyObjref:218",objref);
        }
        return;
    }

    public ObjectKey constructSystemKey(UserKey key) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"constructSystemKey:230",key);
        }
        throw new NO_IMPLEMENT("constructSystemKey not implemented",
                1229125945,
                CompletionStatus.COMPLETED_NO);
    }

    public Object createObjref(UserKey userKey, Object servant,
            Profile profile) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"createObjref:250",userKey,servant);
        }
        throw new NO_IMPLEMENT("createObjref not implemented",
                1229125902,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns false even though getServant still returns the INSObjectImpl instance.
     */
    public boolean isServantSupported() {
        return false;
    }

    public Object getServant(ObjectKey key) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"getServant:278",key);
        }
        return servant;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"setOrb:292",orb);
        }
        // Always throws, so a registry that builds a subcontract from its class name and then
        // calls setOrb cannot register this class.
        throw new NO_IMPLEMENT("setOrb not implemented",
                1229125907,
                CompletionStatus.COMPLETED_NO);
    }

    public void setId(int scId) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"setId:309",String.valueOf(scId));
        }
        throw new NO_IMPLEMENT("setId not implemented",
                1229125908,
                CompletionStatus.COMPLETED_NO);
    }

    public Class getClientSubcontractClass() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"getSubcontractClass:326");
        }
        throw new NO_IMPLEMENT("getSubcontractClass not implemented",
                1229125909,
                CompletionStatus.COMPLETED_NO);
    }
}
