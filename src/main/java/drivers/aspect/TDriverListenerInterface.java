/*
 * Receives TDriverListenerEvent notices from drivers it was added to through addDriverListener.
 */
package drivers.aspect;

public interface TDriverListenerInterface
{
  public void dataChanged(TDriverListenerEvent change);
}
