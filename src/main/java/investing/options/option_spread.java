/*
 * Option spreads of up to four legs. Each leg is given as nine values: underlying symbol,
 * action, type, strike, premium per share, contracts, days to expiration, volatility and
 * dividend yield; the last two are carried for the caller and not used here. A leg without a
 * type or without contracts is left out. Actions, types and units follow option_calculations.
 * Values at expiration count each leg as contracts x 100 x (intrinsic value - premium), bought
 * legs positive and sold legs negative.
 */
package investing.options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import utility.charutil;

public class option_spread
{
     /** one leg: signed contracts (negative when sold), type, strike, premium and expiration */
     static class TLeg
     {
          int Contracts;
          boolean Put;
          double Strike;
          double Premium;
          double Expiration;
     }

     /** the legs in groups of nine values */
     private static ArrayList legs(Object... v)
     {
          ArrayList Legs = new ArrayList();
          for (int i = 0; i + 8 < v.length; i += 9)
          {
               String Type = (String) v[i + 2];
               int Contracts = ((Integer) v[i + 5]).intValue();
               if (Type.trim().length() == 0 || Contracts == 0)
                    continue;
               TLeg Leg = new TLeg();
               Leg.Contracts = option_calculations.isShort((String) v[i + 1]) ? -Math.abs(Contracts) : Math.abs(Contracts);
               Leg.Put = option_calculations.isPut(Type);
               Leg.Strike = ((Double) v[i + 3]).doubleValue();
               Leg.Premium = ((Double) v[i + 4]).doubleValue();
               Leg.Expiration = ((Double) v[i + 6]).doubleValue();
               Legs.add(Leg);
          }
          return Legs;
     }

     /** value of the legs at expiration with the underlying at Price, premiums included */
     private static double payoff(ArrayList Legs, double Price)
     {
          double Value = 0;
          for (int i = 0; i < Legs.size(); i++)
          {
               TLeg Leg = (TLeg) Legs.get(i);
               double Intrinsic = Math.max(0, Leg.Put ? Leg.Strike - Price : Price - Leg.Strike);
               Value += Leg.Contracts * 100 * (Intrinsic - Leg.Premium);
          }
          return Value;
     }

     /** the underlying prices where the value at expiration changes slope: 0 and the strikes, ascending */
     private static double[] kinks(ArrayList Legs)
     {
          double[] k = new double[Legs.size() + 1];
          for (int i = 0; i < Legs.size(); i++)
               k[i + 1] = ((TLeg) Legs.get(i)).Strike;
          java.util.Arrays.sort(k);
          return k;
     }

     /** change of the value at expiration per unit of the underlying above the highest strike */
     private static double slopeAbove(ArrayList Legs)
     {
          double Slope = 0;
          for (int i = 0; i < Legs.size(); i++)
               if (!((TLeg) Legs.get(i)).Put)
                    Slope += ((TLeg) Legs.get(i)).Contracts * 100;
          return Slope;
     }

     /** worst loss at expiration (0 if none), infinite when the loss has no limit */
     private static double maxLoss(ArrayList Legs)
     {
          if (slopeAbove(Legs) < 0)
               return Double.POSITIVE_INFINITY;
          double Worst = 0;
          double[] k = kinks(Legs);
          for (int i = 0; i < k.length; i++)
               Worst = Math.min(Worst, payoff(Legs, k[i]));
          return -Worst;
     }

     /** maxLoss for legs given as arrays of action, type, strike, premium and contracts */
     static double maxLoss(String[] Action, String[] Type, double[] Strike, double[] Premium, int[] Contracts)
     {
          Object[] v = new Object[9 * Action.length];
          for (int i = 0; i < Action.length; i++)
          {
               Object[] Leg = { "", Action[i], Type[i], new Double(Strike[i]), new Double(Premium[i]), new Integer(Contracts[i]), new Double(0), new Double(0), new Double(0) };
               System.arraycopy(Leg, 0, v, 9 * i, 9);
          }
          return maxLoss(legs(v));
     }

     /**
      * The legs netted (same type, strike and expiration), ordered by expiration, type (calls
      * first) and strike, with contracts divided by their greatest common divisor, so that spreads
      * of the same shape compare equal. Each leg reads like "+1C100@30": signed contracts, type,
      * strike and, when given, days to expiration; legs are separated by spaces.
      */
     private static ArrayList standard(ArrayList Legs)
     {
          ArrayList Net = new ArrayList();
          for (int i = 0; i < Legs.size(); i++)
          {
               TLeg Leg = (TLeg) Legs.get(i);
               TLeg Same = null;
               for (int j = 0; j < Net.size(); j++)
               {
                    TLeg o = (TLeg) Net.get(j);
                    if (o.Put == Leg.Put && o.Strike == Leg.Strike && o.Expiration == Leg.Expiration)
                         Same = o;
               }
               if (Same == null)
               {
                    Same = new TLeg();
                    Same.Put = Leg.Put;
                    Same.Strike = Leg.Strike;
                    Same.Expiration = Leg.Expiration;
                    Net.add(Same);
               }
               Same.Contracts += Leg.Contracts;
          }
          int Gcd = 0;
          for (int i = Net.size() - 1; i >= 0; i--)
          {
               TLeg Leg = (TLeg) Net.get(i);
               if (Leg.Contracts == 0)
                    Net.remove(i);
               else
                    Gcd = gcd(Gcd, Math.abs(Leg.Contracts));
          }
          for (int i = 0; i < Net.size(); i++)
               ((TLeg) Net.get(i)).Contracts /= Gcd;
          Collections.sort(Net, new Comparator() {
               public int compare(Object o1, Object o2)
               {
                    TLeg a = (TLeg) o1, b = (TLeg) o2;
                    if (a.Expiration != b.Expiration)
                         return Double.compare(a.Expiration, b.Expiration);
                    if (a.Put != b.Put)
                         return a.Put ? 1 : -1;
                    return Double.compare(a.Strike, b.Strike);
               }
          });
          return Net;
     }

     private static int gcd(int a, int b)
     {
          return b == 0 ? a : gcd(b, a % b);
     }

     private static String toString(ArrayList Legs)
     {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < Legs.size(); i++)
          {
               TLeg Leg = (TLeg) Legs.get(i);
               if (sb.length() > 0)
                    sb.append(" ");
               sb.append((Leg.Contracts > 0 ? "+" : "") + Leg.Contracts + (Leg.Put ? "P" : "C") + charutil.formatNumber(Leg.Strike, "0.##"));
               if (Leg.Expiration != 0)
                    sb.append("@" + charutil.formatNumber(Leg.Expiration, "0.##"));
          }
          return sb.toString();
     }

     /** the name of the spread the legs form, "Custom Spread" when it has no common name */
     private static String describe(ArrayList Legs)
     {
          int n = Legs.size();
          if (n == 0)
               return "";
          TLeg a = (TLeg) Legs.get(0);
          String Side = a.Contracts > 0 ? "Long " : "Short ";
          if (n == 1)
               return Side + (a.Put ? "Put" : "Call");
          TLeg b = (TLeg) Legs.get(1);
          if (n == 2)
          {
               if (a.Put == b.Put && a.Contracts == -b.Contracts)
               {
                    if (a.Expiration != b.Expiration)
                         return a.Strike == b.Strike ? "Calendar Spread" : "Diagonal Spread";
                    // legs are ordered by strike: the long lower strike makes a bull spread
                    return (a.Contracts > 0 ? "Bull " : "Bear ") + (a.Put ? "Put" : "Call") + " Spread";
               }
               if (a.Put != b.Put && a.Expiration == b.Expiration)
               {
                    if (a.Contracts == b.Contracts)
                         return Side + (a.Strike == b.Strike ? "Straddle" : "Strangle");
                    if (a.Contracts == -b.Contracts && a.Strike == b.Strike)
                         return "Synthetic " + Side.trim();
                    if (a.Contracts == -b.Contracts)
                         return "Risk Reversal";
               }
          }
          TLeg c = n > 2 ? (TLeg) Legs.get(2) : null;
          if (n == 3 && a.Put == b.Put && b.Put == c.Put && a.Expiration == c.Expiration && b.Expiration == c.Expiration
               && b.Contracts == -2 * a.Contracts && c.Contracts == a.Contracts && b.Strike - a.Strike == c.Strike - b.Strike)
               return Side + (a.Put ? "Put" : "Call") + " Butterfly";
          if (n == 4)
          {
               // calls come first: the two calls above the two puts, all of one expiration
               TLeg d = (TLeg) Legs.get(3);
               if (!a.Put && !b.Put && c.Put && d.Put && a.Expiration == d.Expiration && b.Expiration == d.Expiration && c.Expiration == d.Expiration
                    && a.Contracts == -b.Contracts && d.Contracts == -c.Contracts && a.Contracts == d.Contracts && a.Strike >= d.Strike)
                    return (a.Contracts < 0 ? "" : "Reverse ") + (a.Strike == d.Strike ? "Iron Butterfly" : "Iron Condor");
          }
          return "Custom Spread";
     }

     public static String standardizeSpread(String Symbol1, String Action1, String Type1, double Strike1, double Premium1, int Contracts1, double Expiration1, double Volatility1, double Dividend1,
                                            String Symbol2, String Action2, String Type2, double Strike2, double Premium2, int Contracts2, double Expiration2, double Volatility2, double Dividend2,
                                            String Symbol3, String Action3, String Type3, double Strike3, double Premium3, int Contracts3, double Expiration3, double Volatility3, double Dividend3,
                                            String Symbol4, String Action4, String Type4, double Strike4, double Premium4, int Contracts4, double Expiration4, double Volatility4, double Dividend4)
     {
          return toString(standard(legs(Symbol1, Action1, Type1, Strike1, Premium1, Contracts1, Expiration1, Volatility1, Dividend1,
                                        Symbol2, Action2, Type2, Strike2, Premium2, Contracts2, Expiration2, Volatility2, Dividend2,
                                        Symbol3, Action3, Type3, Strike3, Premium3, Contracts3, Expiration3, Volatility3, Dividend3,
                                        Symbol4, Action4, Type4, Strike4, Premium4, Contracts4, Expiration4, Volatility4, Dividend4)));
     }

     public static String getSpreadDescription(String Symbol1, String Action1, String Type1, double Strike1, double Premium1, int Contracts1, double Expiration1, double Volatility1, double Dividend1,
                                               String Symbol2, String Action2, String Type2, double Strike2, double Premium2, int Contracts2, double Expiration2, double Volatility2, double Dividend2,
                                               String Symbol3, String Action3, String Type3, double Strike3, double Premium3, int Contracts3, double Expiration3, double Volatility3, double Dividend3,
                                               String Symbol4, String Action4, String Type4, double Strike4, double Premium4, int Contracts4, double Expiration4, double Volatility4, double Dividend4)
     {
          return describe(standard(legs(Symbol1, Action1, Type1, Strike1, Premium1, Contracts1, Expiration1, Volatility1, Dividend1,
                                        Symbol2, Action2, Type2, Strike2, Premium2, Contracts2, Expiration2, Volatility2, Dividend2,
                                        Symbol3, Action3, Type3, Strike3, Premium3, Contracts3, Expiration3, Volatility3, Dividend3,
                                        Symbol4, Action4, Type4, Strike4, Premium4, Contracts4, Expiration4, Volatility4, Dividend4)));
     }

     /**
      * Cash that covers the worst loss of the spread at expiration, premiums included; infinite
      * when more calls are sold than bought.
      */
     public static double cashRequired(String Symbol1, String Action1, String Type1, double Strike1, double Premium1, int Contracts1, double Expiration1, double Volatility1, double Dividend1,
                                       String Symbol2, String Action2, String Type2, double Strike2, double Premium2, int Contracts2, double Expiration2, double Volatility2, double Dividend2,
                                       String Symbol3, String Action3, String Type3, double Strike3, double Premium3, int Contracts3, double Expiration3, double Volatility3, double Dividend3,
                                       String Symbol4, String Action4, String Type4, double Strike4, double Premium4, int Contracts4, double Expiration4, double Volatility4, double Dividend4)
     {
          return maxLoss(legs(Symbol1, Action1, Type1, Strike1, Premium1, Contracts1, Expiration1, Volatility1, Dividend1,
                              Symbol2, Action2, Type2, Strike2, Premium2, Contracts2, Expiration2, Volatility2, Dividend2,
                              Symbol3, Action3, Type3, Strike3, Premium3, Contracts3, Expiration3, Volatility3, Dividend3,
                              Symbol4, Action4, Type4, Strike4, Premium4, Contracts4, Expiration4, Volatility4, Dividend4));
     }

     /**
      * The underlying price at expiration where the spread, premiums included, neither gains nor
      * loses, taking the one nearest Price when there are several; NaN when there is none.
      */
     public static double breakeven(double Price,
                                    String Symbol1, String Action1, String Type1, double Strike1, double Premium1, int Contracts1, double Expiration1, double Volatility1, double Dividend1,
                                    String Symbol2, String Action2, String Type2, double Strike2, double Premium2, int Contracts2, double Expiration2, double Volatility2, double Dividend2,
                                    String Symbol3, String Action3, String Type3, double Strike3, double Premium3, int Contracts3, double Expiration3, double Volatility3, double Dividend3,
                                    String Symbol4, String Action4, String Type4, double Strike4, double Premium4, int Contracts4, double Expiration4, double Volatility4, double Dividend4)
     {
          ArrayList Legs = legs(Symbol1, Action1, Type1, Strike1, Premium1, Contracts1, Expiration1, Volatility1, Dividend1,
                                Symbol2, Action2, Type2, Strike2, Premium2, Contracts2, Expiration2, Volatility2, Dividend2,
                                Symbol3, Action3, Type3, Strike3, Premium3, Contracts3, Expiration3, Volatility3, Dividend3,
                                Symbol4, Action4, Type4, Strike4, Premium4, Contracts4, Expiration4, Volatility4, Dividend4);
          double Best = Double.NaN;
          double[] k = kinks(Legs);
          for (int i = 0; i < k.length; i++)
          {
               double v0 = payoff(Legs, k[i]);
               double Root = Double.NaN;
               if (i + 1 < k.length)
               {
                    double v1 = payoff(Legs, k[i + 1]);
                    if (v0 == 0)
                         Root = k[i];
                    else if (v0 * v1 < 0)
                         Root = k[i] + (k[i + 1] - k[i]) * v0 / (v0 - v1);
               }
               else if (v0 == 0)
                    Root = k[i];
               else if (slopeAbove(Legs) != 0 && -v0 / slopeAbove(Legs) > 0)
                    Root = k[i] - v0 / slopeAbove(Legs);
               if (!Double.isNaN(Root) && (Double.isNaN(Best) || Math.abs(Root - Price) < Math.abs(Best - Price)))
                    Best = Root;
          }
          return Best;
     }
}
