package com.ibm.mqetclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.msg.client.wmq.common.WMQLicenseCheck;

import java.util.HashMap;

import org.junit.Test;

public class ClientXAComponentTest
{
  @Test
  public void componentHandsTheManagerALicenceCheckThatEnablesClientXA()
  {
    ClientXAComponent component = new ClientXAComponent();
    assertEquals("com.ibm.mqetclient", component.name);
    assertEquals("LICENSE", component.type);
    assertArrayEquals(new int[] {7, 0, 1, 0}, component.version);
    assertEquals(ClientXAEnabler.class, component.getFactoryClass());
    WMQLicenseCheck check = (WMQLicenseCheck) component.getFactoryInstance();
    assertTrue(check.isClientXAEnabled());
  }

  @Test
  public void isSuitableAsksOnlyForTheWMQv7Key()
  {
    ClientXAComponent component = new ClientXAComponent();
    HashMap<String, Object> filters = new HashMap<>();
    filters.put("WMQv7", null);
    assertTrue("the key with a null value", component.isSuitable(filters));
    filters.put("WMQv7", "any");
    assertTrue("the key with a value", component.isSuitable(filters));
    filters.clear();
    filters.put("WMQv6", "any");
    assertFalse("the key missing", component.isSuitable(filters));
    assertFalse("a null map", component.isSuitable(null));
  }

  @Test
  public void classForNameReportsAMissingClassAsNoClassDefFoundError()
  {
    try
    {
      ClientXAComponent.classForName("com.ibm.mqetclient.NoSuchClass");
      fail("a missing class was found");
    } catch (NoClassDefFoundError e)
    {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
  }
}
