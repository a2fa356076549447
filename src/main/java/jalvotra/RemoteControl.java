/*
 * Remote-control MBean whose navigate does nothing and whose display id is null; only the instance
 * id comes from Utils.
 */
package jalvotra;

public class RemoteControl implements RemoteControlMBean {
  public void navigate(String URL) {
  }

  public String getAppInstanceId() {
    return Utils.getAppInstanceId();
  }

  public String getDisplayId() {
    return null;
  }
}
