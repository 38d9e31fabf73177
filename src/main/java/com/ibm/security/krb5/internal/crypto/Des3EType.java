/*
 * Implements triple-DES Kerberos encryption with per-usage derived keys and an HMAC-SHA1 integrity
 * check. The encrypt and decrypt overloads that take a key usage turn that number into a five-byte
 * constant, derive an encryption key and an HMAC key from the 24-byte base key through deriveKey,
 * and then run des3encrypt and hmacSha1 on the data. deriveKey and stringToKey both end in
 * makeKey, which expands 21 bytes into a parity-adjusted 24-byte key. A successful decrypt stores
 * its result in the instance field decrypted, where decryptedData reads it back, so the two calls
 * must be made in that order on the same object. Messages and algorithm names come from a static
 * string table decoded when the class is initialized.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *    Implements the des3-cbc-sha1-kd encryption type.
 *
 *  <pre>
 *    protocol key format      = 24 bytes
 *    protocol key format seed = 21 bytes
 *    cipher block size        = 8 bytes
 *    confounder size          = 8 bytes
 *    checksum size            = 20 bytes (HMAC-SHA1)
 *  </pre>
 *
 *  <b>Encryption:</b> confounder || message || zero padding is encrypted
 *  in CBC mode with a key derived for KD_ENCRYPTION, and an HMAC-SHA1 of
 *  that data, keyed with a key derived for KD_INTEGRITY, is appended.
 *
 *  <b>Decryption:</b> the trailing 20 bytes are the HMAC, the rest is
 *  decrypted, the HMAC is verified and the confounder is stripped.
 */

public final class Des3EType extends EType
{
    /**
     * Key usage numbers for the key_usage parameter. encrypt and decrypt write the number
     * big-endian into the first four bytes of the derivation constant, so each usage yields its
     * own pair of derived keys.
     */
    private final static int KD_USAGE_MIN = 1;
    public final static int KD_AS_REQ_PA_ENC_TS = 1;
    public final static int KD_KDC_REP_TICKET = 2;
    public final static int KD_AS_REP_ENCPART = 3;
    public final static int KD_TGS_REQ_AD_SESSKEY = 4;
    public final static int KD_TGS_REQ_AD_SUBKEY = 5;
    public final static int KD_TGS_REQ_AUTH_CKSUM = 6;
    public final static int KD_TGS_REQ_AUTH = 7;
    public final static int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public final static int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public final static int KD_AP_REQ_AUTH_CKSUM = 10;
    public final static int KD_AP_REQ_AUTH = 11;
    public final static int KD_AP_REP_ENCPART = 12;
    public final static int KD_KRB_PRIV_ENCPART = 13;
    public final static int KD_KRB_CRED_ENCPART = 14;
    public final static int KD_KRB_SAFE_CKSUM = 15;
    public final static int KD_APP_DATA_ENCRYPT = 16;
    public final static int KD_APP_DATA_CKSUM = 17;
    public final static int KD_KRB_ERROR_CKSUM = 18;
    public final static int KD_AD_KDCISSUED_CKSUM = 19;
    public final static int KD_AD_MTE = 20;
    public final static int KD_AD_ITE = 21;
    public final static int KD_GSS_DES_WRAP = 22;
    public final static int KD_GSS_DES_MIC = 23;
    public final static int KD_GSS_DES_SEQ = 24;
    private final static int KD_USAGE_MAX = 24;

    /**
     * Selector placed in the fifth byte of the derivation constant. For usage 3 the encryption key
     * is derived from 00 00 00 03 AA and the HMAC key from 00 00 00 03 55.
     */
    public final static byte KD_CHECKSUM = (byte) 0x99;
    public final static byte KD_ENCRYPTION = (byte) 0xAA;
    public final static byte KD_INTEGRITY = (byte) 0x55;

    /**
     * The 24-byte key is three 8-byte DES blocks, and the 21-byte seed is three groups of 7,
     * because makeKey rebuilds each block's eighth byte from the other seven. 20 is the HMAC-SHA1
     * output length that decrypt splits off.
     */
    public final static int KEY_SIZE = 24;
    public final static int NFOLD_SIZE = 21;
    public final static int BLOCK_SIZE = 8;
    public final static int SHA1_DIGEST_SIZE = 20;

    /**
     * Constant passed to deriveKey by stringToKey; deriveKey uses it as is when it is exactly 8
     * bytes long and n-folds it to 8 bytes otherwise.
     */
    private final static byte[] KERBEROS = new byte[] {
    };
    /**
     * Default IV used when a caller passes null; deriveKey always passes null to des3encrypt, so
     * key derivation runs on this IV too.
     */
    private final static byte[] ZERO_IV = new byte[] {
        0x00, 0x00, 0x00, 0x00,  0x00, 0x00, 0x00, 0x00
    };

    /**
     * Each entry is decoded at class initialization by charsOf and then stringOf; indices are
     * referenced by number, for example 27 is the Cipher transformation, 26 the DES key algorithm,
     * 22 the Mac algorithm and 20 its key algorithm.
     */
    private final static String[] strings = new String[] {
        /* 0 */ stringOf(charsOf("")),
        /* 1 */ stringOf(charsOf("")),
        /* 2 */ stringOf(charsOf("")),
        /* 3 */ stringOf(charsOf("")),
        /* 4 */ stringOf(charsOf("")),
        /* 5 */ stringOf(charsOf("")),
        /* 6 */ stringOf(charsOf("")),
        /* 7 */ stringOf(charsOf("")),
        /* 8 */ stringOf(charsOf("")),
        /* 9 */ stringOf(charsOf("")),
        /* 10 */ stringOf(charsOf("")),
        /* 11 */ stringOf(charsOf("")),
        /* 12 */ stringOf(charsOf("")),
        /* 13 */ stringOf(charsOf("")),
        /* 14 */ stringOf(charsOf("")),
        /* 15 */ stringOf(charsOf("")),
        /* 16 */ stringOf(charsOf("")),
        /* 17 */ stringOf(charsOf("")),
        /* 18 */ stringOf(charsOf("")),
        /* 19 */ stringOf(charsOf("")),
        /* 20 */ stringOf(charsOf("")),
        /* 21 */ stringOf(charsOf("")),
        /* 22 */ stringOf(charsOf("")),
        /* 23 */ stringOf(charsOf("")),
        /* 24 */ stringOf(charsOf("")),
        /* 25 */ stringOf(charsOf("")),
        /* 26 */ stringOf(charsOf("")),
        /* 27 */ stringOf(charsOf("")),
        /* 28 */ stringOf(charsOf(""))
    };

    /**
     * Prefix for every debug message, decoded the same way as the table.
     */
    private static String DES3 = stringOf(charsOf(""));

    /**
     * Written only after the HMAC check and the confounder strip both succeed, so a failed decrypt
     * leaves any earlier result in place; the field is null until the first successful decrypt.
     */
    private byte[] decrypted = null;


    /**
     * Returns the integer corresponding to this enctype.
     * @return 16, the des3-cbc-sha1-kd enctype
     */
    public int eType()
    {
        return 16;
    }

    /**
     * Returns the decrypted data.
     *
     * @return message with confounder and hash stripped
     *
     */
    public final byte[] decryptedData(byte[] message)
    {
        // The argument is not read; the result of the last successful decrypt on this instance is
        // returned.
        return decrypted;
    }

    public int confounderSize()
    {
        // The confounder is one cipher block: encrypt prepends 8 random bytes and decrypt strips
        // the first 8.
        return BLOCK_SIZE;
    }

    public int minimumPadSize()
    {
        // Padding is added only up to the next 8-byte boundary, so input whose length is already a
        // multiple of 8 gets no padding.
        return 0;
    }

    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    public byte[] calculateChecksum(byte[] octetString, int key_usage) throws KrbCryptoException
    {
        return null;
    }

    public int checksumSize()
    {
        return -1;
    }

    public int checksumType()
    {
        return -1;
    }

    public int keyType()
    {
        return 16;
    }

    public int keySize()
    {
        return KEY_SIZE;
    }

    public final byte[] encrypt(byte[] plaintext,
            byte[] key,
            byte[] iv)
            throws KrbCryptoException
    {
        // Only the overloads that take a key usage perform encryption; this one hands strings[14]
        // to the helper, and the return is needed because the compiler treats that call as one
        // that may return normally.
        I18NException.throwUnsupportedOperationException(strings[14]);
        return null;
    }

    public final void decrypt(byte[] ciphertext,
            byte[] key,
            byte[] iv)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[14]);
    }

    public final byte[] encrypt(byte[] plaintext,
            byte[] key)
                    throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[14]);
        return null;
    }

    public final void decrypt(byte[] ciphertext,
            byte[] key)
                    throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(strings[14]);
    }

    public final void decrypt(byte[] ciphertext,
            byte[] key,
            int key_usage)
            throws KrbApErrException, KrbCryptoException
    {
        // A null IV makes the four-argument decrypt use ZERO_IV.
        decrypt(ciphertext, key, null, key_usage);
    }

    /**
     * @param iv initialization vector, if null then zeros vector is used
     */
    public final void decrypt(byte[] ciphertext,
            byte[] key,
            byte[] iv,
            int key_usage)
            throws KrbApErrException, KrbCryptoException
    {

        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            (new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8])).out(Krb5Debug.CRYPTO, DES3 + strings[5] + key_usage);
        }
        // Rejects null data, a null key, a key other than 24 bytes and a non-null IV other than 8
        // bytes; the usage value itself is not range-checked.
        checkInputs(ciphertext, key, iv, key_usage);
        // Input shorter than the 20-byte HMAC would make the array length below negative.
        if (ciphertext.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(strings[9]);

        if (iv == null)
            iv = ZERO_IV;

        byte[] decryptedKey = null;
        byte[] hmacKey = null;
        try
        {
            // Five bytes: four for the usage, big-endian, and index 4 (BLOCK_SIZE-4) for the
            // selector byte set before each derivation.
            byte[] kd_usage = new byte[BLOCK_SIZE-3];
            intToBytesMSBF(key_usage, kd_usage);

            // Everything before the trailing 20 bytes is ciphertext; a 52-byte input gives 32
            // bytes to decrypt and a 20-byte HMAC.
            byte[] encrypted = new byte[ciphertext.length-SHA1_DIGEST_SIZE];
            System.arraycopy(ciphertext, 0, encrypted, 0, encrypted.length);

            // The same kd_usage array is reused for both keys; this is safe because deriveKey
            // copies or n-folds the constant instead of writing into it.
            kd_usage[BLOCK_SIZE-4] = KD_ENCRYPTION;
            decryptedKey = deriveKey(key, kd_usage);
            byte[] plaintext = des3encrypt(encrypted, iv, decryptedKey, Cipher.DECRYPT_MODE);

            byte[] hash = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(ciphertext, encrypted.length, hash, 0, SHA1_DIGEST_SIZE);

            kd_usage[BLOCK_SIZE-4] = KD_INTEGRITY;
            hmacKey = deriveKey(key, kd_usage);
            // The HMAC is recomputed over the decrypted bytes, confounder and padding included,
            // matching encrypt, which hashes the data before encrypting it.
            byte[] checksum = hmacSha1(plaintext, hmacKey);

            if ( !MessageDigest.isEqual(checksum, hash))
            {
                if (Krb5Debug.on(Krb5Debug.CRYPTO))
                {
                    Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName()
                            +strings[8]);
                    kdebug.out(Krb5Debug.CRYPTO, DES3+strings[6]);
                    // Only show the checksum when
                    // there is a failure
                    kdebug.out(Krb5Debug.CRYPTO, DES3+strings[2] +
                            (new HexDumpEncoder()).encodeBuffer(hash));

                }
                // Integrity failures are reported with code 31, the same code used below for a
                // plaintext too short to hold a confounder.
                throw new KrbApErrException(31);
            }


            // Strip confounder (8 bytes) from the front
            if (plaintext.length < BLOCK_SIZE)
            {
                // A plaintext shorter than one block cannot contain the 8-byte confounder.
                throw new KrbApErrException(31, strings[7], null);
            }

            // Only the confounder is removed; padding zeros stay. A 5-byte message is encrypted as
            // 8+5+3 = 16 bytes, so decrypt returns 8 bytes: the message followed by 3 zeros.
            byte[] output = new byte[plaintext.length - BLOCK_SIZE];
            System.arraycopy(plaintext, BLOCK_SIZE, output, 0, output.length);

            decrypted = output;

            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8]);
                kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[3]);
            }

        }catch(KrbCryptoException kre){
            // KrbCryptoException passes through unchanged; any other exception reaching the next
            // handler is wrapped in a KrbCryptoException carrying its toString text.
            throw kre;
        }catch(Exception re)
        {
            throw new KrbCryptoException(re.toString(),true);
        }finally
        {
            // Derived keys are zeroed on every exit path; the null checks cover failures that
            // happen before a key was derived.
            if(decryptedKey != null) Arrays.fill(decryptedKey, (byte) 0);
            if(hmacKey != null) Arrays.fill(hmacKey, (byte) 0);

        }

    }


    public final byte[] encrypt(byte[] plaintext,
            byte[] key,
            int key_usage)
                    throws KrbCryptoException
    {
        // A null IV makes the four-argument encrypt use ZERO_IV.
        return encrypt(plaintext, key, null, key_usage);
    }

    /**
     * @param iv initialization vector, if null then zeros vector is used
     */
    public final byte[] encrypt(byte[] plaintext,
            byte[] key,
            byte[] iv,
            int key_usage)
            throws KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            (new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8])).out(Krb5Debug.CRYPTO, DES3 + strings[16] + key_usage);
        }
        checkInputs(plaintext, key, iv, key_usage);

        if (iv == null)
            iv = ZERO_IV;

        byte[] encryptionKey = null;
        byte[] hmacKey = null;
        try
        {
            byte[] kd_usage = new byte[BLOCK_SIZE-3];
            intToBytesMSBF(key_usage, kd_usage);

            // add the padding for 8 boundary.
            //
            int pad = plaintext.length % BLOCK_SIZE;
            // Example: a 13-byte plaintext gives 13 % 8 = 5, so pad = 3 and the buffer is 8 + 13 +
            // 3 = 24 bytes; an aligned plaintext keeps pad at 0.
            if (pad != 0)
            {
                pad = BLOCK_SIZE - pad;
            }

            // Both keys are derived from the same kd_usage array before any data is built, by
            // switching only its fifth byte.
            kd_usage[BLOCK_SIZE-4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, kd_usage);
            kd_usage[BLOCK_SIZE-4] = KD_INTEGRITY;
            hmacKey = deriveKey(key, kd_usage);

            // Random confounder.
            //
            byte[] confounder = Confounder.bytes(BLOCK_SIZE);

            // Room for confounder, plaintext and padding
            //
            byte[] toBeEncrypted = new byte[confounder.length + plaintext.length + pad];

            // Prepend the confounder and append the plaintext
            //
            System.arraycopy(confounder, 0, toBeEncrypted, 0, confounder.length);
            // The plaintext goes right after the 8-byte confounder; the fresh array is already
            // zero, so the later fill only writes zeros over zeros.
            System.arraycopy(plaintext, 0, toBeEncrypted, confounder.length, plaintext.length);

            // Add padding at the end
            //
            if (pad != 0)
                Arrays.fill(toBeEncrypted,
                        confounder.length + plaintext.length,
                        toBeEncrypted.length,
                        (byte)0);


            //
            // Encrypt the plaintext.
            //
            byte[] encrypted = des3encrypt(toBeEncrypted, iv, encryptionKey, Cipher.ENCRYPT_MODE);

            //
            // and apply checksum
            //
            byte[] hash = hmacSha1(toBeEncrypted, hmacKey);


            // Complete the enctype. The checksum field is the final
            // 20 octets.
            //
            byte[] result = new byte[encrypted.length + hash.length];
            // The layout is ciphertext followed by the 20-byte HMAC, which is where decrypt splits
            // its input.
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(hash, 0, result, encrypted.length, hash.length);


            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8]);
                kdebug.out(Krb5Debug.CRYPTO, DES3+strings[15]);
                kdebug.out(Krb5Debug.CRYPTO, DES3+result);
            }

            return result;

        }catch(KrbCryptoException kre){
            throw kre;
        }
        catch(Exception re)
        {
            throw new KrbCryptoException(re.toString(),true);
        }
        finally
        {
            if(encryptionKey != null) Arrays.fill(encryptionKey, (byte) 0);
            if(hmacKey != null) Arrays.fill(hmacKey, (byte) 0);

        }
    }

    /**
     * Shared validation for encrypt and decrypt; an IV is checked only when one is given, because
     * null selects ZERO_IV later.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int key_usage)
    {
        if (data == null)
        {
            I18NException.throwIllegalArgumentException(strings[12]);
        }
        if (key == null)
            I18NException.throwIllegalArgumentException(strings[10]);

        if (key.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[13], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});

        if (iv != null && iv.length != BLOCK_SIZE)
            I18NException.throwIllegalArgumentException(strings[11], new Integer[]{new Integer(BLOCK_SIZE), new Integer(iv.length)});
    }

    /**
     * DES3 Encryption/Decryption.
     *
     * @throws KrbCryptoException
     */
    public final static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode)throws KrbCryptoException
    {

        byte[] cipherText = null;

        try
        {
            // A new Cipher is created for each call, so no cipher state is shared between calls or
            // threads.
            Cipher c = Cipher.getInstance(strings[27]);
            SecretKeySpec desKey = new SecretKeySpec(key, strings[26]);

            // A null IV selects ZERO_IV here as well, which deriveKey relies on.
            if (iv == null)
                iv = ZERO_IV;
            c.init(mode, desKey, new IvParameterSpec(iv), new SecureRandom());
            // doFinal handles the whole buffer in one step; provider errors, such as an unusable
            // key or data length, surface as KrbCryptoException.
            cipherText = c.doFinal(data);



            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8]);
                kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[28]);
            }

        }catch(Exception re)
        {
            throw new KrbCryptoException(re.toString(),true);
        }

        return cipherText;
    }

    /**
     * Creates keyed hash. Key is assumed to be 24 bytes long.
     * @throws KrbCryptoException
     */
    static final byte[] hmacSha1(byte[] plaintext, byte[] key) throws KrbCryptoException
    {
        byte hash[] = null;

        try{
            // A new Mac instance is created for each call, keyed with the given derived key.
            Mac mac = Mac.getInstance(strings[22]);

            mac.init(new SecretKeySpec(key, strings[20]));
            mac.update(plaintext);
            hash = mac.doFinal();
        }catch(Exception e){
            throw new KrbCryptoException(e.toString(), true);
        }

        // Guards the 20-byte length that decrypt's split and comparison depend on.
        if (hash.length != SHA1_DIGEST_SIZE)
        {
            throw new KrbCryptoException(strings[23], new Integer[]{new Integer(hash.length), new Integer(SHA1_DIGEST_SIZE)});
        }



        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8]);
            kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[21]);
            kdebug.out(Krb5Debug.CRYPTO, hash);
        }

        return hash;
    }

    // Convert a 4 byte integer into byte[].
    // output[] MUST be at least 4 bytes
    //
    static final void intToBytesMSBF(int input, byte[] output)
    {
        // Big-endian: 3 becomes 00 00 00 03. Only the first four bytes are written, which leaves a
        // fifth byte free for the caller's selector.
        output[0] = (byte) (input >>> 24);
        output[1] = (byte) (input >>> 16);
        output[2] = (byte) (input >>> 8);
        output[3] = (byte) input;
    }

    private final static byte[] intToBytesMSBF(int input)
    {
        // Allocating variant used by deriveKey(byte[], int); its 4-byte result is n-folded there
        // because it is not 8 bytes long.
        byte[] output = new byte[4];
        output[0] = (byte) (input >>> 24);
        output[1] = (byte) (input >>> 16);
        output[2] = (byte) (input >>> 8);
        output[3] = (byte) input;

        return output;
    }


    /**
     * DES3 string to key transformation: the pass phrase is folded to
     * 21 bytes, turned into a key with makeKey, and the final key is
     * derived from it with the KERBEROS constant.
     */
    public final static byte[] stringToKey(String aPasswordPhrase)
            throws KrbCryptoException
    {
        if (aPasswordPhrase == null)
            I18NException.throwIllegalArgumentException(strings[25]);

        // The pass phrase is folded to the 21-byte seed length that makeKey requires.
        byte[] nfoldInput = new NFold(aPasswordPhrase).nfold(NFOLD_SIZE);
        byte[] outKey = makeKey(nfoldInput);

        // The key built from the pass phrase becomes the base key for one more derivation with
        // KERBEROS.
        return deriveKey(outKey, KERBEROS);
    }

    public final static byte[] stringToKey(
            String aPasswordPhrase,
            String realm)
                    throws KrbCryptoException
    {
        // The realm is appended directly to the pass phrase with no separator; a null realm uses
        // the pass phrase alone.
        if (realm != null)
            return stringToKey(aPasswordPhrase + realm);
        else
            return stringToKey(aPasswordPhrase);
    }


    public final static byte[] deriveKey(byte[] baseKey, String constant)throws KrbCryptoException
    {
        if (constant == null)
            I18NException.throwIllegalArgumentException(strings[17]);

        byte[] output = null;
        try
        {
            // The charset name is taken from strings[19] or strings[18] depending on the result of
            // c.a(); if encoding fails, the platform default charset is used.
            if(com.ibm.security.krb5.internal.util.c.a())
                output = constant.getBytes(strings[19]);
            else
                output = constant.getBytes(strings[18]);

        }catch(Exception e){
            output = constant.getBytes();
        }

        return deriveKey(baseKey, output);
    }

    public final static byte[] deriveKey(byte[] baseKey, int constant)throws KrbCryptoException
    {
        // The integer is turned into four big-endian bytes before derivation.
        return deriveKey(baseKey, intToBytesMSBF(constant));
    }


    /**
     * <pre>
     *  DES3 Derive Key
     *
     *    Algorithm
     *        nplain = constant, folded to 8 bytes unless it already is
     *        repeatedly encrypt nplain with baseKey, feeding each
     *        cipher block back in, until 21 bytes are collected
     *        key = make_key(output)
     *    </pre>
     * @param constant usage constant
     * @param baseKey Length must be same key size for this enctype
     * @throws KrbCryptoException
     */
    public final static byte[] deriveKey(byte[] baseKey, byte[] constant)throws KrbCryptoException
    {

        if (baseKey == null)
            I18NException.throwIllegalArgumentException(strings[10]);

        if (constant == null)
            I18NException.throwIllegalArgumentException(strings[17]);

        // Derivation encrypts with the base key directly, so it must be a full 24-byte key.
        if (baseKey.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[13], new Integer[]{new Integer(KEY_SIZE), new Integer(baseKey.length)});


        byte[] cipherBlock = null;

        byte[] randomOut = new byte[NFOLD_SIZE];

        byte[] nfoldInput = null;
        // An 8-byte constant is copied rather than used directly, because the loop below
        // overwrites nfoldInput with feedback and would otherwise change the caller's array.
        if (constant.length == BLOCK_SIZE)
        {
            nfoldInput = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, nfoldInput, 0, BLOCK_SIZE);
        } else
        {
            nfoldInput = new NFold(constant).nfold(BLOCK_SIZE);
        }

        // Each pass encrypts the previous output block, with zero IV, and appends it: i=0 fills
        // bytes 0-7, i=8 fills 8-15, and i=16 copies only 21-16 = 5 bytes and stops, so three
        // encryptions are made.
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
        {
            // Encrypt the n-fold string with E function with CBC support
            cipherBlock = des3encrypt(nfoldInput, null, baseKey, Cipher.ENCRYPT_MODE);

            // Copy
            //
            if ( (NFOLD_SIZE - i) <= BLOCK_SIZE)
            {
                System.arraycopy(cipherBlock, 0, randomOut, i, NFOLD_SIZE - i);
                break;
            }
            System.arraycopy(cipherBlock, 0, randomOut, i, BLOCK_SIZE);
            System.arraycopy(cipherBlock, 0, nfoldInput, 0, BLOCK_SIZE);
        }


        // Clean up the nfold value, its not longer needed
        //
        Arrays.fill(nfoldInput, (byte) 0);

        // cipherBlock is non-null here because the loop runs at least once.
        Arrays.fill(cipherBlock, (byte) 0);

        //
        // get final base key
        //
        byte[] mySecretKey = makeKey(randomOut);

        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug kdebug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[8]);
            kdebug.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
        }

        return mySecretKey;
    }


    /**
     * Builds a 24 byte triple DES key from 21 bytes of random data.
     * Each 7 byte group becomes an 8 byte key block whose last byte
     * collects the low bits of the other seven; parity is then adjusted.
     */
    private final static byte[] makeKey(byte[] randomKey)
    {

        // Only exactly 21 bytes are accepted, since three 7-byte groups must fill the three key
        // blocks.
        if (randomKey == null)
            I18NException.throwIllegalArgumentException(strings[0]);

        if (randomKey.length != NFOLD_SIZE)
            I18NException.throwIllegalArgumentException(strings[1], new Integer[]{new Integer(randomKey.length), new Integer(NFOLD_SIZE)});

        // Distribute chars into key
        //
        byte[] key = new byte[KEY_SIZE];

        // Spread the seed over three 8 byte key blocks
        //
        for (int i = 0; i < 3; i++)
        {
            // Block i takes seed bytes 7i to 7i+6; for i = 2, seed bytes 14-20 land in key bytes
            // 16-22.
            System.arraycopy(randomKey, i * 7, key, i * 8, 7);

            // The eighth byte of each block gets the low bit of
            // each of the seven bytes before it
            int parityBit = ( (key[i * 8 + 0] & 0xff) & 1) << 1
            | ( (key[i * 8 + 1] & 0xff) & 1) << 2
            | ( (key[i * 8 + 2] & 0xff) & 1) << 3
            | ( (key[i * 8 + 3] & 0xff) & 1) << 4
            | ( (key[i * 8 + 4] & 0xff) & 1) << 5
            | ( (key[i * 8 + 5] & 0xff) & 1) << 6
            | ( (key[i * 8 + 6] & 0xff) & 1) << 7;

            key[i * 8 + 7] = (byte) parityBit;

            // Adjust key parity
            //
            KeyParity.adjust(key, i * 8);

        }

        return key;
    }



    /******************************************************************
     *                                                                *
     *  String management                                             *
     *                                                                *
     ******************************************************************/


    // First decoding step for the encoded string constants:
    // a single character string has its character flipped.
    private static char[] charsOf (String s) {
        char[] x = s.toCharArray ();
        // Only a string of exactly one character gets this extra flip; longer and empty strings
        // pass through unchanged.
        if (x.length == 1) {
            x[0] ^= 0x28;
        }
        return x;
    }

    // Second decoding step: every character is xored with a
    // repeating five value key.
    private static String stringOf (char[] x) {
        // i counts up from 0 while j counts down from the length, so the loop visits each
        // character once; an empty array ends at once because --j gives -1.
        for (int i = 0, j = x.length; --j >= 0; ++i) {
            int k = 0;
            // The key value cycles with i % 5, so characters 0, 5, 10 and so on use the same
            // value.
            switch (i % 5) {
            case 0: k = 73; break;
            case 1: k = 112; break;
            case 2: k = 61; break;
            case 3: k = 121; break;
            default: k = 40; break;
            }
            x[i] ^= k;
            if (j == 0) break;
        }
        // Interning makes equal decoded strings share one instance.
        return new String (x).intern ();
    }

}
