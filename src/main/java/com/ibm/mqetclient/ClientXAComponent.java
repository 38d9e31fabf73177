/*
 * Registers a "LICENSE" component with the component manager and hands out ClientXAEnabler as its
 * factory. The constructor sets the name, type and an empty preference list, then reads a version
 * string keyed by the component name from a properties file. It looks for the file next to this
 * class first, then at META-INF/version.properties on the system class path. The version string is
 * split on dots into an int array. isSuitable accepts only filter maps containing "WMQv7".
 * getFactoryClass loads the class once and caches it in a static field.
 */
package com.ibm.mqetclient;

import com.ibm.msg.client.commonservices.componentmanager.Component;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The {@link Component} class for the WebSphere MQ client XA enabler component.
 */
public class ClientXAComponent
  extends Component
{
  static final String copyright_notice = "Licensed Materials - Property of IBM 5724-H72, 5655-R36, 5724-L26, 5655-L82                "
                                           + "(c) Copyright IBM Corp. 2008 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted "
                                           + "by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * SCCS ID.
   */
  public static final String sccsid = "@(#) com.ibm.mqetclient/src/com/ibm/mqetclient/ClientXAComponent.java, jmscc, k701, k701-112-140304 1.8.2.1 09/08/17 07:46:58";

  /**
   * Constructor. Setup of the {@link Component}.
   */
  public ClientXAComponent()
  {
    name = "com.ibm.mqetclient";
    type = "LICENSE";
    inPreferenceTo = new String[0];
    URL url = this.getClass().getResource("version.properties");
    if (url == null)
      url = ClassLoader.getSystemResource("META-INF/version.properties");
    if (url != null)
    {
      Properties prop = new Properties();
      try
      {
        prop.load(url.openStream());
        String value = prop.getProperty(name);
        if (value != null)
        {
          version = new int[4];
          StringTokenizer st = new StringTokenizer(value);
          int index = 0;
          while (st.hasMoreElements())
          {
            // Passing "." replaces the tokenizer's default whitespace delimiters, so each later
            // call also splits on dots.
            String product = st.nextToken(".");
            version[index++] = Integer.parseInt(product);
          }
        }
      } catch (Exception e)
      {
        // I/O or number-format failures are only printed, and construction still completes with
        // whatever version state was set.
        System.err.println("ClientXAComponent failed to initialize " + e.getMessage());
      }
    }
  }

  public Class getFactoryClass()
  {
    // The first call loads the class and stores it in the static cache, and later calls return the
    // cached Class.
    return clientXAEnablerClass != null ? clientXAEnablerClass :
      (clientXAEnablerClass = classForName("com.ibm.mqetclient.ClientXAEnabler"));
  }

  public Object getFactoryInstance()
  {
    return new ClientXAEnabler();
  }

  public boolean isSuitable(HashMap filters)
  {
    boolean suitable = false;
    if (filters != null)
    {
      // Only the key's presence counts and its value is ignored, and a null map gives false.
      suitable = filters.containsKey("WMQv7");
    }
    return suitable;
  }

  // Loads the named class, reporting a missing class as NoClassDefFoundError
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      // initCause keeps the original ClassNotFoundException reachable from the error.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static Class clientXAEnablerClass;
}

// ------------------------------------------------------------------------
// End of file
// ------------------------------------------------------------------------
