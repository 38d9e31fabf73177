package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class provides debugging facilities for the JGSS package.
 */
public class Debug {
    /**
     * The option for all options on.
     */
    public static final int OPTS_ALL = 1;
    /**
     * The option for all options off.
     */
    public static final int OPTS_OFF = 2;
    /**
     * The flag corresponding to an option on as specified by the user.
     */
    public static final int OPTS_CAT_APPLICATION = 3;
    /**
     * The flag corresponding to the GSSContex category.
     */
    public static final int OPTS_CAT_CONTEXT = 4;
    /**
     * The flag corresponding to the GSSCredential category.
     */
    public static final int OPTS_CAT_CREDENTIAL = 5;
    /**
     * The flag corresponding to the marshalling category.
     */
    public static final int OPTS_CAT_MARSHAL = 6;
    /**
     * The flag corresponding to the MIC category.
     */
    public static final int OPTS_CAT_MIC = 7;
    /**
     * The flag corresponding to the provider category.
     */
    public static final int OPTS_CAT_PROVIDER = 8;
    /**
     * The flag corresponding to the wrap category.
     */
    public static final int OPTS_CAT_WRAP = 9;
    /**
     * The flag corresponding to the unmarshalling category.
     */
    public static final int OPTS_CAT_UNMARSHAL = 10;
    /**
     * The flag corresponding to the optional QOP category.
     */
    public static final int OPTS_CAT_QOP = 11;

    private final int size = 12;

    /**
     * The flags for the various categories.
     */
    private BitSet flags = new BitSet(size);
    private PrintStream stream = System.out;
    /*
     * The HexDumpEncoder used for dumping byte arrays.
     */
    private HexDumpEncoder encoder = new HexDumpEncoder();

    /**
     * The debug options string.
     */
    private static String debugOptions;

    private static String helpText;
    private static final String[] messages = {
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble("")),
        unscramble(scramble("")), unscramble(scramble(""))
    };
    private static final String[] categoryNames = {
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
    };

    /*
     * Read the debug options; they are null if they cannot be read.
     */
    static {
        try {
            debugOptions = (String) AccessController
                    .doPrivileged(new DebugOptionsReader());
        } catch (Exception e) {
            System.err.println(unscramble(scramble("")) + e.toString());
            debugOptions = null;
        }
        helpText = unscramble(scramble(""));
    }

    /**
     * The default constructor.
     */
    public Debug() {
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(messages[0] + e.toString());
            flags = new BitSet(size);
        }
    }

    /**
     * Constructor used when passing the flags from the JGSS object to the
     * debug class.
     */
    public Debug(BitSet initFlags) {
        try {
            if (initFlags != null)
                flags = initFlags;
            else
                parseOptions();
        } catch (Exception e) {
            System.out.println(messages[0] + e.toString());
            new BitSet(size);
        }
    }

    /**
     * Print a message to the debug stream (PrintStream) if the message category
     * is turned on in the flags. Output is the message followed by a
     * newline. Do nothing if debug is not on, and allows invalid message types
     * and categories.
     *
     *
     * @param type used to check if the message output is valid.
     * @param message the message contents written to the debug stream.
     */
    public void out(int type, String message) {
        try {
            if (type != OPTS_ALL && type != OPTS_OFF && on(type)) {
                System.out.println(categoryNames[type] + message);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(messages[2] + e.toString());
            flags = new BitSet(size);
        }
    }

    /**
     * Dump an array of bytes (encoded as an octet string).
     *
     * @param type the category type.
     * @param data the data to be converted to an octent string.
     */
    public void out(int type, byte[] data) {
        try {
            if (type == OPTS_ALL || type == OPTS_OFF || !on(type))
                return;
            String octStr = null;
            if (data != null) {
                octStr = encoder.encodeBuffer(data);
                System.out.println(categoryNames[type] + octStr);
                System.out.flush();
            } else {
                System.out.println(categoryNames[type] + messages[1]);
                System.out.flush();
            }
        } catch (Throwable e) {
            flags = new BitSet(size);
            return;
        }
    }

    void dump(int type, byte[] hText, String mesg) {
        out(type, mesg);
        out(type, hText);
    }		

    /**
     * Checks if debug category or categories are turned on.
     *
     * @return true if the category or categories are turned on, else false.
     */
    public boolean on() {
        return (flags.get(OPTS_ALL) || flags.get(OPTS_CAT_APPLICATION)
            || flags.get(OPTS_CAT_CONTEXT) || flags.get(OPTS_CAT_CREDENTIAL)
            || flags.get(OPTS_CAT_MARSHAL) || flags.get(OPTS_CAT_MIC)
            || flags.get(OPTS_CAT_PROVIDER) || flags.get(OPTS_CAT_WRAP)
            || flags.get(OPTS_CAT_UNMARSHAL) || flags.get(OPTS_CAT_QOP));
    }

    /**
     * Checks if debug category is turned on.
     *
     * @return true if the category is turned on, else false.
     */
    public boolean on(int type) {
        return (flags.get(type) || flags.get(OPTS_ALL));
    }

    /**
     * Turn the specified category on. Turns off all categories when OPTS_OFF
     * is used.
     *
     * @param option the debug category option to be turned on.
     */
    public void set(int option) {
        if (option == OPTS_OFF)
            flags = new BitSet(size);
        else // set (turn on) the specified option
            flags.set(option);
    }

    /**
     * Turn the specified category off. No action if the category is OPTS_OFF.
     * Turns off all categories when OPTS_ALL is used.
     *
     * @param option the debug category option to be turned off.
     */
    public void unset(int option) {
        if (option == OPTS_OFF)
            return;
        if (option == OPTS_ALL) // Turn off all options
            flags = new BitSet(size);
        else
            // Turn off the option specified
            flags.clear(option);
    }

    /**
     * @return a string about which category or categories are turned on.
     */
    @Override
    public String toString() {
        String retVal = getClass().getName() + "";
        PropertyResource prop;

        if (flags.get(OPTS_ALL)) {
            prop = PropertyResource.getGeneralInstance();
            retVal += prop.getString(messages[10]) + "";
            return retVal;
        } else if (!on()) {
            prop = PropertyResource.getGeneralInstance();
            retVal += prop.getString(messages[9]) + "";
            return retVal;
        }

        if (flags.get(OPTS_CAT_APPLICATION))
            retVal += messages[8];
        if (flags.get(OPTS_CAT_CONTEXT))
            retVal += messages[7];
        if (flags.get(OPTS_CAT_CREDENTIAL))
            retVal += messages[6];
        if (flags.get(OPTS_CAT_MARSHAL))
            retVal += messages[5];
        if (flags.get(OPTS_CAT_MIC))
            retVal += messages[4];
        if (flags.get(OPTS_CAT_PROVIDER))
            retVal += messages[3];
        if (flags.get(OPTS_CAT_WRAP))
            retVal += messages[13];
        if (flags.get(OPTS_CAT_UNMARSHAL))
            retVal += messages[12];
        if (flags.get(OPTS_CAT_QOP))
            retVal += messages[11];

        retVal = retVal + "";
        return retVal;
    }

    /**
     * Parse the debug options. If there are no options, turn on
     * OPTS_CAT_APPLICATION.
     */
    private void parseOptions() {
        if (debugOptions == null) {
            flags.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer st = new StringTokenizer(debugOptions,
                                                 messages[24]);
        while (st.hasMoreTokens()) {

            String currTok = st.nextToken();

            // Handle options that turn everything off and on.
            if (currTok.equalsIgnoreCase(messages[29])) {
                flags = new BitSet(size);
                return;
            }
            if (currTok.equalsIgnoreCase(messages[34])) {
                flags.set(OPTS_ALL);
                return;
            }

            // Handle the various categories.
            if (currTok.equalsIgnoreCase(messages[17]) ||
                currTok.equalsIgnoreCase(messages[8]))
                flags.set(OPTS_CAT_APPLICATION);
            else if (currTok.equalsIgnoreCase(messages[21]) ||
                     currTok.equalsIgnoreCase(messages[26]))
                flags.set(OPTS_CAT_CONTEXT);
            else if (currTok.equalsIgnoreCase(messages[31]))
                flags.set(OPTS_CAT_WRAP);
            else if (currTok.equalsIgnoreCase(messages[14]))
                flags.set(OPTS_CAT_MIC);
            else if (currTok.equalsIgnoreCase(messages[19]) ||
                     currTok.equalsIgnoreCase(messages[23]))
                flags.set(OPTS_CAT_MARSHAL);
            else if (currTok.equalsIgnoreCase(messages[28]) ||
                     currTok.equalsIgnoreCase(messages[33]))
                flags.set(OPTS_CAT_UNMARSHAL);
            else if (currTok.equalsIgnoreCase(messages[16]) ||
                     currTok.equalsIgnoreCase(messages[20]) ||
                     currTok.equalsIgnoreCase(messages[25]) ||
                     currTok.equalsIgnoreCase(messages[30]))
                flags.set(OPTS_CAT_PROVIDER);
            else if (currTok.equalsIgnoreCase(messages[35]) ||
                     currTok.equalsIgnoreCase(messages[18]) ||
                     currTok.equalsIgnoreCase(messages[22]) ||
                     currTok.equalsIgnoreCase(messages[27]))
                flags.set(OPTS_CAT_CREDENTIAL);
            else if (currTok.equalsIgnoreCase(messages[32]))
                flags.set(OPTS_CAT_QOP);
            else if (currTok.equalsIgnoreCase(messages[15])) {
                System.out.println(helpText);
                System.out.flush();
                System.exit(1);
            }

        } // End processing tokens.

        if (flags.isEmpty())
            flags.set(OPTS_CAT_APPLICATION);
    }

    private static char[] scramble(String message) {
        char[] ca = message.toCharArray();
        if (ca.length < 2) {
            if (ca.length == 0) return ca;
            ca[0] ^= 0x15;
            return ca;
        }
        return ca;
    }

    private static String unscramble(char[] data) {
        for (int i = 0; i < data.length; i++) {
            switch(i % 5) {
                case 0: data[i] ^= '{'; break;
                case 1: data[i] ^= '\023'; break;
                case 2: data[i] ^= 'R'; break;
                case 3: data[i] ^= '\063'; break;
                default: data[i] ^= '\025'; break;
            }
        }
        return new String(data).intern();
    }
}
