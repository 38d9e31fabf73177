// Stand-in for the messaging client's class of the same name, which can't be had here: only the
// members that this project's components set and implement.
package com.ibm.msg.client.commonservices.componentmanager;

import java.util.HashMap;

/**
 * A component that the component manager loads by name: it describes itself in the fields below,
 * and hands out its factory when the manager finds it suitable.
 */
public abstract class Component
{
  /** The component's name. */
  public String name;

  /** The kind of component, such as "LICENSE". */
  public String type;

  /** The names of the components that this one is preferred to. */
  public String[] inPreferenceTo;

  /** The component's version, or null where none was read. */
  public int[] version;

  public abstract Class getFactoryClass();

  public abstract Object getFactoryInstance();

  public abstract boolean isSuitable(HashMap filters);
}
