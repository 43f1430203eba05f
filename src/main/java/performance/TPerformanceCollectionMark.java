package performance;

public class TPerformanceCollectionMark extends TPerformanceAbstractMark implements TPerformanceMarkInterface
{
  public TPerformanceCollectionMark(String AClassName, String ACollectionID, String ADriverID, String AParams, String ScriptID)
  {
    ClassName = AClassName;
    CollectionID = ACollectionID;
    if (ScriptID.trim().length() > 0) CollectionID = CollectionID + ": " + ScriptID;
    Params = AParams;
    DriverID = ADriverID;

    MarkType = 2;
  }

}
