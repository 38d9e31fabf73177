// Stand-in for the messaging client's trace class, which can't be had here: only the members that
// this project calls, each trace entry written as one line to standard error.
package com.ibm.msg.client.commonservices.trace;

public class Trace
{
  /** Whether tracing is on; callers check it before they build a trace entry. */
  public static boolean isOn;

  public static void data(String className, String methodName, String description, Object data)
  {
    System.err.println("[trace] " + className + "." + methodName + ": " + description + ": " + data);
  }

  public static void data(Object parent, String className, String methodName, String description, Object data)
  {
    System.err.println("[trace] " + className + "." + methodName + " (" + parent + "): " + description + ": " + data);
  }
}
