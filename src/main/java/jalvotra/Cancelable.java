package jalvotra;

/**
 * Interface for any potentially long load/process operation to host follow up cancellation.
 */
public interface Cancelable{
  /**
   * Requests that a long-running load or process operation stop.
   */
  void cancel();
}
