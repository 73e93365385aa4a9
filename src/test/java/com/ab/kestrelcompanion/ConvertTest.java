/*
 * Checks Convert's conversions and parsing against fixed examples, mostly with a zero delta, so
 * each method's rounding is part of what is tested.
 */
package com.ab.kestrelcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConvertTest
{
	@Test
	public void lengthsRoundAsDocumented()
	{
		assertEquals( 32.81, Convert.meters2feet( 10 ), 0 );
		assertEquals( 3.05, Convert.feet2meters( 10 ), 0 );
		assertEquals( 0.394, Convert.cm2in( 1 ), 0 );
		assertEquals( 25.4, Convert.in2cm( 10 ), 0 );
		// With no delta these expect whole numbers: 100 m is 109.36 yd and 100 yd is 91.44 m,
		// giving 109 and 91.
		assertEquals( 109, Convert.meters2yards( 100 ) );
		assertEquals( 91, Convert.yards2meters( 100 ) );
		// -2.5 at zero places gives -2, so a half rounds toward positive infinity, not away from
		// zero.
		assertEquals( -2, Convert.roundDouble( -2.5, 0 ), 0 );
	}

	@Test
	public void temperaturesPressuresSpeedsAndAngles()
	{
		// Only this case allows a small floating-point error.
		assertEquals( 99.5, Convert.celsius2fahr( 37.5 ), 1e-9 );
		assertEquals( 37.0, Convert.fahr2celsius( 98.6 ), 0 );
		assertEquals( 29.925, Convert.hpa2inhg( 1013.25 ), 0 );
		assertEquals( 1013.09, Convert.inhg2hpa( 29.92 ), 0 );
		assertEquals( 20.36, Convert.psi2inhg( 10 ), 0 );
		assertEquals( 1.14, Convert.ftm2mph( 100 ), 0 );
		assertEquals( 62.14, Convert.kmh2mph( 100 ), 0 );
		assertEquals( 11.51, Convert.knots2mph( 10 ), 0 );
		assertEquals( 22.37, Convert.mps2mph( 10 ), 0 );
		assertEquals( 4.47, Convert.mph2mps( 10 ), 0 );
		assertEquals( 13.56, Convert.ftlbs2joules( 10 ), 0 );
		assertEquals( 90.0, Convert.rad2deg( Math.PI / 2 ), 0 );
		assertEquals( 73, Convert.beaufort2mph( 12 ), 0 );
		assertEquals( 0, Convert.beaufort2mph( 0 ), 0 );
	}

	@Test
	public void parsingKeepsOnlyNumbers()
	{
		assertEquals( 12.5, Convert.toDouble( "12.5 mph" ), 0 );
		// "-" and null both give 0, "-3.9" becomes -3 by cutting toward zero, and "5-10" keeps its
		// minus and fails to parse.
		assertEquals( 0, Convert.toDouble( "-" ), 0 );
		assertEquals( 0, Convert.toDouble( null ), 0 );
		assertEquals( 2.5f, Convert.toFloat( "2.5 in" ), 0 );
		assertEquals( -3, Convert.toInt( "-3.9" ) );
		assertThrows( NumberFormatException.class, () -> Convert.toDouble( "5-10" ) );
	}
}
