/*
 * Abstract base for Bluetooth control that holds the numeric state codes and declares the
 * operations a platform-specific subclass must supply. getInstance lazily builds one shared
 * instance chosen by SDK level and runs its init. Callers then query or change state through the
 * abstract methods, and getStatusString turns the current code back into a name.
 */
package jp.dranorel.media;

public abstract class BluetoothWrapper {

	public static final int BT_STATE_IDLE = -1;
	public static final int BT_STATE_DISCONNECTED = 0;


	//Bluetooth Status
	public static final int BT_STATE_PAIRED = 1;
	public static final int BT_STATE_CONNECTING = 2;

	//Bluetooth Status2
	public static final int BT_STATE_WAITING = 3;
	public static final int BT_STATE_ACCEPTED = 8;

	//Bluetooth connect
	public static final int BT_STATE_CONNECTED = 9;

	public abstract boolean isSupported();
	public abstract boolean isAvailable();
	public abstract int getStatus();
	public abstract void setStatus(int status);
	public abstract boolean statusIs(int status);
	public abstract void setBluetoothOn(boolean flag);
	public abstract void setBluetoothOn2(boolean flag);
	public abstract void setBluetoothConStat(boolean flag);
	public abstract void enable(boolean enable);

	public abstract void init();
	public abstract void restart();

	private static BluetoothWrapper instance = null;

	/**
	 * The subclass is chosen by SDK level: 31 or higher gets Bluetooth31, 14 to 30 Bluetooth14, 8
	 * to 13 Bluetooth8, and lower Bluetooth7. For example, level 29 fails the first test and lands
	 * on Bluetooth14.
	 */
	public static BluetoothWrapper getInstance()
	{
		if( instance == null )
		{
			if (android.os.Build.VERSION.SDK_INT >= 31)
			{
				instance = new Bluetooth31();
			}
			else if (android.os.Build.VERSION.SDK_INT >= 14)
			{
				instance = new Bluetooth14();
			}
			else if (android.os.Build.VERSION.SDK_INT >= 8)
			{
				instance = new Bluetooth8();
			}
			else
			{
				instance = new Bluetooth7();
			}
			// init runs only on the call that creates the instance; later calls return the same
			// object without re-initialising it.
			if(instance != null)
				instance.init();
		}
		return instance;
	}

	/**
	 * Any code not among the constants, for example 4 or 7, falls to the default and yields
	 * BT_STATE_UNKNOWN.
	 */
	public String getStatusString() {
		switch(getStatus())
		{
		case BT_STATE_IDLE:
			return "BT_STATE_IDLE";
		case BT_STATE_DISCONNECTED:
			return "BT_STATE_DISCONNECTED";
		case BT_STATE_PAIRED:
			return "BT_STATE_PAIRED";
		case BT_STATE_CONNECTING:
			return "BT_STATE_CONNECTING";
		case BT_STATE_WAITING:
			return "BT_STATE_WAITING";
		case BT_STATE_ACCEPTED:
			return "BT_STATE_ACCEPTED";
		case BT_STATE_CONNECTED:
			return "BT_STATE_CONNECTED";
		default:
			return "BT_STATE_UNKNOWN";
		}
	}

}
