package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKrbPrivPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBPriv;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbPriv
  extends KrbAppMessage
{
  private byte[] message;
  private byte[] data;
  
  public KrbPriv(byte[] userData, Credentials credentials, EncryptionKey subKey, KerberosTime timestamp, SeqNumber seqNumber, HostAddress senderAddress, HostAddress recipientAddress)
    throws KrbException, IOException
  {
    EncryptionKey key = subKey != null ? subKey : credentials.getSessionKey();
    this.message = encrypt(userData, key, timestamp, seqNumber, senderAddress, recipientAddress);
  }
  
  public KrbPriv(byte[] encodedMessage, Credentials credentials, EncryptionKey subKey, SeqNumber seqNumber, HostAddress senderAddress, HostAddress recipientAddress, boolean timestampRequired, boolean seqNumberRequired)
    throws KrbException, IOException
  {
    KRBPriv krbPriv = new KRBPriv(encodedMessage);
    EncryptionKey key = subKey != null ? subKey : credentials.getSessionKey();
    this.data = decrypt(krbPriv, key, seqNumber, senderAddress, recipientAddress, timestampRequired, seqNumberRequired, credentials.b, credentials.b.getRealm());
  }
  
  public byte[] getMessage()
    throws KrbException
  {
    return this.message;
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  private byte[] encrypt(byte[] userData, EncryptionKey key, KerberosTime timestamp, SeqNumber seqNumber, HostAddress senderAddress, HostAddress recipientAddress)
    throws Asn1Exception, IOException, KdcErrException, KrbCryptoException
  {
    Integer usec = null;
    Integer seq = null;
    if (timestamp != null) {
      usec = new Integer(timestamp.getMicroSeconds());
    }
    if (seqNumber != null)
    {
      seq = new Integer(seqNumber.current());
      seqNumber.step();
    }
    EncKrbPrivPart encPart = new EncKrbPrivPart(userData, timestamp, usec, seq, senderAddress, recipientAddress);
    byte[] encoded = encPart.asn1Encode();
    // key usage 13: KRB-PRIV encrypted part
    EncryptedData encryptedData = new EncryptedData(key, encoded, 13);
    return new KRBPriv(encryptedData).asn1Encode();
  }
  
  private byte[] decrypt(KRBPriv krbPriv, EncryptionKey key, SeqNumber seqNumber, HostAddress senderAddress, HostAddress recipientAddress, boolean timestampRequired, boolean seqNumberRequired, PrincipalName principal, Realm realm)
    throws Asn1Exception, KdcErrException, KrbApErrException, IOException, KrbCryptoException
  {
    byte[] plain = null;
    byte[] decrypted = null;
    int eType = key.getEType();
    if (EncryptedData.isDesEncType(eType))
    {
      decrypted = krbPriv.encPart.decrypt(key, 13);
      plain = krbPriv.encPart.reset(decrypted, true);
    }
    else if (EncryptedData.isAES128EncType(eType))
    {
      decrypted = krbPriv.encPart.decrypt(key, 13);
      plain = krbPriv.encPart.reset(decrypted, true);
    }
    else if (EncryptedData.isAES256EncType(eType))
    {
      decrypted = krbPriv.encPart.decrypt(key, 13);
      plain = krbPriv.encPart.reset(decrypted, true);
    }
    else
    {
      plain = krbPriv.encPart.decrypt(key, 13);
    }
    DerValue derValue = new DerValue(plain);
    EncKrbPrivPart encPart = new EncKrbPrivPart(derValue);
    check(encPart.timestamp, encPart.usec, encPart.seqNumber, encPart.sAddress, encPart.rAddress, seqNumber, senderAddress, recipientAddress, timestampRequired, seqNumberRequired, principal, realm);
    return encPart.userData;
  }
}
