/*
 * Debounces refresh requests for Swing elements. The constructor starts a daemon thread that
 * checks every 200 ms. Once 800 ms have passed since the latest refresh() call, it hands
 * performRefresh to Utils.invokeLater, and only once. Calls made within that window just push the
 * deadline back.
 */
package jalvotra;

/**
 *
 * A class incapsulating process of "buffered" refreshing of Swing elements.
 *
 */
public abstract class Refresher extends Thread {
  public Refresher(String id) {
    super(id);
    setDaemon(true);
    start();
  }

  protected abstract void performRefresh();

  public void run() {
    while (true) {

      synchronized (this) {
        if (refreshOrdered && System.currentTimeMillis() >= orderRefreshTo) {
          refreshOrdered = false;
          Utils.invokeLater(new Runnable() {
            public void run() {
              performRefresh();
            }
          });
        }
      }

      try {
        sleep(200);
      }
      catch (InterruptedException ex) {
        // An interrupt ends the polling loop, and no further refreshes happen.
        return;
      }
    }
  }

  private long orderRefreshTo = 0;
  private boolean refreshOrdered = false;

  public void refresh() {
    synchronized (this) {
      orderRefreshTo = System.currentTimeMillis() + 800;
      refreshOrdered = true;
    }
  }
}
