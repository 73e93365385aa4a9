/*
 * Plays the phone around MainActivity under Robolectric: launch builds KestrelMeter and the main
 * screen, act performs one named user action on the activity in front, and follow and close open
 * what the app started and deliver its result before the main screen resumes.
 */
package com.ab.kestrelcompanion.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ab.kestrelcompanion.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: plays the phone's part for the app, with Robolectric as its host. It launches
 * MainActivity (Bluetooth on, or off with -Dbluetooth=off), reads a person's actions from standard
 * input, one a line, and after each prints the screen in front and the commands that the Kestrel
 * meter stand-in received since. Activities that the app starts are opened, and their results
 * delivered, through Robolectric's activity controllers; a system request (turning Bluetooth on)
 * waits for "allow" or "back".
 */
@RunWith( RobolectricTestRunner.class )
public class Phone
{
	public KestrelMeter meter;
	public ActivityController<MainActivity> main;
	public ActivityController<? extends Activity> front;
	public Intent covering;
	private boolean forResult;
	private int printed;

	@Test
	public void start() throws Exception
	{
		launch( !"off".equals( System.getProperty( "bluetooth" ) ) );
		System.out.println( "\n> launch" );
		print();
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for ( String line; ( line = in.readLine() ) != null; )
		{
			if ( line.isBlank() )
				continue;
			System.out.println( "> " + line );
			try
			{
				act( line );
			}
			catch ( RuntimeException e )
			{
				System.out.println( "cannot: " + e );
			}
			print();
		}
	}

	public void launch( boolean bluetoothOn ) throws Exception
	{
		// The phone grants the Bluetooth permissions on install.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.BLUETOOTH_CONNECT );
		shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( bluetoothOn );
		meter = new KestrelMeter();
		main = Robolectric.buildActivity( MainActivity.class ).setup();
		follow();
		settle( 300 );
	}

	public void act( String line ) throws Exception
	{
		String[] w = line.trim().split( " ", 2 );
		String arg = w.length > 1 ? w[1] : "";
		String[] args = arg.split( " ", 2 );
		Activity shown = front != null ? front.get() : main.get();
		switch ( w[0] )
		{
			case "tap": shown.findViewById( id( arg ) ).performClick(); break;
			case "type": ( (TextView) shown.findViewById( id( args[0] ) ) ).setText( args.length > 1 ? args[1] : "" ); break;
			case "drag": drag( Float.parseFloat( arg ) ); break;
			case "pick":
				ListAdapter rows = ( (ListActivity) shown ).getListAdapter();
				for ( int i = 0; i < rows.getCount(); i++ )
					if ( rows.getItem( i ).toString().endsWith( arg ) )
						( (ListActivity) shown ).getListView().performItemClick( null, i, i );
				break;
			case "menu":
				RoboMenu menu = new RoboMenu( main.get() );
				main.get().onCreateOptionsMenu( menu );
				for ( int i = 0; i < menu.size(); i++ )
					if ( menu.getItem( i ).getTitle().toString().equals( arg ) )
						( (RoboMenuItem) menu.getItem( i ) ).click();
				break;
			case "set": ( (ListPreference) ( (PreferenceActivity) shown ).findPreference( args[0] ) ).setValue( args[1] ); break;
			case "back":
				if ( front != null )
					front.get().onBackPressed();
				else if ( covering != null )
					close( Activity.RESULT_CANCELED, null );
				break;
			case "allow":
				if ( covering != null && front == null )
				{
					shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
					close( Activity.RESULT_OK, null );
				}
				break;
			case "kestrel": meter.send( arg ); break;
			default: System.out.println( "unknown action: " + w[0] );
		}
		if ( front != null && front.get().isFinishing() )
			close( shadowOf( front.get() ).getResultCode(), shadowOf( front.get() ).getResultIntent() );
		follow();
		settle( 700 );
	}

	/** Runs the main looper for about ms milliseconds, so that data from the link reaches the screen. */
	public void settle( long ms ) throws InterruptedException
	{
		for ( long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep( 20 ) )
			shadowOf( Looper.getMainLooper() ).idle();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Waits up to five seconds for the meter to receive the command. */
	public boolean await( String command ) throws InterruptedException
	{
		for ( int i = 0; i < 100 && !meter.received.contains( command ); i++ )
			settle( 50 );
		return meter.received.contains( command );
	}

	/** Opens what the main screen started: an activity of the app, or a system request. */
	private void follow() throws Exception
	{
		ShadowActivity shadow = shadowOf( main.get() );
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		Intent started = shadow.getNextStartedActivity();
		if ( started == null )
			return;
		forResult = request != null;
		covering = started;
		// On Android an opaque activity on top also stops the one beneath; here the main screen is
		// only paused and later resumed, so onStop and onStart are not called.
		main.pause();
		if ( started.getComponent() != null )
			front = Robolectric.buildActivity( Class.forName( started.getComponent().getClassName() ).asSubclass( Activity.class ), started ).setup();
	}

	private void close( int resultCode, Intent data ) throws Exception
	{
		if ( front != null )
			front.pause().stop().destroy();
		front = null;
		if ( forResult )
			shadowOf( main.get() ).receiveResult( covering, resultCode, data );
		covering = null;
		main.resume();
		follow();
	}

	private void drag( float dy )
	{
		View clock = main.get().findViewById( id( "llClock" ) );
		int[] xy = new int[2];
		clock.getLocationInWindow( xy );
		float x = xy[0] + clock.getWidth() / 2f, y = xy[1] + clock.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		main.get().dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		main.get().dispatchTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_MOVE, x, y - dy, 0 ) );
		main.get().dispatchTouchEvent( MotionEvent.obtain( t, t + 100, MotionEvent.ACTION_UP, x, y - dy, 0 ) );
	}

	private int id( String name )
	{
		return main.get().getResources().getIdentifier( name, "id", main.get().getPackageName() );
	}

	private void print()
	{
		if ( front == null && covering != null )
			System.out.println( "system asks: " + covering.getAction() );
		else if ( front == null )
			print( ( (ViewGroup) main.get().findViewById( android.R.id.content ) ).getChildAt( 0 ) );
		else if ( front.get() instanceof PreferenceActivity )
		{
			PreferenceScreen screen = ( (PreferenceActivity) front.get() ).getPreferenceScreen();
			for ( int i = 0; i < screen.getPreferenceCount(); i++ )
				System.out.println( screen.getPreference( i ).getKey() + " = " + ( (ListPreference) screen.getPreference( i ) ).getValue() );
		}
		else
		{
			ListAdapter rows = ( (ListActivity) front.get() ).getListAdapter();
			for ( int i = 0; i < rows.getCount(); i++ )
				System.out.println( "row: " + rows.getItem( i ).toString().replace( "\n", " " ) );
		}
		synchronized ( meter.received )
		{
			for ( ; printed < meter.received.size(); printed++ )
				System.out.println( "meter received: " + meter.received.get( printed ) );
		}
	}

	private void print( View view )
	{
		String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName( view.getId() );
		if ( view instanceof TextView )
			System.out.println( name + ": " + ( (TextView) view ).getText().toString().replace( "\n", " | " ) );
		else if ( view instanceof ImageView )
			System.out.println( name + ": " + image( shadowOf( ( (ImageView) view ).getDrawable() ).getCreatedFromResId() ) );
		else if ( name != null )
			System.out.println( name + ": " + image( shadowOf( view.getBackground() ).getCreatedFromResId() ) );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				print( ( (ViewGroup) view ).getChildAt( i ) );
	}

	private String image( int resId )
	{
		return main.get().getResources().getResourceEntryName( resId );
	}
}
