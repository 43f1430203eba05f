/*
 * One dated payment, which TAsset discounts back to its StartDate.
 */
package investing.asset_pricing;

public class TAssetDistribution {
 public java.util.Date PaymentDate;
 public double Amount;
 public TAssetDistribution(java.util.Date PaymentDate,double Amount) {
  this.PaymentDate=PaymentDate;
  this.Amount=Amount;
 }
}
