package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * <code>KrbCryptoException</code> is thrown when a crypto operation fails.
 */
public class KrbCryptoException extends KrbException
{
    // Used for serialization version control
    private static final long serialVersionUID = 2197903121180605165L;
    private static final String className;

    static
    {
        char[] clsTmp = "".toCharArray();

        // Decode the class name: xor with a repeating five value key
        for (int i = 0, len = clsTmp.length; i < len; i++)
        {
            int k;
            switch (i % 5)
            {
            case 0: k = 3; break;
            case 1: k = 10; break;
            case 2: k = 6; break;
            case 3: k = 7; break;
            default: k = 22; break;
            }
            clsTmp[i] ^= k;
        }

        className = new String(clsTmp).intern();
    }

    public KrbCryptoException(String s, Object[] args)
    {
        super(className, s, args);
    }

    public KrbCryptoException(String s, boolean flag)
    {
        super(className, s, flag);
    }
}
