package com.ibm.rmi;

import com.ibm.CORBA.iiop.ExtendedServerDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * This is the registry for Subcontracts.
 * 
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {

	// default subcontract class names and ids
	public final static String[] default_serverClassNames = new String[] { 
		"com.ibm.CORBA.iiop.ServerDelegate",
		"com.ibm.CORBA.iiop.ExtendedServerDelegate",
		"com.ibm.CORBA.poa.POAServerDelegate",
		"com.ibm.CORBA.poa.POAServerDelegate" };

	/**
	 * Parallel to default_serverClassNames: index i is the subcontract type and default_scIds[i]
	 * its default id. Both arrays must keep the same length, because initialize sizes the registry
	 * from this one and registerDefaultSubcontracts reads the class names with the same index.
	 */
	public final static int[] default_scIds = new int[] { 
	    16, /* 0x10 */ 
	    18, /* 0x12 */
	    21, /* 0x15 */
	    22 /* 0x16 */};

	// registered subcontracts
	protected ServerSubcontract[] serverRegistry;

	/**
	 * Ids actually in use, per type. It starts as a copy of default_scIds so that a registration
	 * can replace one entry without changing the shared default table.
	 */
	protected int[] scIds;

	// internal bootstrap subcontract
	protected ServerSubcontract bootstrapServer = null;

	// INS registry, consulted for keys without a registered subcontract
	private INSRegistry insRegistry = null;

	// cache of client subcontracts, indexed by Profile
	private Map subcontractCache = Collections.synchronizedMap(new WeakHashMap());

	protected com.ibm.CORBA.iiop.ORB orb;

	/**
	 * Set once the defaults are in place. From then on registerServerSubcontract refuses every
	 * call.
	 */
	protected boolean closed = false;

	public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
		this.orb = orb;
		initialize();
	}

	/**
	 * The server registry is created. The actual registration of subcontract
	 * implementations is done in registerDefaultSubcontracts().
	 */
	protected void initialize() {
		int len = default_scIds.length;
		scIds = new int[len];
		System.arraycopy(default_scIds, 0, scIds, 0, len);
		serverRegistry = new ServerSubcontract[len];
	}

	/**
	 * This validates and registers default subcontract implementations.
	 */
	public void registerDefaultSubcontracts() {
	    // Only types still empty get their default class, so a subcontract registered earlier for
	    // a type is kept.
	    for (int i=0;i<serverRegistry.length;i++){
	    	if (serverRegistry[i]==null)
	    		registerServerSubcontract(default_serverClassNames[i],i,default_scIds[i]);
	    }
		closed = true;
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#registerServerSubcontract(java.lang.String,
	 *      int, int)
	 */
	public synchronized boolean registerServerSubcontract(String className,
			int subcontractType, int scId) {
		// Every failure is traced and reported as false rather than thrown. This covers a closed
		// registry, a bad type or id, and a class that cannot be loaded or is not a
		// ServerSubcontract.
		try {
			if (closed)
				throw new Exception("registration period is closed - this method should only be called by a SubcontractInit plugin during ORB init processing");
			validate(subcontractType, scId);
			ServerSubcontract server = (ServerSubcontract) Util.loadClass(className,
					null, null).newInstance();
			server.setOrb(orb);
			server.setId(scId);
			// Both slots are written only after the instance has been created and configured. A
			// failing class leaves the type empty and its previous id unchanged.
			scIds[subcontractType] = scId;
			serverRegistry[subcontractType] = server;
			return true;
		} catch (Exception e) {
			ORBRas.orbTrcLogger.trace(4104L,this,"registerServerSubcontract:162","failed to register server subcontract: "
					+ className
					+ " subcontract type: "
					+ subcontractType
					+ " subcontract id: " + scId, e);
			return false;
		}
	}

	/**
	 * This validates that a subcontract type and id have not already been
	 * registered.
	 */
	private void validate(int subcontractType, int scId) {
		// The type is an index into the registry, so 0 to 3 with the current default table.
		if (subcontractType < 0
				|| subcontractType > default_scIds.length - 1)
			throw new IllegalArgumentException("Invalid subcontract type: "
					+ subcontractType);
		if (serverRegistry[subcontractType] != null)
			throw new IllegalArgumentException(
					"A server subcontract is already registered for subcontract type: "
							+ subcontractType);
		else {
			// The id is compared with the default ids of the other types only. Reusing this type's
			// own default id is allowed.
			for (int i = 0; i <default_scIds.length; i++)
			{
				if(i!= subcontractType)
					if (default_scIds[i] == scId)
					throw new IllegalArgumentException(
							"Subcontract id: " + scId
							+ " is already registered for subcontract type: "
							+ i);
			}
		}
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#registerClient(java.lang.Class,
	 *      int)
	 */
	public boolean registerClient(Class deleg, int scId) {
		// no-op: client subcontracts are not kept in this registry
		return true;
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#registerServer(com.ibm.CORBA.iiop.ServerSubcontract,
	 *      int)
	 */
	public boolean registerServer(ServerSubcontract server, int scId) {
		// The ExtendedServerDelegate test comes first, so an instance of it gets type 1 even if it
		// is also a ServerDelegate.
		int subcontractType = 0;
		if (server instanceof ExtendedServerDelegate)
			subcontractType = 1;
		else if (server instanceof ServerDelegate)
			subcontractType = 0;
		else {
			if (ORBRas.isTrcLogging){
				ORBRas.orbTrcLogger.trace(4104L,this,"registerServer:219","subcontract type cannot be inferred from the server subcontract - use orb.registerServerSubcontract ",server);
			}
			return false;
		}
		// A new instance of the server's class is created and registered, not the passed object.
		// The class therefore needs an accessible no-argument constructor.
		return registerServerSubcontract(server.getClass().getName(),
				subcontractType, scId);
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#registerBootstrapServer(com.ibm.CORBA.iiop.ServerSubcontract)
	 */
	public void registerBootstrapServer(ServerSubcontract server) {
		bootstrapServer = server;
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#setINSRegistry(com.ibm.rmi.corba.INSRegistry)
	 */
	public void setINSRegistry(INSRegistry registry) {
		insRegistry = registry;
	}

	/**
	 * Finds the registered subcontract for a subcontract type.
	 * 
	 * @param subcontractType
	 * @return ServerSubcontract
	 */
	public ServerSubcontract getServerSubcontract(int subcontractType) {
		ServerSubcontract delegate = null;

		// An out-of-range type and an empty slot both end in the same INTERNAL exception, never in
		// an index error.
		if (subcontractType >= 0 && subcontractType < serverRegistry.length)
			delegate = serverRegistry[subcontractType];

		if (delegate == null)
			throw new INTERNAL("Unknown subcontract type:" + subcontractType,
					1229125022,
					CompletionStatus.COMPLETED_NO);

		return delegate;
	}

	/**
	 * Returns the registered subcontract based on a subcontract id.
	 * 
	 * @param id
	 * @return ServerSubcontract
	 */

	private ServerSubcontract getServerSubcontractForId(int id) {
		// The first type with a matching id wins. If that type's slot is empty,
		// getServerSubcontract still throws INTERNAL.
		for (int i = 0; i < scIds.length; i++)
		{
			if (scIds[i] == id)
				return getServerSubcontract(i);
		}
		
		throw new INTERNAL("Unknown subcontract id:" + id,
				1229125018,
				CompletionStatus.COMPLETED_NO);
	}

	/**
	 * @see com.ibm.CORBA.iiop.SubcontractRegistry#getServerSubcontract(com.ibm.CORBA.iiop.ObjectKey)
	 */
	public ServerSubcontract getServerSubcontract(ObjectKey objectKey) {
		ServerSubcontract delegate = null;

		// SINO is tested before MBI. The bootstrap subcontract is returned as is and is null if
		// none was registered.
		if (objectKey.isSINO())
			// SINO keys go to the bootstrap subcontract
			return bootstrapServer;

		// An unknown scid is swallowed so that the INS registry can still resolve the key. Null is
		// returned when neither finds a subcontract.
		try {
		    // MBI keys carry a subcontract id
	        if (objectKey.isMBI())
                delegate = getServerSubcontractForId(objectKey.getSCID());
	    } catch (Exception e) {
	        // ignore INTERNAL if subcontract is not found
	    }
		
		// fall back to the INS registry
		if (delegate == null) {
			if (insRegistry != null)
				delegate = insRegistry.getSubcontract(objectKey.getBytes());
		}
		
		return delegate;
	}

	/**
	 * Create a client subcontract for the IOR, from the given class or, if
	 * none is given, from the subcontract of type 0.
	 * 
	 * @param ior
	 * @return ClientSubcontract
	 */
	private ClientSubcontract findClientSubcontract(com.ibm.CORBA.iiop.IOR ior,Class classFromSpecialCase) {
	    
		// This is the id of type 0, used only in the error message.
		int id = scIds[0];
		ClientSubcontract delegate = null;		
		try {
			if(classFromSpecialCase!=null)
			{
				delegate=(ClientSubcontract)classFromSpecialCase.newInstance();
			}else{				
				// fall back to the client subcontract of subcontract type 0
				delegate = (ClientSubcontract)getServerSubcontract(0).getClientSubcontractClass().newInstance();
			}
			delegate.unmarshal(ior);
			delegate.setOrb(orb);

			return delegate;
			
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L,this,"findClientSubcontract:324",e);
			// Any failure becomes INTERNAL. This includes a class that is not a ClientSubcontract
			// and an empty type 0.
			throw new INTERNAL(
					"Unable to create ClientSubcontract for scid:" + id,
					1229125021,
					CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * Get a client subcontract and add it to the cache if it is not there.
	 * 
	 * @param ior
	 * @return ClientSubcontract
	 */
	public ClientSubcontract getClientSubcontract(com.ibm.CORBA.iiop.IOR ior) {
		Class classFromSpecialCase = null;
		ClientSubcontract delegate = null;
		com.ibm.CORBA.iiop.Profile prof = ior.getProfile();
		ObjectKey objectKey = prof.getObjectKeyObject();
		Trc.info("SubContractRegistry", "getClientSubcontract", "#344 profile : "	+ prof.getHostIPAddress());
		
		// A non-MBI key gets a new client subcontract on every call, always from type 0's client
		// class.
		if (objectKey.isMBI()==false) {
			// subcontracts for non-MBI keys are not cached
		    delegate = findClientSubcontract(ior,classFromSpecialCase);
		} else {
			// Keys are held weakly by the WeakHashMap, and values are WeakReferences. A cached
			// subcontract can therefore be collected once no caller holds it, and a cleared
			// reference counts as a miss.
			WeakReference subcontractReference = (WeakReference) subcontractCache.get(prof);
			if (subcontractReference != null) 
				delegate = (ClientSubcontract) subcontractReference.get();			
			if (delegate == null) {
				// If the scid is unknown, the class stays null and the client class of type 0 is
				// used instead.
				try{
					classFromSpecialCase=getServerSubcontractForId(objectKey.getSCID()).getClientSubcontractClass();
				}catch(Exception e){
					// unknown scid: fall back to the default client subcontract
				}
				delegate = findClientSubcontract(ior,classFromSpecialCase);
				// The synchronized map makes each get and put atomic, but not the pair. Two
				// threads missing at once may each build a subcontract, and the later put replaces
				// the earlier one.
				subcontractCache.put(prof, new WeakReference(delegate));
			}							
		}
		Trc.info("SubContractRegistry", "getClientSubcontract", "#378 subcontract : "+ delegate);		
		return delegate;
	}
}
