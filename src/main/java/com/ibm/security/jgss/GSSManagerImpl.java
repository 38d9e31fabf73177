/*
 * Acts as the GSSManager for this package. It builds one MechanismTable per instance and forwards
 * mechanism queries and provider registration to it. The public createName, createCredential and
 * createContext calls wrap their arguments in GSSNameImpl, GSSCredentialImpl or GSSContextImpl and
 * pass this manager along, so those objects can call back into the package-level factory methods.
 * Each factory method looks up the MechanismFactory for an Oid and throws BAD_MECH when none is
 * found; otherwise it lets the factory build a name, credential or context element for that
 * mechanism. A static block fills the public mechanism Oid fields from the strs table, and the
 * Kerberos V5 field serves as the default mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class essentially acts as a factory for GSSContext, GSSName and
 * GSSCredential instances that correspond to the mechanism on which they
 * are called. It also manages the default mechanism among other things.
 *
 */
public class GSSManagerImpl extends GSSManager {

    /**
     * Holds the mechanism factories and their providers. Every lookup and provider change in this
     * class goes through this one table.
     */
    private MechanismTable mechanisms = null;

    // encoded message keys and mechanism oid strings
    private static final String[] strs = new String[] {
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    /**
     * The Kerberos V5 Mechanism oid
     */
    public static Oid MECH_TYPE_KRB5 = null;

    /**
     * The Kerberos V5 (RFC 1510) Mechanism oid
     */
    public static Oid MECH_TYPE_KRB5_RFC1510 = null;

    /**
     * The SPKM-1 Mechanism oid
     */
    public static Oid MECH_TYPE_SPKM1 = null;

    /**
     * The SPKM-2 Mechanism oid
     */
    public static Oid MECH_TYPE_SPKM2 = null;

    /**
     * The SPNEGO Mechanism oid
     */
    public static Oid MECH_TYPE_SPNEGO = null;

    static {
        // The Oids are built one after another inside a single try. If one constructor throws,
        // that field and every field after it stay null, and only a debug line records the
        // failure. For example, a failure at strs[4] leaves MECH_TYPE_KRB5 set and the other four
        // fields null.
        try {

            MECH_TYPE_KRB5 = new Oid(strs[6]);
            MECH_TYPE_KRB5_RFC1510 = new Oid(strs[4]);
            MECH_TYPE_SPKM1 = new Oid(strs[7]);
            MECH_TYPE_SPKM2 = new Oid(strs[5]);
            MECH_TYPE_SPNEGO = new Oid(strs[3]);

        } catch (Exception e) {
            // The exception text is appended to a prefix message and logged under the credential
            // debug category; the exception itself is not rethrown.
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, (xorString(xorChars(""))
                + e));
        }
    }

    /**
     * Property prefix used to configure GSS providers.
     */
    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";//$NON-NLS-1$

    /**
     * Length of GSS provider property prefix.
     */
    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
        GSS_PROVIDER_PROPERTY_PREFIX.length();

    /**
     * Creates the manager and its table of mechanism factories.
     *
     * @exception GSSException if the mechanisms cannot be set up.
     * @see GSSContext
     * @see GSSName
     * @see GSSCredential
     */
    public GSSManagerImpl() throws GSSException {

        // The table must exist before any name, credential or context is made with this manager,
        // because every factory method below reaches it through getFactory.
        mechanisms = new MechanismTable();
    }

    /**
     * Returns the list of mechanisms available through this manager.
     * @return Oid array of the available mechanisms.
     */
    @Override
    public Oid[] getMechs() {

        return mechanisms.getMechs();
    }

    @Override
    public Oid[] getMechsForName(Oid nameType) {

        return mechanisms.getMechsForName(nameType);
    }

    @Override
    public Oid[] getNamesForMech(Oid mech) throws GSSException {
        return mechanisms.getNamesForMech(mech);
    }

    /**
     * The name stays in printable form, and no mechanism factory is consulted until the name is
     * canonicalized.
     */
    @Override
    public GSSName createName(String nameStr, Oid nameType) throws GSSException {

        return new GSSNameImpl(this, nameStr, nameType);
    }

    @Override
    public GSSName createName(byte[] nameBytes, Oid nameType) throws GSSException {

        return new GSSNameImpl(this, nameBytes, nameType);
    }

    /**
     * Unlike the two-argument form, this name is canonicalized at once; GSSNameImpl uses the
     * default mechanism when mech is null.
     */
    @Override
    public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {

        return new GSSNameImpl(this, nameStr, nameType, mech);
    }

    @Override
    public GSSName createName(byte[] nameBytes, Oid nameType, Oid mech) throws GSSException {
        return new GSSNameImpl(this, nameBytes, nameType, mech);
    }

    /**
     * Each credential and context built here keeps this manager, so later element creation goes
     * through getFactory on the same table.
     */
    @Override
    public GSSCredential createCredential(int usage) throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName aName, int lifetime, Oid mech, int usage)
            throws GSSException {

        return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName aName, int lifetime, Oid[] mechs, int usage)
            throws GSSException {

        return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
    }

    @Override
    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myInitiatorCred,
                                    int lifetime)
            throws GSSException {

        return new GSSContextImpl(this, peer, mech, myInitiatorCred, lifetime);
    }

    @Override
    public GSSContext createContext(GSSCredential aCred) throws GSSException {
        return new GSSContextImpl(this, aCred);
    }

    @Override
    public GSSContext createContext(byte[] interprocessToken) throws GSSException {
        return new GSSContextImpl(this, interprocessToken);
    }

    /**
     * The change is made in the table shared by every object this manager created, so it affects
     * their later factory lookups as well.
     */
    @Override
    public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        mechanisms.addProviderAtFront(p, mech);
    }

    @Override
    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        mechanisms.addProviderAtEnd(p, mech);
    }

    /**
     * Reads the privileged setting that decides whether only the
     * credentials of the current Subject may be used.
     *
     * @return true if the setting is missing, otherwise its boolean value
     */
    public static boolean useSubjectCredsOnly() {

        // doPrivileged runs the reader under this code's own permissions rather than the caller's.
        // A null result means the setting is absent.
        String str = (String) AccessController.doPrivileged(new SubjectCredsOnlyReader());

        // Without an explicit setting, only the Subject's credentials are used.
        if (str == null) {
            return true;
        }

        // Boolean parses "true" in any letter case as true and every other string as false. For
        // example, "TRUE" gives true and "yes" gives false.
        return new Boolean(str).booleanValue();
    }

    /**
     * Returns the default mechanism to be used if none is explicitly
     * specified.
     *
     */
    static final Oid defaultMech() {

        // This is null if the static block could not build MECH_TYPE_KRB5.
        return MECH_TYPE_KRB5;
    }

    /**
     * Returns null when no factory is registered for mech; every caller below checks for that
     * before using the result.
     */
    MechanismFactory getFactory(Oid mech) {
        return mechanisms.getFactory(mech);
    }

    /* GSSNameSpi Factory method */
    GSSNameSpi createNameSpi(String printableName, Oid nameType, Oid mech)
            throws GSSException {

        MechanismFactory factory = getFactory(mech);

        // strs[2] is the message key for a failed name lookup, and the mechanism's text is the
        // only message argument.
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[2], new String[] {
                mech.toString()
            });
        }

        return factory.getNameElement(printableName, nameType);
    }

    /* GSSNameSpi Factory method */
    GSSNameSpi createNameSpi(byte[] name, Oid nameType, Oid mech) throws GSSException {

        MechanismFactory factory = getFactory(mech);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[2], new String[] {
                mech.toString()
            });
        }

        return factory.getNameElement(name, nameType);
    }

    /* GSSCredSpi Factory method */
    public GSSCredentialSpi createMechCredential(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int type, Oid mech) throws GSSException {

        MechanismFactory factory = getFactory(mech);

        // strs[1] is the message key used for a missing credential mechanism.
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[1], new String[] {
                mech.toString()
            });
        }

        return factory.getCredentialElement(name, initLifetime, acceptLifetime, type);
    }

    /* GSSContextSpi Factory method */
    public GSSContextSpi createMechContext(GSSNameSpi peer, GSSCredentialSpi mySrcCred, int lifetime,
            Oid mech) throws GSSException {

        MechanismFactory factory = getFactory(mech);

        // All four context factory methods report a missing mechanism with the same message key,
        // strs[0].
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[0], new String[] {
                mech.toString()
            });
        }

        return factory.getMechanismContext(peer, mySrcCred, lifetime);
    }

    /* GSSContextSpi Factory method */
    public GSSContextSpi createMechContext(GSSCredentialSpi mySrcCred, Oid mech) throws GSSException {

        MechanismFactory factory = getFactory(mech);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[0], new String[] {
                mech.toString()
            });
        }

        return factory.getMechanismContext(mySrcCred);
    }

    /* GSSContextSpi Factory method */
    public GSSContextSpi createMechContext(
            GSSCredentialSpi mySrcCred,
            Oid mech,
            GSSContext x) throws GSSException {
        // The GSSContext x is handed to the mechanism factory unchanged, alongside the source
        // credential.
        MechanismFactory factory = getFactory(mech);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[0], new String[] {
                mech.toString()
            });
        }

        return factory.getMechanismContext(mySrcCred, x);
    }

    /* GSSContextSpi Factory method */
    public GSSContextSpi createMechContext(byte[] exportedContext,
            Oid mech) throws GSSException {
        MechanismFactory factory = getFactory(mech);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[0], new String[] {
                mech.toString()
            });
        }

        return factory.getMechanismContext(exportedContext);
    }

    /* Factory method */
    public GSSNameImpl createName(GSSNameSpi elementName)
            throws GSSException {
        // The wrapped name stores elementName under its own mechanism, so the result holds exactly
        // one mechanism name and isMN() is true.
        return new GSSNameImpl(this, elementName);
    }

    /* Factory method */
    GSSCredentialImpl wrapCredential(GSSCredentialSpi cred)
            throws GSSException {
        // Wraps a single mechanism credential element in a GSSCredentialImpl bound to this
        // manager.
        return new GSSCredentialImpl(this, cred);
    }

    private static char[] xorChars(String data) {

        char[] characters = data.toCharArray();

        // a single character gets only its first char flipped; empty input spins
        while (characters.length < 2) {
            if (characters.length != 0) {
                characters[0] ^= 0x33;

                break;
            }
        }

        return characters;
    }

    /**
     * Works in place, so the array passed in is changed as well as returned.
     */
    private static String xorString(char[] characters) {

        for (int i = 0, charactersLength = characters.length; i < charactersLength; i++) {
            char character = characters[i];

            // The key is chosen by index modulo 5. For example, the char at index 7 falls under
            // case 2 and is XORed with 94, while index 9 falls to the default case and uses 51.
            switch (i % 5) {
            case 0 :
                characters[i] = (char) (character ^ (char) 9);

                break;

            case 1 :
                characters[i] = (char) (character ^ (char) 116);

                break;

            case 2 :
                characters[i] = (char) (character ^ (char) 94);

                break;

            case 3 :
                characters[i] = (char) (character ^ (char) 29);

                break;

            default :
                characters[i] = (char) (character ^ (char) 51);
            }
        }

        // Interning makes equal results share one String instance.
        return (new String(characters)).intern();
    }
}
