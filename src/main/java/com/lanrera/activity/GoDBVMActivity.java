/*
 * Bridges a native engine, loaded from the ggodb library and reached through the static gWrap, to
 * Android services and UI. The engine calls in through the GoDBIface callbacks. onGoDBSetOsVar and
 * onGoDBGetOsVar take string keys normalised by fixOsVar, then either answer at once or pack the
 * request into a Bundle posted to GoDBHandler, which does intent, dialog, Bluetooth, GPS and media
 * work on the main looper. Results go back as gWrap.postNotify calls with numeric codes, sent from
 * handler branches, worker threads, onActivityResult and the lifecycle methods. Touch, key and
 * keyboard-visibility events flow the other way through onGoDBTouch and onGoDBKeyDown, with
 * coordinates divided by the sx/sy scale kept by onResizeScreen. gWrap starts null and is cleared
 * in onDestroy, so nearly every notification path checks it first.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanrera.camera.GMicr;
import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBIface;
import com.lanrera.embedbrow.GoDBWrap;
import com.lanrera.misc.GMosambee;
import com.lanrera.notifications.GRegisterToSyncServer;
import com.lanrera.security.GPKBS2;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.openda.apps.qxmobilewarehouse.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoDBVMActivity extends Activity implements GoDBIface,LocationListener,OnGKeyboardVisibilityListener{

	/**
	 * Static engine handle shared by the static handler classes, anonymous threads and lifecycle
	 * code; setting it to null in onDestroy silences every later callback that checks it.
	 */
	public static  GoDBWrap gWrap = null;
	/**
	 * Filled from the "bdbname" bundle string in onCreate. Other paths derive from it: *EXEDIR and
	 * the QR output cut it after the last "/", and the list view appends ".db". For example,
	 * "/sdcard/app/main" gives the directory "/sdcard/app/" and the database
	 * "/sdcard/app/main.db".
	 */
	public static  String appPath = "";
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord when the btdevconnectpaired branch
	 * opens a socket to a paired device.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set true in onCreate and onResume, false in onPause and onDestroy, so it reflects whether
	 * the activity is in the foreground.
	 */
	public static boolean isActive = false;
	public static boolean useOpenGL = false;
	public static int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * The notification flags below are written by onGoDBSetOsVar; "1" sets a flag and any other
	 * value clears it.
	 */
	public static boolean launchOnNotification = false;
	public static boolean bringApptoForeground = false;
	public static boolean addToNotificationBar = false;
	public static boolean playSoundOnNotification = false;
	public static boolean lightsOnNotification = false;
	public static boolean vibrateOnNotification = false;
	/**
	 * Unlike the flags above, only exactly "1" or "0" changes this; any other value leaves it as
	 * it was. *USEDEVELCERTS in onGoDBGetOsVar reports it back.
	 */
	public static boolean useDevelCert = false;
	/**
	 * Background upload settings come from the *bgupldurl, *bgfoldertomonitor and
	 * *bgfoldermonitorintervalms osvars. shouldMonitorBgFolder is set before the upload thread
	 * starts and cleared before it is interrupted.
	 */
	static String backGroundUploadUrl = "";
	static String backGroundFolderToMonitor = "";
	static boolean shouldMonitorBgFolder = false;
	/**
	 * Default interval of 5000 ms; it is replaced only when the osvar value parses as a long, so
	 * "abc" keeps the old value and is logged.
	 */
	static long bgMonitorIntervalMs = 5000;
	public static boolean webViewZoomEnable = false;
	public static boolean flashEnable = false;
	
	/**
	 * Written only by the static initializer, and true only when ggodb loaded; onCreate uses it to
	 * choose between the error dialog and normal setup.
	 */
	static boolean isLoaded = false;
	
	/**
	 * Physical display size in pixels from DisplayMetrics; these are the numerators of the sx/sy
	 * scale factors.
	 */
	int deviceScrWidth;
	int deviceScrHeight;
	Dialog dialog;
	BluetoothAdapter  mBluetoothAdapter;
	/**
	 * Bluetooth connection state, filled step by step by the connect worker in GoDBHandler and
	 * torn down by cleanUpBT in a fixed order.
	 */
	BluetoothSocket   btSocket = null;
	OutputStream btOutputStream = null;
	InputStream  btInputStream = null;
	BtThreadReader btReader = null;
	GView mView;
	GLView mGView;
	/**
	 * GoDBHandler uses the Handler constructor without a looper, so it binds to the thread that
	 * constructs the activity and runs every posted request there.
	 */
	private GoDBHandler gHandler = new GoDBHandler(this,GoDBVMActivity.this);
	/**
	 * Holds the values of keys that begin with "**" as they arrive through onGoDBSetOsVar;
	 * onGetProperty reads them back.
	 */
	private Properties gprops = new Properties();
	static {
		// Runs once when the class loads. A missing ggodb is recorded in isLoaded and reported to
		// the user in onCreate; a missing opencv_java3 is only logged, and startup continues
		// without it.
		try
		{
			System.loadLibrary( "ggodb" );
			isLoaded = true;
		} 
		catch (UnsatisfiedLinkError err) 
		{
			String stackTrace = GUtils.getStackTrace(err);
			Log.e("GoDB", "failed to System.loadLibrary(ggodb) " + stackTrace);
		}
		
		try
		{
			System.loadLibrary( "opencv_java3" );
		} 
		catch (UnsatisfiedLinkError err) 
		{
			Log.e("GoDB", "Warning could not load opencv");
		}
	}

	/**
	 * Densities truncated to whole numbers; *devppi returns the larger of the two.
	 */
	int xdpi;
	int ydpi;
	/**
	 * Default platform string. onCreate replaces it with "Android<width>X<height>", for example
	 * "Android720X1280", and a non-empty *deviceresolution value overrides it afterwards.
	 */
	protected String deviceStr = "Android";
	/**
	 * Engine canvas size and the device-to-engine scale. With a 1080-pixel-wide screen and an
	 * engine width of 540, sx is 2, so a touch at x 300 reaches the engine as 150.
	 */
	int godbW = -1;
	int godbH = -1;
	float sx = 1;
	float sy = 1;
	MediaPlayer player;
	String packName = null;
	DisplayMetrics dm= new DisplayMetrics();
	public GEditText  hiddenText = null;
	/**
	 * Uptime of the last forwarded back press, used by onBackPressed to drop quick repeats.
	 */
	long prevBackPressed = 0;
    long startTime = SystemClock.uptimeMillis();
	long endTime = SystemClock.uptimeMillis();
    long dt = 0;
	int ctr = 0;
	int paintCount = 0;
	/**
	 * When true, back presses are still throttled but are not forwarded to the engine.
	 */
	boolean disableBackKeyNotification = false;
	/**
	 * Each worker thread is started only when no earlier instance is alive, and onDestroy
	 * interrupts and joins it.
	 */
	private Thread bgFileUpldThread = null;
	Runnable bgUpldRunnable = new BgUpldRunnable(this);
	private NativeDownThread nativeDnldThread = null;
	
	/**
	 * pm is non-null exactly while a wake lock object exists; setWakeLock uses it as the "created"
	 * marker.
	 */
	PowerManager pm = null;
	WakeLock wl = null;
	/**
	 * Message strings fetched by *GETSMSCOUNT, kept so that *GETSMSFROMSTORE can read them later
	 * by a 1-based index.
	 */
	ArrayList<String> smsResults = null;
	
	
	/**
	 * The status bar counts as showing whenever FLAG_FULLSCREEN is not set on the window.
	 */
	public boolean isStatusBarShowing() {
		return !_isFullScreen();
	}
	
	public boolean _isFullScreen() {
		  return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// When the native library is missing, a dialog whose Exit button finishes the activity is
		// queued. The second isLoaded check below skips the rest of setup, so the engine is never
		// touched.
		if(!isLoaded)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setIcon(R.drawable.icon);
				builder.setTitle("GoDB Library Error");
				builder.setMessage("Critical Error:: GoDB Shared Library module missing in the package for processor type " + System.getProperty("os.arch") + ". Make sure you have included this architecture in Android Loader, while packaging the app.");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						GoDBVMActivity.this.finish();
					}});

			AlertDialog alert = builder.create();
			alert.show();
		}
		
		super.onCreate(savedInstanceState);
		
		if(isLoaded)
		{
			// Reads the engine path from the bundle handed to onCreate; every later path derived
			// from appPath depends on this value.
			appPath = savedInstanceState.getString("bdbname");
			// requestWindowFeature has to run before any setContentView call, which is why it
			// comes ahead of both content branches below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setFullScreen(true);
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			deviceScrWidth = dm.widthPixels;
			deviceScrHeight = dm.heightPixels;
			// Passing the device size as the engine size makes sx and sy 1 until the engine
			// reports a size of its own through onResizeScreen.
			onResizeScreen(deviceScrWidth, deviceScrHeight);
			xdpi = (int)dm.xdpi;
			ydpi = (int)dm.ydpi;
			
			deviceStr = "Android" + deviceScrWidth + "X" + deviceScrHeight;
			GUtils.handleContext(this);
			GUtils.handleGoDBActivity(this);
			
			// When GLES 2.0 is present the GL view is the whole content, and only useOpenGL and
			// mGView are set. Only the canvas branch looks up mView and hiddenText from the layout
			// and wires them to this activity.
			if(GUtils.detectOpenGLES20(this)){
				useOpenGL = true;
				mGView = new GLView(this, this);
				setContentView(mGView);
			}else{
				setContentView(R.layout.main);
				mView = findViewById(R.id.gview);
				// hiddenText stays hidden until the engine asks for the keyboard. gTextWatcher
				// forwards what the user types in it to the engine as key presses.
				hiddenText = findViewById(R.id.edittext);		 
				hiddenText.setVisibility(View.GONE);
				hiddenText.setGActivity(this);
				mView.setFocusable(true);
				mView.requestFocus();
				mView.setGActivity(this);
				hiddenText.addTextChangedListener(gTextWatcher);
				
			}
				Log.d("GoDB", "onCreate called");
				isActive = true;
				orientation = getResources().getConfiguration().orientation;
				// This activity is its own keyboard listener, so layout changes end up in
				// onGVisibilityChanged and update isSoftkeyBoardOpen.
				setKeyboardListener(this);
			
		}
	}

	
	/**
	 * Registers two receivers each time it is called. Attach events are reported as 215/1 after a
	 * 5-second delay. Detach events are reported as 215/2 at once, and only when the intent
	 * carries a device extra.
	 */
	private void registerUSBEvents(){
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
		        	
		        	// The 5-second wait runs on its own thread so the receiver's onReceive returns
		        	// immediately instead of blocking the main thread.
		        	new Thread(new Runnable(){
						public void run() {
							try {
								Thread.sleep(5000);
								if (gWrap != null) {
									gWrap.postNotify(gWrap.tbc, 215, 1, "ACTION_USB_DEVICE_ATTACHED", "ACTION_USB_DEVICE_ATTACHED");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
			        }).start();
		        }}}, filter);
		
		IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
		            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		            if (device != null) {
		            	if (gWrap != null) {
							gWrap.postNotify(gWrap.tbc, 215, 2, "ACTION_USB_DEVICE_DETACHED", "ACTION_USB_DEVICE_DETACHED");
						}
		            }
		        }
		    }
		}, detachFilter);
	}
	
	/**
	 * Returns early only when fullscreen is requested and already on; every other call adds or
	 * clears FLAG_FULLSCREEN, even when the flag already has the requested state.
	 */
	private void setFullScreen(boolean shouldBe)
	{
		boolean isCurrentlyFullScreen = _isFullScreen();

		if(shouldBe && isCurrentlyFullScreen)
			return;

		Window window = getWindow();

		if(shouldBe){

			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{

			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Once the engine reports it has initialised, notifications that GUtils queued while it was
	 * not ready are delivered to it.
	 */
	@Override
	public void onGoDBInit(){
		if (gWrap != null) {
			GUtils.postPendingNotifications(GoDBVMActivity.this, gWrap);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * A press ignored by the check below resets prevBackPressed to 0, so the next press always
	 * goes through. Presses at 1000 and 1200 ms send the first and drop the second; a third at
	 * 1300 is then sent as 210/1 "skey" "back". super.onBackPressed is never called, so back never
	 * closes the activity by itself.
	 */
	@Override
	public void onBackPressed(){
		long now = SystemClock.uptimeMillis();

		// a second back press within 300 ms is ignored
		if(now-prevBackPressed<300){
			prevBackPressed = 0;
			Log.d("GoDB", "Ignoring BackPressed " + now + "," + prevBackPressed + "," + (now - prevBackPressed));
			return;
		}
		else{
				prevBackPressed = now;
				Log.d("GoDB", "Sending BackPressed");
				if (gWrap != null && !disableBackKeyNotification) {
					gWrap.postNotify(gWrap.tbc, 210, 1, "skey", "back");
				}
			
		}
	}


	

	/**
	 * The engine is stopped first, then the dialog, pending handler messages, player, Bluetooth
	 * and wake lock are released. gWrap is cleared before the worker threads are interrupted and
	 * joined, so their notifications no longer reach the engine. Each join blocks the main thread
	 * until that thread ends, and any exceptions are ignored.
	 */
	@Override
	protected void onDestroy(){

 		if(gWrap!=null ) {
			gWrap.stopGoDB();
		}
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
		if(gHandler != null){
			gHandler.removeCallbacksAndMessages(null);
		}
		cleanUpPlayer();
		cleanUpBT();
		setWakeLock(false);
		super.onDestroy();
		isActive = false;
		gWrap = null; 
		try{
			// The monitor flag is cleared before the interrupt, so the upload thread sees the stop
			// request even when it is not blocked at that moment.
			if(bgFileUpldThread != null && bgFileUpldThread.isAlive()){
				shouldMonitorBgFolder = false;
				bgFileUpldThread.interrupt();
				bgFileUpldThread.join();
			}
		}catch (Exception e) {
			
		}
		try{
			if(nativeDnldThread != null && nativeDnldThread.isAlive()){
				nativeDnldThread.interrupt();
				nativeDnldThread.join();
			}
		}catch (Exception e) {
			
		}
		
		try{
			if(upldFileThread != null && upldFileThread.isAlive()){
				upldFileThread.interrupt();
				upldFileThread.join();
			}
		}catch (Exception e) {
			
		}
		Log.d("GoDB", "onDestroy called");
	}



	/**
	 * The GL view redraws its whole surface on request. The canvas view invalidates only the dirty
	 * rectangle: x 10, y 20, w 100, h 50 invalidates (10,20)-(110,70). postInvalidate can be
	 * called from any thread.
	 */
	@Override
	public void onGoDBPaint(int tbc,int x, int y, int w, int h)
	{ 
			if (gWrap != null) {
				if (useOpenGL) {
					mGView.requestRender();
				} else {
					mView.postInvalidate(x, y, x + w, y + h);
				}
			}

	}
	
	/**
	 * The engine asking to exit simply finishes the activity; onDestroy then does the cleanup.
	 */
	@Override
	public void onGoDBExit()
	{
		finish();
	}


	/**
	 * Maps each "*list…" key to a static setter on GListViewActivity; the values take effect the
	 * next time the list view opens. Unknown "*list" keys are ignored without any message.
	 */
	void handleOsVarForListView(String name,String val){
		if(name.equalsIgnoreCase("*listtitle")){
			GListViewActivity.title = val; 
		}else if(name.equalsIgnoreCase("*listbackgroundcolor")){
			GListViewActivity.setBackGroundColor(val);
		}else if(name.equalsIgnoreCase("*listtextalignment")){
			GListViewActivity.setListTextAlignment(val);
		}
		else if(name.equalsIgnoreCase("*listforegroundcolor")){
			GListViewActivity.setForeGroundColor(val);
		}else if(name.equalsIgnoreCase("*listhighlightergradientcolors")){
			GListViewActivity.setHighlightGradientColors(val);
		}else if(name.equalsIgnoreCase("*listdividergradientcolors")){
			GListViewActivity.setDividerGradientColors(val);
		}else if(name.equalsIgnoreCase("*listdividerwidth")){
			GListViewActivity.setDividerWidth(val);
		}else if(name.equalsIgnoreCase("*listtitletextalignment")){
			GListViewActivity.setTitleTextAlignment(val);
		}else if(name.equalsIgnoreCase("*listtitletextsize")){
			GListViewActivity.setTitleTextSize(val);
		}else if(name.equalsIgnoreCase("*listtitleheight")){
			GListViewActivity.setTitleHeight(val);
		}else if(name.equalsIgnoreCase("*listtitletextcolor")){
			GListViewActivity.setListTitleTextColor(val);
		}
	}

	
	/**
	 * Central setter. The name is normalised by fixOsVar, and rawVal is decoded with the default
	 * charset, with null treated as "". Exact-name checks run before the prefix checks ("**",
	 * "*list", "*set3gstate", the bt and qrscan prefixes), so a key listed earlier always wins.
	 * Requests that touch the UI or start activities are posted to gHandler; the rest update
	 * fields immediately.
	 */
	@Override
	public void onGoDBSetOsVar(String name,byte[] rawVal) {
		if(name != null){
			String s = fixOsVar(name); 
			String val = null;
			if(rawVal == null)
				val = "";
			else
				val = new String(rawVal);
			
			if (s.equalsIgnoreCase("*registerforusbevents")) {
				Log.d("GoDB","Registering for USB Events");
				registerUSBEvents();
			}else if(s.equalsIgnoreCase("*setnativekeyboardtype")){
				// "NUMBERPAD" gives a signed decimal number pad. "TEXT" gives a text keyboard with
				// the password variation and no suggestions. Any other value leaves the input type
				// unchanged.
				if (val.equalsIgnoreCase("NUMBERPAD")) {
					Log.d("GoDB","setnativekeyboardtype set to numeric ");
					onKeyboardSetInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);//allows minus and decimal
				}else if(val.equalsIgnoreCase("TEXT")){
					Log.d("GoDB","setnativekeyboardtype set to text ");
					onKeyboardSetInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}else if(s.equalsIgnoreCase("*bgfoldermonitorintervalms")){
				try{
					bgMonitorIntervalMs = Long.parseLong(val);
				}catch (Exception e) {
					Log.e("GoDB", "failed to set bgfoldermonitorintervalms " + val);
				}
			}else if(s.equalsIgnoreCase("*httpdnldthread")) {
				// A request made while a download is still running is dropped. The value is split
				// on single spaces: one token or two are passed to NativeDownThread, and three or
				// more start nothing.
				if(nativeDnldThread != null && nativeDnldThread.isAlive()) return;
				String[] vals = val.split("\\ ");
				if(vals != null && vals.length <= 2){
					nativeDnldThread = new NativeDownThread(GoDBVMActivity.this,vals[0],vals.length == 2?vals[1]:null);//make sure not more than 2 args are specified
					nativeDnldThread.start();
				}
			}else if(s.equalsIgnoreCase("*bgfoldertomonitor")){
				backGroundFolderToMonitor = val;
			}else if(s.equalsIgnoreCase("*bgupldurl")){
				backGroundUploadUrl = val;
			}else if(s.equalsIgnoreCase("*bgupldstart")){
				// Starts at most one upload thread, and sets the monitor flag before start so the
				// runnable sees it as soon as it runs.
				if(bgFileUpldThread != null && bgFileUpldThread.isAlive()) return;
				shouldMonitorBgFolder = true;
				bgFileUpldThread = new Thread(bgUpldRunnable);
				bgFileUpldThread.start();
			}else if(s.equalsIgnoreCase("*bgupldstop")){
					// Clears the monitor flag and interrupts the thread without joining it, so the
					// thread may still be finishing its current step when this returns.
					if (bgFileUpldThread == null || !bgFileUpldThread.isAlive()) return;
					shouldMonitorBgFolder = false;
					try {
						bgFileUpldThread.interrupt();
					} catch (Exception e) {
					}
				}else if(s.equalsIgnoreCase("*disablebkntotification") && val.equals("1")){
					Log.d("GoDB", "*disablebkntotification set to 1");
					disableBackKeyNotification = true;
				}else if(s.equalsIgnoreCase("*disablebkntotification") && val.equals("0")){
					Log.d("GoDB", "*disablebkntotification set to 0");
					disableBackKeyNotification = false;
				}
				else if(s.equalsIgnoreCase("*showstatusbar")){
					// Sent as a generic name/value message; GoDBHandler changes the window flags
					// on the main looper, where "1" shows the status bar and "0" hides it.
					Bundle b = new Bundle();
					b.putString("name", "*showstatusbar");
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*addtonotification")){
					// The notification text is the raw value, and the title is the application
					// label from PackageManager.
					String appLabel = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
					GUtils.gCreateNotification(this, appLabel,  val);
				}else if(s.equalsIgnoreCase("*launchintent")){
					Bundle b = new Bundle();
					b.putString("intent", "intent");
					b.putString("action", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*startocr")){
					Bundle b = new Bundle();
					b.putString("startocr", "startocr");
					b.putString("action", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*launchcamerawithrect")){
					Bundle b = new Bundle();
					b.putString("launchcamerawithrect", "launchcamerawithrect");
					b.putString("action", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}				
				else if(s.equalsIgnoreCase("*launchactivity")){ //package|className or package|className|intentAction
					Bundle b = new Bundle();
					b.putString("launchactivity", "launchactivity");
					b.putString("action", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*launchactivitywithparams")){ //packageName|className|jsonString
					Bundle b = new Bundle();
					b.putString("launchactivitywithparams", "launchactivitywithparams");
					b.putString("action", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*showlist")){
					Bundle b = new Bundle();
					b.putString("showlist", "showlist");
					b.putString("sql", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*showwebview")){
					Bundle b = new Bundle();
					b.putString("showwebview", "showwebview");
					b.putString("url", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*webviewzoom")){
					if(val.equals("1"))
						webViewZoomEnable = true;
					else
						webViewZoomEnable = false;
				}
				else if (s.indexOf("**") == 0) {
					// Any key still starting with "**" after normalisation is stored verbatim in
					// gprops instead of being acted on.
					gprops.put(s, val);
				}
				else if(s.toLowerCase().startsWith("*list")){
					// Reached only by "*list" keys that no exact check above matched;
					// handleOsVarForListView decides which of them mean anything.
					handleOsVarForListView(s, val);
				}
				else if(s.toLowerCase().startsWith("*set3gstate")){
					// "0" maps to action 2 (disable) and "1" to action 1 (enable); the status
					// returned by handle3gState is discarded.
					if(val.equals("0")) handle3gState(2);
					if(val.equals("1")) handle3gState(1);
				}else if(s.toLowerCase().startsWith("*btdevshowpaired")){
					Bundle b = new Bundle();
					b.putString("btdevshowpaired", "");
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.toLowerCase().startsWith("*btdevconnectpaired")){
					// The device address travels in the bundle; the handler connects on a worker
					// thread and reports the outcome with code 220.
					Bundle b = new Bundle();
					b.putString("btdevconnectpaired", "");
					b.putString("btdevaddress",val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.toLowerCase().startsWith("*btdevsenddata")){
					// Both the decoded text and the raw bytes are posted; the handler sends only
					// the raw bytes, after un-escaping them.
					Bundle b = new Bundle();
					b.putString("btdevsenddata", "");
					b.putString("data",val);
					b.putByteArray("rawdata",rawVal);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.toLowerCase().startsWith("*btdevclose")){
					Bundle b = new Bundle();
					b.putString("btdevclose", "");
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.toLowerCase().startsWith("*qrscan")) {
					Bundle b = new Bundle();
					b.putString("name", s);
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*detectlp")){
					// Switches onTouchEvent to onDetectLPTouchEvent, which holds back the down
					// event and can report long presses.
					if(val.equals("1")) shouldEnableLPDetect = true;
					else shouldEnableLPDetect = false;
				}else if(s.equalsIgnoreCase("*addtonotificationbar")){
					if(val.equals("1")) addToNotificationBar = true;
					else addToNotificationBar = false;
				}else if(s.equalsIgnoreCase("*launchonnotification")){
					if(val.equals("1")) launchOnNotification = true;
					else launchOnNotification = false;
				}else if(s.equalsIgnoreCase("*bringtofgonnotification")){
					if(val.equals("1")) bringApptoForeground = true;
					else bringApptoForeground = false;
				}else if(s.equalsIgnoreCase("*notificationsoundon")){
					if(val.equals("1")) playSoundOnNotification = true;
					else playSoundOnNotification = false;
				}else if(s.equalsIgnoreCase("*notificationlightson")){
					if(val.equals("1")) lightsOnNotification = true;
					else lightsOnNotification = false;
				}else if(s.equalsIgnoreCase("*notificationvibrateon")){
					if(val.equals("1")) vibrateOnNotification = true;
					else vibrateOnNotification = false;
				}else if(s.equalsIgnoreCase("*deviceresolution")){
					// An empty value is ignored, so the detected "Android<w>X<h>" string stays.
					if(!val.equals(""))
						deviceStr = val;//allow override
				}else if(s.equalsIgnoreCase("*USEDEVELCERTS")){
					if(val.equals("1")) useDevelCert = true;
					if(val.equals("0")) useDevelCert = false;
				}else if(s.equalsIgnoreCase("*wakelock")){//set this to 1 or 0 and it sets/clears lock
					if(val.equals("1")) setWakeLock(true);
					if(val.equals("0")) setWakeLock(false);
				}
				else if(s.equalsIgnoreCase("*ezepay")){
					Bundle b = new Bundle();
					b.putString("ezepay", "ezepay");
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*billdeskpay")){
					Bundle b = new Bundle();
					b.putString("billdeskpay", "billdeskpay");
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if (s.equalsIgnoreCase("*mosambeepay")) {
					Bundle b = new Bundle();
					b.putString("mosambeepay", "mosambeepay");
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if (s.equalsIgnoreCase("*mswipepay")) {
					Bundle b = new Bundle();
					b.putString("mswipepay", "mswipepay");
					b.putString("value", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*pickdate")){//format sd=yyyyMMdd&ed=yyyyMMdd&cd=yyyyMMdd sd=mindate ed=maxdate cd=defaultset
					Bundle b = new Bundle();
					b.putString("pickdate", "pickdate");
					b.putString("date", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*picktime")){//format HHmm
					Bundle b = new Bundle();
					b.putString("picktime", "picktime");
					b.putString("time", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*recordaudio")){
					Bundle b = new Bundle();
					b.putString("recordaudio", "recordaudio");
					b.putString("file", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*launchmime")){//file|mimetype
					Bundle b = new Bundle();
					b.putString("launchmime", "launchmime");
					String[] parts =GUtils.csv2Array(val, "|");
					// Requires exactly "file|mimetype"; any other shape returns without posting
					// anything.
					if(parts == null || parts.length != 2) return;
					b.putString("file", parts[0]);
					b.putString("mimetype", parts[1]);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*playvideo")){
					Bundle b = new Bundle();
					b.putString("playvideo", "playvideo");
					b.putString("file", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*playaudio")){
					Bundle b = new Bundle();
					b.putString("playaudio", "playaudio");
					b.putString("file", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*sendemail")){
					Bundle b = new Bundle();
					b.putString("sendemail", "sendemail");
					b.putString("json", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}
				else if(s.equalsIgnoreCase("*installapk")){
					Bundle b = new Bundle();
					b.putString("installapk", "installapk");
					b.putString("file", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(s.equalsIgnoreCase("*devnotifications")){
					Bundle b = new Bundle();
					b.putString("devnotifications", "devnotifications");
					b.putString("val", val);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler);
					m.sendToTarget();
				}else if(!s.toUpperCase().startsWith("*AFARIA_")){
					if(s.equalsIgnoreCase("*settextnative")){
						Bundle b = new Bundle();
						b.putString("settextnative", "settextnative");
						b.putString("text", val);
						Message m = Message.obtain();
						m.setData(b);
						m.setTarget(gHandler);
						m.sendToTarget();
					}else if(s.equalsIgnoreCase("*flashenable")){
						if(val.equals("1"))
							flashEnable = true;
						else
							flashEnable = false;
					}
					
					else if(s.equalsIgnoreCase("*wlinvoke")){ //need to impl
						
					}else if(s.equalsIgnoreCase("*htmltopdf")){ //need to impl
						
					}else if(s.equalsIgnoreCase("*detectocr")){ 
						Bundle b = new Bundle();
						b.putString("*detectocr", s);
						b.putString("val", val);
						Message m = Message.obtain();
						m.setData(b);
						m.setTarget(gHandler);
						m.sendToTarget();
					}else if(s.equalsIgnoreCase("*imageclipmaxrect")){ 
						Bundle b = new Bundle();
						b.putString("*imageclipmaxrect", s);
						b.putString("val", val);
						Message m = Message.obtain();
						m.setData(b);
						m.setTarget(gHandler);
						m.sendToTarget();
					}else if (s.equalsIgnoreCase("*pickimage")) {
						if (val == null) val = "";
						if (!val.equalsIgnoreCase("single")) {
							val.equalsIgnoreCase("multiple");
						}
					} else {
						// Unmatched keys reach GoDBHandler as a name/value pair. Only the qrscan,
						// status-bar and camera-preview names act there; for the others the final
						// branch finds no title or message and shows nothing.
						Bundle b = new Bundle();
						b.putString("name", s);
						b.putString("value", val);
						Message m = Message.obtain();
						m.setData(b);
						m.setTarget(gHandler);
						m.sendToTarget();
					}
				}
		}
	}

	/**
	 * The lock is created once and is not reference counted, so repeated "1" calls need only one
	 * release. Releasing also drops pm and wl, so the next "1" builds a fresh SCREEN_DIM lock.
	 */
	private void setWakeLock(boolean set){
		if(!set){
			if(pm != null){
				if(wl != null) wl.release();
				wl = null;
				pm = null;
			}
		}else{
			 if(pm == null){
				 pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			     wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GoDBTag");
			     wl.setReferenceCounted(false);
				}
			wl.acquire();
		}
	}
	
	// action: 0 = query state, 1 = enable mobile data, 2 = disable mobile data
	int handle3gState(int action){
		// Queries (action 0) return 1 or 0. Switches (1 or 2) return 1 once the call is made. Any
		// reflective failure returns -1. Builds up to FROYO go through the telephony path, later
		// ones through ConnectivityManager.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			return _handle3gStateBelow2dot2(action);
		}else{
			return _handle3gStateAbove2dot2(action);
		}
		
	}
	
	/**
	 * Reads mobile-data state with the non-public getMobileDataEnabled, and switches it by calling
	 * setMobileDataEnabled on the service object held in the manager's "mService" field. A missing
	 * method or field lands in the catch, giving -1.
	 */
	int _handle3gStateAbove2dot2(int action){
		int ret = -1;
		try {
			if (action == 0) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				Class<? extends ConnectivityManager> mainClassOfConnectivityManager = mConnectivityManager.getClass();
				Method hiddenConnectivityManagerMethod = mainClassOfConnectivityManager.getDeclaredMethod("getMobileDataEnabled");
				hiddenConnectivityManagerMethod.setAccessible(true);
				ret = (Boolean) hiddenConnectivityManagerMethod.invoke(mConnectivityManager) == true ? 1 : 0;
			} else {
				ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				Class<?> iConnectivityManagerClass = Class.forName(conman.getClass().getName());
				Field iConnectivityManagerField = iConnectivityManagerClass.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				Object iConnectivityManager = iConnectivityManagerField.get(conman);
				Class<?> iConnectivityManagerClass2 = Class.forName(iConnectivityManager.getClass().getName());
				Method setMobileDataEnabledMethod = iConnectivityManagerClass2.getDeclaredMethod("setMobileDataEnabled",Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				
				if (action == 1) {
					setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
				}
				if (action == 2) {
					setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
				}
				// Reports 1 for any action other than 0, including values outside 1 and 2 that
				// invoke nothing.
				ret = 1;
			}
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
		
	}
	
	/**
	 * The state counts as enabled only when getDataState is DATA_CONNECTED. Switching goes through
	 * the non-public getITelephony stub, and any action other than 1 calls
	 * disableDataConnectivity.
	 */
	int _handle3gStateBelow2dot2(int action){
		int ret;
		try {
			ret = 1;
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			int isEnabled;
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				isEnabled = 1;
			} else {
				isEnabled = 0;
			}
			if (action == 0) {
				ret = isEnabled;
			} else {
				Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
				Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
				getITelephonyMethod.setAccessible(true);
				Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
				Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
				Method dataConnSwitchmethod;
				if (action == 1) {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity"); 
				}else{
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
				}
				dataConnSwitchmethod.setAccessible(true);
				dataConnSwitchmethod.invoke(ITelephonyStub);
			}
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}
	
	// replaces a leading prefix (matched case-insensitively) with "*"
	static String stripStrIC(String source, String prefix){
		// The prefix is matched anywhere in the lowercased source, and everything up to the end of
		// the match is replaced by "*". For example, "*System.IMEI" becomes "*IMEI" while keeping
		// the case of the rest. A null source throws inside the try, is logged, and comes back as
		// null.
		try{
			String lowerSource = source.toLowerCase();
			prefix = prefix.toLowerCase();
			int idx = lowerSource.indexOf(prefix);
			if(idx >= 0){
				source = "*" + source.substring(idx + prefix.length());
			}
		}catch (Exception e) {
			Log.e("GoDB", "failed to set stripStrIC " + source + " : " + prefix);
		}
		return source;
	}
	
	/**
	 * Strips the four namespace prefixes in turn and then one trailing "$". "*storage.PATH$"
	 * becomes "*PATH", and a plain "*IMEI" is unchanged.
	 */
	public static String fixOsVar(String name){
		String s = stripStrIC(stripStrIC(stripStrIC(stripStrIC(name, "*system."), "*storage."), "*camera."), "*afaria.");
		if(s.endsWith("$")) return s.substring(0, s.length() - 1);
		return s;
	}
	
	/**
	 * Synchronous getter that always returns a string. Unknown keys give "", and failures give
	 * text starting "*ERROR" or "Error". A few keys start an activity and return "1" at once;
	 * their real result arrives later through onActivityResult as a notification.
	 */
	@Override
	public String onGoDBGetOsVar(String name) {
		String ret;
		if(name == null){
			ret = "";
		}else{
			String s = fixOsVar(name);
			if(s.equalsIgnoreCase("*externalstoragedirectory")){
				ret = Environment.getExternalStorageDirectory().getAbsolutePath();
			}else if(s.equalsIgnoreCase("*EXEDIR")){
				// Gives the directory of appPath with its trailing slash. A path without a "/"
				// past index 0 gives the error string instead.
				ret = (appPath != null && appPath.lastIndexOf("/") > 0) ? appPath.substring(0, appPath.lastIndexOf("/") + 1) : "*Error:Unknown Error";
			}else if(s.equalsIgnoreCase("*statusbarstatus")){
				ret = isStatusBarShowing() ? "1" : "0";
			}else if(s.equalsIgnoreCase("*networkstate")){
				ret = isNetworkAvailable() ? "1" : "0";
			}else if(s.equalsIgnoreCase("*PLATFORM")){
				ret = deviceStr;
			}else if(s.equalsIgnoreCase("*GET3GSTATE")){
				ret = "" + handle3gState(0);
			}else if(s.equalsIgnoreCase("*USEDEVELCERTS")){
				ret = useDevelCert ? "1" : "0";
			}else if(s.equalsIgnoreCase("*IMEI")){
				try{
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String deviceid = tm.getDeviceId();
					ret = deviceid == null ? "" : deviceid;
				}catch (Exception e) {
					ret = "Error " + e.toString();
				}
			}else if(s.equalsIgnoreCase("*bgcurrentupldfile")){
				ret = BgUpldRunnable.currentUploadingFile;
			}else if(s.equalsIgnoreCase("*SCREENDENSITY")){
				ret = String.valueOf(dm.density);
			}else if(s.equalsIgnoreCase("*ANDROIDBUILDINT")){
				ret = String.valueOf(Build.VERSION.SDK_INT);
			}else if(s.equalsIgnoreCase("*ANDROIDBUILDSTR")){
				ret = Build.VERSION.RELEASE;
			}else if(s.toUpperCase().startsWith("*GETSMSCOUNT")){
				String[] arr = GUtils.csv2Array(s, "|");
				if(arr.length == 1){
					arr = new String[]{arr[0], "inbox", "0"};
				}
				if(arr.length == 3){
					StringBuffer error = new StringBuffer();
					if(GUtils.isInteger(arr[2])){
						String condition = "_id > " + arr[2];
						smsResults = GUtils.getSMSFromStore(this, arr[1], condition, error);
						ret = smsResults == null ? "*ERROR fetching messages from " + arr[1] + ":" + error.toString() : String.valueOf(smsResults.size());
					}else{
						ret = "*ERROR invalid id specified " + arr[2];
					}
				}else{
					ret = "*ERROR syntax is GETSMSCOUNT|BOXTYPE|IDOFMESSAGETOFETCHFROM";
				}
			}else if(s.toUpperCase().startsWith("*GETSMSFROMSTORE")){
				String[] arr = GUtils.csv2Array(s, "|");
				if(arr.length == 2){
					if(GUtils.isInteger(arr[1])){
						int idx = Integer.parseInt(arr[1]);
						if(smsResults == null) ret = "*ERROR GETSMSCOUNT hasnt been called yet";
						else if(idx > smsResults.size()) ret = "*ERROR invalid index " + idx + "/" + smsResults.size();
						else ret = smsResults.get(idx - 1);
					}else{
						ret = "*ERROR invalid index " + arr[1];
					}
				}else{
					ret = "*ERROR syntax is GETSMSFROMSTORE|INDEX(1,2,...)";
				}
			}else if(s.toUpperCase().startsWith("*FINDACTIVITY")){
				String[] arr = GUtils.csv2Array(s, " ");
				if(arr != null && arr.length == 2){
					String[] parts = GUtils.csv2Array(arr[1], ",");
					if(parts != null && parts.length == 2){
						return isActivityCallable(parts[0], parts[1]) ? "1" : "0";
					}
				}else if(arr.length == 1){
					String[] parts = GUtils.csv2Array(s, "|");
					if(parts != null && parts.length == 3){
						return isActivityCallable(parts[1], parts[2]) ? "1" : "0";
					}
				}
				ret = "*ERROR syntax is getosvar(\"*FINDACTIVITY package,activityname\") or getosvar(\"*FINDACTIVITY|package|activityname\")";
			}else if(s.toUpperCase().startsWith("*GETACTIVITYINFO")){
				String[] arr = GUtils.csv2Array(s, "|");
				// "*GETACTIVITYINFO|pkg" returns the package's JSON details; any other shape, or a
				// package that is not installed, returns "".
				ret = arr.length == 2 ? getPackageDetails(arr[1]) : "";
			}else if(s.equalsIgnoreCase("*secgensalt")){
				try{
					ret = GPKBS2.generateSalt();
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.equalsIgnoreCase("*secgeniv")){
				try{
					ret = GPKBS2.generateIv();
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.equalsIgnoreCase("*secgenranditer")){
				ret = String.valueOf(GPKBS2.genRandIterationCount());
			}else if(s.toLowerCase().startsWith("*secgenkey")){
				// Key size is the provider default for AES; the encoded key bytes come back as hex
				// from GUtils.bytesToHex.
				try{
					KeyGenerator keyGen = KeyGenerator.getInstance("AES");
					SecureRandom random = new SecureRandom();
					keyGen.init(random);
					SecretKey secretKey = keyGen.generateKey();
					ret = GUtils.bytesToHex(secretKey.getEncoded());
				}catch (Exception e) {
					ret = "*ERROR:Couldnt generate secure key " + e.toString();
				}
			}else if(s.toLowerCase().startsWith("*secencryptstr")){
				// Layout is "*secencryptstr|password|salt|iv|iterations|data". Missing fields or a
				// non-numeric iteration count throw and come back as "*ERROR:" plus the exception.
				// The ciphertext is returned as uppercase hex.
				try{
					String[] vals = GUtils.csv2Array(s, "|");
					String passwd = vals[1];
					String salt = vals[2];
					String iv = vals[3];
					int iterations = Integer.parseInt(vals[4]);
					String data = vals[5];
					GPKBS2 g = new GPKBS2(passwd);
					g.setIterations(iterations);
					ret = GUtils.bytesToHex(g.encryptData(data.getBytes(), salt, iv)).toUpperCase();
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.toLowerCase().startsWith("*secdecryptstr")){
				try{
					String[] vals = GUtils.csv2Array(s, "|");
					String passwd = vals[1];
					String salt = vals[2];
					String iv = vals[3];
					int iterations = Integer.parseInt(vals[4]);
					String encryptedData = vals[5];
					GPKBS2 g = new GPKBS2(passwd);
					g.setIterations(iterations);
					byte[] decryptedData = g.decryptData(GUtils.hexToBytes(encryptedData), salt, iv);
					ret = new String(decryptedData);
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.toLowerCase().startsWith("*secencryptfile")){
				try{
					String[] vals = GUtils.csv2Array(s, "|");
					String passwd = vals[1];
					String salt = vals[2];
					String iv = vals[3];
					int iterations = Integer.parseInt(vals[4]);
					File unEncFile = new File(vals[5]);
					File trgFile = new File(vals[6]);
					GPKBS2 g = new GPKBS2(passwd);
					g.setIterations(iterations);
					ret = g.encryptFile(unEncFile, trgFile, salt, iv);
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.toLowerCase().startsWith("*secdecryptfile")){
				try{
					String[] vals = GUtils.csv2Array(s, "|");
					String passwd = vals[1];
					String salt = vals[2];
					String iv = vals[3];
					int iterations = Integer.parseInt(vals[4]);
					File encFile = new File(vals[5]);
					File trgFile = new File(vals[6]);
					GPKBS2 g = new GPKBS2(passwd);
					g.setIterations(iterations);
					ret = g.decryptFile(encFile, trgFile, salt, iv);
				}catch (Exception e) {
					ret = "*ERROR:" + e.toString();
				}
			}else if(s.equalsIgnoreCase("*gcmprojectid")){
				ret = GConstants.GCM_PROJECT_ID_TMPL;
			}else if(s.equalsIgnoreCase("*fetchcontacts")){
				// Returns "" at once; GUtils.fetchContacts is handed gWrap so it can deliver the
				// contacts itself.
				GUtils.fetchContacts(getApplicationContext(), gWrap);
				ret = "";
			}else if(s.equalsIgnoreCase("*picksinglecontact")){
				// Request code 207 is answered in onActivityResult, either through
				// GUtils.pickContact or with a 207/3 "cancelled" notification.
				Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(it, 207);
				ret = "1";
			}else if(s.equalsIgnoreCase("*isdevicerooted")){
				ret = GUtils.isDeviceRooted(getApplicationContext()) ? "1" : "0";
			}else if(s.equalsIgnoreCase("*isrunningonemulator")){
				// Treated as an emulator when the manufacturer is "unknown" or the brand or device
				// is "generic".
				if(Build.MANUFACTURER.equals("unknown")) ret = "1";
				else if(Build.BRAND.equalsIgnoreCase("generic")) ret = "1";
				else if(Build.DEVICE.equalsIgnoreCase("generic")) ret = "1";
				else ret = "0";
			}else if(s.equalsIgnoreCase("*iscameraautofocus")){
				PackageManager packageManager = getApplicationContext().getPackageManager();
				ret = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) ? "1" : "0";
			}else if(s.equalsIgnoreCase("*devppi")){
				ret = xdpi > ydpi ? String.valueOf(xdpi) : String.valueOf(ydpi);
			}else if(s.equalsIgnoreCase("*issoftkeyboardopen")){
				ret = isSoftkeyBoardOpen ? "1" : "0";
			}else if(s.equalsIgnoreCase("*pickimage")){
				// A missing storage permission only raises a 214/3 warning; the picker still
				// opens, and its result comes back under request code 214.
				if(checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && gWrap != null){
					gWrap.postNotify(gWrap.tbc, 214, 3, "warning", "WRITE_EXTERNAL_STORAGE missing, you may not be able to pick images on external storage");
				}
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 214);
				ret = "1";
			}else{
				ret = "";
			}
		}
		return ret;
	}
	
	/**
	 * True when an active network is connected or connecting; a missing service or network, or any
	 * exception, gives false.
	 */
	protected boolean isNetworkAvailable(){
		boolean available = false;
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()){
				available = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}
	
	/**
	 * Starts itself in its constructor and feeds queued touch points to the engine one at a time.
	 * A null item or an interrupt ends the loop.
	 */
	class TouchWorker extends Thread {
	    WorkQueue q;
	    TouchWorker(WorkQueue q) { 
	        this.q = q;
	        start();
	    }
	    public void run() {
	        try {
				while (true) {
				    GTouchPoint p = q.getWork();
				    if(p == null) return;
				    if(gWrap != null) gWrap.onGoDBTouch(p.x, p.y, p.type);
				}
			} catch (InterruptedException e) { }
	    }
	}

	class GTouchPoint
	{
		int x,y,type;
		GTouchPoint(int _x,int _y,int _type)
		{
			x = _x;
			y = _y;
			type = _type;
		}
	}
	
	/**
	 * Producer/consumer queue guarded by the object's monitor. getWork waits in a loop while the
	 * queue is empty, so a wake-up with nothing queued simply waits again, and addWork wakes one
	 * waiter.
	 */
	class WorkQueue {
		LinkedList<GTouchPoint> queue = new LinkedList<GTouchPoint>();
		public synchronized void addWork(GTouchPoint o) {
		    queue.addLast(o);
		    notify();
		} 
		public synchronized GTouchPoint getWork() throws InterruptedException {
		    while (queue.isEmpty()) wait(); 
		    return queue.removeFirst();
		} 
	}
	
	/**
	 * Launches an explicit package/class component. A resCode of 0 or more uses
	 * startActivityForResult, so the reply reaches onActivityResult's default branch with that
	 * code. The gdata extra is added only when it is non-empty. Failures are shown in a message
	 * box.
	 */
	static class ActHandler extends Handler {
		GoDBVMActivity activity;

		public ActHandler(GoDBVMActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				String pkg = msg.getData().getString("pkg");
				String act = msg.getData().getString("act");
				int resCode = msg.getData().getInt("resCode");
				String gdata = msg.getData().getString("gdata");
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(pkg, act));
				if (gdata != null && gdata.length() > 0) {
					intent.putExtra("gdata", gdata);
				}
				if (resCode >= 0) {
					activity.startActivityForResult(intent, resCode);
				} else {
					activity.startActivity(intent);
				}
			} catch (Exception e) {
				activity.onGoDBMessageBox("GBasic Error", "Activity could not be launched " + e.toString(), 0);
			}
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d("GoDB", "onStop()");
	}

	
	/**
	 * Returns null for keys never stored through a "**" osvar.
	 */
	@Override
	public String onGetProperty(String key) {

		return gprops.getProperty(key);
	}

	/**
	 * Each step has its own try, so a stop that throws on an unprepared player still lets release
	 * run, and the field is always cleared.
	 */
	void cleanUpPlayer(){
		try{if (player != null) player.setOnCompletionListener(null);}catch (Exception e) {}
		try{if (player != null) player.stop();}catch (Exception e) {}
		try{if (player != null) player.release();}catch (Exception e) {}
		player = null;
	}

	
	
	/**
	 * Enter is sent to the engine as '\r' on key up and reported as handled; every other key goes
	 * to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retVal = false;

		switch(keyCode)
		{
		
			case KeyEvent.KEYCODE_ENTER:
			{
				if(gWrap != null) gWrap.onGoDBKeyDown('\r');
				retVal = true;
				break;
			}
		default:
			retVal = super.onKeyUp(keyCode, event);
			break;
		}

		return retVal;
	}

	/**
	 * The request is posted to keyBoardHandler so the view and focus changes happen on the main
	 * looper; 0 hides the keyboard and anything else shows it.
	 */
	@Override
	public void onKeyboardHideShow(int i){//0 hide 1 show
		Bundle b = new Bundle();
		b.putString("action", "keyboardhideshow");
		b.putInt("i", i);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(keyBoardHandler);
		m.sendToTarget();
	}

	/**
	 * Hiding gives focus back to mView in canvas mode and closes the keyboard using the token of
	 * the view that owns input. Showing makes hiddenText visible and focused before asking for
	 * SHOW_IMPLICIT input. The "inputtytpe" action string must match the one sent by
	 * onKeyboardSetInputType.
	 */
	Handler keyBoardHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String action = msg.getData().getString("action");
			if (action.equals("keyboardhideshow")) {
				int i = msg.getData().getInt("i");
				if (i == 0) {
					if (!useOpenGL) {
						hiddenText.setVisibility(View.GONE);
						mView.setFocusable(true);
						mView.requestFocus();
					}

				} else {
					hiddenText.setVisibility(View.VISIBLE);
					hiddenText.setFocusable(true);
					hiddenText.requestFocus();

				}
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (i == 0) {
					if (useOpenGL) {
						mgr.hideSoftInputFromWindow(mGView.getWindowToken(), 0);
					} else {
						mgr.hideSoftInputFromWindow(hiddenText.getWindowToken(), 0);
					}
				} else {
					mgr.showSoftInput(hiddenText, InputMethodManager.SHOW_IMPLICIT);
				}
			}else if (action.equals("inputtytpe")) {
				int i = msg.getData().getInt("i");
				hiddenText.setInputType(i);
				
			}
		}
	};
	
	public void onKeyboardSetInputType(int i){
		Bundle b = new Bundle();
		b.putString("action", "inputtytpe");
		b.putInt("i", i);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(keyBoardHandler);
		m.sendToTarget();
	}
	
	
	/**
	 * Forwards only characters appended since the last change, then empties the field so the next
	 * keystroke is again an append. Deletions are not forwarded. Pasting "ab" into the empty field
	 * sends 'a' then 'b'. Clearing the field runs this watcher again, but the shorter text is
	 * ignored.
	 */
	TextWatcher		gTextWatcher = new TextWatcher()
	{
		String 	prevText = "";

		public void	onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void	beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			prevText = s.toString();
		}

		public void	afterTextChanged(Editable s)
		{
			String after = s.toString();

			if(after.length() > prevText.length())
			{
				String addedText = after.substring(prevText.length());

				for(int i=0; i< addedText.length(); i++)
				{
					if(gWrap != null)
						gWrap.onGoDBKeyDown(addedText.charAt(i));
			
				}
				prevText = "";
				hiddenText.getText().clear();
				hiddenText.append("");
			}
		}
	};
	/**
	 * Location state. gpsProviders remembers every started provider so onResume can register it
	 * again after onPause removed the updates. minTime (30000 ms) and minDistance (10) are
	 * overwritten by each start command and shared by all providers.
	 */
	LocationManager lm = null;
	int noOfGPSFixes = 0;
	long minTime = 30 * 1000;
	float minDistance = 10;
	ArrayList<String> gpsProviders = new ArrayList<String>();
	/**
	 * Target path of the last camera capture request, set by the camera-preview branches of
	 * GoDBHandler.
	 */
	String gImageSaveName = "";
	
	/**
	 * The scale is device size over engine size. A 720x1280 screen with a 360x640 engine gives sx
	 * = sy = 2, and touches are divided by these factors before reaching the engine.
	 */
	@Override
	public void onResizeScreen(int newWidth, int newHeight) {
		godbW = newWidth;
		godbH = newHeight;
		sx = (deviceScrWidth / (float)godbW);
		sy = (deviceScrHeight / (float)godbH);
	}
	
	/**
	 * Posts the number and text to GoDBHandler, which sends the SMS on the main looper.
	 */
	@Override
	public void onSendSmsMessage(String phone, String data, int messageClass) {
		
		Bundle b = new Bundle();
		b.putString("sms", "sms");
		b.putString("number", phone);
		b.putString("data", data);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(gHandler);
		m.sendToTarget();
		
	}
	
	/**
	 * soundFile names an asset; the handler opens it through the AssetManager, replacing any sound
	 * already playing.
	 */
	@Override
	public void onGoDBPlaySound(String soundFile){
		Bundle b = new Bundle();
		b.putString("sound", soundFile);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(gHandler);
		m.sendToTarget();
	}
	
	/**
	 * isConfirmBox 1 gives Yes/No buttons and any other value a single Ok. The buttons only close
	 * the dialog; nothing is sent back to the engine.
	 */
	@Override
	public void onGoDBMessageBox(String title,String message,int isConfirmBox){
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("message", message);
		b.putInt("isConfirmBox", isConfirmBox);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(gHandler);
		m.sendToTarget();
	}
	
	/**
	 * Registers each remembered provider again before super.onResume. Then it resumes the GL view,
	 * tells the engine it is in state 2, sends a type -10 touch at the last long-press position,
	 * and posts 250/2 "fg".
	 */
	@Override
	protected void onResume() {

		
		if (lm != null) {
			for(int i=0; i < gpsProviders.size(); i++){
				lm.requestLocationUpdates(gpsProviders.get(i), minTime, minDistance, this);
			}
		}
		
		super.onResume();
		
		if (mGView != null) {
			mGView.onResume();
		}
		
		isActive = true;
		if (gWrap != null) {
			gWrap.handleActivityState(gWrap.tbc,2);
			gWrap.onGoDBTouch(lastX, lastY, -10);
			gWrap.postNotify(gWrap.tbc, 250,2,"app", "fg");
		}
		
		Log.d("GoDB", "onResume called");
	}

	/**
	 * Mirror of onResume: location updates are removed and the fix counter restarts at 0. The
	 * engine gets state 1 and 250/1 "bg".
	 */
	@Override
	protected void onPause() {
		
		if (lm != null) {
			lm.removeUpdates(this);
			noOfGPSFixes = 0;
		}
		
		super.onPause();
		if (mGView != null) {
			mGView.onPause();
		}
		
		isActive = false;
		
		Log.d("GoDB", "onPause called");
		if (gWrap != null) {
			gWrap.handleActivityState(gWrap.tbc,1);
			gWrap.postNotify(gWrap.tbc, 250,1,"app", "bg");
		}
	}
		
		/**
		 * Tears down in a fixed order: output stream, reader stop flag and interrupt, join on the
		 * reader, input stream, socket. With two 300 ms sleeps and the join, it blocks its caller
		 * for at least 600 ms, whether that caller is the main thread or the connect worker.
		 */
		void cleanUpBT(){
			Log.d("GoDB", "cleanUpBT1");
			try { Thread.sleep(300); } catch (Exception e) { e.printStackTrace();}
			Log.d("GoDB", "cleanUpBT2");
			if(btOutputStream != null){
				try{
					btOutputStream.close();
				} catch(Exception e){e.printStackTrace();}
			}
			Log.d("GoDB", "cleanUpBT3");
			btOutputStream = null;
			Log.d("GoDB", "cleanUpBT4");
			if(btReader != null) btReader.shouldRun = false;
			Log.d("GoDB", "cleanUpBT5");
			if(btReader != null){
				try {
					btReader.interrupt();
				} catch (Exception e) {e.printStackTrace();}
			}
			Log.d("GoDB", "cleanUpBT6");
			try { Thread.sleep(300); } catch (Exception e) { e.printStackTrace();}
			Log.d("GoDB", "cleanUpBT7");
			if(btReader != null){
				try {
					btReader.join();
				} catch (Exception e) {e.printStackTrace();}
			}
			Log.d("GoDB", "cleanUpBT8");
			if(btInputStream != null){
				try{
					btInputStream.close();
				} catch (Exception e) {e.printStackTrace();}
			}
			Log.d("GoDB", "cleanUpBT9");
			btInputStream = null;
			Log.d("GoDB", "cleanUpBT10");
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d("GoDB", "cleanUpBT11");
			btSocket = null;
			Log.d("GoDB", "cleanUpBT1");
		}
		
		
		/**
		 * Always returns 1 at once; whether the listener started is reported later as 202
		 * notifications from the handler.
		 */
		@Override
		public int onGPSListener(int type, String command) {
			Bundle b = new Bundle();
			b.putString("gps", "gps");
			b.putInt("type", type);
			b.putString("command", command);
			Message m = Message.obtain();
			m.setData(b);
			m.setTarget(gHandler);
			m.sendToTarget();
			return 1;
		}

		/**
		 * Sends a "|"-separated record as 202/1 with fields in this order: fix count, bearing,
		 * speed, longitude, latitude, altitude, accuracy, time in ms and provider, with a trailing
		 * "|". Longitude comes before latitude, for example
		 * "3|0.0|1.5|77.5|12.9|900.0|8.0|<ms>|gps|".
		 */
		@Override
		public void onLocationChanged(final Location location) {
			StringBuffer sb = new StringBuffer();
			noOfGPSFixes++;
			
			sb.append(noOfGPSFixes);
			sb.append('|');
			sb.append(location.getBearing());
			sb.append('|');
			sb.append(location.getSpeed());
			sb.append('|');
			sb.append(location.getLongitude());
			sb.append('|');
			sb.append(location.getLatitude());
			sb.append('|');
			sb.append(location.getAltitude());
			sb.append('|');
			sb.append(location.getAccuracy());
			sb.append('|');
			sb.append(location.getTime());
			sb.append('|');
			sb.append(location.getProvider());
			sb.append('|');
			
			if (gWrap != null) {
				gWrap.postNotify(gWrap.tbc, 202,1, "location_changed", sb.toString());
			}
	}

		/**
		 * Main-looper dispatcher for everything posted from the setter callbacks. The generic
		 * name/value pairs are tested first, then the branch whose marker key is present in the
		 * bundle. The final else shows a message box only when a title or message is present.
		 */
		static class GoDBHandler extends Handler{

			Context	context;
			GoDBVMActivity activity;

			GoDBHandler(Context context,GoDBVMActivity activity)
			{
					this.context=context;
					this.activity = activity;
			}

			@Override
			public void handleMessage(final Message msg) {
						String name = msg.getData().getString("name");
						if(name == null) name = "";
						String value = msg.getData().getString("value"); 
						if(value == null) value = "";

						if(name.equalsIgnoreCase("*qrscan_all") && value.equals("1")){//scan qr code with the bundled scanner
							Intent intent = new Intent("com.google.zxing.client.android.SCAN");
							intent.setClass(activity, CaptureActivity.class);
							activity.startActivityForResult(intent,2000);
						}else if(name.equalsIgnoreCase("*showstatusbar")){
							if(value.equals("1")) activity.setFullScreen(false);
							else if(value.equals("0")) activity.setFullScreen(true);
						}else if(name.equalsIgnoreCase("*qrscan_encode")){
							try {
								// Writes "_scan.png" into the directory of appPath, deleting the
								// old file first; any failure is only logged.
								String file = GoDBVMActivity.appPath.substring(0, GoDBVMActivity.appPath.lastIndexOf("/") + 1) + "_scan.png";
								File f = new File(file);
								if(f != null && f.exists()){ f.delete(); }
								QRCodeEncoder.encodeQRCodeAsBitmap(value,f);
							} catch (Exception e) {
								Log.e("GoDB", "failed to qrscan_encode " + value);
							}
						}
						else if(name != null && name.startsWith("*showcamerapreviewint") && value != null){
							activity.gImageSaveName = value;
							Intent i = new Intent();
							i.putExtra("CAPT_FILE", value);
							i.setClass(activity, GCameraActivity.class);
							activity.startActivityForResult(i, 0);
						}
						else if(name != null && name.startsWith("*showcamerapreview") && value != null){
							// Uses the system capture intent with EXTRA_OUTPUT pointing at the
							// value's path, creating parent folders first. The result returns
							// under request code 0; with no capture app present, 200/2 is posted
							// instead.
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if(i.resolveActivity(activity.getPackageManager()) == null){
								gWrap.postNotify(gWrap.tbc, 200, 2, "picture_status", " This device does not support this feature");
							}else{
								
								activity.gImageSaveName = value;
								new File(activity.gImageSaveName).getParentFile().mkdirs();
							    Uri imageFileUri = Uri.fromFile(new File(activity.gImageSaveName));
							    i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
								activity.startActivityForResult(i, 0);
							}
						}else if(msg.getData().getString("sms")!=null)
						{
							String number = null,data = null;
							try{
								number = msg.getData().getString("number");
								data = msg.getData().getString("data");
								if(number == null || data == null) return;
								String SENT = "SMS_SENT";
								String DELIVERED = "SMS_DELIVERED";
							    //---when the SMS has been sent---
								PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,new Intent(SENT), 0);
								context.registerReceiver(new BroadcastReceiver(){
							            @Override
										public void onReceive(Context arg0, Intent arg1) {
							            switch (getResultCode())
							            {
							                case Activity.RESULT_OK:
							                    break;
							                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							                    break;
							                case SmsManager.RESULT_ERROR_NO_SERVICE:
							                    break;
							                case SmsManager.RESULT_ERROR_NULL_PDU:
							                    break;
							                case SmsManager.RESULT_ERROR_RADIO_OFF:
							                    break;
							            }
							        }
							    }, new IntentFilter(SENT));

							    //---when the SMS has been delivered---
							    context.registerReceiver(new BroadcastReceiver(){
							            @Override
										public void onReceive(Context arg0, Intent arg1) {
							            switch (getResultCode())
							            {
							                case Activity.RESULT_OK:
							                    break;
							                case Activity.RESULT_CANCELED:
							                    break;                        
							            }
							        }
							    }, new IntentFilter(DELIVERED));        
							    
								SmsManager smsm = SmsManager.getDefault();
								smsm.sendTextMessage(number, null, data, sentPI, null);
							}
							catch(Exception ex){
								Log.e("GoDB", "Exception Trying to send SMS -> " + data + " to " + number + ":" + ex.toString());
							}
							return;
						}else if(msg.getData().getString("sound")!=null)
						{
							String s = msg.getData().getString("sound");
							try
							{
								activity.cleanUpPlayer();
								AssetFileDescriptor afd = activity.getAssets().openFd(s);
								if(afd != null)
								{
									activity.player = new MediaPlayer();
									activity.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
									afd.close();
									activity.player.prepare();
									activity.player.start();
									activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
										{
											public void onCompletion(MediaPlayer aMP)
											{
											}
										});
								}

							}catch(Exception ex)
							{
							}
							return;
						}else if(msg.getData().getString("launchactivitywithparams")!=null)
						{
							String s = msg.getData().getString("action");
							try {
								if(s == null) 
									throw new Exception("Activity info not specified");
								String[] arr = s.split("\\|");
								if (arr == null || arr.length != 3) 
									throw new Exception("Package and class should be of format package|classname, for example com.example|com.example.MyExampleActivity|jsondatastring");
								
								if(!activity.isActivityCallable(arr[0], arr[1])){
									throw new Exception("Activity (" + arr[0]+ "/" + arr[1] + ") cannot be launched.Check if it is installed.");
								}
									
								handleActivityWithParams(activity, arr);
							} catch (Exception ex) {
								activity.onGoDBMessageBox("Error", ex.toString(),3);
								return;
							}
						}
						else if(msg.getData().getString("launchactivity")!=null)
						{
							String s = msg.getData().getString("action");
							try {
								if(s == null) 
									throw new Exception("Activity info not specified");
								String[] arr = s.split("\\|");
								if (arr == null) 
									throw new Exception("Package and class should be of format package|classname, for example com.example|com.example.MyExampleActivity");
								
								Intent intent = null;
								if(arr.length > 2){
									intent = new Intent(arr[2]);
								}else{
									intent = new Intent();
									intent.setComponent(new ComponentName(arr[0], arr[1]));
								}
								
								context.startActivity(intent);
							} catch (Exception ex) {
								activity.onGoDBMessageBox("Error", ex.toString(),3);
								return;
							}
						}
						else if (msg.getData().getString("startocr") != null) {
							String s = msg.getData().getString("action");
							if (s == null) {
								activity.onGoDBMessageBox("Error", "invalid function call",3);
							} else {
								String[] arr = s.split("\\|");
								if (arr.length < 2 || arr.length > 3) {
									activity.onGoDBMessageBox("Error", "invalid function call",3);
								} else {
									Intent intent = new Intent();

									intent.putExtra("SCAN_LANG", arr[0]);
									intent.putExtra("CAPT_FILE", arr[1]);
									if (arr.length == 3) {
										intent.putExtra("OVERLAY_RECT", arr[2]);
									}
									intent.setClass(activity, GCameraActivity.class);
									activity.startActivityForResult(intent,4000);
								}
							}
						}else if(msg.getData().getString("launchcamerawithrect")!=null){
							String s = msg.getData().getString("action");
							if(s == null){
								activity.onGoDBMessageBox("Error", "invalid function call",3);
							}else{
								String[] arr = s.split("\\|");
								if(arr.length != 2){
									activity.onGoDBMessageBox("Error", "invalid function call",3);
								}else{
									Intent intent = new Intent();
									intent.putExtra("CAPT_FILE", arr[0]);
									intent.putExtra("OVERLAY_RECT", arr[1]);
									intent.setClass(activity, GCameraActivity.class);
									activity.startActivityForResult(intent,4000);
								}

							}
						}
						else if(msg.getData().getString("intent")!=null)
						{
							String s = msg.getData().getString("action");
							try {
								if(s == null) return;
								String lowerS = s.toLowerCase();
								if(lowerS.startsWith("http")){
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(s));
									context.startActivity(i);
								}
								else if(lowerS.startsWith("tel")){
									Intent i = new Intent(Intent.ACTION_CALL);
									i.setData(Uri.parse(s));
									context.startActivity(i);
								}
								else if(lowerS.startsWith("geo")){
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(s));
									context.startActivity(i);
								}
								else if(lowerS.startsWith("google.streetview")){
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(s));
									context.startActivity(i);
								}
								else //detect mime and load
								{
									String mime = GUtils.getMimeFromURL(s);
									Intent intent = null;
									if(mime == null) {
										intent = new Intent(Intent.ACTION_VIEW,Uri.parse(s));
										context.startActivity(intent);
										return;
									}
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.parse(s), mime);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									PackageManager manager = context.getPackageManager();
									List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
									if(infos.isEmpty())
									{
										Toast.makeText(context, "There is no application/activity to handle type " + mime + ". You may need to install one from PlayStore.", Toast.LENGTH_SHORT).show();
									}
									else
									{
										context.startActivity(intent);
									}
								}
							} catch (Exception ex) {
								activity.onGoDBMessageBox("Error", ex.toString(),3);
								return;
							}
						}
						else if(msg.getData().getString("gps")!=null)
						{
							try{
							int type= msg.getData().getInt("type");
							
							String command = msg.getData().getString("command");
							
							if(type == 1)
							{
								if(command == null || command.length() == 0){
									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 5,	"Error", "Empty Parameters specified. Command should be START_GPS_LISTENER:provider:minTime:minDistance");
									return;
								}
								String[] temp = command.split("\\:");
								if(temp.length != 4)
								{
									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 5,	"Error", "Empty Parameters specified. Command should be START_GPS_LISTENER:provider:minTime:minDistance");
									return;
								}
								
								if (activity.lm == null) {
									activity.lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
								} 
								
								String _gpsProvider = null;
								if (temp[1].equalsIgnoreCase("gps")) {
									_gpsProvider = LocationManager.GPS_PROVIDER;
								}else if (temp[1].equalsIgnoreCase("network")) {
									_gpsProvider = LocationManager.NETWORK_PROVIDER;
								}else if (temp[1].equalsIgnoreCase("passive")) {
									_gpsProvider = LocationManager.PASSIVE_PROVIDER;
								}else{
									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 5,	"Error", "GPS Provider can be either gps or network or passive");
									return;
								}
								
								try{
									activity.minTime = Long.parseLong(temp[2]);
									activity.minDistance = Float.parseFloat(temp[3]);
								}catch(Exception ex){
									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 5,	"Error", "START_GPS_LISTENER:" + ex.toString());
									return;
								}
								
								if(!activity.gpsProviders.contains(_gpsProvider)) activity.gpsProviders.add(_gpsProvider);

								activity.lm.requestLocationUpdates(_gpsProvider, activity.minTime,	activity.minDistance, activity);
								GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 6,	"Status", "Started Listener for provider " + _gpsProvider);
							}
							else if(type == 0)
							{
								if (activity.lm == null) {
									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 5,	"Error", "Message Listener Not Running.");
									return;
								}
								activity.gpsProviders.clear();
								activity.lm.removeUpdates(activity);
							}
							else
							{
								GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 202, 6,	"Error", "Invalid type specified " + type);
								return;
							}
							}catch(Exception ex){
								Log.e("GoDB", "failed to START_GPS_LISTENER ");
							}
						}
						else if(msg.getData().getString("showlist")!=null)
						{
							Intent i = new Intent();
							i.setClass(activity, GListViewActivity.class);
							String sql = msg.getData().getString("sql");
							i.putExtra("sql", sql);
							i.putExtra("db", GoDBVMActivity.appPath + ".db");	
							activity.startActivityForResult(i, 1);
						}
						else if(msg.getData().getString("showwebview")!=null)
						{
							Intent i = new Intent();
							i.setClass(activity, GWebViewActivity.class);
							String url = msg.getData().getString("url");
							i.putExtra("url", url);	
							i.putExtra("dbpath", GoDBVMActivity.appPath);
							activity.startActivityForResult(i, 2);
						}
						else if(msg.getData().getString("btdevshowpaired")!=null)
						{
							   activity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							   new Thread(new Runnable() {
								
								public void run() {
									try{ activity.mBluetoothAdapter.cancelDiscovery();}catch (Exception e) {}
									try {Thread.sleep(1000);} catch (Exception e1) {}
									Set<BluetoothDevice> devices = activity.mBluetoothAdapter.getBondedDevices();
									if (devices.size() <= 0) {
										gWrap.postNotify(gWrap.tbc,	220, 2,	"BE101","No devices paired. Pair devices from System menu by tapping on Menu key, then Settings, Then Wireless, Then Bluetooth Settings");
										return;
									}
									JSONArray arr = new JSONArray();
									for (BluetoothDevice tmpdevice : devices) {
										JSONObject json = new JSONObject();
										try {
											json.put("address", tmpdevice.getAddress());
											json.put("name",tmpdevice.getName());
											json.put("bondstate",tmpdevice.getBondState());
											json.put("btClasses",String.valueOf(tmpdevice.getBluetoothClass()));
											arr.put(json);
										} catch (JSONException e) {
											gWrap.postNotify(gWrap.tbc,	220, 2, "BE202",	"Exception getting paired devices " + e.toString());return;
										}
									}
									gWrap.postNotify(gWrap.tbc,	220,1, "btdevshowpaired", arr.toString());
								}
							}).start();
						}
						else if(msg.getData().getString("btdevconnectpaired")!=null)
						{
							final String btdevaddress = msg.getData().getString("btdevaddress");
							if(btdevaddress == null || btdevaddress.length() == 0){
								gWrap.postNotify(gWrap.tbc,	220, 3,	"BE301", "devaddress is null or empty");
								return;
							}
							
							new Thread(new Runnable()
							{
								public void run()
								{	try{ Thread.sleep(300); } catch (Exception e) {}
									activity.cleanUpBT();
									try {activity.mBluetoothAdapter.cancelDiscovery();}catch (Exception e){}
									try{Thread.sleep(1000);} catch (Exception e) {e.printStackTrace();}
									BluetoothDevice device = null;
									try {
										 device = activity.mBluetoothAdapter.getRemoteDevice(btdevaddress);
										if(device == null){ gWrap.postNotify(gWrap.tbc,220, 4,"BE402","No Such Device " + btdevaddress); return;}
									} catch (Exception e) {
										gWrap.postNotify(gWrap.tbc,	220, 3,	"BE302", "Not a valid address " + btdevaddress);return;
									}
									try {
										activity.btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
									} catch (Exception e) {
										gWrap.postNotify(gWrap.tbc,	220, 3,	"BE303", "Cannot connect to device " + btdevaddress);return;
									}
									try {
										 activity.btSocket.connect();
									} 
									catch (Exception e) {
										gWrap.postNotify(gWrap.tbc,	220, 3,	"BE304", "Cannot connect " + e.toString());return;
									}
									
									try{
										activity.btOutputStream = activity.btSocket.getOutputStream();
									} 
									catch(Exception e){
										gWrap.postNotify(gWrap.tbc,	220, 2,	"BE102", "Failed to get Output Stream " + e.toString());return;
									}
									
									try{
										activity.btInputStream = activity.btSocket.getInputStream();
									} 
									catch(Exception e){
										gWrap.postNotify(gWrap.tbc,	220, 2,	"BE102", "Failed to get Input Stream " + e.toString());return;
									}
									
									activity.btReader = new BtThreadReader(); activity.btReader.start();
									
									gWrap.postNotify(gWrap.tbc,	220,1, "btdevconnectpaired", btdevaddress);
								}
							}).start();
						}
						else if(msg.getData().getString("btdevsenddata")!=null)
						{
							final byte[] btdata = msg.getData().getByteArray("rawdata");
							if(btdata == null || btdata.length == 0)
							{
								gWrap.postNotify(gWrap.tbc,	220, 2,	"BE701", "btdevsenddata is null or empty");
								return;
							}
							
									byte[] b = GUtils.getDescapedStringData(btdata);
									if(activity.btSocket != null && b != null)
									{
										try{ Thread.sleep(100); } catch (Exception e) {}
										try {
											activity.btOutputStream.write(b);
										} catch (Exception e) {
											gWrap.postNotify(gWrap.tbc,	220, 2,	"BE802", "BtOutputStream writing failed " + e.toString());
											return;
										}
									}
						}else if(msg.getData().getString("btdevclose")!=null)
						{
								activity.cleanUpBT();
						}
						else if(msg.getData().getString("settextnative")!=null)
						{
							activity.hiddenText.removeTextChangedListener(activity.gTextWatcher);
							activity.hiddenText.setText(msg.getData().getString("text"));
							activity.hiddenText.addTextChangedListener(activity.gTextWatcher);
						}
						else if(msg.getData().getString("billdeskpay")!=null){
						}
						else if(msg.getData().getString("ezepay")!=null){
						}
						else if (msg.getData().getString("mosambeepay") != null) {
							GMosambee.handleMopsambeeSetOsVarVal(value,gWrap,activity);
						}
						else if (msg.getData().getString("mswipepay") != null) {
						}
						else if(msg.getData().getString("pickdate")!=null){
							String date = msg.getData().getString("date");
							activity.handleDatePicker(date);
						}
						else if(msg.getData().getString("picktime")!=null){
							String time = msg.getData().getString("time");
							activity.handleTimePicker(time);
						}
						else if(msg.getData().getString("recordaudio")!=null){
							String file = msg.getData().getString("file");
							activity.recordAudio(file);
						}
						else if(msg.getData().getString("launchmime")!=null){
							Intent i;
					    	i = new Intent(Intent.ACTION_VIEW);
							String file = msg.getData().getString("file");
							String mimeType = msg.getData().getString("mimetype");
							try{
							File tFile = new File(file);
							if(!tFile.exists()) throw new FileNotFoundException("File not found " + file);
							i.setDataAndType(Uri.fromFile(tFile), mimeType);
							activity.startActivity(i);
							}catch(ActivityNotFoundException ex){ 
								Toast.makeText(context, "There is no application/activity to handle type " + mimeType + ". You may need to install one from PlayStore.", Toast.LENGTH_SHORT).show();
							}catch(FileNotFoundException ex){ 
								Toast.makeText(context, "File Not found " + file, Toast.LENGTH_SHORT).show();
							}catch(Exception ex){ 
								Toast.makeText(context, "Error Launching : " + ex.toString(), Toast.LENGTH_SHORT).show();
							}
						}
						else if(msg.getData().getString("playvideo")!=null)
						{
							try{
								String _file = msg.getData().getString("file");
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(_file)), "video/*");
								activity.startActivity(intent);
							}
							catch(Exception e){
								gWrap.postNotify(gWrap.tbc, 205, 1, "video_play_error","Error::" + e.toString());
							}

						}else if(msg.getData().getString("playaudio")!=null)
						{
							try{
								String _file = msg.getData().getString("file");
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(_file)), "audio/*");
								activity.startActivity(intent);
							}
							catch(Exception e){
								gWrap.postNotify(gWrap.tbc, 205, 1, "audio_play_error","Error::" + e.toString());
							}
						}else if(msg.getData().getString("sendemail")!=null)
						{
							String _json = msg.getData().getString("json");
							GUtils.sendEmail(context, _json,gWrap);
						}
						else if(msg.getData().getString("installapk")!=null){
							try{
								String _file = msg.getData().getString("file");
								Intent intent = new Intent(); 
				                 intent.setAction(Intent.ACTION_VIEW); 
				                 intent.setDataAndType(Uri.fromFile(new File(_file)),"application/vnd.android.package-archive"); 
				                 activity.startActivity(intent);   
							}
							catch(Exception e){
								gWrap.postNotify(gWrap.tbc, 205, 1, "app_install_error","Error::" + e.toString());
							}
						}
						else if(msg.getData().getString("*detectocr")!=null)
						{
							String val = msg.getData().getString("val");
							String[] vals = val.split("\\|");
							if(vals == null || vals.length != 2) return;
							GMicr.handleMicr(vals[0],vals[1]);
						}
						else if(msg.getData().getString("*imageclipmaxrect")!=null)
						{
							String val = msg.getData().getString("val");
							String[] vals = val.split("\\|");
							if(vals == null || vals.length != 2) return;
							if(gWrap != null) GMicr.handleclipRectImage(vals[0],vals[1]);
						}
						else if(msg.getData().getString("devnotifications") != null){
							// a non-empty value registers with that project id, an empty value unregisters
							String val = msg.getData().getString("val");
							// The current registration id is read first; unregistering needs it to
							// be non-empty. Registering stores the project id under
							// "godbnotiprojectid", and unregistering restores it from there before
							// starting GRegisterToSyncServer with 0.
							final String regId = GCMRegistrar.getRegistrationId(activity);
							if(!val.equals("")){
								GConstants.GCM_PROJECT_ID_TMPL = val;
								StringBuffer sb = new StringBuffer("");
								if(!GUtils.checkForGCMCapability(activity, sb)){
									if(gWrap != null) gWrap.postNotify(gWrap.tbc,230,4,"notification_registration_error",sb.toString()); 
								}else{
									GCMRegistrar.register(activity, GConstants.GCM_PROJECT_ID_TMPL);
									GUtils.handleSharedPref(context,"godbnotiprojectid",val);
								}
							}
							else{
								GConstants.GCM_PROJECT_ID_TMPL = GUtils.getSharedPref(context,"godbnotiprojectid");
								if(regId.equals("")){
									if(gWrap != null) gWrap.postNotify(gWrap.tbc,230,4,"notification_unregistration_error","Deviced Either Already unregistered or not registered");
								}else{
									new GRegisterToSyncServer(context, regId, 0).start();
								}
							}
						}
						else{
								// Fallback branch for message boxes. The dialog is kept in
								// activity.dialog so onDestroy can dismiss it; it is not
								// cancelable, so one of its buttons must close it.
								String title = msg.getData().getString("title"); 
								
								String message = msg.getData().getString("message"); 
								int isConfirmBox = msg.getData().getInt("isConfirmBox");
								if(title == null) title  = "";
								if(message == null)  message  = "";
								if(title.length() > 0 || message.length() > 0)
								{
									AlertDialog.Builder alert = new AlertDialog.Builder(activity);
									alert.setTitle(title);
									alert.setMessage(message);
									alert.setCancelable(false);
									if (isConfirmBox == 1){
										alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {	}
										});
										alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) { }
										});
										activity.dialog = alert.create();
									}
									else{
										alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) { }
										});
										activity.dialog = alert.create();
									}
									activity.dialog.show();
								}
						}
			}

		}

		/**
		 * Each top-level JSON member becomes a string extra through getString, so {"n":5} adds
		 * extra "n" with value "5". Invalid JSON throws before any intent is built.
		 */
		static void handleActivityWithParams(GoDBVMActivity activity, String[] urlparts) throws Exception {
			String pkg = urlparts[0];
			String act = urlparts[1];

			String json = urlparts[2];

			if(!GUtils.isValidJSON(json)) throw new Exception("Invalid JSON");

			JSONObject extras = new JSONObject(new JSONTokener(json));
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, act));
			JSONArray names = extras.names();
			for(int i = 0; names != null && i < names.length(); i++) intent.putExtra(names.getString(i), extras.getString(names.getString(i)));
			activity.startActivity(intent);
		}

		/**
		 * Accepts "HHmm" and falls back to the current time for anything else; "0930" opens at
		 * 9:30. The cancel listener exposes its flag through toString, since the field cannot be
		 * seen through the interface type. onTimeSet checks that flag and a once-flag, so only one
		 * 98/1 result is sent, zero-padded (7:05 becomes "0705"), and cancel sends 99/1.
		 */
		void handleTimePicker(final String time){
			final Calendar c = Calendar.getInstance();
			int hrs = c.get(Calendar.HOUR_OF_DAY);
			int mins = c.get(Calendar.MINUTE);
			if(time == null || time.length() != 4 || (!GUtils.isInteger(time))){
				//keep current time
			}else{//set hrs,mins
				hrs = Integer.parseInt(time.substring(0,2));
				mins = Integer.parseInt(time.substring(2,4));
			}
			final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
			{
				public boolean isCancelPressed = false;
				public void onClick(DialogInterface dialog, int which)
				{
					if(which == DialogInterface.BUTTON_NEGATIVE)
					{
						isCancelPressed = true;
						gWrap.postNotify(gWrap.tbc, 99, 1, "picktime","cancel pressed");
					}
				}
				public String toString(){
					return String.valueOf(isCancelPressed);
				}
			};
			TimePickerDialog.OnTimeSetListener timePickerListener  = new TimePickerDialog.OnTimeSetListener()
			{
				boolean isTimeAlreadySet = false;
				public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute){
					if(isTimeAlreadySet || l.toString().equals("true")) return;
					String hourText = ""+selectedHour;
					if(hourText.length() == 1) hourText = "0" + hourText;
					String minuteText =	""+selectedMinute;
					if(minuteText.length() == 1) minuteText = "0" + minuteText;
					gWrap.postNotify(gWrap.tbc, 98, 1, "picktime",hourText + minuteText);
					isTimeAlreadySet = true;
				}
			};

			TimePickerDialog timeDlg = new TimePickerDialog(this,timePickerListener, hrs, mins, true);
			timeDlg.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", l);
			timeDlg.setTitle("Pick time");
			timeDlg.setCancelable(false);
			timeDlg.show();
		}

		/**
		 * Splits an 8-digit "yyyyMMdd" string into year, 1-based month and day; any other length,
		 * or non-digits, gives null.
		 */
		int[] getParsedDateI(final String date){
			if(date == null || date.length() != 8 || (!GUtils.isInteger(date))) return null;
			int yr = Integer.parseInt(date.substring(0,4));
			int month =	Integer.parseInt(date.substring(4,6));
			int dt = Integer.parseInt(date.substring(6,8));
			return new int[]{yr,month,dt};
		}

		/**
		 * Parses the same 8-digit form into a Date, or null when parsing throws; the caller uses
		 * it for the min and max bounds.
		 */
		Date getParsedDateD(final String date){
			if(date == null || date.length() != 8 || (!GUtils.isInteger(date))) return null;
			final String myFormatString = "yyyyMMdd";
			Date parsedDate = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat(myFormatString, Locale.ENGLISH);
				parsedDate = df.parse(date);
			} catch (Exception e) { }
			return parsedDate;
		}

		void handleDatePicker(final String date){
			Calendar c = Calendar.getInstance();
			int yr = c.get(Calendar.YEAR);
			int month =	c.get(Calendar.MONTH);
			int dt = c.get(Calendar.DAY_OF_MONTH);

			// Prefixing a dummy URL lets Uri.getQueryParameter split "sd=…&ed=…&cd=…" into start,
			// end and current dates; a missing or malformed part is simply unused.
			Uri u = Uri.parse("http://localhost/parse?" + date);
			long start = 0;
			long end = 0;
			String stDate = u.getQueryParameter("sd");
			String currDate = u.getQueryParameter("cd");
			String endDate = u.getQueryParameter("ed");

			Date d = getParsedDateD(stDate);
			if(d != null){
				Calendar myCal = new GregorianCalendar();
				myCal.setTime(d);
				start = myCal.getTimeInMillis();
			}
			d = getParsedDateD(endDate);
			if(d != null){
				Calendar myCal = new GregorianCalendar();
				myCal.setTime(d);
				end = myCal.getTimeInMillis();
			}

			int[] dateParts = getParsedDateI(currDate);
			// The picker's month is 0-based, so a current-date month of "03" becomes 2 here.
			if(dateParts != null) { yr = dateParts[0]; month = dateParts[1] -1; dt = dateParts[2]; }
			final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
			{
				public boolean isCancelPressed = false;
				public void onClick(DialogInterface dialog, int which)
				{
					if(which == DialogInterface.BUTTON_NEGATIVE)
					{
						isCancelPressed = true;
						gWrap.postNotify(gWrap.tbc, 99, 1, "pickdate","cancel pressed");
					}
				}
				public String toString(){
					return String.valueOf(isCancelPressed);
				}
			};
			DatePickerDialog dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				boolean isDateAlreadySet = false;
				public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					if(isDateAlreadySet || l.toString().equals("true")) return;
					// Turns the picker's values back into "yyyyMMdd"; monthOfYear is already
					// 0-based, as GregorianCalendar expects.
					CharSequence strDate = DateFormat.format("yyyyMMdd",new GregorianCalendar(year, monthOfYear, dayOfMonth).getTimeInMillis());
					gWrap.postNotify(gWrap.tbc, 98, 1, "pickdate",strDate.toString());
					isDateAlreadySet = true;
				}}, yr, month, dt);//  months are 0 based


			// The bounds are applied through the dialog's private mDatePicker field and its
			// setMinDate/setMaxDate methods, and only for bounds that parsed; reflection failures
			// leave the picker unbounded.
			if(start > 0 || end > 0){
				try{
					Field mDatePickerField = dateDlg.getClass().getDeclaredField("mDatePicker");
					mDatePickerField.setAccessible(true);
					DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dateDlg);

					if(start > 0){
						Method minDateMethod = mDatePickerInstance.getClass().getMethod("setMinDate", long.class);
						minDateMethod.invoke(mDatePickerInstance, start);
					}
					if(end > 0){
						Method maxDateMethod = mDatePickerInstance.getClass().getMethod("setMaxDate", long.class);
						maxDateMethod.invoke(mDatePickerInstance, end);
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			dateDlg.setMessage("Pick Date");
			dateDlg.setCancelable(false);
			dateDlg.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", l);
			dateDlg.show();
		}

		/**
		 * Provider and status changes are forwarded as 202 notifications: 2 disabled, 3 enabled, 4
		 * status.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			if (gWrap != null) {
				gWrap.postNotify(gWrap.tbc, 202, 2,	"provider_disabled", "GPS Provider " + provider + " is disabled in settings");
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (gWrap != null) {
				gWrap.postNotify(gWrap.tbc, 202, 3,	"provider_enabled", "GPS Provider " + provider + " is enabled");
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status)
			{
				case LocationProvider.OUT_OF_SERVICE :
					if (gWrap != null) {
						gWrap.postNotify(gWrap.tbc, 202,4,"status_changed", "GPS Out of Service");
					}
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE :
					if (gWrap != null) {
						gWrap.postNotify(gWrap.tbc, 202,4,"status_changed", "GPS Temporarily Unavailable");
					}
					break;
				case LocationProvider.AVAILABLE :
					if (gWrap != null) {
						gWrap.postNotify(gWrap.tbc, 202, 4,	"status_changed", "GPS Available");
					}
					break;
				default :
					break;
			}
		}

		// touch types passed to onGoDBTouch: 0 down, 1 up, 2 move, 3 long press
		int lastX = -1;
		/**
		 * lastX and lastY are written only by the long-press path, and onResume also sends them;
		 * millisToDetectLngTch is both the long-press delay and the short-tap limit.
		 */
		int lastY = -1;
		long lastTouchedMillis = 0;
		boolean downPending = false;
		boolean longPressed = false;
		long millisToDetectLngTch = 1000;
		boolean shouldEnableLPDetect = false;

		/**
		 * Bound to the looper of the thread that constructs the activity, so the press runnables
		 * run there.
		 */
		private Handler mPressHandler = new Handler();

		/**
		 * Sends the delayed up event of a short tap at the last recorded position.
		 */
		public final Runnable mDoShortPress = new Runnable() {
			public void run() {
				gWrap.onGoDBTouch(lastX, lastY, 1);
				mPressHandler.removeCallbacks(mDoShortPress);
			}
		};

		/**
		 * Reports a long press as type 3 and sets longPressed so the following up event is
		 * swallowed.
		 */
		public final Runnable mDoLongPress = new Runnable() {
			public void run() {
				if (gWrap != null) {
					gWrap.onGoDBTouch(lastX, lastY, 3);
					mPressHandler.removeCallbacks(mDoLongPress);
					longPressed = true;
				}
			}
		};

		private ActHandler actHandler = new ActHandler(this);


		/**
		 * Always returns false. Coordinates are divided by the scale factors: with sx = sy = 2, a
		 * touch at (300,400) reaches the engine as (150,200).
		 */
		@Override
		public boolean onTouchEvent(MotionEvent mEvent) {
			boolean eventConsumed = false;

			if (gWrap != null) {
				if (shouldEnableLPDetect) {
					eventConsumed = onDetectLPTouchEvent(mEvent);
				} else {
					int x = (int) (mEvent.getX() / sx);
					int y = (int) (mEvent.getY() / sy);

					switch (mEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						gWrap.onGoDBTouch(x, y, 0);
						break;
					case MotionEvent.ACTION_UP:
						gWrap.onGoDBTouch(x, y, 1);
						break;
					case MotionEvent.ACTION_MOVE:
						gWrap.onGoDBTouch(x, y, 2);
						break;
					}
				}
			}
			return eventConsumed;
		}

		/**
		 * The down event is held back and a long press is scheduled 1000 ms ahead. If released
		 * after 200 ms, down is sent on release and up 200 ms later. A move cancels the long press
		 * and sends any pending down before the move. A release after 1000 ms that came from
		 * moving sends only up.
		 */
		public boolean onDetectLPTouchEvent(MotionEvent mEvent) {
			int x = (int) (mEvent.getX() / sx);
			int y = (int) (mEvent.getY() / sy);
			long now;

			lastX = x;
			lastY = y;

			switch (mEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downPending = true;
				lastTouchedMillis = System.currentTimeMillis();
				mPressHandler.postDelayed(mDoLongPress, millisToDetectLngTch);
				break;
			case MotionEvent.ACTION_UP:
				downPending = false;
				if (longPressed) {
					longPressed = false;
					break;
				}
				now = System.currentTimeMillis();
				if ((now - lastTouchedMillis) < millisToDetectLngTch) {
					gWrap.onGoDBTouch(x, y, 0);
					mPressHandler.postDelayed(mDoShortPress, now - lastTouchedMillis);
				} else
					gWrap.onGoDBTouch(x, y, 1);

				mPressHandler.removeCallbacks(mDoLongPress);
				break;
			case MotionEvent.ACTION_MOVE:
				mPressHandler.removeCallbacks(mDoLongPress);

				if (!longPressed) {
					if (downPending) {
						gWrap.onGoDBTouch(x, y, 0);
						downPending = false;
					}
					gWrap.onGoDBTouch(x, y, 2);
				}
				break;
			}

			return false;
		}
		
		private boolean checkPermission(String permission){
			int res = checkCallingOrSelfPermission(permission);
			return (res == PackageManager.PERMISSION_GRANTED);
		}

		/**
		 * The URL is lowercased. "#pickdate", "#picktime" and "#showwebview" are re-sent through
		 * onGoDBSetOsVar as "*…" keys, with empty data replaced by "1". "#launchactivityforresult"
		 * parses "pkg=…&act=…&rescode=…&gdata=…", skipping pairs without exactly one "=".
		 */
		@Override
		public void onNativeDialogUrlCB(String url, String data) {
			if(url == null || url.length() == 0) return;
			if(data == null) data = "";
			url = url.toLowerCase();
			if(url.startsWith("#pickdate") || url.startsWith("#picktime") || url.startsWith("#showwebview")){
				if(data.length() == 0) data = "1";
				onGoDBSetOsVar(GUtils.replace(url,"#","*"), data.getBytes());
				return;
			}else if(url.startsWith("#launchactivityforresult")){
				String[] arr = GUtils.csv2Array(data, "&");
				if(arr == null) return;
				String pkg = null;
				String act = null;
				String gdata = "";
				int resCode = -1;
				for(int i=0; i < arr.length; i++){
					String[] nv = GUtils.csv2Array(arr[i], "=");
					if(nv == null || nv.length != 2) continue;
					if(nv[0].toLowerCase().equals("pkg")) pkg = nv[1];
					else if(nv[0].toLowerCase().equals("act")) act = nv[1];
					else if(nv[0].toLowerCase().equals("rescode")) resCode = GUtils.toInt(nv[1]);
					else if(nv[0].toLowerCase().equals("gdata")) gdata = nv[1];
				}
				
				if(pkg == null || act == null){
					onGoDBMessageBox("GBasic Error", "package name or activity name cannot be empty", 0); return;
				}else{
					// An activity that cannot be resolved is reported under the caller's own
					// resCode with result -2 instead of being launched.
					if(!isActivityCallable(pkg, act)){
						gWrap.postNotify(gWrap.tbc, resCode, -2, "activity_not_found", "Activity " + act + " cannot be launched.Check if it is installed.");
						return;
					}
					Message m = Message.obtain();
					Bundle b = new Bundle();
					b.putString("gdata", gdata);
					b.putString("pkg", pkg);
					b.putString("act", act);
					b.putInt("resCode", resCode);
					m.setData(b);
					m.setTarget(actHandler);
					m.sendToTarget();
				}
			}

		}
		
		/**
		 * Turns every activity result into an engine notification, and does nothing when gWrap is
		 * null. Request codes without a case below, such as 4000 and those from ActHandler, go to
		 * the default branch as requestCode/resultCode with any "gdata" extra.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{

			super.onActivityResult(requestCode, resultCode, data);
			
			if (gWrap != null) {
				switch (requestCode) {
				case 1: // list view
					if (resultCode == RESULT_OK) {
						if (data != null && data.getExtras() != null) {
							String name = data.getExtras().getString("name");
							gWrap.postNotify(gWrap.tbc,	205,1,"sel_item",	name);

						}
						
					} else if (resultCode == RESULT_CANCELED) {
						if (data != null && data.getExtras() != null && data.getExtras().getString("error") != null) {
							String error = data.getExtras().getString("error");
							gWrap.postNotify(gWrap.tbc,205,2,"error",error);
						} else {
							gWrap.postNotify(gWrap.tbc, 205,2,"error","back_pressed");
						}
					}
					break;
				case 0: // picture capture
					if (resultCode == RESULT_OK) {
						gWrap.postNotify(gWrap.tbc, 200,1,"picture_status", "success");
					} else {
						gWrap.postNotify(gWrap.tbc, 200,2,"picture_status", " Status Code " + resultCode);
					}
					break;
				case 2: // web view
					if (resultCode == RESULT_OK) {
						if (data != null && data.getExtras() != null) {
							String notifyData = data.getExtras().getString("notifydata");
							// notifydata becomes the notification's sub-code, and is 0 when it is
							// missing or not a number.
							int n = 0;
							try{ n = Integer.parseInt(notifyData); } catch(Exception e){}
							String msgType = data.getExtras().getString("msgType");
							if(msgType == null) msgType = "";
							String message = data.getExtras().getString("message");
							if(message == null) message = "";
							gWrap.postNotify(gWrap.tbc,206,n,msgType,message);
						}
						
					} else if (resultCode == RESULT_CANCELED) {
						if (data != null && data.getExtras() != null && data.getExtras().getString("error") != null) {
							String error = data.getExtras().getString("error");
							gWrap.postNotify(gWrap.tbc,206,2,"error",error);
						} else {
							gWrap.postNotify(gWrap.tbc, 206,2,"error","back_pressed");
						}
					}
					break;
				case 207: // pick single contact
					if (resultCode == RESULT_OK) {
						GUtils.pickContact(this,gWrap,data.getData());
					} else if (resultCode == RESULT_CANCELED) {
						if(gWrap != null) gWrap.postNotify(gWrap.tbc, 207, 3, "pick_single_contact", "cancelled");	
					}
					break;
				case 214: // pick image
					if (resultCode == RESULT_OK) {
						if (data != null) {
							try {
								Uri selectedImage = data.getData();
								 String[] filePathColumn = {MediaStore.Images.Media.DATA};
					
								 // The picked image is resolved to a file path through the
								 // MediaStore DATA column of the returned Uri.
								 Cursor cursor = getContentResolver().query(selectedImage,
										                 filePathColumn, null, null, null);
								 cursor.moveToFirst();
					
								 int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								 String picturePath = cursor.getString(columnIndex);
								 cursor.close();
					
								if (gWrap != null) {
									gWrap.postNotify(gWrap.tbc,
											214,
											1,
											"picture_path", picturePath);
								}
							} catch (Exception e) {

								if (gWrap != null) {
									gWrap.postNotify(gWrap.tbc, 214,2,
											"error", GUtils.getStackTrace(e));
								}
							}						
						}
					} else if (resultCode == RESULT_CANCELED) {
						if(gWrap != null) gWrap.postNotify(gWrap.tbc, 214, 2, "error", "back_pressed");	
					}
					break;
				case 301: // pick single image
					if(resultCode == RESULT_OK){

						String single_path = data.getStringExtra("single_path");
						if(single_path == null){
							if(gWrap != null) gWrap.postNotify(gWrap.tbc, 301, 2, "image_pick_single_error", "No Image was chosen or image was null");
							return;
						}

						JSONObject obj = new JSONObject();
						JSONArray arr = new JSONArray();
						try {
							arr.put(single_path) ;
							obj.put("images",arr);
							// The paths are sent as a JSON array pretty-printed with a three-space
							// indent.
							if(gWrap != null) gWrap.postNotify(gWrap.tbc, 301, 1, "image_pick_single", arr.toString(3));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else if(resultCode == RESULT_CANCELED){
						if(gWrap != null) gWrap.postNotify(gWrap.tbc, 301, 2, "image_pick_single_cancelled", "cancelled");
					}
					break;
				case 302: // pick multiple images
					if(resultCode == RESULT_OK){

						String[] all_path = data.getStringArrayExtra("all_path");
						if(all_path != null){
							JSONObject obj = new JSONObject();
							JSONArray arr = new JSONArray();
							try {		
								for (String string : all_path) {
									arr.put(string);
								}
								obj.put("images",arr);
								if(gWrap != null) gWrap.postNotify(gWrap.tbc, 302, 1, "image_pick_multiple", arr.toString(3));
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}else{
							if(gWrap != null) gWrap.postNotify(gWrap.tbc, 302, 2, "image_pick_multiple_error", "No Image was chosen or image was null");
						}
					}else if(resultCode == RESULT_CANCELED){
						if(gWrap != null) gWrap.postNotify(gWrap.tbc, 302, 2, "image_pick_multiple_cancelled", "cancelled");
					}
					break;
				case 2000: // qr scan
					if (resultCode == RESULT_OK) {
						String contents = data.getStringExtra("SCAN_RESULT");
						String format = data.getStringExtra("SCAN_RESULT_FORMAT");
						if(format == null) format = "";
						if(contents == null) contents = "";
						// Sends "format|contents", with either part empty when missing.
						gWrap.postNotify(gWrap.tbc, 2000,1,"qrscan_all", format + "|" + contents);
					} else if (resultCode == RESULT_CANCELED) {
						gWrap.postNotify(gWrap.tbc, 2000,2,"qrscan_all", "cancelled");
					}
					break;
				default:
					String gdata = null;
					if (data != null) gdata = data.getStringExtra("gdata");
					if (gdata == null) gdata = "";
					gWrap.postNotify(gWrap.tbc, requestCode, resultCode,"gdata", gdata);
					break;
				}
			}
		}

		/**
		 * MATCH_DEFAULT_ONLY must find at least one activity; an invalid component or any
		 * exception gives false.
		 */
		private boolean isActivityCallable(String pkg, String clazz) {
			boolean ret = true;

			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(pkg, clazz));
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0)
					ret = true;
				else
					ret = false;
			} catch (Exception e) {
				ret = false;
			}

			return ret;
		}
		
		/**
		 * Scans every installed package for an exact name match and returns its install times,
		 * versionCode and versionName as JSON, or "" when none matches.
		 */
		private String getPackageDetails(String packageName){
			String ret = "";
			try {
				final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				JSONObject details = new JSONObject();
				for(PackageInfo pinfo : packages){
		            if(pinfo.packageName.equals(packageName)){
		            	details.put("packageName",pinfo.packageName);//always same as passed
		            	details.put("firstInstallTime",pinfo.firstInstallTime);
		            	details.put("lastUpdateTime", pinfo.lastUpdateTime);
		            	details.put("versionCode", pinfo.versionCode);
		            	details.put("versionName", pinfo.versionName);
		            	return details.toString();
		            }
		        }
			} catch (Exception e) {}
			return ret;
		}

		/**
		 * Allows one upload at a time; a request that arrives while one is running is dropped
		 * silently.
		 */
		Thread upldFileThread = null;
		@Override
		public void onNativeUploadHTTPFileCB(String tPath, String QueryString,String LocalFile, String FileName, byte[] Buffer,String RequestHeaders) {
			if(upldFileThread == null || !upldFileThread.isAlive()){
				upldFileThread = new NativeUploadThread(this,tPath,QueryString,LocalFile,FileName,Buffer,RequestHeaders);
				upldFileThread.start();
			}
		}
		
		@Override
		public void onNativeDownloadHTTPFileCB(String tPath,String QueryString,String LocalFile,String RequestHeaders){
			if(nativeDnldThread == null || !nativeDnldThread.isAlive()){
				// The flag after QueryString is 0 when the query string is null or empty and 1
				// otherwise.
				nativeDnldThread = new NativeDownThread(this,tPath,LocalFile,QueryString,(QueryString == null || QueryString.length() == 0)?0:1,RequestHeaders);
				nativeDnldThread.start();
			}
		}

		/**
		 * Records the microphone to a 3GP file. Notifications: 204/1 when about to start and when
		 * started, 204/2 if prepare fails, 204/1 "recording_ended" from the stop button, 204/3 on
		 * cancel. The dialog is not cancelable, so the stop button is the usual way to end.
		 */
		public void recordAudio(String fileName){
			if (fileName != null) {
				gWrap.postNotify(gWrap.tbc, 204, 1, "recording_audio_about_tostart", "recording about to start");

				final MediaRecorder recorder = new MediaRecorder();
				ContentValues values = new ContentValues(3);
				values.put(MediaStore.MediaColumns.TITLE, fileName);

				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				recorder.setOutputFile(fileName);
				try{
					recorder.prepare();
				}catch(Exception ex){
					gWrap.postNotify(gWrap.tbc, 204, 2, "recording_failed", "recording failed::" + ex.toString());
					return;
				}

				final ProgressDialog mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("Record Audio");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setButton("Stop recording", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mProgressDialog.dismiss();
						recorder.stop();
						recorder.release();
						gWrap.postNotify(gWrap.tbc, 204, 1, "recording_ended", "recording ended");
					}
				});

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						recorder.stop();
						recorder.release();
						gWrap.postNotify(gWrap.tbc, 204, 3, "recording_cancelled", "recording cancelled");
					}
				});

				recorder.start();
				gWrap.postNotify(gWrap.tbc,204,	1,"recording_started","recording started");
				mProgressDialog.show();
			}
		}
		
		/**
		 * Reports keyboard changes as 211 notifications: 1 opened, followed by 2 with the height
		 * in pixels, and 3 closed.
		 */
		@Override
		public void onGVisibilityChanged(boolean visible,int estimatedKeyboardSize) {
			if(gWrap != null){
				if(visible){
					gWrap.postNotify(gWrap.tbc, 211, 		1,	"keyboard_open", "1");
					gWrap.postNotify(gWrap.tbc, 211, 		2,	"keyboard_height", "" + estimatedKeyboardSize);
				}
				else{
					gWrap.postNotify(gWrap.tbc, 211, 		3,	"keyboard_closed", "1");
				}
			}
		}
		
		/**
		 * Maintained by the layout listeners and read by *issoftkeyboardopen in onGoDBGetOsVar.
		 */
		boolean isSoftkeyBoardOpen = false;
		
		/**
		 * Treats the keyboard as open when the hidden height is at least 30% of deviceScrHeight,
		 * so on a 1920-pixel screen 576 pixels or more counts. It reports on every layout pass,
		 * not only on changes.
		 */
		public final void setKeyboardListener1(final OnGKeyboardVisibilityListener listener){
			final View activityRootView = findViewById(android.R.id.content);
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	        new ViewTreeObserver.OnGlobalLayoutListener() {
	            private final Rect r = new Rect();
			    @Override
			    public void onGlobalLayout() {
			        // r will be populated with the coordinates of your view that area still visible.
			        activityRootView.getWindowVisibleDisplayFrame(r);
			        
			        int estimatedKeyboardHeight = (int)(0.30 * deviceScrHeight);
			        int screenHeight = activityRootView.getRootView().getHeight();
			        
			        // r.bottom is the position above soft keypad or device button. if keypad is shown, the r.bottom is smaller than that before.
			        int heightDifference = screenHeight - (r.bottom - r.top);

			        Log.d("GoDB","estimatedKeyboardHeight " + estimatedKeyboardHeight);
			        Log.d("GoDB","screenHeight " + screenHeight);
			        Log.d("GoDB","heightDifference " + heightDifference);
			        
			        if(isSoftkeyBoardOpen){
			        	hiddenText.getText().clear();
		            	hiddenText.append("");
		            	Log.d("GoDB","ShowKeyBoard Called ");
			        }

			        boolean isShown = false;
			        if(heightDifference >= estimatedKeyboardHeight){ // at least 30% of the screen height is treated as a keyboard
			        	isShown = true;
			        	isSoftkeyBoardOpen = true;
			        	Log.d("GoDB","Keyboard is shown " + heightDifference);
			        }else{
			        	isSoftkeyBoardOpen = false;
			        }
		            
		            listener.onGVisibilityChanged(isShown,heightDifference);
			    }
	        });   
		}
		/**
		 * Converts the hidden height to dp by dividing by density. Opening is reported when it
		 * exceeds 100 dp and differs from the last pass; closing when it drops by more than 100
		 * dp. At density 3, 900 px is 300 dp and reports open with 900. The value is saved on
		 * every pass.
		 */
		public final void setKeyboardListener(final OnGKeyboardVisibilityListener listener){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			final float density = displayMetrics.density;
			final View rootView = findViewById(android.R.id.content).getRootView();
			ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					private final Rect r = new Rect();
					int previousHeightDiff = 0;
					@Override
					public void onGlobalLayout() {
						rootView.getWindowVisibleDisplayFrame(r);

						final int heightDiff = rootView.getRootView().getHeight() - r.bottom;
						final int pixelHeightDiff = (int) (heightDiff / density);
						if (pixelHeightDiff > 100 && pixelHeightDiff != previousHeightDiff) {
							hiddenText.setText("");
            				isSoftkeyBoardOpen = true;
							listener.onGVisibilityChanged(true, heightDiff);
						}
						else if(pixelHeightDiff != previousHeightDiff && previousHeightDiff - pixelHeightDiff > 100 ) {
							isSoftkeyBoardOpen = false;
							listener.onGVisibilityChanged(false, heightDiff);
						}
						previousHeightDiff = pixelHeightDiff;
					}
				};


			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

			
		}


}
