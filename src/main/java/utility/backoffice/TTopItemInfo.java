/*
 * Holds one item's ID alongside its original and current quantity, prefix and size ID, all set
 * together by the package-private constructor.
 */
package utility.backoffice;

public class TTopItemInfo {
    String ItemID = "";
    double OriginalQty = 0;
    double OriginalPrefix = 0;
    String OriginalSizeID = "";
    double Qty = 0;
    double Prefix = 0;
    String SizeID = "";
    /**
     * Every default above is overwritten here, so any null passed in is stored as is.
     */
    TTopItemInfo( String ItemID, double OriginalQty, double OriginalPrefix, String OriginalSizeID,  double Qty, double Prefix, String SizeID) {
        this.ItemID = ItemID;
        this.OriginalQty = OriginalQty;
        this.OriginalPrefix = OriginalPrefix;
        this.OriginalSizeID = OriginalSizeID;
        this.Qty = Qty;
        this.Prefix = Prefix;
        this.SizeID = SizeID;
    }
}
