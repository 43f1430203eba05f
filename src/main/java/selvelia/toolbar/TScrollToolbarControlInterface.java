/*
 * Contract each non-separator toolbar child implements so the toolbar can keep it in sync with its
 * token.
 */
package selvelia.toolbar;

import resources.TAppToolbarObject;

public interface TScrollToolbarControlInterface {
  public boolean isTokenControl();
  public void update(String strTokenID, String strTokenValue);
  public String getTokenID();
  public String getControlValue();
  public TAppToolbarObject getAppToolbarObject();
}
