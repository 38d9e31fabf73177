// Stand-in for the messaging client's interface of the same name, which can't be had here: only
// the member that this project's licence component implements.
package com.ibm.msg.client.wmq.common;

public interface WMQLicenseCheck
{
  /** Whether client XA is enabled. */
  boolean isClientXAEnabled();
}
