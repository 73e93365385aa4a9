package com.ab.kestrelcompanion.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Kestrel meter, a device. It is paired with the phone under a made-up address,
 * beside a second paired device, and answers the app's RFCOMM link through Robolectric's shadow
 * socket: it records each command that the app sends (commands end with '\r') and sends the lines
 * that it is given, each ended with CR LF. The link ends when the app sends ":A-" or closes the
 * socket; the meter then waits for the next link.
 */
public class KestrelMeter
{
	public static final String ADDRESS = "00:16:0A:00:00:01";
	public static final String OTHER_ADDRESS = "00:16:0A:00:00:02";

	public final List<String> received = Collections.synchronizedList( new ArrayList<String>() );
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	public KestrelMeter()
	{
		BluetoothDevice meter = ShadowBluetoothDevice.newInstance( ADDRESS );
		BluetoothDevice other = ShadowBluetoothDevice.newInstance( OTHER_ADDRESS );
		shadowOf( meter ).setName( "Kestrel meter" );
		shadowOf( other ).setName( "Headset" );
		shadowOf( BluetoothAdapter.getDefaultAdapter() ).setBondedDevices( new LinkedHashSet<BluetoothDevice>( Arrays.asList( meter, other ) ) );
		link();
	}

	/** Queues a line for the meter to send over the link. */
	public void send( String line )
	{
		lines.add( line );
	}

	/**
	 * Robolectric hands every RFCOMM connection one shared socket whose streams are pipes. A read
	 * blocked on a pipe fails only once the thread that last wrote into it has died, so the writer
	 * thread writes a bare line end as the link opens (the app drops empty lines) and ends with the
	 * link; the app's reader then ends as it would on a closed socket.
	 */
	private void link()
	{
		final BluetoothSocket socket;
		try
		{
			socket = ShadowBluetoothDevice.newInstance( ADDRESS ).createRfcommSocketToServiceRecord( UUID.randomUUID() );
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( e );
		}
		final ShadowBluetoothSocket shadow = Shadow.extract( socket );
		final Thread reader = new Thread( () -> {
			StringBuilder command = new StringBuilder();
			try
			{
				// Polls, since a pipe's blocked read wakes only once a second when nobody flushes.
				for ( InputStream sink = shadow.getOutputStreamSink(); ; )
				{
					if ( sink.available() == 0 )
					{
						Thread.sleep( 20 );
						continue;
					}
					int ch = sink.read();
					if ( ch != '\r' )
					{
						command.append( (char) ch );
						continue;
					}
					received.add( command.toString() );
					if ( command.toString().equals( ":A-" ) )
						return;
					command.setLength( 0 );
				}
			}
			catch ( IOException | InterruptedException e ) { }
		} );
		Thread writer = new Thread( () -> {
			try
			{
				while ( !socket.isConnected() )
					Thread.sleep( 50 );
				OutputStream out = shadow.getInputStreamFeeder();
				out.write( "\r\n".getBytes() );
				out.flush();
				while ( socket.isConnected() && reader.isAlive() )
				{
					String line = lines.poll( 50, TimeUnit.MILLISECONDS );
					if ( line == null )
						continue;
					out.write( ( line + "\r\n" ).getBytes() );
					out.flush();
				}
			}
			catch ( IOException | InterruptedException e ) { }
			ShadowBluetoothDevice.reset();
			link();
		} );
		reader.start();
		writer.start();
	}
}
