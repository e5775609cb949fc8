/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts. Each step's
 * status is kept both in a field and in shared preferences, where the static readStatus helpers
 * let other components poll it. The loaded or expanded playlist sits in a static field shared by
 * all instances and callers. A CANCEL intent acts in onStartCommand as it arrives, flagging the
 * in-flight loader or expander so the running job ends in a cancelled status.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579663888_2aac0492ce_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * onHandleIntent replaces it only after a successful LOAD or EXPAND, and SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND this instance
     * handles ends in a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1579663888_2aac0492ce_PlaylistManager() {
        super("Audioplayer_1579663888_2aac0492ce_PlaylistManager");
    }

    /**
     * Common prefix of the action and broadcast names used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix(){
    	return "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.";
    }
    
    /**
     * Builds an explicit LOAD intent addressed to this service; starting it is left to the caller.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1579663888_2aac0492ce_PlaylistManager.class);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
        
        return intent;
    }
    
    /**
     * These checks read the persisted status, so they report the last status written, which stays
     * in the preferences after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = Audioplayer_1579663888_2aac0492ce_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = Audioplayer_1579663888_2aac0492ce_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context){
    	PlaylistStatus status = Audioplayer_1579663888_2aac0492ce_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    //retrieve status from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper context){
    	// UNKNOWN is returned when the preference file has no STATUS entry yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sharedPreferences = context.getSharedPreferences("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if(sharedPreferences != null){
    		// valueOf throws IllegalArgumentException for a string that names no constant;
    		// writeStatusPref stores name(), which round-trips.
    		if(sharedPreferences.contains("STATUS"))
    			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
    	}
        return status;
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below needs this manager, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
		// A SAVING status means the worker thread is writing through loader right now, so the
		// writer is not flagged.
		if (status == PlaylistStatus.SAVING) {
			// a running save is left to finish
		} else {
			// stop a load that is still in progress
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during an EXPAND that would
		// save afterwards.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

        super.onDestroy();
    }

   
    @Override
    protected void onHandleIntent(Intent intent){
        // Runs on the worker thread; intents are handled one at a time in the order they were
        // queued.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.LOAD".equals(action)) {
            	// Set before the filename is checked, so readStatus reports LOADING while the file
            	// is opened.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME");
            	// Without the extra the age limit defaults to 86,400,000 ms, which is 24 hours;
            	// createLoadIntent always sets 0.
            	long maxAgeMillisecs = intent.getLongExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            	
            	Playlist playlist = null;
            	// A null or empty filename ends with ERROR_LOADING; the error broadcast carries an
            	// empty FILENAME extra for "" and none for null.
            	if(filename != null && !"".equals(filename))
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename,null);
            		return;
            	}

				// expander may still hold the one from an earlier EXPAND in this instance, so a
				// cancelled earlier expansion also makes this load report CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent responseBroadcast = new Intent();
						responseBroadcast.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.broadcast.PLAYLIST_LOADED");
						responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
						responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(responseBroadcast);
					} else {
						Intent responseBroadcast = new Intent();
						responseBroadcast.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status is what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS", status.name());
						responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(responseBroadcast);
					}
				} else {
					// currentPlaylist is not replaced here, although loadPlaylist may already have
					// passed a loaded playlist to AudioService.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}

            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands whatever the static field holds when this intent is handled, not when it
            	// was sent.
            	Playlist playlist = currentPlaylist;
            	if(playlist != null){
            		String playlistIdentifier = playlist.id;
            		// Missing resource extras default to 0, which is never a valid resource id, so
            		// getStringArray would throw Resources.NotFoundException.
            		int filesResourceId = intent.getIntExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResourceId = intent.getIntExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResourceId = intent.getIntExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResourceId = intent.getIntExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME");
            		// An empty filename turns saving off; a null one does not, and savePlaylist
            		// then rejects it and reports ERROR_SAVING after a successful expansion.
            		boolean saveAfterExpanding = "".equals(filename) ? false: intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
            		Playlist expandedPlaylist = null;
            		// An earlier CANCEL stops the job here, before any resources are read.
            		if(cancelled){
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			sendErrorBroadcast(null, playlist.id);
            			return;
            		}
            		else {
            			Resources res = getResources();
            			if(res != null){
                    		// Kept in the field so a CANCEL in onStartCommand or onDestroy can
                    		// reach it while expand runs.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if(expander != null){
                    			String[] fileNames = res.getStringArray(filesResourceId);
                    			String[] titles = res.getStringArray(titlesResourceId);
                    			String[] descriptions = res.getStringArray(descriptionsResourceId);
                    			String[] trackTypes = res.getStringArray(trackTypesResourceId);
                    		  	
                    			// The expanded playlist takes its description, link, author and image from
                    			// the source playlist.
                    			expander.description = playlist.description;
                    			expander.link = playlist.link;
                    			expander.author = playlist.author;
                    			expander.image = playlist.image;
                    			
                    			// If the expander is cancelled during expand, the result is
                    			// discarded by the isCancelled check below.
                    			expandedPlaylist = expander
                    				.expand(fileNames, titles, descriptions, trackTypes)
                    				.build();
                    		}
            			}
            		}
            		
            		//check if expanding was cancelled and handle
            		if(expander == null || !expander.isCancelled()){
	                    // Null here means getResources gave null or build returned nothing; both
	                    // end with ERROR_EXPANDING and the source playlist's id.
	                    if(expandedPlaylist != null){
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	// AudioService is told before currentPlaylist is replaced and the
	                    	// broadcast is sent.
	                    	AudioService.onPlaylistExpanded(expandedPlaylist);
	                    	Intent responseBroadcast = new Intent();
	                    	responseBroadcast.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    	responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    	currentPlaylist = expandedPlaylist;
	                    	responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                    	broadcastManager.sendBroadcast(responseBroadcast);
	                    	
	                    	// Receivers see PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
	                    	// error, while status moves on to SAVING and then SAVED or
	                    	// ERROR_SAVING.
	                    	if(saveAfterExpanding)
	                    		savePlaylist(expandedPlaylist, filename);
	                    }
	            		else{
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			sendErrorBroadcast(null, playlistIdentifier);
	            		}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistIdentifier);
            		}
            	}
            	else {
            		// No current playlist to expand, so the error broadcast carries neither
            		// filename nor playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}

            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.SAVE".equals(action)){
            	// Set before savePlaylist's own checks, so SAVING shows briefly even when the save
            	// is rejected at once.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME");
            	// Saves whatever currentPlaylist holds when this intent is reached; a null
            	// playlist or filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.CANCEL".equals(action)){
            	// handled in onStartCommand, nothing to do here
            }
        }
    }
    
    
    // signal a cancel order
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
    	// effect while an earlier job is still running.
    	if(intent != null){
            String action = intent.getAction();
            boolean cancelLoadingAction = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.action.CANCEL".equals(action);

    		if(cancelLoadingAction){
    			cancelled = true;  // also seen by intents still waiting in the queue
    			
    			if(loader != null)
    				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			
    			if(expander != null)
    				expander.cancel();
    			
    			// The intent is still handed to super below and queued like any other;
    			// onHandleIntent does nothing for CANCEL.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        // A new PlaylistFile for each load, kept in the field so onStartCommand and onDestroy can
        // mark it cancelled during open or read.
        loader = new Playlist.PlaylistFile();
            try {
            	// Taken before open, so the age is measured from the start of the load rather than
            	// from when opening finished.
            	long startTime = System.currentTimeMillis();
                loader.open(this, filename);
						// A loader cancelled without failing returns null with status still
						// LOADING; onHandleIntent then sees the cancel and reports
						// CANCELLED_LOADING.
						if (!loader.isCancelled() && !loader.hasFailed()) {
							// With maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before
							// startTime, age is 90,000,000, above the limit, so the result is
							// STALE and null; a timestamp after startTime gives a negative age and
							// is stale too.
							long age = startTime - loader.timestampMillis;
							if (maxAgeMillisecs > 0) {
								// a playlist older than maxAgeMillisecs counts as stale
								if (age < 0 || age > maxAgeMillisecs) {
									setStatus(PlaylistStatus.STALE);
									return playlist;
								}
							}
							// Reached only after the age check passes, so a stale file is opened
							// but never read.
							playlist = loader.read(this);

							setStatus(PlaylistStatus.FRESH);

							// hand the loaded playlist to the service
							AudioService.onPlaylistLoaded(playlist);
						} else if (loader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
            } catch (FileNotFoundException ex) {
            	// FileNotFoundException is a subclass of IOException, so catching it first is what
            	// yields NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);	
            } catch (IOException ex){
            	ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);	
            }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename){
    	// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
    	if(playlist != null && filename != null && !"".equals(filename)){
    		setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a writer for this playlist; onDestroy leaves it alone while
            // status is SAVING, but a CANCEL in onStartCommand still marks it cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null){
                try {
    		        loader.write(this, filename);
    		        
    		        setStatus(PlaylistStatus.SAVED);
    		        sendPlaylistSavedBroadcast(filename);
    		        // Returning skips the error path below; an IOException falls through to it.
    		        return;
    		        
    		    } catch (IOException ex) {
    		        ex.printStackTrace();
    		    }	
            }
    	}
		// reached when a prerequisite or the save itself fails
    	setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
    }
    
    /**
     * Reports a finished save with the filename it was written to.
     */
    private void sendPlaylistSavedBroadcast(String filename){
        Intent responseBroadcast = new Intent();
		responseBroadcast.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.broadcast.PLAYLIST_SAVED");
        responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(responseBroadcast);
    }
    
    /**
     * The STATUS extra is the current status field, so callers set the failure status first; the
     * filename and id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistIdentifier){
        Intent responseBroadcast = new Intent();
		responseBroadcast.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager.broadcast.ERROR");
        responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        	responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        if(playlistIdentifier != null)
        	responseBroadcast.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
        broadcastManager.sendBroadcast(responseBroadcast);
    }
    
	private void setStatus(PlaylistStatus aStatus){
		status = aStatus;
		// store in preferences so that readStatus can report it to other components
		writeStatusPref("STATUS", status);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status){
		SharedPreferences preferences = getSharedPreferences("com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579663888_2aac0492ce.PlaylistManager",
				Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, which for every setStatus
				// call here is the worker thread.
				editor.commit();
			}
		}
	}

}
