package utility;

//----------------------------------------------------------------------------
// Time value of money. Rates are fractions per term (0.05 is 5%), and terms
// may be fractional.
//----------------------------------------------------------------------------
public class financial
{
    // what an amount due after the given terms is worth now
    public static double pv(double rate, double amount, double terms)
    {
        return amount / Math.pow(1 + rate, terms);
    }

    // what an amount invested now is worth after the given terms
    public static double fv(double rate, double amount, double terms)
    {
        return amount * Math.pow(1 + rate, terms);
    }

    // a value grown at a yearly rate over the years, compounded perYear times a year
    public static double compound(double value, double rate, double years, int perYear)
    {
        return value * Math.pow(1 + rate / perYear, perYear * years);
    }
}
