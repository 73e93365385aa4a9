package com.ab.kestrelcompanion;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Device picker opened by MainActivity: lists the paired devices, and a tap on one stores its
 * address in Global.btAddress and returns RESULT_OK. Leaving without a pick returns nothing.
 */
public class BluetoothSelectActivity extends ListActivity
{
	private ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		ArrayList<String> rows = new ArrayList<String>();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if ( btAdapter != null )
		{
			for ( BluetoothDevice device : btAdapter.getBondedDevices() )
			{
				rows.add( device.getName() + "\n" + device.getAddress() );
				addresses.add( device.getAddress() );
			}
		}
		
		setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, rows ) );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		Global.btAddress = addresses.get( position );
		setResult( RESULT_OK );
		finish();
	}
}
