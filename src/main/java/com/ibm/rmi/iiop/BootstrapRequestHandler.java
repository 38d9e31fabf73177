package com.ibm.rmi.iiop;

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

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * BootstrapRequestHandler
 * Handles the requests into the well known service.
 */
final class BootstrapRequestHandler 
    implements ServerSubcontract
{
    private ORB orb;
    private BootstrapObjectImpl servant;

    public
    BootstrapRequestHandler (ORB orb, BootstrapServiceProperties props) {
	this.orb = orb;
	this.servant = new BootstrapObjectImpl(orb, props);
    }

    /**
     * Dispatch a request from a client to the servant.  The servant in
     * this case is the entire bootstrap service.
     */
    public ServerResponse
    dispatch (ServerRequest sreq) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:232");
	}

	String opname;
	ServerRequestImpl ireq = (ServerRequestImpl)sreq;
	ServerResponse response;
	com.ibm.CORBA.iiop.CDROutputStream out;
	com.ibm.CORBA.iiop.CDRInputStream  in;
	
	try {
	    // Do request interception
	    InterceptorManager iMgr = (InterceptorManager)orb.getInterceptorManager();
	    // Interceptor setup runs only when server interceptors are registered; with none, the
	    // request goes straight on to the service contexts.
	    if (iMgr.haveServerInterceptors()) {
		// if the previous request threw an exception, we might still
		// have to clean things up.
		ireq.throwInterceptorException();

		ServerRequestInfoImpl ri = ireq.getServerRequestInfo();
		iMgr.setThreadCurrent(ri.getRequestCurrent());
		ri.setTarget(null); // the bootstrap service has no object id
		iMgr.iterateReceiveRequest(ri);
	    }

	    // Service contexts are consumed on every request, with or without interceptors.
	    ireq.consumeServiceContexts();

	    in  = ireq;
	    opname = ireq.getOperationName();

	    // The reply is created before the operation name is checked, so the get and list branches
	    // can write into it directly.
	    response = ireq.createResponse(null);
	    out = (com.ibm.CORBA.iiop.CDROutputStream) response;
	
	    if (opname.equals("get")) {
		String id;
		org.omg.CORBA.Object obj;

		// get takes a single string argument; an unknown name makes servant.get return null, and
		// that null is what gets written as the result.
		id  = in.read_string();
		obj = servant.get(id);
		out.write_Object(obj);
	    } else if (opname.equals("list")) {
		String [] list;

		list = servant.list();
		// The reply is the entry count as a long, then each name as a string, in the same order as
		// servant.list() returned them.
		out.write_long(list.length);
		for (int i = 0; i < list.length; i++) {
		    out.write_string(list[i]);
		}
	    } else {
		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.trace(4112L, this, "dispatch:296",
			"BootstrapRequestHandler: \"" + opname + "\"" +
			" is an unsupported method name");
		}
                // This exception is caught by the SystemException handler below, so the client
                // gets a system-exception reply rather than the throw escaping dispatch.
                throw new BAD_OPERATION("Operation not \"get\" or \"list\"",
				        1229123997,
				        CompletionStatus.COMPLETED_NO);	
	    }
        } catch (SystemException e) {
	    ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:310", e);
	    response = ireq.createSystemExceptionResponse(e);
        } catch (RuntimeException re) {
            // Runtime exceptions that are not CORBA exceptions go back to the client as UNKNOWN
            // with COMPLETED_NO, keeping the original message.
            ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:320", re);
            response = ireq.createSystemExceptionResponse(
                                    new UNKNOWN(re.getMessage(),
                                                1229127327,
                                                CompletionStatus.COMPLETED_NO));
        } catch (Throwable t) {
            // ThreadDeath is rethrown so stopping the thread still works; any other Throwable,
            // including Errors, becomes an UNKNOWN reply.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
                    
	    ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:334", t.toString(), t);

            response = ireq.createSystemExceptionResponse(
                                     new UNKNOWN(t.getMessage(),
                                                 1229127328,
                                                 CompletionStatus.COMPLETED_NO));
        }

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:346");
	}

	return response;
    }

    /**
     * Method redundant because it is a boot strap server.
     */
    public IOR 
    locate (ObjectKey key) {
	// Always null; this handler never supplies an IOR for a key.
	return null;
    }

    /**
     * Nothing to destroy; only traces the call.
     */
    public void       
    destroyObjref(java.lang.Object servant) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "destroyObjref:369", servant);
	}
    }

    public ObjectKey  
    constructSystemKey(UserKey key) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "constructSystemKey:382", key);
	}
	throw new NO_IMPLEMENT("constructSystemKey not implemented",
			       1229125945,
			       CompletionStatus.COMPLETED_NO);
    }

    /** 
     * Creating objrefs is not supported.
     */
    public Object     
    createObjref(UserKey key, java.lang.Object servant, Profile profile) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:402", key, servant);
	}
	throw new NO_IMPLEMENT("createObjref not implemented",
			       1229125902,
			       CompletionStatus.COMPLETED_NO);
    }

    /**
     * Is the servant supported at this end.
     */
    public boolean    
    isServantSupported() {
	// Always true, since getServant can always hand back the single servant.
	return true;
    }

    /**
     * The servant is not managed by a POA: It's managed here, by us.  It's
     * a static state-less service, so we don't really care who the caller is,
     * we just processs the request.
     */
    public Object
    getServant(ObjectKey key) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "getServant:426", key);
	}
	// The key is ignored; every request is served by the one servant built in the constructor.
	return servant;
    }
    
    /**
     * Setting the orb is not supported.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "setOrb:440", orb);
	}
	throw new NO_IMPLEMENT("setOrb not implemented",
			       1229125907,
			       CompletionStatus.COMPLETED_NO);
    }
    
    /**
     * Setting the subcontract's id is not supported.
     */
    public void setId(int id) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "setId:457", String.valueOf(id));
	}
	throw new NO_IMPLEMENT("setId not implemented",
			       1229125908,
			       CompletionStatus.COMPLETED_NO);
    }
    
    /**
     * Getting the client subcontract class is not supported.
     */
    public Class getClientSubcontractClass() {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L, this, "getSubcontractClass:474");
	}
	throw new NO_IMPLEMENT("getSubcontractClass not implemented",
			       1229125909,
			       CompletionStatus.COMPLETED_NO);
    }
}
