package performance;

public class TPerformanceFileMark extends TPerformanceAbstractMark implements TPerformanceMarkInterface
{
  public TPerformanceFileMark(String AClassName, String ADriverID, String AFilename, String AParams)
  {
    ClassName = AClassName;
    DriverID = ADriverID;
    Filename = AFilename;
    Params = AParams;

    MarkType = 1;
  }

}
