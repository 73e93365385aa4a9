package com.ab.kestrelcompanion;

public class Convert
{
	/**
	 * Rounds half up to the given number of decimals, e.g. roundDouble(1.23456, 2) gives 123.456,
	 * then 123, then 1.23. Math.round sends ties toward positive infinity (-2.5 becomes -2) and
	 * clamps to the long range when v * 10^digits is very large.
	 */
	public static final double roundDouble( double v, int digits )
	{
		return( Math.round( v * Math.pow( 10, digits) ) / Math.pow( 10, digits) );
	}
	
	public static final double meters2feet( double meters )
	{
		// 10 m gives 32.808399 ft, returned as 32.81.
		return( roundDouble( meters * 3.2808399, 2 ) );
	}
	
	public static final double feet2meters( double feet )	
	{
		return( roundDouble( feet * .3048, 2 ) );
	}

	public static final double cm2in( double cm )
	{
		// Kept to 3 decimals, unlike the other length conversions: 1 cm gives 0.394 in.
		return( roundDouble( cm * .393700787, 3 ) );
	}
	
	public static final double in2cm( double in )	
	{
		return( roundDouble( in * 2.54, 2 ) );
	}
	
	/**
	 * Returns whole yards only: 100 m gives 109.36, returned as 109.
	 */
	public static final int meters2yards( double meters )	
	{
		return((int)Math.round( meters * 1.0936133 ) );
	}
	
	/**
	 * Returns whole metres only: 100 yd gives 91.44, returned as 91.
	 */
	public static final int yards2meters( double yards )	
	{
		return((int)Math.round( yards * .9144 ) );
	}
	
	/**
	 * Given the temperature in Celsius, this method returns the corresponding Fahrenheit value
	 */
	public static final double celsius2fahr( double celsius )
	{
		// Not rounded, so 37.5 C gives 99.5 F exactly as computed.
		return( ( celsius * 1.8 ) + 32 );
	}
	
	/**
	 * Given the temperature in Fahrenheit, this method returns the corresponding Celsius value
	 */
	public static final double fahr2celsius( double fahr )
	{
		// 212 F gives 100.0 C, and 98.6 F gives 37.0 C after rounding.
		return( roundDouble(( ( fahr - 32 ) * 5 ) / 9, 2) );
	}
	
	/**
	 * Given the pressure in Hecto pascals, this method returns the corresponding Inches of mercury value
	 */
	public static final double hpa2inhg( double hpa )	
	{
		return( roundDouble( hpa * 0.0295333727, 3 ) );
	}

	/**
	 * Given the pressure in Inches of mercury, this method returns the corresponding Hecto pascals value
	 */
	public static final double inhg2hpa( double inhg )	
	{
		return( roundDouble( inhg * 33.86, 2 ) );
	}

	public static final double psi2inhg( double p )	
	{
		return( roundDouble( p * 2.03625437, 2 ) );
	}
	
	/**
	 * Given the speed in feet per minute, this method returns the corresponding miles per hour value
	 */
	public static final double ftm2mph( double speed )	
	{
		return( roundDouble( 0.0113636364 * speed, 2 ) );
	}

	
	public static final double kmh2mph( double kmh )	
	{
		return( roundDouble( kmh * 0.621371192, 2 ) );
	}
	
	public static final double knots2mph( double knots )	
	{
		return ( roundDouble( 1.15077945 * knots, 2 ) );
	}
	
	/**
	 * Given the beaufort scale number (1 to 12), method returns 
	 * approximate corresponding mph value
	 */
	public static final double beaufort2mph( int force )
	{
		// Any force outside 1 to 12, including 0 and negative values, returns 0 mph.
		double mph = 0;
		
		switch( force )
		{
			case 1:
				mph = 2;
				break;
			case 2:
				mph = 5;
				break;
			case 3:
				mph = 10;
				break;
			case 4:
				mph = 15.5;
				break;
			case 5:
				mph = 21.5;
				break;
			case 6:
				mph = 28;
				break;
			case 7:
				mph = 35;
				break;
			case 8:
				mph = 42.5;
				break;
			case 9:
				mph = 50.5;
				break;
			case 10:
				mph = 59;
				break;	
			case 11:
				mph = 68;
				break;	
			case 12:
				mph = 73;
				break;					
		}
		
		return(mph);
	}
	
	public static final double mps2mph( double mps )	
	{
		return ( roundDouble( 2.23693629 * mps, 2 ) );
	}
	
	public static final double mph2mps( double mph )	
	{
		return ( roundDouble( .44704 * mph, 2 ) );
	}
	
	public static final double ftlbs2joules( double ftlbs )
	{
		return ( roundDouble( 1.35581795 * ftlbs, 2 ) );
	}
	
	public static final double rad2deg( double rad )
	{
		// Not rounded: Math.PI / 2 gives 90.0.
		return( ( 180 * rad ) / Math.PI );
	}
	
	public static final double toDouble( String val  )
	{
		String dblStr = onlyNumbers( val, true );
		
		// Empty input, a lone "-" and null input all give 0. Kept characters that do not form one
		// number, such as "1.2.3" or "5-10", make parseDouble throw NumberFormatException.
		return( dblStr != null && !dblStr.equals("") && !dblStr.equals( "-" ) ? Double.parseDouble( dblStr ) : 0 );
	}

	public static final float toFloat( String val  )
	{
		String fltStr = onlyNumbers( val, true );
		
		return( fltStr != null && !fltStr.equals("") && !fltStr.equals( "-" ) ? Float.parseFloat( fltStr ) : 0 );
	}

	public static final int toInt( String val  )
	{
		String intStr = onlyNumbers( val, true );
		
		// The cast truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3.
		return( intStr != null && !intStr.equals("") && !intStr.equals("-") ? (int) Double.parseDouble( intStr ) : 0 );
	}	
	
	/**
	 * Returns string containing only numbers, minus signs and decimal point (if decimalAllowed is true) 
	 * 
	 */
	private static String onlyNumbers( String input, boolean decimalAllowed )
	{
		// Stays null only when input is null. Other characters are dropped, so "12.5 mph" becomes
		// "12.5" and "5-10" keeps its minus sign.
		String result = null;
		
		if ( input != null )
		{
			StringBuffer newString = new StringBuffer();
			
			for ( int i = 0; i < input.length(); i++ ) 
			{
			    char ch = input.charAt(i);
			    
			    if ( Character.isDigit( ch ) || ch == '-' || ( decimalAllowed && ch == '.' ) ) 
			    {
			    	newString.append(ch);
			    }
			}
			
			if ( !newString.equals( "-" ) )
				result = newString.toString();
		}
		
		return( result );
	}
}
