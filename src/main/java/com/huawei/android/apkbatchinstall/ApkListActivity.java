/*
 * Finds .apk files on every storage volume, lists those whose package is not installed at the same
 * version code, and installs the checked ones one at a time. A scan thread walks the volumes and
 * appends paths to mAllApkPathList. A cache thread reads each path, fills mUninstallApks,
 * mCheckMap and mUninstallApkInfoCacheMap, and posts to mScanHandler, which on the main thread
 * copies entries into mTempApklist, the adapter's list, under mLockObjectForStopScan. The install
 * menu runs getSelectedApk, resetAllParams and startBatchInstall in that order. Each apk's result
 * reaches InstallHandler as INSTALL_COMPLETE, which records it, advances mCurrentPosition and,
 * through mProgressHandler, calls startBatchInstall again until the summary dialog ends the batch.
 */
package com.huawei.android.apkbatchinstall;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ApkListActivity extends ListActivity {
    private static String             TAG                         = "ApkListActivity";


    //请求码
    private static final int          DIALOG_CHECK_SDCARD         = 0;
    /**
     * Dialog ids for showDialog and removeDialog. They share one switch in onCreateDialog with
     * SET_INSTALL_DESC, DIALOG_BACKKEY_CONFIRM and DIALOG_OUT_OF_SPACE declared further down, so
     * every id must stay distinct.
     */
    private static final int          DIALOG_CHECK_PREMISSION     = 1;
    private static final int          DIALOG_CONFIRM_REINSTALL    = 2;
    private static final int          DIALOG_INSTALL_PROCESS      = 3;
    private static final int          PROGRESSDIALOG_SCAN_APK_LIST   = 4;
    private static final int          DIALOG_NOT_FIND_APK  = 9;

    /**
     * Message code for mHandler; onDestroy removes pending results by this code.
     */
    private static final int          INSTALL_COMPLETE            = 1;

    /**
     * Once true, InstallHandler ignores every further result. It is set when the user confirms
     * leaving during an install or chooses to manage storage after running out of space.
     */
    private boolean                   isExitApp                   = false;
    /**
     * While true, the install menu item only shows a toast instead of starting a batch. The
     * progress dialog's cancel button sets it, and building the summary dialog clears it.
     */
    private boolean                   isInstallingApk             = false;

    //DIalog
    private AlertDialog checkSdcardDialog;
    private AlertDialog.Builder mPermissonDialog;
    private SetDialog mSetDialog;
    private ProgressDialog mProcessDialog;
    /**
     * Non-null from the moment the summary is built until its done button is pressed; onResume
     * shows SET_INSTALL_DESC again while it is non-null.
     */
    private AlertDialog.Builder mInstallDsecDialog;
    private ProgressDialog mScanProgressDialog;
    private AlertDialog mNotFindApkDialog;
    private AlertDialog.Builder mOutofspaceDialog;

    //ActionBar
    private TextView mRightTitle;


    // 菜单项ID
    private static final int          INSTALL_MENU_ITEM           = 0;
    /**
     * These ids double as menu group ids. setMenuState shows or hides select-all and unselect-all
     * by group, and enables or disables the install item through group Menu.NONE, which holds only
     * that item.
     */
    private static final int SELECTALL_MENU_ITEM = 1;
    private static final int UNSELECTALL_MENU_ITEM = 2;
	private static final int DIALOG_BACKKEY_CONFIRM = 7;
	private static final int DIALOG_OUT_OF_SPACE = 8;
	private AlertDialog mBackDialog;
	/**
	 * Guards mUninstallApks, mTempApklist, mTempPossition and the two counters, which the cache
	 * thread writes while the main thread reads them.
	 */
	private Object mLockObjectForStopScan = new Object();

    /**
     * A synchronized list, because the scan thread appends to it while the cache thread reads it
     * by index. It holds every .apk path found, installed or not, in discovery order.
     */
    private List<String>              mAllApkPathList             = Collections.synchronizedList(new ArrayList<String>());    // 存放查找到的Apk路径
    
    /**
     * apk选中 表
     * true 选中 false未选中
     */
    private Map<String, Boolean>      mCheckMap                   = new ConcurrentHashMap<String, Boolean>();// 存放要批量安装apk的状态
    /**
     * Kept equal to the number of true values in mCheckMap by hand: the cache thread, checkbox
     * clicks, select-all, unselect-all and updateCachePackageInfo each adjust it. setMenuState
     * compares it with mUninstallApkCount.
     */
    private int                       mSelectedApkCount       = 0;

    /**
     * Rebuilt by getSelectedApk before every batch; mCurrentPosition indexes into it.
     */
    private List<String>              mApkBatchList               = new ArrayList<String>();// 保存要批量安装的apk的list

    /**
     * Index in mApkBatchList of the apk whose result is pending. resetAllParams sets it to zero
     * and only InstallHandler advances it.
     */
    private int                       mCurrentPosition            = 0;         // 当前安装到的apk的位置

    /**
     * YES and NO apply to the current apk only; YES_TO_ALL and NO_TO_ALL apply to the rest of the
     * batch. AUTO is set by onPause and is treated like NO_TO_ALL, so already installed apps are
     * skipped without a prompt.
     */
    public enum Install_Select {
        YES_TO_ALL, NO_TO_ALL, YES, NO, AUTO
    }

    //失败及成功信息
    private List<String>              mApkInstallDescList         = new ArrayList<String>();// 保存安装过程中的错误信息
    private List<String>                       mApkInstallSuccessList      = new ArrayList<String>();// 存放本次安装成功的apk路径


    /**
     * The choice for apks whose package is already on the device. It is null until chosen;
     * resetAllParams sets it back to null, and startBatchInstall sets NO for an apk whose package
     * is absent.
     */
    private Install_Select            mReinstallFlag;

    private PackageManager            mPm;

    ApkListAdapter            mApkListAdapter;
    /**
     * onPause posts the notification under this id; onResume, onBackPressed and onDestroy cancel
     * it.
     */
    private static final int          INSTALL_NOTIFICATION_ID     = 0;
    private NotificationManager       mNotificationMgr;

    private PowerManager              mPowerManager               = null;
    /**
     * Acquired when a batch starts at position zero. It is released when the batch passes its last
     * apk, when a cancel reaches the summary, when the user presses OK in the out-of-space dialog,
     * and in onDestroy; each release first checks isHeld.
     */
    private PowerManager.WakeLock     mWakeLock                   = null;
    private static final String       WAKE_LOCK_TAG               = "PowerManager_WakeLockTest";

    //统计时间，包括扫描和cache的时间
    private long                      mStartScanTime;

    private InstallHandler            mHandler;
    /**
     * Receives the media eject broadcast. It is registered in onCreate only when storage is
     * mounted, so it can be null, and onDestroy unregisters it only when it is not.
     */
    BroadcastReceiver                 mReceiver;

    /**
     * Saved by onCreateOptionsMenu; until then setMenuState does nothing.
     */
    Menu                      menu                        = null;


    /**
     * 是否取消安装
     */
    private boolean               isCancelInstall = false;

    /**
     * 是否正在扫描
     */
    private volatile boolean      mIsScanning         = true;
    /**
     * Both flags are volatile because the background threads poll them while the main thread
     * clears them from the scan dialog's dismiss listener or the eject receiver. The scan thread
     * also clears mIsScanning when its walk ends, and the cache thread stops once scanning has
     * ended and every found path is handled, or as soon as mIsCacheing is cleared.
     */
    private volatile boolean      mIsCacheing         = true;

    /** Layout */
    private Drawable               mDefaultIcon;
    /**
     * Used by getUninatllApkInfo when an archive parses but carries no application info.
     */
    private String                 mDefaultName;

    /**
     * Label shown in the scan dialog before the running file count.
     */
    private String                    mDirText;
    /**
     * Written only by the scan thread. The directory count grows for each entry popped from the
     * stack, and the file count for each readable entry that is not a directory.
     */
    private int                       mDrictoryCount              = 0;
    private int                       mFileCount                  = 0;

    //保存卸载Apk的信息.因为进行进行是否安装的判断的时候，需要再次读取包的信息。因此就将local包的某些信息提前读入内存。
    private Map<String, ApkInfo>      mUninstallApkInfoCacheMap   = new ConcurrentHashMap<String, ApkInfo>();
    
	/**
	 * Paths of listed apks, in the order the cache thread accepted them. mTempApklist, the
	 * adapter's list, catches up with it entry by entry, and mTempPossition is the index of the
	 * next entry to copy.
	 */
	private List<String> mUninstallApks = new ArrayList<String>();
    List<String> mTempApklist = new ArrayList<String>();
	int mTempPossition = 0;

    /**
     * Created anew by resetAllParams, so it is null before the first install.
     */
    private Handler mProgressHandler;
    private static final int WHAT_SCAN_STOP = 3;
    /**
     * APK_NAME_UPDATE has no case in either handler's switch; the scan thread and
     * processOneApkInstall send it, and it only passes through default.
     */
    private static final int  APK_NAME_UPDATE = 2;
    private static final int WHAT_UPDATE_UI_STATE = 4;
    private static final int WHAT_UPDATE_SCAN_PROGRESS = 5;




    /**
     * Created together with the activity on the main thread, so every message the worker threads
     * send to it is handled there and may touch views.
     */
    private Handler mScanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // This can arrive more than once: the cache thread sends it when it ends, and the scan
            // dialog's dismiss listener sends it too. mLockObjectForStopScan guards the lists and
            // counts that the cache thread fills.
            case WHAT_SCAN_STOP:
            	// Copies every entry not yet moved into the adapter's list, then asks for a
            	// redraw. That redraw's observer call finds nothing left, and its exception is
            	// swallowed.
            	synchronized (mLockObjectForStopScan) {
            		while (mTempPossition < mUninstallApks.size()) {
            			mTempApklist.add(mUninstallApks.get(mTempPossition++));
            		}
            		mScanHandler.sendEmptyMessage(WHAT_UPDATE_UI_STATE);
				}

            // Shows the final counts, enables the menu to match the selection, and removes the
            // scan dialog. With no listed apk, the not-found dialog follows, and dismissing it
            // finishes the activity.
            setRightTitle();
            setMenuState();
            removeDialog(PROGRESSDIALOG_SCAN_APK_LIST);
            if (0 == mUninstallApkCount) {
                showDialog(DIALOG_NOT_FIND_APK);
            }
            break;

            // Sent once per apk found. The message reads the label and the files seen so far, e.g.
            // with 120 files seen it shows the label, a colon and 120.
            case WHAT_UPDATE_SCAN_PROGRESS:
                StringBuilder sBuilder = new StringBuilder(mDirText).append(": ").append(mFileCount);
                mScanProgressDialog.setMessage(sBuilder);
                mScanProgressDialog.incrementProgressBy(1);
                break;

            case WHAT_UPDATE_UI_STATE:
            	if(mApkListAdapter != null){
                    // notifyDataSetChanged calls the observer's onChanged on this same thread, and
                    // that method takes this lock again. Java monitors are reentrant, so the call
                    // goes through and moves one entry from mUninstallApks into mTempApklist.
                    synchronized (mLockObjectForStopScan) {
                        mApkListAdapter.notifyDataSetChanged();
                    }
            	}

            StringBuilder s1Builder = new StringBuilder(mUninstallApkCount 
                                            + "").append("/").append(mUninstallApkCount);
            mRightTitle.setText(s1Builder);
            break;

            // Sent when the scan thread ends. The text switches to the display message while the
            // cache thread works through the remaining paths.
            case WHAT_UPDATE_VIEW_PROGRESS:
                mScanProgressDialog.setMessage(getString(R.string.update_view_display));
                mScanProgressDialog.incrementProgressBy(1);
                break;
        default:
            break;
        }
        super.handleMessage(msg);
    }

    };

	/**
	 * Must differ from the other mScanHandler message codes, 2 to 5.
	 */
	private static final int WHAT_UPDATE_VIEW_PROGRESS = 0x58;

    /**
     * Number of listed apks. The cache thread raises it under the lock, and updateCachePackageInfo
     * resets it to the cache map's size.
     */
    private int mUninstallApkCount  = 0;

    @Override
    protected void onDestroy() {
        // Cancels the notification, releases a wake lock still held, removes any queued
        // INSTALL_COMPLETE so none is handled after destruction, and unregisters the eject
        // receiver.
        Log.i(TAG, "onDestroy");
        if (null != mNotificationMgr) {
            mNotificationMgr.cancel(INSTALL_NOTIFICATION_ID);
        }
        if (null != mWakeLock && mWakeLock.isHeld()) {
            Log.i("WAKE LOCK", "release wake lock!");
            mWakeLock.release();
        }
        if (mHandler != null) {
            mHandler.removeMessages(INSTALL_COMPLETE);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void setMenuState() {
        // Three cases. With none selected, install is disabled and select-all shows. With all
        // selected, unselect-all shows. Otherwise select-all shows. For example, 2 of 5 checked
        // enables install and shows select-all.
        if (null != menu) {
            Log.i(TAG, " mSelectedApkCount == " + mSelectedApkCount + " mApkCount == " + mUninstallApkCount);
            if (0 == mSelectedApkCount) {
                menu.setGroupEnabled(Menu.NONE, false);
                menu.setGroupVisible(SELECTALL_MENU_ITEM, true);
                menu.setGroupVisible(UNSELECTALL_MENU_ITEM, false);
            } else if (mSelectedApkCount == mUninstallApkCount) {
                menu.setGroupEnabled(Menu.NONE, true);
                menu.setGroupVisible(SELECTALL_MENU_ITEM, false);
                menu.setGroupVisible(UNSELECTALL_MENU_ITEM, true);
            } else {
                menu.setGroupEnabled(Menu.NONE, true);
                menu.setGroupVisible(SELECTALL_MENU_ITEM, true);
                menu.setGroupVisible(UNSELECTALL_MENU_ITEM, false);
            }
        }
    }

    /**
     * 
     * [note]: 检测SDcard是否可用
     * 
     * @return
     */
    public boolean checkSDCard() {
        // Looks only at the primary external storage; a read-only mount counts as unavailable.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    
    private void getApks(String[] path) throws Exception {
        // Depth-first walk with an explicit stack, one volume path at a time; the stack is empty
        // again before the next path is pushed. Every .apk found goes to mAllApkPathList, where
        // the cache thread picks it up.
        Stack<String> stack = new Stack<String>();
        if (mIsScanning) {
            for (int k = 0, countPath = path.length; k < countPath; k++) {
                /* start scan */
                Log.i(TAG, "start scaning: " + path[k]);
                stack.push(path[k]);
                /* while the stack is not empty, handle a file/directory every time */
                while (!stack.isEmpty()) {
                    // Checked once per popped directory, so a stop takes effect after the
                    // directory being listed is done.
                    if (!mIsScanning) {
                        mScanHandler.removeMessages(WHAT_UPDATE_SCAN_PROGRESS);
                        return;
                    }
                    mDrictoryCount++;
                    String filePath = stack.pop();
                    File file = new File(filePath);
                    Log.i(TAG, filePath);
                    // Unreadable entries are skipped without counting a file.
                    if (!file.canRead()) {
                        Log.i(TAG, "file can not read");
                        continue;
                    }
                    File[] files = file.listFiles();
                    if (null != files) {
                        Log.i(TAG, "file num: " + files.length);
                        /* array is not null, traversal every file */
                        for (int i = 0, countFile = files.length; i < countFile; i++) {
                            /* update UI */
                            mScanHandler.sendEmptyMessage(APK_NAME_UPDATE);
                            File f = files[i];
                            if (f.canRead()) {
                                if (f.isDirectory()) {// is a directory,push it
                                    stack.push(f.getPath());
                                } else {// is a file, handleit
                                    mFileCount++;
                                    String fileName = f.getName();
                                    // The extension is the text after the last dot, lowercased.
                                    // For example, "Game.APK" gives "apk". A name with no dot
                                    // gives lastIndexOf -1, so the whole name is used.
                                    String filetype = fileName.substring(
                                    fileName.lastIndexOf(".") + 1).toLowerCase();

                                    if (filetype.equals("apk")) {
                                        Log.i(TAG, "find a apk == " + fileName);
                                        mAllApkPathList.add(f.getPath());
                                        mScanHandler.sendEmptyMessage(WHAT_UPDATE_SCAN_PROGRESS);
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // listFiles returns null for a non-directory or an I/O error. The walk
                        // goes on with the next entry.
                        Log.i(TAG, "file is null");
                        continue;
                    }
                }
                /* after scanned a path , go to next dir */
            }
        } else {
            // Scanning was stopped before the walk began, so only queued progress messages are
            // dropped.
            mScanHandler.removeMessages(WHAT_UPDATE_SCAN_PROGRESS);
        }
    }

    /**
     * 
     * [note]: 根据路径获取包的info
     * 
     * @param path
     * @return
     */
    private ApplicationInfo getApplicationInfoByPath(String path) {
        // Parse the package at the given location.
        PackageParser packageParser = new PackageParser();
        // Gives null when the archive does not parse; startBatchInstall relies on this to report
        // INSTALL_FAILED_INVALID_APK.
        File sourceFile = new File(path);
        PackageParser.Package pkg;
        try {
            // Parses with flags 0; a parse error returns null right away.
            pkg = packageParser.parsePackage(sourceFile, 0);
        } catch (PackageParser.PackageParserException e) {
            return null;
        }

        return pkg == null ? null : pkg.applicationInfo;
    }

    /**
     * 
     * [note]: 根据apk路径获取apk的名字
     * 
     * @param path apk的路径
     * @return apk的名字
     */
    private String getCurrentApkName(String path) {
        String apkName = null;

        // Reads the archive itself, not an installed package.
        PackageInfo pkg =  mPm.getPackageArchiveInfo(path, 0);
        ApplicationInfo info =  null;
        if (pkg != null) {
            info = pkg.applicationInfo;
            if (info != null) {
                // Points the info at the archive file before asking for its label.
                info.publicSourceDir = path;
            }
            if (info != null) {
                apkName = mPm.getApplicationLabel(info).toString();
            }
        } else {
            // When the archive does not parse, the file name is used, e.g. "/mnt/x/Foo.apk" gives
            // "Foo.apk". If it parses but has no application info, the result stays null.
            if (path.indexOf("/") >= 0) {
                apkName = path.substring(path.lastIndexOf("/") + 1, path.length());
            } else {
                apkName = path;
            }
        }

        return apkName;
    }


    /**
     * 
     * [note]:获取要批量安装的apk的list
     * 
     * @return
     */
    private List<String> getSelectedApk() {
        // Rebuilt from mCheckMap on each call. The map's order applies, so install order need not
        // match list order.
        mApkBatchList.clear();
        Log.i(TAG, "mApkBatchList size == " + mApkBatchList.size());
        // mCheckMap holds every listed path, checked or not; only those mapped to true join the
        // batch.
        for (String key : mCheckMap.keySet()) {
            if (mCheckMap.get(key)) {
                mApkBatchList.add(key);
            }
        }
        Log.i(TAG, "mApkBatchList size == " + mApkBatchList);
        return mApkBatchList;
    }

    /**
     * 
     * [note]:将读出来的包虽息填充到ApkInfo中
     * 
     * @param archiveFilePath
     * @return
     * @throws Exception 
     */
    private ApkInfo getUninatllApkInfo(String archiveFilePath) throws Exception{
        Drawable icon;
        // Returns null when the archive does not parse. The cache thread's isPackageState call
        // then throws; it logs that and moves on, so such archives are never listed.
        ApkInfo apkInfo = new ApkInfo();

        String apkname;
        
        PackageInfo pkg =  mPm.getPackageArchiveInfo(archiveFilePath, 0);
        ApplicationInfo info =  null;
        if(pkg!=null){
            info = pkg.applicationInfo;
            if(info != null){
                info.publicSourceDir = archiveFilePath;
            }
            if(info != null){
                apkname = mPm.getApplicationLabel(info).toString();
                icon = mPm.getApplicationIcon(info);
            } else {
                apkname = mDefaultName;
                icon= mDefaultIcon;
            }


            apkInfo.setVersionCode(pkg.versionCode);
            apkInfo.setVersionName(pkg.versionName);
            apkInfo.setIcon(icon);
            apkInfo.setPath(archiveFilePath);
            apkInfo.setName(apkname);
            File itemApkFile = new File(archiveFilePath);
            // Size in KB by integer division: 1500 bytes gives 1, and files under 1024 bytes show
            // 0.
            apkInfo.setSize(itemApkFile.length()/1024);
            // True when a package with the same name and version code is already on the device; a
            // parse error here propagates to the caller.
            apkInfo.setPackageState(getPackageState(archiveFilePath, pkg));

            Log.i(TAG, "ApkInfo == " + apkInfo);

        }else{
            apkInfo = null;
        }


        return apkInfo;

    }
    
    private boolean isInstallingUnknownAppsAllowed() {  
        // A missing setting reads as 0, which counts as not allowed, so startBatchInstall shows
        // the permission dialog.
        return Settings.Secure.getInt(getContentResolver(),   
            Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;  
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apk_list);
        getActionBar().setTitle(R.string.main_title);
        // When storage is not mounted nothing else is set up, mHandler stays null, and onResume
        // shows the storage dialog, whose dismissal finishes the activity.
        if (checkSDCard()) {
            setupActionBar();
            mDirText = getString(R.string.directory_count);
            /* layout */
            mDefaultIcon = getResources().getDrawable(R.drawable.icon);
            mDefaultName = getString(R.string.unknow_name);
            // The scan dialog is shown before the threads start; dismissing it is how the user
            // stops the scan.
            showDialog(PROGRESSDIALOG_SCAN_APK_LIST);
            /* get package manager */
            mPm = getPackageManager();
            // The adapter reads mTempApklist, not mUninstallApks. The observer registered right
            // after is what lets the list grow one entry per notification.
            mApkListAdapter = new ApkListAdapter(ApkListActivity.this,mTempApklist);
            setListAdapter(mApkListAdapter);
            registerDataSetObserver();
           

            mStartScanTime = System.currentTimeMillis();

            /* get path of all store location */
            StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            // Each mounted volume path is walked in turn by the scan thread.
            String[] path = storageManager.getVolumePaths();

            /* start thread to scan */
            scanApksThread(path).start();
            cacheApkInfoThread().start();

            mHandler = new InstallHandler();
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveSdcardDismissBroadcast(intent);
                }
            };
            // The media broadcasts carry the volume's file: URI.
            IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            // Without the file scheme the filter would not match media intents, which carry a data
            // URI.
            ejectFilter.addDataScheme("file");
            registerReceiver(mReceiver, ejectFilter);
            mNotificationMgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
	}


    private void setupActionBar() {
        // action bar相关
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            //显示自定义界面
            View v = LayoutInflater.from(this)
                    .inflate(R.layout.apklist_actionbar, null);
            // The custom view sits at the right of the action bar; mRightTitle is its count text,
            // written by setRightTitle and WHAT_UPDATE_UI_STATE.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            //右侧对齐
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            mRightTitle =  (TextView) v.findViewById(R.id.apkcount);
        }
    }

    /**
     * While scanning, the adapter's list grows through this observer: every onChanged copies the
     * next entry of mUninstallApks into mTempApklist, and WHAT_SCAN_STOP copies any left over.
     * When no entry is left, the IndexOutOfBoundsException is swallowed and nothing changes.
     */
    private void registerDataSetObserver() {
        mApkListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                try {
                    synchronized (mLockObjectForStopScan) {
                        mTempApklist.add(mUninstallApks.get(mTempPossition));
                        mTempPossition++;
                    }
                } catch (Exception e) {
                    //do nothing
                } 
                Log.i(TAG, "DataSetObserver-onChanged -- " + mTempApklist.size());
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                Log.i(TAG, "DataSetObserver-onInvalidated -- " + mTempApklist.size());
                super.onInvalidated();
            }

        });
    }

    private Thread cacheApkInfoThread() {
        // Polls mAllApkPathList by index. cachedCount is the next path to read, and a read past
        // the end throws and is retried on a later pass.
        return new Thread() {
            @Override
            public void run() {
                int cachedCount = 0;
                while (mIsCacheing) {
                    // Leaves only when scanning has ended and every found path is handled, or when
                    // mIsCacheing is cleared from the main thread.
                    if (!mIsScanning && cachedCount >= mAllApkPathList.size()) {
                        break;
                    }

                    try {
                        // Each pass sleeps 10 ms, including passes that find no new path yet.
                        sleep(10);
                    } catch (InterruptedException e) {
                    }

                    try {
                        String path = mAllApkPathList.get(cachedCount);
                        Log.i(TAG, "cachedCount == " + cachedCount);
                        Log.i(TAG, "mAllApkPathList size == " + mAllApkPathList.size());
                        ApkInfo apkInfo;

                        try {
                            apkInfo = getUninatllApkInfo(path);
                            // Only apks not installed at the same version code are listed. Each
                            // starts checked, so both counters rise together.
                            if (!apkInfo.isPackageState()) {
                                synchronized (mLockObjectForStopScan) {
                                    // Adding and posting under the lock keeps the main thread's
                                    // observer from reading mUninstallApks while it changes.
                                    mUninstallApks.add(path);
                                    mScanHandler.sendEmptyMessage(WHAT_UPDATE_UI_STATE);
                                }

                                // These maps are filled after the redraw message is sent. A row
                                // drawn before then gets the default icon and name, and a checked
                                // entry created in getView.
                                mUninstallApkInfoCacheMap.put(path, apkInfo);
                                mCheckMap.put(path, true);
                                synchronized (mLockObjectForStopScan) {
                                    mUninstallApkCount++;
                                    mSelectedApkCount++;
                                }

                                Log.i(TAG, "mUninstallApks size == " + mUninstallApks.size());
                                Log.i(TAG, "mUninstallApkInfoCacheMap size == " + mUninstallApkInfoCacheMap.size());
                            }
                            
                        } catch (Exception e) {
                            Log.e(TAG, "get apk info ex", e);
                        }
                        // Advances even when reading the info failed, so a bad archive is skipped
                        // once instead of retried forever.
                        cachedCount++;
                    } catch (Exception e) {
                        // 该路径还未扫描到，稍后重试
                    }
                }

                // Sent on every exit; handling it drains the remaining entries and removes the
                // scan dialog.
                mScanHandler.sendEmptyMessage(WHAT_SCAN_STOP);
                Log.i(TAG, "Cache Thread is stop ! -- Used time == "
                        + (System.currentTimeMillis() - mStartScanTime));
                super.run();
            }


        };

    }

    private Thread scanApksThread(final String[] path) {
        return new Thread() {
            @Override
            public void run() {
                try {
                    long starttime = System.currentTimeMillis();

                    getApks(path);
                    Log.i(TAG, "Scan time == " + (System.currentTimeMillis() - starttime));
                    Log.i(TAG, "Drictory count == " + mDrictoryCount);
                    Log.i(TAG, "File count == " + mFileCount);
                } catch (Exception e) {
                    Log.e(TAG, "Find apk error", e);
                }
                // Cleared even when the walk throws, so the cache thread can still finish.
                mIsScanning = false;
                mScanHandler.sendEmptyMessage(WHAT_UPDATE_VIEW_PROGRESS);
                Log.i(TAG, "Scan Thread is stop ! -- Used time == "
                        + (System.currentTimeMillis() - mStartScanTime));
            }
        };
    }

    /**
     * 
     * [note]: 设置右上角数据
     * 
     */
    private void setRightTitle() {
        // Shows selected over listed, e.g. 2 of 5 checked gives "2/5".
        StringBuilder sBuilder = new StringBuilder(mSelectedApkCount + "").append(
                "/").append(mUninstallApkCount);
        Log.i(TAG, "mRightTitle" + mRightTitle);
        mRightTitle.setText(sBuilder);
    }

    /**
     * 初始化Dialog
     */
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity keeps the returned dialog for each id until removeDialog.
        // Several cases call show themselves and return the dialog already showing.
        try {
            switch (id) {
                case DIALOG_CHECK_SDCARD:
                    // Any dismissal, including OK, finishes the activity.
                    checkSdcardDialog = new AlertDialog.Builder(ApkListActivity.this)
                    .setMessage(R.string.check_sdcard_dailog_text).setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            checkSdcardDialog.dismiss();
                                        }
                                    }).show();

                    checkSdcardDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ApkListActivity.this.finish();
                                }
                            });

                    return checkSdcardDialog;
                case DIALOG_CHECK_PREMISSION:
                    // Cancel finishes the activity, and the other button opens security settings.
                    // onResume does not restart the batch; the user chooses install again.
                    mPermissonDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.unknow_app_title)
                    .setMessage(R.string.unknow_app_message)
                    .setNegativeButton(R.string.unknow_app_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            finish();
                                        }
                                    })
                    .setPositiveButton(R.string.unknow_app_set,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            Intent launchSettingsIntent = new Intent(
                                                    Settings.ACTION_SECURITY_SETTINGS);
                                            startActivity(launchSettingsIntent);
                                        }
                                    });
                    return mPermissonDialog.show();
                case DIALOG_CONFIRM_REINSTALL:
                    Log.i(TAG, "create dialog_confirm reinstall");
                    // Full dimming behind the reinstall prompt. The dialog's own onStop continues
                    // the batch with the recorded choice.
                    mSetDialog = new SetDialog(this);
                    WindowManager.LayoutParams lp = mSetDialog
                    .getWindow().getAttributes();
                    lp.dimAmount = 1.0f;
                    mSetDialog.getWindow().setAttributes(lp);
                    return mSetDialog;
                case DIALOG_INSTALL_PROCESS:
                    Log.i(TAG, "create dialog_install process");
                    mProcessDialog = new ProgressDialog(this);
                    mProcessDialog.setTitle(getString(R.string.installing_apk));
                    mProcessDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProcessDialog.setMessage(getString(R.string.installing_init));
                    // With one apk, back is swallowed and there is no cancel button. With more,
                    // cancel stops after the current apk, and back opens the exit confirmation.
                    if (mApkBatchList.size() <= 1) {
                        //只安装一个apk，不允许取消
                        mProcessDialog
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog,
                                    int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    } else {
                        //当安装的apk为多个后，允许取消
                        mProcessDialog.setButton(getText(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // The install already running still reports. Its
                                        // INSTALL_COMPLETE then sees isCancelInstall and shows the
                                        // summary instead of continuing, and isInstallingApk keeps
                                        // the menu from starting a new batch meanwhile.
                                        isCancelInstall = true;
                                        isInstallingApk = true;
                                        removeDialog(DIALOG_INSTALL_PROCESS);
                                        removeDialog(DIALOG_CONFIRM_REINSTALL);
                                    }
                                });
                        mProcessDialog
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog,
                                    int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    showDialog(DIALOG_BACKKEY_CONFIRM);
                                }
                                return false;
                            }
                        });
                    }
                    return mProcessDialog;
                case PROGRESSDIALOG_SCAN_APK_LIST:
                    // Cancel only dismisses. The dismiss listener stops both threads and sends
                    // WHAT_SCAN_STOP, which removes this dialog.
                    mScanProgressDialog = new ProgressDialog(this);
                    mScanProgressDialog.setTitle(R.string.scanning_directory);
                    mScanProgressDialog.setMessage(getString(R.string.initialization_scan));

                    mScanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mScanProgressDialog.setButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            mScanProgressDialog.dismiss();
                                        }
                                    });
                    mScanProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsScanning = false;
                            mIsCacheing = false;
                            mScanHandler.sendEmptyMessage(WHAT_SCAN_STOP);
                        }
                    });

                    return mScanProgressDialog;
                case SET_INSTALL_DESC:
                    // Ends the batch: marks it cancelled, clears the installing flag, drops
                    // installed apks from the list and removes the progress and reinstall dialogs.
                    if (!isFinishing()) {
                        isCancelInstall = true;
                        isInstallingApk = false;
                        updateCachePackageInfo();
                        removeDialog(DIALOG_INSTALL_PROCESS);
                        removeDialog(DIALOG_CONFIRM_REINSTALL);
                        mProcessDialog = null;
                        mSetDialog = null;

                        //安装结果报告：成功个数及失败信息
                        StringBuilder install_info = new StringBuilder();
                        install_info.append(getString(R.string.install_information_success));
                        install_info.append("\n");
                        install_info.append(getString(R.string.installed_successe));
                        install_info.append(mApkInstallSuccessList.size());
                        install_info.append("\n");
                        if (mApkInstallDescList.size() > 0) {
                            install_info.append(getString(R.string.failed_information));
                            install_info.append(mApkInstallDescList.size());
                            install_info.append("\n");
                            install_info.append("\n");
                            for (String item : mApkInstallDescList) {
                                install_info.append(item);
                                install_info.append("\n");
                            }
                        }
                        mInstallDsecDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.install_information)
                        .setMessage(install_info.toString())
                        .setPositiveButton(R.string.install_done, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        mInstallDsecDialog = null;
                                        dialog.dismiss();
                                        removeDialog(SET_INSTALL_DESC);
                                        removeDialog(DIALOG_BACKKEY_CONFIRM);
                                        // When nothing is left in the list, done also finishes the
                                        // activity.
                                        if (0 == mUninstallApkCount) {
                                            finish();
                                        }
                                    }
                                });
                        return mInstallDsecDialog.show();
                    }
                    return null;
                case DIALOG_BACKKEY_CONFIRM:
                    // Hides the progress and reinstall dialogs while asking. Yes exits and sets
                    // isExitApp so later results are ignored; no shows again whichever of them
                    // still exists.
                    if (mProcessDialog != null && mProcessDialog.isShowing()) {
                        dismissDialog(DIALOG_INSTALL_PROCESS);
                    }
                    if (mSetDialog != null && mSetDialog.isShowing()) {
                        dismissDialog(DIALOG_CONFIRM_REINSTALL);
                    }
                    mBackDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.back_title).
                            setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            removeDialog(DIALOG_BACKKEY_CONFIRM);
                                            isCancelInstall = true;
                                            isExitApp = true;
                                            finish();
                                        }
                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            mBackDialog = null;
                                            removeDialog(DIALOG_BACKKEY_CONFIRM);
                                            if (mSetDialog != null && !mSetDialog.isShowing()) {
                                                showDialog(DIALOG_CONFIRM_REINSTALL);
                                            } else if (mProcessDialog != null && !mProcessDialog.isShowing()) {
                                                showDialog(DIALOG_INSTALL_PROCESS);
                                            }

                                        }
                                    }).show();
                    // Runs after either button, so a progress dialog that exists but is hidden
                    // comes back.
                    mBackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mProcessDialog != null && !mProcessDialog.isShowing()) {
                                showDialog(DIALOG_INSTALL_PROCESS);
                            }
                        }
                    });
                    return mBackDialog;
               
                case DIALOG_OUT_OF_SPACE:
                	// Hides every other install dialog first. Confirm opens storage management and
                	// finishes, OK shows the summary and releases the wake lock, and back
                	// finishes.
                	if (mProcessDialog != null && mProcessDialog.isShowing()) {
                        dismissDialog(DIALOG_INSTALL_PROCESS);
                    }
                    if (mSetDialog != null && mSetDialog.isShowing()) {
                        dismissDialog(DIALOG_CONFIRM_REINSTALL);
                    }
                    if (mBackDialog != null && mBackDialog.isShowing()) {
                        dismissDialog(DIALOG_BACKKEY_CONFIRM);
                    }
                		
                	mOutofspaceDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.out_of_space_dlg_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.out_of_space_dlg_Message)
                    .setPositiveButton(R.string.out_of_space_dlg_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, 
                                        int whichButton) {
                                    //直接进入到空间管理界面
                                    isCancelInstall = true;
                                    Intent intent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
                                    startActivity(intent);
                                    isExitApp = true;
                                    finish();
                                }
                            })
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, 
                                        int whichButton) {
                                    //进入显示当前信息的页面
                                    isCancelInstall = true;
                                    removeDialog(DIALOG_INSTALL_PROCESS);
                                    removeDialog(DIALOG_OUT_OF_SPACE);
                                    showDialog(SET_INSTALL_DESC);
                                    //release the locked wake lock
                                    if(mWakeLock != null && mWakeLock.isHeld()) {
                                        Log.i("WAKE LOCK", "release wake lock!");
                                        mWakeLock.release();
                                    }
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) { 
                                isCancelInstall = true;
                                finish();
                              }
                              return false; 
                        }
                    });
                return mOutofspaceDialog.show();
                case DIALOG_NOT_FIND_APK:
                    // Any dismissal, including OK, finishes the activity.
                    mNotFindApkDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.not_find_title)
                    .setMessage(R.string.scan_end_toast)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        mNotFindApkDialog.dismiss();
                    }
                    }).show();
                    mNotFindApkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isCancelInstall = true;
                            finish();
                        }
                    });
                    return mNotFindApkDialog;
                default:
                    return super.onCreateDialog(id);

            }

        } catch (WindowManager.BadTokenException e) {
            // window token invalid, fall back to the default dialog
            Log.e(TAG, "BadTokenException = " + e);
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The install item is in group Menu.NONE. Select-all starts hidden because every found apk
        // starts checked.
        menu.add(Menu.NONE, INSTALL_MENU_ITEM, Menu.NONE,
                R.string.install_button).setIcon(
                        android.R.drawable.ic_menu_manage);
        menu.add(SELECTALL_MENU_ITEM, SELECTALL_MENU_ITEM, Menu.NONE,
                R.string.selectall_button).setIcon(
                        android.R.drawable.ic_menu_add).setVisible(false);
        menu.add(UNSELECTALL_MENU_ITEM, UNSELECTALL_MENU_ITEM, Menu.NONE,
                R.string.unselectall_button).setIcon(
                        android.R.drawable.ic_menu_close_clear_cancel);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }


    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A row click is passed to its checkbox, so the checkbox listener alone updates mCheckMap
        // and the counts.
        v.findViewById(R.id.apk_checked).performClick();

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, mApkBatchList.size() + "  test mapkBatchSize*********");
        Toast toast = Toast.makeText(this,
                getString(R.string.scanning_directory), Toast.LENGTH_SHORT);

        switch (item.getItemId()) {
            case INSTALL_MENU_ITEM:
                // A batch already running blocks a new one; only the toast shows.
                if (isInstallingApk) {
                    toast.show();
                } else {
                    // Order matters: the batch list is rebuilt first, resetAllParams clears the
                    // previous results and creates mProgressHandler, and only then does the batch
                    // start.
                    getSelectedApk();
                    resetAllParams();
                    startBatchInstall();
                }
                break;
            case SELECTALL_MENU_ITEM:
                // The count is set to the total directly. notifyDataSetInvalidated calls the
                // observer's onInvalidated, not onChanged, so no entry is copied; the rows redraw
                // from mCheckMap.
                mSelectedApkCount = mUninstallApkCount;
                for (String key : mCheckMap.keySet()) {
                    mCheckMap.put(key, true);
                }
                setMenuState();
                setRightTitle();
                mApkListAdapter.notifyDataSetInvalidated();
                break;
            case UNSELECTALL_MENU_ITEM:
                mSelectedApkCount = 0;
                for (String key : mCheckMap.keySet()) {
                    mCheckMap.put(key, false);
                }
                setMenuState();
                setRightTitle();
                mApkListAdapter.notifyDataSetInvalidated();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();

        /* when you open mInstallDsecDialog after get back from launch app */
        if (!checkSDCard()) {
            // Shown whenever storage is not mounted on return, including the first resume after an
            // onCreate that found no storage.
            showDialog(DIALOG_CHECK_SDCARD);
        } else {
            if (null != mNotificationMgr) {
                mNotificationMgr.cancel(INSTALL_NOTIFICATION_ID);
            }
            // onPause set AUTO so apks already installed were skipped while the activity was in
            // the background; back in front, the next one prompts again.
            if (mReinstallFlag != null && mReinstallFlag.equals(Install_Select.AUTO)) {
                mReinstallFlag = null;
            }
            // The summary was built but not confirmed, so it comes back.
            if (null != mInstallDsecDialog) {
                showDialog(SET_INSTALL_DESC);
            }
        }
    }

    /**
     * Installs the apk at mCurrentPosition according to mReinstallFlag. mReinstallFlag must be set
     * and the archive must parse; startBatchInstall posts INSTALL_FAILED_INVALID_APK instead of
     * calling this when parsing fails. installPackage returns at once, and its result arrives later
     * through PackageInstallObserver.
     */
    public void processOneApkInstall() {
        String path = mApkBatchList.get(mCurrentPosition);
        ApplicationInfo info = getApplicationInfoByPath(path);
        Message msg = mHandler.obtainMessage(APK_NAME_UPDATE);
        mHandler.sendMessage(msg);
        // YES and YES_TO_ALL install over the existing app, NO installs without replacing, and
        // NO_TO_ALL and AUTO look the package up first.
        if (mReinstallFlag.equals(Install_Select.YES) || mReinstallFlag.equals(Install_Select.YES_TO_ALL)) {
            // 提示并覆盖，INSTALL_REPLACE_EXISTING 为0x00000002 
            installPackage(Uri.fromFile(new File(path)), new PackageInstallObserver(), 
                    PackageManager.INSTALL_REPLACE_EXISTING, info.packageName);
        } else if (mReinstallFlag.equals(Install_Select.NO)) {
            // 不覆盖，直接安装
            installPackage(Uri.fromFile(new File(path)), new PackageInstallObserver(), 0, info.packageName);
        } else if (mReinstallFlag.equals(Install_Select.NO_TO_ALL) || mReinstallFlag.equals(Install_Select.AUTO)) {
            // 不覆盖，不提示
            ApplicationInfo tempInfo = null;
            try {
                // 用GET_UNINSTALLED_PACKAGES获取包括卸载了的包的信息，否则返回空
                tempInfo = mPm.getApplicationInfo(info.packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);

            } catch (PackageManager.NameNotFoundException e) {
                tempInfo = null;
            }
            // The app is already on the device, so under NO_TO_ALL or AUTO this apk is skipped and
            // reported as INSTALL_FAILED_ALREADY_EXISTS. The summary lists that as a failure.
            if (null != tempInfo) {
                Message mes = mHandler.obtainMessage(INSTALL_COMPLETE);
                mes.arg1 = PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
                mHandler.sendMessage(mes);
            } else {
                // 手机中没有包，不进行覆盖了，直接安装
                installPackage(Uri.fromFile(new File(path)), new PackageInstallObserver(), 0, info.packageName);
            }
        }
    }

    /**
     * Installs the apk through a PackageInstaller session. The session's result broadcast carries
     * the package manager's legacy install code, which goes to the observer.
     */
    private void installPackage(Uri packageURI, final PackageInstallObserver observer, int flags,
            final String packageName) {
        PackageInstaller installer = mPm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // flags is 0 or INSTALL_REPLACE_EXISTING, ORed into the session's install flags.
        params.installFlags |= flags;
        try {
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            // Copies the archive in 64 KiB chunks into one session entry named base.apk; a length
            // of -1 means the size is not given in advance.
            try (InputStream in = new FileInputStream(packageURI.getPath());
                    OutputStream out = session.openWrite("base.apk", 0, -1)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, count);
                }
            }
            // The action carries the session id, so each receiver matches only its own session's
            // result; it unregisters itself on the first one.
            String action = getPackageName() + ".INSTALL_RESULT_" + sessionId;
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // A result without the legacy status extra counts as an internal error, which
                    // the summary lists under the unknown error text.
                    observer.packageInstalled(packageName, intent.getIntExtra(
                            PackageInstaller.EXTRA_LEGACY_STATUS,
                            PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
                }
            }, new IntentFilter(action));
            // The session id as request code keeps pending intents for different sessions apart.
            // The installer adds its status extras to the intent, which needs a mutable pending
            // intent.
            PendingIntent result = PendingIntent.getBroadcast(this, sessionId,
                    new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            session.commit(result.getIntentSender());
            session.close();
        } catch (IOException e) {
            observer.packageInstalled(packageName, PackageManager.INSTALL_FAILED_INVALID_URI);
        }
    }

    /**
     * 批量安装前，重置所有数据
     */
    public void resetAllParams() {
        mCurrentPosition = 0;
        mApkInstallDescList.clear();
        mReinstallFlag = null;
        isCancelInstall = false;
        mApkInstallSuccessList.clear();

        // Each progress message sets the dialog text and starts the next apk. The loop is
        // InstallHandler to mProgressHandler to startBatchInstall, one apk per pass through the
        // message queue.
        this.mProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mProcessDialog.setMessage(msg.getData().getCharSequence("process_str"));
                startBatchInstall();

            }
        };
    }

    /**
     * 批量安装
     */
    public void startBatchInstall() {
        // An empty selection does nothing: no wake lock, no dialog.
        if (mApkBatchList == null || mApkBatchList.size() == 0) {
            return;
        }
        // Checked before every apk, not only the first.
        if(!isInstallingUnknownAppsAllowed()){
            showDialog(DIALOG_CHECK_PREMISSION);
        }else if (mCurrentPosition >= mApkBatchList.size()) {
            showDialog(SET_INSTALL_DESC);
            if (null != mWakeLock && mWakeLock.isHeld()) {
                Log.i("WAKE LOCK", "release wake lock!");
                mWakeLock.release();
            }
        } else {
            // Only the first apk acquires the wake lock and shows the progress dialog.
            if (0 == mCurrentPosition) {
                //get the powermanager and lock the wakelock
                mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
                        WAKE_LOCK_TAG);
                mWakeLock.acquire();
                showDialog(DIALOG_INSTALL_PROCESS);
            }

            final String path = mApkBatchList.get(mCurrentPosition);
            ApplicationInfo info = getApplicationInfoByPath(path);

            // An archive that does not parse is not installed; it is reported as
            // INSTALL_FAILED_INVALID_APK and the batch moves on.
            if (info == null) {
                //处理解析出错的apk
                Message msg = mHandler.obtainMessage(INSTALL_COMPLETE);
                msg.arg1 = PackageManager.INSTALL_FAILED_INVALID_APK;
                mHandler.sendMessage(msg);
            } else {
                /* confirm mRrinstallFlag */
                if (mReinstallFlag != null
                        && (mReinstallFlag.equals(Install_Select.YES_TO_ALL)
                            || mReinstallFlag.equals(Install_Select.NO_TO_ALL) 
                            || mReinstallFlag.equals(Install_Select.AUTO))) {
                    // A choice for the whole batch is already made, so no prompt.
                    processOneApkInstall();
                } else {
                    /* package already installed, pop up dialog to user */
                    ApplicationInfo tempInfo = null;
                    try {
                        tempInfo = mPm.getApplicationInfo(info.packageName,
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                    } catch (PackageManager.NameNotFoundException e) {
                        tempInfo = null;
                    }

                    // The package is already on the device: the prompt decides, and
                    // SetDialog.onStop continues the batch. Otherwise NO is set and the apk
                    // installs; since NO covers one apk, the next installed app prompts again.
                    if (tempInfo != null) {
                        showDialog(DIALOG_CONFIRM_REINSTALL);
                    } else {
                        mReinstallFlag = Install_Select.NO;
                        processOneApkInstall();
                    }
                }

            }

        }
    }

    /**
     * 监听sdcard卸载广播
     * @param intent
     */
    private void onReceiveSdcardDismissBroadcast(Intent intent) {
        String action = intent.getAction();
        // Stops both threads, marks any install as cancelled, drops pending scan UI updates, and
        // shows the storage dialog, whose dismissal finishes the activity.
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            mIsScanning = false;
            isCancelInstall = true;
            Log.i(TAG, "onReceiveSdcardDismissBroadcast == 1");
            mIsCacheing = false;
            Log.i(TAG, "onReceiveSdcardDismissBroadcast == 2");
            mScanHandler.removeMessages(WHAT_UPDATE_UI_STATE);
            mScanHandler.removeMessages(WHAT_UPDATE_VIEW_PROGRESS);
            mScanHandler.removeMessages(WHAT_UPDATE_SCAN_PROGRESS);
            showDialog(DIALOG_CHECK_SDCARD);
        }
    }



    @Override
    public void onBackPressed() {
        mNotificationMgr.cancel(INSTALL_NOTIFICATION_ID);
        // During an install, back asks for confirmation instead of leaving.
        if ((mProcessDialog != null) && mProcessDialog.isShowing()) {
            showDialog(DIALOG_BACKKEY_CONFIRM);
        } else {
            super.onBackPressed();
        }
    }

    private void setNotiType(int iconId, String text){
        // The notification reopens this activity through a pending intent with request code 0 and
        // no flags.
        Intent notifyIntent = new Intent(ApkListActivity.this, ApkListActivity.class); 
        PendingIntent appIntent = PendingIntent.getActivity(ApkListActivity.this, 0, notifyIntent, 0); 

        Notification myNoti = new Notification(); 
        myNoti.icon = iconId;   
        myNoti.tickerText = text; 
        //提供一个通知栏小结果界面 
        myNoti.setLatestEventInfo(ApkListActivity.this, getString(R.string.notification_message),text,   appIntent);                           
        mNotificationMgr.notify(INSTALL_NOTIFICATION_ID, myNoti);  

    }

    /**
     * Shows each path in the given list, reading the name, version, size and icon from
     * mUninstallApkInfoCacheMap and the checked state from mCheckMap.
     */
    class ApkListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        List<String> mApkList;

        ApkListAdapter(Context c ,List<String> apklist) {
            mInflater = LayoutInflater.from(c);
            mApkList = apklist;
        }

        @Override
        public int getCount() {
            return mApkList.size();
        }

        @Override
        public Object getItem(int position) {
            return mApkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final String path = mApkList.get(pos);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.apk_list_item,null);
                holder = new ViewHolder();
                holder.apkName = (TextView) convertView.findViewById(R.id.apk_name);
                holder.apkVersion = (TextView) convertView.findViewById(R.id.apk_versionname);
                holder.apkSize = (TextView) convertView.findViewById(R.id.apk_size);
                holder.apkIcon = (ImageView) convertView.findViewById(R.id.apk_img);
                holder.apkChecked = (CheckBox) convertView.findViewById(R.id.apk_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The cache entry can be missing while the cache thread is still filling it; the
                // resulting exception sets the default icon and name.
                ApkInfo apkInfo = mUninstallApkInfoCacheMap.get(path);
                holder.apkIcon.setImageDrawable(apkInfo.getIcon());
                holder.apkName.setText(apkInfo.getName());
                holder.apkVersion.setText(apkInfo.getVersionName());
                holder.apkSize.setText(apkInfo.getSize() + " KB");
            } catch (Exception e) {
                holder.apkIcon.setImageDrawable(mDefaultIcon);
                holder.apkName.setText(R.string.unknow_name);
            }
            // A new listener on each bind captures this row's path, so a recycled view toggles the
            // path it now shows.
            holder.apkChecked.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state and the count moves by one.
                    if (v != null && ((CheckBox) v).isChecked()) {
                        mCheckMap.put(path, true);
                        mSelectedApkCount++;
                        Log.i(TAG, "selecte path == " + path);
                    } else {
                        mCheckMap.put(path, false);
                        mSelectedApkCount--;
                        Log.i(TAG, "unselecte path == " + path);
                    }
                    Log.i(TAG, "mChackMap size == " + mCheckMap.size());
                    setRightTitle();
                    setMenuState();
                }
        
            });
            boolean isCheck;
            try {
                // A missing entry unboxes null and throws; the path is then added as checked. For
                // example, a row drawn before the cache thread stored its flag shows checked.
                isCheck = mCheckMap.get(path);
            } catch (Exception e) {
                mCheckMap.put(path, true);
                isCheck = true;
            }
            holder.apkChecked.setChecked(isCheck);
            return convertView;
            
        }


        class ViewHolder {
            CheckBox apkChecked;
            TextView apkName;
            ImageView apkIcon;
            TextView apkVersion;
            TextView apkSize;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * True only when a package with the archive's name is on the device, including one kept with
     * GET_UNINSTALLED_PACKAGES, and its version code equals the archive's. For example, installed
     * 3 and archive 4 gives false, so the apk is listed.
     */
    private boolean getPackageState(final String path, PackageInfo apkInfo)
            throws PackageParser.PackageParserException {
        boolean isCover = false;

        PackageParser packageParser = new PackageParser();
        File sourceFile = new File(path);

        PackageParser.Package pkg = packageParser.parsePackage(sourceFile, 0);

        PackageInfo pkgInfo = null;
        ApplicationInfo installedApp = null;
        try {
            Log.i(TAG, "getPackagesForUid item");
            // Both lookups share one try; if the first fails the second is skipped and
            // installedApp is null.
            installedApp = getPackageManager().getApplicationInfo(pkg.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            pkgInfo = mPm.getPackageInfo(pkg.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            installedApp = null;
        }
        if (pkgInfo != null && apkInfo != null) {
            Log.i(TAG, "pkgInfo.versionCode == " + pkgInfo.versionCode);
            Log.i(TAG, "apkInfo.versionCode == " + apkInfo.versionCode);
        }

        if (installedApp != null) {
            // apkInfo here is the archive's PackageInfo passed in, not an ApkInfo.
            if (pkgInfo.versionCode != apkInfo.versionCode) {
                isCover = false;
            } else {
                isCover = true;
            }
        }

        return isCover;
    }

    /**
     * Runs the batch one apk at a time. Each INSTALL_COMPLETE counts as the result for the apk at
     * mCurrentPosition, so only one install may be in flight. Results come from
     * PackageInstallObserver or are posted directly by this class: INSTALL_FAILED_ALREADY_EXISTS for
     * a skipped reinstall and INSTALL_FAILED_INVALID_APK for an archive that does not parse. Only
     * INSTALL_SUCCEEDED counts as success.
     */
    private class InstallHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the last apk or after the user chose to exit are ignored.
            if (mCurrentPosition < mApkBatchList.size() && !isExitApp) {
                final String path = mApkBatchList.get(mCurrentPosition);
                final String name = getCurrentApkName(path);

                switch (msg.what) {
                    case INSTALL_COMPLETE:
                        /* get language */
                        Locale locale = Locale.getDefault();

                        // For the Ukrainian locale the failure line is the failure label without
                        // its last character, a space, then the apk name and a colon, then the
                        // reason.
                        if (msg.arg1 != PackageManager.INSTALL_SUCCEEDED
                                && locale.toString().equals("uk_UA")) {
                            /* for Ukrainian language, string order need adjust due to grammar*/
                            StringBuilder desc = new StringBuilder();
                            String failed_information = getString(R.string.failed_information);
                            desc.append(failed_information.substring(0, failed_information.length() - 1));
                            desc.append(" ");
                            desc.append(" " + name + ":");

                            switch (msg.arg1) {
                                // The package manager's install failure codes. ALREADY_EXISTS and
                                // INVALID_APK are also posted by this class for skipped and
                                // unparsable apks, so these strings cover both.
                                case PackageManager.INSTALL_FAILED_DUPLICATE_PACKAGE:
                                    desc.append(getString(R.string.packagename_exist_inf));
                                    break;
                                case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                                    desc.append(getString(R.string.out_space_info));
                                    /* add it to install fail list */
                                    mApkInstallDescList.add(desc.toString());
                                    showDialog(DIALOG_OUT_OF_SPACE);
                                    return;
                                case PackageManager.INSTALL_FAILED_INVALID_URI:
                                    desc.append(getString(R.string.uri_invalid_info));
                                    break;
                                case PackageManager.INSTALL_FAILED_INVALID_APK:
                                    desc.append(getString(R.string.apk_integrated_info));
                                    break;
                                case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
                                    desc.append(getString(R.string.apk_exist_info));
                                    break;
                                case PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
                                    desc.append(getString(R.string.install_failed_inconsistent_certificates));
                                    break;
                                default:
                                    desc.append(getString(R.string.unknown_error));
                            }

                            /* add to fail list */
                            mApkInstallDescList.add(desc.toString());
                        } else if (msg.arg1 != PackageManager.INSTALL_SUCCEEDED) {
                            /* install fail */
                            StringBuilder desc = new StringBuilder();
                            // For other locales the line is the name, two spaces, the failure
                            // label, then the reason.
                            desc.append(name);
                            desc.append(" ");
                            desc.append(" ");
                            desc.append(getString(R.string.failed_information));

                            Log.i("Install complete : ", "code is " + msg.arg1);
                            switch (msg.arg1) {
                                case PackageManager.INSTALL_FAILED_DUPLICATE_PACKAGE:
                                    desc.append(getString(R.string.packagename_exist_inf));
                                    break;
                                case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                                    desc.append(getString(R.string.out_space_info));
                                    /* add to fail list */
                                    mApkInstallDescList.add(desc.toString());
                                    showDialog(DIALOG_OUT_OF_SPACE);
                                    return;
                                case PackageManager.INSTALL_FAILED_INVALID_URI:
                                    desc.append(getString(R.string.uri_invalid_info));
                                    break;
                                case PackageManager.INSTALL_FAILED_INVALID_APK:
                                    desc.append(getString(R.string.apk_integrated_info));
                                    break;
                                case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
                                    desc.append(getString(R.string.apk_exist_info));
                                    break;
                                case PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
                                    desc.append(getString(R.string.install_failed_inconsistent_certificates));
                                    break;
                                default:
                                    desc.append(getString(R.string.unknown_error));
                            }
                            /* add to fail list */
                            mApkInstallDescList.add(desc.toString());
                        } else {
                            /* add to success list */
                            mApkInstallSuccessList.add(path);
                        }

                        // The position advances only here. Both INSUFFICIENT_STORAGE branches return
                        // before this point, so the batch halts on the apk that ran out of space.
                        mCurrentPosition++;
                        // Truncating percentage, e.g. 2 of 3 gives 66, and the dialog reads the
                        // name, then "66%", then "2/3".
                        final int percent = (int) ((double) mCurrentPosition / mApkBatchList.size() * 100);
                        // After a cancel the summary shows now; otherwise the progress message
                        // starts the next apk.
                        if (isCancelInstall ) {

                            showDialog(SET_INSTALL_DESC);
                            //release the wake lock when final apk be installed
                            if (null != mWakeLock && mWakeLock.isHeld()) {
                                Log.i("WAKE LOCK", "release wake lock!");
                                mWakeLock.release();
                            }
                        } else {
                            String s = mCurrentPosition + "/"
                                    + mApkBatchList.size();
                            Message p_msg = mProgressHandler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putString("process_str", name + "\n"
                                    + percent + "%       " + s);
                            p_msg.setData(data);
                            mProgressHandler.sendMessage(p_msg);
                        }
                        break;
                     default:
                        break;
                }
            }

        }
    }


    /**
     * Turns an install result into an INSTALL_COMPLETE message so InstallHandler handles it on the
     * main thread.
     */
    class PackageInstallObserver {
        public void packageInstalled(String packageName, int returnCode) {
            // Called by the session's result receiver; posting to mHandler queues the result as
            // an INSTALL_COMPLETE message.
            Message msg = mHandler.obtainMessage(INSTALL_COMPLETE);
            msg.arg1 = returnCode;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Dialog id for the install summary; it must differ from the other dialog ids.
     */
    private static final int SET_INSTALL_DESC = 5;

    /**
     * 安装遇到同名的自定义设置提示框
     */
    private class SetDialog extends AlertDialog {
        /**
         * The layout with the four choice buttons, inflated in the constructor and wired in
         * onCreate.
         */
        final View textEntryView;
        private View.OnClickListener listener;
        private Button yes_btn;
        private Button yes_all_btn;
        private Button no_btn;
        private Button no_all_btn;

        public SetDialog(Context context) {
            super(context);
            LayoutInflater factory = LayoutInflater.from(context);
            textEntryView = factory.inflate(R.layout.setdialog, null);
            setView(textEntryView);
            setTitle(R.string.set_dialog_title);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            yes_btn = (Button) textEntryView.findViewById(R.id.yes_btn);
            yes_all_btn = (Button) textEntryView.findViewById(R.id.yes_all_btn);
            no_btn = (Button) textEntryView.findViewById(R.id.no_btn);
            no_all_btn = (Button) textEntryView.findViewById(R.id.no_all_btn);
            // Records the choice, brings back the progress dialog, and removes this dialog;
            // removal stops it, and onStop acts on the choice.
            listener = new View.OnClickListener()
            {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.yes_btn:
                            Log.i(TAG, "yes_btn onclick");
                            mReinstallFlag = Install_Select.YES;
                            break;
                        case R.id.yes_all_btn:
                            mReinstallFlag = Install_Select.YES_TO_ALL;
                            break;
                        case R.id.no_btn:
                            mReinstallFlag = Install_Select.NO;
                            break;
                        case R.id.no_all_btn:
                            mReinstallFlag = Install_Select.NO_TO_ALL;
                            break;
                        default:
                            Log.i(TAG, "onclick dialog");
                            break;
                    }
                    if (mProcessDialog != null && !mProcessDialog.isShowing()) {
                        showDialog(DIALOG_INSTALL_PROCESS);
                    }
                    mSetDialog = null;
                    removeDialog(DIALOG_CONFIRM_REINSTALL);
                }
            };
            yes_btn.setOnClickListener(listener);
            yes_all_btn.setOnClickListener(listener);
            no_btn.setOnClickListener(listener);
            no_all_btn.setOnClickListener(listener);

        }

        protected void onStart() {
            // When the batch is already over there is nothing to ask, so the dialog cancels itself
            // after 100 ms.
            if (mApkBatchList == null
                    || mCurrentPosition >= mApkBatchList.size()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        cancel();
                    }
                }, 100);
                return;
            }
            String path = mApkBatchList.get(mCurrentPosition);

            String title = getString(R.string.set_dialog_title);
            // The apk's name goes in before the title's last character.
            title = title.substring(0, title.length() - 1) + " "
                    + getCurrentApkName(path)
                    + title.substring(title.length() - 1, title.length());
            this.setTitle(title);
        }

        /**
         * Runs when the dialog goes away, whether through a button or the back key, and continues
         * the batch with the recorded choice. YES installs over the existing app; NO posts
         * INSTALL_FAILED_ALREADY_EXISTS as a skip. Nothing happens after a cancel, or while the flag
         * is null or AUTO.
         */
        protected void onStop() {
            if (!isCancelInstall) {
                if (mReinstallFlag == Install_Select.YES
                        || mReinstallFlag == Install_Select.YES_TO_ALL) {
                    Log.i(TAG, "setdailog yes yes all");
                    processOneApkInstall();
                } else if (mReinstallFlag == Install_Select.NO
                        || mReinstallFlag == Install_Select.NO_TO_ALL) {
                    Log.i(TAG, "setdailog no no all");
                    Message mes = mHandler.obtainMessage(INSTALL_COMPLETE);
                    mes.arg1 = PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
                    mHandler.sendMessage(mes);
                }
            }
        }

        /**
         * Back counts as NO unless an all choice was already made, so the current apk is skipped;
         * removing the dialog then runs onStop.
         */
        public void onBackPressed() {
            if (mReinstallFlag == null) {
                mReinstallFlag = Install_Select.NO;
            } else if (!(mReinstallFlag == Install_Select.NO_TO_ALL || mReinstallFlag == Install_Select.YES_TO_ALL)) {
                mReinstallFlag = Install_Select.NO;
            }
            if (mProcessDialog != null && !mProcessDialog.isShowing()) {
                showDialog(DIALOG_INSTALL_PROCESS);
            }
            removeDialog(DIALOG_CONFIRM_REINSTALL);
            removeDialog(DIALOG_BACKKEY_CONFIRM);
        }
    }

    @Override
    public void onPause() {
        if (null != mNotificationMgr) {
            // Posted every time the activity pauses, and cancelled again on resume.
            setNotiType(R.drawable.icon, getString(R.string.notification_message));
        }
        // Null, YES and NO become AUTO, so apps already on the device are skipped without a prompt
        // while in the background; YES_TO_ALL and NO_TO_ALL are kept.
        if (mReinstallFlag == null || mReinstallFlag.equals(Install_Select.YES) || mReinstallFlag.equals(Install_Select.NO)) {
            mReinstallFlag = Install_Select.AUTO;
        }
        super.onPause();
    }

    /**
     * Holds the cached fields for one archive. packageState true means the same version is already
     * installed; size is in KB.
     */
    class ApkInfo {
        private String path;
        private Drawable icon;
        private String name;
        private String versionName;
        private int versionCode;
        private boolean packageState;
        private long size;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public boolean isPackageState() {
            return packageState;
        }

        public void setPackageState(boolean packageState) {
            this.packageState = packageState;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }


    /**
     * Returns mHandler when set, otherwise a new handler that is not stored.
     */
    public InstallHandler getInstallHander() {
        if (mHandler != null) {
            return mHandler;
        } else {
            return new InstallHandler();
        }
    }

    // 安装成功后，将已安装的apk从列表中移除并刷新界面
    private void updateCachePackageInfo() {
        // Reads each successful path again and removes it from every list only if it now counts as
        // installed at the same version.
        for (String path : mApkInstallSuccessList) {
            try {
                ApkInfo apkInfo = getUninatllApkInfo(path);
                if (apkInfo.isPackageState()) {
                    /* apk install success, remove it from all list */
                    mUninstallApkInfoCacheMap.remove(path);
                    // A removed entry that was checked lowers the selected count, keeping it equal
                    // to the true values left in mCheckMap.
                    if (mCheckMap.get(path)) {
                        mSelectedApkCount--;
                    }
                    mCheckMap.remove(path);
                    mTempApklist.remove(path);
                    mUninstallApks.remove(path);
                    // The listed count is reset from the cache map's size rather than lowered by
                    // one.
                    mUninstallApkCount = mUninstallApkInfoCacheMap.size();
                }
            } catch (Exception e) {
                //do nothing
            } 
        }
		setRightTitle();
		setMenuState();
		// A new adapter over the same mTempApklist is set so the list shows the removals.
		mApkListAdapter = new ApkListAdapter(ApkListActivity.this,mTempApklist);
		setListAdapter(mApkListAdapter);
       
    }

    /**
     * Creates and stores mHandler on first use, so later calls return the same handler.
     */
    public InstallHandler getInstallHandler() {
        if (mHandler == null) {
            mHandler = new InstallHandler();
        }
        return mHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
