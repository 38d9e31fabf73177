import com.ibm.security.auth.callback.Krb5CallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;

/**
 * Calls the console callback handler as a login module would: a message, then a name and a
 * password read from standard input.
 */
public class Krb5CallbackHandlerExample {

    public static void main(String[] args) throws Exception {
        TextOutputCallback message = new TextOutputCallback(TextOutputCallback.INFORMATION,
                "Log in with your name and password.");
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);

        new Krb5CallbackHandler().handle(new Callback[] { message, name, password });

        char[] chars = password.getPassword();
        System.out.println("name: " + name.getName());
        System.out.println("password: " + (chars == null ? "none" : chars.length + " characters"));
        password.clearPassword();
    }
}
