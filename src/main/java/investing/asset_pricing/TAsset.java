/*
 * Values an asset held between two dates from its start price, end price and dated distributions.
 * getDistributionString writes a payment schedule as "MM-dd-yyyy,amount" entries joined by "|",
 * and setDistributions parses that format into TAssetDistribution objects. presentValue discounts
 * those payments and the end price back to StartDate, and getCagr searches for the rate at which
 * this equals StartPrice.
 */
package investing.asset_pricing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import utility.charutil;
import utility.dateutil;
import utility.financial;

public class TAsset {
 public double StartPrice=0;
 public double EndPrice=0;
 public java.util.Date StartDate;
 public java.util.Date EndDate;
 public ArrayList Distributions;
 public TAsset(java.util.Date StartDate,java.util.Date EndDate) {
  this.Distributions=null;
  this.StartDate=dateutil.date(StartDate);
  this.EndDate=dateutil.date(EndDate);
 }
 public void setStartValue(double StartValue) { this.StartPrice=StartValue; }
 public void setEndValue(double EndValue) { this.EndPrice=EndValue; }
 
 /**
  * Only divisors of 12 give a schedule, so 5 returns "". Dates step from From by whole months
  * while not after To: quarterly from Jan 15 to Dec 31 gives Jan 15, Apr 15, Jul 15 and Oct 15.
  */
 public static String getDistributionString(java.util.Date From, java.util.Date To, int nPaymentsPerYear, double AnticipatedAnnualPayment,double AnticipatedAnnualPaymentGrowthPercent) {
  double Payment;
  int nMonthsBetweenPayments=0;
  switch (nPaymentsPerYear) {
   case 1: // Annual
    nMonthsBetweenPayments=12;
    break;
   case 2: // semiannual
    nMonthsBetweenPayments=6;
    break;
   case 3: // every four months
    nMonthsBetweenPayments=4;
    break;
   case 4: // Quarterly
    nMonthsBetweenPayments=3;
    break;
   default:
    if (nPaymentsPerYear<1 || 12%nPaymentsPerYear!=0) return("");
    nMonthsBetweenPayments=12/nPaymentsPerYear;
    break;
  }
  Payment=((AnticipatedAnnualPayment*AnticipatedAnnualPaymentGrowthPercent)/(double)nPaymentsPerYear);
  String s="";
  GregorianCalendar gc=new GregorianCalendar();
  gc.setTime(dateutil.date(From));
  while (gc.getTime().getTime()<= To.getTime()) {
   if (s.length()>0) s=s+"|";
   s=s+dateutil.formatDate(gc.getTime(),"MM-dd-yyyy")+","+Payment;
   gc.add(Calendar.MONTH,nMonthsBetweenPayments);
  }
  return(s); 
 }
 /**
  * Entries that do not split into exactly two parts are skipped.
  */
 public void setDistributions(String DistributionString) {
  if (Distributions==null) Distributions=new ArrayList();
  else Distributions.clear();
  String V1[]=charutil.getSubStringArray(DistributionString,'|',false);
  if (V1!=null) {
   for (int i=0;i<V1.length;i++) {
    String V2[]=charutil.getSubStringArray(V1[i],',',false);
    if (V2!=null && V2.length==2) {
     java.util.Date PaymentDate=dateutil.parseDate(V2[0]);
     double Amount=charutil.dval(V2[1]);
     Distributions.add(new TAssetDistribution(PaymentDate,Amount));
    }
   }
  }
 }
 public double getTotalDistributionPresentValue(double Rate) {
  double TotalValue=0;
  double t;
  long milliseconds_per_day=24*60*60*1000;
  if (Distributions!=null) {
   for (int i=0;i<Distributions.size();i++) {
    TAssetDistribution a=(TAssetDistribution)Distributions.get(i);
    // Long division truncates to whole days less one, and years are rounded to two places: a
    // payment 366 days after StartDate gives t=1.0.
    t=(double)Math.round(((a.PaymentDate.getTime()-StartDate.getTime()-milliseconds_per_day)/milliseconds_per_day/365.0)*100)/100;
    TotalValue=TotalValue+financial.pv(Rate,a.Amount,t);
   }
  } // end if
  return TotalValue;
 }
 public double presentValue(double Rate) {
  double ppv=getTotalDistributionPresentValue(Rate);
  double PresentValue;
  double t;
  long milliseconds_per_day=24*60*60*1000;
  t=(EndDate.getTime()-StartDate.getTime()-milliseconds_per_day)/milliseconds_per_day/365.0;
  PresentValue=ppv+financial.pv(Rate,EndPrice,t);
  return PresentValue;
 }
 public double futureValue(double Rate) {
  double ppv=getTotalDistributionPresentValue(Rate);
  double t=(EndDate.getTime()-StartDate.getTime())/(24*60*60*1000L)/365.0;
  // Dividing by (1+Rate)^-t multiplies the net start price by (1+Rate)^t.
  return (StartPrice-ppv)/Math.pow(1+Rate,-t);
 }
 public double getCagr() {
//bisect the rate between -9 and 9 down to a precision of 0.001
  double fMin;
  double fMax;

  fMax=9;
  fMin=-9;
  while ((fMax-fMin)>0.001) {
   double val=fMax-(fMax-fMin)/2;
   // A present value below StartPrice lowers the upper bound. Fifteen halvings take the width of
   // 18 below 0.001.
   if (presentValue(val)<StartPrice) fMax=val;
   else fMin=val;
  }
  return fMax-(fMax-fMin)/2;
 }
 /**
  * Sums each period's time in years times its discounted coupon of (YTM/100)/FrequencyPerYear,
  * plus Years times the discounted principal of 1. Annual, 10% and 2 years gives
  * 0.0909+0.1653+1.6529=1.909.
  */
 public static double calculateBondDuration(int FrequencyPerYear,double YTM,double Years) {
  double dur=0;
  double i=YTM/100;
  int n=(int)(FrequencyPerYear*Years);
  double Rate=1.0/FrequencyPerYear;
  for (int j=1;j<=n;j++) {
   double x1=j*Rate*(i*Rate/Math.pow(1+i,j*Rate));
   dur=dur+x1;
  }
  dur=dur+Years*(1/(Math.pow(1+i,Years)));
  return dur;
 }
}
