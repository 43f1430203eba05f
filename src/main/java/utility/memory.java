package utility;

//----------------------------------------------------------------------------
// Memory of this Java machine.
//----------------------------------------------------------------------------
public class memory
{
    // bytes that can still be allocated: the heap's ceiling less what is in use
    public static long getAvailableMemory()
    {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }
}
