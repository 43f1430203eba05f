package performance;

public class TPerformanceScriptMark extends TPerformanceAbstractMark implements TPerformanceMarkInterface
{
  public TPerformanceScriptMark(String AScriptID, String AParams)
  {
    ScriptID = AScriptID;
    Params = AParams;

    MarkType = 3;
  }

}
