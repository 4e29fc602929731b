/*
 * Defines the item models and helpers that the video lists use: a base list item with title,
 * duration, source and pin state, a video item that formats its duration line, a DLNA item with a
 * format, and two comparators for sorting. updatePinned derives pin state from status, and
 * isStatusChanged compares it with the check state to tell whether an item was toggled. Two static
 * helpers switch a checkbox, one by visibility and one by drawable.
 */
package com.galdador.c5video.comm;

import android.app.Activity;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ImageView;

import com.galdador.c5video.R;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

import java.util.ArrayList;
import java.util.Comparator;

public class FragItemObj {
    /**
     * The trailing numbers give each column's index in this projection; the columns come from the
     * audio MediaStore table.
     */
    public static final String[] PLAYINFO_PROJECTION = new String[] { Media._ID, //0
            Media.ALBUM, //1
            Media.ARTIST, //2
            Media.TITLE, //3
            Media.DATA, //4
            Media.DURATION, //5
            Media.ALBUM_ID }; //6

    public static final int ITEM_TYPE_VIDEO = 0;
    public static final int ITEM_TYPE_TITLE = ITEM_TYPE_VIDEO + 1;
    
    public static class MusicSelectedList {
        public ArrayList<String> itemList = new ArrayList<String>();
        public int source;
        public int type;
    }

    public static class BaseListItem extends ImageDLItem {
        public String title;
        public String durationText;
        public String subtitle;
        public String countText;
        public long duration;
        public boolean isContainer;
        public long size = 0;
        public int category;
        public int count;
        public int source;
        public int type;
        public boolean pinned;
        /**
         * Any status other than 33 counts as pinned, so call this only after status is set.
         */
        public void updatePinned(){
            pinned = (status != 33)? true : false;
        }
        @Override
        public void changeCheckStatus(){
            checked = !checked;
        }
        
        /**
         * True when the checked state differs from the pinned state, meaning the item was toggled
         * away from what its status implies.
         */
        public boolean isStatusChanged(){
            return (checked != pinned);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden checkbox keeps its layout space.
     */
    public static void changeCheckBoxRes(ImageView imgCheckBox, boolean select) {
        if (select)
            imgCheckBox.setVisibility(View.VISIBLE);
        else
            imgCheckBox.setVisibility(View.INVISIBLE);
    }
    
    public static void changeListCheckBoxRes(ImageView imgCheckBox, boolean select) {
        if (select)
            imgCheckBox.setImageResource(R.drawable.btn_check_on);
        else
            imgCheckBox.setImageResource(R.drawable.btn_check_off);
    }

    public static class VideoListItem extends BaseListItem {
        public String videoFile;
        public String dateTaken;
        public int pinCount;
        public String thumbHash;
        public String album;
        /**
         * A container shows a count string, singular for 1 and formatted with the count otherwise,
         * and keeps its old text when count is 0 or less. A video shows its duration, held in
         * seconds and passed as milliseconds, so 90 becomes 90000.
         */
        public void setDurationText(Activity activity) {
            if (isContainer) {
                if (count > 0) {
                    if (count == 1)
                        durationText = activity.getString(R.string.video_count_single);
                    else
                        durationText = activity.getString(R.string.video_count_multiple, count);
                }
            } else
                durationText = TimeFormatter.makeTimeString(duration * 1000);
        }
    }

    public static class VideoDlnaItem extends BaseListItem {
        public String format;
    }

    /**
     * Null items sort first and two nulls are equal; two non-null items compare their titles
     * ignoring case.
     */
    public static class TitleComparator implements Comparator<Object> {
        public TitleComparator() {
        }
        
        @Override
        public int compare(Object object1, Object object2) {
            BaseListItem item1 = (BaseListItem) object1;
            BaseListItem item2 = (BaseListItem) object2;
            if (item1 != null && item2 != null)
                return item1.title.compareToIgnoreCase(item2.title);
            else if (item1 == null && item2 != null)
                return -1;
            else if (item1 != null && item2 == null)
                return 1;
            return 0;
        }

    }

    /**
     * Containers sort before non-containers, and within each group titles compare
     * case-sensitively; a null item sorts first, and two nulls are equal.
     */
    public static class ItemComparator implements Comparator<VideoListItem> {

        @Override
        public int compare(VideoListItem item1, VideoListItem item2) {
            int ret = -1;
            if (item1 != null && item2 != null) {
                if (item1.isContainer && item2.isContainer)
                    ret = item1.title.compareTo(item2.title);
                else if (item1.isContainer && !item2.isContainer)
                    ret = -1;
                else if (!item1.isContainer && item2.isContainer)
                    ret = 1;
                else
                    ret = item1.title.compareTo(item2.title);
            } else if (item1 == null && item2 != null) {
                ret = -1;
            } else if (item1 != null && item2 == null) {
                ret = 1;
            } else {
                ret = 0;
            }
            return ret;
        }
    }
}
