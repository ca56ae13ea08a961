package com.ellefen.util;

// ***************************************************************************
/**
 * CLASS
 *   UtilDateAndTimeFunctions
 * DESCRIPTION
 *   Date JulianDays and leap year functions
 * ***************************************************************************
 */
public class UtilDateAndTimeFunctions
{
    private static String footprint = "$Revision$";

    /**
      * Number of days in a non-leap year before each month (1 thru 12); index 0 is unused.
      */
    public static short JulianDays[] = { -1, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    /**
      * Returns the number of leap years since the beginning time until the
      * specified year.
      *
      * @param  year	the year to be converted.
      * @return		the number of leap years.
      */
    public static int leapCount (int year)
    {
        long c;

        // Negative years count as having no leap years. For example, year 2000 gives 500 - 20 + 5
        // = 485.
        if (year < 0)
            return 0;

        c = (year + 52) / 100;
        return (int)((year >> 2) - c + ((c + 1) >> 2)) ;
    }


    /** Checks whether a year is a Gregorian leap year. */
    public static boolean isLeapYear (int year)
    {

        // For example, 2000 and 2004 are leap years, but 1900 is not.
        if ( ( year % 400 ) == 0 )
        {
            // leap year
            return true;
        }

        if (  ( ( year % 4 ) == 0 )  &&!( ( year % 100 ) == 0 )  )
        {
            // leap year
            return true;
        }
        return false;

    }
    

   public static int JULIANBIAS = 1721425;
   /**
    * Added to 30 * (zero-based month) to give the days before that month when February has 29
    * days. For March this is 0 + 60.
    */
   private static int [] ELLEFEN_MONLEN =  {0, 1, 0, 1, 1, 2, 2, 3,
    						  4, 4, 5, 5, 6};


   /*
    * This method requires that the value of month be normalized.
    *
    * @param	iYr		Year
    * @param	iMon		Normalized month of year ( 1 thru 12 )
    * @param	iDay		Day of month
    * @return	the Julian day number
    *
    */
   public static int toJulianDays
   (
     int iYr, // Year
     int iMon,    // Normalized month of year ( 1 thru 12 )
     int iDay // Day of month
   )
   {
      int julianDays = JULIANBIAS;
      int priorYear;
      int yearStartDays;
      
      // Makes the month zero-based. From March on, a day is taken off in non-leap years, because
      // the table counts 29 days for February.
      if (--iMon > 1 &&
         ((iYr & 3) != 0 || iYr % 100 == 0 && iYr % 400 != 0))
         julianDays--;
    /*calculate the julian days of the start of the current year
    ** need one fewer leap year than the total since this year's
    ** day has just yet to start
    */
      priorYear = --iYr;

      julianDays += yearStartDays = iYr * 365 + (((priorYear) / 4) - ((priorYear) / 100) +  ((priorYear) / 400)) ;

   /*calculate julain days portion of the current year based on month and day
   */
      julianDays += (UtilDateAndTimeFunctions.ELLEFEN_MONLEN[iMon] + 30 * (iMon) + (iDay));

      return julianDays;
   }

}
