/*
 * Builds DetailDialogInfo objects for a details dialog from video records read through DBManager,
 * either for one database id or for a group of ids. The single-id form copies the title, the album
 * and a formatted size. The group form counts items and folders and finds the earliest and latest
 * date taken. Both forms return null when dbMgr or the query result is null.
 */
package com.galdador.c5video.utility;

import android.content.Context;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaMedia;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoGenerator {
    /**
     * Single-letter fields accept values with or without leading zeros, and the literal T
     * separates the date from the time.
     */
    private static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-M-d'T'H:m:s");
    private static SimpleDateFormat mDateOnlyFormat = new SimpleDateFormat("yyyy-M-d");

    public static DetailDialogBuilder.DetailDialogInfo getDetailInfo(long dbID, DBManager dbMgr, Context context) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        long[] dbIDs = {dbID};
        DlnaMedia[] mediaItems = null;
        DlnaMedia mediaItem = null;

        if (dbMgr == null) {
            info = null;
        } else {
            mediaItems = dbMgr.getVideo(dbIDs, 0);

            if (mediaItems == null) {
                info = null;
            } else {
                // If several rows come back, each one overwrites the same fields, so the last row
                // wins; an empty array returns a blank info object, not null.
                for (int i = 0; i < mediaItems.length; i++) {
                    mediaItem = mediaItems[i];
                    // Both filename and title are taken from getTitle.
                    info.filename = mediaItem.getTitle();
                    info.album = mediaItem.getAlbum();
                    info.title = mediaItem.getTitle();

                    Long fileSize = mediaItem.getFileSize();

                    // A size of zero or less becomes the marker string unknownFlag instead of a
                    // formatted size.
                    if (fileSize <= 0) {
                        info.fileSize = "unknownFlag";
                    } else {
                        info.fileSize = Sys.getSizeString(context, mediaItem.getFileSize());
                    }

                    info.type = 1;
                }
            }
        }

        return info;
    }

    /**
     * Builds the summary for a group: item count, folder count, and the earliest and latest date
     * taken. Returns null when dbMgr or the query result is null.
     */
    public static DetailDialogBuilder.DetailDialogInfo getDetailInfo(long[] dbIDs, DBManager dbMgr, String title) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        DlnaMedia[] mediaItems = null;

        if (dbMgr == null) {
            info = null;
        } else {
            mediaItems = dbMgr.getVideo(dbIDs, 1);

            if (mediaItems == null) {
                info = null;
            } else {
                int leng = mediaItems.length;
                long fileSize = 0;
                String dateStart = null;
                String dateEnd = null;

                info.folderCount = (int) dbMgr.getContainerCount(1) + 1;
                info.itemCount = leng;
                info.type = 8;
                info.filename = title;
                info.fileSize = "unknownFlag";

                DlnaMedia mediaItem = null;
                // The first non-null date taken decides which format is used for all later
                // comparisons.
                SimpleDateFormat dateFormat = mDateTimeFormat;

                for (int i = 0; i < leng; i++) {
                    mediaItem = mediaItems[i];

                    fileSize = fileSize + mediaItem.getFileSize();

                    String dateTaken = mediaItem.getDateTaken();

                    if (dateTaken != null) {
                        if ((dateStart == null) || (dateEnd == null)) {
                            dateStart = dateTaken;
                            dateEnd = dateStart;

                            // Fall back to the date-only format if the full format does not match
                            try {
                                // If the first date has no T and time part, parsing fails and the
                                // date-only format is used from then on.
                                dateFormat.parse(dateStart);
                            } catch (ParseException e) {
                                dateFormat = mDateOnlyFormat;
                            }
                        } else {
                            // An entry that fails to parse with the chosen format is skipped and
                            // leaves the range unchanged.
                            try {
                                Date dateStartD = dateFormat.parse(dateStart);
                                Date dateEndD = dateFormat.parse(dateEnd);
                                // Dates are compared as parsed values, but the original strings
                                // are kept for display.
                                Date dateCurD = dateFormat.parse(dateTaken);

                                if (dateStartD.after(dateCurD)) {
                                    dateStart = dateTaken;
                                }

                                if (dateEndD.before(dateCurD)) {
                                    dateEnd = dateTaken;
                                }
                            } catch (ParseException e) {
                            }
                        }
                    }
                }

                // When no row has a date taken, startDate and endDate stay unset.
                if ((dateStart != null) && (dateEnd != null)) {
                    info.startDate = dateStart;
                    info.endDate = dateEnd;
                }
            }
        }

        return info;
    }
}
