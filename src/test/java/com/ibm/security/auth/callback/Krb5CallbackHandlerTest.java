package com.ibm.security.auth.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5CallbackHandlerTest {

    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayInputStream in;

    @Before
    public void captureOutput() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void restoreStreams() {
        System.setIn(stdin);
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private void input(String text) {
        in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        System.setIn(in);
    }

    @Test
    public void handlePrintsTheMessageAndReadsBothAnswersFromOneInput() throws Exception {
        input("alice\nsecret\n");
        TextOutputCallback message = new TextOutputCallback(TextOutputCallback.WARNING, "Ticket expires soon");
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);

        new Krb5CallbackHandler().handle(new Callback[] { message, name, password });

        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertTrue(out.toString().contains("Ticket expires soon"));
    }

    @Test
    public void handleReadsNothingForNullOrUnsupportedCallbacks() throws Exception {
        input("alice\nsecret\n");
        int available = in.available();
        new Krb5CallbackHandler().handle(null);
        assertEquals("read for null callbacks", available, in.available());

        ConfirmationCallback confirmation = new ConfirmationCallback(ConfirmationCallback.INFORMATION,
                ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);
        try {
            new Krb5CallbackHandler().handle(new Callback[] { new NameCallback("Name: "), confirmation });
            fail("an unsupported callback was accepted");
        } catch (UnsupportedCallbackException e) {
            assertSame(confirmation, e.getCallback());
        }
        assertEquals("read before an unsupported callback", available, in.available());
    }

    @Test
    public void passwordStaysUnsetWhenInputEndsAfterTheName() throws Exception {
        input("alice\n");
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);

        new Krb5CallbackHandler().handle(new Callback[] { name, password });

        assertEquals("alice", name.getName());
        assertNull(password.getPassword());
    }
}
