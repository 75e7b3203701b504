/*
 * Application-wide hub that holds the gateway connection, the imported house model and the
 * schedules in static fields used across the app. onCreate loads preferences, builds the empty
 * lists and creates the client. connectToPWXServer then starts a single IOCommTask, which opens
 * the client, loads the design and the device states, and loops sending queued commands and
 * routing received packets. Schedule requests run on thread-pool tasks that call into that running
 * IOCommTask. Results reach onProgressUpdate on the UI thread through publishProgress and go out
 * to the update, connect and schedule listener lists, while a connectivity receiver reconnects or
 * disconnects when the network changes.
 */
package com.talbebex.pulseworx;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PWXApplication extends Application
{
	/**
	 * Loaded by getPreferences from the private preference file; null until InitApplication has
	 * run.
	 */
	public static SharedPreferences prefs = null;
	/**
	 * Set in the constructor so that static code such as getPreferences can use the Application
	 * context; null before the platform creates the Application.
	 */
	public static PWXApplication app = null;

	public static final int AR_HELP = 1;
	public static final int AR_MODES = 2;
	public static final int AR_PREFS = 3;
	public static final int AR_SHOW_DEVICE = 4;
	public static final int AR_SHOW_DISPLAY = 5;
	public static final int AR_SET_SCHED = 6;
	public static final int AR_SHOW_CUR_SCHED = 7;
	public static final int AR_EDIT_SCHED = 8;
	public static final int AR_EDIT_SCHED_ENTRY = 9;

	/**
	 * Private codes passed as the first value of publishProgress and switched on in
	 * onProgressUpdate. Some carry extra values after the code: an object id and channel for
	 * updates, or an error code or schedule number for schedule results.
	 */
	private static final int PROGRESS_UPDATE_MESSAGE = 0;
	private static final int PROGRESS_CONNECT_OK = 1;
	private static final int PROGRESS_CONNECT_FAIL = 2;
	private static final int PROGRESS_CONNECTION_LOST = 3;
	private static final int PROGRESS_SCHEDULE_RETRIEVED = 4;
	private static final int PROGRESS_SCHEDULE_SAVED =  5;
	private static final int PROGRESS_SCHEDULE_SAVE_ERROR = 6;
	private static final int PROGRESS_NO_SCHEDULE = 7;
	private static final int PROGRESS_CUR_SCHEDULE_RETRIEVED = 8;
	private static final int PROGRESS_CUR_SCHEDULE_SET = 9;
	private static final int PROGRESS_CUR_SCHEDULE_SET_ERROR = 10;

	/**
	 * Event codes handed to PWXScheduleListener.PWXSchedule. SCHED_CUR_SET is sent both on success
	 * and on failure; a failure carries a non-null PWXError.
	 */
	public static final int SCHED_RETRIEVED = 1;
	public static final int SCHED_SAVED = 2;
	public static final int SCHED_SAVE_ERROR = 3;
	public static final int SCHED_CUR_SET = 5;
	public static final int SCHED_CUR_GET = 6;
	public static final int NO_SCHED = 4;

	public static AppState appState = new AppState();

	/**
	 * When true, the connection, receiver and comm-task paths write extra debug lines to the log.
	 */
	public static boolean devMode = true;
	/**
	 * Parsed by getPreferences from the string preference ui_vibrator, default 20.
	 */
	public static int vibration = 20;
	public static boolean usesounds = false;
	/**
	 * ARGB colours, opaque white text on opaque black by default, replaced by getPreferences when
	 * the keys below are stored.
	 */
	public static int fg_color = 0xffffffff;
	public static int bg_color = 0xff000000;
	public static final int BG_COLOR_DEFAULT = 0xff000000;
	public static final int FG_COLOR_DEFAULT = 0xffffffff;
	public final static String BG_COLOR_KEY = "app_bg_color";
	public final static String FG_COLOR_KEY = "app_fg_color";

	public final static String FOLDER_ON_COLOR_KEY = "folder_on_color";
	public static int folder_on_color = 0xffffff00;
	public static final int FOLDER_ON_COLOR_DEFAULT = 0xffffff00;

	/**
	 * The four schedules built by processScheduleData and written back by packageScheduleData,
	 * which reads indexes 0 to 3; null until a schedule has been retrieved.
	 */
	public static Schedule[] schedules = null;
	/**
	 * Set from the gateway by getCurrentSchedule (0 on error), and by onProgressUpdate once a
	 * setCurrentSchedule call is confirmed.
	 */
	public static int curSchedule = 0;
	/**
	 * The shown code only clears this, and only after a successful saveSchedule write.
	 */
	public static boolean scheduleIsModified = false;

	/**
	 * Created in InitApplication. The notify methods iterate these lists directly, so adding or
	 * removing a listener during a notification would make the iterator throw
	 * ConcurrentModificationException.
	 */
	public static List<PWXUpdateListener> visibleUpdateListener = null;
	public static List<PWXConnectListener> connectListener = null;
    public static List<PWXScheduleListener> scheduleListener = null;

    /**
     * Created once in InitApplication and reused for every connection; sessions open and close it
     * rather than replacing it.
     */
    public static PWXClient client = null;

    public static int socketReadTimeout = 200;

	/**
	 * Connection settings kept as strings by getPreferences. An mConnectMode of "0" lets
	 * connectToPWXServer proceed with an empty mIPAddress.
	 */
	public static String mConnectMode = null;
	public static String mIPAddress = null;
	public static String mIPAddressSecondary = null;
	public static String mIPPort = null;
	public static String mIPPortSecondary = null;
	public static String mIPTimeout = null;
	public static String mRemoteUsername = null;
	public static String mRemotePassword = null;
	public static String mRemoteUsernameSecondary = null;
	public static String mRemotePasswordSecondary = null;

    /**
     * Error text shared between doClientConnect and the design and state completion handlers; null
     * after a step means that step succeeded.
     */
    public static String mErrorText="";
    public static String mAuthKey = null;

	/**
	 * Taken from the client when a design import runs; null until then.
	 */
	private static GatewayLibrary pwxLib = null;

	public static String versionmajor = "1";
	public static String versionminor = "0";
	public static String versionbuild = "7";
	public static String svrversion = "0";

	/**
	 * _curNetwork records the network the current session started on, so the receiver can tell
	 * whether a connectivity change affects it.
	 */
	private ConnectivityManager _conMgr;
	private NetworkInfo _curNetwork;

	/**
	 * House model: devices sorted by name, and the room folders built from them. Both lists are
	 * replaced wholesale on each successful design import.
	 */
	private static ArrayList <PWXBase>_HouseObjects = null;
    private static List <PWXDisplay>_HouseDisplays = null;
    /**
     * Outgoing command queue drained by the comm loop; every access is made under the IOCommTask's
     * mLock.
     */
    private List <PWXCommand>_Commands = null;
    /**
     * connectToPWXServer starts a task only while this is null, so at most one is started at a
     * time; TaskCancel or the task's own exit clears it.
     */
    private static IOCommTask _IOCommTask = null;

    /**
     * Network values copied from the library after a successful design import; zero or null before
     * that.
     */
    private int netId;
    private int password;
    private int hasRepeater;
    private String[] linkNames;
    private boolean[] linkInUse;

	public int getNetId() { return netId; }
	public int getPassword() { return password; }
	public int getHasRepeater() { return hasRepeater; }
    public String[] getLinkNames() { return linkNames; }
    public boolean[] getLinkInUse() { return linkInUse; }
	public static GatewayLibrary getPwxLib() { return pwxLib; }

    public PWXApplication()
	{
		super();
		// Published before onCreate so that the static getPreferences can reach a Context.
		app = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		InitApplication();
	}
	
	/**
	 * Order matters here. The connectivity manager must exist before the receiver can query it,
	 * and preferences must be loaded before any connect reads mConnectMode and mIPAddress. The
	 * lists are created so the finders and notify methods see empty lists rather than null.
	 */
	public void InitApplication()
	{
        Log.d("PWX", "PWXApplication - InitApplication()");
		_conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        registerReceiver(networkConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        getPreferences();

        _HouseObjects = new ArrayList <PWXBase>();
        _HouseDisplays = new ArrayList <PWXDisplay>();
		_Commands = new ArrayList <PWXCommand>();
		visibleUpdateListener = new ArrayList<PWXUpdateListener>();
		connectListener = new ArrayList<PWXConnectListener>();
        scheduleListener = new ArrayList<PWXScheduleListener>();

        try
        {
            // Create the client library to hand off all the dirty work
            client = new PWXClient(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

	}

	/**
	 * Decides after each connectivity broadcast whether the live session must move. If the network
	 * the session started on is still connected, its info is refreshed and the session is kept.
	 * Otherwise the session is dropped, and a new one is started when another active network is
	 * connected.
	 */
	private BroadcastReceiver networkConnectivityChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            // A non-user disconnect leaves areConnected true, so broadcasts keep being handled
            // until the user disconnects.
            if (!appState.areConnected)
            {
                return;
            }

            if (devMode)
            {
                Log.d("PWX", "networkConnectivityChanged: URI = " + intent.getDataString());
                Log.d("PWX", "_curNetwork = " +
                    (_curNetwork == null ? "null" : (_curNetwork.getTypeName() + " - " + _curNetwork.getSubtypeName())));

                Log.d("PWX", "ConnectivityManager Intent contains:");
                // Dumps every extra of the broadcast for debugging.
                Bundle b=intent.getExtras();
                if (b!=null)
                {
                    Set<String> keys = b.keySet();
                    Iterator<String> iter = keys.iterator();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        Log.d("PWX", "key = " + key + " type = " + b.get(key).toString());
                    }
                }
            }

            // Figure out if we need to do anything
            if (devMode) Log.d("PWX", "Checking for network reconnect.");
            if (_curNetwork != null)
            {
                // Looks the old network up again by type, because the stored NetworkInfo is a
                // snapshot that does not update itself.
                NetworkInfo cni = _conMgr.getNetworkInfo(_curNetwork.getType());

                if (cni != null && cni.isConnected())
                {
                    _curNetwork = cni;
                    if (devMode) Log.d("PWX", "Current network is OK: " +
                            _curNetwork.getTypeName() + " - " + _curNetwork.getSubtypeName());
                    return;
                }

                // Current network no longer exists
                _curNetwork = null;
                if (devMode) Log.d("PWX", "Current network was disconnected.");
            }

            NetworkInfo netInfo = _conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
            {
                if (devMode) Log.d("PWX", "Reconnecting after network connectivity change");
                // The old task is cancelled and the client closed before connectToPWXServer opens
                // a new session.
                disconnectFromPWXServer(false);

                if (devMode) Log.d("PWX", "Reconnecting network to " +
                    netInfo.getTypeName() + " - " + netInfo.getSubtypeName());

                connectToPWXServer();
            }
            else
            {
                if (devMode) Log.d("PWX", "Disconnecting after network connectivity loss");
                disconnectFromPWXServer(false);
            }
		}
	};

	/**
	 * Flags read across the app. IOCommTask sets areConnected when a connect succeeds or fails,
	 * and getDesign sets designLoaded after a successful import; a user disconnect resets both.
	 */
	public static class AppState
	{
		public boolean areConnected = false;
        public boolean designLoaded = false;
        public String homeDisplayName;
	}

    /**
     * Returns true when a session is being started or is already running, and false after
     * reporting NO_NETWORK or NO_SERVER to the connect listeners. An existing task is kept, so a
     * second call starts nothing new. The outcome of the connect itself arrives later through the
     * listeners.
     */
    public synchronized boolean connectToPWXServer()
    {
        boolean started = false;

        if (devMode) Log.d("PWX", "connectToPWXServer");

        if (!haveDataConnection())
        {
            notifyConnectListeners(PWXConnectListener.ConnectStatus.NO_NETWORK);
        }
        else if (!mConnectMode.equals("0") && mIPAddress.equals(""))
        {
            notifyConnectListeners(PWXConnectListener.ConnectStatus.NO_SERVER);
        }
        else
        {
            if (_IOCommTask == null)
            {
                _IOCommTask = (IOCommTask) new IOCommTask().execute();
            }

            started = true;
        }

        return started;
    }

    public synchronized void reconnectToPWXServer()
    {
        // Both steps run under the same lock, so no other connect or disconnect can run between
        // them.
        disconnectFromPWXServer(false);
        connectToPWXServer();
    }

    /**
     * With userDisc true, areConnected and designLoaded are also cleared. With false they stay
     * set, so the connectivity receiver keeps acting and the model stays marked loaded.
     * DISCONNECTED is announced before the task and client are torn down.
     */
    public synchronized void disconnectFromPWXServer(boolean userDisc)
    {
        if (devMode) Log.d("PWX", "disconnectFromPWXServer(" + userDisc + ")");
        notifyConnectListeners(PWXConnectListener.ConnectStatus.DISCONNECTED);

        if (userDisc)
        {
            appState.areConnected = false;
            appState.designLoaded = false;
        }

        _curNetwork = null;
        if (_IOCommTask != null)
        {
            // TaskCancel waits up to two seconds for the task, so this call can hold the caller
            // for that long.
            _IOCommTask.TaskCancel();
        }

        if (client.getConnected())
        {
            client.closeClient();
        }
    }

    /**
     * Called from onProgressUpdate, so listeners receive updates on the UI thread; obj is null
     * when the lookup there finds nothing.
     */
    public void notifyUpdateListeners(PWXBase obj)
	{
		if (visibleUpdateListener != null)
		{
			Iterator<PWXUpdateListener> iter = visibleUpdateListener.iterator();
			while(iter.hasNext())
			{
				PWXUpdateListener ul = iter.next();
				ul.onPWXUpdate(obj);
			}
		}
	}

	public void notifyConnectListeners(PWXConnectListener.ConnectStatus status)
	{
		if (connectListener != null)
		{
			Iterator<PWXConnectListener> iter = connectListener.iterator();
			while(iter.hasNext())
			{
				PWXConnectListener cl = iter.next();
                cl.PWXServerStatus(status);
			}
		}
	}

    /**
     * data is the schedules array for schedule events, or the boxed current schedule number for
     * the SCHED_CUR events.
     */
    public void notifyScheduleListeners(int event, Object data, PWXError error)
    {
        if (scheduleListener != null)
        {
            Iterator<PWXScheduleListener> iter = scheduleListener.iterator();
            while(iter.hasNext())
            {
                PWXScheduleListener sl = iter.next();
                sl.PWXSchedule(event, data, error);
            }
        }
    }

    public boolean haveDataConnection()
	{
		// A null active network counts as no connection; otherwise it must be both available and
		// connected.
		NetworkInfo info = _conMgr.getActiveNetworkInfo();

		if (info == null || !info.isAvailable() || !info.isConnected())
			return false;

		return true;
	}

	/**
	 * Case-insensitive match on the name; the first match in the name-sorted list wins.
	 */
	public static PWXDisplay findPWXDisplay(String displayName)
	{
        if (_HouseDisplays == null)
        {
            return null;
        }

		for (int d = 0; d < _HouseDisplays.size(); d++)
		{
            PWXDisplay display = _HouseDisplays.get(d);
			if (display.getName().equalsIgnoreCase(displayName))
            {
				return display;
            }
		}

		return null;
	}

	public static PWXBase findPWXObject(int id)
    {
        // Channel 0xff acts as a wildcard that returns the first object with this id.
        return findPWXObject(id, 0xff);
    }

    /**
     * For a device with ctChannels 3, this looks up channels 1, 2 and 3 and returns each one it
     * finds. A device or display with ctChannels 0 comes back alone. An unknown id gives an empty
     * list, never null.
     */
    public static List<PWXBase> findAllPWXObjects(int id)
    {
        List <PWXBase>list = new ArrayList<PWXBase>();

        // starting with channel 255 will return just the parent if it's a device or the folder if it's a display
        PWXBase obj = findPWXObject(id, 0xff);
        if (obj != null)
        {
            int nChan = obj.ctChannels;
            if (nChan == 0)
            {
                list.add(obj);
            }
            else
            {
                for (int chan = 1; chan <= nChan; chan++)
                {
                    obj = findPWXObject(id, chan);
                    if (obj != null)
                    {
                        list.add(obj);
                    }
                }
            }
        }

        return list;
    }

	/**
	 * Devices are searched before displays, so a device and a display that share an id resolve to
	 * the device. Displays match on id alone and ignore chan.
	 */
	public static PWXBase findPWXObject(int id, int chan)
	{
        PWXBase obj;

        if (_HouseObjects != null)
        {
            for (int d = 0; d < _HouseObjects.size(); d++)
            {
                obj = _HouseObjects.get(d);

                if (obj.getObjectId() == id)
                {
                    if (chan == 0xff || obj.getChannel() == chan)
                        return obj;
                }
            }
        }

        if (_HouseDisplays != null)
        {
            for (int d = 0; d < _HouseDisplays.size(); d++)
            {
                obj = _HouseDisplays.get(d);

                if (obj.getObjectId() == id)
                    return obj;
            }
        }

		return null;
	}

    /**
     * Compares getDisplayName(true) ignoring case, devices first and then displays. Unlike the
     * other finders it does not check the lists for null, so it needs InitApplication to have run.
     */
    public static PWXBase findPWXObjectByName(String name)
    {
        PWXBase obj;

        for (int d = 0; d < _HouseObjects.size(); d++)
        {
            obj = _HouseObjects.get(d);

            String objName = obj.getDisplayName(true);
            if (objName.equalsIgnoreCase(name))
                return obj;
        }

        for (int d = 0; d < _HouseDisplays.size(); d++)
        {
            obj = _HouseDisplays.get(d);

            if (obj.getDisplayName(true).equalsIgnoreCase(name))
                return obj;
        }

        return null;
    }

	/**
	 * A null name or "Rooms" gives the top level: every display not flagged do-not-show. Any other
	 * name gives the devices and then the subfolders whose ids the named display lists, or null
	 * for an unknown name. Members come out in house-list order, sorted by name, not in the
	 * display's own order. Each break stops an object from being added twice when the display
	 * lists its id twice.
	 */
	public static List<PWXBase> getDisplayObjectList(String displayName)
	{
        List<PWXBase> list;

		if (displayName == null || displayName.equals("Rooms"))
        {
            list = new ArrayList<PWXBase>();
            if (_HouseDisplays != null)
            {
                for (int d = 0; d < _HouseDisplays.size(); d++)
                {
                    PWXDisplay display = _HouseDisplays.get(d);
                    if (!display.getDoNotShow())
                        list.add(display);
                }
            }

            return list;
        }

		PWXDisplay display = findPWXDisplay(displayName);
		if (display == null)
			return null;

		list = new ArrayList<PWXBase>();

        if (_HouseObjects != null)
        {
            for (int j = 0; j < _HouseObjects.size(); j++)
                for (int i = 0; i < display.getCount(); i++)
                {
                    if (display.getId(i) == _HouseObjects.get(j).getObjectId())
                    {
                        list.add(_HouseObjects.get(j));
                        break;
                    }
                }
        }

        // Include any subfolders
        if (_HouseDisplays != null)
        {
            for (int j = 0; j < _HouseDisplays.size(); j++)
                for (int i = 0; i < display.getCount(); i++)
                {
                    if (display.getId(i) == _HouseDisplays.get(j).getObjectId())
                    {
                        list.add(_HouseDisplays.get(j));
                        break;
                    }
                }
        }

		return list;
	}

    /**
     * Each request posts a code to a short task: 1 get, 2 get current, 3 save, 4 set current with
     * the schedule number. Results come back through the schedule listeners, not as return values.
     */
    public void getSchedule()
    {
        Long[] params = { 1L };
        // Plain execute() would queue behind IOCommTask, which holds the default serial executor
        // for as long as its loop runs.
        new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void getCurrentSchedule()
    {
        Long[] params = { 2L };
        new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void saveSchedule()
    {
        Long[] params = { 3L };
        new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setCurrentSchedule(int currentSchedule)
    {
        Long[] params = { 4L, (long)currentSchedule };
        new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Maps the request code onto the matching IOCommTask method. It needs _IOCommTask to be a
     * running session; codes outside 1 to 4 do nothing.
     */
    private class ScheduleCommTask extends AsyncTask<Long, Integer, Void>
    {
        @Override
        protected Void doInBackground(Long... params)
        {
            long code = params[0];
            if (code == 1)
            {
                _IOCommTask.getSchedule();
            }
            else if (code == 2)
            {
                _IOCommTask.getCurrentSchedule();
            }
            else if (code == 3)
            {
                _IOCommTask.saveSchedule();
            }
            else if (code == 4)
            {
                _IOCommTask.setCurrentSchedule(params[1].intValue());
            }

            return null;
        }
    }

	/**
	 * Returns the index of the first link marked in use, or 0xff when none is. linkInUse is filled
	 * only by a successful design import, and the array must reach index 255 unless an in-use link
	 * comes earlier.
	 */
	public int defaultLink()
	{
	    int i;

		for (i = 0; i < 256; i++)
        {
			if (this.linkInUse[i])
                return i;
        }

		return 0xff;
	}

	/**
	 * Reads one private preference file and fills defaults for missing keys: empty addresses and
	 * credentials, port "2101", mode "0" and timeout "10000". Port and timeout stay strings.
	 * ui_vibrator is stored as a string and parsed, so a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static void getPreferences(){

		prefs = app.getSharedPreferences("com.talbebex.pulseworx_preferences", Context.MODE_PRIVATE);
		mIPAddress = prefs.getString("ip_address_preference", "");
		mIPAddressSecondary = prefs.getString("ip_address_preference_secondary", "");
		mIPPort = prefs.getString("ip_port_preference", "2101");
		mIPPortSecondary = prefs.getString("ip_port_preference_secondary", "2101");
		mConnectMode = prefs.getString("connect_mode_preference", "0");
		mIPTimeout = prefs.getString("timeout_preferences", "10000");
		mRemoteUsername = prefs.getString("username_preference", "");
		mRemotePassword = prefs.getString("password_preference", "");
		mRemoteUsernameSecondary = prefs.getString("username_preference_secondary", "");
		mRemotePasswordSecondary = prefs.getString("password_preference_secondary", "");
		fg_color = prefs.getInt(FG_COLOR_KEY, FG_COLOR_DEFAULT);
		bg_color = prefs.getInt(BG_COLOR_KEY, BG_COLOR_DEFAULT);
		folder_on_color = prefs.getInt(FOLDER_ON_COLOR_KEY, FOLDER_ON_COLOR_DEFAULT);

		vibration = Integer.parseInt(prefs.getString("ui_vibrator", "20"));
	}

    /**
     * Owns one gateway session from connect to shutdown. doInBackground connects, loads the design
     * and then loops. File and schedule requests made from other threads install their command in
     * activeCommand, so the loop can hand that command the server's replies. Results go to the UI
     * thread through publishProgress.
     */
    public class IOCommTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Guards alldone and the shared _Commands queue.
         */
        private final Object mLock = new Object();
        private boolean alldone = false;
        public String errorMessage = null;

        // Set by schedule requests on the thread pool, read by the comm loop.
        private volatile PWXCommand activeCommand;
        /**
         * First byte of schedule.dat, kept from the last read so that a save writes it back
         * unchanged.
         */
        private int scheduleControlByte;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Remembers which network this session uses, for the connectivity receiver.
            _curNetwork = _conMgr.getActiveNetworkInfo();
            errorMessage = doClientConnect();
            // null means success; any other value is the message the CONNECT_FAIL branch later
            // shows in a toast.
            if (errorMessage == null)
            {
                publishProgress(PROGRESS_CONNECT_OK);
                appState.areConnected = true;

                // This loop services commands and server packets until cancelled
                try
                {
                    // Each pass sends at most one queued command and then waits for one packet. A
                    // null result from waitForPacket just starts the next pass. The loop ends only
                    // when TaskCancel sets alldone (also before the connect finished) or an
                    // exception is thrown.
                    while (!alldone)
                    {
                        // Taking one command per pass interleaves sends with reads, so a long
                        // queue does not hold back incoming packets.
                        if (CommandCount() > 0)
                        {
                            PWXCommand mCommand = CommandRemove();
                            client.sendGatewayCommand(mCommand);
                        }

                        PWXCommandResult resp = client.waitForPacket(true);
                        if (resp == null)
                            continue;

                        // Invalid or checksum-failed packets are dropped without reaching
                        // activeCommand.
                        if (!resp.isValid() || resp.hasChecksumError())
                        {
                            Log.d("PWX", "IOCommTask response is not a valid message");
                            continue;
                        }

                        // Packets with command id 0xE2 are decoded as device state changes, even
                        // while a file or schedule command is active; any other packet goes to
                        // that active command.
                        if (resp.getCmdId() == 0xE2)
                        {
                            processDeviceStateChange(resp);
                        }
                        else if (activeCommand != null)
                        {
                            activeCommand.receiveServerResponse(resp);
                        }
                        else
                        {
                            Log.d("PWX", String.format("IOCommTask ignoring cmdId: 0x%02x", resp.byteAt(0)));
                        }
                    }
                }
                catch (Exception ex)
                {
                    if (devMode)
                    {
                        Log.d("PWX", "IOCommTask exiting due to exception: " + ex.getMessage());
                    }

                    // CONNECTION_LOST makes onProgressUpdate disconnect and tell the user.
                    publishProgress(PROGRESS_CONNECTION_LOST);
                    ex.printStackTrace();
                }

                if (devMode)
                {
                    Log.d("PWX", "IOCommTask exiting");
                }

                // Clearing the field lets connectToPWXServer start a new task after this one ends. A
                // newer task that a reconnect stored there already is left in place.
                if (_IOCommTask == this)
                    _IOCommTask = null;
            }
            else
            {
                // The UI side reads errorMessage from _IOCommTask, cancels the task and shows the
                // text.
                publishProgress(PROGRESS_CONNECT_FAIL);
                appState.areConnected = false;
            }

            return null;
        }

        // Data loading methods

        String doClientConnect()
        {
            // Runs the connect and then the design import. Each exception closes the client and
            // returns a message. After getDesign, the result is whatever the completion handlers
            // left in mErrorText, so an import error or a state-file error also counts as a failed
            // connect.
            mErrorText = null;

            try
            {
                client.openClient();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                client.closeClient();
                return "Failed to connect to Gateway. Please check settings.";
            }

            // openClient can return without throwing and still leave the client unconnected; any
            // text already in mErrorText is then preferred over the generic message.
            if (!client.getConnected())
            {
                return mErrorText != null && !mErrorText.isEmpty()
                    ? mErrorText
                    : "Error Connecting to Gateway. Check settings and try again";
            }

            try
            {
                getDesign();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                client.closeClient();
                return "Error retrieving PWX design. Please reconnect.";
            }

            return mErrorText;
        }

        /**
         * Reads export.upe from the gateway and imports it through the library. On status 0, the
         * devices replace _HouseObjects and are grouped by folderName into rooms, each room
         * becoming a PWXDisplay. The library's network values are then copied, designLoaded is set
         * and the device states are fetched. Any other status keeps the old model and sets
         * mErrorText.
         */
        private void getDesign()
        {
            Log.d("PWX", "Loading Design...");
            mErrorText = null;

            PWXFileReader fr = new PWXFileReader(client, "export.upe");
            // Set before execution starts so that the comm loop routes this file's reply packets
            // to the reader.
            activeCommand = fr;
            fr.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    // The handler reads the reader back from activeCommand rather than from the
                    // local fr, so no other command may replace activeCommand before this one
                    // completes.
                    PWXFileReader fr = (PWXFileReader)activeCommand;
                    activeCommand = null;

                    if (error != null)
                    {
                        Log.d("PWX", "ERROR Loading Design: " + error.getMessage());
                        mErrorText = error.getMessage();
                        return;
                    }

                    Log.d("PWX", "Calling ImportUPE...");
                    pwxLib = client.getPwxLib();
                    // Status 0 means success; any other value becomes the error text below.
                    int status = pwxLib.ImportUPE(fr.fileData(), fr.fileData().length);
                    Log.d("PWX", "ImportUPE returned "+ status);
                    if (status == 0)
                    {
                        Log.d("PWX", String.format("net %d, pwd %d, rpt %d", netId, password, hasRepeater));

                        Log.d("PWX", "At 0");
                        PWXBase[] devices = pwxLib.devices();
                        Log.d("PWX", "At 1");

                        ArrayList<PWXBase> devs = new ArrayList<PWXBase>(Arrays.asList(devices));
                        Log.d("PWX", "At 2");
                        _HouseObjects = devs;
                        Log.d("PWX", "At 3");
                        Collections.sort(_HouseObjects, new SortByName());
                        Log.d("PWX","At 4");
                        HashMap<String, ArrayList<PWXDevice>> map = new HashMap<String, ArrayList<PWXDevice>>();

                        int i;
                        Log.d("PWX","At 5");
                        // Create mapping of devices in rooms for creating displays
                        for (i = 0; i < devices.length; i++)
                        {
                            // The cast requires every object returned by devices() to be a
                            // PWXDevice.
                            PWXDevice dev = (PWXDevice) devices[i];
                            String roomName = dev.folderName;

                            if (!map.containsKey(roomName))
                            {
                                ArrayList<PWXDevice> ids = new ArrayList<PWXDevice>();
                                ids.add(dev);
                                map.put(roomName, ids);
                            }
                            else
                            {
                                ArrayList<PWXDevice> ids = map.get(roomName);
                                ids.add(dev);
                            }
                        }

                        //Create display hierarchy (rooms contain objects and subfolders)
                        _HouseDisplays = new ArrayList<PWXDisplay>();

                        Set<String> keys = map.keySet();
                        Iterator<String> iter = keys.iterator();
                        while (iter.hasNext())
                        {
                            String key = iter.next();

                            ArrayList<PWXDevice> roomDevices = map.get(key);
                            Collections.sort(roomDevices, new SortByName());

                            // roomIcon is overwritten on every pass, so a room takes the icon of
                            // its last device after the name sort. The default would stand only
                            // for an empty list, which the grouping above never produces.
                            String roomIcon = "room_energy";
                            PWXBase[] ids = new PWXBase[roomDevices.size()];
                            for (i = 0; i < roomDevices.size(); i++)
                            {
                                PWXDevice dev = roomDevices.get(i);
                                roomIcon = dev.getRoomIconName();
                                ids[i] = dev;
                            }

                            PWXDisplay disp = new PWXDisplay(key, roomIcon, ids);
                            _HouseDisplays.add(disp);
                        }

                        // HashMap iteration order is arbitrary, so the displays are sorted only
                        // after all have been added.
                        Collections.sort(_HouseDisplays, new SortByName());

                        netId = pwxLib.networkId();
                        password = pwxLib.password();
                        hasRepeater = pwxLib.hasRepeater();
                        linkNames = pwxLib.linkNames();
                        linkInUse = pwxLib.linkNamesInUse();
                        // Set only after the model and network values are in place, so readers of
                        // the flag see a complete design.
                        appState.designLoaded = true;

                        // Design loaded, now fetch the current device states
                        getCurrentState();
                    }
                    else
                    {
                        Log.d("PWX", "Import failed");
                        mErrorText = String.format("Error %d Occurred during import of Gateway", status);
                        return;
                    }
                }
            });
        }

        /**
         * Reads devstate.dat, which holds nine bytes per object id. Each device's slice is fed
         * through processDeviceStateChange as if it were a live state packet. Success also
         * announces CONNECT_OK to the connect listeners.
         */
        private void getCurrentState()
        {
            Log.d("PWX", "Getting current device state...");
            mErrorText = null;

            PWXFileReader fr = new PWXFileReader(client, "devstate.dat");
            activeCommand = fr;
            fr.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    PWXFileReader fr = (PWXFileReader)activeCommand;
                    activeCommand = null;

                   if (error != null)
                    {
                        Log.d("PWX", "ERROR Loading Current State: " + error.getMessage());
                        mErrorText = error.getMessage();
                    }
                    else
                    {
                        for (PWXBase dev : _HouseObjects)
                        {
                            // Object id 5 uses bytes 45 to 53, so the file must be at least 54
                            // bytes long. Devices beyond the end of the file are skipped and keep
                            // their current state.
                            int stateOffset = dev.getObjectId() * 9;
                            if (stateOffset < 0 || stateOffset + 9 > fr.fileData.length)
                            {
                                Log.d("PWX", String.format("No state data for objectId %d", dev.getObjectId()));
                                continue;
                            }

                            byte[] data = new byte[9];
                            System.arraycopy(fr.fileData, stateOffset, data, 0, 9);

                            PWXCommandResult response = new PWXCommandResult();
                            // Wrapping the slice in a result lets the same decoder handle file
                            // data and live packets.
                            response.initWithDeviceStateChange(data, (byte)dev.getObjectId());

                            // sets the status of the device
                            processDeviceStateChange(response);
                        }

                        // If there was no error, we should be connected successfully now
                        notifyConnectListeners(PWXConnectListener.ConnectStatus.CONNECT_OK);
                    }

                }
            });
        }

        // Device state change handling

        void processDeviceStateChange(PWXCommandResult response)
        {
            // Byte 3 holds the object id, masked to the range 0 to 255, and every channel object
            // with that id is updated. Keypads take an on/off byte at offset 4 and one byte per
            // button from offset 5. Other devices read byte 4, or byte 3 plus their channel when
            // multi-channel, so channel 2 reads byte 5. A raw 0xff is stored as 0.
            int objId = response.byteAt(3) & 0xff;
            List<PWXBase> objList = findAllPWXObjects(objId);

            for (PWXBase obj : objList)
            {
                if (obj == null)
                {
                    Log.d("PWX",
                        String.format("processDeviceStateChange: can't find objectId %d", objId));
                } else
                {
                    PWXDevice dev = (PWXDevice) obj;
                    Log.d("PWX", String.format("processDeviceStateChange %s - %s",
                        dev.getFolderName(), dev.getName()));

                    if (dev.IsKeypad)
                    {
                        if (dev.supportsOnOff)
                        {
                            byte state = response.byteAt(4);
                            if (state == (byte) 0xff) state = 0;
                            dev.state = state;
                        } else
                        {
                            dev.state = 0;
                        }

                        if (dev.getButtonCount() > 0)
                        {
                            for (int i = 0; i < dev.getButtonCount(); i++)
                            {
                                byte state = response.byteAt(i + 5);
                                if (state == (byte) 0xff) state = 0;
                                dev.setButtonState(i, state);
                            }
                        }
                    }
                    else
                    {
                        byte newState = response.byteAt(dev.ctChannels > 0 ? 4 + dev.getChannel() - 1 : 4);
                        if (newState == (byte) 0xff) newState = 0;
                        dev.setState(newState);
                    }

                    updateRoomState(dev.getFolderName());
                    // The object id and channel are passed along so onProgressUpdate can look the
                    // same object up again on the UI thread.
                    publishProgress(PROGRESS_UPDATE_MESSAGE, dev.getObjectId(), dev.getChannel());
                }
            }
        }

        /**
         * A room is on (1) when any member has a non-zero state, and off (0) otherwise. A room
         * with an unknown name or no member list is left untouched.
         */
        protected void updateRoomState(String roomName)
        {
            byte state = 0;

            PWXDisplay disp = findPWXDisplay(roomName);
            if (disp != null)
            {
                PWXBase[] objIds = disp.getObjectList();
                if (objIds != null)
                {
                    for (int i = 0; i < objIds.length; i++)
                    {
                        PWXBase obj = objIds[i];
                        if (obj != null && obj.getState() != 0)
                        {
                            state = 1;
                            break;
                        }
                    }
                }

                disp.setState(state);
            }
        }

        // Schedule handling

        public void getSchedule()
        {
            // Reads schedule.dat. Empty or missing data reports NO_SCHEDULE; data read with an
            // error is still parsed, but every schedule is marked read-only.
            Log.d("PWX", "Loading Schedule...");
            mErrorText = null;

            PWXFileReader fr = new PWXFileReader(client, "schedule.dat");
            activeCommand = fr;
            fr.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    PWXFileReader fr = (PWXFileReader)activeCommand;
                    activeCommand = null;

                    // use the data even if we have an error, but mark it read-only; a missing
                    // file (open status 0x11) leaves no data at all
                    if (fr.fileData() == null || fr.fileData().length==0)
                    {
                        publishProgress(PROGRESS_NO_SCHEDULE);
                    }
                    else
                    {
                        if (error != null)
                        {
                            Log.d("PWX", "ERROR Loading Schedule: " + error.getMessage());
                            processScheduleData(fr.fileData(), true);

                        }
                        else
                        {
                            processScheduleData(fr.fileData(), false);
                        }
                        publishProgress(PROGRESS_SCHEDULE_RETRIEVED);
                    }

                }
            });
        }

        /**
         * Packs the four schedules and writes them to schedule.dat, so schedules must already be
         * loaded. The outcome is reported as SAVED, or as SAVE_ERROR with the gateway's error
         * code.
         */
        public void saveSchedule()
        {
            PWXFileWriter fw = new PWXFileWriter(client, "schedule.dat");
            // Packing happens before the write, so its clearing of modified flags and removal of
            // aux entries take effect even if the write later fails.
            fw.fileData = packageScheduleData(schedules);

            activeCommand = fw;
            fw.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    activeCommand = null;
                    if (error != null) {
                        Log.d("PWX", "ERROR Saving Schedule: " + error.getMessage());
                        publishProgress(PROGRESS_SCHEDULE_SAVE_ERROR, error.getErrorCode());
                    }
                    else
                    {
                        // The modified flag is cleared only when the write succeeds.
                        scheduleIsModified = false;
                        publishProgress(PROGRESS_SCHEDULE_SAVED);
                    }
                }
            });
        }

        /**
         * Layout: one control byte, four 16-byte names in bytes 1 to 64, then 11-byte entries from
         * byte 65, giving 1 + 64 + 256 × 11 = 2881 bytes. The buffer starts as all 0xFF, so unused
         * entry slots keep that value. Entries are written schedule by schedule with no gaps, so
         * more than 256 non-aux entries in total would make put throw BufferOverflowException.
         */
        byte[] packageScheduleData(Schedule[] schedules)
        {
            byte[] b = new byte[2881];
            Arrays.fill(b, (byte) 0xFF);
            ByteBuffer sd = ByteBuffer.wrap(b);

            Schedule s1 = schedules[0];
            Schedule s2 = schedules[1];
            Schedule s3 = schedules[2];
            Schedule s4 = schedules[3];

            sd.put((byte)scheduleControlByte);

            // Names are encoded in ISO-8859-1, as processScheduleData reads them, cut to 16 bytes
            // and then zero-padded to 16 bytes. The padding lets the reader cut each name at its
            // first NUL.
            byte[] n1b = Arrays.copyOf(s1.name.getBytes(StandardCharsets.ISO_8859_1), Math.min(s1.name.length(), 16));
            byte[] n2b = Arrays.copyOf(s2.name.getBytes(StandardCharsets.ISO_8859_1), Math.min(s2.name.length(), 16));
            byte[] n3b = Arrays.copyOf(s3.name.getBytes(StandardCharsets.ISO_8859_1), Math.min(s3.name.length(), 16));
            byte[] n4b = Arrays.copyOf(s4.name.getBytes(StandardCharsets.ISO_8859_1), Math.min(s4.name.length(), 16));

            // A 7-character name such as "Weekday" fills 7 bytes, and the loop adds 9 zeros, so
            // every name slot is exactly 16 bytes and the entries begin at byte 65.
            sd.put(n1b);
            for (int i = 0; i < 16 - n1b.length; i++)
                sd.put((byte) 0);

            sd.put(n2b);
            for (int i = 0; i < 16 - n2b.length; i++)
                sd.put((byte) 0);

            sd.put(n3b);
            for (int i = 0; i < 16 - n3b.length; i++)
                sd.put((byte) 0);

            sd.put(n4b);
            for (int i = 0; i < 16 - n4b.length; i++)
                sd.put((byte) 0);

            // Each field goes out as the low byte of its int, in the same order
            // processScheduleData reads the fields back.
            for (Schedule sched : schedules)
            {
                ArrayList<ScheduleEntry> added = new ArrayList<ScheduleEntry>();
                for (ScheduleEntry entry : sched.entries)
                {
                    // Aux entries are not written and are dropped from the schedule afterwards
                    if (entry.isAuxEntry)
                    {
                        added.add(entry);
                    }
                    else
                    {
                        sd.put((byte) entry.sid);
                        sd.put((byte) entry.eventLink);
                        sd.put((byte) entry.eventSuspendLink);
                        sd.put((byte) entry.timeType);
                        sd.put((byte) entry.dateType);
                        sd.put((byte) entry.command);
                        sd.put((byte) entry.date1);
                        sd.put((byte) entry.date2);
                        sd.put((byte) entry.time1);
                        sd.put((byte) entry.time2);
                        sd.put((byte) entry.vary);
                        entry.isEntryModified = false;
                    }
                }

                sched.isModified = false;
                // Removal waits until the loop has ended, because removing from sched.entries
                // while iterating over it would throw ConcurrentModificationException.
                for (ScheduleEntry entry : added)
                    sched.entries.remove(entry);
            }

            return sd.array();
        }

        /**
         * Rebuilds all four schedules from the file bytes and replaces the schedules array at the
         * end. Entry i starts at 65 + 11 × i, so entry 0 is at 65 and entry 1 at 76. The scan
         * stops at the end of the data, after 256 entries, or at a sid byte from 4 to 127. A sid
         * byte of 0xFF reads as −1 as a signed byte, passes that test, and is then dropped by the
         * switch, so 0xFF padding is skipped.
         */
        private void processScheduleData(byte[] data, boolean readOnly)
        {
            // Kept so that packageScheduleData can write it back.
            scheduleControlByte = data[0] & 0xff;

            Schedule s1 = new Schedule();
            Schedule s2 = new Schedule();
            Schedule s3 = new Schedule();
            Schedule s4 = new Schedule();

            try
            {
                s1.name = new String(data, 1, 16, "ISO-8859-1");
                s2.name = new String(data, 17, 16, "ISO-8859-1");
                s3.name = new String(data, 33, 16, "ISO-8859-1");
                s4.name = new String(data, 49, 16, "ISO-8859-1");

                // A name that fills all 16 bytes contains no NUL: the one appended here makes it
                // keep its full 16-character text.
                s1.name = s1.name.substring(0, (s1.name + "\0").indexOf(0));
                s2.name = s2.name.substring(0, (s2.name + "\0").indexOf(0));
                s3.name = s3.name.substring(0, (s3.name + "\0").indexOf(0));
                s4.name = s4.name.substring(0, (s4.name + "\0").indexOf(0));
            }
            catch (Exception ex)
            {
                // On a decoding failure the names stay as the new Schedule objects left them, and
                // loading continues.
                Log.d("PWX", String.format("Failed to parse schedule name: %s", ex.getMessage()));
            }

            s1.entryIcon = getResources().getDrawable(R.drawable.schedule_a);
            s2.entryIcon = getResources().getDrawable(R.drawable.schedule_b);
            s3.entryIcon = getResources().getDrawable(R.drawable.schedule_c);
            s4.entryIcon = getResources().getDrawable(R.drawable.schedule_d);

            s1.sid = 0;
            s2.sid = 1;
            s3.sid = 2;
            s4.sid = 3;

            // readOnly is true when getSchedule read the file with an error.
            s1.readonly = readOnly;
            s2.readonly = readOnly;
            s3.readonly = readOnly;
            s4.readonly = readOnly;

            ArrayList<ScheduleEntry> s1e = new ArrayList<ScheduleEntry>();
            ArrayList<ScheduleEntry> s2e = new ArrayList<ScheduleEntry>();
            ArrayList<ScheduleEntry> s3e = new ArrayList<ScheduleEntry>();
            ArrayList<ScheduleEntry> s4e = new ArrayList<ScheduleEntry>();

            for (int i = 0; i < 256; i++)
            {
                int offset = 1 + (i * 11) + 64;
                if (offset + 11 > data.length)
                {
                    break;
                }

                byte sid = data[offset];
                if (sid >= 4)
                {
                    break;
                }

                ScheduleEntry entry = new ScheduleEntry();

                entry.sid = data[offset + 0] & 0xff;
                entry.eventLink = data[offset + 1] & 0xff;
                entry.eventSuspendLink = data[offset + 2] & 0xff;
                entry.timeType = data[offset + 3] & 0xff;
                entry.dateType = data[offset + 4] & 0xff;
                entry.command = data[offset + 5] & 0xff;
                entry.date1 = data[offset + 6] & 0xff;
                entry.date2 = data[offset + 7] & 0xff;
                entry.time1 = data[offset + 8] & 0xff;
                entry.time2 = data[offset + 9] & 0xff;
                entry.vary = data[offset + 10] & 0xff;

                switch (entry.sid)
                {
                    case 0:
                        s1e.add(entry);
                        entry.schedule = s1;
                        break;

                    case 1:
                        s2e.add(entry);
                        entry.schedule = s2;
                        break;

                    case 2:
                        s3e.add(entry);
                        entry.schedule = s3;
                        break;

                    case 3:
                        s4e.add(entry);
                        entry.schedule = s4;
                        break;
                }
            }

            s1.entries = s1e;
            s2.entries = s2e;
            s3.entries = s3e;
            s4.entries = s4e;

            s1.isModified = false;
            s2.isModified = false;
            s3.isModified = false;
            s4.isModified = false;

            schedules = new Schedule[4];
            schedules[0] = s1;
            schedules[1] = s2;
            schedules[2] = s3;
            schedules[3] = s4;
        }

        /**
         * Asks the gateway which schedule is active. An error falls back to schedule 0 instead of
         * being reported, and the listeners receive SCHED_CUR_GET either way.
         */
        public void getCurrentSchedule()
        {
            PWXCurrentSchedule cs = new PWXCurrentSchedule(client);
            activeCommand = cs;
            cs.getCurrentScheduleWithCompletionHandler(new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    PWXCurrentSchedule cs = (PWXCurrentSchedule) activeCommand;
                    activeCommand = null;
                    if (error != null) {
                        Log.d("PWX", "ERROR Loading Current Schedule: " + error.getMessage());
                        curSchedule = 0;
                    } else {
                        curSchedule = cs.currentSchedule;
                    }
                    publishProgress(PROGRESS_CUR_SCHEDULE_RETRIEVED);
                }
            });
        }

        /**
         * currentSchedule is final so the handler can pass it on. curSchedule itself changes only
         * in onProgressUpdate, on the UI thread, once the gateway confirms.
         */
        public void setCurrentSchedule(final int currentSchedule)
        {
            PWXCurrentSchedule cs = new PWXCurrentSchedule(client);
            activeCommand = cs;
            cs.setCurrentScheduleWithCompletionHandler(currentSchedule, new PWXCommand.Handler() {
                @Override
                public void completionHandler(PWXError error) {
                    activeCommand = null;

                    if (error != null) {
                        Log.d("PWX", "ERROR Setting Current Schedule: " + error.getMessage());
                        publishProgress(PROGRESS_CUR_SCHEDULE_SET_ERROR, error.getErrorCode());
                    } else {
                        publishProgress(PROGRESS_CUR_SCHEDULE_SET, currentSchedule);
                    }
                }
            });
        }

        // UI Messaging
		
		@Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    	// Runs on the UI thread, so the listener calls and toasts below happen there.
	    	// progress[0] is one of the PROGRESS_ codes, and any further values are that code's
	    	// payload.
	    	switch (progress[0])
	    	{
	    		case PROGRESS_UPDATE_MESSAGE:
                    {
                        int objid = progress[1];
                        int objchan = progress[2];
                        notifyUpdateListeners(findPWXObject(objid, objchan));
                        break;
                    }

	    		case PROGRESS_CONNECT_OK:
                        break;

                case PROGRESS_CONNECT_FAIL:
                    {
                        String msg = "";
                        // A reconnect may already have cleared or replaced the task, in which case
                        // the toast shows an empty message.
                        if (_IOCommTask != null)
                        {
                            msg = _IOCommTask.errorMessage;
                            _IOCommTask.TaskCancel();
                        }

                        notifyConnectListeners(PWXConnectListener.ConnectStatus.CONNECT_FAILED);
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                        break;
                    }

	    		case PROGRESS_CONNECTION_LOST:
	    			// A non-user disconnect, so areConnected stays true and a later network change
	    			// can still trigger a reconnect.
	    			disconnectFromPWXServer(false);
	    			Toast.makeText(getBaseContext(), "Connection to Gateway was lost.\nPlease reconnect.", Toast.LENGTH_SHORT).show();
		    		break;

                case PROGRESS_SCHEDULE_RETRIEVED:
                    notifyScheduleListeners(SCHED_RETRIEVED, schedules, null);
                    break;

                case PROGRESS_SCHEDULE_SAVED:
                    notifyScheduleListeners(SCHED_SAVED, schedules, null);
                    break;

                case PROGRESS_SCHEDULE_SAVE_ERROR:
                    {
                        PWXError error = new PWXError(progress[1],
                                                messageForError("Schedule", progress[1]));
                        notifyScheduleListeners(SCHED_SAVE_ERROR, schedules, error);
                        break;
                    }

                case PROGRESS_NO_SCHEDULE:
                    notifyScheduleListeners(NO_SCHED, schedules, null);
                    break;

                case PROGRESS_CUR_SCHEDULE_RETRIEVED:
                    notifyScheduleListeners(SCHED_CUR_GET, curSchedule, null);
                    break;

                case PROGRESS_CUR_SCHEDULE_SET:
                    curSchedule = progress[1];
                    notifyScheduleListeners(SCHED_CUR_SET, curSchedule, null);
                    break;

                case PROGRESS_CUR_SCHEDULE_SET_ERROR:
                    {
                        PWXError error = new PWXError(progress[1],
                            messageForError("Schedule", progress[1]));
                        notifyScheduleListeners(SCHED_CUR_SET, curSchedule, error);
                        break;
                    }
	    	}
	    }

        /**
         * Turns a gateway error code into user text. 0x11 gets its own message; any other code
         * gets a generic text with the number and the context word, so code 5 with "Schedule"
         * gives "Unexpected error 5 when accessing Schedule data." followed by the support line.
         */
        String messageForError(String context, int errorCode)
        {
            String errorMessage;
            if (errorCode == 0x11)
            { // data file not present on the Gateway
                errorMessage = String.format("%s data is not available." +
                        " Use UPStart to export your UPB design to the Gateway and" +
                        " then attempt connection again.", context);
            }
            else
            {
                errorMessage = String.format("Unexpected error %d when accessing %s data." +
                    " Please contact technical support with the exact text of this message",
                    errorCode, context);
            }

            return errorMessage;
        }

		// Background Task

	    public int CommandCount()
		{
	    	// A snapshot of the queue size; a command added right after this is simply picked up
	    	// on a later pass.
	    	int result;

	    	synchronized(mLock)
	    	{
	    		result = _Commands.size();
	    	}

	    	return result;
		}

	    public PWXCommand CommandRemove()
		{
	    	// Removes from the front, so commands go out in the order postCommand queued them;
	    	// returns null when the queue is empty.
	    	PWXCommand cmd = null;

	    	synchronized(mLock)
	    	{
	    		if (_Commands.size() > 0)
	    		{
	    			cmd =  _Commands.remove(0);
	    		}
	    	}

	    	return cmd;
		}

		/**
		 * Stops the loop by setting alldone, drops any unsent commands, and waits up to two
		 * seconds on the task stored in _IOCommTask. It then clears that field so
		 * connectToPWXServer can start a new task. A timeout or other failure of the wait is only
		 * logged.
		 */
		public void TaskCancel()
		{
            if (devMode) Log.d("PWX", "TaskCancel");

            synchronized (mLock)
            {
                alldone = true;
                _Commands.clear();
            }

            // The comm task may be in any state here; wait briefly for it to
            // exit, then drop it so a fresh connection can be made.
            try
            {
                // Give this 2 seconds to try to clean up
                _IOCommTask.get(2000, TimeUnit.MILLISECONDS);
            }
            catch (Exception ex)
            {
                if (devMode)
                {
                    Log.d("PWX", "TaskCancel exception while canceling: " + ex.getMessage());
                }
            }

            _IOCommTask = null;
		}

        /**
         * Queues a command for the comm loop, which sends one per pass. Returns -1 without queuing
         * when the client is not connected, and 0 otherwise.
         */
        public int postCommand(PWXCommand cmd)
		{
            if (!client.getConnected()) return -1;

		    synchronized (mLock)
			{
		        if (devMode) Log.d("PWX", "postCommand " + cmd.getCmdId());
		        _Commands.add(cmd);
			}

            return 0;
		}

	    /**
	     * Plain String.compareTo on getName, so the order is case-sensitive: "Zone" sorts before
	     * "attic" because uppercase letters come first.
	     */
	    protected class SortByName implements Comparator<PWXBase>
	    {
	        @Override
	        public int compare(PWXBase o1, PWXBase o2)
	        {
	            return o1.getName().compareTo(o2.getName());
	        }
	    }
    }
}
