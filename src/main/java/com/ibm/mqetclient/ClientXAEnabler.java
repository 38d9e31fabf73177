/*
 * Answers the license check by always reporting client XA as enabled. Trace output happens only
 * while Trace.isOn is set: once for the identifier at class initialization, and once per call for
 * the returned value. ClientXAComponent creates these objects through getFactoryInstance.
 */
package com.ibm.mqetclient;

import com.ibm.msg.client.commonservices.trace.Trace;
import com.ibm.msg.client.wmq.common.WMQLicenseCheck;

/**
 * Indicates that JMS client XA is enabled.
 */
public class ClientXAEnabler
  implements WMQLicenseCheck
{
  static final String copyright_notice = "Licensed Materials - Property of IBM 5724-H72, 5655-R36, 5724-L26, 5655-L82                "
                                           + "(c) Copyright IBM Corp. 2008 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted "
                                           + "by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * SCCS ID.
   */
  public static final String sccsid = "@(#) com.ibm.mqetclient/src/com/ibm/mqetclient/ClientXAEnabler.java, jmscc, k701, k701-112-140304 1.7.2.1 09/08/17 07:46:30";

  /**
   * Runs once when the class is initialized, so the identifier is traced only if tracing is
   * already on at that moment.
   */
  static
  {
    if (Trace.isOn)
      Trace.data("com.ibm.mqetclient.ClientXAEnabler",
                 "static",
                 "SCCS id",
                 "@(#) com.ibm.mqetclient/src/com/ibm/mqetclient/ClientXAEnabler.java, jmscc, k701, k701-112-140304  1.7.2.1 09/08/17 07:46:30");
  }

  // ------------------------------------------------------------------------
  // Method to indicate JMS client XA is enabled.
  // ------------------------------------------------------------------------
  public boolean isClientXAEnabled()
  {
    // The check comes first so no Boolean is built and no trace call is made while tracing is off.
    if (Trace.isOn)
      Trace.data(this,
                 "com.ibm.mqetclient.ClientXAEnabler",
                 "isClientXAEnabled()",
                 "getter",
                 Boolean.valueOf(true));

    // No field, argument or configuration affects this result.
    return true;
  }
}

// ------------------------------------------------------------------------
// End of file
// ------------------------------------------------------------------------
