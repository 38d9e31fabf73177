package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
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
    public static final int LAST = 13;
    private HexDumpEncoder encoder;
    private String prefix;
    private static final int FLAG_COUNT = 14;
    private static final String[] prefixes = new String[]{
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static String configValue = null;
    private static String usageText;
    private static BitSet flags = new BitSet(14);
    private static String description;
    private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    public Krb5Debug() {
        this((String)null);
    }

    public Krb5Debug(String s) {
        this.encoder = new HexDumpEncoder();
        if (s != null) {
            this.prefix = s;
        } else {
            this.prefix = "";
        }

    }

    public void out(int n, String s) {
        if (n == 1 || n == 2) {
            return;
        }

        try {
            String s1;
            if (this.on(n)) {
                if (this.prefix != null) {
                    s1 = Krb5Debug.prefixes[n] + this.prefix + s;
                } else {
                    s1 = Krb5Debug.prefixes[n] + s;
                }

                System.out.println(s1);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(Krb5Debug.strings[0] + e.toString());
            Krb5Debug.flags = new BitSet(14);
            updateDescription();
        }

    }

    public void out(int n, byte[] buffer) {
        if (n == 1 || n == 2) {
            return;
        }

        try {
            String s;
            if (this.on(n)) {
                String s1;
                if (buffer == null) {
                    if (this.prefix != null) {
                        s1 = Krb5Debug.prefixes[n] + this.prefix + Krb5Debug.strings[3];
                    } else {
                        s1 = Krb5Debug.prefixes[n] + Krb5Debug.strings[3];
                    }
                } else {
                    s = this.encoder.encodeBuffer(buffer);
                    if (this.prefix != null) {
                        s1 = Krb5Debug.prefixes[n] + this.prefix + s;
                    } else {
                        s1 = Krb5Debug.prefixes[n] + s;
                    }
                }

                System.out.println(s1);
                System.out.flush();
            }
        } catch (Throwable e) {
            Krb5Debug.flags = new BitSet(14);
            updateDescription();
        }

    }

    void dump(int n, byte[] buffer, String s) {
        this.out(n, s);
        this.out(n, buffer);
    }

    public static boolean on() {
        return Krb5Debug.flags.get(1) || Krb5Debug.flags.get(9) || Krb5Debug.flags.get(3) || Krb5Debug.flags.get(5) || Krb5Debug.flags.get(6) || Krb5Debug.flags.get(7) || Krb5Debug.flags.get(4) || Krb5Debug.flags.get(11) || Krb5Debug.flags.get(8) || Krb5Debug.flags.get(10) || Krb5Debug.flags.get(13) || Krb5Debug.flags.get(12);
    }

    public static boolean on(int n) {
        return Krb5Debug.flags.get(n) || Krb5Debug.flags.get(1);
    }

    public synchronized void set(int n) {
        if (n == 2) {
            Krb5Debug.flags = new BitSet(14);
        } else if (this.isValidFlag(n)) {
            Krb5Debug.flags.set(n);
        }

        updateDescription();
    }

    private boolean isValidFlag(int n) {
        return n >= 1 && n <= 13;
    }

    public void unset(int n) {
        if (n == 2) {
            return;
        }

        if (n == 1) {
            Krb5Debug.flags = new BitSet(14);
        } else if (this.isValidFlag(n)) {
            Krb5Debug.flags.clear(n);
        }

        updateDescription();
    }

    public String toString() {
        return Krb5Debug.description;
    }

    private static synchronized void updateDescription() {
        String s = Krb5Debug.strings[24];
        if (Krb5Debug.flags.get(1)) {
            Krb5Debug.description = s + Krb5Debug.strings[37];
        } else if (!on()) {
            Krb5Debug.description = s + Krb5Debug.strings[36];
        } else {
            StringBuffer stringbuffer = new StringBuffer(s);
            if (Krb5Debug.flags.get(9)) {
                stringbuffer.append(Krb5Debug.strings[35]);
            }

            if (Krb5Debug.flags.get(5)) {
                stringbuffer.append(Krb5Debug.strings[34]);
            }

            if (Krb5Debug.flags.get(6)) {
                stringbuffer.append(Krb5Debug.strings[33]);
            }

            if (Krb5Debug.flags.get(3)) {
                stringbuffer.append(Krb5Debug.strings[32]);
            }

            if (Krb5Debug.flags.get(4)) {
                stringbuffer.append(Krb5Debug.strings[31]);
            }

            if (Krb5Debug.flags.get(11)) {
                stringbuffer.append(Krb5Debug.strings[30]);
            }

            if (Krb5Debug.flags.get(7)) {
                stringbuffer.append(Krb5Debug.strings[29]);
            }

            if (Krb5Debug.flags.get(8)) {
                stringbuffer.append(Krb5Debug.strings[28]);
            }

            if (Krb5Debug.flags.get(10)) {
                stringbuffer.append(Krb5Debug.strings[27]);
            }

            if (Krb5Debug.flags.get(13)) {
                stringbuffer.append(Krb5Debug.strings[26]);
            }

            if (Krb5Debug.flags.get(12)) {
                stringbuffer.append(Krb5Debug.strings[25]);
            }

            int n = stringbuffer.length() - 1;
            if (stringbuffer.charAt(n) == ' ') {
                stringbuffer.setCharAt(n, ']');
            } else {
                stringbuffer.append("");
            }

            Krb5Debug.description = stringbuffer.toString();
        }

    }

    public void out(int n, Exception exception) {
        if (exception != null) {
            try {
                if (n == 6 || on(n)) {
                    String s;
                    if (this.prefix != null) {
                        s = Krb5Debug.prefixes[n] + this.prefix;
                    } else {
                        s = Krb5Debug.prefixes[n];
                    }

                    System.out.println(s + exception.toString());
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println(Krb5Debug.strings[1] + e.toString());
                Krb5Debug.flags = new BitSet(14);
                updateDescription();
            }

        }
    }

    public void exception(int n, Exception exception) {
        if (exception != null) {
            try {
                if (n == 6 || on(n)) {
                    String s;
                    if (this.prefix != null) {
                        s = Krb5Debug.prefixes[n] + this.prefix;
                    } else {
                        s = Krb5Debug.prefixes[n];
                    }

                    System.out.println(s);
                    exception.printStackTrace();
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println(Krb5Debug.strings[2] + e.toString());
                Krb5Debug.flags = new BitSet(14);
                updateDescription();
            }

        }
    }

    private static void parseConfig() {
        if (Krb5Debug.configValue == null) {
            Krb5Debug.flags.set(2);
        } else {
            StringTokenizer stringtokenizer = new StringTokenizer(Krb5Debug.configValue, Krb5Debug.strings[20]);

            while(stringtokenizer.hasMoreTokens()) {
                String s = stringtokenizer.nextToken();
                if (s.equalsIgnoreCase(Krb5Debug.strings[18])) {
                    Krb5Debug.flags = new BitSet(14);
                    return;
                }

                if (s.equalsIgnoreCase(Krb5Debug.strings[16])) {
                    Krb5Debug.flags.set(1);
                    break;
                }

                if (s.equalsIgnoreCase(Krb5Debug.strings[14])) {
                    Krb5Debug.flags.set(9);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[12])) {
                    Krb5Debug.flags.set(3);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[10])) {
                    Krb5Debug.flags.set(4);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[9])) {
                    Krb5Debug.flags.set(11);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[7])) {
                    Krb5Debug.flags.set(7);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[6]) || s.equalsIgnoreCase(Krb5Debug.strings[5])) {
                    Krb5Debug.flags.set(5);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[4])) {
                    Krb5Debug.flags.set(8);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[23]) || s.equalsIgnoreCase(Krb5Debug.strings[22])) {
                    Krb5Debug.flags.set(6);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[21])) {
                    Krb5Debug.flags.set(10);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[19])) {
                    Krb5Debug.flags.set(13);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[17]) || s.equalsIgnoreCase(Krb5Debug.strings[15])) {
                    Krb5Debug.flags.set(12);
                } else if (s.equalsIgnoreCase(Krb5Debug.strings[13]) || s.equalsIgnoreCase(Krb5Debug.strings[11]) || s.equalsIgnoreCase("") || s.equalsIgnoreCase(Krb5Debug.strings[8])) {
                    System.out.println(Krb5Debug.usageText);
                    System.out.flush();
                    System.exit(0);
                }
            }

            if (Krb5Debug.flags.isEmpty()) {
                Krb5Debug.flags.set(9);
            }

        }
    }

    // Single-character strings get their only character XORed with 0x33
    private static char[] decodeChars(String s) {
        char[] ac = s.toCharArray();
        char[] ac1 = ac;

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

        return new String(ac).intern();
    }

    static {
        String s = decodeString(decodeChars(""));

        try {
            usageText = s;
            configValue = (String)AccessController.doPrivileged(new DebugConfigReader());
            parseConfig();
            updateDescription();
        } catch (Exception e) {
            System.err.println(decodeString(decodeChars("")) + e.toString());
            flags.set(9);
            configValue = null;
            updateDescription();
        }

    }

}
