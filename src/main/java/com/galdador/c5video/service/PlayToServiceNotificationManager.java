/*
 * Keeps one ongoing notification for PlayToService showing the media title, target device name,
 * artwork and a play/pause button, and, where the RemoteControlClient class loads, mirrors the
 * same state to a lock-screen remote control. createNotification must run first: it builds the
 * normal layout and, on Jelly Bean and later, the big layout, wires their buttons to broadcast
 * intents, sets up the remote control client and puts the service in the foreground. The
 * updateNotificationView overloads then rewrite parts of those same views and repost them under
 * NOTIFICATION_ID. cancelNotification removes the notification, unregisters the remote control
 * pieces, gives up audio focus and leaves the foreground.
 */
package com.galdador.c5video.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.widget.RemoteViews;

import com.galdador.c5video.R;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.receiver.LockScreenMediaButtonReceiver;

public class PlayToServiceNotificationManager {
    /**
     * Shared id for startForeground, notify and cancel, so every post replaces the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 10001;
    /**
     * TYPE_NORMAL and TYPE_BIG select which RemoteViews an update targets: contentView or
     * bigContentView.
     */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_BIG = 2;
    private NotificationManager mNotificationManager;
    private PlayToService mPlayToService = null;
    private Notification mNotification = null;
    /**
     * Set once in the constructor by trying to load RemoteControlClient; when false, every remote
     * control step is skipped.
     */
    private boolean mHasRemoteControlClientClass;
    private AudioManager mAudioManager;
    private RemoteControlClient mRemoteControlClient;
    /**
     * Non-null while the media button receiver is registered; cancelNotification clears it so the
     * next initRemoteControlClient registers again.
     */
    private ComponentName mComponentName;
    private String mPackageName;
    
    public PlayToServiceNotificationManager(PlayToService service, int source) {
        mPlayToService = service;
        // Both views stay null here and are built in createNotification, which every update method
        // relies on.
        mNotification = new Notification();
        mNotification.icon = R.drawable.ic_chromecast;
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // contentIntent is set before the notification is first shown, so tapping it opens
        // VideoPlayer with the given source.
        updateContentIntent(source);
                
        mNotificationManager = (NotificationManager) mPlayToService.getSystemService(Context.NOTIFICATION_SERVICE);
                
        try {
            // Only the lookup matters; a ClassNotFoundException means the platform lacks the class
            // and the flag stays false.
            mPlayToService.getClassLoader().loadClass("android.media.RemoteControlClient");
            mHasRemoteControlClientClass = true;
        } catch (ClassNotFoundException e) {
            mHasRemoteControlClientClass = false;
        }
    }

    /**
     * Rebuilds the tap target for a new source. With request code 0 and FLAG_UPDATE_CURRENT, the
     * existing PendingIntent takes the new extras instead of a second one being made. SINGLE_TOP
     * lets a VideoPlayer already on top receive the intent rather than a new instance. The change
     * shows the next time the notification is posted.
     */
    public void updateContentIntent(int source) {
        Intent intent = new Intent();
        intent.setClass(mPlayToService, VideoPlayer.class);
        intent.putExtra("com.galdador.c5video.service.intent", true);
        intent.putExtra("com.galdador.c5video.service.intent.PLAYTOSERVICE_EXTRA_SOURCE", source);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mNotification.contentIntent = PendingIntent.getActivity(mPlayToService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Views and button intents are built only while still null, so repeated calls reuse them and
     * just refresh text, image and button. The remote control client is set up before its metadata
     * is written. startForeground posts the notification and keeps the service in the foreground.
     */
    public void createNotification(String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
        if (mNotification.contentView == null) {
            RemoteViews rv = new RemoteViews(mPlayToService.getPackageName(), R.layout.notification_normal);
            mNotification.contentView = rv;
            setPendingIntent(rv, TYPE_NORMAL);            
        }
        updateNotificationViewBase(TYPE_NORMAL, mediaTitle, deviceName, bmp, backgroundPlayingState);
        if (mHasRemoteControlClientClass) {
            initRemoteControlClient(backgroundPlayingState);
            updateRemoteControl(mediaTitle, bmp, backgroundPlayingState);
        }

        // bigContentView exists only from Jelly Bean on; older versions get just the normal
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mNotification.bigContentView == null) {
                RemoteViews rv = new RemoteViews(mPlayToService.getPackageName(), R.layout.notification_big);
                mNotification.bigContentView = rv;
                setPendingIntent(rv, TYPE_BIG);
            }
            updateNotificationViewBase(TYPE_BIG, mediaTitle, deviceName, bmp, backgroundPlayingState);
        }

        mPlayToService.startForeground(NOTIFICATION_ID, mNotification);
    }

    /**
     * Order: cancel the notification, unregister the client and receiver, abandon focus, then
     * stopForeground(true), which also removes the foreground notification. mRemoteControlClient
     * is kept, so a later createNotification registers the same client again.
     */
    public void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
        if(mHasRemoteControlClientClass){
            if (mAudioManager != null && mRemoteControlClient != null) {
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
                mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
                mComponentName = null;
            }
            mPlayToService.abandonAudioFocus();
        }
        mPlayToService.stopForeground(true);
    }

    /**
     * Full refresh of both layouts, then repost and update the remote control; expects
     * createNotification to have created the views.
     */
    public void updateNotificationView(String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
        updateNotificationViewBase(TYPE_NORMAL, mediaTitle, deviceName, bmp, backgroundPlayingState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            updateNotificationViewBase(TYPE_BIG, mediaTitle, deviceName, bmp, backgroundPlayingState);
        }
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        updateRemoteControl(mediaTitle, bmp, backgroundPlayingState);
    }
    
    /**
     * Fills one layout. A null or empty title or device name falls back to the unknown string, and
     * the device name is then formatted into playto_on_other_device. A null or recycled bitmap
     * gives a black frame. The button shows the pause image while playing and the play image
     * otherwise.
     */
    private void updateNotificationViewBase(int type, String mediaTitle, String deviceName, Bitmap bmp, boolean backgroundPlayingState) {
        RemoteViews rv = null;
        if (type == TYPE_BIG) {
            rv = mNotification.bigContentView;
        } else {
            rv = mNotification.contentView;
        }
        String title = null;
        rv.setTextViewText(R.id.mediaTitle, (mediaTitle == null || mediaTitle.length() == 0) ? mPlayToService.getString(R.string.dialog_detail_unknown) : mediaTitle);
        
        // receiver
        if (deviceName == null || deviceName.length() == 0) {
            title = mPlayToService.getString(R.string.dialog_detail_unknown);
        } else {
            title = deviceName;
        }
        title = mPlayToService.getResources().getString(R.string.playto_on_other_device, title);
        rv.setTextViewText(R.id.playToRouteName, title);

        if (bmp == null || bmp.isRecycled()) {
            rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
        } else {
            rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
        }
        rv.setImageViewResource(R.id.btn_pause, backgroundPlayingState ? R.drawable.sel_widget_btn_pause
                : R.drawable.sel_widget_btn_play);
    }
    
    /**
     * The normal layout gets close and play/pause; the big layout also gets next and previous.
     * Close sends the plain action stop.
     */
    private void setPendingIntent(RemoteViews remoteViews, int type) {
        setBtnIntent(remoteViews, R.id.btn_close, "stop");
        if (TYPE_NORMAL == type) {
            setBtnIntent(remoteViews, R.id.btn_pause, "com.galdador.android.clearfi.musicservicecommand.togglepause");
        } else {
            setBtnIntent(remoteViews, R.id.btn_next, "com.galdador.android.clearfi.musicservicecommand.next");
            setBtnIntent(remoteViews, R.id.btn_pause, "com.galdador.android.clearfi.musicservicecommand.togglepause");
            setBtnIntent(remoteViews, R.id.btn_prev, "com.galdador.android.clearfi.musicservicecommand.previous");
        }
    }

    /**
     * The category, the PlayToService class name, narrows which receivers match. All use request
     * code 0, yet each action still gives a distinct PendingIntent, because the action takes part
     * in intent matching.
     */
    private void setBtnIntent(RemoteViews remoteViews, int viewId, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(PlayToService.class.getName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mPlayToService, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }
    
    /**
     * Changes only the play/pause image in both layouts and the remote control play state, leaving
     * title, device and artwork as they are.
     */
    public void updateNotificationView(boolean backgroundPlayingState) {
        RemoteViews rv;

        rv = mNotification.contentView;
        rv.setImageViewResource(R.id.btn_pause,
                backgroundPlayingState ? R.drawable.sel_widget_btn_pause : R.drawable.sel_widget_btn_play);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rv = mNotification.bigContentView;
            rv.setImageViewResource(R.id.btn_pause, backgroundPlayingState ? R.drawable.sel_widget_btn_pause
                    : R.drawable.sel_widget_btn_play);
        }
        
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
               
        updateRemoteControl(backgroundPlayingState);
    } 
    
    /**
     * Maps true to PLAYSTATE_PLAYING and false to PLAYSTATE_PAUSED; needs mRemoteControlClient to
     * have been built by createNotification.
     */
    private void updateRemoteControl(boolean backgroundPlayingState) {
        if (mHasRemoteControlClientClass) {
            mRemoteControlClient.setPlaybackState(backgroundPlayingState ? RemoteControlClient.PLAYSTATE_PLAYING
                    : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }
    
    private void updateRemoteControl(Bitmap bmp) {
        if (mHasRemoteControlClientClass) {
            Bitmap bmpTmp = null;
            if (bmp != null && !bmp.isRecycled()) {
                // The remote control client gets its own copy, so recycling bmp later leaves the
                // artwork intact. A null or recycled bitmap is passed on as null.
                bmpTmp = bmp.copy(bmp.getConfig(), true);
            }
            // editMetadata(false) keeps the title and other fields and replaces only the artwork.
            RemoteControlClient.MetadataEditor data = mRemoteControlClient.editMetadata(false);
            data.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmpTmp).apply();
        }
    }
    
    /**
     * Copies the bitmap as the artwork-only overload does, sets the play state, then writes the
     * full metadata.
     */
    private void updateRemoteControl(String mediaTitle, Bitmap bmp, boolean backgroundPlayingState) {
        if (mHasRemoteControlClientClass) {
            Bitmap bmpTmp = null;
            if (bmp != null && !bmp.isRecycled()) {
                bmpTmp = bmp.copy(bmp.getConfig(), true);
            }
            mRemoteControlClient.setPlaybackState(backgroundPlayingState ? RemoteControlClient.PLAYSTATE_PLAYING
                    : RemoteControlClient.PLAYSTATE_PAUSED);
            // editMetadata(true) clears earlier metadata, so only this title and artwork remain.
            RemoteControlClient.MetadataEditor data = mRemoteControlClient.editMetadata(true);
            data.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mediaTitle);
            data.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmpTmp).apply();
        }
    }

    /**
     * Replaces only the artwork in both layouts and in the remote control; a null or recycled
     * bitmap gives a black frame.
     */
    public void updateNotificationView(Bitmap bmp) {
        RemoteViews rv;
        rv = mNotification.contentView;
        if (bmp == null || bmp.isRecycled()) {
            rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
        } else {
            rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rv = mNotification.bigContentView;
            if (bmp == null || bmp.isRecycled()) {
                rv.setImageViewResource(R.id.album_thumb_frame, android.R.color.black);
            } else {
                rv.setImageViewBitmap(R.id.album_thumb_frame, bmp);
            }
        }

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

        updateRemoteControl(bmp);
    }
    
    /**
     * Fetches the audio manager and package name once and caches them. The client is created once
     * with a media button broadcast aimed at LockScreenMediaButtonReceiver, then registered on
     * every call. The state set to playing here is corrected by updateRemoteControl right after in
     * createNotification. The transport flags allow previous, next, play and pause, and audio
     * focus is requested last.
     */
    private void initRemoteControlClient(boolean backgroundPlayingState) {
        if (mAudioManager == null) {
            mAudioManager = mPlayToService.getAudioManager();
        }

        if (mPackageName == null) {
            mPackageName = mPlayToService.getPackageName();
        }

        // The media button receiver is registered on the first call after creation or after
        // cancelNotification; a non-null mComponentName marks it as done.
        if (mComponentName == null) {
            mComponentName = new ComponentName(mPackageName, LockScreenMediaButtonReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mComponentName);
        }

        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;

        if (mRemoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // mComponentName was set above, so this broadcast goes explicitly to the receiver.
            mediaButtonIntent.setComponent(mComponentName);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mPlayToService, 0, mediaButtonIntent, 0);
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        }
        mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mRemoteControlClient.setTransportControlFlags(flags);
        
        mPlayToService.requestAudioFocus();
    }
}
