package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class ETypeInfo
{
  private int etype;
  private String salt = null;
  private static final byte zero = 0;
  private static final byte one = 1;
  // String table, decoded once at class load
  private static final String[] strings = { decode(""), decode("") };
  
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 35;
          break;
        case 1:
          key = 112;
          break;
        case 2:
          key = 104;
          break;
        case 3:
          key = 62;
          break;
        default:
          key = 25;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  private ETypeInfo() {}
  
  public ETypeInfo(int etype, String salt)
  {
    this.etype = etype;
    this.salt = salt;
  }
  
  @Override
  public Object clone()
  {
    return new ETypeInfo(this.etype, this.salt);
  }
  
  public ETypeInfo(DerValue encoding)
    throws Asn1Exception, IOException
  {
    DerValue derValue = null;
    if (encoding.getTag() != 48) {
      throw new Asn1Exception(906);
    }
    derValue = encoding.getData().getDerValue();
    if ((derValue.getTag() & 0x1F) != 0) {
      throw new Asn1Exception(906);
    }
    this.etype = derValue.getData().getBigInteger().intValue();
    if (encoding.getData().available() > 0)
    {
      derValue = encoding.getData().getDerValue();
      if ((derValue.getTag() & 0x1F) == 1)
      {
        byte[] saltBytes = derValue.getData().getOctetString();
        if ((saltBytes != null) && (saltBytes.length > 0))
        {
          if (com.ibm.security.krb5.internal.util.c.a()) {
            this.salt = new String(saltBytes, strings[1]);
          } else {
            this.salt = new String(saltBytes, strings[0]);
          }
        }
      }
    }
    if (encoding.getData().available() > 0) {
      throw new Asn1Exception(906);
    }
  }
  
  public byte[] asn1Encode()
    throws Asn1Exception, IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream etypeOut = new DerOutputStream();
    etypeOut.putInteger(this.etype);
    out.write(DerValue.createTag((byte)-128, true, (byte)0), etypeOut);
    if (this.salt != null)
    {
      DerOutputStream saltOut = new DerOutputStream();
      if (com.ibm.security.krb5.internal.util.c.a()) {
        saltOut.putOctetString(this.salt.getBytes(strings[1]));
      } else {
        saltOut.putOctetString(this.salt.getBytes(strings[0]));
      }
      out.write(DerValue.createTag((byte)-128, true, (byte)1), saltOut);
    }
    DerOutputStream sequence = new DerOutputStream();
    sequence.write((byte)48, out);
    return sequence.toByteArray();
  }
  
  public int getEType()
  {
    return this.etype;
  }
  
  public String getSalt()
  {
    return this.salt;
  }
}
