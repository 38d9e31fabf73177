/*
 * Carries a numeric return code, a message and an optional KRBError for failures raised by this
 * package. Constructors fill the message in one of three ways: from a code, through
 * Krb5.getErrorMessageKey and the exception resource; from a resource key with optional format
 * arguments; or verbatim. The protected constructors also replace the default class name shown in
 * output, and toString and getMessage render the same localized pattern from the general resource,
 * with or without the message.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {

	private static final long serialVersionUID = 2128533996461728859L;
	private int returnCode;
	private String message;
	private KRBError krbError = null;
	/**
	 * Instance initializers run after static ones, so strings is already filled even though it is
	 * declared below.
	 */
	private String className = strings[0];

	private static final String[] strings = {
			decode(""),
			decode(""),
			decode(""),
	};

	// Each character is XORed with a five-value repeating key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 68;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		// Interning returns the canonical shared instance of each decoded constant.
		return new String(chars).intern();
	}

	/**
	 * Each protected constructor delegates first and then overrides className, keeping the default
	 * when name is null.
	 */
	protected KrbException(String name, int rc) {
		this(rc);
		if (name != null)
			this.className = name;
	}
	
	protected KrbException(String name, String key, Object[] args) {
		this(key, args);
		if (name != null)
			this.className = name;
	}
		
	protected KrbException(String name, int rc, String key, Object[] args) {
		this(rc, key, args);
		if (name != null)
			this.className = name;
	}
	
	protected KrbException(String name, String key, boolean isKey) {
		this(key, isKey);
		if (name != null)
			this.className = name;
	}

	/**
	 * A null key leaves message null and returnCode 0. With args the lookup is formatted; without
	 * them it is plain.
	 */
	public KrbException(String key, Object[] args) {
		if (key != null) {
			PropertyResource eR = PropertyResource.getExceptionInstance();
			if (args != null)
				message = eR.getFormattedString(key, args);
			else
				message = eR.getString(key);
		}
	}

	/**
	 * message is null when the code has no mapped key, and toString then uses the shorter pattern.
	 */
	public KrbException(int rc) {
		returnCode = rc;
		message = errorMessage(rc);
	}
	
	public KrbException(int rc, KRBError krbErr) {
		returnCode = rc;
		message = errorMessage(rc);
		krbError = krbErr;
	}

	public KrbException(int rc, String key, Object[] args) {
		this(key, args);
		returnCode = rc;
	}
	
	/**
	 * When isKey is true, key itself becomes the message text; when false, key is looked up in the
	 * exception resource.
	 */
	public KrbException(int rc, String key, boolean isKey) {
		if (isKey) {
			message = key;
		} else {
			PropertyResource eR = PropertyResource.getExceptionInstance();
			message = eR.getString(key);
		}
		returnCode = rc;
	}
	
	public KrbException(String key, boolean isKey) {
		if (isKey) {
			message = key;
		} else {
			PropertyResource eR = PropertyResource.getExceptionInstance();
			message = eR.getString(key);
		}  
	}

	/**
	 * A null key or a null resource leaves message null.
	 */
	public KrbException(String key, Object[] args, I18NResource bR) {
		if (key == null || bR == null) return;
		if (args != null)
			message = bR.getFormattedString(key, args);
		else
			message = bR.getString(key);
	}
	
	public KrbException(int rc, String key, Object[] args, I18NResource bR) {
		this(key, args, bR);
		returnCode = rc;
	}

	public int returnCode() {
		return returnCode;
	}
	
	/**
	 * Null unless the exception was built with the (int, KRBError) constructor.
	 */
	public KRBError retrieveKrbError() {
		return krbError;
	}

	/**
	 * Recomputed from returnCode on each call, so it can differ from getMessage when the message
	 * came from a key.
	 */
	public String returnCodeMessage() {
		return errorMessage(returnCode);
	}

	public static String errorMessage(int rc) {
		PropertyResource eR = PropertyResource.getExceptionInstance();
		String key = Krb5.getErrorMessageKey(rc);
		if (key != null)
			return eR.getString(key);
		else
			return null;
	}

	/**
	 * With a message, strings[2] is formatted with the class name, code and message; without one,
	 * strings[1] gets only the name and code.
	 */
	public String toString() {
		PropertyResource gR = PropertyResource.getGeneralInstance();
		if (message != null) {
			Object[] information = new Object[3];
			information[0] = className;
			information[1] = new Integer(returnCode);
			information[2] = message;
			return gR.getFormattedString(strings[2], information);
		} else {
			Object[] information = new Object[2];
			information[0] = className;
			information[1] = new Integer(returnCode);
			return gR.getFormattedString(strings[1], information);
		}
	}
	
	/**
	 * Returns the same formatted text as toString.
	 */
	public String getMessage() {
		return toString();
	}

}
