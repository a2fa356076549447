/*
 * Management interface for remote control: navigation, application instance id and display id,
 * each declared to throw RemoteException.
 */
package jalvotra;

import java.rmi.RemoteException;

public interface RemoteControlMBean {
  public void navigate(String URL) throws RemoteException;

  public String getAppInstanceId() throws RemoteException;

  public String getDisplayId() throws RemoteException;
}
