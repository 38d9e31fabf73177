import com.ibm.mqetclient.ClientXAComponent;
import com.ibm.msg.client.commonservices.trace.Trace;
import com.ibm.msg.client.wmq.common.WMQLicenseCheck;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Does the component manager's part with the licence component: creates it, asks whether it suits
 * a filter, then takes its factory and asks it whether client XA is enabled.
 */
public class ClientXAComponentExample
{
  public static void main(String[] args) throws Exception
  {
    Trace.isOn = true;
    ClientXAComponent component = new ClientXAComponent();
    System.out.println("name:    " + component.name);
    System.out.println("type:    " + component.type);
    System.out.println("version: " + Arrays.toString(component.version));

    HashMap<String, Object> withKey = new HashMap<>();
    withKey.put("WMQv7", Boolean.TRUE);
    System.out.println("suitable with WMQv7:    " + component.isSuitable(withKey));
    System.out.println("suitable without WMQv7: " + component.isSuitable(new HashMap<String, Object>()));

    System.out.println("factory class: " + component.getFactoryClass().getName());
    WMQLicenseCheck check = (WMQLicenseCheck) component.getFactoryInstance();
    System.out.println("client XA enabled: " + check.isClientXAEnabled());
  }
}
