/*
 * Shows a popup action menu for one list item and routes taps on its entries to a caller-supplied
 * listener, asking for confirmation first when the delete entry is tapped. show() builds a fresh
 * popup window whose entries depend on the item's source, container flag and pinned state, and on
 * the cloud sign-in check. Every entry shares one private listener. That listener either forwards
 * the tap at once or stores it in a DataTransfer, closes the popup and opens a reusable question
 * dialog. The dialog's OK button replays the stored tap to the caller, and Cancel only closes the
 * dialog.
 */
package com.galdador.c5video.ui.component;

import android.app.Activity;
import android.view.View;

import com.galdador.c5video.R;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.utility.VideoDefine;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;

public class QuickContextMenu {
    /**
     * The caller's listener receives every non-delete tap directly, and a delete tap only after
     * the user presses OK in the confirmation dialog.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mItemClickListener;
    private Activity mContext;
    private QuickActionPopupWindow mWindow;
    private DataTransfer mDataTransfer;
    /**
     * Every entry added in show() uses this listener, so the delete check happens in one place.
     * The id compared here is the string resource id that createActionItem stored on the entry.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mPrivateItemClickListener =
            new QuickActionPopupWindow.OnQuickItemClickListener() {
                @Override
                public void onClick(View view, int id, int position) {
                    if (id == R.string.menu_text_delete) {
                        // The tap is saved because the dialog's buttons only receive their own
                        // View, not the menu entry's view, id or position.
                        mDataTransfer.view = view;
                        mDataTransfer.id = id;
                        mDataTransfer.position = position;

                        // The dialog is opened before the popup is closed, and the saved tap
                        // remains in mDataTransfer for the OK handler.
                        showDeleteDialog();
                        dismiss();
                    } else {
                        mItemClickListener.onClick(view, id, position);
                    }
                }
            };

    private View.OnClickListener mConfirmDeleteListener = new View.OnClickListener(){
        public void onClick(View v) {
            // Replays the saved tap, so the caller sees the same view, id and position as the
            // original delete tap.
            mItemClickListener.onClick(mDataTransfer.view, mDataTransfer.id, mDataTransfer.position);
            mConfirmDeleteDialog.dismiss();
        }
    };
    private View.OnClickListener mCancelListener = new View.OnClickListener(){
        public void onClick(View v) {
            mConfirmDeleteDialog.dismiss();
        }
    };
    /**
     * This dialog is built lazily on the first delete tap and reused for later ones.
     */
    private QuestionDialog mConfirmDeleteDialog;

    public QuickContextMenu(Activity activity, QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mContext = activity;
        mItemClickListener = listener;
        mDataTransfer = new DataTransfer();
    }

    /**
     * A null item does nothing and leaves any previous window in place. Otherwise a new window
     * replaces mWindow on each call. It is shown only if at least one entry was added, so an
     * unmatched source leaves nothing on screen while getPosition still reports the new position.
     */
    public void show(View anchor, int position, FragItemObj.BaseListItem item) {
        if (item != null) {
            mWindow = new QuickActionPopupWindow(anchor);
            mWindow.setPosition(position);

            mWindow.showTitle(true);
            mWindow.setTitle(item.title);

            switch(item.source) {
                case VideoDefine.CONTENT_TYPE_CLOUD:
                    // The pinned flag is refreshed first because the branch below reads it to
                    // choose between download and remove-cache.
                    item.updatePinned();

                    mWindow.addActionItem(
                            createActionItem(R.string.quick_item_play, mPrivateItemClickListener));
                    // Share is offered only for non-container items.
                    if (!item.isContainer) {
                        mWindow.addActionItem(
                                createActionItem(R.string.quick_item_share, mPrivateItemClickListener));
                    }
                    mWindow.addActionItem(
                            createActionItem(R.string.menu_delete_from_all_devices, mPrivateItemClickListener));
                    if (!item.pinned) {
                        mWindow.addActionItem(
                                createActionItem(R.string.menu_download, mPrivateItemClickListener));
                    } else {
                        mWindow.addActionItem(
                                createActionItem(R.string.menu_remove_cache, mPrivateItemClickListener));
                    }
                    mWindow.addActionItem(
                            createActionItem(R.string.menu_view_details, mPrivateItemClickListener));
                    break;

                case VideoDefine.CONTENT_TYPE_LOCAL:
                    mWindow.addActionItem(
                            createActionItem(R.string.quick_item_play, mPrivateItemClickListener));
                    if (!item.isContainer) {
                        mWindow.addActionItem(
                                createActionItem(R.string.quick_item_share, mPrivateItemClickListener));
                    }
                    mWindow.addActionItem(
                            createActionItem(R.string.menu_delete_from_this_device, mPrivateItemClickListener));
                    mWindow.addActionItem(
                            createActionItem(R.string.menu_view_details, mPrivateItemClickListener));
                    break;

                // Source value 4 gets play and details, plus save only when the user is not signed
                // in to the cloud.
                case 4:
                    mWindow.addActionItem(
                            createActionItem(R.string.quick_item_play, mPrivateItemClickListener));
                    if (!Sys.isSignedInAcerCloud(mContext)) {
                        mWindow.addActionItem(
                                createActionItem(R.string.quick_item_save, mPrivateItemClickListener));
                    }
                    mWindow.addActionItem(
                            createActionItem(R.string.menu_view_details, mPrivateItemClickListener));
                    break;

                default:
                    // NO-OP
                    break;
            }

            if (mWindow.getActionItemCount() > 0) {
                mWindow.show();
            }
        }
    }

    public void dismiss() {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    public int getPosition() {
        // Returns -1 until show() has run with a non-null item.
        return mWindow != null ? mWindow.getPosition() : -1;
    }

    /**
     * Separates the displayed text from the id reported on a tap, although the two-argument
     * overload passes the same value for both.
     */
    private QuickActionItem createActionItem(int strtextId, int strCustomId,
            QuickActionPopupWindow.OnQuickItemClickListener listener) {
        QuickActionItem quickItem = new QuickActionItem();
        quickItem.setTitle(mContext.getText(strtextId).toString());
        quickItem.setId(strCustomId);
        quickItem.setOnClickListener(listener);
        return quickItem;
    }

    private QuickActionItem createActionItem(int strId,
            QuickActionPopupWindow.OnQuickItemClickListener listener) {
        // Because the string resource id doubles as the entry id, taps can be matched against
        // R.string constants.
        return createActionItem(strId, strId, listener);
    }

    /**
     * The title and message are chosen on every call from the current sign-in state, so a change
     * in sign-in between two deletes is reflected in the dialog.
     */
    private void showDeleteDialog() {
        if (mConfirmDeleteDialog == null) {
            mConfirmDeleteDialog = new QuestionDialog(mContext, false);
            mConfirmDeleteDialog.setDialogNegativeButtonText(android.R.string.cancel);
            mConfirmDeleteDialog.setDialogPositiveButtonText(android.R.string.ok);
            mConfirmDeleteDialog.setPositiveButtonClickListener(mConfirmDeleteListener);
            mConfirmDeleteDialog.setNegativeButtonClickListener(mCancelListener);
        }

        boolean hasAccount = Sys.isSignedInAcerCloud(mContext);
        int title = hasAccount
                ? R.string.menu_delete_from_all_devices
                : R.string.menu_delete_from_this_device;
        mConfirmDeleteDialog.setDialogTitle(title);

        int message = hasAccount
                ? R.string.confirm_delete_cloud_message
                : R.string.confirm_delete_device_file_message;
        mConfirmDeleteDialog.setDialogMessage(message);

        mConfirmDeleteDialog.show();
    }

    /**
     * Holds the most recent delete tap; each new delete tap overwrites it.
     */
    private class DataTransfer {
        public View view;
        public int id;
        public int position;
    }
}
