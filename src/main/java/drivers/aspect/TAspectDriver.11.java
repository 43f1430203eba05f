package drivers.aspect;
import java.util.ArrayList;
import java.util.Hashtable;
import utility.objectutil;
import utility.statistics;

public class TAspectDriver {
    public TDriverStruct DriverStruct;

    Hashtable hashIndicators;

    /**
     *
     * @param FieldID String
     * @param RecordID int
     * @param Periods int
     * @param Absolute boolean
     * @return double
     */
    public double getRana(String FieldID, int RecordID, int Periods, boolean
                          Absolute) {
        if (RecordID < 0) {
            System.out.println("getRana FieldID=" + FieldID + " Record=" +
                               RecordID + " Periods=" + Periods + " Absolute=" +
                               Absolute);
            return -1;
        }
        String hashid = "rana" + FieldID + Integer.toString(Periods) +
            Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }

        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( ( (Double) alResults.get(RecordID)).doubleValue());
            else
                return ( -1);
        }

        alResults = calculateRana(FieldID, Periods, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( ( (Double) alResults.get(RecordID)).doubleValue());
        else
            return ( -1);
    }

    /**
     *
     * @param FieldID String
     * @param Periods int
     * @param Absolute boolean
     * @return ArrayList
     */
    public ArrayList calculateRana(String FieldID, int Periods, boolean Absolute) {
        double[] pricelist = new double[Periods];
        ArrayList alResult = new ArrayList();

        DriverStruct.getField(FieldID);
        int RecordCount = Absolute ? getAbsoluteRecordCount() : getRecordCount();
        double price = 0;
        double UpCh = 0;
        double DownCh = 0;
        int pricecount = 0;
        for (int i = 0; i < RecordCount; i++) {
            for (int j = 0; j < Periods - 1; j++) {
                pricelist[j] = pricelist[j + 1];
            }
            Object obj = Absolute ? getFieldAbsolute(FieldID, i) :
                getField(FieldID, i);
            price = objectutil.convertToNumber(obj);
            pricelist[Periods - 1] = price;

            if (pricecount < Periods) {
                pricecount++;
            }
            if (pricecount >= Periods) {

                UpCh = 0;
                DownCh = 0;
                for (int j = 0; j < pricecount - 1; j++) {
                    double pbase = pricelist[Periods - j - 2];
                    double pcurrent = pricelist[Periods - j - 1];
                    double change = pcurrent - pbase;
                    if (change > 0)
                        UpCh = UpCh + change;
                    else
                        DownCh = DownCh + Math.abs(change);
                }

                price = (UpCh + DownCh) == 0 ? 0 : (UpCh - DownCh) /
                    (UpCh + DownCh);
                alResult.add(new Double(price));
            } else {
                alResult.add(new Double(0));
            }
        }
        return (alResult);
    }

    public double getMcClellan(String FieldID, int RecordID, int Shortlim, int
                               Longlim,
                               boolean Absolute) {
        String hashid = "McLellan" + FieldID + Integer.toString(Shortlim) +
            Integer.toString(Longlim) + Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }
        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( ( (Double) alResults.get(RecordID)).doubleValue());
            else
                return ( -1);
        }

        alResults = calculateMcLellan(FieldID, Shortlim, Longlim, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( ( (Double) alResults.get(RecordID)).doubleValue());
        else
            return ( -1);
    }

    public ArrayList calculateMcLellan(String FieldID, int Shortlim, int Longlim,
                                       boolean Absolute) {
        ArrayList customEMAshort = calculateExponentialMovingAverage(FieldID,
            Shortlim, Absolute);
        ArrayList customEMAlong = calculateExponentialMovingAverage(FieldID,
            Longlim, Absolute);
        ArrayList alResult = new ArrayList();
        for (int i = 0; i < customEMAshort.size(); i++) {
            double custommcll = ( (Double) customEMAshort.get(i)).doubleValue();
            double longemavalue = ( (Double) customEMAlong.get(i)).doubleValue();
            custommcll = custommcll - longemavalue;
            alResult.add(new Double(custommcll));
        }
        return (alResult);
    }

    /**
     *
     * @param FieldID String
     * @param RecordID int
     * @param Periods int
     * @param Limit int
     * @param Absolute boolean
     * @return ArrayList of two values
     */
    public ArrayList getMonteCarlo(String FieldID, int RecordID, int Periods, int
                                   Limit,
                                   boolean Absolute) {
        String hashid = "montecarlo" + FieldID + Integer.toString(Periods) +
            Integer.toString(Limit) + Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }
        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( (ArrayList) alResults.get(RecordID));
            else
                return (null);
        }
        alResults = calculateMonteCarlo(FieldID, Periods, Limit, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( (ArrayList) alResults.get(RecordID));
        else
            return (null);
    }

    /**
     *
     * @param FieldID String
     * @param Periods int
     * @param Limit int
     * @param Absolute boolean
     * @return ArrayList  ArList<ArrayList   <[0],[1]>>
     */

    public ArrayList calculateMonteCarlo(String FieldID, int Periods, int Limit,
                                         boolean Absolute) {
        double[] pricelist = new double[Periods];
        ArrayList alResult = new ArrayList();

        DriverStruct.getField(FieldID);
        int RecordCount = Absolute ? getAbsoluteRecordCount() : getRecordCount();
        double price = 0;
        int pricecount = 0;
        for (int i = 0; i < RecordCount; i++) {
            for (int j = 0; j < Periods - 1; j++) {
                pricelist[j] = pricelist[j + 1];
            }
            Object obj = Absolute ? getFieldAbsolute(FieldID, i) :
                getField(FieldID, i);
            price = objectutil.convertToNumber(obj);
            pricelist[Periods - 1] = price;

            if (pricecount < Periods) {
                pricecount++;
            }
            if (pricecount >= Periods) {
                double deltaprice[] = new double[pricelist.length - 1];
                for (int j = 0; j < deltaprice.length; j++) {
                    deltaprice[j] = pricelist[j + 1] - pricelist[j];
                }
                double stdev = statistics.stddev(deltaprice);
                double mean = statistics.mean(deltaprice);
                double montecarlo[] = statistics.montecarlo(mean, stdev, Limit,
                    1000);
                ArrayList calcarray = new ArrayList();
                calcarray.add(new Double(montecarlo[0]));
                calcarray.add(new Double(montecarlo[1]));
                alResult.add(calcarray);
            } else {
                ArrayList calcarray = new ArrayList();
                calcarray.add(new Double(0));
                calcarray.add(new Double(0));
                alResult.add(calcarray);
            }
        }
        return (alResult);
    }

    /**
     * Profile result data structures
     */

    public class TProfilegetFieldObj {
        String DriverID = "";
        String FieldID = "";
        String Method = "";
        boolean IsSubtotal = false;
        int Count = 0;
        int Duration = 0;

        TProfilegetFieldObj(String inDriverID, String inMethod,
                            boolean inIsSubtotal, String inFieldID) {
            DriverID = inDriverID;
            FieldID = inFieldID;
            Method = inMethod;
            IsSubtotal = inIsSubtotal;
        }

        public String toString() {
            return DriverID + "," + Method + "," + IsSubtotal + "," + FieldID +
                "," + Integer.toString(Count) + "," + Integer.toString(Duration);
        }

    }

    /**
     * Collects exported text content
     */
    public class TExportHtmlOutput {

        StringBuilder sContent = new StringBuilder();

        public void writeString(String str) {
            if (str.trim().length() > 0)
                sContent.append(str);
        }

        public void writeString(String str, boolean withquotes) {
            if (str.trim().length() > 0)
                if (withquotes)
                    sContent.append("\"" + str + "\"");
                else
                    sContent.append(str);
        }

        public void write_crlf() {
            sContent.append("\r\n");
        }

        public String getContent() {
            return (sContent.toString());
        }

    }

    public class TVirtualIndexSortObj
        implements Comparable {

        int DiskIndex;
        int VirtualIndex;

        public TVirtualIndexSortObj(int inDiskIndex, int inVirtualIndex) {
            DiskIndex = inDiskIndex;
            VirtualIndex = inVirtualIndex;
        }

        /**
         * implement sorting
         * @param o Object
         * @return int
         */
        public int compareTo(Object o) {
            // virtualindex are the same we will sort by disk index
            if (this.VirtualIndex == ( (TVirtualIndexSortObj) o).VirtualIndex) {
                if (this.DiskIndex < ( (TVirtualIndexSortObj) o).DiskIndex)
                    return ( -1);
                else
                    return ( 1);
            } else {
                if (this.VirtualIndex < ( (TVirtualIndexSortObj) o).VirtualIndex)
                    return ( -1);
                else
                    return ( 1);

            }
        }
    }

}
