package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * 
 * Krb5CallbackHandler class is an implementation for a callback handler. Refer
 * to the CallbackHandler class for more information.
 * 
 * @see javax.security.auth.callback.CallbackHandler
 */
public class Krb5CallbackHandler implements CallbackHandler {
    
    private static final String[] messages = {
        unscramble("".toCharArray()),
        unscramble("".toCharArray()),
        unscramble("".toCharArray()),
        unscramble("".toCharArray())
    };
    
    /**
     * Retrieve or display the information requested in the provided Callbacks.
     * 
     * @exception IOException
     *                if an input or output error occurs.
     * 
     * @exception UnsupportedCallbackException
     *                if the implementation of this method does not support one
     *                or more of the Callbacks specified in the callbacks
     *                parameter.
     */
    public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {

        if (callbacks == null) {
            return;
        }

        NameCallback nameCallback = null;
        PasswordCallback passwordCallback = null;

        PropertyResource prop = PropertyResource.getGeneralInstance();
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                nameCallback = (NameCallback) callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                passwordCallback = (PasswordCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {

                // display the message according to the specified type
                TextOutputCallback toc = (TextOutputCallback) callbacks[i];
                String message = null;
                switch (toc.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    message = prop.getString(messages[0]);
                    break;
                case TextOutputCallback.ERROR:
                    message = prop.getString(messages[1]);
                    break;
                case TextOutputCallback.WARNING:
                    message = prop.getString(messages[2]);
                    break;
                default:
                    message = prop.getString(messages[3]);
                    break;
                }

                String refText = prop.getString(message);
                System.out.println(refText + " " + toc.getMessage() + "\n");
                System.out.flush();
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }

        // one reader for both answers, so that its buffer keeps the password line
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        // retrieve the name
        if (nameCallback != null) {
            System.err.print(nameCallback.getPrompt());
            System.err.flush();
            nameCallback.setName(in.readLine());
        }

        // retrieve the password
        if (passwordCallback != null) {
            System.err.print(passwordCallback.getPrompt());
            System.err.flush();
            String pwString = in.readLine();
            if (pwString != null) {
                passwordCallback.setPassword(pwString.toCharArray());
                pwString = null;
            }
        }
    }
    
    private static String unscramble(char[] data) {
        for (int i = 0; i < data.length; i++) {
            switch(i % 5) {
                case 0: data[i] ^= '-'; break;
                case 1: data[i] ^= '}'; break;
                case 2: data[i] ^= '\''; break;
                case 3: data[i] ^= '\002'; break;
                default: data[i] ^= '\031'; break;
            }
        }
        return new String(data).intern();
    }
}
