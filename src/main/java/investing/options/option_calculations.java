/*
 * Option pricing and option trade calculations for the formula evaluator.
 * Conventions shared by every method:
 * - rates, volatilities, dividend yields, slippage and standard deviations are percents
 *   (31.5 means 31.5%); days are calendar days, with 365 to the year;
 * - a type beginning with "P" is a put, any other a call; a style beginning with "A" is American,
 *   any other European;
 * - an option symbol is its type letter followed by its strike, e.g. "C105" or "P97.5";
 * - a position or action beginning with "S" (short, sell) is short, any other long;
 * - one contract is 100 shares.
 * European options are priced by Black-Scholes with a continuous dividend yield, American ones by
 * a Cox-Ross-Rubinstein binomial tree.
 */
package investing.options;

import drivers.aspect.TAspectDriver;

import java.util.Date;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

import utility.charutil;
import utility.dateutil;
import utility.objectutil;

public class option_calculations
{
     private static final NormalDistribution Normal = new NormalDistribution();
     private static final Random RandomGenerator = new Random();

     static boolean isPut(String Type) { return Type.trim().toUpperCase().startsWith("P"); }
     static boolean isAmerican(String Style) { return Style.trim().toUpperCase().startsWith("A"); }
     static boolean isShort(String Position) { return Position.trim().toUpperCase().startsWith("S"); }
     static double strikeOf(String Symbol) { return Symbol.trim().length() > 1 ? charutil.dval(Symbol.trim().substring(1)) : 0; }

     /**
      * Black-Scholes price; at or past expiration, or without volatility, the intrinsic value.
      */
     static double blackScholes(boolean Put, double Spot, double Strike, double Years, double Rate, double Vol, double Yield)
     {
          if (Years <= 0 || Vol <= 0)
               return Math.max(0, Put ? Strike - Spot : Spot - Strike);
          double sd = Vol * Math.sqrt(Years);
          double d1 = (Math.log(Spot / Strike) + (Rate - Yield + Vol * Vol / 2) * Years) / sd;
          double d2 = d1 - sd;
          double s = Spot * Math.exp(-Yield * Years);
          double k = Strike * Math.exp(-Rate * Years);
          if (Put)
               return k * Normal.cumulativeProbability(-d2) - s * Normal.cumulativeProbability(-d1);
          return s * Normal.cumulativeProbability(d1) - k * Normal.cumulativeProbability(d2);
     }

     /**
      * American price from a binomial tree of Steps steps, exercising early wherever that pays more.
      */
     static double binomial(boolean Put, double Spot, double Strike, double Years, double Rate, double Vol, double Yield, int Steps)
     {
          if (Years <= 0 || Vol <= 0 || Steps < 1)
               return Math.max(0, Put ? Strike - Spot : Spot - Strike);
          double dt = Years / Steps;
          double u = Math.exp(Vol * Math.sqrt(dt));
          double d = 1 / u;
          double p = (Math.exp((Rate - Yield) * dt) - d) / (u - d);
          double disc = Math.exp(-Rate * dt);
          double[] v = new double[Steps + 1];
          for (int i = 0; i <= Steps; i++)
          {
               double s = Spot * Math.pow(u, Steps - 2 * i);
               v[i] = Math.max(0, Put ? Strike - s : s - Strike);
          }
          for (int n = Steps - 1; n >= 0; n--)
               for (int i = 0; i <= n; i++)
               {
                    double s = Spot * Math.pow(u, n - 2 * i);
                    v[i] = Math.max(disc * (p * v[i] + (1 - p) * v[i + 1]), Put ? Strike - s : s - Strike);
               }
          return v[0];
     }

     /**
      * Price of an option with Days to expiration; the percents are converted here. An American
      * option uses a tree of Steps steps, one a day when Steps is below 1.
      */
     static double price(boolean Put, boolean American, double Spot, double Strike, double Days, double RatePct, double VolPct, double YieldPct, int Steps)
     {
          double Years = Days / 365.0;
          if (American)
               return binomial(Put, Spot, Strike, Years, RatePct / 100, VolPct / 100, YieldPct / 100, Steps >= 1 ? Steps : Math.max(1, (int) Math.ceil(Days)));
          return blackScholes(Put, Spot, Strike, Years, RatePct / 100, VolPct / 100, YieldPct / 100);
     }

     /**
      * Price of one option: Expiration is the days to expiration and a nonzero AmericanVal prices
      * it as American.
      */
     public static double calculateOptionPrice1(double Spot, String Type, int Expiration, double Rate, double Vol, double Strike, double AmericanVal)
     {
          return price(isPut(Type), AmericanVal != 0, Spot, Strike, Expiration, Rate, Vol, 0, 0);
     }

     /**
      * Probability that a random walk starting at Current reaches Recovery within the days left of
      * Days once CurrentDate days have passed. The walk moves one unit a day, up with the
      * probability Probability (0 to 1); the estimate is the share of Iterations simulated walks
      * that reach it.
      */
     public static double ProbabilityOfOccurrence(double Days, double Recovery, double Probability, int Iterations, double Current, double CurrentDate)
     {
          int DaysLeft = (int) (Days - CurrentDate);
          if (Iterations < 1)
               return 0;
          int Hits = 0;
          for (int n = 0; n < Iterations; n++)
          {
               double Level = Current;
               boolean Hit = Recovery >= Current ? Level >= Recovery : Level <= Recovery;
               for (int d = 0; d < DaysLeft && !Hit; d++)
               {
                    Level += RandomGenerator.nextDouble() < Probability ? 1 : -1;
                    Hit = Recovery >= Current ? Level >= Recovery : Level <= Recovery;
               }
               if (Hit)
                    Hits++;
          }
          return (double) Hits / Iterations;
     }

     /**
      * Net premium of up to four legs, each an action, strike, premium per share and contracts:
      * sold premiums count positive (a credit), bought ones negative.
      */
     public static double calculateNetPremium(String Action1, double Strike1, double Premium1, int Contracts1,
                                              String Action2, double Strike2, double Premium2, int Contracts2,
                                              String Action3, double Strike3, double Premium3, int Contracts3,
                                              String Action4, double Strike4, double Premium4, int Contracts4)
     {
          String[] Action = { Action1, Action2, Action3, Action4 };
          double[] Premium = { Premium1, Premium2, Premium3, Premium4 };
          int[] Contracts = { Contracts1, Contracts2, Contracts3, Contracts4 };
          double Net = 0;
          for (int i = 0; i < 4; i++)
               if (Action[i].trim().length() > 0)
                    Net += (isShort(Action[i]) ? 1 : -1) * Premium[i] * Contracts[i] * 100;
          return Net;
     }

     /**
      * Cost of protecting Shares shares with the put in record RecordNumber of the driver, which
      * holds the put's premium per share in the field Premium: whole contracts covering the shares.
      */
     public static Object getProtectivePut(TAspectDriver Driver, int RecordNumber, double Shares)
     {
          double Premium = objectutil.convertToNumber(Driver.getField("Premium", RecordNumber));
          return new Double(Math.ceil(Shares / 100) * 100 * Premium);
     }

     /**
      * Gain of holding an option for DaysOfGain days while the underlying moves from the strike
      * (bought at the money) to FutureMarketPrice, in three volatility scenarios. Each scenario
      * runs from its start date to its stop date (the option's life), prices the purchase with
      * its start volatility and the sale with the mean of its two stop volatilities, and is
      * weighted by its weight. Dividend yields apply at purchase and at sale. Returns the
      * weighted mean gain followed by the gain of each scenario, for Contracts contracts, with the
      * sign reversed when Short; Log, when given, receives a line per scenario.
      */
     public static double[] calculateTradeGain(int DaysOfGain, double FutureMarketPrice, double Strike, String Type, String Style,
                                               double Rate, double DividendStart, double DividendStop, int Contracts,
                                               String Start1, String Stop1, double StartVol1, double StopVol1, double StopVol1b, int Weight1,
                                               String Start2, String Stop2, double StartVol2, double StopVol2, double StopVol2b, int Weight2,
                                               String Start3, String Stop3, double StartVol3, double StopVol3, double StopVol3b, int Weight3,
                                               boolean Short, StringBuilder Log)
     {
          String[] Start = { Start1, Start2, Start3 };
          String[] Stop = { Stop1, Stop2, Stop3 };
          double[] StartVol = { StartVol1, StartVol2, StartVol3 };
          double[] StopVol = { (StopVol1 + StopVol1b) / 2, (StopVol2 + StopVol2b) / 2, (StopVol3 + StopVol3b) / 2 };
          int[] Weight = { Weight1, Weight2, Weight3 };
          boolean Put = isPut(Type), American = isAmerican(Style);
          double[] Result = new double[4];
          double WeightTotal = 0;
          for (int i = 0; i < 3; i++)
          {
               Date dtStart = dateutil.parseDate(Start[i]);
               Date dtStop = dateutil.parseDate(Stop[i]);
               if (dtStart == null || dtStop == null || Weight[i] == 0)
                    continue;
               double Life = Math.round((dtStop.getTime() - dtStart.getTime()) / 86400000.0);
               double Buy = price(Put, American, Strike, Strike, Life, Rate, StartVol[i], DividendStart, 0);
               double Sell = price(Put, American, FutureMarketPrice, Strike, Life - DaysOfGain, Rate, StopVol[i], DividendStop, 0);
               Result[i + 1] = (Short ? -1 : 1) * (Sell - Buy) * Contracts * 100;
               Result[0] += Result[i + 1] * Weight[i];
               WeightTotal += Weight[i];
               if (Log != null)
                    Log.append("Scenario " + (i + 1) + ": buy " + Buy + " sell " + Sell + " gain " + Result[i + 1] + "\n");
          }
          if (WeightTotal != 0)
               Result[0] = Result[0] / WeightTotal;
          return Result;
     }

     /**
      * For up to four options on the same spot, strike, expiration and rate, each with its own
      * type, style, volatility, dividend yield, slippage and tree steps (IterationCount): the
      * cost to buy (price plus slippage), the gain when after GainDays the underlying has moved
      * one standard deviation in the option's favour, and the gain when after LossDays it has
      * moved one standard deviation against it, both sold at the price less slippage.
      * Returns cost,gain,loss for each leg with a type, comma separated.
      */
     public static String calculateTradeStats(double Spot, double Strike, int GainDays, int LossDays, int DaysToExp, double Rate,
                                              String Type1, String Style1, double Vol1, double Dividend1, double Slippage1, int Steps1,
                                              String Type2, String Style2, double Vol2, double Dividend2, double Slippage2, int Steps2,
                                              String Type3, String Style3, double Vol3, double Dividend3, double Slippage3, int Steps3,
                                              String Type4, String Style4, double Vol4, double Dividend4, double Slippage4, int Steps4)
     {
          String[] Type = { Type1, Type2, Type3, Type4 };
          String[] Style = { Style1, Style2, Style3, Style4 };
          double[] Vol = { Vol1, Vol2, Vol3, Vol4 };
          double[] Dividend = { Dividend1, Dividend2, Dividend3, Dividend4 };
          double[] Slippage = { Slippage1, Slippage2, Slippage3, Slippage4 };
          int[] Steps = { Steps1, Steps2, Steps3, Steps4 };
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < 4; i++)
          {
               if (Type[i].trim().length() == 0)
                    continue;
               boolean Put = isPut(Type[i]), American = isAmerican(Style[i]);
               double Cost = price(Put, American, Spot, Strike, DaysToExp, Rate, Vol[i], Dividend[i], Steps[i]) * (1 + Slippage[i] / 100);
               double Up = Math.exp(Vol[i] / 100 * Math.sqrt(GainDays / 365.0));
               double Down = Math.exp(Vol[i] / 100 * Math.sqrt(LossDays / 365.0));
               double Gain = price(Put, American, Put ? Spot / Up : Spot * Up, Strike, DaysToExp - GainDays, Rate, Vol[i], Dividend[i], Steps[i]) * (1 - Slippage[i] / 100) - Cost;
               double Loss = price(Put, American, Put ? Spot * Down : Spot / Down, Strike, DaysToExp - LossDays, Rate, Vol[i], Dividend[i], Steps[i]) * (1 - Slippage[i] / 100) - Cost;
               if (sb.length() > 0)
                    sb.append(",");
               sb.append(charutil.formatNumber(Cost, "0.0000") + "," + charutil.formatNumber(Gain, "0.0000") + "," + charutil.formatNumber(Loss, "0.0000"));
          }
          return sb.toString();
     }

     /**
      * Monte Carlo statistics of a trade in UnderlyingShares shares at UnderlyingStartPrice and up
      * to three option legs (symbol, position, volatility, premium per share, fees per contract,
      * days to expiration) of Contracts contracts each; OptionSymbol4 has no position and is not
      * traded. NumberOfSteps trials each follow the underlying for NumberOfInvestmentDays days with
      * the daily standard deviation Stdev, ending early once the gain reaches ProfitLimit or the
      * loss LossLimit (either ignored when 0). LossAllocationLimit, when above 0, caps the loss at
      * that percent of Capital; ContractsAllocation, when above 0, sets Contracts to that percent
      * of Capital over the capital one contract of each leg needs, and CashRequired limits the
      * contracts to those whose cash requirement Capital covers. StartDate and EndDate label the
      * trade. Returns mean gain, standard deviation of the gain, share of trials with a gain, best
      * gain, worst gain and mean gain in percent of Capital.
      */
     public static double[] calculateTradeStats3(double Capital, double Stdev, int NumberOfInvestmentDays, int NumberOfSteps,
                                                 int UnderlyingShares, double UnderlyingStartPrice, String OptionSymbol, String Positions,
                                                 double Volatility, double Premium, double OptionFees, int Contracts, String StartDate, String EndDate,
                                                 double ProfitLimit, double LossLimit, double LossAllocationLimit, int ExpirationDate,
                                                 String OptionSymbol2, String Positions2, double Volatility2, double Premium2, double OptionFees2, int ExpirationDate2,
                                                 String OptionSymbol3, String Positions3, double Volatility3, double Premium3, double OptionFees3, int ExpirationDate3,
                                                 String OptionSymbol4, boolean CashRequired, double ContractsAllocation)
     {
          String[] Symbol = { OptionSymbol, OptionSymbol2, OptionSymbol3 };
          String[] Position = { Positions, Positions2, Positions3 };
          double[] Vol = { Volatility, Volatility2, Volatility3 };
          double[] Prem = { Premium, Premium2, Premium3 };
          double[] Fees = { OptionFees, OptionFees2, OptionFees3 };
          int[] Expiration = { ExpirationDate, ExpirationDate2, ExpirationDate3 };
          double PerContract = capitalPerContract(Symbol, Position, Prem, CashRequired);
          if (ContractsAllocation > 0 && PerContract > 0)
               Contracts = Math.max(1, (int) (Capital * ContractsAllocation / 100 / PerContract));
          if (CashRequired && PerContract > 0)
               Contracts = Math.min(Contracts, (int) (Capital / PerContract));
          if (LossAllocationLimit > 0)
               LossLimit = LossLimit > 0 ? Math.min(LossLimit, Capital * LossAllocationLimit / 100) : Capital * LossAllocationLimit / 100;
          return simulate(Capital, Stdev, NumberOfInvestmentDays, NumberOfSteps, UnderlyingShares, UnderlyingStartPrice,
                          Symbol, Position, Vol, Prem, Fees, Expiration, Contracts, ProfitLimit, LossLimit, 0, 0, 0, false);
     }

     /**
      * The trade simulation of calculateTradeStats3 without fees and allocation limits, with
      * dividends: DivPerYear payments a year of DividendAmt, in dollars per share when DivDiscrete
      * is "Absolute" and DividendAmtisPercentage is false, else in percent of the price. The
      * underlying drops by each payment and the shares collect it. With ATMIV the options are
      * valued during the trade at their volatility raised by ATMIV_INCREASE points.
      */
     public static double[] simulateTrade(double Capital, double Stdev, int NumberOfInvestmentDays, int NumberOfSteps,
                                          int UnderlyingShares, double UnderlyingStartPrice, String OptionSymbol, String Positions,
                                          double Volatility, double Premium, int Contracts, String StartDate, String EndDate,
                                          double ProfitLimit, double LossLimit, int ExpirationDate,
                                          String OptionSymbol2, String Positions2, double Volatility2, double Premium2, int ExpirationDate2,
                                          String OptionSymbol3, String Positions3, double Volatility3, double Premium3, int ExpirationDate3,
                                          String OptionSymbol4, boolean ATMIV, double ATMIV_INCREASE, String DivDiscrete,
                                          double DividendAmt, int DivPerYear, boolean DividendAmtisPercentage)
     {
          return simulate(Capital, Stdev, NumberOfInvestmentDays, NumberOfSteps, UnderlyingShares, UnderlyingStartPrice,
                          new String[] { OptionSymbol, OptionSymbol2, OptionSymbol3 }, new String[] { Positions, Positions2, Positions3 },
                          new double[] { Volatility, Volatility2, Volatility3 }, new double[] { Premium, Premium2, Premium3 }, new double[3],
                          new int[] { ExpirationDate, ExpirationDate2, ExpirationDate3 }, Contracts, ProfitLimit, LossLimit,
                          ATMIV ? ATMIV_INCREASE : 0, DividendAmt, DivPerYear, DividendAmtisPercentage || !DivDiscrete.trim().equalsIgnoreCase("Absolute"));
     }

     /**
      * Capital one contract of each leg needs: the cash its worst loss at expiration requires when
      * CashRequired, else the net premium paid or received.
      */
     private static double capitalPerContract(String[] Symbol, String[] Position, double[] Premium, boolean CashRequired)
     {
          String[] Action = new String[4], Type = new String[4];
          double[] Strike = new double[4], Prem = new double[4];
          int[] Count = new int[4];
          for (int i = 0; i < 4; i++)
          {
               boolean Traded = i < Symbol.length && Symbol[i].trim().length() > 1;
               Action[i] = Traded ? (isShort(Position[i]) ? "Sell" : "Buy") : "";
               Type[i] = Traded ? Symbol[i].trim().substring(0, 1) : "";
               Strike[i] = Traded ? strikeOf(Symbol[i]) : 0;
               Prem[i] = Traded ? Premium[i] : 0;
               Count[i] = Traded ? 1 : 0;
          }
          if (CashRequired)
               return option_spread.maxLoss(Action, Type, Strike, Prem, Count);
          return Math.abs(calculateNetPremium(Action[0], 0, Prem[0], Count[0], Action[1], 0, Prem[1], Count[1], Action[2], 0, Prem[2], Count[2], "", 0, 0, 0));
     }

     private static double[] simulate(double Capital, double Stdev, int Days, int Trials, int Shares, double StartPrice,
                                      String[] Symbol, String[] Position, double[] Vol, double[] Premium, double[] Fees, int[] Expiration,
                                      int Contracts, double ProfitLimit, double LossLimit, double VolIncrease,
                                      double DividendAmt, int DivPerYear, boolean DividendIsPercent)
     {
          int Legs = Symbol.length;
          double Cost = Shares * StartPrice;
          for (int i = 0; i < Legs; i++)
               if (Symbol[i].trim().length() > 1)
                    Cost += ((isShort(Position[i]) ? -1 : 1) * Premium[i] * 100 + Fees[i]) * Contracts;
          Trials = Math.max(1, Trials);
          double DailySd = Stdev / 100;
          int DividendDays = DivPerYear > 0 ? Math.max(1, Math.round(365f / DivPerYear)) : 0;
          double[] Gains = new double[Trials];
          for (int n = 0; n < Trials; n++)
          {
               double Spot = StartPrice, Dividends = 0, Gain = 0;
               double[] Settled = new double[Legs];
               for (int t = 1; t <= Math.max(1, Days); t++)
               {
                    Spot *= Math.exp(DailySd * RandomGenerator.nextGaussian() - DailySd * DailySd / 2);
                    if (DividendDays > 0 && t % DividendDays == 0)
                    {
                         double Dividend = DividendIsPercent ? Spot * DividendAmt / 100 : DividendAmt;
                         Spot -= Dividend;
                         Dividends += Shares * Dividend;
                    }
                    double Value = Shares * Spot + Dividends;
                    for (int i = 0; i < Legs; i++)
                    {
                         if (Symbol[i].trim().length() <= 1)
                              continue;
                         boolean Put = isPut(Symbol[i].trim());
                         double Strike = strikeOf(Symbol[i]);
                         // an expired option keeps the value it settled at
                         if (t <= Expiration[i] || t == 1)
                              Settled[i] = price(Put, false, Spot, Strike, Expiration[i] - t, 0, Vol[i] + VolIncrease, 0, 0);
                         Value += (isShort(Position[i]) ? -1 : 1) * Settled[i] * 100 * Contracts;
                    }
                    Gain = Value - Cost;
                    if ((ProfitLimit > 0 && Gain >= ProfitLimit) || (LossLimit > 0 && Gain <= -LossLimit))
                         break;
               }
               Gains[n] = Gain;
          }
          double Sum = 0, SumSq = 0, Best = Gains[0], Worst = Gains[0];
          int Winners = 0;
          for (int n = 0; n < Trials; n++)
          {
               Sum += Gains[n];
               SumSq += Gains[n] * Gains[n];
               Best = Math.max(Best, Gains[n]);
               Worst = Math.min(Worst, Gains[n]);
               if (Gains[n] > 0)
                    Winners++;
          }
          double Mean = Sum / Trials;
          return new double[] { Mean, Math.sqrt(Math.max(0, SumSq / Trials - Mean * Mean)), (double) Winners / Trials, Best, Worst,
                                Capital != 0 ? Mean / Capital * 100 : 0 };
     }
}
