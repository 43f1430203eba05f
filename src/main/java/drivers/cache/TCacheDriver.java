package drivers.cache;

import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

public class TCacheDriver extends TBinaryFile implements TDriverInterface
{
    public TCacheDriver(resources.TApplication sourceApplication, resources.TAppDriversObject AppObj, int runMode, boolean isLocal)
    { super(sourceApplication, AppObj, runMode, isLocal); }

    // ===========================================================
    /**
    * Writing fields through the cache driver is not supported; always throws.
    */
    //-----------------------------------------------------------
    public synchronized int putField(TDriverStructRecord Fld,
                                     int                 nRec,
                                     Object              obValue)
    //============================================================
    {
       throw(new InternalError("badly shrinked - this shouldnt happen."));
    }

}
