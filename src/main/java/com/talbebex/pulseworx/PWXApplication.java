/*
 * Acts as the process-wide hub for a gateway client app, holding settings, display colours and the
 * loaded house model (device objects plus one room display per folder) in static fields.
 * connectToPWXServer starts a single IOCommTask, which opens the client, reads the design file,
 * builds the device and room lists, reads device states, and then loops: it sends queued commands
 * and routes each incoming packet either to device-state handling or to the one active command.
 * Schedule reads and writes run as ScheduleCommTask on the thread pool and call into the running
 * IOCommTask, so a connection must be up first. Background results reach the main thread through
 * publishProgress and onProgressUpdate, which fan out to three listener lists. A connectivity
 * receiver reconnects or disconnects when the network changes.
 */
package com.talbebex.pulseworx;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Android builds one instance per process: the constructor stores it in app, and onCreate stores
 * it in _this, which the static getPreferences reads.
 */
public class PWXApplication extends Application {

	public static PWXApplication app;

	// ACTION ITEMS
	public final static int AR_HELP=1;
	public final static int AR_MODES=2;
	public final static int AR_PREFS=3;
	public final static int AR_SHOW_DEVICE=4;
	public final static int AR_SHOW_DISPLAY=5;
	public final static int AR_SET_SCHED=6;
	public final static int AR_SHOW_CUR_SCHED=7;
	public final static int AR_EDIT_SCHED=8;
	public final static int AR_EDIT_SCHED_ENTRY=9;

	// Commands
	public final static int SCHED_RETRIEVED = 1;
	/**
	 * Action codes handed to schedule listeners as the first argument of PWXSchedule by
	 * onProgressUpdate; they are separate values from the PROGRESS_ codes below.
	 */
	public final static int SCHED_SAVED = 2;
	public final static int SCHED_SAVE_ERROR = 3;
	public final static int SCHED_CUR_SET = 5;
	public final static int SCHED_CUR_GET = 6;
	public final static int NO_SCHED = 4;

	/**
	 * areConnected is set once the client connects and cleared on a failed connect, a failed load
	 * or an exit disconnect; the connectivity receiver does nothing while it is false.
	 * designLoaded turns true once the design import succeeds.
	 */
	public static class AppState {
		public String homeDisplayName;
		public boolean areConnected = false;
		public boolean designLoaded = false;
	}
	public static AppState appState = new AppState();
	public static SharedPreferences prefs;
	/**
	 * Replaced as a whole by processScheduleData with four schedules whose index equals their sid;
	 * packageScheduleData reads indices 0 to 3.
	 */
	public static Schedule[] schedules;
	/**
	 * These getters return values copied from pwxLib after a successful design import; before that
	 * they hold the field defaults.
	 */
	public int getNetId() {
		return netId;
	}
	public int getPassword() {
		return password;
	}
	public int getHasRepeater() {
		return hasRepeater;
	}
	public String[] getLinkNames() {
		return linkNames;
	}
	public boolean[] getLinkInUse() {
		return linkInUse;
	}
	public static GatewayLibrary getPwxLib() {
		return pwxLib;
	}

	/**
	 * Cleared only when a schedule write completes without error.
	 */
	public static boolean scheduleIsModified = false;
	public static boolean devMode = true;
	public static int socketReadTimeout=200;
	/**
	 * First value of every publishProgress call from IOCommTask; onProgressUpdate switches on it
	 * on the main thread, and some codes carry extra values in later positions.
	 */
	private static final int PROGRESS_UPDATE_MESSAGE = 0;
	private static final int PROGRESS_CONNECT_OK = 1; 
	private static final int PROGRESS_CONNECT_FAIL = 2;
	private static final int PROGRESS_CONNECTION_LOST = 3;
	private static final int PROGRESS_SCHEDULE_RETRIEVED = 4;
	private static final int PROGRESS_SCHEDULE_SAVED = 5;
	private static final int PROGRESS_SCHEDULE_SAVE_ERROR = 6;
	private static final int PROGRESS_NO_SCHEDULE = 7;
	private static final int PROGRESS_CUR_SCHEDULE_RETRIEVED = 8;
	private static final int PROGRESS_CUR_SCHEDULE_SET = 9;
	private static final int PROGRESS_CUR_SCHEDULE_SET_ERROR = 10;
	
	public static String mRemotePassword=null;
	public static String mRemoteUsername=null;
	public static String mRemotePasswordSecondary=null;
    public static String mRemoteUsernameSecondary=null;
	public static String mIPAddress=null;
	public static String mIPPort=null;
	public static String mIPAddressSecondary=null;
    public static String mIPPortSecondary=null;
	/**
	 * A value of "0" lets connectToPWXServer proceed with a blank mIPAddress; any other mode needs
	 * an address.
	 */
	public static String mConnectMode=null;
	public static String mIPTimeout=null;
	/**
	 * Shared by doClientConnect, the load handlers and loadFailed; null or empty means no error
	 * text.
	 */
	public static String mErrorText = "";
	public static String mAuthKey=null;
	public static int curSchedule;
	public static String versionmajor = "1";
	public static String versionminor = "0";
	public static String versionbuild = "12";
	public static String svrversion = "0";
	public final static int BG_COLOR_DEFAULT = Color.BLACK;
	public final static int FG_COLOR_DEFAULT = Color.WHITE;
	public final static int FOLDER_ON_COLOR_DEFAULT = Color.YELLOW;
	public final static String BG_COLOR_KEY = "app_bg_color";
	public final static String FG_COLOR_KEY = "app_fg_color";
	public final static String FOLDER_ON_COLOR_KEY = "folder_on_color";
	public static boolean usesounds = false;
	public static int vibration = 20; //defaults to 20
	public static int fg_color = FG_COLOR_DEFAULT;
	public static int bg_color = BG_COLOR_DEFAULT;
	public static int folder_on_color = FOLDER_ON_COLOR_DEFAULT;
	/**
	 * Created empty in InitApplication; each notify method skips its list while it is still null.
	 */
	public static List<PWXUpdateListener> visibleUpdateListener=null;
	public static List<PWXConnectListener> connectListener = null;
	public static List<PWXScheduleListener> scheduleListener = null;


	/**
	 * Command queue guarded by IOCommTask.mLock: postCommand appends and the run loop takes from
	 * the head, so commands go out first in, first out, at most one per loop pass.
	 */
	private List<PWXCommand> _Commands=null;
	/**
	 * Starts empty and is replaced by the name-sorted device list when a design import succeeds.
	 */
	private static ArrayList<PWXBase> _HouseObjects = null;
	private static List<PWXDisplay> _HouseDisplays = null;
	/**
	 * The one live connection task: connectToPWXServer starts a new one only when this is null,
	 * and both TaskCancel and the end of the run loop clear it.
	 */
	private	static IOCommTask _IOCommTask=null;
	public static PWXClient client=null;

	static private PWXApplication _this;
	private ConnectivityManager _conMgr;
	private NetworkInfo _curNetwork;
	private int netId;
	private int password;
	private int hasRepeater;
	private String[] linkNames;
	private boolean[] linkInUse;
	private static GatewayLibrary pwxLib;

	public PWXApplication() {
		super();
		app = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		_this = this;
		
		// initialize objects, collections, etc
		this.InitApplication();

	}
	
	/**
	 * Runs from onCreate after _this is set, which getPreferences needs. The lists start empty so
	 * lookups return nothing instead of failing before a design loads; if PWXClient construction
	 * throws, the trace is printed and client stays null.
	 */
	public void InitApplication() {
		Log.d("PWX","PWXApplication - InitApplication()");
		
		_conMgr = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		registerReceiver(networkConnectivityChanged, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
		getPreferences();
		
		_HouseObjects = new ArrayList<PWXBase>();
		_HouseDisplays = new ArrayList<PWXDisplay>();
		_Commands = new ArrayList<PWXCommand>();
		visibleUpdateListener = new ArrayList<PWXUpdateListener>();
		connectListener = new ArrayList<PWXConnectListener>();
		scheduleListener = new ArrayList<PWXScheduleListener> ();
		
		try {
			client = new PWXClient(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Connect Center Business
	// --------------------------------------

	synchronized public boolean connectToPWXServer() {
		if (devMode) Log.d("PWX", "connectToPWXServer");
		// Checks run in order: with no usable network listeners hear NO_NETWORK; otherwise, in a
		// connect mode other than "0", a blank address gives NO_SERVER.
		if (!this.haveDataConnection()) {
			notifyConnectListeners(PWXConnectListener.ConnectStatus.NO_NETWORK);
            return false;
		} else if (!mConnectMode.equals("0") && mIPAddress.equals("")) {
			notifyConnectListeners(PWXConnectListener.ConnectStatus.NO_SERVER);
            return false;
		}
		// Returns true even when a task is already running, because a new one is created only when
		// _IOCommTask is null.
		if (_IOCommTask==null) _IOCommTask = (IOCommTask) new IOCommTask().execute();
		return true;
	}
		
	/**
	 * disconnectFromPWXServer(false) cancels the task and clears _IOCommTask, so the connect call
	 * that follows starts a fresh task; the appState flags are left alone.
	 */
	synchronized public void reconnectToPWXServer() {
		disconnectFromPWXServer(false);
		this.connectToPWXServer();
	}

	/**
	 * Listeners hear DISCONNECTED first. Only an exit clears the appState flags. The task is
	 * cancelled before the client is closed, and TaskCancel can block for up to two seconds
	 * waiting for the task to end.
	 */
	synchronized public void disconnectFromPWXServer(boolean exit) {
		if (devMode) Log.d("PWX", "disconnectFromPWXServer("+exit+")");
		notifyConnectListeners(PWXConnectListener.ConnectStatus.DISCONNECTED);

		if (exit) {
            appState.areConnected = false;
            appState.designLoaded = false;
        }
		_curNetwork = null;
		if (_IOCommTask!=null) {
			_IOCommTask.TaskCancel();
		}
		if (client.getConnected()) {
			client.closeClient();
		}
	}

	/**
	 * Called on the main thread from onProgressUpdate; po may be null when the id and channel
	 * match no object.
	 */
	public void notifyUpdateListeners(PWXBase po) {
		if (visibleUpdateListener!=null) {
			Iterator<PWXUpdateListener> itr = visibleUpdateListener.iterator();
			while (itr.hasNext()) {
				PWXUpdateListener pul = itr.next();
				pul.onPWXUpdate(po);
			}
		}
	}
	public void notifyConnectListeners(PWXConnectListener.ConnectStatus newStatus) {
		if (connectListener!=null) {
			Iterator<PWXConnectListener> itr = connectListener.iterator();
			while (itr.hasNext()) {
				PWXConnectListener pul = itr.next();
				pul.PWXServerStatus(newStatus);
			}
		}
	}
	public void notifyScheduleListeners(int action, Object obj, PWXError error) {
		if (scheduleListener!=null) {
			Iterator<PWXScheduleListener> itr = scheduleListener.iterator();
			while (itr.hasNext()) {
				PWXScheduleListener pul = itr.next();
				pul.PWXSchedule(action, obj, error);
			}
		}
	}

	// Connectivity detection business
	// --------------------------------------
	public boolean haveDataConnection() {
		// A connection counts only when an active network exists and reports itself both available
		// and connected.
		NetworkInfo ni = _conMgr.getActiveNetworkInfo();
		if (ni==null) return false;
		if (!ni.isAvailable()) return false;
		if (!ni.isConnected()) return false;
		return true;
	}

	/**
	 * Matches the display name case-insensitively and returns the first match, or null when
	 * nothing matches or the list is null.
	 */
	public static PWXDisplay findPWXDisplay(String s) {
		PWXDisplay pwxd = null;
		if (_HouseDisplays!=null) {
			for (int i=0; i<_HouseDisplays.size(); i++){
				pwxd = _HouseDisplays.get(i);
				if (pwxd.getName().equalsIgnoreCase(s)) return pwxd;
			}
		}
		return null;
	}

	/**
	 * Channel 255 acts as a wildcard, so this returns the first object with the id whatever its
	 * channel.
	 */
	public static PWXBase findPWXObject(int objectId) {
		return findPWXObject(objectId, 255);
	}
	/**
	 * If the first object found has ctChannels 0, it is returned alone. Otherwise each channel
	 * from 1 to ctChannels is looked up, so with ctChannels 2 the result holds the channel 1 and
	 * channel 2 objects, and any channel that is not found is skipped.
	 */
	public static List<PWXBase> findAllPWXObjects(int objectId) {
		List<PWXBase> list = new ArrayList<PWXBase>();
		PWXBase pwxo = findPWXObject(objectId, 255);
		if (pwxo==null) return list;
		int cc = pwxo.ctChannels;
		if (cc==0) {
			list.add(pwxo);
		} else {
			for (int i=1; i<=cc; i++)
				if ((pwxo=findPWXObject(objectId,i))!=null)
					list.add(pwxo);
		}
		return list;
	}
	/**
	 * Devices are searched first. Displays are then matched by id alone, ignoring channel.
	 */
	public static PWXBase findPWXObject(int objectId, int channel) {
		PWXBase pwxo = null;
		if (_HouseObjects!=null) {
			for (int i=0; i<_HouseObjects.size(); i++) {
				pwxo = _HouseObjects.get(i);
				if (pwxo.getObjectId()==objectId) {
					if (channel==255 || pwxo.getChannel()==channel) return pwxo;
				}
			}
		}
		if (_HouseDisplays!=null) {
			for (int i=0; i<_HouseDisplays.size(); i++) {
				pwxo = _HouseDisplays.get(i);
				if (pwxo.getObjectId()==objectId) return pwxo;
			}
		}
		return null;
	}
	/**
	 * Compares getDisplayName(true) case-insensitively, devices before displays. Both lists must
	 * exist, which InitApplication ensures.
	 */
	public static PWXBase findPWXObjectByName(String s) {
		for (int i=0; i<_HouseObjects.size(); i++) {
			PWXBase pwxo = _HouseObjects.get(i);
			if (pwxo.getDisplayName(true).equalsIgnoreCase(s)) return pwxo;
		}
		for (int i=0; i<_HouseDisplays.size(); i++) {
			PWXBase pwxo = _HouseDisplays.get(i);
			if (pwxo.getDisplayName(true).equalsIgnoreCase(s)) return pwxo;
		}
		return null;
	}

	/**
	 * A null folder or "Rooms" gives every room display not flagged do-not-show. Any other name
	 * gives the objects whose id is listed by that display, or null when no display has that name.
	 * Devices come before displays, each in house-list order rather than the display's order, and
	 * the inner break adds each object at most once.
	 */
	public static List<PWXBase> getDisplayObjectList(String folder) {
		List<PWXBase> commonbaseobjects = null;
		if (folder == null || folder.equals("Rooms")) {
			commonbaseobjects = new ArrayList<PWXBase>();
			if (_HouseDisplays != null) {
				for (int i=0; i<_HouseDisplays.size(); i++) {
					PWXDisplay pwxd = _HouseDisplays.get(i);
					if (!pwxd.getDoNotShow()) commonbaseobjects.add(pwxd);
				}
			}
		} else {
			PWXDisplay display = findPWXDisplay(folder);
			if (display == null) return null;
			commonbaseobjects = new ArrayList<PWXBase>();
			if (_HouseObjects != null) {
				for (int i=0; i<_HouseObjects.size(); i++) {
					for (int j=0; j<display.getCount(); j++) {
						if (display.getId(j) == _HouseObjects.get(i).getObjectId()) {
							commonbaseobjects.add(_HouseObjects.get(i));
							break;
						}
					}
				}
			}
			if (_HouseDisplays != null) {
				for (int i=0; i<_HouseDisplays.size(); i++) {
					for (int j=0; j<display.getCount(); j++) {
						if (display.getId(j) == _HouseDisplays.get(i).getObjectId()) {
							commonbaseobjects.add(_HouseDisplays.get(i));
							break;
						}
					}
				}
			}
		}
		return commonbaseobjects;
	}
	
	public void getSchedule() {
		// The IOCommTask was started with execute(), which holds the serial executor for the whole
		// connection. Running these on the thread pool keeps them from queuing behind it. Codes 1
		// to 4 select the action, and code 4 also carries the schedule number.
		new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1L);
	}
	public void getCurrentSchedule() {
		new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2L);
	}
	public void saveSchedule() {
		new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3L);
	}
	public void setCurrentSchedule(int schedule) {
		new ScheduleCommTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 4L, (long)schedule);
	}
	
	/**
	 * Maps the action code to an IOCommTask method and needs _IOCommTask to be running. Each
	 * method blocks in setActiveCommand and then starts its command, and the reply reaches that
	 * command through the run loop.
	 */
	private class ScheduleCommTask extends AsyncTask<Long, Integer, Void> {
		@Override
		protected Void doInBackground(Long... whichAction) {
			long action = whichAction[0];
			if (action==1)
				_IOCommTask.getSchedule();
			else if (action==2)
				_IOCommTask.getCurrentSchedule();
			else if(action==3)
				_IOCommTask.saveSchedule();
			else if (action==4) {
				int schedule = (int)((long)whichAction[1]);
				_IOCommTask.setCurrentSchedule(schedule);
			}
			return null;
		}
	}
	public class IOCommTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Guards the shared command queue and the alldone flag that TaskCancel sets.
		 */
		private final Object mLock = new Object();
		private boolean alldone = false;
		/**
		 * First byte of the schedule table, kept by processScheduleData and written back unchanged
		 * by packageScheduleData.
		 */
		private int scb;
		/**
		 * The command that receives every reply other than a device-state change. It is volatile
		 * because pool threads and completion handlers set it while the run loop reads it.
		 */
		private volatile PWXCommand activeCommand;
		@Override
		protected Void doInBackground(Void... params) {
			// Remembers the network the connection starts on, so the connectivity receiver can
			// tell whether that same network is still up.
			_curNetwork = _conMgr.getActiveNetworkInfo();	//forces new/current network type
			errorMessage = doClientConnect();
			if (errorMessage == null) {
				publishProgress(PROGRESS_CONNECT_OK);
				appState.areConnected=true;
				PWXCommand cmd;
				try {
					alldone = false;
					// Each pass sends at most one queued command and then waits for a packet. A
					// null packet restarts the pass, so the queue and alldone are checked again.
					// Invalid or checksum-failing packets are dropped, and state-change packets
					// are handled whether or not a command is active.
					while (!alldone) {
						if (CommandCount() > 0) {
							cmd = CommandRemove();
							client.sendGatewayCommand(cmd);
						}
						PWXCommandResult response = client.waitForPacket(true);
						if (response == null) continue;
						if (!response.isValid()
								|| response.hasChecksumError()) {
							Log.d("PWX","IOCommTask response is not a valid message");
							continue;
						}
						int cmdId = response.getCmdId();
						if (cmdId==PWX.GatewayCmdDeviceStateChanged) {
							processDeviceStateChange(response);
							continue;
						}
						if (activeCommand != null) activeCommand.receiveServerResponse(response);
						else Log.d("PWX", String.format("IOCommTask ignoring cmdId: 0x%02x",response.byteAt(0)));
					}
				} catch (Exception e) {
					// Any exception in the loop is reported as a lost connection, and the main
					// thread then disconnects.
					if (devMode) Log.d("PWX","IOCommTask exiting due to exception: "+e.getMessage());
					publishProgress(PROGRESS_CONNECTION_LOST);
					e.printStackTrace();
				}
				if (devMode) Log.d("PWX","IOCommTask exiting");
				// Clearing the static field lets connectToPWXServer start a new task later.
				_IOCommTask = null;
			} else {
				publishProgress(PROGRESS_CONNECT_FAIL);
				appState.areConnected=false;
			}
			return null;
		}

		/**
		 * Read on the main thread by onProgressUpdate when it handles CONNECT_FAIL.
		 */
		public String errorMessage=null;
		/**
		 * Returns null on success, otherwise a message for the user. The design loads later, and
		 * getDesign's handler reports a load that fails through loadFailed.
		 */
		String doClientConnect() {
			mErrorText = null;
			try {
				client.openClient();
			} catch (Exception e) {
				e.printStackTrace();
				client.closeClient();
				return "Failed to connect to Gateway. Please check settings.";
			}
			// openClient can return without throwing yet leave the client unconnected; a non-empty
			// mErrorText is then used in preference to the generic text.
			if (!client.getConnected()) {
				if (mErrorText != null && !mErrorText.isEmpty()) return mErrorText;
				return "Error Connecting to Gateway. Check settings and try again";
			}
			try {
				getDesign();
			} catch (Exception e) {
				e.printStackTrace();
				client.closeClient();
				return "Error retrieving PWX design. Please reconnect.";
			}
			// getDesign resets mErrorText to null and only starts the read, so this normally
			// returns null; a failure later in the load goes through loadFailed.
			return mErrorText;
		}

		/**
		 * Starts the read of the design file and makes it the active command, so its reply packets
		 * reach it through the run loop. The handler runs when the read completes.
		 */
		private void getDesign() {
			Log.d("PWX", "Loading Design...");
			mErrorText = null;
			PWXFileReader f = new PWXFileReader(client, "export.upe");
			activeCommand = f;
			f.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					// The handler takes the reader back from activeCommand and clears it, so
					// getCurrentState and any waiting setActiveCommand can claim the slot.
					PWXFileReader f = (PWXFileReader)activeCommand;
					activeCommand = null;
					if (e!=null) {
						Log.d("PWX", "ERROR Loading Design: "+e.getMessage());
						mErrorText = e.getMessage();
						loadFailed();
						return;
					}
					Log.d("PWX", "Calling ImportUPE...");
					pwxLib = client.getPwxLib();
					// A nonzero ImportUPE result aborts the load, puts the code into mErrorText
					// and ends the connection.
					int rc = pwxLib.ImportUPE(f.fileData(), f.fileData().length);
					Log.d("PWX", "ImportUPE returned "+rc);
					if (rc == 0) {
						Log.d("PWX", String.format("net %d, pwd %d, rpt %d", netId, password, hasRepeater));
						Log.d("PWX", "At 0");
		        		// Every entry from devices() is later cast to PWXDevice.
		        		PWXBase[] list = pwxLib.devices();
		        		Log.d("PWX", "At 1");
		        		ArrayList<PWXBase> intermediate = new ArrayList<PWXBase>(Arrays.asList(list));
		        		Log.d("PWX", "At 2");
		        		_HouseObjects = intermediate;
		        		Log.d("PWX", "At 3");
			            Collections.sort(_HouseObjects, new SortByName());
		        		Log.d("PWX", "At 4");
		    			
		        		// Groups devices by folderName. HashMap order is arbitrary, which is why
		        		// the rooms are sorted after they are built.
		        		Map<String, ArrayList<PWXBase>> roomMap = new HashMap<String, ArrayList<PWXBase>>();
		        		PWXDevice d;
		        		Log.d("PWX", "At 5");
		        		for (int i = 0; i < list.length; i++) {
		        			d = (PWXDevice)list[i];
		        			String key = d.folderName;
		        			if (!roomMap.containsKey(key)) {
		        				ArrayList<PWXBase> newList = new ArrayList<PWXBase>();
		        				newList.add(d);
		        				roomMap.put(key, newList);
		        			} else roomMap.get(key).add(d);
		        		}
		        		
		        		String imgName;
		        		PWXDisplay pwxDisp;
		        		ArrayList<PWXBase> roomList;
		        		 _HouseDisplays = new ArrayList<PWXDisplay>();
		        		for (String roomName : roomMap.keySet()) {
		        			roomList = roomMap.get(roomName);
		        			Collections.sort(roomList, new SortByName());
		        			PWXBase[] roomObjects = new PWXBase[roomList.size()];
		        			// The room icon ends up as that of the last device after sorting. Each
		        			// list holds at least one device, so the default name is always
		        			// overwritten.
		        			imgName = "room_energy";
		        			for (int i = 0; i < roomList.size(); i++) {
		    					d = (PWXDevice)roomList.get(i);
		    					imgName = d.getRoomIconName();
		    					roomObjects[i] = d;
		    				}
		        			pwxDisp = new PWXDisplay(roomName, imgName, roomObjects);
		        			_HouseDisplays.add(pwxDisp);
		        		}
		        		Collections.sort(_HouseDisplays, new SortByName());
		        		
		        		
		        		// Copied into the fields behind the getters.
		        		netId = pwxLib.networkId();
		    			password = pwxLib.password();
		    			hasRepeater = pwxLib.hasRepeater();
		    			linkNames = pwxLib.linkNames();
		    			linkInUse = pwxLib.linkNamesInUse();
		        		
						// designLoaded is set before the state read starts; getCurrentState then
						// claims activeCommand from inside this handler.
						appState.designLoaded = true;
						getCurrentState();
					} else {
						Log.d("PWX", "Import failed");
						mErrorText = String.format("Error %d Occurred during import of Gateway", rc);
						loadFailed();
					}
				}
			});
		}
		/**
		 * The state file holds nine bytes per object id: id 3 uses bytes 27 to 35. Each slice is
		 * wrapped as a state-change packet and applied through processDeviceStateChange, the same
		 * path live updates take.
		 */
		private void getCurrentState() {
			Log.d("PWX", "Getting current device state...");
			mErrorText = null;
			PWXFileReader f = new PWXFileReader(client, "devstate.dat");
			activeCommand = f;
			f.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					PWXFileReader f = (PWXFileReader)activeCommand;
					activeCommand = null;
					if (e != null) {
						Log.d("PWX", "ERROR Loading Current State: "+e.getMessage());
						mErrorText = e.getMessage();
						loadFailed();
						return;
					}
					PWXBase device;
					for (int i = 0; i < _HouseObjects.size(); i++) {
						device = _HouseObjects.get(i);
						byte[] b = new byte[9];
						System.arraycopy(f.fileData, device.getObjectId()*9, b, 0, 9);
						PWXCommandResult response = new PWXCommandResult();
						response.initWithDeviceStateChange(b,(byte)device.getObjectId());
						processDeviceStateChange(response);
					}
					// CONNECT_OK is sent only after both the design and the current state have
					// loaded. Listeners run on the main thread, as onProgressUpdate's do.
					new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() { public void run() { notifyConnectListeners(PWXConnectListener.ConnectStatus.CONNECT_OK); } });
				}
			});
		}
		
		/**
		 * A design or state load that fails ends the connection, and the connect listeners hear
		 * CONNECT_FAILED on the main thread, with mErrorText telling why.
		 */
		private void loadFailed() {
			// alldone stops the run loop after its current pass; the loop then ends normally and
			// clears _IOCommTask without reporting a lost connection.
			alldone = true;
			appState.areConnected = false;
			client.closeClient();
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() { public void run() { notifyConnectListeners(PWXConnectListener.ConnectStatus.CONNECT_FAILED); } });
		}

		void processDeviceStateChange(PWXCommandResult cmd) {
			// Byte 3 holds the device id, read unsigned; state bytes start at 4. Every object
			// sharing the id is updated.
			int deviceId = cmd.byteAt(3)&0xff;
			List<PWXBase> pwxobjs = findAllPWXObjects(deviceId);
			byte state = 0;
			int stateIndex = 4;
			PWXDevice device;
			for (PWXBase obj : pwxobjs) {
				if (obj==null) {
					Log.d("PWX", String.format("processDeviceStateChange: can't find objectId %d", deviceId));
					continue;
				}
				device = (PWXDevice)obj;
				Log.d("PWX", String.format("processDeviceStateChange %s - %s", device.getFolderName(), device.getName()));
				// Keypad: byte 4 is its own on/off state, and button states follow from byte 5,
				// one byte per button. A byte of -1 (0xFF) counts as 0.
				if (device.IsKeypad) {
					if (device.supportsOnOff) {
						state = cmd.byteAt(4);
						if (state == -1) state = 0;
						device.state = state;
					} else 
						device.state = 0;
					if (device.getButtonCount() > 0) {
						stateIndex = 5;
						for (int i = 0; i < device.getButtonCount(); i++) {
							state = cmd.byteAt(stateIndex++);
							if (state == -1) state = 0;
							device.setButtonState(i, state);
						}
					}
					updateRoomState(device.getFolderName());
					publishProgress(PROGRESS_UPDATE_MESSAGE, device.getObjectId(), device.getChannel());
				} else {
					stateIndex = 4;
					// A multi-channel device reads byte 3 plus its channel, so channel 2 reads
					// byte 5; otherwise byte 4 is read. The room state is recomputed and the main
					// thread is told the id and channel.
					if (device.ctChannels > 0) stateIndex = 3 + device.getChannel();
					state = cmd.byteAt(stateIndex);
					if (state == -1) state = 0;
					device.setState(state);
					updateRoomState(device.getFolderName());
					publishProgress(PROGRESS_UPDATE_MESSAGE, device.getObjectId(), device.getChannel());
				}
			}
		}
		
		/**
		 * The room is found by the device's folder name and is set to 1 as soon as any of its
		 * objects has a nonzero state, otherwise to 0.
		 */
		protected void updateRoomState(String key) {
			PWXDisplay room = findPWXDisplay(key);
			PWXBase pwxobj;
			int state = 0;
			if (room != null) {
				pwxobj =null;
				PWXBase[] pwxobjects = room.getObjectList();
				if (pwxobjects != null) {
					for (int i = 0; i < pwxobjects.length; i++) {
						pwxobj = pwxobjects[i];
						if (pwxobj == null) continue;
						if (pwxobj.getState() != 0) {
							state = 1;
							break;
						}
					}
				}
			}
			room.setState(state);
		}
		
		/**
		 * Schedule requests come from pool threads. Each waits while another command is pending,
		 * so that every reply reaches the command that asked for it.
		 */
		synchronized void setActiveCommand(PWXCommand c) {
			// Polls every 10 ms until the slot is free, since completion handlers clear
			// activeCommand without notifying. It also stops once this task is no longer
			// _IOCommTask, and an interrupt ends the wait too; in both cases the command takes the
			// slot anyway.
			while (activeCommand != null && _IOCommTask == this)
				try { wait(10); } catch (InterruptedException e) { break; }
			activeCommand = c;
		}

		public void getSchedule() {
			Log.d("PWX", "Loading Schedule...");
			mErrorText = null;
			// The reply reaches this reader through the run loop once setActiveCommand has
			// installed it.
			PWXFileReader f = new PWXFileReader(client, "schedule.dat");
			setActiveCommand(f);
			f.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					PWXFileReader f = (PWXFileReader)activeCommand;
					activeCommand = null;
					// A missing or empty file means no schedule. Otherwise data read despite an error is
					// parsed with read-only names.
					if (f.fileData() == null || f.fileData().length==0) {
						publishProgress(PROGRESS_NO_SCHEDULE);
					} else {
						if (e != null) {
							Log.d("PWX", "ERROR Loading Schedule: "+e.getMessage());
							processScheduleData(f.fileData(), true);
						} else {
							processScheduleData(f.fileData(), false);
						}
						publishProgress(PROGRESS_SCHEDULE_RETRIEVED);
					}
				}
			});
		}
		
		/**
		 * The data is packaged before the write starts, and packaging clears the schedules'
		 * modified flags and drops their aux entries; only scheduleIsModified waits for the write
		 * to succeed.
		 */
		public void saveSchedule() {
			PWXFileWriter f = new PWXFileWriter(client, "schedule.dat");
			f.fileData = packageScheduleData(schedules);
			setActiveCommand(f);
			f.executeCommandWithCompletionHandler(new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					PWXFileWriter f = (PWXFileWriter)activeCommand;
					activeCommand = null;
					if (e!=null) {
						Log.d("PWX", "ERROR Saving Schedule: "+e.getMessage());
					} else {
						scheduleIsModified = false;
					}
					// A failure passes the gateway error code as the second progress value, which
					// onProgressUpdate turns into a message.
					if (e != null) publishProgress(PROGRESS_SCHEDULE_SAVE_ERROR, e.getErrorCode()); else publishProgress(PROGRESS_SCHEDULE_SAVED);
				}
			});
		}
		
		/**
		 * Builds the table as byte 0, then four names each zero-padded to cchGatewayScheduleName,
		 * then 11-byte entries, all entries of schedule 0 first. With 16-byte names the entries
		 * start at 1 + 64 = 65, the offset processScheduleData reads from.
		 */
		byte[] packageScheduleData(Schedule[] schedules) {
			byte[] rawData = new byte[PWX.cbGatewayScheduleTable];
			// Every byte not written below stays -1 (0xFF).
			Arrays.fill(rawData, (byte)-1);
			ByteBuffer b = ByteBuffer.wrap(rawData);
			Schedule schedA = schedules[0];
			Schedule schedB = schedules[1];
			Schedule schedC = schedules[2];
			Schedule schedD = schedules[3];
			b.put((byte)scb);
			// ISO-8859-1, as processScheduleData reads them: one byte a char, so a name read back
			// stays the same and within its 16 bytes.
			byte[] aName = schedA.name.getBytes(StandardCharsets.ISO_8859_1);
			byte[] bName = schedB.name.getBytes(StandardCharsets.ISO_8859_1);
			byte[] cName = schedC.name.getBytes(StandardCharsets.ISO_8859_1);
			byte[] dName = schedD.name.getBytes(StandardCharsets.ISO_8859_1);
			b.put(aName);
			for (int i=0; i<PWX.cchGatewayScheduleName-aName.length; i++) b.put((byte)0);
			b.put(bName);
			for (int i=0; i<PWX.cchGatewayScheduleName-bName.length; i++) b.put((byte)0);
			b.put(cName);
			for (int i=0; i<PWX.cchGatewayScheduleName-cName.length; i++) b.put((byte)0);
			b.put(dName);
			for (int i=0; i<PWX.cchGatewayScheduleName-dName.length; i++) b.put((byte)0);
			// Aux entries are gathered and removed after the loop rather than while iterating
			// s.entries, and they are never written.
			for (Schedule s : schedules) {
				ArrayList<ScheduleEntry> auxList = new ArrayList<ScheduleEntry>();
				for (ScheduleEntry e : s.entries) {
					if (e.isAuxEntry) {
						auxList.add(e);
					} else {
						// Each field is cast to a byte, so only its low 8 bits are stored.
						b.put((byte)e.sid);
						b.put((byte)e.eventLink);
						b.put((byte)e.eventSuspendLink);
						b.put((byte)e.timeType);
						b.put((byte)e.dateType);
						b.put((byte)e.command);
						b.put((byte)e.date1);
						b.put((byte)e.date2);
						b.put((byte)e.time1);
						b.put((byte)e.time2);
						b.put((byte)e.vary);
						e.isEntryModified = false;
					}
				}
				s.isModified = false;
				for (ScheduleEntry e : auxList)
					s.entries.remove(e);
			}
			return b.array();
		}
		
		
		/**
		 * Rebuilds all four schedules from raw table bytes. roNames marks every schedule
		 * read-only; getSchedule passes true when the read reported an error.
		 */
		private void processScheduleData(byte[] d, boolean roNames) {
			// Kept so a later save writes the same first byte back.
			scb = d[0]&0xff;
			Schedule schedA = new Schedule();
			Schedule schedB = new Schedule();
			Schedule schedC = new Schedule();
			Schedule schedD = new Schedule();
			try {
				schedA.name = new String(d,PWX.GatewaySchedule1NameOffset,PWX.cchGatewayScheduleName, "ISO-8859-1");
				schedB.name = new String(d,PWX.GatewaySchedule2NameOffset,PWX.cchGatewayScheduleName, "ISO-8859-1");
				schedC.name = new String(d,PWX.GatewaySchedule3NameOffset,PWX.cchGatewayScheduleName, "ISO-8859-1");
				schedD.name = new String(d,PWX.GatewaySchedule4NameOffset,PWX.cchGatewayScheduleName, "ISO-8859-1");
				// Each name is cut at its first NUL. A field with no NUL keeps its full 16 chars,
				// since the NUL appended here is then the first one.
				schedA.name = schedA.name.substring(0,(schedA.name+"\0").indexOf(0));
				schedB.name = schedB.name.substring(0,(schedB.name+"\0").indexOf(0));
				schedC.name = schedC.name.substring(0,(schedC.name+"\0").indexOf(0));
				schedD.name = schedD.name.substring(0,(schedD.name+"\0").indexOf(0));
			} catch (Exception e) {
				Log.d("PWX", String.format("Failed to parse schedule name: %s", e.getMessage()));
			}
			// Each slot gets its own fixed icon, and sid matches the slot index.
			schedA.entryIcon = getResources().getDrawable(R.drawable.schedule_a);
			schedB.entryIcon = getResources().getDrawable(R.drawable.schedule_b);
			schedC.entryIcon = getResources().getDrawable(R.drawable.schedule_c);
			schedD.entryIcon = getResources().getDrawable(R.drawable.schedule_d);
			schedA.sid=0;
			schedB.sid=1;
			schedC.sid=2;
			schedD.sid=3;
			schedA.readonly=roNames;
			schedB.readonly=roNames;
			schedC.readonly=roNames;
			schedD.readonly=roNames;
			ArrayList<ScheduleEntry> list0=new ArrayList<ScheduleEntry>();
			ArrayList<ScheduleEntry> list1=new ArrayList<ScheduleEntry>();
			ArrayList<ScheduleEntry> list2=new ArrayList<ScheduleEntry>();
			ArrayList<ScheduleEntry> list3=new ArrayList<ScheduleEntry>();
			ScheduleEntry entry;
			for (int entryIdx = 0; entryIdx < PWX.ctGatewayScheduleEntries; entryIdx++) {
				// Entry n starts at n * cbGatewayScheduleEntry + 65, just past the header and the
				// four names.
				int offset = entryIdx*PWX.cbGatewayScheduleEntry + 65;
				// The byte is signed here: a first byte from 4 to 127 ends the scan. A negative
				// byte passes this test, becomes 128 to 255 after masking, and matches no case
				// below, so that entry is dropped and the scan goes on.
				if (d[offset]>=4) break;
				entry = new ScheduleEntry();
				entry.sid = d[offset++]&0xff;
				entry.eventLink = d[offset++]&0xff;
				entry.eventSuspendLink = d[offset++]&0xff;
				entry.timeType = d[offset++]&0xff;
				entry.dateType = d[offset++]&0xff;
				entry.command = d[offset++]&0xff;
				entry.date1 = d[offset++]&0xff;
				entry.date2 = d[offset++]&0xff;
				entry.time1 = d[offset++]&0xff;
				entry.time2 = d[offset++]&0xff;
				entry.vary = d[offset++]&0xff;
				
				switch (entry.sid) {
				case 0: list0.add(entry); entry.schedule=schedA; break;
				case 1: list1.add(entry); entry.schedule=schedB; break;
				case 2: list2.add(entry); entry.schedule=schedC; break;
				case 3: list3.add(entry); entry.schedule=schedD; break;
				}
			} 
			schedA.entries = list0;
			schedB.entries = list1;
			schedC.entries = list2;
			schedD.entries = list3;
			schedA.isModified=false;
			schedB.isModified=false;
			schedC.isModified=false;
			schedD.isModified=false;
			// The static array is replaced only after parsing finishes, so readers never see a
			// half-built set.
			schedules = new Schedule[4];
			schedules[0] = schedA;
			schedules[1] = schedB;
			schedules[2] = schedC;
			schedules[3] = schedD;
		}
		public void getCurrentSchedule() {
			PWXCurrentSchedule c = new PWXCurrentSchedule(client);
			setActiveCommand(c);
			c.getCurrentScheduleWithCompletionHandler(new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					PWXCurrentSchedule c = (PWXCurrentSchedule)activeCommand;
					activeCommand = null;
					if (e!=null) {
						Log.d("PWX", "ERROR Loading Current Schedule: "+e.getMessage());
						// On failure the schedule number falls back to 0 and listeners still get
						// SCHED_CUR_GET, without an error.
						curSchedule = 0;
					} else {
						curSchedule = c.currentSchedule;
					}
					publishProgress(PROGRESS_CUR_SCHEDULE_RETRIEVED);
				}
			});
		}
		/**
		 * curSchedule is updated in onProgressUpdate on the main thread, and only on success. A
		 * failure passes the error code instead.
		 */
		public void setCurrentSchedule(final int schedule) {
			PWXCurrentSchedule c = new PWXCurrentSchedule(client);
			setActiveCommand(c);
			c.setCurrentScheduleWithCompletionHandler(schedule, new PWXCommand.Handler() {
				public void completionHandler(PWXError e) {
					PWXCurrentSchedule c = (PWXCurrentSchedule)activeCommand;
					activeCommand = null;
					if (e!=null) {
						Log.d("PWX", "ERROR Setting Current Schedule: "+e.getMessage());
						publishProgress(PROGRESS_CUR_SCHEDULE_SET_ERROR, e.getErrorCode());
					} else {
						publishProgress(PROGRESS_CUR_SCHEDULE_SET, schedule);
					}
				}
			});
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread, so the listeners and Toasts below are called from it.
			int whatProgress = progress[0];
			String msg=null;
			PWXError error=null;
			
			switch (whatProgress) {
				case PROGRESS_UPDATE_MESSAGE:
					// The second and third values are the object id and channel sent by
					// processDeviceStateChange.
					PWXBase pwxo = findPWXObject(progress[1], progress[2]);
					notifyUpdateListeners(pwxo);
					break;
				// Nothing happens here: listeners hear CONNECT_OK from getCurrentState once the
				// device states have loaded.
				case PROGRESS_CONNECT_OK:
					break;
				case PROGRESS_CONNECT_FAIL:
					// The task reaches this code only through the failed-connect path, which does
					// not clear _IOCommTask itself. TaskCancel does it here, after waiting up to
					// two seconds, so a later connect can start a new task.
					if (_IOCommTask != null) {
						msg=_IOCommTask.errorMessage;
						_IOCommTask.TaskCancel();
					} else msg="";
					notifyConnectListeners(PWXConnectListener.ConnectStatus.CONNECT_FAILED);
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
					break;
				case PROGRESS_CONNECTION_LOST:
					// Cancels the task, closes the client and tells listeners DISCONNECTED before
					// showing the notice.
					disconnectFromPWXServer(false);
					Toast.makeText(getBaseContext(), "Connection to Gateway was lost.\nPlease reconnect.", Toast.LENGTH_SHORT).show();
					break;
				case PROGRESS_SCHEDULE_RETRIEVED:
					notifyScheduleListeners(SCHED_RETRIEVED,schedules, null);
					break;
				case PROGRESS_NO_SCHEDULE:
					notifyScheduleListeners(NO_SCHED, schedules, null);
					break;
				case PROGRESS_CUR_SCHEDULE_RETRIEVED:
					notifyScheduleListeners(SCHED_CUR_GET, curSchedule, null);
					break;
				case PROGRESS_CUR_SCHEDULE_SET:
					// The second value is the schedule number that was set.
					PWXApplication.curSchedule = progress[1];
					notifyScheduleListeners(SCHED_CUR_SET,curSchedule, null);
					break;
				case PROGRESS_CUR_SCHEDULE_SET_ERROR:
					// Error codes become user text through messageForError.
					error = new PWXError(progress[1], messageForError("Schedule", progress[1]));
					notifyScheduleListeners(SCHED_CUR_SET,curSchedule, error);
					break;
				case PROGRESS_SCHEDULE_SAVED:
					notifyScheduleListeners(SCHED_SAVED, schedules, null);
					break;
				case PROGRESS_SCHEDULE_SAVE_ERROR:
					error = new PWXError(progress[1], messageForError("Schedule", progress[1]));
					notifyScheduleListeners(SCHED_SAVE_ERROR, schedules, error);
					break;
			}
		}
		
		/**
		 * Builds the message a listener shows when a schedule save or set fails.
		 */
		String messageForError(String module, int errorCode) {
			String errorMessage;
			switch (errorCode) {
			// A missing file gets a message telling the user to export the design; any other code
			// gets the generic text with the code.
			case PWX.GatewayErrorNoSuchFile:
				errorMessage = String.format("%s data is not available. Use UPStart to export your UPB design to the Gateway and then attempt connection again.", module);
				break;
			default:
				errorMessage = String.format("Unexpected error %d when accessing %s data. Please contact technical support with the exact text of this message", errorCode, module);
				break;
			}
			return errorMessage;
		}
		
		protected class SortByName implements Comparator<PWXBase> {
			  /**
			   * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			   */
			  public int compare(PWXBase one, PWXBase other) {
			    return one.getName().compareTo(other.getName());
			  }
		}
		
		// Command queue shared with the UI thread
		// --------------------------------------
		public int CommandCount() {
			// Locked so the count agrees with postCommand and TaskCancel running on other threads.
			synchronized(mLock) {
				return _Commands.size();
			}
		}
		public PWXCommand CommandRemove() {
			synchronized(mLock) {
				// Takes from the head, or returns null when empty.
				return (_Commands.size()>0) ? _Commands.remove(0):null;
			}
		}
		public void TaskCancel() {
			if (devMode) Log.d("PWX","TaskCancel");
			// Setting alldone and clearing the queue together under the lock means no command
			// queued before the cancel is sent afterwards.
			synchronized(mLock) {
				alldone = true;
				_Commands.clear();
			}
			try {
				// Waits on the static task, not necessarily this one, for up to 2000 ms. Any
				// exception, a timeout included, is only logged.
				_IOCommTask.get(2000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				if (devMode) Log.d("PWX","TaskCancel exception while canceling: "+e.getMessage());
			}
			// Cleared whether or not the task actually ended, so connectToPWXServer can start
			// another one.
			_IOCommTask = null;
		}
		public int postCommand(PWXCommand c) {
			// Returns -1 without queueing when the client is not connected, otherwise 0 after
			// appending.
			if (!client.getConnected()) return -1;
			synchronized(mLock) {
				if (devMode) Log.d("PWX","postCommand "+c.getCmdId());
				_Commands.add(c);
				return 0;
			}
		}
	}

	public static void getPreferences () {
		// Static, but it needs _this, so it works only after onCreate. Missing keys fall back to
		// the defaults given here.
		prefs = _this.getSharedPreferences("com.talbebex.pulseworx2_preferences", MODE_PRIVATE);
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
		// Stored as a string; a value that is not a number makes Integer.parseInt throw
		// NumberFormatException.
		vibration = Integer.parseInt(prefs.getString("ui_vibrator", "20"));
	}

	private BroadcastReceiver	networkConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Network changes are ignored unless a connection is up.
			if (!appState.areConnected)
				return;

			if (devMode) {
				Log.d("PWX","networkConnectivityChanged: URI = " + intent.getDataString());
				Log.d("PWX","_curNetwork = "
						+ (_curNetwork==null ? "null" : _curNetwork.getTypeName() + " - " + _curNetwork.getSubtypeName()));
				Log.d("PWX","ConnectivityManager Intent contains:");
				Bundle b = intent.getExtras();
				String key,val;
				if (b != null) {
					Set<String> keys = b.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						key = it.next();
						val = b.get(key).toString();
						if (devMode) Log.d("PWX", "key = " + key + " type = " +val);
					}
				}
			}
			if (devMode) Log.d("PWX","Checking for network reconnect.");

			// If the network type the task started on is still connected, the connection is kept,
			// with fresh info. Otherwise it is forgotten and the active network decides what
			// happens.
			if (_curNetwork != null) {
				NetworkInfo ni = _conMgr.getNetworkInfo(_curNetwork.getType());
				if (ni != null && ni.isConnected()) {
					_curNetwork = ni;
					if (devMode) Log.d("PWX","Current network is OK: " + _curNetwork.getTypeName()
							+ " - " + _curNetwork.getSubtypeName());
					return;
				} else {
					_curNetwork = null;
					if (devMode) Log.d("PWX","Current network was disconnected.");
				}
			}
			// Another connected network causes a disconnect and then a new connect; no connected
			// network causes only the disconnect.
			NetworkInfo activeNet = _conMgr.getActiveNetworkInfo();
			if (activeNet != null && activeNet.isConnected()) {
				if (devMode) Log.d("PWX","Reconnecting after network connectivity change");
				disconnectFromPWXServer(false);
				if (devMode) Log.d("PWX","Reconnecting network to "
						+ activeNet.getTypeName() + " - " + activeNet.getSubtypeName());
				connectToPWXServer();
			} else {
				if (devMode) Log.d("PWX","Disconnecting after network connectivity loss");
				disconnectFromPWXServer(false);
			}
		}
	};

	public int defaultLink() {
		// Returns the lowest link index marked in use among 0 to 255, or 255 when none is.
		for (int i = 0; i < 256; i++) {
			if (linkInUse[i]) return i;
		}
		return 255;
	}

}
