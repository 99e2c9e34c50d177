/*
 * Keeps the on-disk snapshot and video folders under a megabyte ceiling and a policy, both read
 * from the active session's configuration JSON, by pausing recording or deleting old data.
 * checkStorageSize is the entry point: it measures both folders, adds a 25% margin and compares
 * the result with the ceiling. Within the limit, it clears the pause flag. Over the limit, the
 * KEEP_OLD policy pauses the active session. KEEP_NEW deletes the directory and database records
 * of the oldest session that is not active, or, when there is no such session, up to about 4 MB of
 * snapshots from the first window directory found. The cleanupInProgress and creatingVideo flags
 * make checks return early while a cleanup or a video build is running.
 */
package norroren.com.helper;

import android.content.Context;
import android.os.Handler;

import norroren.com.Norroren;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.LifecycleCallback;
import norroren.com.model.EventUpload;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionProperty;

import com.orm.SugarRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class StorageLimitHelper {
    private Context context;
    private ScreenRecordingHelper screenRecordingHelper;
    private ConfigureHelper configureHelper;
    /**
     * Default ceiling in MB, replaced by baseConfig.maxStorageAllowance once configuration loads;
     * compared against the measured size plus the 25% margin.
     */
    private float maxStorage = 100; // In MB
    private STORAGEPOLICY storagePolicy = STORAGEPOLICY.KEEP_NEW;
    /**
     * Set when KEEP_OLD pauses the session and cleared when a later check finds storage within the
     * limit; while it is set, enforceStorageLimit leaves existing session directories and their
     * records in place.
     */
    public boolean didStopDueToStorageLimit = false;
    private boolean creatingVideo = false;
    private boolean cleanupInProgress = false;

    /**
     * Names of snapshot files removed by the snapshot branch of enforceStorageLimit; cleared on
     * each configuration load and when video creation finishes.
     */
    public List<String> deletedFileNames = new ArrayList<>();

    public static StorageLimitHelper instance = null;

    private StorageLimitHelper(Context context){
        this.context = context;
        this.screenRecordingHelper = ScreenRecordingHelper.getInstance(context);
        this.configureHelper = ConfigureHelper.getInstance(context);
        loadConfiguration();
    }

    /**
     * The context from the first call is the one kept; later calls return the same instance
     * whatever context they pass.
     */
    public static StorageLimitHelper getInstance(Context context){
        if (instance == null){
            instance = new StorageLimitHelper(context);
        }
        return instance;
    }

    /**
     * Runs from the constructor, so the policy and ceiling stay at their defaults until a session
     * exists and its configuration parses.
     */
    private void loadConfiguration(){
        deletedFileNames.clear();
        Session activeSession = LifecycleCallback.getInstance(context).getSession();
        if (activeSession != null) {
            try{
                JSONObject sourceConfig = new JSONObject(activeSession.getSessionProperty().getConfiguration());
                String storagePolicyStr = (String)configureHelper.getConfiguration(sourceConfig,"baseConfig.storagePolicy");
                // Case-insensitive match, so "KEEP-NEW" also selects KEEP_NEW; any other value
                // leaves the current policy unchanged.
                if(storagePolicyStr.toLowerCase().equals("keep-new")){
                    this.storagePolicy = STORAGEPOLICY.KEEP_NEW;
                }else if(storagePolicyStr.toLowerCase().equals("keep-old")){
                    this.storagePolicy = STORAGEPOLICY.KEEP_OLD;
                }
                // The value is cast to int, so a non-integer config value throws and the catch
                // below keeps the previous ceiling, although the policy may already have been
                // updated.
                this.maxStorage = (int)configureHelper.getConfiguration(sourceConfig,"baseConfig.maxStorageAllowance");
            }catch (Exception ex){
                Timber.e("Error getting max storage from config");
            }
        } else {
            // With no active session yet, it retries in 800 ms on the calling thread's Looper and
            // keeps retrying until a session appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadConfiguration();
                }
            }, 800);
        }
    }

    /**
     * At each level it takes the first entry that listFiles returns as the oldest. It returns null
     * when the base directory is missing or empty, or when no window directory or snapshot list is
     * found.
     */
    private File[] findOldestSnapshotFiles(){
        File baseSnapshotStorage = screenRecordingHelper.getBaseSnapshotStorageDirectory();
        if(baseSnapshotStorage.exists()) {
            // Look for the first session directory
            File[] sessionDirectories = baseSnapshotStorage.listFiles();
            File oldestSessionDirectory = null;
            if (sessionDirectories.length > 0) {
                oldestSessionDirectory = sessionDirectories[0];
            }
            File oldestWindowDirectory = null;
            File[] windowDirectories;
            if (oldestSessionDirectory != null && oldestSessionDirectory.exists()
                    && (windowDirectories = oldestSessionDirectory.listFiles()) != null) {
                // Look for the first window directory
                if (windowDirectories.length > 0) {
                    oldestWindowDirectory = windowDirectories[0];
                }
            }
            File[] snapshotFiles;
            if (oldestWindowDirectory != null && oldestWindowDirectory.exists()
                    && (snapshotFiles = oldestWindowDirectory.listFiles()) != null) {
                // look for snapshot files inside of the oldest window directory
                return sortFiles(snapshotFiles);
            }
        }
        return null;
    }

    private void enforceStorageLimit(){
        cleanupInProgress = true;
        try {
            boolean checkedAll = false;
            do {
                norroren.com.model.Session oldestSession = findOldestSession();
                if(oldestSession == null){
                    //check if we can delete a snapshot from the oldest window
                    File[] snapshotFiles = findOldestSnapshotFiles();
                    double bytesDeleted = 0;
                    for (int i = 0; i < snapshotFiles.length; i++) {
                        // The check runs before each file is deleted, so the file that crosses 4
                        // MB is still removed; with 1.5 MB files, three are deleted (4.5 MB) and
                        // the fourth is kept. Bytes count toward the total even when delete()
                        // fails.
                        if((bytesDeleted /1024 /1024) >= 4){
                            // Stop after about 4 MB of snapshots have been deleted
                            checkedAll = true;
                            break;
                        }
                        File f = snapshotFiles[i];
                        bytesDeleted += f.length();
                        if(f.delete()){
                            deletedFileNames.add(f.getName());
                            Timber.e("deleted " + f.getName() + " due to Norroren internal storage limit");
                        }
                    }
                    // Reaching the snapshot branch always ends the loop after this single pass,
                    // whether or not storage is now within the limit.
                    checkedAll = true;
                }else{
                    // Each session's snapshots live in a directory named by its sessionId under
                    // the base snapshot directory.
                    String oldestSessionPath = screenRecordingHelper.getBaseSnapshotStorageDirectory() + "/" + oldestSession.sessionId;
                    File f = new File(oldestSessionPath);
                    if (f.exists()) {
                        // only delete while recording is not stopped due to the storage limit
                        if (!didStopDueToStorageLimit) {
                            // delete the directory
                            deleteRecursively(f);
                            deleteSessionRecords(oldestSession.sessionId);
                        }
                    }else{
                        // no folder for this session, delete the records
                        deleteSessionRecords(oldestSession.sessionId);
                    }
                }
            } while (!isStorageWithinLimit() && !checkedAll);

            //reset
            cleanupInProgress = false;
        }catch (Exception ex){
            //reset
            cleanupInProgress = false;
        }
    }

    public enum STORAGEPOLICY {
        KEEP_NEW, KEEP_OLD
    }

    /**
     * The where-clause "1" matches every row. It returns the first row, in query order, whose
     * sessionId differs from the active session's, or null when the table is empty or holds only
     * the active session.
     */
    private norroren.com.model.Session findOldestSession(){
        List<norroren.com.model.Session> oldestSessions = SugarRecord.find(norroren.com.model.Session.class, "1", null);
        if (oldestSessions.isEmpty()) {
            return null;
        } else {
            norroren.com.model.Session oldestSession = null;
            Session activeSession = LifecycleCallback.getInstance(context).getSession();
            for (norroren.com.model.Session session: oldestSessions) {
                // Once a session is chosen, the remaining rows are skipped.
                if(oldestSession != null) continue;
                if(activeSession != null && session.sessionId.equals(activeSession.getSessionProperty().getSessionId())){
                    continue;
                }
                oldestSession = session;
            }
            return oldestSession;
        }
    }
    /**
     * Only clears the flag and logs; it does not itself unpause the session.
     */
    private void resumeAfterStorageCheck(){
        if(didStopDueToStorageLimit){
            Timber.e("Restarting Norroren : Storage available");
        }
        didStopDueToStorageLimit = false;
    }
    /**
     * Pauses the active session only when the flag first turns on; repeated calls just keep the
     * flag set.
     */
    private void stopForStorageLimit(){
        if(didStopDueToStorageLimit == false){
            Session activeSession = LifecycleCallback.getInstance(context).getSession();
            if(activeSession != null) {
                activeSession.pauseSession();
            }
            Timber.e("Stopping Norroren due to storage limitation");
        }
        didStopDueToStorageLimit = true;

    }

    private boolean isStorageWithinLimit(){
        // Before initialization it always reports "over the limit".
        if (Norroren.isInitialized == false) {
            return false;
        }
        double snapshotSize = 0;
        double videoSize = 0;
        if(screenRecordingHelper != null) {
            File snapshotPath = screenRecordingHelper.getBaseSnapshotStorageDirectory();
            if(snapshotPath != null){
                snapshotSize = computeFolderSize(snapshotPath);
            }
            File videoPath = screenRecordingHelper.getBaseVideoStorageDirectory();
            if(videoPath != null){
                videoSize = computeFolderSize(videoPath);
            }
        }
        // Bytes are converted to MB, then the margin is added: 60 MB of snapshots plus 20 MB of
        // videos gives 80 MB, then 100 MB, which is not below the default ceiling of 100, so
        // storage counts as over.
        double totalFolderSize = (snapshotSize +videoSize) / 1024 / 1024;

        // Adding a 25% margin to the measured folder size
        totalFolderSize = totalFolderSize + (totalFolderSize * 0.25);
        Timber.d("Total Storage used : " + totalFolderSize + " MB");

        return totalFolderSize < maxStorage;
    }

    /**
     * Sums file lengths recursively through subdirectories; a missing directory counts as 0.
     */
    private static double computeFolderSize(File directory) {
        if (directory.exists()) {
            double length = 0;
            for (File file : directory.listFiles()) {
                if (file.isDirectory())
                    length += computeFolderSize(file);
                else
                    length += file.length();
            }
            return length;
        }
        return 0;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; failed
     * deletions are not reported.
     */
    public void deleteRecursively(File f){
        File[] children = f.listFiles();
        if(children != null) {
            for(File c: children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /**
     * Removes the session's rows from four tables by SESSION_ID, with the Session row last, so
     * findOldestSession will no longer return it.
     */
    private void deleteSessionRecords(String sessionId) {
        //delete all session records
        SugarRecord.deleteAll(SessionDuration.class, "SESSION_ID = ?", sessionId);
        SugarRecord.deleteAll(SessionProperty.class, "SESSION_ID = ?", sessionId);
        SugarRecord.deleteAll(EventUpload.class, "SESSION_ID = ?", sessionId);
        SugarRecord.deleteAll(norroren.com.model.Session.class, "SESSION_ID = ?", sessionId);
    }

    /**
     * While creatingVideo is true, checkStorageSize does nothing; the true-to-false transition
     * empties deletedFileNames.
     */
    public void setCreatingVideo(boolean status){
        if (creatingVideo && !status) {
            // video creation just finished. Cleanup.
            deletedFileNames.clear();
        }
        creatingVideo = status;
    }

    public void checkStorageSize(){
        if (Norroren.isInitialized == false) {
            return;
        }
        // Skipped while a cleanup or a video build is running, so deletion never overlaps either
        // one.
        if(cleanupInProgress || creatingVideo){
            // Avoid executing this method multiple times at the same time
            return;
        }
        try {
            if(isStorageWithinLimit()){
                if(didStopDueToStorageLimit){
                    resumeAfterStorageCheck();
                }
            }else{
                switch (storagePolicy){
                    case KEEP_OLD:
                        stopForStorageLimit();
                        break;
                    case KEEP_NEW:
                        // recursively delete session records and files (oldest first) until we are within limit
                        enforceStorageLimit();
                        break;
                }

            }
        } catch (Exception ex) {
            Timber.e("error checking storage "+ex.getMessage());
        }
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    public File[] sortFiles(File[] files){
        // sort by the number between the first '_' and the last '.' of the name (0 if none)
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return parseFileIndex(a.getName()) - parseFileIndex(b.getName());
            }
            private int parseFileIndex(String name) {
                try {
                    // The index is the text between the first '_' and the last '.': "snap_12.jpg"
                    // gives 12. "a.jpg" has no '_', so the substring is "a", parsing fails, and it
                    // sorts as 0.
                    return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')));
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        return files;
    }
}
