/*
 * Runs the main screen that shows ballistic solutions and readings arriving as comma-separated
 * messages from a Bluetooth device, and lets the user set the range. Tapping the device icon
 * either opens BluetoothSelectActivity and, on a successful result, creates and starts a
 * KestrelPoller, or stops the poller and clears the display through setDisconnectedState.
 * parseReceivedMessage stores each message's values in Global fields and calls the matching update
 * method, which formats them in the units chosen in the default SharedPreferences. Range changes
 * from the up and down labels or a vertical scroll write Global.rng and the range field, whose
 * text watcher turns the number into an :AR string in Global.rngStr. Views and preferences sit in
 * static fields that onCreate fills, so onCreate must run before any update method.
 */
package com.ab.kestrelcompanion;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MainActivity extends Activity implements GestureDetector.OnGestureListener{
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * Bluetooth-enable answer from the device-picker result.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PAIRED_DEVICE = 2;

	/**
	 * Views are kept in static fields so they can be reached without an instance; onCreate
	 * reassigns each one, and the update methods use them without null checks, apart from
	 * updateClock.
	 */
	public static Button idConnectButton;
	public static TextView idElevationTV;
	public static TextView idWindage1TV;
	public static TextView idWindage2TV;
	public static TextView idRangeTV;
	public static TextView idInfoTV1;
	public static TextView idInfoTV2;
	public static TextView idInfoTV3;
	public static TextView idWindTV1;
	public static TextView idWindTV2;
	public static TextView idWindDir;
	public static TextView upBtn;
	public static TextView downBtn;
	public static EditText idRangeET;
	public static SeekBar idRangeSB;
	public static ImageView idKestrelIcon;
	public static LinearLayout llClock;
	/**
	 * Read afresh on every update, so a settings change shows on the next refresh without
	 * restarting the screen.
	 */
	public static SharedPreferences prefs;
    /**
     * Null while no device link is active; the icon's click handler uses this to choose between
     * connecting and disconnecting.
     */
    public KestrelPoller kPoller = null;
    private BluetoothAdapter bluetoothAdapter;
	/**
	 * Receives the touches passed on by onTouchEvent; of its callbacks, only onScroll acts.
	 */
	GestureDetector gestureScanner;
	
    // Called when the activity is first created. 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);   
		idElevationTV = findViewById(R.id.textView3);
		idWindage1TV = findViewById(R.id.TextView02);
		idWindage2TV = findViewById(R.id.TextView04);
		idRangeTV = findViewById(R.id.TextView05);
		idWindTV1 = findViewById(R.id.TextView08);
		idWindTV2 = findViewById(R.id.TextView09);
		idWindDir = findViewById(R.id.textViewWD);
		idInfoTV1 = findViewById(R.id.textView5);
		idInfoTV2 = findViewById(R.id.TextView06);
		idInfoTV3 = findViewById(R.id.TextView07);
		idKestrelIcon = findViewById(R.id.imageView5);
		llClock = findViewById(R.id.llClock);
	    idRangeET = findViewById(R.id.editText1);
	    upBtn = findViewById(R.id.textViewUp);
	    downBtn = findViewById(R.id.textViewDown);
	    gestureScanner = new GestureDetector(this);
	    
		// Needs every view found above, so it must follow the findViewById calls; it runs before
		// the range watcher is attached, so the initial 500 set here does not yet produce
		// Global.rngStr.
		setDisconnectedState();
		
		Context context = getApplicationContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Screen size in pixels: the height picks the smaller font sizes, the width sizes the wind
		// clock.
		int sizeY = outMetrics.heightPixels;
		int sizeX = outMetrics.widthPixels;
		
		Typeface font = Typeface.createFromAsset(getAssets(), "agencyb.ttf"); 
		((TextView)findViewById(R.id.textView8)).setTypeface(font);
		((TextView)findViewById(R.id.textView9)).setTypeface(font);
		((TextView)findViewById(R.id.textView10)).setTypeface(font);
		((TextView)findViewById(R.id.textView2)).setTypeface(font);
		((TextView)findViewById(R.id.textView3)).setTypeface(font);
		((TextView)findViewById(R.id.TextView01)).setTypeface(font);
		((TextView)findViewById(R.id.TextView02)).setTypeface(font);
		((TextView)findViewById(R.id.TextView03)).setTypeface(font);
		((TextView)findViewById(R.id.TextView04)).setTypeface(font);
		((TextView)findViewById(R.id.textView4)).setTypeface(font);
		((TextView)findViewById(R.id.textView6)).setTypeface(font);
		((TextView)findViewById(R.id.textView7)).setTypeface(font);
		((TextView)findViewById(R.id.TextView08)).setTypeface(font);
		((TextView)findViewById(R.id.TextView09)).setTypeface(font);
		((TextView)findViewById(R.id.textViewWD)).setTypeface(font);
		((TextView)findViewById(R.id.TextView05)).setTypeface(font);
		((TextView)findViewById(R.id.textView11)).setTypeface(font);
		((TextView)findViewById(R.id.textViewUp)).setTypeface(font);
		((TextView)findViewById(R.id.textView12)).setTypeface(font);
		((TextView)findViewById(R.id.textViewDown)).setTypeface(font);
		((EditText)findViewById(R.id.editText1)).setTypeface(font);

		// Adjust the font sizes for smaller screens
		if (sizeY < 1300) {
			// Screens under 1300 px tall get 20 sp holds and 9 sp info text; a 1280 px tall screen
			// takes this branch, a 1920 px one does not.
			idElevationTV.setTextSize(20);
			idWindage1TV.setTextSize(20);
			idWindage2TV.setTextSize(20);
			((TextView)findViewById(R.id.textView2)).setTextSize(20);
			((TextView)findViewById(R.id.TextView01)).setTextSize(20);
			((TextView)findViewById(R.id.TextView03)).setTextSize(20);
			idInfoTV1.setTextSize(9);
			idInfoTV2.setTextSize(9);
			idInfoTV3.setTextSize(9);
		}
		// Keeps the clock square at 90% of the screen width, so 1080 px wide gives 972 by 972.
		llClock.getLayoutParams().height = (int) (sizeX * 0.9);
		llClock.getLayoutParams().width = (int) (sizeX * 0.9);
	
		// setup our event  handlers
		idKestrelIcon.setOnClickListener(new View.OnClickListener() {
			// Works as a connect/disconnect toggle keyed on kPoller; connecting finishes in
			// onActivityResult once the picker returns.
			public void onClick(View v) {
				if (kPoller == null) {
					Intent serverIntent = new Intent();
					serverIntent.setClass(MainActivity.this, BluetoothSelectActivity.class);
					startActivityForResult(serverIntent, REQUEST_PAIRED_DEVICE);		
				} else {
					// Stops the poller, clears the shared flags so onResume shows the disconnected
					// state, and drops the reference so the next tap opens the picker again.
					kPoller.stop();
					System.out.println("-->kPoller stopped!");
					Global.btConnected = false;
					Global.kUpdate = 0;
					kPoller = null;
					setDisconnectedState();
				}
			}
		});

		upBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The step comes from the range_step preference; a missing value gives 1, and a
				// stored value other than 1, 5, 10 or 25 matches no branch, so the range is
				// written back unchanged.
				if ((prefs.getString("range_step", "1")).equals("1")) {
					Global.rng = Global.rng + 1;
				} else if ((prefs.getString("range_step", "5")).equals("5")) {
					Global.rng = Global.rng + 5;
				} else if ((prefs.getString("range_step", "10")).equals("10")) {
					Global.rng = Global.rng + 10;
				} else if ((prefs.getString("range_step", "25")).equals("25")) {
					Global.rng = Global.rng + 25;
				}
				// Caps the range at 4000, so 3990 with step 25 gives 4015, clamped to 4000.
				// Setting the field text fires the watcher below, which rebuilds Global.rngStr.
				if (Global.rng >= 4000) Global.rng = 4000;
				String rStr = String.format("%d", (int)Global.rng);
				idRangeET.setText(rStr);
			}
		});

		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ((prefs.getString("range_step", "1")).equals("1")) {
					Global.rng = Global.rng - 1;
				} else if ((prefs.getString("range_step", "5")).equals("5")) {
					Global.rng = Global.rng - 5;
				} else if ((prefs.getString("range_step", "10")).equals("10")) {
					Global.rng = Global.rng - 10;
				} else if ((prefs.getString("range_step", "25")).equals("25")) {
					Global.rng = Global.rng - 25;
				}
				// Floors the range at 0, so 3 with step 5 gives -2, clamped to 0.
				if (Global.rng <= 0) Global.rng = 0;
				String rStr = String.format("%d", (int)Global.rng);
				idRangeET.setText(rStr);
			}
		});
		
		idRangeET.addTextChangedListener(new TextWatcher() {
			// Turns the field into an :AR string: in yards mode 500 becomes ":AR,0500" plus a
			// carriage return, zero-padded to four digits; in meters mode the number first passes
			// through Convert.meters2yards, whose result must be an integer type for %d. Only
			// Global.rngStr is written; Global.rng, from which the buttons and scroll step, keeps
			// its value. Text that does not parse, such as an empty field, is ignored and the
			// previous string stays.
			public void afterTextChanged(Editable arg0) {
				int rInt;
				String rStr = idRangeET.getText().toString();
				try {
					if ((rStr != null) && (rStr != "")) {
						rInt = Integer.parseInt(rStr);
						if ((prefs.getString("distance_units", "Meters")).equals("Meters")) {
							Global.rngStr = String.format(":AR,%04d\r", Convert.meters2yards(rInt)); 
						} else {
							Global.rngStr = String.format(":AR,%04d\r",rInt);
						}
					}
				} catch(NumberFormatException e) {
					
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence a0, int a1, int a2, int a3) {
			}
		});

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If Bluetooth is off this asks the system to turn it on; the answer arrives in
		// onActivityResult.
		CheckBlueToothState();
    }//onCreate()


    @Override
    public void onResume() {
        super.onResume();
		// Set the Range text view to correct unit distance
		if (Global.kUpdate == 0) {
			setDisconnectedState();
		} else {
			setConnectedState();
		}
		// Refreshed on each resume because the distance unit may have changed in the settings
		// screen; any value other than Meters is labelled as yards.
		if ((prefs.getString("distance_units", "Meters")).equals("Meters")) {
			idRangeTV.setText("Range (m)");
		} else {
			idRangeTV.setText("Range (y)");
		}        
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Opens QuickPrefsActivity; when it closes, onResume refreshes the range label, and the
    	// other units apply on the next update call.
    	menu.add("Settings").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem arg0) {
				Intent settingsActivity = new Intent (MainActivity.this, QuickPrefsActivity.class);
				startActivity(settingsActivity);
				return false;
			}
        });
        return true;
    }


	/**
	 * Clears every received value to 0, and the range to the 500 that the box shows, and shows
	 * placeholders, so the display never shows stale readings after a disconnect.
	 */
	public void setDisconnectedState() {
		String str;
		str = "---.-- -";
		idElevationTV.setText(str);
		idWindage1TV.setText(str);
		idWindage2TV.setText(str);
		str = "----";
		idWindTV1.setText(str);
		idWindTV2.setText(str);
		idWindDir.setText(str);
		str = "BD: -----\nBC: -----\nBW: -----\nBL: -----";
		idInfoTV1.setText(str);
		str = "MV: -----\nZR: -----\nBH: -----\nRT: -----";
		idInfoTV2.setText(str);
		str = "TEMP: ----\nPRES: ----\nHUM:  ----\nLAT:  ----";
		idInfoTV3.setText(str);
		Global.mv = 0;
		Global.bc = 0;
		Global.bw = 0;
		Global.bd = 0;		
		Global.bl = 0;
		Global.zr = 0;
		Global.bh = 0;
		Global.rt = 0;
		Global.temp = 0;
		Global.pres = 0;
		Global.hum = 0;
		Global.lat = 0;
		Global.el = 0;
		Global.wd1 = 0;
		Global.wd2 = 0;
		Global.rng = 500;
		Global.ws1 = 0;
		Global.ws2 = 0;
		Global.wd = 0;
		// Once the watcher is attached in onCreate, this text change also rebuilds Global.rngStr
		// for a range of 500.
		idRangeET.setText("500"); // set the range display
	    idKestrelIcon.setImageResource(R.mipmap.ic_kestrel_disconnected);
	    // p0 is the same background updateClock uses for a direction outside 0 to 12 hours.
	    llClock.setBackgroundResource(R.mipmap.p0);
	}


	public void setConnectedState() {
	    // Only the icon changes; the text fields keep their placeholders until the update methods
	    // run.
	    idKestrelIcon.setImageResource(R.mipmap.ic_kestrel_connected);
	}

	
	public void updateEnvironmentWidgets() {
		String tStr, pStr;
		// Global.temp is shown as-is for F and passed through Convert.fahr2celsius otherwise, so
		// it holds Fahrenheit; any setting other than F, including the default, gives Celsius. A
		// value of 72.4 shows as " 72 F".
		if ((prefs.getString("temperature_units", "C")).equals("F")) {
			tStr = String.format("%3.0f F", Global.temp);	// Fahrenheit
		} else {
			tStr = String.format("%3.0f C", Convert.fahr2celsius(Global.temp));	// Celsius
		}
		// Pressure is held in inHg, so 29.92 shows as "29.92 in"; any other setting converts
		// through Convert.inhg2hpa to whole millibars.
		if ((prefs.getString("pressure_units", "inHg")).equals("inHg")) {
			pStr = String.format("%3.2f in", Global.pres);	// in Hg
		} else {
			pStr = String.format("%4.0f mbar", Convert.inhg2hpa(Global.pres));	// mBar
		}
		
		// The doubled percent sign prints a literal percent after the humidity.
		String str = String.format("TMP:%s\nPRS: %s\nHUM: %2.0f%%\nLAT: %3.1f d",tStr,pStr,Global.hum, Global.lat);
		idInfoTV3.setText(str);
	}
	
	
	public void updateBulletandGunParameters() {
		String mvStr, bcStr, bwStr, bdStr, blStr, zrStr, bhStr, rtStr;
		// BC and bullet weight have no unit choice; the other values are held as fps and inches
		// and converted only for display.
		bcStr = String.format("%1.3f",Global.bc);
		bwStr = String.format("%3.0f gr",Global.bw);
		if ((prefs.getString("gun_parameter_units", "English")).equals("English")) {
			// English - MV in fps, Gun Parameters in inches
			mvStr = String.format("%4.0f fps",Global.mv);
			bdStr = String.format("%1.3f in",Global.bd);
			blStr = String.format("%1.3f in",Global.bl);
			bhStr = String.format("%1.3f in",Global.bh);
			rtStr = String.format("%2.2f in",Global.rt);
		} else {
			// Metric - MV in meters/sec, Gun Parameters in cm
			mvStr = String.format("%4.0f m/s",Convert.feet2meters(Global.mv ));
			bdStr = String.format("%2.2f cm",Convert.in2cm(Global.bd));
			blStr = String.format("%2.2f cm",Convert.in2cm(Global.bl));
			bhStr = String.format("%2.2f cm",Convert.in2cm(Global.bh));
			rtStr = String.format("%2.2f cm",Convert.in2cm(Global.rt));
		}
		// Code to change the Zero Range to meters if the user has set distance units to meters.
		if ((prefs.getString("distance_units", "Meters")).equals("Yards")) {
			zrStr = String.format("%4.0f y",Global.zr);
		} else {
			zrStr = String.format("%d m",Convert.yards2meters(Global.zr));
		}
		
		String str = "BD: " + bdStr + "\nBC: " + bcStr + "\nBW: " + bwStr + "\nBL: " + blStr;
		idInfoTV1.setText(str);
		str = "MV: " + mvStr + "\nZR: " + zrStr + "\nBH: " + bhStr + "\nRT: " + rtStr;
		idInfoTV2.setText(str);
	}
	

	public void updateWindandRange() {
		String ws1Str, ws2Str, wdStr;
		// Wind speeds are held in mph. Direction is divided by 30 to give clock hours in either
		// unit, so 95 gives 3.17, printed as "  3 o'clk".
		if ((prefs.getString("wind_speed_units", "mph")).equals("mph")) {
			ws1Str = String.format("%2.0f mph",Global.ws1); // Miles / Hr
			ws2Str = String.format("%2.0f mph",Global.ws2); // Miles / Hr
			wdStr = String.format("%3.0f o'clk",Global.wd/30.0);  // o'clk
		} else {
			ws1Str = String.format("%2.0f m/s",Convert.mph2mps(Global.ws1)); // Meters / Sec
			ws2Str = String.format("%2.0f m/s",Convert.mph2mps(Global.ws2)); // Meters / Sec
			wdStr = String.format("%3.0f o'clk",Global.wd/30.0);  // o'clk
		}
		idWindTV1.setText(ws1Str);
		idWindTV2.setText(ws2Str);
		idWindDir.setText(wdStr);
		// The clock image is chosen from the same raw direction.
		updateClock(Global.wd);
	}
	
	public void updateSolutionHolds() {
		// Scales the stored Global holds in place, so it must run once per fresh :AB message; a
		// second call would multiply them again.
		String str;
		if (Global.outputUnits.equals("MOA")) {
			// Scale the holds by the mil-to-MOA factor
			Global.el *= 3.43775;
			Global.wd1 *= 3.43775;
			Global.wd2 *= 3.43775;
			if (!(prefs.getString("moa_type_units", "True")).equals("True")) {
				// Not true MOA, so apply the additional 1.047 factor
				Global.el *= 1.047;
				Global.wd1 *= 1.047;
				Global.wd2 *= 1.047;
			}
		}
		str = String.format("%3.2f", Global.el);
		idElevationTV.setText(str);
		// The sign picks the side: -0.5 shows as "0.50 L", while 0 and positive values are marked
		// R.
		if (Global.wd1 < 0) {
			str = String.format("%3.2f L", Math.abs(Global.wd1));
		} else {
			str = String.format("%3.2f R", Math.abs(Global.wd1));
		}
		idWindage1TV.setText(str);
		if (Global.wd2 < 0) {
			str = String.format("%3.2f L", Math.abs(Global.wd2));
		} else {
			str = String.format("%3.2f R", Math.abs(Global.wd2));
		}
		idWindage2TV.setText(str);
	}
	
	public void updateClock(double direction) {
		// Thirty units per clock hour, rounded: 95 gives 3 and p3, 350 gives 11.67, rounded to 12
		// and p12, so 0 and 12 both map to p12. Directions below -15 or from 375 up round outside
		// 0 to 12 and fall to p0.
		double directionClock = Math.round(direction/30.0);
		if (llClock != null) {
			if (directionClock == 0) {
				llClock.setBackgroundResource(R.mipmap.p12);
			} else if (directionClock == 1) {
				llClock.setBackgroundResource(R.mipmap.p1);
			} else if (directionClock == 2) {
				llClock.setBackgroundResource(R.mipmap.p2);
			} else if (directionClock == 3) {
				llClock.setBackgroundResource(R.mipmap.p3);
			} else if (directionClock == 4) {
				llClock.setBackgroundResource(R.mipmap.p4);
			} else if (directionClock == 5) {
				llClock.setBackgroundResource(R.mipmap.p5);
			} else if (directionClock == 6) {
				llClock.setBackgroundResource(R.mipmap.p6);
			} else if (directionClock == 7) {
				llClock.setBackgroundResource(R.mipmap.p7);
			} else if (directionClock == 8) {
				llClock.setBackgroundResource(R.mipmap.p8);
			} else if (directionClock == 9) {
				llClock.setBackgroundResource(R.mipmap.p9);
			} else if (directionClock == 10) {
				llClock.setBackgroundResource(R.mipmap.p10);
			} else if (directionClock == 11) {
				llClock.setBackgroundResource(R.mipmap.p11);
			} else if (directionClock == 12) {
				llClock.setBackgroundResource(R.mipmap.p12);
			} else {
				llClock.setBackgroundResource(R.mipmap.p0);
			}
		}
	}
	

	/**
	 * Fields are split with StringTokenizer, which merges adjacent commas, so an empty field
	 * shifts every later value one slot. On a NumberFormatException, or a NoSuchElementException
	 * from a short message, the fields parsed before the bad one keep their new values and the
	 * rest keep their old ones, and the display is still refreshed, except the holds of a bad :AB
	 * message, which would scale stale holds again.
	 */
	public void parseReceivedMessage(String msg) {
		// An empty message is ignored. The first field names the message type, and at most one of
		// the branches below matches it.
		if (!msg.isEmpty()) {
			String delims = ",";	//comma separated fields
			StringTokenizer st = new StringTokenizer(msg,delims);
			String msgType = st.nextToken();
			// For example ":A1,2800,0.505,175,0.308" sets MV 2800 fps, BC 0.505, weight 175 gr and
			// diameter 0.308 in.
			if (msgType.equals(":A1")) {	// Update Bullet and Gun Parameters
				try {
				Global.mv = Double.parseDouble(st.nextToken());
				Global.bc = Double.parseDouble(st.nextToken());
				Global.bw = Double.parseDouble(st.nextToken());
				Global.bd = Double.parseDouble(st.nextToken());
				} catch (NumberFormatException | NoSuchElementException e) {

				}
				// Now update the display
				updateBulletandGunParameters();
			} 
			// Carries bl, zr, bh and rt in that order, in the inch and yard units
			// updateBulletandGunParameters assumes; both :A1 and :A2 redraw both parameter panels.
			if (msgType.equals(":A2")) { // Update Gun Parameters
				try {
				Global.bl = Double.parseDouble(st.nextToken());
				Global.zr = Double.parseDouble(st.nextToken());
				Global.bh = Double.parseDouble(st.nextToken());
				Global.rt = Double.parseDouble(st.nextToken());
				} catch (NumberFormatException | NoSuchElementException e) {

				}
				// Now update the display
				updateBulletandGunParameters();
			}		
			// Carries temperature in Fahrenheit, pressure in inHg, humidity and latitude, in that
			// order.
			if (msgType.equals(":A3")) { // Update Environment Parameters
				try {
				Global.temp = Double.parseDouble(st.nextToken());
				Global.pres = Double.parseDouble(st.nextToken());
				Global.hum = Double.parseDouble(st.nextToken());
				Global.lat = Double.parseDouble(st.nextToken());
				} catch (NumberFormatException | NoSuchElementException e) {

				}
				updateEnvironmentWidgets();
			}		
			if (msgType.equals(":AB")) { // Update the Wind and Range fields
				try {
				// The first field is a unit name, not a number; only MOA makes updateSolutionHolds
				// rescale. Global.rng is overwritten from the message, but the range field text is
				// not rewritten here.
				Global.outputUnits = st.nextToken();
				Global.el = Double.parseDouble(st.nextToken());
				Global.wd1 = Double.parseDouble(st.nextToken());
				Global.wd2 = Double.parseDouble(st.nextToken());
				Global.rng = Double.parseDouble(st.nextToken());
				Global.ws1 = Double.parseDouble(st.nextToken());
				Global.ws2 = Double.parseDouble(st.nextToken());
				Global.wd = Double.parseDouble(st.nextToken());
				} catch (NumberFormatException | NoSuchElementException e) {
					// On a short or bad message the wind panel is still redrawn from whatever
					// fields were set, and the holds are left as they were.
					updateWindandRange();
					return;
				}
				// Holds are converted only after all eight fields parsed, since the conversion
				// multiplies the stored values in place.
				updateWindandRange();
				updateSolutionHolds();
			}		
		}
		
	}
	

	private void CheckBlueToothState(){
		// A null adapter means the device has no Bluetooth, and nothing is done.
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()){
				if (bluetoothAdapter.isDiscovering()){
				}
			} else {
				// The answer from the system dialog comes back tagged with REQUEST_ENABLE_BT.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
	}	


	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Re-runs the check whatever the result code, so the enable request is shown again while
		// Bluetooth stays off.
		if (requestCode == REQUEST_ENABLE_BT) CheckBlueToothState();
	 	if(requestCode==REQUEST_PAIRED_DEVICE){
	 		if(resultCode==Activity.RESULT_OK){
	 			// Keeps an existing poller; a new one is built from Global.btAddress, which must
	 			// already hold the chosen device's address when the picker returns OK.
	 			if (kPoller == null) {
					kPoller = new KestrelPoller(Global.btAddress);
				}
				// Starting is skipped while Global.btConnected is true; kUpdate is what onResume
				// checks to show the connected icon.
				if (!Global.btConnected) {
					kPoller.start();
					System.out.println("-->kPoller Started!");
					Global.kUpdate = 1;
					setConnectedState();
				}
			}
		}
	}

    
	@Override  
	public boolean onTouchEvent(MotionEvent me) {  
	    // Activity.onTouchEvent sees only touches that no view consumed, so range scrolling works
	    // on the empty parts of the screen.
	    return gestureScanner.onTouchEvent(me);  
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps, presses and flings are ignored.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Only mostly vertical drags change the range. distanceY is the previous minus the current
		// position, so dragging up adds to the range. With step 5, 500 and distanceY 12 give 506,
		// cut down to the step as 505; distanceY 7 gives 503.5, rounded to 504 and cut back to
		// 500, so small drags are absorbed.
		if (Math.abs(distanceY) > Math.abs(distanceX)) {
    		if ((prefs.getString("range_step", "1")).equals("1")) {
    			// Step 1 divides the drag by 10 and the others by 2, so the finest step moves less
    			// per pixel.
    			Global.rng = Global.rng + (distanceY / 10.0f);
    			Global.rng = Math.round(Global.rng);
    			Global.rng = Global.rng - (Global.rng % 1);
    		} else if ((prefs.getString("range_step", "5")).equals("5")) {
    			Global.rng = Global.rng + (distanceY / 2.0f);
    			Global.rng = Math.round(Global.rng);
    			Global.rng = Global.rng - (Global.rng % 5);
    		} else if ((prefs.getString("range_step", "10")).equals("10")) {
    			Global.rng = Global.rng + (distanceY / 2.0f); 
    			Global.rng = Math.round(Global.rng);
    			Global.rng = Global.rng - (Global.rng % 10);
    		} else if ((prefs.getString("range_step", "25")).equals("25")) {
    			Global.rng = Global.rng + (distanceY / 2.0f);
    			Global.rng = Math.round(Global.rng);
    			Global.rng = Global.rng - (Global.rng % 25);
    		}
    		// Clamped to 0 to 4000 as with the buttons; the field update fires the watcher, which
    		// rebuilds Global.rngStr.
    		if (Global.rng <= 0) Global.rng = 0;
    		if (Global.rng >= 4000) Global.rng = 4000;
    		String rStr = String.format("%d", (int)Global.rng);
    		idRangeET.setText(rStr);
		}
		return false;
	}

}
