/*
 * Queues pin and unpin requests for cloud videos and collections through a PinManager built from
 * the host activity, then updates each item's pinned flag, status and pinCount so the list matches
 * what was queued. pinItems handles a checked multi-selection and pinSingleItem handles one item.
 * Before pinning, both check free space at the download location and call checkNetworkAndIOAC on
 * MainActivity. Both then finish by queuing a pin or unpin request for the enclosing collection.
 * loadPinStatus reads current status from the PinManager for a list and queues again the items
 * that need re-pinning. When pinning is requested, the activity passed in must be a MainActivity,
 * since it is cast to one.
 */
package com.galdador.c5video.utility;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5video.R;
import com.galdador.c5video.comm.FragItemObj.BaseListItem;
import com.galdador.c5video.comm.FragItemObj.VideoListItem;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PinHandler {

    private static final String TAG = "PinHandler";

    private FragmentActivity mActivity;
    /**
     * Created once in the constructor and handed out by getPinManager, so callers work with the
     * same instance this class queues requests on.
     */
    private PinManager mPinManager;

    public PinHandler(FragmentActivity activity) {
        this.mActivity = activity;
        mPinManager = new PinManager(mActivity);
    }

    public PinManager getPinManager() {
        return mPinManager;
    }

    /**
     * Returns 0 when the list is null, nothing is eligible or space is short, and -1 when the
     * MainActivity check refuses. Otherwise it returns itemList.size() plus the number of
     * collections queued; for example, a 5-entry list with two checked collections gives 7.
     */
    public int pinItems(String collectionId,
                        ArrayList<VideoListItem> itemList,
                        boolean isPin) {
        int requestCount = 0;
        if (itemList == null) {
            L.w(TAG, "item list is null.");
            return requestCount;
        }

        ArrayList<VideoListItem> itemlist = new ArrayList<>();
        ArrayList<String> albumlist = new ArrayList<>();
        ArrayList<VideoListItem> albumItems = new ArrayList<>();
        VideoListItem item = null;
        int size = itemList.size();
        long usedSpace = 0;
        for (int i = 0; i < size; i++) {
            item = itemList.get(i);
            // Only checked cloud entries are considered; null, local and unchecked entries are
            // skipped.
            if (item == null || item.source != VideoDefine.CONTENT_TYPE_CLOUD || !item.checked) {
                continue;
            }

            // Entries already in the requested state are skipped, so pinning an already pinned
            // item queues nothing for it.
            if (isPin == item.pinned) {
                continue;
            }

            // Collections, like single items, are only marked after their requests are queued.
            if (item.isContainer) {
                albumlist.add(item.collectionId);
                albumItems.add(item);
            } else {
                itemlist.add(item);
            }

            // Sizes of all selected entries, collections included, are summed for the space check.
            // Entries of 400, 300 and 500 bytes need 1200, and with 1000 free the toast is shown
            // and 0 is returned.
            usedSpace += item.size;
        }

        if (itemlist.size() <= 0 && albumlist.size() <= 0) {
            return requestCount;
        }

        // Space and the network check apply only to pinning; unpinning goes straight to queuing.
        if(isPin) {
            long freeSpace = getDownloadPathFreeSpace();
            if (usedSpace > freeSpace) {
                Toast.makeText(mActivity, R.string.message_no_enough_space,
                        Toast.LENGTH_LONG).show();
                return requestCount;
            }

            if(!((MainActivity) mActivity).checkNetworkAndIOAC(-1, VideoDefine.ENTRY_FROM_OPTION_MENU, isPin)) {
                return -1;
            }
        }

        if (itemlist.size() > 0 || albumlist.size() > 0) {
            if (isPin) {
                mPinManager.addItemPinRequest(itemlist);
                mPinManager.pinCollection(albumlist, 0);
            } else {
                mPinManager.addItemUnpinRequest(itemlist);
                mPinManager.unpinCollection(albumlist, 0);
            }

            // After queuing, single items recompute pinned through updatePinned, while collections
            // get pinned, status and pinCount set directly; a pinned collection's pinCount becomes
            // its full count.
            for (VideoListItem item4Requestpin : itemlist) {
                item4Requestpin.updatePinned();
            }
            for (VideoListItem album : albumItems) {
                album.pinned = isPin;
                // 8 = pinned, 33 = unpinned
                album.status = album.pinned ? 8 : 33;
                album.pinCount = album.pinned ? album.count: 0;
            }
        }

        // When the list belongs to a collection, every entry of the list decides that collection's
        // request, and a null entry counts as not pinned. With 4 entries of which 3 are pinned,
        // the collection gets an unpin request; only when all are pinned does it get a pin
        // request.
        if (collectionId != null) {
            int pinCount = 0;
            for (VideoListItem i : itemList) {
                if (i != null && i.pinned) {
                    pinCount++;
                }
            }

            if(pinCount != itemList.size()) {
                mPinManager.addAlbumUnpinRequestById(collectionId);
            } else {
                mPinManager.addAlbumPinRequestById(collectionId);
            }
        }

        requestCount = itemList.size() + albumlist.size();
        return requestCount;
    }

    /**
     * Returns 0 for a null item or too little space, -1 when the MainActivity check refuses, and
     * otherwise 1. itemList is read only when collectionId is non-null, and must then be non-null.
     */
    public int pinSingleItem(String collectionId, ArrayList<VideoListItem> itemList, VideoListItem item,
                             int position, boolean isPinRequest) {
        int requestCount = 0;
        if(item == null) {
            L.w(TAG, "item is null.");
            return requestCount;
        }

        if(isPinRequest) {
            long freeSpace = getDownloadPathFreeSpace();
            if(item.size > freeSpace) {
                    Toast.makeText(mActivity, R.string.message_no_enough_space,
                            Toast.LENGTH_LONG).show();
                return requestCount;
            }

            if(!((MainActivity) mActivity).checkNetworkAndIOAC(position, VideoDefine.ENTRY_FROM_OPTION_MENU, null)) {
                return -1;
            }
        }

        // The status is set before updatePinned, and pinCount reads pinned, so these three steps
        // must keep this order.
        if(item.isContainer) {
            if(isPinRequest) {
                item.status = 8;
            } else {
                item.status = 33;
            }

            item.updatePinned();

            item.pinCount = item.pinned ? item.count: 0;
            if (isPinRequest) {
                // Containers are queued by their collectionId, single items by the item object
                // itself.
                mPinManager.pinCollection(item.collectionId, 0);
            } else {
                mPinManager.unpinCollection(item.collectionId, 0);
            }
        } else {
            if(isPinRequest) {
                mPinManager.addItemPinRequest(item);
            } else {
                mPinManager.addItemUnpinRequest(item);
            }

            item.updatePinned();
        }

        // Same collection rule as in pinItems, applied after this item's pinned flag has been
        // updated so that it is counted.
        if (collectionId != null) {
            int pinCount = 0;
            for (VideoListItem i : itemList) {
                if (i != null && i.pinned) {
                    pinCount++;
                }
            }

            if(pinCount != itemList.size()) {
                mPinManager.addAlbumUnpinRequestById(collectionId);
            } else {
                mPinManager.addAlbumPinRequestById(collectionId);
            }
        }
        requestCount++;
        return requestCount;
    }

    /**
     * Linear search returning the first non-null entry whose id matches, or null for a null list
     * or no match.
     */
    public BaseListItem getItemById(long id, ArrayList<? extends BaseListItem> list){
        BaseListItem result = null;
        if(list != null){
            for(BaseListItem item : list){
                if(item != null && item.id == id){
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the index of the first non-null entry whose objectId equals the given one, or -1 if
     * none matches.
     */
    public int getPositionByObjectId(String objectId, ArrayList<VideoListItem> list) {
        int size = list.size();
        VideoListItem vli = null;

        for(int i = 0; i < size; i++) {
            vli = list.get(i);
            if(vli != null){
                if(vli.objectId.equals(objectId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Asks the PinManager for the current status of the list and derives pinned flags from it.
     * viewType selects the collections branch or the all-videos branch; any other view type does
     * nothing.
     */
    public void loadPinStatus(ArrayList<VideoListItem> videoItemList,
                              boolean bEnableRePin, boolean bCheckAlbumPin,
                              int viewType) {

        if(mPinManager == null || videoItemList == null){
            Log.e(TAG, "loadPinStatus error! mPinManager = " + mPinManager + " ,list = " + videoItemList);
            return;
        }
        // Containers and single items are split because the PinManager looks them up through
        // different calls.
        if (viewType == VideoDefine.VIEW_TYPE_COLLECTIONS) {
            ArrayList<BaseListItem> itemlist = new ArrayList<BaseListItem>();
            ArrayList<BaseListItem> albumlist = new ArrayList<BaseListItem>();
            ArrayList<BaseListItem> rePinlist = new ArrayList<BaseListItem>();

            for (VideoListItem item : videoItemList) {
                if(item.isContainer) {
                    albumlist.add(item);
                } else {
                    itemlist.add(item);
                }
            }

            if (itemlist != null && itemlist.size() > 0) {
                mPinManager.checkItemPinStatus(itemlist);
            }

            if (albumlist != null && albumlist.size() > 0) {
                mPinManager.getAlbumPinStatus(albumlist);
            }

            int size = albumlist.size();
            VideoListItem vli = null;
            for (int i = 0; i < size; i++) {
                vli = (VideoListItem) albumlist.get(i);

                // Status is made to agree with pinCount. A collection marked 8 with nothing pinned
                // becomes 33, and one not marked 8 whose pinCount equals its count (for example 6
                // of 6) becomes 8. Partial counts keep their status.
                if (vli.status == 8 && vli.pinCount == 0) {
                    vli.status = 33;
                } else if (vli.status != 8 && vli.pinCount == vli.count) {
                    vli.status = 8;
                }
                vli.updatePinned();
            }

            boolean rePin = false;
            boolean manualPined = false;
            for (BaseListItem item : itemlist) {
                if (item != null) {
                    // manualPined is refreshed only when bCheckAlbumPin is set; otherwise it stays
                    // false, so only status 16 leads to a re-pin.
                    if(bCheckAlbumPin)
                        manualPined = mPinManager.getAlbumPinStatusById(item.collectionId);

                    if (item.status == 16) {
                        rePin = true;
                    } else if (manualPined && item.status == 33) {
                        rePin = true;
                    } else {
                        rePin = false;
                    }

                    if (rePin) {
                        rePinlist.add(item);
                    }

                    item.updatePinned();
                }
            }
            // Re-pins are queued only when the caller allows it and the user has not paused
            // downloads.
            if(rePinlist.size() > 0 && bEnableRePin && !Sys.isDownloadPausedByUser(mActivity)) {
                mPinManager.addItemPinRequest(rePinlist);
            }
        } else if (viewType == VideoDefine.VIEW_TYPE_ALLVIDEOS) {
            ArrayList<BaseListItem> rePinlist = new ArrayList<BaseListItem>();

            mPinManager.checkItemPinStatus(videoItemList);

            // Every non-null item whose status is none of 8, 2, 4 and 33 is queued for pinning
            // again. This branch has no bEnableRePin or paused-download check.
            for (BaseListItem item : videoItemList) {
                boolean match = false;
                if (item != null) {
                    if (item.status != 8) {
                        if (item.status != 2) {
                            if (item.status != 4) {
                                if (item.status != 33) {
                                    match = true;
                                }
                            }
                        }
                    }
                    if (match == true) {
                        rePinlist.add(item);
                        item.updatePinned();
                    }
                }
            }

            if(rePinlist != null && rePinlist.size() > 0) {
                mPinManager.addItemPinRequest(rePinlist);
            }
        }
    }

    /**
     * Free space on the volume holding the configured download location; both pin methods compare
     * item sizes against it.
     */
    private long getDownloadPathFreeSpace() {
        String downloadRootPath = Sys.getDownloadStorageLocation(mActivity);
        return Sys.getSDFreeSpace(downloadRootPath);
    }

}
