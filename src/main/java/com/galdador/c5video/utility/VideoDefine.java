/*
 * Holds shared constants for the video screens: intent and extra keys, handler message codes, menu
 * item ids, and entry, content and view type codes. It also holds query strings and column
 * projections for local MediaStore videos and for cloud video tables. PinHandler reads
 * CONTENT_TYPE_CLOUD, ENTRY_FROM_OPTION_MENU and the collections and all-videos view codes to
 * choose its behaviour. The class has no instances and only static members.
 */
package com.galdador.c5video.utility;

import android.graphics.Color;
import android.provider.MediaStore;

import com.galdador.cloudmediacorelib.utility.Product;

public final class VideoDefine {

    /**
     * Private constructor, so the class is used only for its static members.
     */
    private VideoDefine() {}

    public static final String PACKAGE_NAME = "com.galdador.c5video";

    public static final String URL_TERMINATION_NOTICE = "http://support.vendor.example/ENG/Home/Index/35?FaqDID=3501021-Android-ENG";

    public static final String VALUE_CHANGELOG_STARTWITH = "@TERMINATION@";

    public static final String KEY_TERMINATION_ANNOUNCE_STAGE = "key_termination_announce_stage";
    public static final String KEY_USER_ALREADY_READ_STAGE = "key_user_stage_already_read_notice";

    public static final int MSG_REMOVE_ACCOUNT = 1010;
    public static final int MSG_CHECK_TO_SHOW_TERMINATION_BANNER = 1011;

    public static final String INTENT_ALBUM_SOURCE = "intent_album_source";
    public static final String INTENT_ALBUM_NAME = "intent_album_name";
    public static final String INTENT_CLOUD_ID = "intent_cloud_id";
    public static final String INTENT_SEL_CONTAINER_ID = "intent_sel_container_id";
    public static final String EXTRA_CONTAINER_ID = "com.galdador.c5video.extra.EXTRA_CONTAINER_ID";
    public static final String EXTRA_CONTAINER_NAME = "com.galdador.c5video.extra.EXTRA_CONTAINER_NAME";
    public static final String EXTRA_CREATE_PLAYLIST = "com.galdador.c5video.extra.CREATE_PLAYLIST";
    public static final String EXTRA_KEY_WORD_FOR_SEARCH = "com.galdador.c5video.extra.KEY_WORD_FOR_SEARCH";
    public static final String EXTRA_IS_MS_DEVICE = "com.galdador.c5video.extra.IS_MS_DEVICE";
    public static final String INTENT_KILL_SERVICE = "intent_kill_service";

    /**
     * Entry codes; PinHandler passes ENTRY_FROM_OPTION_MENU to checkNetworkAndIOAC for both single
     * and multi-item pin requests.
     */
    public static final int ENTRY_FROM_MULTI_SELECT = 0;
    public static final int ENTRY_FROM_SINGLE_CLICK = 1;
    public static final int ENTRY_FROM_OPTION_MENU = 2;

    public static final int QUERY_COUNT = 30;

    /**
     * Source codes of a list item; pinItems acts only on items whose source equals
     * CONTENT_TYPE_CLOUD.
     */
    public static final int CONTENT_TYPE_LOCAL = 1;
    public static final int CONTENT_TYPE_CLOUD = 2;

    /**
     * View type codes; loadPinStatus has branches only for COLLECTIONS and ALLVIDEOS.
     */
    public static final int VIEW_TYPE_NONE = 0;
    public static final int VIEW_TYPE_COLLECTIONS = 1;
    public static final int VIEW_TYPE_ALLVIDEOS = 2;
    public static final int VIEW_TYPE_DLNA = 3;
    public static final int VIEW_TYPE_DLNA_CONTENT = 4;

    /**
     * Menu item ids run from 0 to 27 with no gaps or repeats, so each id is distinct.
     */
    public static final int MENU_ITEM_OFFLINE = 0;
    public static final int MENU_ITEM_SIGN_IN = 1;
    public static final int MENU_ITEM_SERVER_SETTING = 2;
    public static final int MENU_ITEM_ADD_TO_PLAYLIST = 3;
    public static final int MENU_ITEM_SHOW_ONLINE_CONTENT = 4;
    public static final int MENU_ITEM_HIDE_ONLINE_CONTENT = 5;
    public static final int MENU_ITEM_SETTINGS = 6;
    public static final int MENU_ITEM_REFRESH = 7;
    public static final int MENU_ITEM_SHARE = 8;
    public static final int MENU_ITEM_REMOVE_FROM_PLAYLIST = 9;
    public static final int MENU_ITEM_CONFIRM_DELETE = 10;
    public static final int MENU_ITEM_CANCEL_DELETE = 11;
    public static final int MENU_ITEM_SEARCH = 12;
    public static final int MENU_ITEM_SLIDESHOW = 13;
    public static final int MENU_ITEM_DETAILS = 14;
    public static final int MENU_ITEM_DELETE = 15;
    public static final int MENU_ITEM_CONFIRM_PIN = 16;
    public static final int MENU_ITEM_SAVE_FROM = 17;
    public static final int MENU_ITEM_DOWNLOAD = 18;
    public static final int MENU_ITEM_REMOVE_CACHE = 19;
    public static final int MENU_ITEM_SELECT_ITEM = 20;
    public static final int MENU_ITEM_DOWNLOAD_PAUSE = 21;
    public static final int MENU_ITEM_DOWNLOAD_RESUME = 22;
    public static final int MENU_ITEM_DOWNLOAD_STOP= 23;
    public static final int MENU_ITEM_DOWNLOAD_QUEUE= 24;
    public static final int MENU_ITEM_PLAY_TO= 25;
    public static final int MENU_ITEM_PROGRESS = 26;
    public static final int MENU_ITEM_HELP = 27;

    public static final String WIFI_SETTING_PACKAGE_NAME = "com.android.settings";
    public static final String WIFI_SETTING_CLASS_NAME = "com.android.settings.wifi.WifiSettings";

    public static final String START_SUBMIT_LOG_ACTION = "com.galdador.c5video.SUBMITLOG";

    public static final int MSG_DELETE_VIDEO_COMPLETE = 1004;
    public static final int MSG_START_DLNA_SEARCH = 1005;
    public static final int MSG_UPDATE_LIST_CONTENT = 1006;

    public static final int MSG_CREATE_LIST_DUMMY = 1009;

    /**
     * Colors are ARGB ints as used by android.graphics.Color; the normal color has full alpha.
     */
    public static final int TAB_BUTTON_FOCUSED_COLOR = Color.WHITE;
    public static final int TAB_BUTTON_NORMAL_COLOR = 0xFFA6A6A6;

    public static final String CAMERA_VIDEOS = "camera_videos";


    public static final int AV_DMC_ACTION_NONE = 0;
    public static final int AV_DMC_ACTION_PLAY = 1;


    /**
     * MediaStore video columns read for a local item, ending with MIME_TYPE.
     */
    public static String[] mProjection_local = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE
    };

    public static String[] mProjection_old = { "thumbnailUrl",
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

    /**
     * Column aliases for the aggregate results in the collection queries below, so cursors can
     * read those values by these names; VIDEO_COUNT labels the count of object ids.
     */
    public static final String TOTAL_FILE_SIZE = "file_size";
    public static final String VIDEO_COUNT = "total_size";
    public static final String PINNED_COUNT = "pinned_count";
    public static final String TOTAL_DURATION = "duration_sec";

    /**
     * Format string in which %d fills the table suffix after video_ and %s a where condition; for
     * example, table number 3 gives video_3. The inner query keeps undeleted rows ordered by
     * title. The outer query groups them into one row per collection_id_ref, ordered by
     * album_name. Each row carries summed duration and size, a row count, and a pinned count of
     * rows whose status is not 33.
     */
    public static final String CLOUD_COLLECTION_PROJECTION = "select object_id, "
            + "collection_id_ref, "
            + "title, "
            + "album_name, "
            + "file_format, "
            + "date_time_updated, "
            + "status, sum("
            + "duration_sec) as " + TOTAL_DURATION + ", count("
            + "object_id) as " + VIDEO_COUNT
            + ", sum(file_size) as " + TOTAL_FILE_SIZE
            + ", sum(case when status <> 33 then 1 else 0 end) as " + PINNED_COUNT + " from "
            + "(select object_id, "
            + "collection_id_ref, "
            + "title, "
            + "album_name, "
            + "file_format, "
            + "date_time_updated, "
            + "status, "
            + "duration_sec, "
            + "file_size from " + "video_%d" + " where %s and is_deleted = 0 order by title desc) group by collection_id_ref order by "
            + "album_name";

    /**
     * Same as the query above, except the inner select also requires status = 8, so only rows with
     * that status are grouped and counted.
     */
    public static final String CLOUD_COLLECTION_PROJECTION_HIDE_ONLINE = "select object_id, "
            + "collection_id_ref, "
            + "title, "
            + "album_name, "
            + "file_format, "
            + "date_time_updated, "
            + "status, sum("
            + "duration_sec) as " + TOTAL_DURATION + ", count("
            + "object_id) as " + VIDEO_COUNT
            + ", sum(file_size) as " + TOTAL_FILE_SIZE
            + ", sum(case when status <> 33 then 1 else 0 end) as " + PINNED_COUNT + " from "
            + "(select object_id, "
            + "collection_id_ref, "
            + "title, "
            + "album_name, "
            + "file_format, "
            + "date_time_updated, "
            + "status, "
            + "duration_sec, "
            + "file_size from " + "video_%d" + " where %s and status = 8 and is_deleted = 0 order by title desc) group by collection_id_ref order by "
            + "album_name";

    /**
     * Columns read for a single cloud video row, including status and local_copy_path.
     */
    public static String[] mProjection_new_item = { "_id", "object_id", "collection_id_ref",
            "title", "absolute_path", "album_name", "file_size",
            "file_format", "date_time_updated", "duration_sec", "status", "local_copy_path"};

    /**
     * Aggregate columns for a collection row, using the same pinned-count rule as the collection
     * queries (status other than 33).
     */
    public static String[] mProjection_new_album = {
            "count(object_id) as " + VIDEO_COUNT, "sum(file_size) as " + TOTAL_FILE_SIZE,"sum(case when "
            + "status <> 33 then 1 else 0 end) as " + PINNED_COUNT, "object_id", "collection_id_ref", "title", "absolute_path", "album_name",
            "file_format", "date_time_updated", "status", "duration_sec"};

    /**
     * Milliseconds per second.
     */
    public static final long MS_UNIT = 1000;

    /**
     * Read from Product once, when the class is initialised.
     */
    public static final int CAMERA_BUCKET_ID = Product.getDefaultCameraAlbumId();

    public static final String[] LOCAL_ITEM_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DISPLAY_NAME
    };

    /**
     * Selection that keeps only MediaStore rows whose DATA path is neither null nor empty.
     */
    public static final String SELECTION_LOCAL_VIDEO_VALID = MediaStore.Video.Media.DATA + " IS NOT NULL AND " + MediaStore.Video.Media.DATA + " <> ''";

    /**
     * Refers to the same array object as LOCAL_ITEM_PROJECTION, so both name identical columns.
     */
    public static final String[] LOCAL_COLLECTION_PROJECTION = LOCAL_ITEM_PROJECTION;

    public static final String[] PROJECTION_LOCAL_PLAYTO_ITEM = {
            MediaStore.Video.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA};

    /**
     * Columns read for a cloud play-to item.
     */
    public static final String[] PROJECTION_CLOUD_PLAYTO_ITEM = {
            "object_id",
            "title",
            "file_format",
            "collection_id_ref",
            "status",
            "local_copy_path",
            "_id"};


    public static final String KEY_USER_HAS_CLOUD_PC_DATE = "key_user_has_cloud_pc_date";
    /**
     * One week in milliseconds: 3600 × 24 × 7 = 604800 seconds, times 1000L gives 604800000. The
     * int product before the long factor stays well below the int limit.
     */
    public static final long VALUE_ONE_WEEK = (3600 * 24 * 7 * 1000L);

    public static final String KEY_USER_ALREADY_CLOSED = "key_user_already_closed_notice";
}
