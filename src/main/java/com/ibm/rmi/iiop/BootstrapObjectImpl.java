/*
 * Answers bootstrap lookups from a table of names mapped to strings. get turns the string stored
 * under a name into an object reference through the ORB, and list returns every registered name.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

final class 
BootstrapObjectImpl extends ObjectImpl 
{
    /** Array of repository IDs. */
    private static String[] __ids = new String[] {
	"IDL:ibm.com/BootstrapServer:1.0"
    } ;
    
    public String []_ids() {
	// Returns a copy so that callers cannot change the shared static array of repository IDs.
	return __ids.clone();
    }


    private BootstrapServiceProperties props;
    private ORB                        orb;
    
    public BootstrapObjectImpl (ORB orb, BootstrapServiceProperties props) {
	super();
	this.orb   = orb;
	this.props = props;
    }

    /**
     * Return the object registered under a well-known service name
     */
    public org.omg.CORBA.Object get (String name) {
	String value = props.get(name);
	org.omg.CORBA.Object ret = null;

	if (value != null) {
	    try {
		// A SystemException here is logged and swallowed, so a malformed value yields null just as
		// an unregistered name does.
		ret = orb.string_to_object(value);
	    } catch (SystemException e) {
		ORBRas.orbTrcLogger.exception(4104L, this, "get:515", e);
	    }
	}

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L, this, "get:524",
		"BootstrapRequestHandler: get(" + name + ") -> " + value);
	}
	return ret;
    }
    
    /**
     * Return the list of registered well-known service names
     */
    public String [] list () {
	String [] ret = props.keys();

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L, this, "list:542",
		"BootstrapRequestHandler: list() ->" + ret.length + " entries.");
	}
	return ret;
    }
}
