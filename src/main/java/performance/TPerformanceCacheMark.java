package performance;

import utility.charutil;

public class TPerformanceCacheMark extends TPerformanceAbstractMark implements TPerformanceMarkInterface
{
  public TPerformanceCacheMark(int CType, String AParams)
  {
    CacheType = CType;
    Params = AParams;
    MarkType = 0;

    if (CacheType == 5) CollectionID = charutil.getParamValue(Params, "CollectionID", '&');
    DriverID = charutil.getParamValue(Params, "DriverID", '&');
  }

}
