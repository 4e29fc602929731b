/*
 * Serves five video-thumbnail tables to other components through content URIs, backed by one
 * SQLite file whose directory can move between the app cache and external storage. Each URI
 * resolves through the matcher to a Mapping that names the table and says whether the URI targets
 * one row by id. Mount, eject and account-change broadcasts start a MoveDBThread that copies the
 * file to its new directory and stores that directory. The thread then posts a message, and the
 * handler swaps the open helper to the stored path. Query, insert, update, delete and the swap all
 * run under the provider's lock.
 */
package com.galdador.c5video.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailProvider extends ContentProvider {
	/**
	 * Each match code is also an index into mMappings, because addMapping registers each code as
	 * the list size at that moment.
	 */
	private final UriMatcher mUriMatcher;
	private final ArrayList<Mapping> mMappings;
	/**
	 * Replaced only by the handler when the stored path changes; readers reach it under the
	 * provider's lock.
	 */
	private ThumbsDatabase mDb;
	private static final String DATABASE_NAME = "ThumbsDatabases";

	private Context mContext = null;
	private MoveDBThread mMoveDBThread = null;

	private MountPointChangingReceiver mMountPointChangingReceiver = null;
	private CCDEventReceiver mCCDEventReceiver = null;

	/**
	 * Directory of the database file, ending in a path delimiter so DATABASE_NAME can be appended
	 * directly.
	 */
	private String mCurrentDBPath = null;
	/**
	 * Last seen sign-in state; CCDEventReceiver acts only when a new check differs from it.
	 */
	private boolean mHasAccount = false;

	private static final String TAG = "ThumbnailProvider";

	private static final int MESSAGE_CURRENT_DB_PATH_CHANGED = 0;
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * provider; path changes posted by the move thread and the receivers are applied there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CURRENT_DB_PATH_CHANGED:
				// A null default means a missing stored path yields null, and the message is then
				// ignored.
				String path = Sys.getCurrentThumbDBPath(mContext, null);
				// An unchanged path keeps the open helper, so its file is never deleted below.
				if (path != null && !path.equals(mCurrentDBPath)) {
					L.i(TAG, "MESSAGE_CURRENT_DB_PATH_CHANGED, use db path: "
							+ path);
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					mCurrentDBPath = path;
					// The new helper is assigned before the old one is closed, so later calls
					// never reach a closed helper. The swap runs on the handler's thread under the
					// provider's lock, so no query or change is running on the old helper.
					ThumbsDatabase temp = mDb;
					synchronized (ThumbnailProvider.this) {
						mDb = new ThumbsDatabase(mContext, mCurrentDBPath);
						temp.close();
					}
					// Drop the previous database file once the new path is on external storage
					if (mCurrentDBPath.indexOf(Environment
							.getExternalStorageDirectory().getAbsolutePath()) == 0) {
						// deleteDBFile also checks the old helper's own path, so the old file is
						// removed only when it too lies under the external storage root; a file in
						// the internal cache is kept.
						temp.deleteDBFile();
					}
				}
				break;
			default:
				L.w(TAG, "nothing to do, msg.what: " + msg.what);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Matcher and mapping list start empty and are filled in attachInfo.
	 */
	public ThumbnailProvider() {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMappings = new ArrayList<Mapping>();
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The base call sets the context first, so getContext works below; it also runs onCreate
		// before any of this setup.
		super.attachInfo(context, info);

		mContext = getContext();
		mHasAccount = Sys.isSignedInAcerCloud(mContext);

		// Resolved before the helper is built so the helper opens at the chosen directory; it may
		// also start a move whose completion swaps the helper later.
		prepareCurrentDBPath();

		mDb = new ThumbsDatabase(mContext, mCurrentDBPath);
		// Each call adds two codes, so the five tables get codes 0 to 9: even codes are whole
		// tables and odd codes are single rows.
		addMapping(
				"com.galdador.c5video.ThumbnailProvider",
				"DBThumbs_video",
				"vnd.com.cursor.MyProvider.DBThumbs_video",
				"DBThumbs_video");
		addMapping(
				"com.galdador.c5video.ThumbnailProvider",
				"DBThumbs_videocloud",
				"vnd.com.cursor.MyProvider.DBThumbs_videocloud",
				"DBThumbs_videocloud");
		addMapping(
				"com.galdador.c5video.ThumbnailProvider",
				"DBThumbs_videocloud_origin",
				"vnd.com.cursor.MyProvider.DBThumbs_videocloud_origin",
				"DBThumbs_videocloud_origin");
		addMapping(
				"com.galdador.c5video.ThumbnailProvider",
				"DBThumbs_videodlna",
				"vnd.com.cursor.MyProvider.DBThumbs_videodlna",
				"DBThumbs_videodlna");
		addMapping(
				"com.galdador.c5video.ThumbnailProvider",
				"DBThumbs_videodlna_origin",
				"vnd.com.cursor.MyProvider.DBThumbs_videodlna_origin",
				"DBThumbs_videodlna_origin");

		registerReceiver();
	}

	private void registerReceiver() {
		// The null checks keep each receiver registered once even if this runs again.
		if (mMountPointChangingReceiver == null) {
			mMountPointChangingReceiver = new MountPointChangingReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Mount and eject broadcasts carry a file URI of the mount point, and a filter with no
			// data scheme would not match intents that carry data.
			filter.addDataScheme("file");
			mContext.registerReceiver(mMountPointChangingReceiver, filter);
		}

		if (mCCDEventReceiver == null) {
			mCCDEventReceiver = new CCDEventReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
			mContext.registerReceiver(mCCDEventReceiver, filter);
		}
	}

	/**
	 * Uses the app's external cache directory and falls back to the internal cache when that is
	 * null. The result ends in a delimiter so it compares equal to stored paths.
	 */
	private String getInternalStorageCache() {
		File file = mContext.getExternalCacheDir();
		if (file == null) {
			file = mContext.getCacheDir();
		}
		return Sys.includeTrailingPathDelimitor(file.getAbsolutePath());
	}

	/**
	 * With no external location, the stored path is forced back to the cache directory. Otherwise,
	 * if the stored path differs from the external location, a move is started; the helper still
	 * opens the current file until the move finishes.
	 */
	private void prepareCurrentDBPath() {
		String intPath = getInternalStorageCache();
		String extPath = Sys.getExternalThumbDBLocationPath(mContext,
				Sys.getExternalStorageDirectory(mContext));
		mCurrentDBPath = Sys.getCurrentThumbDBPath(mContext, intPath);
		if (extPath == null) {
			if (!mCurrentDBPath.equals(intPath)) {
				Sys.setCurrentThumbDBPath(mContext, intPath);
				mCurrentDBPath = intPath;
			}
		} else {
			File file = new File(mCurrentDBPath);
			if (!file.getParentFile().exists()) {
				file.mkdirs();
			}
			// The stored path ends in a delimiter, so extPath needs one too before the equality
			// test; without it the two would never match and a move would start on every launch.
			extPath = Sys.includeTrailingPathDelimitor(extPath);
			if (!mCurrentDBPath.equals(extPath)) {
				startMoveDBThread(mCurrentDBPath + DATABASE_NAME, extPath
						+ DATABASE_NAME);
			}
		}
	}

	/**
	 * At most one move runs at a time; a request made while one is alive is dropped, not queued.
	 */
	private void startMoveDBThread(String srcPath, String dstPath) {
		if (mMoveDBThread == null || !mMoveDBThread.isAlive()) {
			mMoveDBThread = new MoveDBThread(srcPath, dstPath);
			mMoveDBThread.start();
		}
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		Mapping mapping = mMappings.get(match);
		String tableName = mapping.tablename;
		selection = itemSelection(mapping, selection);
		selectionArgs = itemSelectionArgs(mapping, uri, selectionArgs);
		int rows = 0;
		try {
			SQLiteDatabase db = mDb.getWritableDatabase();
			rows = db.delete(tableName, selection, selectionArgs);
		} catch (SQLException e) {
			Log.e(TAG, "delete SQLException! uri = " + uri);
			e.printStackTrace();
		}
		notifyChange(uri);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		Mapping mapping = mMappings.get(match);
		return (mapping.hasId ? "vnd.android.cursor.item"
				: "vnd.android.cursor.dir")
				+ "/" + mapping.mimeSubtype;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = mUriMatcher.match(uri);
		Mapping mapping = match != UriMatcher.NO_MATCH ? mMappings.get(match) : null;
		// Inserts are accepted only on whole-table URIs, because the row id comes from the
		// database.
		if (mapping == null || mapping.hasId) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		String tableName = mapping.tablename;
		long rowid = -1;
		try {
			SQLiteDatabase db = mDb.getWritableDatabase();
			// SQLiteDatabase.insert returns -1 on failure, and rowid stays -1 after a caught
			// exception, so neither case notifies and the method returns null.
			rowid = db.insert(tableName, null, values);
		} catch (SQLException e) {
			Log.e(TAG, "insert SQLException! uri = " + uri);
			e.printStackTrace();
		}
		Uri result = null;
		if (rowid > 0L) {
			notifyChange(uri);
			// For example, a new row 12 in DBThumbs_video returns .../DBThumbs_video/12.
			result = ContentUris.withAppendedId(uri, rowid);
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Returns null when the query throws an SQLException, which is logged.
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		Mapping mapping = mMappings.get(match);
		String tableName = mapping.tablename;
		selection = itemSelection(mapping, selection);
		selectionArgs = itemSelectionArgs(mapping, uri, selectionArgs);
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDb.getReadableDatabase();
			cursor = db.query(tableName, projection, selection, selectionArgs,
					null, null, sortOrder);
		} catch (SQLException e) {
			Log.e(TAG, "query SQLException! uri = " + uri);
			e.printStackTrace();
		}
		if (cursor != null) {
			// Ties the cursor to the request URI so the notifyChange calls in insert, update and
			// delete reach cursors opened on that exact URI.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		Mapping mapping = mMappings.get(match);
		String tableName = mapping.tablename;
		selection = itemSelection(mapping, selection);
		selectionArgs = itemSelectionArgs(mapping, uri, selectionArgs);
		int rows = 0;
		try {
			SQLiteDatabase db = mDb.getWritableDatabase();
			rows = db.update(tableName, values, selection, selectionArgs);
		} catch (SQLException e) {
			Log.e(TAG, "update SQLException! uri = " + uri);
			e.printStackTrace();
		}
		notifyChange(uri);
		return rows;
	}

	/**
	 * The "#" pattern matches a numeric segment only. With an empty list, path gets code 0 and
	 * path/# gets code 1.
	 */
	public void addMapping(String authority, String path, String mimeSubtype, String tablename) {
		ArrayList<Mapping> mappings = mMappings;
		UriMatcher matcher = mUriMatcher;
		// The code is read before the add, so it equals the index the new Mapping takes.
		matcher.addURI(authority, path, mappings.size());
		mappings.add(new Mapping(tablename, mimeSubtype, false));
		matcher.addURI(authority, path + "/#", mappings.size());
		mappings.add(new Mapping(tablename, mimeSubtype, true));
	}

	/** An item URI ("path/#") acts on its own row only: its id joins the selection. */
	private static String itemSelection(Mapping mapping, String selection) {
		return mapping.hasId ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	/**
	 * The id is appended after the caller's arguments, matching the order in which itemSelection
	 * appends its placeholder. For example, selection "a = ?" with ["x"] on .../7 gives "(a = ?)
	 * AND (_id = ?)" with ["x", "7"].
	 */
	private static String[] itemSelectionArgs(Mapping mapping, Uri uri, String[] selectionArgs) {
		return mapping.hasId ? DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	private final void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * hasId marks the "path/#" variant that targets a single row by its _id.
	 */
	private static final class Mapping {
		public boolean hasId;
		public String mimeSubtype;
		public String tablename;

		public Mapping(String tablename, String mimeSubtype, boolean hasId) {
			this.tablename = tablename;
			this.mimeSubtype = mimeSubtype;
			this.hasId = hasId;
		}
	}

	/**
	 * Opens the file at dbPath plus DATABASE_NAME and keeps that full path so the handler can
	 * delete the file after a swap.
	 */
	private class ThumbsDatabase extends SQLiteOpenHelper {
		private static final int SINGLE_DB_VERSION = 1;
		private static final int NO_LONG_KEY_DB_VERSION = 2;
		private static final int TWO_TABLES_DB_VERSION = 3;
		/**
		 * An upgrade that crosses this version triggers the recorded-update broadcast in
		 * onUpgrade.
		 */
		private static final int UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2 = 7;
		private static final int CURRENT_DB_VERSION = 8;
		private static final String SINGLE_TABLE_NAME = "DBThumbs";
		private String mDBFilePath;

		public ThumbsDatabase(Context context, String dbPath) {
			// dbPath already ends in a delimiter, so the concatenation names a file inside that
			// directory.
			super(context, dbPath + DATABASE_NAME, null, CURRENT_DB_VERSION);
			mDBFilePath = dbPath + DATABASE_NAME;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			// Create index tables
			createIndex(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			if (SINGLE_DB_VERSION == oldV && newV > oldV) {
				// Drop single db and tables
				db.execSQL("DROP TABLE IF EXISTS " + SINGLE_TABLE_NAME);
				createTables(db);
				createIndex(db);
			} else if (newV > oldV) {
				db.execSQL("DROP TABLE IF EXISTS DBThumbs_video");
				db.execSQL("DROP TABLE IF EXISTS DBThumbs_videocloud");
				db.execSQL("DROP TABLE IF EXISTS DBThumbs_videocloud_origin");
				db.execSQL("DROP TABLE IF EXISTS DBThumbs_videodlna");
				db.execSQL("DROP TABLE IF EXISTS DBThumbs_videodlna_origin");
				// Drop index tables
				ThumbsDBManager.DBThumbs.dropIndex(db);
				createTables(db);
				createIndex(db);
			}
			// When db version is upgraded from 2.1 to 2.2, record the update and broadcast it
			if ((oldV < UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2)
					&& (newV >= UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2)) {
				Sys.editUpdateVersionSharedPreferenceAndSendBroadcast(mContext);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
			db.execSQL("DROP TABLE IF EXISTS DBThumbs_video");
			db.execSQL("DROP TABLE IF EXISTS DBThumbs_videocloud");
			db.execSQL("DROP TABLE IF EXISTS DBThumbs_videocloud_origin");
			db.execSQL("DROP TABLE IF EXISTS DBThumbs_videodlna");
			db.execSQL("DROP TABLE IF EXISTS DBThumbs_videodlna_origin");
			// Drop index tables
			ThumbsDBManager.DBThumbs.dropIndex(db);
			createTables(db);
			createIndex(db);
		}

		// Create tables in database
		private void createTables(SQLiteDatabase db) {
			db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_VIDEO);
			db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_VIDEO_CLOUD);
			db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_VIDEO_CLOUD_ORIGIN);
			db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_VIDEO_DLNA);
			db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_VIDEO_DLNA_ORIGIN);
		}

		// Create index tables
		private void createIndex(SQLiteDatabase db) {
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexLocalIDLong("DBThumbs_video"));
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexLocalID("DBThumbs_video"));
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexCloudID("DBThumbs_videocloud"));
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexCloudOriginID("DBThumbs_videocloud_origin"));
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexDlnaID("DBThumbs_videodlna"));
			db.execSQL(ThumbsDBManager.DBThumbs
					.createIndexDlnaOriginID("DBThumbs_videodlna_origin"));
		}

		public void deleteDBFile() {
			if (mDBFilePath.startsWith(Environment
					.getExternalStorageDirectory().getAbsolutePath())) {
				File file = new File(mDBFilePath);
				if (file.exists()) {
					file.delete();
				}
			} else {
				L.i(TAG, "do not delete external thumb db: " + mDBFilePath);
			}
		}
	}

	/**
	 * Copies the database to a temporary file in the destination directory and renames it into
	 * place, then records the new directory and posts the swap message.
	 */
	private class MoveDBThread extends Thread {
		private static final String TEMP_FILE_NAME = "__TEMPFILE__";
		private String mSrcPath;
		private String mDstPath;
		/**
		 * Set from the eject receiver while the copy runs and read in the finally block.
		 */
		private boolean mDstPathRemoved = false;

		public MoveDBThread(String srcPath, String dstPath) {
			mSrcPath = srcPath;
			mDstPath = dstPath;
		}

		/**
		 * Uses a prefix test. For example, destination /mnt/sdcard/x/ThumbsDatabases with an
		 * ejected /mnt/sdcard sets the flag; a null path leaves it unchanged.
		 */
		public void checkDestinationPathRemoved(String pathRemoved) {
			if (pathRemoved != null && mDstPath.indexOf(pathRemoved) == 0) {
				mDstPathRemoved = true;
			}
		}

		@Override
		public void run() {
			File src = new File(mSrcPath);
			File dst = new File(mDstPath);
			File parent = dst.getParentFile();
			boolean failed = false;

			try {
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				if (!src.exists()) {
					L.w(TAG, "source database file doesn't exists.");
					return;
				}

				// A non-empty destination is adopted as it is; a zero-length one is replaced by
				// the copy.
				if (dst.exists() && dst.length() != 0) {
					L.w(TAG,
							"destination db file already exists, apply the path directly.");
				} else {

					// A leftover journal next to the new file could be applied to it when SQLite
					// opens it, so it is removed before the copy.
					File dstJournalFile = new File(mDstPath + "-journal");
					if (dstJournalFile.exists() && !dstJournalFile.delete()) {
						L.w(TAG, "Failure delete ext db journal file.");
					}

					// The temp file sits in the destination directory, so the rename stays on one
					// filesystem, where File.renameTo can succeed.
					String tmpPath = Sys
							.includeTrailingPathDelimitor(dst.getParent())
							+ TEMP_FILE_NAME;
					L.i(TAG, "tempPath: " + tmpPath);
					File temp = new File(tmpPath);
					if (temp.exists()) {
						L.i(TAG, "target temp path already exists.");
						if (!temp.delete()) {
							L.w(TAG, "Failure delete temp file.");
						}
					}

					// The copy goes to the temp file first, so the destination name never holds a
					// partly written file.
					Sys.copy(src, temp);
					if (dst.exists()) {
						dst.delete(); // Remove the empty destination file before renaming
					}
					if (!temp.renameTo(dst)) {
						throw new IOException("Rename " + tmpPath + " failure.");
					}

					// The source journal is copied after the main file so the pair matches at the
					// destination.
					File srcJournalFile = new File(mSrcPath + "-journal");
					if (srcJournalFile.exists()) {
						Sys.copy(srcJournalFile, dstJournalFile);
					}
				}
			} catch (IOException e) {
				// Deleting the destination removes any renamed but incomplete result, and failed
				// keeps the stored path unchanged.
				failed = true;
				if (dst.exists()) {
					dst.delete();
				}
				e.printStackTrace();
				L.e(TAG, "Copy db file failure.");
			} finally {
				// This runs even after a missing source (there is no data to lose then), so the path
				// switches whenever the destination directory exists. It is skipped when the copy
				// failed, which keeps the database where it is, or when that mount was ejected
				// during the move.
				if (!mDstPathRemoved && !failed) {
					if (parent != null && parent.exists()) {
						Sys.setCurrentThumbDBPath(
								mContext,
								Sys.includeTrailingPathDelimitor(parent
										.getAbsolutePath()));
						// The path is saved before the message, because the handler reads the
						// stored value instead of a value carried in the message.
						mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
					}
				}
			}
			// Thread.run with no Runnable does nothing further.
			super.run();
		}
	}

	private class MountPointChangingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.i(TAG, intent.getAction());
				if (Intent.ACTION_MEDIA_MOUNTED
						.equalsIgnoreCase(intent.getAction())) {
					// The intent data is the mount point's file URI, so its path is the mount
					// directory.
					String mountPath = intent.getData().getPath();
					// -1 means the current path contains the mount path nowhere. A database
					// already on this mount triggers no move.
					if (mCurrentDBPath.indexOf(mountPath) == -1) {
						L.i(TAG,
								"mounted external storage doesn't equal current db path, prepare to move thumbnail database to external storage.");
						String extPath = Sys
								.getExternalThumbDBLocationPath(mContext,
										mountPath);
						// A null location means this mount offers none, so the database stays
						// where it is.
						if (extPath != null) {
							startMoveDBThread(mCurrentDBPath + DATABASE_NAME,
									extPath + DATABASE_NAME);
						}
					}
				} else if (Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(intent
						.getAction())) {
					String umountPath = intent.getData().getPath();

					// Flags a move in progress whose destination is on the ejected mount, so it
					// does not switch the path when it ends.
					if (mMoveDBThread != null && mMoveDBThread.isAlive()) {
						mMoveDBThread.checkDestinationPathRemoved(umountPath);
					}

					// Only a current path that starts with the ejected mount falls back to the
					// cache directory. The handler then opens or creates a database there, and the
					// old file, being outside external storage, is not deleted.
					if (mCurrentDBPath.indexOf(umountPath) == 0) {
						L.i(TAG,
								"The umounted path is current db path, prepare to set current db path to internal storage.");
						Sys.setCurrentThumbDBPath(mContext,
								getInternalStorageCache());
						mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
					}
				}
			}
		}
	}

	/**
	 * On a change in sign-in state, re-resolves where the database should live and starts a move
	 * there.
	 */
	private class CCDEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				L.e(TAG, "intent is null");
			} else {
				L.i(TAG, "action: " + intent.getAction());
				if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {
					boolean hasAccount = Sys.isSignedInAcerCloud(mContext);
					if (hasAccount != mHasAccount) {
						L.i(TAG,
								"AcerCloud account state is changed, hasAccount: "
										+ hasAccount);
						mHasAccount = hasAccount;

						String internalCacheRoot = getInternalStorageCache();
						// Defaults to the cache directory when no path is stored, which leads to
						// the nothing-to-do branch.
						String dbPath = Sys.getCurrentThumbDBPath(context,
								internalCacheRoot);
						// A database already on the internal cache stays there. Otherwise it is
						// moved to the re-resolved external location, or to the internal cache when
						// no external storage is present; the move switches the path.
						if (!dbPath.equals(internalCacheRoot)) {
							String externalStorageDirectory = Sys
									.getExternalStorageDirectory(mContext);
							if (externalStorageDirectory != null) {
								String externalPath = Sys
										.getExternalThumbDBLocationPath(
												mContext,
												externalStorageDirectory);
								// A null location starts no move, so the database stays where it
								// is.
								if (externalPath != null) {
									startMoveDBThread(dbPath + DATABASE_NAME,
											externalPath + DATABASE_NAME);
								}
							} else {
								L.w(TAG,
										"external storage is missing, current thumb db path set to internal storage.");
								// Moves the file into the cache directory when no external storage
								// is present.
								startMoveDBThread(dbPath + DATABASE_NAME,
										internalCacheRoot + DATABASE_NAME);
							}
						} else {
							L.i(TAG,
									"thumbnail db file path is in internal storage, nothing to do");
						}
					}
				}
			}
		}
	}
}
