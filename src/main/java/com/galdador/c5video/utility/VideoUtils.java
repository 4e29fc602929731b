/*
 * Keeps two static video playlists, one per playlist type (slot 0 for the controller, slot 1 for
 * the player), each with an optional DBManager, and offers helpers to fill them from the database,
 * from an array or from PlayToItem lists. The same slots are read back by position or by dbId, or
 * converted to PlayToItem or BasePlayToItem lists. openPlayer turns a UI list into DlnaVideo
 * entries, stores them in the player slot and starts VideoPlayer at the chosen position. Each
 * create call first releases its slot, so the previous array and manager are dropped. Also holds
 * small helpers for MIME lookup, relaunching, cache-file moves and the overlay permission dialog.
 */
package com.galdador.c5video.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.service.BasePlayToItem;
import com.galdador.c5video.service.PlayToItem;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoUtils {
	
	private static final String TAG = "VideoUtils";
	/**
	 * Number of playlist slots; every type argument below indexes arrays of this size, so any
	 * value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_PLAYLIST_ARRAY_SIZE = 2;
	
	/**
	 * Per-slot manager; it stays null after a release or after the array or PlayToItem variants of
	 * createVideoPlaylist.
	 */
	private static DBManager[] mDBManager = new DBManager[MAX_PLAYLIST_ARRAY_SIZE];
	
	private static DlnaVideo[][] mVideoItems = new DlnaVideo[MAX_PLAYLIST_ARRAY_SIZE][]; 
	/**
	 * Shared across calls so a dialog that is still showing can be dismissed before a new one
	 * replaces it.
	 */
	private static AlertDialog sRequestPermissionDialog = null;
	
	/**
	 * Values double as slot indices into mDBManager and mVideoItems.
	 */
	public interface VideoPlaylistType {
		public static int TYPE_VIDEO_CONTROLLER = 0;
		public static int TYPE_VIDEO_PLAYER = 1;
	}
	
	public final static String PLAYSTATE_CHANGED = "com.galdador.android.clearfi.media.videoplaystatechanged";
	public final static String META_CHANGED = "com.galdador.android.clearfi.media.videometachanged";
	public final static String POSITION_UPDATE = "com.galdador.android.clearfi.media.positionupdated";
	
	public final static int MSG_DLNASERVICE_CONNECTED = 1;
	public final static int MSG_QUIT = 2;
	public final static int MSG_POSITION_REFRESH = 3;
	
	public final static int VIDEO_POSITION_UPDATE_FREQUENCY = 500;
	
	public final static String TEMP_DIR = "temp";
	
	/**
	 * Returns null unless the last create call for this slot was the database-backed variant.
	 */
	public static DBManager getDBManager(int type)
	{
		return mDBManager[type];
	}
	
	/**
	 * The player slot loads every video of mediaType from position 0 up to the current count,
	 * while the controller slot loads only the rows in selectedID; with a zero count or null IDs
	 * the slot stays null and getVideoPlaylistLength reports -1.
	 */
	public static void createVideoPlaylist(Context context, int type, int mediaType, boolean isSelectedlist, long[] selectedID) {
		releaseVideoPlaylist(type);
		
		mDBManager[type] = new DBManager(context);
		
        if (type == VideoPlaylistType.TYPE_VIDEO_PLAYER) {
        	int count = (int) mDBManager[type].getVideoCount(mediaType);
            if (count > 0) {
                mVideoItems[type] = mDBManager[type].getVideoByPos(0, count, mediaType);
            }
        } else {
            if(selectedID != null)
            	mVideoItems[type] = mDBManager[type].getVideo(selectedID, mediaType);
        }
	}
	
	/**
	 * Stores the caller's array reference itself, with no DBManager, so a later release of this
	 * slot also nulls the caller's elements.
	 */
	public static void createVideoPlaylist(Context context, int type, DlnaVideo[] dlnaVideoList) {
		releaseVideoPlaylist(type);
		
		mVideoItems[type] = dlnaVideoList;
		
	}
	
	/**
	 * Returns -1 for a null list, otherwise the number of converted items; for example [item,
	 * null, item] yields 2. When that number is 0 the slot stays null, so the length query reports
	 * -1 even though 0 was returned.
	 */
	public static int createVideoPlaylist(Context context, int type, List<PlayToItem> playToList) {    
	    releaseVideoPlaylist(type);
	    
	    int resultNum = -1;
	    if(playToList == null) {
	        L.w(TAG, "createVideoPlaylist fail, playToItems is null");
	        return resultNum;
	    }
        ArrayList<DlnaVideo> list = new ArrayList<DlnaVideo>();
        
        for(PlayToItem playToItem: playToList) {
            if(playToItem!=null) {
                DlnaVideo dlnaVideo = createDlnaVideo(playToItem);
                if(dlnaVideo != null) {
                    list.add(dlnaVideo);
                }
            }
        }
        resultNum = list.size();
        if(resultNum > 0) {
            mVideoItems[type] = list.toArray(new DlnaVideo[resultNum]);
        }
	    return resultNum;
    }
	
	/**
	 * Copies source, dbId, title, url, objectId, thumbnail URL and protocol name; createPlaytoItem
	 * maps the same fields back.
	 */
	private static DlnaVideo createDlnaVideo(PlayToItem playToItem) {
	    if(playToItem == null) 
	        return null;
	    else {
	        DlnaVideo dlnaVideo = new DlnaVideo();
	        dlnaVideo.setSource(playToItem.mMediaSource);
	        dlnaVideo.setDbId(playToItem.mDbid);
	        dlnaVideo.setTitle(playToItem.mTitle);
	        dlnaVideo.setUrl(playToItem.mUrl);
	        dlnaVideo.setObjectId(playToItem.mObjectID);
	        dlnaVideo.setAlbumUrl(playToItem.mThumbUrl);
            dlnaVideo.setProtocolName(playToItem.mProtocolName);
	        return dlnaVideo;
	    }
	}
	
	private static PlayToItem createPlaytoItem(DlnaVideo dlnaVideo) {
	    if(dlnaVideo == null) 
	        return null;
	    else {
	        return new PlayToItem(2, dlnaVideo.getSource(), 
	                dlnaVideo.getDbId(), dlnaVideo.getTitle(), dlnaVideo.getUrl(), dlnaVideo.getObjectId(), 
	                dlnaVideo.getAlbumUrl(), dlnaVideo.getProtocolName());
	    }
	}
	
	/**
	 * Clears each element before dropping the array, which also affects any array handed in
	 * through createVideoPlaylist(Context, int, DlnaVideo[]).
	 */
	private static void releaseVideoPlaylist(int type) {
		
		if (mVideoItems[type] != null ) {
			for(int i=0; i < mVideoItems[type].length; i++)
				mVideoItems[type][i] = null;
			mVideoItems[type] = null;
			
		} 
		
		mDBManager[type] = null;
	}

	/**
	 * -1 means no playlist exists for the slot, which keeps it distinct from a real length.
	 */
	public static int getVideoPlaylistLength(int type) {
		int len = -1;
		if (mVideoItems[type] == null) {
			L.t(TAG, "getVideoPlaylistLength() error. mMusicItems is null");
		} else {
			len = mVideoItems[type].length;
		}
		
		return len;
	}
	
	public static DlnaVideo getVideoPlaylistItem(int index, int type) {
		DlnaVideo dlnaVideo = null;
		
		// With no playlist the length is -1, so every index, including 0, fails this check and
		// null is returned.
		if (index < 0 || index >= getVideoPlaylistLength(type)) {
			L.t(TAG, "getVideoPlaylistItem() error. invalid index=[%d]", index);
		} else {
			dlnaVideo = mVideoItems[type][index];
		}
			
		return dlnaVideo;
	}	
	
	/**
	 * Linear scan that returns the first entry with a matching dbId; it calls getDbId on every
	 * entry, so entries must not be null.
	 */
	public static DlnaVideo getVideoPlaylistItem(long id, int type) {
		DlnaVideo dlnaVideo = null;
		
		if (mVideoItems[type] == null) {
			L.t(TAG, "getVideoPlaylistItem() error. mVideoItems is null dbId=[%d]", id);
			return dlnaVideo;
		}
		
		for (int i=0; i < mVideoItems[type].length; i++) {
			if (mVideoItems[type][i].getDbId() == id) {
				return mVideoItems[type][i];
			}
		}

		
		L.t(TAG, "getVideoPlaylistItem() error. can't find match music item. dbId=[%d]", id);	
		
		return dlnaVideo;	
	}

	/**
	 * Returns an empty list, never null, when the slot is empty; null entries are skipped.
	 */
	public static List<PlayToItem> getVideoPlayToList(int type) {
        List<PlayToItem> playtoList = new ArrayList<PlayToItem>();
        if(mVideoItems[type]!=null) {
            for(DlnaVideo dlnaVideo: mVideoItems[type]) {
                if(dlnaVideo != null) {
                    PlayToItem playToItem = createPlaytoItem(dlnaVideo);
                    if(playToItem != null)
                        playtoList.add(playToItem);
                }
            }
        }
        return playtoList;
    }
	
	public static List<BasePlayToItem> getVideoBasePlayToItems(int type) {
        List<BasePlayToItem> basePlayToItems = new ArrayList<BasePlayToItem>();
        if(mVideoItems[type]!=null) {
            for(DlnaVideo dlnaVideo: mVideoItems[type]) {
                if(dlnaVideo != null) {
                    BasePlayToItem basePlayToItem = new BasePlayToItem(dlnaVideo.getDbId(), dlnaVideo.getSource());
                    if(basePlayToItem != null)
                        basePlayToItems.add(basePlayToItem);
                }
            }
        }
        return basePlayToItems;
    }
	
	/**
	 * Maps cover-source codes 1 to 5, 2 to 2 and 4 to 1; every other input yields 0.
	 */
	public static int transferImageDownloadSource(int dlnaImageItemCoverSource) {
		int source = 0;
		if ( dlnaImageItemCoverSource == 1 )
			source = 5;
		else if ( dlnaImageItemCoverSource == 2 )
			source = 2;
		else if ( dlnaImageItemCoverSource == 4 ) 
			source = 1;
		
		return source;
		
	}	

	/**
	 * Finishes the given activity, then starts MainActivity in a new task with any existing task
	 * cleared.
	 */
	public static void relaunchAp(Activity context) {
		if(context != null) {
			context.finish();
			Intent i = new Intent();
			i.setClassName("com.galdador.c5video", MainActivity.class.getName());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		}
	}
	
	/**
	 * Takes the text after the last dot, so "movie.mp4" gives "mp4" and then "video/mp4" from
	 * MimeTypeMap; an extension with no mapping is returned as is, and a name with no dot or
	 * ending in a dot gives null.
	 */
	public static String getFormatByName(String fileName) {
		MimeTypeMap mimeMap = null;
		String format = null;
		String extension = null;
		if(fileName == null) {
			Log.e(TAG, "getFormatByName() fail!! fileName = null");
			return format;
		}else {
			mimeMap = MimeTypeMap.getSingleton();
		}
		int dot = fileName.lastIndexOf(".");
		if (dot >= 0 && (dot + 1) < fileName.length()) {
			extension = fileName.substring(dot + 1);
		}
		
		if(extension != null && mimeMap != null) {
			format = mimeMap.getMimeTypeFromExtension(extension);
			if(format == null)
				format = extension;
		}
		
		Log.d(TAG, "getFormatByName() fileName = " + fileName + " , format = " + format);
		return format;
	}
	
	/**
	 * Does nothing when the overlay check fails, since that check shows its own dialog; the user
	 * has to call again after granting the permission.
	 */
	public static void openPlayer(ArrayList<FragItemObj.VideoListItem> arrayList, PlayToBaseFragActivity activity
			, int defaultIndex, int playSource, int entryPoint,boolean isInCloudPCRender) {
		
		String url = null;
		if(arrayList != null && activity != null) {
			if (checkDrawOverOtherAppPermission(activity)) {
				ArrayList<DlnaVideo> videolist = new ArrayList<DlnaVideo>();
				
				// copiedIndex is the matched entry's position in videolist, index counts input
				// items against defaultIndex, and pinCount counts skipped pinned cloud items.
				int copiedIndex = 0;
				int index = 0;
				int pinCount = 0;
				for(FragItemObj.VideoListItem item: arrayList) {
					if (item == null)
						continue;
					
					url =  item.url;
					// cloud items that are not downloaded yet are skipped
					if(item.source == VideoDefine.CONTENT_TYPE_CLOUD) {
						// Skipped cloud items advance index only when entryPoint is nonzero. For
						// [undownloaded cloud, A, B] with defaultIndex 2 and entryPoint 1, B
						// matches and copiedIndex is 1; with entryPoint 0, A is index 0 and B is
						// 1, nothing matches, and copiedIndex stays 0.
						if( item.status != 8 && !isInCloudPCRender) {
							if(entryPoint != 0)
						        index++;
								
		                    if(item.pinned && !isInCloudPCRender) {
		                        pinCount++;
		                    }
							
							continue;
						} else {
							// A downloaded item plays from its local copy when that file exists
							// and is non-empty; otherwise its original url is kept.
							if (item.localCopyPath != null) {
								File file = new File(item.localCopyPath);
								if (file.exists() && file.length()>0) {
									url = item.localCopyPath;
								}
							}
						}
					}
					
						
					DlnaVideo video = new DlnaVideo();
					video.setTitle(item.title);
					video.setFileSize(item.size);
					video.setAlbum(item.album);
					video.setUrl(url);
					video.setDuration(item.duration);
					video.setDateTaken(item.dateTaken);
					video.setObjectId(item.objectId);
					video.setPinStatus(item.status);	
					video.setAlbumUrl(item.thumbUrl);
					video.setSource(item.source);
					if(item.source == VideoDefine.CONTENT_TYPE_LOCAL) {
						// Local items carry their numeric database id in objectId; a non-numeric
						// value throws NumberFormatException here.
						video.setDbId(Long.parseLong(item.objectId));
					}else if(item.source == VideoDefine.CONTENT_TYPE_CLOUD) {
						video.setDbId(item.id);
					}
					String format = getFormatByName(item.videoFile);
					if(format != null)
						video.setFormat(format);
					videolist.add(video);
					
					if(index == defaultIndex) {
						copiedIndex = videolist.size() - 1;
					}
					index++;
				}
				// An empty result shows the downloading toast only when a pinned cloud item was
				// skipped; otherwise nothing happens.
				if(videolist.size() <= 0 ) {
		              if(pinCount > 0) {
		                  Toast.makeText(activity, R.string.cloud_item_downloading, Toast.LENGTH_SHORT).show();
		              } 
				} else {
					// Replaces the player slot, so VideoPlayer reads the list through
					// getVideoPlaylistItem rather than from the intent.
					VideoUtils.createVideoPlaylist(activity, VideoPlaylistType.TYPE_VIDEO_PLAYER, videolist.toArray(new DlnaVideo[0]));

					Intent intent = new Intent();                                                
					intent.setClass(activity, VideoPlayer.class);
					Bundle bundle = new Bundle();
					if (copiedIndex >= videolist.size()) copiedIndex = 0;

					bundle.putInt("com.galdador.c5video.extra.PLAYER_SELECTED_POSITION", copiedIndex);
					bundle.putInt("com.galdador.c5video.extra.PLAYER_SOURCE", playSource);
					bundle.putBoolean("com.galdador.c5video.extra.FROM_INSIDE_APP", true);
					intent.putExtras(bundle);

					activity.startActivityForResult(intent, 0);
				}
			}
		}else {
			Log.e(TAG, "openPlayer() error, invalid input para.");
		}
		
	}
	
	/**
	 * Checks by reflection whether View declares SYSTEM_UI_FLAG_LAYOUT_STABLE on the running
	 * platform.
	 */
	public static boolean hasSystemLayoutStableFlag() {
		try {
			View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_STABLE");
			return true;
        } catch (NoSuchFieldException e) {
        	return false;
        }
	}
	
	/**
	 * Handler() binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, and the work runs later on that thread.
	 */
	public static void restoreVideoCacheFromTempDir(final Context context) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
		@Override
		public void run() {
			File result = context.getExternalCacheDir();
			if (result==null) {
				result = context.getCacheDir();
			}
			// Prefers the external cache directory and falls back to internal cache when it is
			// unavailable.
			boolean isExist = new File(result, TEMP_DIR).exists();
			if(isExist) {
				File temp_dir = new File(result.getAbsolutePath() + File.separator + TEMP_DIR);
				File video_dir = new File(result.getAbsolutePath() + File.separator + "pin_temp/");
				if(temp_dir.isDirectory()) {
					File[] files = temp_dir.listFiles();
					if(files != null) {
						for (File file : files) {
							// Files are moved only when pin_temp already exists as a directory;
							// otherwise they stay in temp.
							if (file.exists() && video_dir.isDirectory()) {
								boolean b_move = file.renameTo(new File(video_dir.getAbsolutePath() + File.separator + file.getName()));
								Log.d(TAG, "Moving " + file.getName() + " is successful: " + b_move);
							}
						}
					}
				}
				File temp_dir_file = new File(result.getAbsolutePath() + File.separator + TEMP_DIR);
				// File.delete removes only an empty directory, so temp survives whenever any file
				// was not moved.
				temp_dir_file.delete();
			}
		}
		});
	}
	
	private static boolean checkDrawOverOtherAppPermission(final PlayToBaseFragActivity activity) {
		if(activity == null) return false;
		
		// Only route type 1 on API levels above 22 needs the runtime overlay grant; every other
		// case returns true.
		if (activity.getSelectedRoute().getRouteType() == 1 &&
				Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!Settings.canDrawOverlays(activity)) {
				// Dismisses any earlier dialog so repeated calls show a single prompt.
				if (sRequestPermissionDialog != null && sRequestPermissionDialog.isShowing()) {
					sRequestPermissionDialog.dismiss();
				}
				
				String appName = activity.getString(R.string.app_name);
				
				// Wraps the activity in an AppCompat light theme so the dialog uses that theme
				// regardless of the activity's own.
				Context contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light);
				sRequestPermissionDialog = new AlertDialog.Builder(contextThemeWrapper).create();
				sRequestPermissionDialog.setMessage(activity.getString(R.string.request_draw_over_other_app_permission, appName));
				sRequestPermissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Creates intent to navigate to "Draw over other apps" screen under Settings.
								Intent intent =	new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:" + activity.getPackageName()));
								
								// Navigates to "Draw over other apps" screen.
								activity.startActivity(intent);
								dialog.dismiss();
							}
						});
				
				sRequestPermissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				
				sRequestPermissionDialog.show();
	
				return false;
			} else {
				return true;
			}
		}
		
		return true;
	}
}
