/*
 * Gates and formats debug output by category. A static initializer reads a configuration value
 * under a privileged action. parseConfig turns its tokens into bits of a static BitSet shared by
 * every instance, and updateDescription caches a summary that toString returns. Each instance
 * holds only its own text prefix. The out, dump and exception methods check the shared bits
 * through on(n), join the category prefix, the instance prefix and the payload, and write the
 * result to System.out; a failure caught while printing clears every bit, which silences all later
 * output from every instance.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Category codes double as bit indexes in flags and as indexes into prefixes. ALL and OFF are
     * control values rather than printable categories, and bit 0 is never used.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * LAST is the highest valid code, so isValidFlag accepts 1 through 13, ALL and OFF included.
     */
    public static final int LAST = 13;
    /**
     * Turns byte arrays into the text printed by out(int, byte[]); each instance has its own.
     */
    private HexDumpEncoder encoder;
    /**
     * Per-instance text placed between the category prefix and the payload; the constructor makes
     * it the empty string rather than null.
     */
    private String prefix;
    /**
     * Sizes every BitSet that replaces flags; 14 covers bit indexes 0 through 13.
     */
    private static final int FLAG_COUNT = 14;
    /**
     * Holds one entry per code from 0 through 13 and is indexed directly by the category passed to
     * out, so its order must follow the constants above.
     */
    private static final String[] prefixes = new String[]{
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Raw configuration text set in the static block; when it is null, parseConfig treats all
     * output as off.
     */
    private static String configValue = null;
    /**
     * Printed by parseConfig just before it ends the process on a usage token.
     */
    private static String usageText;
    /**
     * Shared by every instance. Methods that disable output replace the whole set rather than
     * clearing bits in place.
     */
    private static BitSet flags = new BitSet(FLAG_COUNT);
    /**
     * Cached summary returned by toString, rebuilt by updateDescription after each change to
     * flags.
     */
    private static String description;
    /**
     * Entries are read by position in parseConfig, updateDescription and the error handlers, so
     * reordering them changes what each of those sites matches or prints.
     */
    private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null prefix becomes the empty string, so prefix is never null after construction.
     */
    public Krb5Debug(String s) {
        this.encoder = new HexDumpEncoder();
        if (s != null) {
            this.prefix = s;
        } else {
            this.prefix = "";
        }

    }

    public void out(int n, String s) {
        // ALL and OFF are not printable categories, so messages tagged with them are dropped
        // before any lookup.
        if (n == ALL || n == OFF) {
            return;
        }

        try {
            String s1;
            // A negative code throws in the bit lookup. A code above 13 prints nothing unless ALL
            // is set, and then the prefix lookup throws; both cases land in the catch below.
            if (on(n)) {
                if (this.prefix != null) {
                    s1 = prefixes[n] + this.prefix + s;
                } else {
                    s1 = prefixes[n] + s;
                }

                System.out.println(s1);
                System.out.flush();
            }
        } catch (Exception e) {
            // Reports the failure, then replaces flags with an empty set so no category prints for
            // any instance; updateDescription keeps toString in step.
            System.out.println(strings[0] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }

    }

    public void out(int n, byte[] buffer) {
        if (n == ALL || n == OFF) {
            return;
        }

        try {
            String s;
            if (on(n)) {
                String s1;
                // A null buffer prints the fixed text strings[3] in place of a hex dump instead of
                // failing.
                if (buffer == null) {
                    if (this.prefix != null) {
                        s1 = prefixes[n] + this.prefix + strings[3];
                    } else {
                        s1 = prefixes[n] + strings[3];
                    }
                } else {
                    // The prefixes are prepended once, ahead of the whole encoded dump.
                    s = this.encoder.encodeBuffer(buffer);
                    if (this.prefix != null) {
                        s1 = prefixes[n] + this.prefix + s;
                    } else {
                        s1 = prefixes[n] + s;
                    }
                }

                System.out.println(s1);
                System.out.flush();
            }
        } catch (Throwable e) {
            // Unlike the other handlers, this one catches every Throwable and prints nothing; it
            // only disables output.
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }

    }

    /**
     * Prints the caption and then the bytes under the same category. If printing the caption
     * fails, flags are cleared and the bytes are skipped too.
     */
    void dump(int n, byte[] buffer, String s) {
        this.out(n, s);
        this.out(n, buffer);
    }

    /**
     * True when ALL or any category from CCACHE through UTIL is set. The OFF bit, which
     * parseConfig sets when no configuration was read, does not count.
     */
    public static boolean on() {
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
    }

    /**
     * ALL switches on every category, so clearing one category's bit has no effect while ALL stays
     * set.
     */
    public static boolean on(int n) {
        return flags.get(n) || flags.get(ALL);
    }

    /**
     * set(OFF) discards every bit, set(ALL) sets only the ALL bit, and codes outside 1 through 13
     * are ignored; the description is rebuilt in every case.
     */
    public synchronized void set(int n) {
        if (n == OFF) {
            flags = new BitSet(FLAG_COUNT);
        } else if (this.isValidFlag(n)) {
            flags.set(n);
        }

        updateDescription();
    }

    private boolean isValidFlag(int n) {
        return n >= ALL && n <= LAST;
    }

    /**
     * unset(OFF) does nothing and skips the rebuild, while unset(ALL) clears every bit, not just
     * ALL.
     */
    public void unset(int n) {
        if (n == OFF) {
            return;
        }

        if (n == ALL) {
            flags = new BitSet(FLAG_COUNT);
        } else if (this.isValidFlag(n)) {
            flags.clear(n);
        }

        updateDescription();
    }

    public String toString() {
        return description;
    }

    /**
     * Starts from strings[24]. If ALL is set, strings[37] is used whatever else is set, and if
     * nothing is on, strings[36] is used; both skip the list. Otherwise one entry is appended per
     * set bit in the fixed order KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE,
     * UTIL, TOOL.
     */
    private static synchronized void updateDescription() {
        String s = strings[24];
        if (flags.get(ALL)) {
            description = s + strings[37];
        } else if (!on()) {
            description = s + strings[36];
        } else {
            StringBuffer stringbuffer = new StringBuffer(s);
            if (flags.get(KDC)) {
                stringbuffer.append(strings[35]);
            }

            if (flags.get(CONFIG)) {
                stringbuffer.append(strings[34]);
            }

            if (flags.get(EXCEPTION)) {
                stringbuffer.append(strings[33]);
            }

            if (flags.get(CCACHE)) {
                stringbuffer.append(strings[32]);
            }

            if (flags.get(AS)) {
                stringbuffer.append(strings[31]);
            }

            if (flags.get(TGS)) {
                stringbuffer.append(strings[30]);
            }

            if (flags.get(CRYPTO)) {
                stringbuffer.append(strings[29]);
            }

            if (flags.get(KTAB)) {
                stringbuffer.append(strings[28]);
            }

            if (flags.get(RCACHE)) {
                stringbuffer.append(strings[27]);
            }

            if (flags.get(UTIL)) {
                stringbuffer.append(strings[26]);
            }

            if (flags.get(TOOL)) {
                stringbuffer.append(strings[25]);
            }

            // When the assembled text ends in a space, that space is overwritten with ']' to close
            // the list.
            int n = stringbuffer.length() - 1;
            if (stringbuffer.charAt(n) == ' ') {
                stringbuffer.setCharAt(n, ']');
            } else {
                stringbuffer.append("");
            }

            description = stringbuffer.toString();
        }

    }

    /**
     * Unlike the other out methods, this one prints an EXCEPTION message even when that bit is
     * clear and does not filter ALL or OFF first. A null exception prints nothing.
     */
    public void out(int n, Exception exception) {
        if (exception != null) {
            try {
                if (n == EXCEPTION || on(n)) {
                    String s;
                    if (this.prefix != null) {
                        s = prefixes[n] + this.prefix;
                    } else {
                        s = prefixes[n];
                    }

                    System.out.println(s + exception.toString());
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println(strings[1] + e.toString());
                flags = new BitSet(FLAG_COUNT);
                updateDescription();
            }

        }
    }

    /**
     * Uses the same gate as out(int, Exception) but prints a header line followed by the full
     * stack trace instead of a one-line summary.
     */
    public void exception(int n, Exception exception) {
        if (exception != null) {
            try {
                if (n == EXCEPTION || on(n)) {
                    String s;
                    if (this.prefix != null) {
                        s = prefixes[n] + this.prefix;
                    } else {
                        s = prefixes[n];
                    }

                    // The header goes to System.out while printStackTrace writes the trace to
                    // System.err, so the two may interleave unpredictably; the flush below affects
                    // only System.out.
                    System.out.println(s);
                    exception.printStackTrace();
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println(strings[2] + e.toString());
                flags = new BitSet(FLAG_COUNT);
                updateDescription();
            }

        }
    }

    /**
     * Splits the text on the delimiter characters in strings[20] and compares each token
     * case-insensitively; unknown tokens are skipped.
     */
    private static void parseConfig() {
        if (configValue == null) {
            // With no configuration only the OFF bit is set, which on() ignores, so nothing
            // prints.
            flags.set(OFF);
        } else {
            StringTokenizer stringtokenizer = new StringTokenizer(configValue, strings[20]);

            while(stringtokenizer.hasMoreTokens()) {
                String s = stringtokenizer.nextToken();
                // This token clears everything and returns before the default below, leaving all
                // output off whatever earlier tokens set.
                if (s.equalsIgnoreCase(strings[18])) {
                    flags = new BitSet(FLAG_COUNT);
                    return;
                }

                // This token enables every category and stops the scan, so later tokens, usage
                // requests included, are never read.
                if (s.equalsIgnoreCase(strings[16])) {
                    flags.set(ALL);
                    break;
                }

                if (s.equalsIgnoreCase(strings[14])) {
                    flags.set(KDC);
                } else if (s.equalsIgnoreCase(strings[12])) {
                    flags.set(CCACHE);
                } else if (s.equalsIgnoreCase(strings[10])) {
                    flags.set(AS);
                } else if (s.equalsIgnoreCase(strings[9])) {
                    flags.set(TGS);
                } else if (s.equalsIgnoreCase(strings[7])) {
                    flags.set(CRYPTO);
                } else if (s.equalsIgnoreCase(strings[6]) || s.equalsIgnoreCase(strings[5])) {
                    flags.set(CONFIG);
                } else if (s.equalsIgnoreCase(strings[4])) {
                    flags.set(KTAB);
                } else if (s.equalsIgnoreCase(strings[23]) || s.equalsIgnoreCase(strings[22])) {
                    flags.set(EXCEPTION);
                } else if (s.equalsIgnoreCase(strings[21])) {
                    flags.set(RCACHE);
                } else if (s.equalsIgnoreCase(strings[19])) {
                    flags.set(UTIL);
                } else if (s.equalsIgnoreCase(strings[17]) || s.equalsIgnoreCase(strings[15])) {
                    flags.set(TOOL);
                } else if (s.equalsIgnoreCase(strings[13]) || s.equalsIgnoreCase(strings[11]) || s.equalsIgnoreCase("") || s.equalsIgnoreCase(strings[8])) {
                    System.out.println(usageText);
                    System.out.flush();
                    System.exit(0);
                }
            }

            // If every token missed every match, the set is still empty here, so only KDC ends up
            // on.
            if (flags.isEmpty()) {
                flags.set(KDC);
            }

        }
    }

    // Single-character strings get their only character XORed with 0x33
    private static char[] decodeChars(String s) {
        // toCharArray returns a new array, so the in-place change below never alters the input
        // string.
        char[] ac = s.toCharArray();
        char[] ac1 = ac;

        // The loop body returns on its first pass. ac and ac1 are the same array, so the
        // one-character case changes it in place.
        while(true) {
            int i = ac1.length;
            if (i >= 2) {
                return ac1;
            }

            ac1 = ac;
            if (i == 0) {
                return ac1;
            }

            ac1[0] = (char)(ac1[0] ^ 51);
            return ac1;
        }
    }

    // Each character is XORed with a five-value repeating key
    private static String decodeString(char[] ac) {
        // The key depends on position mod 5. Index 7 gives 7 % 5 = 2 and uses key 109, and index 5
        // restarts the cycle with 7.
        for (int j = 0; j < ac.length; j++) {
            int key;
            switch(j % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 51;
            }

            ac[j] = (char)(ac[j] ^ key);
        }

        // Interning makes each decoded constant the canonical shared instance of its text.
        return new String(ac).intern();
    }

    static {
        // The block runs after every static field initializer above, so strings, flags and the
        // null default of configValue are already in place. usageText is set first because
        // parseConfig may print it.
        usageText = decodeString(decodeChars(""));

        try {
            // doPrivileged runs DebugConfigReader with this class's own permissions rather than
            // those of the callers on the stack; its result must be a String.
            configValue = (String)AccessController.doPrivileged(new DebugConfigReader());
            parseConfig();
            // Rebuilding after parsing makes toString reflect the parsed flags from the start.
            updateDescription();
        } catch (Exception e) {
            // A failure while reading or parsing falls back to KDC alone and discards the
            // configuration text.
            System.err.println(decodeString(decodeChars("")) + e.toString());
            flags.set(KDC);
            configValue = null;
            updateDescription();
        }

    }

}
