/*
 * Builds list rows for VideoListItem entries of a VideoListFrag, reusing a recycled row only when
 * its tag marks the same layout kind (album or single) as the entry. Each bind fills in the title
 * and the precomputed duration text and tags the three status icons with the row position. It
 * shows the thumbnail, or a placeholder while asking the fragment to load it, and sets the check
 * box from the multi-select state. Finally it lets updateListItemView adjust the row.
 */
package com.galdador.c5video.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5video.R;
import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.comm.FragItemObj.VideoListItem;
import com.galdador.c5video.frag.VideoListFrag;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;

//
// File description: <Adapter for showing videos in list view>
//

public class VideoListAdapter extends BaseAdapter {

	private ActionBarActivity mActivity = null;
	private VideoListFrag mFrag = null;

	private ImageArrayList<VideoListItem> mAdapterList;

	private LayoutInflater mInflater = null;

	/**
	 * Per-adapter identity markers that tell album rows from single rows in recycled views.
	 */
	private Object mTagContainer = new Object();
	private Object mTagItem = new Object();

	public VideoListAdapter(ActionBarActivity a_Activity,
			VideoListFrag a_Frag, ImageArrayList<VideoListItem> a_List) {

		mActivity = a_Activity;
		mFrag = a_Frag;
		mAdapterList = a_List;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

	}

	/**************************************************************************************
	 ** getView
	 **************************************************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled row is kept only when its tag matches the layout this entry needs.
		View v = convertView;
		if (mAdapterList != null && position < mAdapterList.size()) {
			VideoListItem videoItem = mAdapterList.get(position);
			// A null entry gets an untagged row, so that row will not be reused for a real entry
			// later.
			if (videoItem == null) {
				v = mInflater.inflate(R.layout.video_list_singleview_item, null);
			} else {
				if (v == null) {
					if (videoItem.isContainer) {
						v = mInflater.inflate(R.layout.video_list_albumview_item, null);
						v.setTag(mTagContainer);
					} else {
						v = mInflater.inflate(R.layout.video_list_singleview_item, null);
						v.setTag(mTagItem);
					}
				} else {
					// Mismatch example: a container whose recycled row is tagged mTagItem gets a
					// new album row tagged mTagContainer.
					if (videoItem.isContainer) {
						if (v.getTag() != mTagContainer) {
							v = mInflater.inflate(R.layout.video_list_albumview_item, null);
							v.setTag(mTagContainer);
						}
					} else {
						if (v.getTag() != mTagItem) {
							v = mInflater.inflate(R.layout.video_list_singleview_item, null);
							v.setTag(mTagItem);
						}
					}
				}

				// Set video name;
				TextView video_name = (TextView) v.findViewById(R.id.id_video_name);
				video_name.setText(videoItem.title);

				// Set play time or video count;
				TextView video_duration = (TextView) v
						.findViewById(R.id.id_video_duration);

				// status icon
				ImageView imgCloud = (ImageView) v.findViewById(R.id.image_item_cloud);
				ImageView imgDownloading = (ImageView) v
						.findViewById(R.id.image_item_progressing);
				ImageView imgWaiting = (ImageView) v.findViewById(R.id.image_item_wait);
				// The position is stored as an Integer tag on the cloud, waiting and progressing
				// icons and refreshed on every bind, since a recycled row may have belonged to
				// another position. Code that reads these tags therefore gets the row's current
				// position.
				imgCloud.setTag(Integer.valueOf(position));
				imgWaiting.setTag(Integer.valueOf(position));
				imgDownloading.setTag(Integer.valueOf(position));

				video_duration.setText(videoItem.durationText);

				// Set video thumbnail;
				videoItem.imageThumbnail = (ImageView) v.findViewById(R.id.id_video_thumb);

				Bitmap bImage = videoItem.bitmap;
				boolean bNeedDown = false;
				if (bImage == null || bImage.isRecycled()) {
					bNeedDown = true;
				}

				if (bNeedDown) {
					if (videoItem.isContainer) {
						// Containers fall back to a transparent image rather than an album
						// placeholder, while single videos use the default single image.
						videoItem.imageThumbnail.setImageResource(android.R.color.transparent);
					} else {
						videoItem.imageThumbnail.setImageResource(R.drawable.ic_video_singleview_default);
					}

					// Loading is requested for this position only after the placeholder is set.
					mFrag.triggerDownload(position);
				} else {
					videoItem.imageThumbnail.setImageBitmap(bImage);
				}

				ImageView imgCheckBox = (ImageView) v.findViewById(R.id.image_item_check_box);
				// Visibility is set on both branches, so a recycled row never keeps the previous
				// row's check box state.
				if (mFrag.isMultiSelect()) {
					FragItemObj.changeListCheckBoxRes(imgCheckBox,
							videoItem.checked);
					imgCheckBox.setVisibility(View.VISIBLE);
				} else {
					imgCheckBox.setVisibility(View.GONE);
				}

				// Runs after the adapter's own setup so the fragment gets the final word on the
				// row.
				mFrag.updateListItemView(v, position);

			}
		} else {
			v = mInflater.inflate(R.layout.video_list_singleview_item, null);
		}

		return v;
	}

	@Override
	public int getCount() {
		// Requires a non-null list, because size() is called without the check that getView makes.
		return mAdapterList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns null for every position, so no item objects are exposed.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

}
