package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSNameImpl implements the GSSName interface. An instance of GSSName
 * contains zero or more mechanism specific names (MNs), keyed by the
 * mechanism oid. A name built from a string or bytes is kept in its
 * printable form until it is canonicalized for a mechanism.
 *
 * @see GSSName
 */
public class GSSNameImpl implements GSSName {

    /**
     * The printable form of the GSSNameImpl
     */
    private String name = null;

    /**
     * The type of the name specified by name
     */
    private Oid nameType = null;

    /**
     * The mechanism used when none is given.
     */
    private Oid defaultMech = GSSManagerImpl.defaultMech();

    /**
     * The most recently set mechanism name
     */
    private GSSNameSpi nameSpi = null;

    /**
     * The GSSManagerImpl instance
     */
    private GSSManagerImpl manager = null;

    /**
     * Mechanism-specific names
     * Map from mechs :: GSSNameSpi - meaning this name could be used by multiple mechs
     */
    private Hashtable mechNames = new Hashtable(4);

    /**
     * The debug object
     */
    private Debug debug = new Debug();

    static byte[] exportHeader = {
        (byte) 0x04, (byte) 0x01
    };

    /**
     * Host based service name type oid.
     */
    public static Oid NT_HOSTBASED_SERVICE_RFC2743 = null;

    private static final String strs[] = {xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")) };

    static {

        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strs[10]);
        } catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, (xorString(xorChars(""))
                + e));
        }
    }

    /**
     * Wraps a single mechanism name.
     * @param mgr The manager that created the name.
     * @param iName The mechanism name.
     */
    GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi iName) {
        this.manager = mgr;
        Oid tempOid = iName.getMechanism();

        mechNames.put(tempOid, iName);
        nameSpi = iName;
        nameType = iName.getStringNameType();
        name = nameSpi.toString();
        
    }

    /**
     * Creates a name from its printable form.
     * @param name The printable name.
     * @param nameType The oid of the name type.
     * @exception GSSException If the name is null.
     */
    GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType)
            throws GSSException {

        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[0]);
        }

        this.nameType = nameType;
        this.manager = mgr;
        this.name = name;

        // canonicalization is delayed until the name is compared,
        // exported or canonicalized for a mechanism
    }

    /**
     * Creates a name from bytes, parsing them as an exported name token
     * if the name type is NT_EXPORT_NAME.
     * @param nameBytes The name represented as a byte array.
     * @param nameType The oid of the name type.
     * @exception GSSException If the name cannot be created.
     */
    GSSNameImpl(GSSManagerImpl mgr, byte[] nameBytes,
            Oid nameType) throws GSSException {

        if (nameBytes == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[0]);
        }

        this.nameType = nameType;
        this.manager = mgr;

        if ((nameType != null) && nameType.equals(NT_EXPORT_NAME)) {
            GSSNameSpi spi = parseExport(nameBytes);
            Oid oid = spi.getMechanism();

            name = spi.toString();
            mechNames.put(oid, spi);
            nameSpi = spi;

            // General case
        } else {
            try {
                if (com.ibm.security.krb5.internal.util.c.a()) {
                    name = new String(nameBytes, strs[4]);
                } else {
                    name = new String(nameBytes, strs[3]);
                }
            } catch (Exception e) {
                name = new String(nameBytes);
            }
        }
    }

    /**
     * Creates a name from its printable form and canonicalizes it.
     * @param name The printable name.
     * @param nameType The oid of the name type.
     * @param mech The oid of the mechanism to use, or null for the default.
     * @exception GSSException If the name cannot be created.
     */
    GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType, Oid mech) throws GSSException {

        this(mgr, name, nameType);
        canonicalize((mech == null ? defaultMech : mech));
    }

    /**
     * Creates a name from bytes and canonicalizes it.
     * @param nameBytes The name represented as a byte array.
     * @param nameType The oid of the name type.
     * @param mech The oid of the mechanism to use, or null for the default.
     * @exception GSSException If the name cannot be created.
     */
    GSSNameImpl(GSSManagerImpl mgr, byte[] nameBytes, Oid nameType, Oid mech) throws GSSException {
        this(mgr, nameBytes, nameType);
        canonicalize((mech == null ? defaultMech : mech));
    }

    /**
     * Compares two names. If either name is anonymous they are treated as
     * different; otherwise both are canonicalized for the default mechanism and
     * the keys of those mechanism names are compared.
     *
     * @param another The other GSSName to compare with
     * @exception GSSException May be thrown
     */
    public boolean equals(GSSName another) throws GSSException {
        if (this == another) {
            return true;
        }

        if (another == null) {
            return false;
        }

        boolean anonName = (isAnonymous() || another.isAnonymous());

        if (anonName) {
            return false;
        } else {
            GSSName anotherCanon = another.canonicalize(defaultMech);

            GSSName thisCanon = canonicalize(defaultMech);

            if (!(anotherCanon instanceof GSSNameImpl)) {
                return false;
            }

            return ((GSSNameImpl) thisCanon).key().equals(((GSSNameImpl) anotherCanon).key());
        }
    }

    /**
     * Tests if two objects are equal using
     * @param another The other GSSName object to test
     */
    public boolean equals(Object another) {
        boolean isEqual = false;

        try {
            isEqual = equals((GSSName) another);
        } catch (Exception e) {}
        return isEqual;
    }

    /**
     * Returns a hashcode value for this <code>GSSName</code>.
     *
     * @return  a hashcode value for this <code>GSSName</code>.
     */
    public int hashCode() {
    	return key().hashCode();
    }

    /**
     * Return a key that defines this name independent of how it was
     * constructed, for use in uniquely sorting names for comparisons.
     */
    private String key() {
        String ret = "";                // default return value

        // For a name formed from one or more mech names, use the sorted mech names
        //
        int count;

        if ((count = mechNames.size()) > 0) {

            ret += count + "";
            Vector v = new Vector(count);
            GSSNameSpi gNS = null;
            String[] strs = null;

            // Save each mechanism together with its name
            for (Enumeration e = mechNames.elements(); e.hasMoreElements();) {
                gNS = (GSSNameSpi) e.nextElement();
                v.add(gNS.getMechanism() + "" + gNS.toString());
            }

            // Sort and create a sorted string
            strs = (String[]) v.toArray(new String[0]);

            Arrays.sort(strs);

            for (int i = 0; i < strs.length; i++) {
                ret += "" + strs[i];
            }

            // not (yet) converted, use the name passed in
        } else {

            if (nameType != null) {
                ret += "" + name;
            } else {
                ret += "" + name;
            }
        }

        return ret;
    }

    /**
     * Returns the mechanism name of this name for the given mechanism,
     * creating and storing it if it does not exist yet.
     * @param desiredMech The Oid of the mechanism to use
     * @exception GSSException If the name cannot be created.
     */
    public GSSName canonicalize(Oid desiredMech) throws GSSException {

        if (desiredMech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[1]);
        }

        GSSNameSpi internal_name = null;

        internal_name = (GSSNameSpi) mechNames.get(desiredMech);
        if (internal_name == null) {

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strs[2]);

            // GSSNameSpi Factory method
            internal_name = createNameSpi(name, nameType, desiredMech);
            mechNames.put(desiredMech, internal_name);
            nameSpi = internal_name;
        }

        return new GSSNameImpl(manager, internal_name);
    }

    /**
     * If the name is MN, return the exported name.
     * Else throw exception. Encodes the contents of this
     * object into a standard format called Mechanism Independent
     * Exported Name Object. This name can be used with no
     * knowledge of what GSS mechanisms will be used to interpret the
     * exported name. RFC2743, section 3.2 shows the format of
     * the Exported Name Object.
     * @see <CODE>GSSName.export()</CODE>
     */
    public byte[] export() throws GSSException {

        if (!isMN()) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0,
                strs[6]);
        }

        GSSNameSpi internal_name = null;
        byte[] exportedName = null;
        byte[] mech_oid = null;
        byte[] mechStuff = null;

        /*
         * RFC 2743 : 3.2
         */
        try {
            // There is only one mech at this point.
            internal_name = (GSSNameSpi) mechNames.elements().nextElement();
            mech_oid = internal_name.getMechanism().getDER();
            mechStuff = internal_name.export();

            // create buffer:
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();

            ostr.write(exportHeader, 0, exportHeader.length);          // token ID
            ostr.write(((mech_oid.length >>> 8) & 0xFF));
            ostr.write(((mech_oid.length >>> 0) & 0xFF));
            ostr.write(mech_oid, 0, mech_oid.length);
            ostr.write(((mechStuff.length >>> 24) & 0xFF));
            ostr.write(((mechStuff.length >>> 16) & 0xFF));
            ostr.write(((mechStuff.length >>> 8) & 0xFF));
            ostr.write(((mechStuff.length >>> 0) & 0xFF));
            ostr.write(mechStuff, 0, mechStuff.length);

            exportedName = ostr.toByteArray();

            return exportedName;

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[5], new String[] {
                e.toString()
            });
        }

        return null;
    }  // export()

    // ---------------------------------------------------------------------

    /**
     * Returns the String name taken from
     * the GSSNameImpl; returns the canonicalized name if possible
     */
    public String toString() {

        if (nameSpi != null) {
            return nameSpi.toString();
        } else {
            return name;
        }
    }

    /**
     * Returns the name type of the mechanism name if there is one,
     * otherwise the name type given at creation.
     */
    public Oid getStringNameType() throws GSSException {

        if (nameSpi != null) {
            return nameSpi.getStringNameType();
        } else {
            return nameType;
        }
    }

    /**
     * Check if the name is anonymous
     */
    public boolean isAnonymous() {

        if (nameType != null) {
            return nameType.equals(NT_ANONYMOUS);
        } else if (nameSpi != null) {
            return nameSpi.isAnonymousName();
        } else {
            return false;
        }
    }

    /**
     * Check if this name has been resolved so that we can know if it's
     * acceptable for export()
     * @return true if the name holds exactly one mechanism name.
     */
    public boolean isMN() {
        return (mechNames.size() == 1);
    }

    /**
     * If this is an MN, explicitly return the constituent GSSNameSpi
     * that matches the parm, based on the supplied mech
     */
    public GSSNameSpi getMechName(Oid mech) {
        return (GSSNameSpi) mechNames.get(mech);
    }

    /**
     * Parses an exported name token as written by export().
     *
     * @return The corresponding GSSNameSpi.
     * @exception GSSException The name cannot be imported.
     */
    private GSSNameSpi parseExport(byte[] exportedName) throws GSSException {

        // Check the token ID and each length field before reading it.
        int index = 0;
        int length = 0;

        if (exportedName.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[9], new Integer[] {
                new Integer(exportedName.length)
            });
        }

        if (exportedName[index] != exportHeader[0] || exportedName[index + 1] != exportHeader[1]) {
            String str1 = "";
            String str2 = "";

            str1 += Integer.toHexString(exportedName[index]) + "";
            str1 += Integer.toHexString(exportedName[index + 1]) + "";
            str2 += Integer.toHexString(exportHeader[0]) + "";
            str2 += Integer.toHexString(exportHeader[1]) + "";
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[7], new String[] {
                str1, str2
            });
        }

        index += 2;

        /*
         * Get mech length.
         */
        if (exportedName.length < (index + 2)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[9], new Integer[] {
                new Integer(exportedName.length)
            });
        }

        length = (((exportedName[index] & 0xFF) << 8)
            + ((exportedName[index + 1] & 0xFF) << 0));

        index += 2;

        /*
         * Get mech value.
         */
        if (exportedName.length < (index + length)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[9], new Integer[] {
                new Integer(exportedName.length)
            });
        }

        byte[] mech_OID_bytes = new byte[length];

        System.arraycopy(exportedName,
            index,
            mech_OID_bytes,
            0,
            mech_OID_bytes.length);
        index += mech_OID_bytes.length;

        Oid oid = new Oid(mech_OID_bytes);

        if (oid == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                strs[8]);
        }

        /*
         * Get internal name length.
         */
        if (exportedName.length < (index + 4)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[9], new Integer[] {
                new Integer(exportedName.length)
            });
        }

        length = (((exportedName[index] & 0xFF) << 24)
            + ((exportedName[index + 1] & 0xFF) << 16)
            + ((exportedName[index + 2] & 0xFF) << 8)
            + ((exportedName[index + 3] & 0xFF) << 0));

        index += 4;

        /*
         * Get internal name value.
         */
        if (length < 0 || exportedName.length - index < length) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                strs[9], new Integer[] {
                new Integer(exportedName.length)
            });
        }

        byte[] mech_Name_bytes = new byte[length];

        System.arraycopy(exportedName,
            index,
            mech_Name_bytes,
            0,
            mech_Name_bytes.length);
        return createExportedSpi(mech_Name_bytes, oid);
    }

    /* Factory method */
    private GSSNameSpi createExportedSpi(byte[] iName, Oid mech) throws GSSException {
        return manager.createNameSpi(iName, NT_EXPORT_NAME, mech);
    }

    /* Factory method */
    private GSSNameSpi createNameSpi(String name, Oid nameType, Oid desiredMech) throws GSSException {
        return manager.createNameSpi(name, nameType, desiredMech);
    }

    private static char[] xorChars(String data) {

        char[] characters = data.toCharArray();

        // a single character gets only its first char flipped; empty input is returned as it is
        while (characters.length < 2) {
            if (characters.length != 0) {
                characters[0] ^= 0x48;
            }

            break;
        }

        return characters;
    }

    private static String xorString(char[] characters) {

        for (int i = 0, charactersLength = characters.length; i < charactersLength; i++) {
            char character = characters[i];

            switch (i % 5) {
            case 0 :
                characters[i] = (char) (character ^ (char) 18);

                break;

            case 1 :
                characters[i] = (char) (character ^ (char) 89);

                break;

            case 2 :
                characters[i] = (char) (character ^ (char) 31);

                break;

            case 3 :
                characters[i] = (char) (character ^ (char) 62);

                break;

            default :
                characters[i] = (char) (character ^ (char) 72);
            }
        }

        return (new String(characters)).intern();
    }
}
