/*
 * Drives the app through Phone and KestrelMeter: each test connects by tapping the connection icon
 * and picking the meter's row, then checks the commands the meter receives, the screen as meter
 * lines arrive, and either side ending the link. Phone.await and settle run the main looper in
 * real time while the link's threads work.
 */
package com.ab.kestrelcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.widget.TextView;

import com.ab.kestrelcompanion.stubs.KestrelMeter;
import com.ab.kestrelcompanion.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** The link to the meter stand-in, as the main screen's icon and the device picker make it. */
@RunWith( RobolectricTestRunner.class )
public class KestrelPollerTest
{
	private Phone phone = new Phone();

	@Before
	public void launch() throws Exception
	{
		phone.launch( true );
	}

	@After
	public void disconnect() throws Exception
	{
		// Tapping the icon while linked sends ":A-", so the meter drops its side before the next
		// test.
		if ( phone.main.get().kPoller != null )
			phone.act( "tap imageView5" );
	}

	private void connect() throws Exception
	{
		phone.act( "tap imageView5" );
		phone.act( "pick " + KestrelMeter.ADDRESS );
	}

	private String text( int id )
	{
		return ( (TextView) phone.main.get().findViewById( id ) ).getText().toString();
	}

	private int received( String command )
	{
		return Collections.frequency( phone.meter.received, command );
	}

	@Test
	public void pickingTheMeterConnectsAndLeavingThePickerDoesNot() throws Exception
	{
		String address = Global.btAddress;
		phone.act( "tap imageView5" );
		// The meter and the second device that KestrelMeter pairs beside it.
		assertEquals( 2, ( (ListActivity) phone.front.get() ).getListAdapter().getCount() );
		phone.act( "back" );
		assertNull( phone.main.get().kPoller );
		assertEquals( address, Global.btAddress );

		connect();
		assertEquals( KestrelMeter.ADDRESS, Global.btAddress );
		assertNotNull( phone.main.get().kPoller );
		assertTrue( phone.await( ":A+" ) );
		assertEquals( R.mipmap.ic_kestrel_connected, shadowOf( MainActivity.idKestrelIcon.getDrawable() ).getCreatedFromResId() );
	}

	@Test
	public void meterLinesFillTheScreen() throws Exception
	{
		connect();
		phone.act( "kestrel :A1,2850,0.475,175,0.308" );
		phone.act( "kestrel :A2,1.200,100,1.5,10" );
		phone.act( "kestrel :A3,68,29.92,45,30" );
		phone.act( "kestrel :AB,MIL,1.00,0.50,-0.25,500,10,12,90" );
		// With default settings inches and grains stay, the 100 of :A2 shows as 91 m, as
		// Convert.yards2meters(100) gives, and 68 of :A3 as 20 C.
		assertEquals( "BD: 0.308 in\nBC: 0.475\nBW: 175 gr\nBL: 1.200 in", text( R.id.textView5 ) );
		assertEquals( "MV: 2850 fps\nZR: 91 m\nBH: 1.500 in\nRT: 10.00 in", text( R.id.TextView06 ) );
		assertEquals( "TMP: 20 C\nPRS: 29.92 in\nHUM: 45%\nLAT: 30.0 d", text( R.id.TextView07 ) );
		// Negative windage, -0.25, shows as 0.25 L, positive as R; angle 90 gives 3 o'clock and
		// the p3 image.
		assertEquals( "1.00 0.50 R 0.25 L", text( R.id.textView3 ) + " " + text( R.id.TextView02 ) + " " + text( R.id.TextView04 ) );
		assertEquals( "10 mph 12 mph   3 o'clk", text( R.id.TextView08 ) + " " + text( R.id.TextView09 ) + " " + text( R.id.textViewWD ) );
		assertEquals( R.mipmap.p3, shadowOf( MainActivity.llClock.getBackground() ).getCreatedFromResId() );
	}

	@Test
	public void eachNewRangeIsSentOnce() throws Exception
	{
		connect();
		// The poller takes up the range once it has sent :A+ five times; wind data comes next.
		assertTrue( phone.await( ":AW,10.0,15.0,270" ) );
		phone.act( "tap textViewUp" );
		// Default step 1 takes 500 m to 501 m, sent in yards as four digits: 547.9 yd gives
		// ":AR,0548"; a typed 600 m is 656.2 yd, ":AR,0656".
		assertTrue( phone.await( ":AR,0548" ) );
		phone.act( "type editText1 600" );
		assertTrue( phone.await( ":AR,0656" ) );
		phone.act( "drag 40" );
		assertTrue( phone.await( ":AR,0552" ) );
		phone.settle( 1000 );
		// A second later each range has arrived exactly once, so resending an unchanged range
		// would fail here.
		assertEquals( "1 1 1", received( ":AR,0548" ) + " " + received( ":AR,0656" ) + " " + received( ":AR,0552" ) );
	}

	@Test
	public void windDataIsSentOnlyWhenTheSettingSaysYes() throws Exception
	{
		connect();
		assertTrue( phone.await( ":AW,10.0,15.0,270" ) );
		phone.act( "tap imageView5" );
		phone.meter.received.clear();
		// The setting is written between two links.
		MainActivity.prefs.edit().putString( "send_wind_data", "No" ).commit();
		connect();
		phone.settle( 3500 );
		assertTrue( phone.meter.received.contains( ":A+" ) );
		assertFalse( phone.meter.received.contains( ":AW,10.0,15.0,270" ) );
	}

	@Test
	public void theLinkEndsWhenTheMeterClosesItsSide() throws Exception
	{
		connect();
		assertTrue( phone.await( ":AW,10.0,15.0,270" ) );
		// Asking for a socket again gives the one shared socket, as KestrelMeter notes; closing
		// its feeder ends the app's input as a meter closing its side would.
		shadowOf( ShadowBluetoothDevice.newInstance( KestrelMeter.ADDRESS ).createRfcommSocketToServiceRecord( null ) ).getInputStreamFeeder().close();
		phone.settle( 500 );
		// Clearing here limits the check to the second after the drop, when no wind data may
		// arrive.
		phone.meter.received.clear();
		phone.settle( 1000 );
		assertFalse( phone.meter.received.contains( ":AW,10.0,15.0,270" ) );
	}

	@Test
	public void tappingTheIconAgainDisconnects() throws Exception
	{
		connect();
		assertTrue( phone.await( ":A+" ) );
		phone.act( "kestrel :A3,68,29.92,45,30" );
		phone.act( "tap imageView5" );
		assertTrue( phone.await( ":A-" ) );
		assertNull( phone.main.get().kPoller );
		// Disconnecting restores the placeholders, with the longer TEMP/PRES labels, over the :A3
		// values.
		assertEquals( "TEMP: ----\nPRES: ----\nHUM:  ----\nLAT:  ----", text( R.id.TextView07 ) );
		assertEquals( R.mipmap.ic_kestrel_disconnected, shadowOf( MainActivity.idKestrelIcon.getDrawable() ).getCreatedFromResId() );
	}
}
