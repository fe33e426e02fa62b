/*
 * Runs a bound Android service that sets up Bluetooth LE scanning, works out device types from the
 * service UUIDs in advertisement data, and passes connect, notification and read commands to
 * ICBlueDevice objects, mostly as queued Request values. A client binds, gets the instance through
 * LocalBinder, and must call initialize first. That call stores the callbacks, starts the
 * foreground notification on Android 8 and later, picks the scanner class by API level, and sets
 * the initialized flag that most other public methods check before acting. The service also keeps
 * a static instance for package code, a foreground notification whose text updateNotification
 * refreshes for the selected MAC address, and a SharedPreferences store from MAC address to device
 * type. Unbinding clears the callbacks and stops the service.
 */
package com.draverio.icblue_library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ICBlue extends Service
{

	private final String TAG = "ICBlue";

	// Product ID --------------------------------------------------------------
	public static final int ICBLUE_TEST_PRODUCT_ID = 0xC8;

	/**
	 * Product ids run one apart from 0xC8 to 0xCD and from 0xEF to 0xF5, then 0xF8; getProductName
	 * turns each of these into a display name.
	 */
	public static final int ICBLUE_BODY_PRODUCT_ID = 0xC9;

	public static final int ICBLUE_PRO_PRODUCT_ID = 0xCA;

	public static final int ICBLUE_BBQ_PRODUCT_ID = 0xCB;

	public static final int ICBLUE_RH_PRODUCT_ID = 0xCC;

	public static final int ICBLUE_IP3_PRODUCT_ID = 0xCD;


	public static final int INSPECTOR_PRO_PRODUCT_ID = 0xEF;
	public static final int RECEPTOR_PRODUCT_ID = 0xF0;

	public static final int GRILLVILLE_EZ_PRODUCT_ID = 0xF1;  //241

	public static final int GRILLVILLE_GO_PRODUCT_ID = 0xF2;

	public static final int ICHEF_EZ_TEST_PRODUCT_ID = 0xF3;  //243

	public static final int INSPECTOR_EZ_PRODUCT_ID = 0xF4;

	public static final int GRILLVILLE_DUAL_EZ_PRODUCT_ID = 0xF5;

	public static final int RECEPTOR_2_PRODUCT_ID = 0xF8;


	/**
	 * Unlike the one-byte ids above, this value has two bytes, and getProductName has no case for
	 * it, so it is named "Unknown" there.
	 */
	public static final int SENTINAL = 0x3B2F;

	/**
	 * Assigned in onCreate and returned by getInstance, so package code can reach the running
	 * service without binding.
	 */
	private static ICBlue icblue;


	private BluetoothAdapter bluetoothAdapter;
	private ICBlueScanner scanner = null;
	private ICBlueScannerBelowLollipop scannerBelowLollipop = null;
	private SharedPreferences prefs;
	/**
	 * Snapshot of the adapter's bonded devices, taken by getPairedDevices; it stays null if
	 * Bluetooth was off when that ran.
	 */
	private Set<BluetoothDevice> pairedDevices;

	/**
	 * Set by initialize and cleared by close; the notification code also uses its runtime class as
	 * the activity the notification opens.
	 */
	ICBlueBLECallbacks callbacks = null;

	/**
	 * Becomes true only after initialize obtains a Bluetooth adapter, so if there is no adapter,
	 * the guarded methods below return without doing anything.
	 */
	private boolean initialized = false;

	/**
	 * Only this address may change the notification text in updateNotification.
	 */
	private String selectedMac = "";
	// bluetooth service classes
	final UUID TEMPERATURE_SERVICE = UUID.fromString("07811600-dc0e-11e3-b754-0002a5d5c51b");
	final UUID EZ_SERVICE = UUID.fromString("bfc80560-fbd9-11e5-bb0d-0002a5d5c51b");
	final UUID GO_SERVICE = UUID.fromString("48c20400-37bd-11e6-8f8f-0002a5d5c51b");
	final UUID INSPECTOR_EZ_SERVICE = UUID.fromString("33da24ca-6a0b-11e6-8b77-86f30ca893d3");

	final UUID GRILLVILLE_DUAL_EZ_SERVICE = UUID.fromString("b7ff26b2-e7bd-11e6-bf01-fe55135034f3");//-dualEZ

	/**
	 * 0x180F and 0x180A are the standard Bluetooth SIG Battery and Device Information services;
	 * parseUUIDs widens 16-bit UUIDs into this same base form, so equals comparisons against these
	 * constants work.
	 */
	final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	final UUID FIRMWARE_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * Holds the same value as TEMPERATURE_SERVICE, so both names refer to one GATT service.
	 */
	final UUID BATTERY_MODE_SERVICE = UUID.fromString("07811600-dc0e-11e3-b754-0002a5d5c51b");
	private final String PREFS_NAME = "ICBlue";

	private String contentTitle = "ICBlue";
	/**
	 * updateNotification appends the temperature and a degree-Celsius sign to this prefix.
	 */
	private String contentString = "Current Temperature is  ";
	/**
	 * Used as the channel id by both notification builders, so it must match the channel created
	 * in startInForeground.
	 */
	private String channelId = "icBlue";
	private String channelName = "";

	public enum ConnectionState
	{
		CONNECTED, DISCONNECTED, CONNECTING, DISCONNECTING
	}

	/**
	 * Stored in preferences by its toString name, so renaming a constant stops old entries from
	 * matching it.
	 */
	public enum ICBlueDeviceType
	{
		ICBLUE_TEST, ICBLUE_BODY, ICBLUE_PRO, ICBLUE_BBQ, ICBLUE_RH, ICBLUE_IP3, INSPECTOR_PRO, RECEPTOR, GRILLVILLE_EZ, INSPECTOR_XT,
		ICHEF_EZ_TEST, INSPECTOR_EZ, GRILLVILLE_DUAL_EZ, RECEPTOR_2, SENTINEL, UNKNOWN
	}

	private NotificationManager notificationManager;
	private Notification notification;
	private Bitmap icon;

	final IBinder mBinder = new LocalBinder(); //bind to local service

	/**
	 * Local binder: a bound client in the same process calls getService and then uses the service
	 * object directly.
	 */
	public class LocalBinder extends Binder
	{
		public ICBlue getService()
		{
			// Return this instance of LocalService so clients can call public methods
			return ICBlue.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Clearing the callbacks and stopping foreground mode happen before the superclass call,
		// once the client leaves.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Created in onCreate, which runs on the main thread, so the runnable below is posted to the
	 * main looper.
	 */
	Handler handler;
	// logs every second while the service is alive
	private Runnable testRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.e("ServiceRunning","service is running");
			// Reposting itself every 1000 ms keeps this running until onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Publishes the instance as soon as the service exists, before initialize has run.
		icblue = this;
		handler = new Handler();
		handler.post(testRunnable);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("onStartCommand","called");
		// The system will not recreate this service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Builds the notification channel and the first notification, then puts the service in the
	 * foreground; it is called from initialize only after callbacks is set, because the intent
	 * below reads callbacks.getClass().
	 */
	private void startInForeground(Bitmap bitmap, String identifier, String name)
	{
		this.icon = bitmap;
		channelId = identifier;
		channelName = name;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			/*Create an intent that will fire when the user clicks the notification. The intent needs to point
		       to your application's launcher activity.*/
			Intent notificationIntent = new Intent(this, callbacks.getClass());
			// Tapping the notification opens the activity class of the callbacks object, so this
			// assumes the callbacks object is an Activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification =
					new Notification.Builder(this, identifier)
							.setSmallIcon(Icon.createWithBitmap(bitmap))
							.setContentText(contentString)
							.setContentIntent(pendingIntent)
							.setContentTitle(contentTitle)
							.build();
			NotificationChannel channel = new NotificationChannel(identifier, name,
					NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Description");

			notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			// Id 1 is reused by updateNotification, so later updates replace this notification
			// instead of adding new ones.
			startForeground(1,notification);
		}
	}

	/**
	 * Rebuilds the foreground notification with the latest temperature text; readings from any MAC
	 * other than selectedMac are dropped, and any exception is printed and swallowed.
	 */
	void updateNotification(String temperature, String mac)
	{
		try {
			// On versions before Android 8 no channel exists, so nothing is shown or updated.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
					&& mac.equals(selectedMac))
			{
				Intent notificationIntent = new Intent(this, callbacks.getClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);
				notification = new Notification.Builder(this, channelId)
						.setSmallIcon(Icon.createWithBitmap(icon))
						.setContentTitle(contentTitle)
						.setContentText(contentString + temperature + " \u2103")
						.setContentIntent(pendingIntent)
						.build();
				startForeground(1,notification);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setSelectedMac(String mac)
	{
		selectedMac = mac;
	}

	// draws the text into a square bitmap
	private Bitmap getBitmap(String text)
	{
		int dp = 16;
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()); // convert dp to px

		// new antialased Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text size in pixels
		paint.setTextSize(px);
		// text color
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);

		float baseline = -paint.ascent(); // ascent() is negative
		int textWidth = (int) paint.measureText(text);

		int width = textWidth, height = (int) (baseline + paint.descent());

		if(width < height)
		{
			width = height;
		}
		if(width > height)
		{
			height = width;
		}
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, ((width / 2) - (textWidth / 2)), baseline, paint);
		return image;
	}


	/**
	 * Order matters: callbacks and texts are stored first, then foreground mode, adapter, scanner,
	 * preferences and paired devices, and only then initialized and onServiceInitialized. If the
	 * manager or adapter is missing, the error is only logged and the callback never fires.
	 */
	public void initialize(ICBlueBLECallbacks callbacks, Bitmap icon, String id, String name, String contentString, String contentTitle)
	{
		// Must be assigned before startInForeground, which reads callbacks.getClass().
		this.callbacks = callbacks;
		this.contentString = contentString;
		this.contentTitle = contentTitle;
		this.channelName = name;
		this.channelId = id;
		if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
		{
			startInForeground(icon, id, name);
		}
		final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if(manager != null)
		{
			bluetoothAdapter = manager.getAdapter();
			if(bluetoothAdapter != null)
			{
				// Exactly one scanner field is set, chosen by API level; the scan methods branch
				// on which one is non-null.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					scanner = new ICBlueScanner(bluetoothAdapter);
				else
					scannerBelowLollipop = new ICBlueScannerBelowLollipop(bluetoothAdapter);

				prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// Takes the bonded-device snapshot now, so devices bonded later are not in
				// pairedDevices until this runs again.
				getPairedDevices();

				initialized = true;
				// get the notification manager
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				// Called last, so the client can call any guarded method from inside this
				// callback.
				this.callbacks.onServiceInitialized();
				Log.d(TAG, "ICBlue Service Initiated correctly");
			}
			else
				Log.e(TAG, "Bluetooth adapter is null, Failed to initialize");
		}
		else
			Log.e(TAG, "Bluetooth manager is null, Failed to initialize");
	}

	/**
	 * The timeout and filter go to the API 21+ scanner; the older scanner takes only the timeout.
	 */
	public void startScan(long timeout, int filter)
	{
		if(scanner != null && initialized)
			scanner.startScan(filter, timeout);
		else if(scannerBelowLollipop != null && initialized)
			scannerBelowLollipop.startScan(timeout);
	}

	public void stopScan()
	{
		if(scanner != null && initialized)
			scanner.stopScan("ICBlue.StopScan");
		else if(scannerBelowLollipop != null && initialized)
			scannerBelowLollipop.stopScan();
	}

	/**
	 * Chooses the scanner the same way as startScan, but without an end time.
	 */
	public void startScanContinuous(int filter)
	{
		if(scanner != null)
			scanner.startScanContinous(filter);
		else if(scannerBelowLollipop != null && initialized)
			scannerBelowLollipop.startScanContinous();
	}

	/**
	 * Does nothing unless the device reports that a connection is possible; the adapter from
	 * initialize goes to the device, which does the GATT work itself.
	 */
	public void connect(ICBlueDevice device, boolean autoConnect)
	{
		if(!initialized) return;
		if(device.isConnectionPossible())
		{
			Log.i(TAG, "Connect called for device " + device.getMacAddress());
			device.connect(bluetoothAdapter, autoConnect);
		}
	}

	public void disconnect(ICBlueDevice device)
	{
		if(!initialized) return;
		if(device.isConnectionPossible())
		{
			Log.i(TAG, "disconnect for device " + device.getMacAddress());
			device.disconnect();
		}
	}

	/**
	 * Notification changes and reads are queued on the device as Request objects rather than run
	 * here.
	 */
	public void enableNotifications(ICBlueDevice device)
	{
		if(!initialized) return;
		Request request = Request.newEnableNotificationsRequest(device);
		device.enqueue(request);
	}

	public void disableNotifications(ICBlueDevice device)
	{
		if(!initialized) return;
		Request request = Request.newDisableNotificationsRequest(device);
		device.enqueue(request);
	}


	public void readBatteryLevel(ICBlueDevice device)
	{
		if(!initialized) return;
		// The battery-level and firmware requests carry no device reference, since each is queued
		// on the device it applies to.
		Request request = Request.newBatteryLevelRequest();
		device.enqueue(request);
	}

	public void readFirmware(ICBlueDevice device)
	{
		if(!initialized) return;
		Request request = Request.newFirmwareRequest();
		device.enqueue(request);
	}

	public void readRssi(ICBlueDevice device)
	{
		if(!initialized) return;
		device.readRSSI();
	}

	/**
	 * Only a Receptor 2 gets the unit request; any other product id is ignored, and this method
	 * does not check initialized.
	 */
	public void changeDisplayToCelsius(ICBlueDevice device, boolean isCelsius)
	{
		if(device.getProductId() == RECEPTOR_2_PRODUCT_ID)
		{
			device.enqueue(Request.newSetUnitToCelsiusRequest(device, isCelsius));
		}
	}

	public void updateBatteryMode(ICBlueDevice device, boolean status)
	{
		if(!initialized) return;
		if(device.isConnectionPossible())
		{
			Request request = Request.newUpdateBatteryModeRequest(device, status);
			device.enqueue(request);
		}
	}

	public void readBatteryMode(ICBlueDevice device)
	{
		if(!initialized) return;
		if(device.isConnectionPossible())
		{
			Request request = Request.newReadBatteryModeRequest(device);
			device.enqueue(request);
		}
	}

	/**
	 * Leaves pairedDevices unchanged when the adapter is missing or Bluetooth is off.
	 */
	void getPairedDevices()
	{
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			pairedDevices = bluetoothAdapter.getBondedDevices();
		}
	}

	/**
	 * Opens the preferences lazily, so this works even if initialize failed before it reached
	 * them. Writing an existing MAC again replaces its type, and apply saves in the background.
	 */
	void addToSharedPreference(String mac, ICBlueDeviceType deviceType)
	{
		if(prefs == null)
		{
			prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(mac, deviceType.toString());
		editor.apply();
	}

	private ICBlueDeviceType getDeviceType(String deviceName)
	{
		switch(deviceName)
		{
		case "ICBlue_TEST":
			return ICBlueDeviceType.ICBLUE_TEST;
		case "ICBlue_BODY":
			return ICBlueDeviceType.ICBLUE_BODY;
		case "ICBlue_PRO":
			return ICBlueDeviceType.ICBLUE_PRO;
		case "ICBlue_BBQ":
			return ICBlueDeviceType.ICBLUE_BBQ;
		case "ICBlue_RH":
			return ICBlueDeviceType.ICBLUE_RH;
		case "ICBlue_IP3":
			return ICBlueDeviceType.ICBLUE_IP3;
		case "Inspector_PRO":
			return ICBlueDeviceType.INSPECTOR_PRO;
		case "Receptor":
			return ICBlueDeviceType.RECEPTOR;
		case "Grillville_EZ":
			return ICBlueDeviceType.GRILLVILLE_EZ;
		case "Inspector_XT":
			return ICBlueDeviceType.INSPECTOR_XT;
		case "IChef_EZ_Test":
			return ICBlueDeviceType.ICHEF_EZ_TEST;
		case "Inspector_EZ":
			return ICBlueDeviceType.INSPECTOR_EZ;
		case "Grillville_Dual_EZ":
			return ICBlueDeviceType.GRILLVILLE_DUAL_EZ;
		case "Receptor_2":
			return ICBlueDeviceType.RECEPTOR_2;
		}
		return ICBlueDeviceType.UNKNOWN;
	}

	private boolean isAlreadyPaired(String mac)
	{
		if(pairedDevices != null)
		{
			for(BluetoothDevice btDevice : pairedDevices)
			{
				if(mac.equals(btDevice.getAddress()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determine the device type from the service UUIDs in an advertisement packet
	 *
	 * @param advertisedData advertisement packet, as received from the BLE scan
	 * @return the device type of the first known service UUID, or UNKNOWN
	 */
	ICBlueDeviceType getDeviceType(final byte[] advertisedData)
	{
		if(advertisedData == null)
			return ICBlueDeviceType.UNKNOWN;

		ICBlueDeviceType type = ICBlueDeviceType.UNKNOWN;

		List<UUID> uuids = parseUUIDs(advertisedData);

		// UUIDs are checked in advertised order and the loop stops at the first known one, so if
		// an advertisement carries two known services, the earlier one decides the type.
		for(final UUID uuid : uuids)
		{
			if(uuid.equals(TEMPERATURE_SERVICE)) //Receptor
			{
				type = ICBlueDeviceType.RECEPTOR;
				break;
			}
			if(uuid.equals(GO_SERVICE)) //inspector xt
			{
				type = ICBlueDeviceType.INSPECTOR_XT;
				break;
			}
			if(uuid.equals(EZ_SERVICE)) //Grillville EZ
			{
				type = ICBlueDeviceType.GRILLVILLE_EZ;
				break;
			}
			if(uuid.equals(INSPECTOR_EZ_SERVICE)) //Inspector ez
			{
				type = ICBlueDeviceType.INSPECTOR_EZ;
				break;
			}
			if(uuid.equals(GRILLVILLE_DUAL_EZ_SERVICE)) //Grillville_Dual_EZ
			{
				type = ICBlueDeviceType.GRILLVILLE_DUAL_EZ;
				break;
			}
		}

		return type;
	}

	/**
	 * Get the UUID from an advertisement packet.
	 *
	 * @param advData Byte array, as received from the BLE scan
	 * @return List<UUID> A UUID list, as contained within the parameter buffer
	 */
	List<UUID> parseUUIDs(final byte[] advData)
	{
		List<UUID> uuids = new ArrayList<UUID>();

		int offset = 0;

		// Each record is a length byte, a type byte, then length minus one data bytes, where the
		// length counts the type byte; parsing stops when fewer than three bytes remain.
		while(offset < (advData.length - 2))
		{
			int len = advData[offset++] & 0xFF;

			// If the length is zero, we're done parsing the record
			if(len == 0)
				break;

			// Stop if the record does not fit in the remaining buffer
			if(offset + len > advData.length)
				break;

			// offset now points at the type byte, and len still counts that byte.
			int type = advData[offset++];
			switch(type)
			{
			case 0x02: // Partial list of 16-bit UUIDs
			case 0x03: // Complete list of 16-bit UUIDs
				// For example, the bytes 03 03 0F 18 give len 3 and type 3; then uuid16 is 0x0F +
				// (0x18 << 8) = 0x180F, which becomes 0000180f-0000-1000-8000-00805f9b34fb, equal
				// to BATTERY_SERVICE, and len drops to 1, which ends the loop.
				while(len > 2)
				{
					int uuid16 = advData[offset++] & 0xFF;
					uuid16 += ((advData[offset++] & 0xFF) << 8);
					len -= 2;
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
				}
				break;
			case 0x06:// Partial list of 128-bit UUIDs
			case 0x07:
				// Loop through the advertised 128-bit UUID's.
				while(len >= 16)
				{
					try
					{
						// Type 0x07 is the complete list of 128-bit UUIDs. Each UUID is sent least
						// significant byte first, so the first little-endian long read is the low
						// half of the UUID.
						ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);

						long mostSignificantBit = buffer.getLong();
						long leastSignificantBit = buffer.getLong();
						// The first long read (the low half) goes second and the second long goes
						// first, to match UUID(most, least), whatever the local names say.
						uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
					} catch(IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					} finally
					{
						// Together with the offset++ above, this moves 16 bytes per UUID, even
						// when the read failed; a len of 17 gives one UUID and ends with len 1.
						offset += 15;
						len -= 16;
					}
				}
				break;
			default: // Skip other unsupported type and size
				// len includes the type byte already consumed, so len - 1 skips exactly the data
				// bytes.
				offset += (len - 1);
				break;
			}
		}
		return uuids;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	static ICBlue getInstance()
	{
		return icblue;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Without this, the runnable would keep reposting itself on the main looper after the
		// service is gone.
		handler.removeCallbacks(testRunnable);
		stopForeground(true);
		stopSelf();
		scanner = null;
	}

	private void close()
	{
		// Nulling the callbacks also means that later updateNotification calls fail inside their
		// try block and are only printed.
		callbacks = null;
		stopForeground(true);
		stopSelf();
	}


	/**
	 * Names the product of one of the product id constants above; any other id gives "Unknown".
	 */
	public String getProductName(int productId)
	{
		// For example, 0xF2 (242) gives "Inspector XT", while SENTINAL and any unlisted id keep
		// the default.
		String productname = "Unknown";
		switch(productId)
		{
		case ICBLUE_TEST_PRODUCT_ID:

			productname = "ICblue Test";
			break;
		case ICBLUE_BODY_PRODUCT_ID:
			productname = "ICBlue BODY";
			break;
		case ICBLUE_PRO_PRODUCT_ID:
			productname = "ICBlue PRO";
			break;
		case ICBLUE_BBQ_PRODUCT_ID:
			productname = "ICBlue BBQ";
			break;
		case ICBLUE_RH_PRODUCT_ID:
			productname = "ICBlue RH";
			break;
		case ICBLUE_IP3_PRODUCT_ID:
			productname = "ICBlue IP3";
			break;
		case INSPECTOR_PRO_PRODUCT_ID:
			productname = "Inspector PRO";
			break;
		case RECEPTOR_PRODUCT_ID:
			productname = "Receptor";
			break;
		case GRILLVILLE_EZ_PRODUCT_ID:
			productname = "Grillville EZ";
			break;
		// The GO product id shows as Inspector XT, matching getDeviceType, which maps GO_SERVICE
		// to INSPECTOR_XT.
		case GRILLVILLE_GO_PRODUCT_ID:
			productname = "Inspector XT";
			break;
		case ICHEF_EZ_TEST_PRODUCT_ID:
			productname = "IChef EZ Test";
			break;
		case INSPECTOR_EZ_PRODUCT_ID:
			productname = "Inspector EZ";
			break;
		case GRILLVILLE_DUAL_EZ_PRODUCT_ID:
			productname = "Grillville Dual EZ";
			break;
		case RECEPTOR_2_PRODUCT_ID:
			productname = "Receptor 2.0";
			break;
		}
		return productname;
	}


	/**
	 * Immutable description of one queued device operation. Each factory fills only the fields its
	 * type needs and leaves the others null, 0 or false.
	 */
	static final class Request
	{

		final ICBlue.Request.Type type;
		final ICBlueDevice device;
		final BluetoothGattCharacteristic characteristic; // only needed for read, indicate/notify request
		final BluetoothGattDescriptor descriptor;
		final byte[] value; // write
		final int writeType; // write
		/**
		 * Holds the flag for SET_BATTERY_MODE (status) and SET_UNIT (isCelsius); it is false for
		 * every other request.
		 */
		final boolean data;

		static ICBlue.Request newReadRequest(final BluetoothGattCharacteristic characteristic, final ICBlueDevice device)
		{
			return new ICBlue.Request(ICBlue.Request.Type.READ, characteristic, device);
		}

		static ICBlue.Request newEnableNotificationsRequest(final ICBlueDevice device)
		{
			return new ICBlue.Request(ICBlue.Request.Type.ENABLE_NOTIFICATIONS, device);
		}

		static ICBlue.Request newDisableNotificationsRequest(final ICBlueDevice device)
		{
			return new ICBlue.Request(ICBlue.Request.Type.DISABLE_NOTIFICATIONS, device);
		}

		static ICBlue.Request newBatteryLevelRequest()
		{
			return new ICBlue.Request(ICBlue.Request.Type.READ_BATTERY_LEVEL);
		}

		static ICBlue.Request newFirmwareRequest()
		{
			return new ICBlue.Request(ICBlue.Request.Type.READ_FIRMWARE);
		}

		static ICBlue.Request newUpdateBatteryModeRequest(final ICBlueDevice device, boolean status)
		{
			return new ICBlue.Request(ICBlue.Request.Type.SET_BATTERY_MODE, device, status);
		}

		static ICBlue.Request newSetUnitToCelsiusRequest(final ICBlueDevice device, boolean isCelsius)
		{
			return new ICBlue.Request(ICBlue.Request.Type.SET_UNIT, device, isCelsius);
		}


		static ICBlue.Request newReadBatteryModeRequest(final ICBlueDevice device)
		{
			return new ICBlue.Request(ICBlue.Request.Type.GET_BATTERY_MODE, device);
		}


		/**
		 * Several types, such as WRITE and the indication types, have no factory here.
		 */
		enum Type
		{
			WRITE(), READ(), WRITE_DESCRIPTOR(), READ_DESCRIPTOR(), ENABLE_NOTIFICATIONS(), DISABLE_NOTIFICATIONS(), ENABLE_INDICATIONS(),
			READ_BATTERY_LEVEL(), ENABLE_BATTERY_LEVEL_NOTIFICATIONS(), DISABLE_BATTERY_LEVEL_NOTIFICATIONS(),
			ENABLE_SERVICE_CHANGED_INDICATIONS(), SET_BATTERY_MODE(), GET_BATTERY_MODE(), SET_UNIT(), READ_FIRMWARE;
		}

		/**
		 * Only the type is set, which suits requests that have no device or data, such as reading
		 * the battery level or firmware.
		 */
		private Request(final ICBlue.Request.Type type)
		{
			this.type = type;
			this.device = null;
			this.characteristic = null;
			this.descriptor = null;
			this.value = null;
			this.writeType = 0;
			this.data = false;
		}

		private Request(final ICBlue.Request.Type type, final ICBlueDevice device)
		{
			this.type = type;
			this.device = device;
			this.characteristic = null;
			this.descriptor = null;
			this.value = null;
			this.writeType = 0;
			this.data = false;
		}

		private Request(ICBlue.Request.Type type, BluetoothGattCharacteristic characteristic, ICBlueDevice device)
		{
			this.type = type;
			this.device = device;
			this.characteristic = characteristic;
			this.descriptor = null;
			this.value = null;
			this.writeType = 0;
			this.data = false;
		}

		private Request(final ICBlue.Request.Type type, final ICBlueDevice device, final int writeType, final byte[] value, final int offset, final int length)
		{
			this.type = type;
			this.device = device;
			this.characteristic = null;
			this.descriptor = null;
			this.value = copy(value, offset, length);
			this.writeType = writeType;
			this.data = false;
		}

		private Request(final ICBlue.Request.Type type, final ICBlueDevice device, final boolean data)
		{
			this.type = type;
			this.device = device;
			this.characteristic = null;
			this.descriptor = null;
			this.value = null;
			this.writeType = 0;
			this.data = data;
		}

		private static byte[] copy(final byte[] value, final int offset, final int length)
		{
			if(value != null && offset <= value.length)
			{
				final int maxLength = value.length - offset;
				final byte[] result = new byte[Math.min(maxLength, length)];
				System.arraycopy(value, offset, result, 0, result.length);
				return result;
			}
			return null;
		}

	}

}
