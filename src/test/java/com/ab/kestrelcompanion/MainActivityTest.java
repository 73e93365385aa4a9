/*
 * Tests MainActivity through Phone with Bluetooth on: the launch screen, the request to turn
 * Bluetooth on, the settings and their effect, the range controls and the command they leave in
 * Global.rngStr, and how lines passed to parseReceivedMessage show in each unit choice. Several
 * tests write preferences or Global fields directly to set a starting point.
 */
package com.ab.kestrelcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.ab.kestrelcompanion.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	private Phone phone = new Phone();
	private MainActivity main;

	@Before
	public void launch() throws Exception
	{
		phone.launch( true );
		main = phone.main.get();
	}

	private String text( int id )
	{
		return ( (TextView) main.findViewById( id ) ).getText().toString();
	}

	private int image( View view )
	{
		return shadowOf( view.getBackground() ).getCreatedFromResId();
	}

	@Test
	public void launchShowsTheDisconnectedState()
	{
		assertEquals( "---.-- -", text( R.id.textView3 ) );
		assertEquals( "----", text( R.id.textViewWD ) );
		assertEquals( "TEMP: ----\nPRES: ----\nHUM:  ----\nLAT:  ----", text( R.id.TextView07 ) );
		assertEquals( "500", text( R.id.editText1 ) );
		assertEquals( "Range (m)", text( R.id.TextView05 ) );
		assertEquals( R.mipmap.ic_kestrel_disconnected, shadowOf( MainActivity.idKestrelIcon.getDrawable() ).getCreatedFromResId() );
		assertEquals( R.mipmap.p0, image( MainActivity.llClock ) );
		// The elevation text gets a typeface set by the app.
		assertNotEquals( Typeface.DEFAULT, MainActivity.idElevationTV.getTypeface() );
	}

	@Test
	public void bluetoothOffIsTurnedOnOnce() throws Exception
	{
		// A separate launch with Bluetooth off, whose first screen is the system's enable request.
		Phone off = new Phone();
		off.launch( false );
		assertEquals( BluetoothAdapter.ACTION_REQUEST_ENABLE, off.covering.getAction() );
		// Allowing turns the adapter on; covering stays null afterwards, so the app asks no second
		// time.
		off.act( "allow" );
		assertNull( off.covering );
		assertTrue( BluetoothAdapter.getDefaultAdapter().isEnabled() );
	}

	@Test
	public void settingsScreenHoldsTheCodesDefaultsAndApplies() throws Exception
	{
		phone.act( "menu Settings" );
		PreferenceScreen screen = ( (PreferenceActivity) phone.front.get() ).getPreferenceScreen();
		StringBuilder values = new StringBuilder();
		for ( int i = 0; i < screen.getPreferenceCount(); i++ )
			values.append( screen.getPreference( i ).getKey() + "=" + ( (ListPreference) screen.getPreference( i ) ).getValue() + " " );
		// Defaults in the order the settings screen lists them, each stored as a string.
		assertEquals( "range_step=1 distance_units=Meters temperature_units=C pressure_units=inHg gun_parameter_units=English "
				+ "wind_speed_units=mph moa_type_units=True send_wind_data=Yes ", values.toString() );
		phone.act( "set distance_units Yards" );
		phone.act( "set range_step 25" );
		phone.act( "back" );
		// Yards relabels the range, and step 25 takes 500 up to 525.
		assertEquals( "Range (y)", text( R.id.TextView05 ) );
		phone.act( "tap textViewUp" );
		assertEquals( "525", text( R.id.editText1 ) );
	}

	@Test
	public void rangeControlsStepClampAndBuildTheCommandInYards() throws Exception
	{
		// Default step 1; from 0 a down tap stays at 0.
		phone.act( "tap textViewDown" );
		assertEquals( "499", text( R.id.editText1 ) );
		Global.rng = 0;
		phone.act( "tap textViewDown" );
		assertEquals( "0", text( R.id.editText1 ) );
		MainActivity.prefs.edit().putString( "range_step", "25" ).commit();
		// 3990 + 25 = 4015 is clamped to 4000; 4000 m is 4374.4 yd, sent as ":AR,4374" with a
		// carriage return.
		Global.rng = 3990;
		phone.act( "tap textViewUp" );
		assertEquals( "4000", text( R.id.editText1 ) );
		assertEquals( ":AR,4374\r", Global.rngStr );
		MainActivity.prefs.edit().putString( "range_step", "5" ).commit();
		Global.rng = 500;
		// An upward drag of 46 pixels from 500 with step 5 gives 520.
		phone.act( "drag 46" );
		assertEquals( "520", text( R.id.editText1 ) );
		// Non-numeric text keeps the range at 520: 568.7 yd gives ":AR,0569".
		phone.act( "type editText1 abc" );
		assertEquals( ":AR,0569\r", Global.rngStr );
		// With yards chosen, a typed 600 is sent unconverted.
		MainActivity.prefs.edit().putString( "distance_units", "Yards" ).commit();
		phone.act( "type editText1 600" );
		assertEquals( ":AR,0600\r", Global.rngStr );
	}

	@Test
	public void messagesShowInTheChosenUnits()
	{
		MainActivity.prefs.edit().putString( "temperature_units", "F" ).putString( "pressure_units", "mbar" )
				.putString( "gun_parameter_units", "Metric" ).putString( "distance_units", "Meters" )
				.putString( "wind_speed_units", "m/s" ).putString( "moa_type_units", "Shooter" ).commit();
		main.parseReceivedMessage( ":A3,68,29.92,45,30" );
		// In F the 68 passes through unchanged, and 29.92 inHg shows as 1013 mbar.
		assertEquals( "TMP: 68 F\nPRS: 1013 mbar\nHUM: 45%\nLAT: 30.0 d", text( R.id.TextView07 ) );
		main.parseReceivedMessage( ":A1,2850,0.475,175,0.308" );
		main.parseReceivedMessage( ":A2,1.200,100,1.5,10" );
		// Metric turns 2850 fps into 869 m/s, 1.5 in into 3.81 cm and 10 in into 25.40 cm; zero
		// range still shows in meters.
		assertEquals( "MV:  869 m/s\nZR: 91 m\nBH: 3.81 cm\nRT: 25.40 cm", text( R.id.TextView06 ) );
		main.parseReceivedMessage( ":AB,MOA,1.00,-1.00,0,500,10,12,0" );
		assertEquals( "3.60", text( R.id.textView3 ) );
		// Windage -1.00 shows as L and 0 as R; 10 mph shows as 4 m/s padded to two places, and
		// angle 0 picks the twelve o'clock image.
		assertEquals( "3.60 L", text( R.id.TextView02 ) );
		assertEquals( "0.00 R", text( R.id.TextView04 ) );
		assertEquals( " 4 m/s", text( R.id.TextView08 ) );
		assertEquals( R.mipmap.p12, image( MainActivity.llClock ) );
	}

	@Test
	public void clockAndBadFieldsFollowTheirRules()
	{
		// 374 still gives p12 and 95 gives p3, while 375 falls back to p0, the launch image.
		main.updateClock( 374 );
		assertEquals( R.mipmap.p12, image( MainActivity.llClock ) );
		main.updateClock( 95 );
		assertEquals( R.mipmap.p3, image( MainActivity.llClock ) );
		main.updateClock( 375 );
		assertEquals( R.mipmap.p0, image( MainActivity.llClock ) );
		// One unreadable field keeps the velocity before it but zeroes all four textView5 fields,
		// even the readable 0.308.
		main.parseReceivedMessage( ":A1,2850,bad,175,0.308" );
		assertEquals( 2850, Global.mv, 0 );
		assertEquals( "BD: 0.000 in\nBC: 0.000\nBW:   0 gr\nBL: 0.000 in", text( R.id.textView5 ) );
		// A short :A3 line still updates temperature: 70 F is 21.1 C, shown as 21.
		main.parseReceivedMessage( ":A3,70" );
		assertEquals( "TMP: 21 C", text( R.id.TextView07 ).split( "\n" )[0] );
		// Only this message is complete; the lines with a bad or missing field leave its 3.44
		// values in place.
		main.parseReceivedMessage( ":AB,MOA,1.00,1.00,1.00,500,10,12,90" );
		main.parseReceivedMessage( ":AB,MOA,2.00,bad,1.00,500,10,12,90" );
		main.parseReceivedMessage( ":AB,MOA,2.00,2.00" );
		assertEquals( "3.44 3.44 R 3.44 R", text( R.id.textView3 ) + " " + text( R.id.TextView02 ) + " " + text( R.id.TextView04 ) );
	}
}
