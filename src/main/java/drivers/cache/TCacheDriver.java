/*
 * Exposes the cache driver from the cache package as a TDriverInterface, handing every constructor
 * argument unchanged to that superclass.
 */
package drivers.cache;

import drivers.aspect.TDriverInterface;

import java.io.IOException;

public class TCacheDriver extends cache.TCacheDriver implements TDriverInterface
{
    public TCacheDriver(resources.TApplication sourceApplication, resources.TAppDriversObject AppObj, int runMode, boolean isLocal) throws IOException
    { super(sourceApplication, AppObj, runMode, isLocal); }

}
