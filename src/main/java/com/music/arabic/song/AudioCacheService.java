/*
 * Keeps a map of downloaded audio files keyed by source URL, saves it to named data files, and
 * drives worker services through local broadcasts. Requests arrive through onStartCommand or the
 * AudioCacheApi methods. Downloads go to FileDownloader, saving to AudioCacheSaver and loading to
 * AudioCacheLoader, while a finished download that belongs to another data file goes to
 * AudioCacheUpdater. Four inner receivers take those workers' result broadcasts, update cacheMap,
 * the pending-download set and the busy file names, and re-announce each outcome as an AudioCache
 * broadcast. Loaded maps are shared across service instances through a static table keyed by data
 * file name. Receivers are registered in onCreate and unregistered in onDestroy, which also saves
 * any pending changes.
 */
package com.music.arabic.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

/**
 * Acts only on saver results for the file named in savingFileName, so a stale result for an
 * earlier save is ignored.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
// On success it records the save time, which makes hasPendingChanges false until the next
// activity, and then re-announces the save to local listeners.
if ("com.music.arabic.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
final String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if (null != filename && filename.equals(savingFileName)) {
lastSaveTime = System.currentTimeMillis();
Intent savedIntent = new Intent();
savedIntent.setAction("com.music.arabic.song.AudioCache.broadcast.SAVED");
savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
savedIntent.putExtra("com.music.arabic.song.extra.FILENAME", filename);
localBroadcastManager.sendBroadcast(savedIntent);
// Clearing the busy name frees startSaver to accept this file name again.
savingFileName = "";
// Start a pending load, if any
if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
startLoader(pendingLoadFileName);
pendingLoadFileName = "";
}
}
} else if ("com.music.arabic.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
// A cancelled or failed save still frees the saver slot and starts any deferred load, as success
// does. lastSaveTime is left alone, so the changes stay pending.
String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if (null != filename && filename.equals(savingFileName)) {
broadcastCancelled(filename);
savingFileName = "";
if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
startLoader(pendingLoadFileName);
pendingLoadFileName = "";
}
}
} else if ("com.music.arabic.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if (null != filename && filename.equals(savingFileName)) {
broadcastError();
savingFileName = "";
if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
startLoader(pendingLoadFileName);
pendingLoadFileName = "";
}
}
}
}
}

/**
 * Handles loader results. A MERGE_AND_DELETE load merges the current map into the loaded file's
 * map and then deletes that file. A plain load switches the current map to the loaded file.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.music.arabic.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
final String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if (null != filename && filename.length() > 0) {
boolean mergeAndDelete = intent.getBooleanExtra("com.music.arabic.song.extra.MERGE_AND_DELETE", false);
if (mergeAndDelete) {
// mergeCache refuses when the file is the current one or when the static table holds no map for
// it, and in that case nothing is broadcast.
if (mergeCache(filename)) {
lastActivityTime = System.currentTimeMillis();
broadcastLoaded(filename);
}
} else {
// A plain load is applied only while its file is still the current file. A result for a file the
// service has switched away from is dropped, and loadingFileName stays set.
if (filename.equals(currentFileName)) {
// With merge set to true, the items of the map in use are folded into the loaded map, so downloads
// made before the load finished are kept.
switchCache(filename, true);
if (filename.equals(pendingLoadFileName)) {
pendingLoadFileName = "";
}
lastActivityTime = System.currentTimeMillis();
broadcastLoaded(filename);
// Cleared last so that a startLoader call made inside switchCache for this same name is still
// skipped as already loading.
loadingFileName = "";
}
}
}
} else if ("com.music.arabic.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
final String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if (null != filename && filename.equals(loadingFileName)) {
broadcastCancelled(filename);
loadingFileName = "";
}
} else if ("com.music.arabic.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
// A missing data file that was meant for merging is recorded in shared preferences as not found,
// which isNotFound then reports. For a plain load, the missing file is reported as an error
// instead.
final String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
boolean mergeAndDelete = intent.getBooleanExtra("com.music.arabic.song.extra.MERGE_AND_DELETE", false);
if (mergeAndDelete) {
markNotFound(AudioCacheService.this, filename);
} else if (null != filename && filename.equals(loadingFileName)) {
broadcastError();
loadingFileName = "";
}
} else if ("com.music.arabic.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
final String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
boolean mergeAndDelete = intent.getBooleanExtra("com.music.arabic.song.extra.MERGE_AND_DELETE", false);
// Errors during a merge-and-delete load are silent; only a pending plain load is reported and
// released.
if (!mergeAndDelete && null != filename && filename.equals(loadingFileName)) {
broadcastError();
loadingFileName = "";
}
}
}
}

/**
 * Handles results from AudioCacheUpdater, which records a finished download in a data file other
 * than the current one.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.music.arabic.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.KEY");
if (key != null && key.length() > 0) {
String filePath = intent.getStringExtra("com.music.arabic.song.extra.PATH");
boolean autoplay = intent.getBooleanExtra("com.music.arabic.song.extra.AUTOPLAY", false);
// The autoplay PendingIntent is fired before the bookkeeping. If it was cancelled the exception is
// ignored, so the download still counts as done.
if (autoplay) {
PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT");
if (null != autoplayIntent) {
try {
autoplayIntent.send();
} catch (PendingIntent.CanceledException e) {
}
}
}
// Only a URL still in the pending set closes an active download through onDownloadDone. Otherwise
// the result is just re-announced, so activeDownloads is not decremented twice for one URL.
if (isPending(key)) {
removePendingDownload(key);
broadcastDownloaded(key, filePath);
onDownloadDone();
} else {
broadcastDownloaded(key, filePath);
}
}
} else if ("com.music.arabic.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.KEY");
if (key != null && key.length() > 0) {
// Cancel and error only release the pending slot; no broadcast is sent for them.
if (isPending(key)) {
removePendingDownload(key);
onDownloadDone();
}
}
} else if ("com.music.arabic.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.KEY");
if (key != null && key.length() > 0) {
if (isPending(key)) {
removePendingDownload(key);
onDownloadDone();
}
}
}
}
}

/**
 * forCurrentFile is true when the download was started for the cache file that is current now.
 * Such events are handled even for keys the current map does not track.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

/**
 * Each action is handled only when the current map tracks the key or the download belongs to the
 * current file. Any other event comes from a download made for another data file.
 */
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
String filename = intent.getStringExtra("com.music.arabic.song.extra.AUDIO_CACHE_FILENAME");
// Example: a download started while currentFileName was "a" and finishing after a switch to "b"
// gives forCurrentFile false, so it is handled only if the map for "b" tracks the URL.
boolean forCurrentFile = null != filename && filename.equals(currentFileName);
if ("com.music.arabic.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isTracked(key))) {
String filePath = intent.getStringExtra("com.music.arabic.song.extra.TO_PATH");
cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
// Marks the URL pending so that later completion events release it and close an active download.
addPendingDownload(key);
broadcastDownloading(key, filePath);
}
}
// This is a separate if rather than else-if, but an intent has a single action, so only one branch
// can match.
if ("com.music.arabic.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
if (key != null && key.length() > 0) {
if (forCurrentFile || cacheMap.isTracked(key)) {
String filePath = intent.getStringExtra("com.music.arabic.song.extra.TO_PATH");
// The item becomes persistent and DOWNLOADED; deleteCachedFile later reverses both, setting
// persistent to false and status to READY.
cacheMap.setPersistent(key, true);
cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
boolean autoplay = intent.getBooleanExtra("com.music.arabic.song.extra.AUTOPLAY", false);
if (autoplay) {
PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT");
if (null != autoplayIntent) {
try {
autoplayIntent.send();
} catch (PendingIntent.CanceledException e) {
}
}
}
// Read before removePendingDownload, which would otherwise make isPending false. A download for
// the current file always closes one active download.
boolean pending = forCurrentFile || isPending(key);
removePendingDownload(key);
broadcastDownloaded(key, filePath);
if (pending) {
onDownloadDone();
}
}
// A download for another data file is handed to AudioCacheUpdater to be stored there. startUpdater
// returns early if the filename, key or path is empty.
if (!forCurrentFile) {
String filePath = intent.getStringExtra("com.music.arabic.song.extra.TO_PATH");
startUpdater(filename, key, filePath, intent);
}
}
} else if ("com.music.arabic.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isTracked(key))) {
long bytes = intent.getLongExtra("com.music.arabic.song.extra.PROGRESS_BYTES", 0);
long total = intent.getLongExtra("com.music.arabic.song.extra.TOTAL_BYTES", 0);
String path = intent.getStringExtra("com.music.arabic.song.extra.TO_PATH");
// Shows only the last path segment; for example "/x/audio/abc.mp3" gives "abc.mp3".
String status = null != path ? baseName(path) : "";
// The same builder is reused for every update, under the notification id that startForeground
// uses, so the notification is replaced in place rather than stacked.
Notification notification = getNotificationBuilder().setContentText(status).setProgress((int)total, (int)bytes, false).build();
notificationManager.notify(R.id.audio_download_notification, notification);
}
} else if ("com.music.arabic.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isTracked(key))) {
// Sets only the status, then releases the pending slot; the item's file name and persistence are
// left as they were.
cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
if (forCurrentFile || isPending(key)) {
removePendingDownload(key);
onDownloadDone();
}
}
} else if ("com.music.arabic.song.FileDownloader.broadcast.ERROR".equals(action)) {
String key = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isTracked(key))) {
cacheMap.setStatus(key, CacheItem.Status.ERROR);
String error = intent.getStringExtra("com.music.arabic.song.extra.ERROR_MESSAGE");
// A message from the downloader is passed on in the FILE extra of the error broadcast. Without
// one, broadcastError sends an empty FILE.
if (null != error && error.length() > 0) {
Intent errorIntent = new Intent();
errorIntent.setAction("com.music.arabic.song.AudioCache.broadcast.ERROR");
errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
errorIntent.putExtra("com.music.arabic.song.extra.FILE", error);
localBroadcastManager.sendBroadcast(errorIntent);
} else {
broadcastError();
}
if (forCurrentFile || isPending(key)) {
removePendingDownload(key);
onDownloadDone();
}
}
}
}
}

/**
 * Name of the data file whose map is in cacheMap, empty until switchCache runs. Each download
 * stamps it into its intent so results can be matched later.
 */
String currentFileName = "";
/**
 * URLs with a download in flight. It is set to null whenever it becomes empty, so null and empty
 * mean the same thing.
 */
private Set<String> pendingDownloads;
/**
 * A load deferred until the running save finishes; the saver receiver starts it and resets it to
 * empty.
 */
private String pendingLoadFileName = "";
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;

/**
 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
 * message naming the path.
 */
private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

@Override
public void onDelete(String key, String filePath, boolean status) {
if (status) {
broadcastDeleted(key, filePath);
} else {
broadcastFailure(key, getString(R.string.unable_to_delete_file, filePath));
}
}
};

/**
 * The map in use. switchCache and mergeCache replace it and onDestroy sets it to null, which is
 * why every API method checks it for null.
 */
AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
/**
 * lastActivityTime and lastSaveTime hold wall-clock milliseconds; changes are pending when the
 * last activity is newer than the last confirmed save.
 */
private long lastActivityTime;
private long lastSaveTime;
/**
 * Count of downloads holding the foreground notification. download increments it and
 * onDownloadDone decrements it, clamping at zero.
 */
private int activeDownloads;
private FileDownloaderReceiver downloaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
/**
 * loadingFileName and savingFileName name the file each worker is busy with, or are empty; they
 * prevent a second start for the same name.
 */
private String loadingFileName;
private String savingFileName;
private AudioCacheUpdaterReceiver updaterReceiver;
LocalBroadcastManager localBroadcastManager;
private StatusListener statusListener;
/**
 * Static so that maps outlive a single service instance; keyed by data file name and created
 * lazily as a ConcurrentHashMap.
 */
private static Map<String,AudioCacheMap> cacheMaps;

@Override
public IBinder onBind(Intent intent) {
// Each bind returns a new ServiceBinder that wraps this instance.
return new ServiceBinder<>(this);
}

@Override
public void onCreate() {
super.onCreate();
// The cache's helpers have no Context of their own: the network check and the download folder.
NetworkChecker.context = getApplicationContext();
// Resolved as cacheDir/audio; download creates the folder with mkdirs before each download.
AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
localBroadcastManager = LocalBroadcastManager.getInstance(this);
notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// Notification channels exist only from Android O. This low-importance channel keeps download
// progress silent, hidden on the lock screen and without a badge.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
notificationChannel.setShowBadge(false);
notificationChannel.enableLights(false);
notificationChannel.enableVibration(false);
notificationManager.createNotificationChannel(notificationChannel);
}
// A service recreated after onDestroy finds cacheMap null and gets a fresh map.
if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
cacheMap = new AudioCacheMap(mapDeleteListener);
}
// Attached here rather than in the field initializer, because mapStatusListener is declared after
// cacheMap and is still null when cacheMap is built.
cacheMap.statusListener = mapStatusListener;
// Each receiver is created and registered only once per instance, and its busy-file name is reset
// at the same time.
if (null == downloaderReceiver) {
IntentFilter filter = new IntentFilter("com.music.arabic.song.FileDownloader.broadcast.DOWNLOADED");
filter.addAction("com.music.arabic.song.FileDownloader.broadcast.DOWNLOADING");
filter.addAction("com.music.arabic.song.FileDownloader.broadcast.PROGRESS");
filter.addAction("com.music.arabic.song.FileDownloader.broadcast.CANCELLED");
filter.addAction("com.music.arabic.song.FileDownloader.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
downloaderReceiver = new FileDownloaderReceiver();
if (null != downloaderReceiver) {
localBroadcastManager.registerReceiver(downloaderReceiver, filter);
}
}
if (null == saverReceiver) {
IntentFilter filter = new IntentFilter("com.music.arabic.song.AudioCacheSaver.broadcast.SAVED");
filter.addAction("com.music.arabic.song.AudioCacheSaver.broadcast.CANCELLED");
filter.addAction("com.music.arabic.song.AudioCacheSaver.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
saverReceiver = new AudioCacheSaverReceiver();
if (null != saverReceiver) {
localBroadcastManager.registerReceiver(saverReceiver, filter);
savingFileName = "";
}
}
if (null == loaderReceiver) {
IntentFilter filter = new IntentFilter("com.music.arabic.song.AudioCacheLoader.broadcast.LOADED");
filter.addAction("com.music.arabic.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
filter.addAction("com.music.arabic.song.AudioCacheLoader.broadcast.CANCELLED");
filter.addAction("com.music.arabic.song.AudioCacheLoader.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
loaderReceiver = new AudioCacheLoaderReceiver();
if (null != loaderReceiver) {
localBroadcastManager.registerReceiver(loaderReceiver, filter);
loadingFileName = "";
}
}
if (null == updaterReceiver) {
IntentFilter filter = new IntentFilter("com.music.arabic.song.AudioCacheUpdater.broadcast.SAVED");
filter.addAction("com.music.arabic.song.AudioCacheUpdater.broadcast.CANCELLED");
filter.addAction("com.music.arabic.song.AudioCacheUpdater.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
updaterReceiver = new AudioCacheUpdaterReceiver();
if (null != updaterReceiver) {
localBroadcastManager.registerReceiver(updaterReceiver, filter);
}
}
}

@Override
public void onDestroy() {
if (null != downloaderReceiver) {
localBroadcastManager.unregisterReceiver(downloaderReceiver);
downloaderReceiver = null;
}
if (null != saverReceiver) {
localBroadcastManager.unregisterReceiver(saverReceiver);
saverReceiver = null;
savingFileName = "";
}
if (null != loaderReceiver) {
localBroadcastManager.unregisterReceiver(loaderReceiver);
loaderReceiver = null;
loadingFileName = "";
}
if (null != updaterReceiver) {
localBroadcastManager.unregisterReceiver(updaterReceiver);
updaterReceiver = null;
}
// Receivers are unregistered first, so no worker result can change the map while the final save is
// queued. saveIfChanged saves under currentFileName.
saveIfChanged();
// Listeners are detached because the map can live on in the static table after this instance is
// gone.
if (null != cacheMap) {
cacheMap.statusListener = null;
cacheMap.deleteListener = null;
}
cacheMap = null;
super.onDestroy();
}

@Override
public void onLowMemory() {
super.onLowMemory();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
// The action selects one request; START and SET_ITEM do nothing beyond keeping the service
// started. START_NOT_STICKY tells the system not to restart the service after it is killed.
String action = intent.getAction();
if (action.equals("com.music.arabic.song.AudioCache.action.START")) {
} else if (action.equals("com.music.arabic.song.AudioCache.action.SAVE_CACHE")) {
String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
// A missing or empty FILENAME falls back to the current data file name.
if ((null == filename || 0 == filename.length()) && null != currentFileName && currentFileName.length() > 0) {
filename = currentFileName;
}
// ONLY_IF_CHANGED skips the save when there has been no activity since the last confirmed save.
boolean onlyIfChanged = intent.getBooleanExtra("com.music.arabic.song.extra.ONLY_IF_CHANGED", false);
if (!onlyIfChanged || hasPendingChanges()) {
saveFile(filename);
}
} else if (action.equals("com.music.arabic.song.AudioCache.action.LOAD_CACHE")) {
String filename = intent.getStringExtra("com.music.arabic.song.extra.FILENAME");
if ((null == filename || 0 == filename.length()) && null != currentFileName && currentFileName.length() > 0) {
filename = currentFileName;
}
// startLoader ignores an empty name and a name that is already loading.
startLoader(filename);
} else if (action.equals("com.music.arabic.song.AudioCache.action.SET_ITEM")) {
} else if (action.equals("com.music.arabic.song.AudioCache.action.DOWNLOAD")) {
String url = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
// OVERWRITE here means download even when a cached file exists; the FileDownloader intent itself
// always carries OVERWRITE false.
boolean reDownloadComplete = intent.getBooleanExtra("com.music.arabic.song.extra.OVERWRITE", false);
boolean autoplay = intent.getBooleanExtra("com.music.arabic.song.extra.AUTOPLAY", false);
PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT");
download(url, reDownloadComplete, autoplay, autoplayIntent);
} else if (action.equals("com.music.arabic.song.AudioCache.action.DELETE")) {
String url = intent.getStringExtra("com.music.arabic.song.extra.FROM_URI");
deleteCachedFile(url);
}
return Service.START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent intent) {
super.onTaskRemoved(intent);
}

@Override
public boolean onUnbind(Intent intent) {
return true;
}

@Override
public boolean deleteCachedFile(final String filename) {
if (null != cacheMap && null != filename && filename.length() > 0) {
if (NetworkChecker.isConnected() && cacheMap.isCached(filename)) {
final String filePath = cacheMap.getFilePath(filename);
if (null != filePath && filePath.length() > 0) {
File f = new File(filePath);
if (null != f && f.exists()) {
// Async delete from file system
new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
@Override
public void onComplete(boolean status) {
if (status) {
// Runs after the file is gone. The item stays tracked but becomes READY and non-persistent, so it
// can be downloaded again.
cacheMap.setPersistent(filename, false);
cacheMap.setStatus(filename, CacheItem.Status.READY);
broadcastDeleted(filename, filePath);
} else {
broadcastFailure(filename, getString(R.string.unable_to_delete_file, filePath));
}
}
}).execute(filePath);
return true;
} else {
// A tracked file that is already missing from disk is reset the same way, with no delete task and
// no broadcast.
cacheMap.setPersistent(filename, false);
cacheMap.setStatus(filename, CacheItem.Status.READY);
}
}
return true;
}
}
return false;
}

// AudioCacheApi ///////////////////////////////////////////////////////////////////////////////

private StatusListener mapStatusListener = new StatusListener() {

@Override
public void onStatusChanged(String key, CacheItem.Status status) {
// Every status change counts as activity, so the next saveIfChanged will write the map.
lastActivityTime = System.currentTimeMillis();
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.STATUS_CHANGE");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.STATUS", status.name());
intent.putExtra("com.music.arabic.song.extra.FILE", key);
localBroadcastManager.sendBroadcast(intent);
// After the broadcast, the change is also forwarded to the optional statusListener.
if (null != statusListener) {
statusListener.onStatusChanged(key, status);
}
}
};

@Override
public void setStatus(String fromUrl, CacheItem.Status status) {
if (null != cacheMap) {
cacheMap.setStatus(fromUrl, status);
}
}

@Override
public void setPersistent(String fromUrl, boolean persistent) {
if (null != cacheMap) {
cacheMap.setPersistent(fromUrl, persistent);
}
}

@Override
public CacheItem getItem(String fromUrl) {
if (null != cacheMap) {
return cacheMap.getItem(fromUrl);
}
// With no map, an empty item is returned instead of null.
return CacheItem.empty();
}

@Override
public boolean isTracked(String fromUrl) {
if (null != cacheMap) {
return cacheMap.isTracked(fromUrl);
}
return false;
}

final void saveFile(String filename) {
// Unlike saveIfChanged, this saves even when nothing changed, unless that file is already being
// saved.
startSaver(filename, cacheMap);
}

/**
* Starts saving the current cache map if it changed since the last save.
*/
private void saveIfChanged() {
if (hasPendingChanges()) {
startSaver(currentFileName, cacheMap);
}
}

/**
* Track timestamps from user activity and from saving data
*/
private boolean hasPendingChanges() {
// Example: activity at 1000 and a save confirmed at 1200 give false; a status change at 1300 makes
// it true again.
return lastActivityTime > lastSaveTime;
}

/**
* Queues a download of the given URL, keeping an existing cached file.
*/
@Override
public boolean queueDownload(String url) {
return download(url, false, false,null);
}

@Override
public boolean download(String url, boolean reDownloadComplete, boolean autoplay, PendingIntent autoplayIntent) {
// A URL already in flight returns true before activeDownloads is incremented or the foreground
// notification is shown.
if (isPending(url)) {
// Already in download queue
return true;
}
Notification notification = getNotificationBuilder().setContentText("").build();
// Every path below ends either in addPendingDownload, which leaves the count for the completion
// event, or in onDownloadDone, which undoes this increment.
++activeDownloads;
// startForeground uses the same notification id as the progress updates, so those updates replace
// this notification.
startForeground(R.id.audio_download_notification, notification);
if (null != cacheMap && null != url && url.length() > 0) {
if (!reDownloadComplete) {
// A cached URL whose file still exists is answered with ALREADY_IN_CACHE instead of a download. A
// cached URL whose file is gone falls through and is downloaded again.
if (cacheMap.isCached(url)) {
String path = cacheMap.getFilePath(url);
File f = new File(path);
if (null != f && f.exists()) {
cacheMap.setStatus(url, CacheItem.Status.READY);
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.ALREADY_IN_CACHE");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FROM_URI", url);
intent.putExtra("com.music.arabic.song.extra.TO_PATH", path);
localBroadcastManager.sendBroadcast(intent);
onDownloadDone();
return true;
}
}
}
if (!NetworkChecker.isConnected()) {
onDownloadDone();
return false;
}
// Setting QUEUED goes through mapStatusListener, which broadcasts the change and marks activity.
cacheMap.setStatus(url, CacheItem.Status.QUEUED);
File cacheDir = new File(cacheMap.getDirectory());
cacheDir.mkdirs();
// Save to the cache folder
String filename = cacheMap.createFileName(url);
// The name is stored before the intent is built, because getFilePath below reads it to form
// TO_PATH.
cacheMap.setFileName(url, filename);
Intent intent = new Intent(this, FileDownloader.class);
intent.putExtra("com.music.arabic.song.extra.FROM_URI", url);
intent.putExtra("com.music.arabic.song.extra.TO_PATH", cacheMap.getFilePath(url));
intent.putExtra("com.music.arabic.song.extra.ACCEPT_HEADER", "audio/*");
intent.putExtra("com.music.arabic.song.extra.AUTOPLAY", autoplay);
// The current data file name travels with the download and comes back in every FileDownloader
// broadcast, where it decides forCurrentFile.
intent.putExtra("com.music.arabic.song.extra.AUDIO_CACHE_FILENAME", currentFileName);
intent.putExtra("com.music.arabic.song.extra.TIMESTAMP", System.currentTimeMillis());
if (null != autoplayIntent) {
intent.putExtra("com.music.arabic.song.extra.AUTOPLAY_INTENT", autoplayIntent);
}
intent.putExtra("com.music.arabic.song.extra.OVERWRITE", false);
ArrayList<String> unacceptableTypes = new ArrayList<>();
unacceptableTypes.add("text/html");
intent.putStringArrayListExtra("com.music.arabic.song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
startService(intent);
// Added after startService. The DOWNLOADING broadcast adds the URL again, which the set ignores.
addPendingDownload(url);
return true;
}
onDownloadDone();
return false;
}

@Override
public void setProgress(String key, int progress) {
if (null != cacheMap) {
cacheMap.setProgress(key, progress);
}
}

@Override
public boolean isCachedFile(String url) {
if (null != cacheMap) {
return cacheMap.isCached(url);
}
return false;
}

@Override
public String getFilePath(String url) {
if (null != cacheMap) {
return cacheMap.getFilePath(url);
}
return "";
}

// Utilities ///////////////////////////////////////////////////////////////////////////

private NotificationCompat.Builder getNotificationBuilder() {
if (null == notificationBuilder) {
notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
.setContentTitle(getString(R.string.status_downloading))
.setCategory(NotificationCompat.CATEGORY_SERVICE)
.setSmallIcon(android.R.drawable.stat_sys_download)
.setTicker("")
.setOnlyAlertOnce(true)
.setOngoing(true)
.setShowWhen(false);
}
return notificationBuilder;
}

/**
 * Created lazily; adding the same URL twice keeps a single entry.
 */
private void addPendingDownload(String url) {
if (null == pendingDownloads) {
pendingDownloads = new ArraySet<>();
}
pendingDownloads.add(url);
}

private void removePendingDownload(String url) {
if (null != pendingDownloads) {
pendingDownloads.remove(url);
if (pendingDownloads.isEmpty()) {
pendingDownloads = null;
}
}
}

boolean isPending(String url) {
return null != pendingDownloads && null != url && pendingDownloads.contains(url);
}

private void onDownloadDone() {
// The count is clamped at zero, so extra calls cannot push it negative. When it reaches zero, the
// map is saved if it changed and the foreground notification is removed.
--activeDownloads;
if (activeDownloads <= 0) {
activeDownloads = 0;
saveIfChanged();
stopForeground(true);
}
}

/**
* Switches to the cache map of the given file, merging the current map into it if desired.
* Starts loading the file when no map for it is known yet.
*/
void switchCache(String newFilename, boolean merge) {
// Example: switching to "b" with no map in the table installs a new empty map under "b" and starts
// loading it. If a map exists, the current one is merged into it unless both are the same object.
AudioCacheMap newCacheMap = getCacheMap(newFilename);
if (null == newCacheMap) {
cacheMap = new AudioCacheMap(mapDeleteListener);
cacheMap.statusListener = mapStatusListener;
putCacheMap(newFilename, cacheMap);
startLoader(newFilename);
} else {
newCacheMap.deleteListener = mapDeleteListener;
newCacheMap.statusListener = mapStatusListener;
if (merge && null != cacheMap && newCacheMap != cacheMap) {
// Merge the current map into the new one
newCacheMap.merge(cacheMap);
}
cacheMap = newCacheMap;
}
// Set last in both branches, so later downloads stamp the new name.
currentFileName = newFilename;
}

/**
* Takes over the loaded map of another file, merging the current map into it,
* then deletes that file and marks it as not found.
*/
boolean mergeCache(String newFilename) {
// An empty name, the current file's own name, or a file with no loaded map returns false and
// changes nothing.
if (null == newFilename || newFilename.length() <= 0 || newFilename.equals(currentFileName)) {
return false;
}
AudioCacheMap oldCacheMap = getCacheMap(newFilename);
if (null == oldCacheMap) {
return false;
}
oldCacheMap.deleteListener = mapDeleteListener;
oldCacheMap.statusListener = mapStatusListener;
if (oldCacheMap != cacheMap && null != cacheMap) {
// Merge the current map into the loaded one
oldCacheMap.merge(cacheMap);
}
cacheMap = oldCacheMap;
// The merged map now belongs to the current file; the other file's entry is removed from the table
// at the end.
putCacheMap(currentFileName, cacheMap);
// Delete the other file's data
File f = getFileStreamPath(newFilename);
String path = f.getAbsolutePath();
if (f.exists()) {
new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
@Override
public void onComplete(boolean status) {
}
}).execute(path);
}
// Marked not found so that isNotFound reports it once its data file is deleted.
markNotFound(this, newFilename);
putCacheMap(newFilename, null);
return true;
}

/**
* Load items map into tracker from filesystem data file
*/
private void startLoader(String filename) {
// Skips an empty name and a name already loading, so repeated requests start the loader only once.
if (null == filename || filename.length() <= 0 || filename.equals(loadingFileName)) {
return;
}
Intent loadIntent = new Intent(this, AudioCacheLoader.class);
loadIntent.putExtra("com.music.arabic.song.extra.FILENAME", filename);
loadingFileName= filename;
startService(loadIntent);
// A load started directly also satisfies a deferred request for the same file.
if (filename.equals(pendingLoadFileName)) {
pendingLoadFileName = "";
}
}

/**
* Save items map into filesystem data file
*/
private void startSaver(String filename, AudioCacheMap saveMap) {
// Skips empty names, a null map, and a file whose save is still running; that save's SAVED,
// CANCELLED or ERROR result frees the slot.
if (null == filename || filename.length() <= 0
|| null == saveMap
|| filename.equals(savingFileName)) {
return;
}
Intent saveIntent = new Intent(this, AudioCacheSaver.class);
// The map is put in the static table under this name before the saver starts, pairing the file
// being saved with its map.
putCacheMap(filename, saveMap);
saveIntent.putExtra("com.music.arabic.song.extra.FILENAME", filename);
savingFileName = filename;
// ContextCompat.startForegroundService calls startForegroundService on Android O and later, and
// startService on earlier versions.
ContextCompat.startForegroundService(this, saveIntent);
}

private void startUpdater(final String filename, final String key, final String path, Intent intent) {
if (null == filename || filename.isEmpty() || null == key || key.isEmpty() || null == path || path.isEmpty()) {
return;
}
// The downloader broadcast's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
// updater and come back in its SAVED broadcast. The three explicit extras then override any
// copies.
Intent putIntent = new Intent("com.music.arabic.song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
if (null != intent) {
putIntent.putExtras(intent.getExtras());
}
putIntent.putExtra("com.music.arabic.song.extra.AUDIO_CACHE_FILENAME", filename);
putIntent.putExtra("com.music.arabic.song.extra.KEY", key);
putIntent.putExtra("com.music.arabic.song.extra.PATH", path);
ContextCompat.startForegroundService(this, putIntent);
}

/**
* Lookup cacheMap from an internal list
* @return AudioCacheMap or null
*/
public static AudioCacheMap getCacheMap(String filename) {
AudioCacheMap cacheMap = null;
// Returns null for an empty name or before any map has been stored.
if (null != filename && filename.length() > 0 && null != cacheMaps) {
cacheMap = cacheMaps.get(filename);
}
return cacheMap;
}

/**
* Save cacheMap into an internal list, or remove it when cacheMap is null
*/
public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
if (null == filename || filename.length() <= 0) {
return;
}
if (null == cacheMaps) {
// Created on first store. ConcurrentHashMap rejects null values, so a null map removes the entry
// instead.
cacheMaps = new ConcurrentHashMap<>();
}
if (null != cacheMap) {
cacheMaps.put(filename, cacheMap);
} else {
cacheMaps.remove(filename);
}
}

/**
* Whether the given file was marked as not found
*/
static boolean isNotFound(Context context, String fileName) {
boolean notFound = false;
// Reads a flag keyed as "notfound_" plus the file name from the service's private preferences; it
// is false if the file was never marked.
if (fileName.length() > 0) {
SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
if (null != prefs) {
notFound = prefs.getBoolean("notfound_" + fileName, false);
}
}
return notFound;
}

/**
* Marks the given file as not found
*/
private static void markNotFound(Context context, String fileName) {
if (null == fileName || fileName.length() <= 0) {
return;
}
SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
if (null != prefs) {
SharedPreferences.Editor edit = prefs.edit();
if (null != edit) {
edit.putBoolean("notfound_" + fileName, true);
// apply writes to disk asynchronously, while the in-memory preferences see the flag at once.
edit.apply();
}
}
}

private static String baseName(String path) {
if (null == path) {
return "";
}
// Falls back to a backslash only when no forward slash is present; a path with neither is returned
// whole.
int index = path.lastIndexOf('/');
if (index < 0) {
index = path.lastIndexOf('\\');
}
if (index >= 0) {
path = path.substring(index + 1);
}
return path;
}

/**
 * A generic error with an empty FILE extra and no message, unlike broadcastFailure.
 */
final void broadcastError() {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.ERROR");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FILE", "");
localBroadcastManager.sendBroadcast(intent);
}

final void broadcastLoaded(String filename) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.LOADED");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FILENAME", filename);
localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String filename) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.CANCELLED");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FILENAME", filename);
localBroadcastManager.sendBroadcast(intent);
}

/**
 * Uses the same ERROR action as broadcastError but carries the key and a message.
 */
final void broadcastFailure(final String key, final String message) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.ERROR");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.ERROR_MESSAGE", message);
intent.putExtra("com.music.arabic.song.extra.FILE", key);
localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded(final String fromUri, final String filePath) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.DOWNLOADED");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FROM_URI", fromUri);
intent.putExtra("com.music.arabic.song.extra.TO_PATH", filePath);
localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloading(final String fromUri, final String filePath) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.DOWNLOADING");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FROM_URI", fromUri);
intent.putExtra("com.music.arabic.song.extra.TO_PATH", filePath);
localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted(final String fromUri, final String filePath) {
Intent intent = new Intent();
intent.setAction("com.music.arabic.song.AudioCache.broadcast.DELETED");
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra("com.music.arabic.song.extra.FROM_URI", fromUri);
intent.putExtra("com.music.arabic.song.extra.TO_PATH", filePath);
localBroadcastManager.sendBroadcast(intent);
}

}
