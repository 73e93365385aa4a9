/*
 * Connects to a Kestrel unit over a Bluetooth RFCOMM serial socket and exchanges text commands
 * with it. The constructor or startKestrelPoller resolves btDevice from an address; start()
 * launches ConnectThread, which connects and then runs manageConnectedSocket on that same thread.
 * There ConnectedThread is started to read lines, which eventHandler hands to
 * parseReceivedMessage, while range and wind strings from Global are written until the reader
 * ends. stop() writes the stop command and closes the socket.
 */
package com.ab.kestrelcompanion;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class KestrelPoller extends MainActivity
{
	private static final int BT_MSG_READ = 0;
	private static final int BT_ERR      = -1;

	private ConnectedThread connectedThread;
	private ConnectThread   connectThread = null;
	private String          kestrelHardwareAddr;	
	private BluetoothDevice btDevice;
	private BluetoothAdapter btAdapter;
	private double          interval = 2;

	private volatile ArrayList<String> outputLines;
	
	public KestrelPoller( String hwAddr)
	{
		outputLines = new ArrayList<String>();
		kestrelHardwareAddr = hwAddr;
		
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if ( btAdapter != null )
		{
		    // Attempt to connect to our bonded kestrel device
			btAdapter.getBondedDevices();

			try
			{
				// An address that getRemoteDevice rejects leaves btDevice null, so start() later
				// returns without connecting.
				btDevice = btAdapter.getRemoteDevice( kestrelHardwareAddr );
			}
			catch ( IllegalArgumentException e )
			{
			}
		}
	}
	
	/*
	 * Handler for incoming messages from BT device
	 */
	@SuppressLint("HandlerLeak")
	private Handler eventHandler = new Handler()
	{
	    @Override
	    public void handleMessage( Message msg )
	    {
    		String buffer;
    		
	        // Only BT_MSG_READ is handled; BT_ERR messages posted by ConnectThread pass through
	        // the switch with no effect.
	        switch ( msg.what )
	        {
	            case BT_MSG_READ:
	            	buffer = (String) msg.obj;
	            	
	            	buffer = buffer.trim();
	            	
	            	// Trimming turns the empty line produced by a CR LF pair into "", which is
	            	// dropped here.
	            	if ( !buffer.equals( "" ) )
	            		parseOutput( buffer );

	                break;
	        }
	    }
	};

	public void startKestrelPoller( String hwAddr )
	{
		kestrelHardwareAddr = hwAddr;
		
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if ( btAdapter != null )
		{
		    // Attempt to connect to our bonded kestrel device
			btAdapter.getBondedDevices();

			try
			{
				btDevice = btAdapter.getRemoteDevice( kestrelHardwareAddr );
			}
			catch ( IllegalArgumentException e )
			{
			}
		}		
	}

	public void start()
	{
		// Closes the socket of any earlier connect attempt before starting a new one.
		if ( connectThread != null )
		{
			connectThread.cancel();
			connectThread = null;
		}
		
		if ( btDevice == null )
			return;

		connectThread = new ConnectThread( btDevice );
		connectThread.start();
	}

	public void stop()
	{
		String stp = ":A-\r";
		int i;
		
		// The stop command is written five times, then the socket is closed; closing makes the
		// reader's blocking read fail, which ends ConnectedThread and with it the loop in
		// manageConnectedSocket.
		for( i = 0; i < 5; i++ )
		{
			if ( connectedThread != null )
				connectedThread.write( stp.getBytes() );
		}
		
		for( i = 0; i < 10; i++ )
		{
			if ( connectedThread != null )
				connectedThread.cancel();
		}
	}

	public double getInterval()
	{
		return interval;
	}

	public void setInterval( double interval )
	{
		this.interval = interval;
	}
	
	public String getKestrelHardwareAddr()
	{
		return kestrelHardwareAddr;
	}

	public void setKestrelHardwareAddr( String kestrelHardwareAddr )
	{
		this.kestrelHardwareAddr = kestrelHardwareAddr;
	}
	
    /**
     * Do any setup to prepare for future output and then try to acquire data from Kestrel unit
     */
	private void manageConnectedSocket( BluetoothSocket socket )	    
	{
		String startStr = ":A+\r";
		
	    // The reader is started before any command is written, so replies arriving during the
	    // start sequence are read.
	    connectedThread = new ConnectedThread( socket );
	    connectedThread.start();
		
		// Sends the start command five times 500 ms apart, about 2.5 s in all; an interrupt cuts
		// the sequence short.
		for( int i = 0; i < 5; i++ )
		{
			connectedThread.write( startStr.getBytes() );
			
			try
			{
				Thread.sleep( 500 );
			}
			catch (InterruptedException e )
			{
				break;
			}
		}
		
		// Runs on the ConnectThread thread until the reader ends; each continue returns to the
		// isAlive check without sleeping.
		while ( connectedThread.isAlive() )
		{
			// Wait while received lines are pending
			
			if ( outputLines.size() != 0 )
				continue;
			
			// A new range string is sent once: copying it into lastRngStr keeps it from being
			// resent until rngStr changes again.
			if ( !Global.rngStr.equals( Global.lastRngStr ) )
			{
				connectedThread.write( Global.rngStr.getBytes() );
				
				Global.lastRngStr = Global.rngStr;
	
				try
				{
					Thread.sleep( 250 );
				}
				catch ( InterruptedException e )
				{
					break;
				}
			}
			
			// The wind string is written on every pass, about every 250 ms, only while the
			// send_wind_data preference, defaulting to Yes, equals Yes.
			if ( !MainActivity.prefs.getString( "send_wind_data", "Yes" ).equals( "Yes" ) )
				continue;

			connectedThread.write( Global.wndStr.getBytes() );

			try
			{
				Thread.sleep( 250 );
			}
			catch ( InterruptedException e )
			{
				break;
			}
		}
	}

	private void parseOutput( String buffer )
	{			
		parseReceivedMessage( buffer );
	}

	/**
	* This class processes data received from connected Kestrel device
    */
	private class ConnectedThread extends Thread
    {
        private final BluetoothSocket btSocket;
        private final InputStream inStream;
        private final OutputStream outStream;

        public ConnectedThread( BluetoothSocket socket )
        {
            btSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch ( IOException e ) { }

            inStream = tmpIn;
            outStream = tmpOut;
        }

        /**
         * Reads lines terminated by CR or LF and passes each one to the event handler.
         */
        @Override
        public void run()
        {
            // Reads one byte at a time; each byte becomes one char, and CR or LF ends a line, so
            // "12.3\r\n" yields "12.3" and then an empty line.
            String buffer = "";
            int bytes = 0;

            while( true )
            {
                try
                {
                    // Read from the InputStream
                	
                	int ch = inStream.read();
                    
                	if ( ch != -1 )
                	{
                		if ( ch == '\n' || ch == '\r' )
                		{
                			System.out.println( "--> Message: " + buffer );
                			
                			// The line goes in obj with its length in arg1; the handler delivers
                			// it on the thread whose looper was current when the poller was
                			// constructed.
                			eventHandler.obtainMessage( BT_MSG_READ, bytes , -1, buffer ).sendToTarget();
                			
                			bytes = 0;
                			buffer = "";
                		}
                		else
                		{
                			// Accumulate incoming rx data
                			
                			buffer += (char) ch;
                			bytes++;
                		}
                	}
                	else
                		break;
                }
                catch ( IOException e )
                {
                    // End of stream or a read error, such as after cancel() closes the socket,
                    // ends the thread.
                    break;
                }
            }
        }

        /* Sends data to the remote device */
        public void write( byte[] bytes )
        {
            try
            {
            	// Write failures are ignored, so commands sent to a closed socket are silently
            	// lost.
            	outStream.write( bytes );
            }
            catch( IOException e ) { }
        }

        /* Shuts down the connection */
        public void cancel()
        {
            try
            {
            	btSocket.close();        
            }
            catch( IOException e ) { }
        }
    }

    private class ConnectThread extends Thread
    {
        private final BluetoothSocket btSocket;
        
        public ConnectThread( BluetoothDevice device )
        {
            BluetoothSocket tmp = null;
            
            try 
            {
            	// The standard Serial Port Profile UUID selects the device's serial service.
            	tmp = device.createRfcommSocketToServiceRecord( UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" ) );
            } 
            catch ( IOException e) 
            { 
            	Message.obtain( eventHandler, BT_ERR, "Failed to create Rfcomm socket: " + e.getMessage() ).sendToTarget(); 
            }

            btSocket = tmp;
        }

        @Override
        public void run()
        {
            if ( btSocket == null )
            	return;

            btAdapter.cancelDiscovery();
            
            try
            {            	
            	btSocket.connect();
            }
            catch ( IOException connectException )
            {
                Message.obtain( eventHandler, BT_ERR, "Failed to connect to Bluetooth device: " + connectException.getMessage()).sendToTarget();

                try
                { 
                	btSocket.close(); 
                } 
                catch( IOException closeException ) { }

                return;
            }
            
            // On success this call blocks this thread for the life of the connection.
            manageConnectedSocket( btSocket );
        }

        public void cancel()
        {
            try 
            { 
            	btSocket.close(); 
            } 
            catch( IOException e ) { }
        }
    }
	
}
