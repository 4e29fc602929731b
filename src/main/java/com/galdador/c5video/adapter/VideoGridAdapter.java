/*
 * Builds grid cells for VideoListItem entries of a VideoListFrag, recycling a cell when its layout
 * matches the entry kind. Two private marker objects tag each inflated cell as album or single
 * layout. getView compares a recycled cell's tag by identity and inflates a new cell on mismatch.
 * It then sets the title, the precomputed duration text, the thumbnail or a placeholder with a
 * load request, and the check box. Finally it hands the cell to the fragment's updateListItemView.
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
// File description: <Grid view for showing videos>
//


public class VideoGridAdapter extends BaseAdapter{
	
	private ActionBarActivity mActivity    = null;
	private VideoListFrag     mFrag        = null;
	
	private ImageArrayList<VideoListItem> mAdapterList;
    
	private LayoutInflater  mInflater= null;
	
	/**
	 * Identity markers for the two layouts, compared with != so only this adapter's own objects
	 * match. A cell with no tag or another tag never matches and is replaced.
	 */
	private Object          mTagContainer  = new Object();
	private Object          mTagItem  = new Object();
    
    public VideoGridAdapter( ActionBarActivity a_Activity, 
				             VideoListFrag a_Frag,
				             ImageArrayList<VideoListItem> a_List ){
    	
    	mActivity    = a_Activity;
    	mFrag        = a_Frag;
    	mAdapterList = a_List;
    	mInflater    = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }
    
    /**************************************************************************************
     **  getView
     **************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Starts from the recycled view, which is kept only when its tag says it already has the
        // right layout for this entry.
        View v = convertView;
        if ( mAdapterList != null && position < mAdapterList.size() ) {
            VideoListItem videoItem = mAdapterList.get(position);
            // A null entry gets an untagged single cell, which a later bind will not reuse because
            // its tag matches neither marker.
            if ( videoItem == null ) {
            	v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
            }else{
                if ( v == null ) {
                    if ( videoItem.isContainer ){
                        v = mInflater.inflate(R.layout.video_grid_albumview_item, null);
                        v.setTag(mTagContainer);
                    }else{
                        v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
                        v.setTag(mTagItem);
                    }
                }else{
                	// Example: a recycled single cell (tag mTagItem) bound to a container fails
                	// the check and is replaced by a fresh album cell tagged mTagContainer.
                	if( videoItem.isContainer ){
                    	if( v.getTag() != mTagContainer ){
                            v = mInflater.inflate(R.layout.video_grid_albumview_item, null);
                            v.setTag(mTagContainer);
                    	}
                    }else{
                    	if( v.getTag() != mTagItem ){
                            v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
                            v.setTag(mTagItem);
                    	}
                    }
                }
                
                // Set video name;
                TextView video_name = (TextView)v.findViewById(R.id.id_video_name);
                video_name.setText(videoItem.title);
                
                // Set play time or video count;
                TextView video_duration = (TextView)v.findViewById(R.id.id_video_duration);
                // The duration text comes ready-made on the entry, so no formatting happens here.
                video_duration.setText(videoItem.durationText);

                // Set video thumbnail;
            	videoItem.imageThumbnail = (ImageView)v.findViewById(R.id.id_video_thumb);
            	
                // Because views are recycled, the entry's ImageView reference is refreshed on
                // every bind to point at the cell now showing it.
                Bitmap bImage = videoItem.bitmap;
                boolean bNeedDown = false;
                if( bImage == null || bImage.isRecycled() ){
                    bNeedDown = true;
                }

                // With a missing or recycled bitmap, reset to the placeholder so a reused cell
                // does not keep another entry's image, then request the thumbnail for this
                // position.
                if ( bNeedDown ) {
                    if ( videoItem.isContainer ){
                    	videoItem.imageThumbnail.setImageResource(R.drawable.ic_video_albumview_default);
                    }else{
                    	videoItem.imageThumbnail.setImageResource(R.drawable.ic_video_singleview_default);
                    }
                    
                    mFrag.triggerDownload(position);

                }else{
                	videoItem.imageThumbnail.setImageBitmap(bImage);
                }   	
                
          		ImageView imgCheckBox = (ImageView)v.findViewById(R.id.image_item_check_box);
        		// In multi-select the checked flag picks the check box icon; otherwise the box is
        		// set GONE.
        		if( mFrag.isMultiSelect() ){
        			FragItemObj.changeCheckBoxRes(imgCheckBox,videoItem.checked);
        		}else{
        			imgCheckBox.setVisibility(View.GONE);
        		}
                
        		// Called last, after every field is filled, so the fragment's changes to the cell
        		// take precedence.
        		mFrag.updateListItemView(v, position);

            }
        }else{
        	// Out-of-range positions get a fresh, untagged single cell.
        	v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
        }


        return v;
    }

    @Override
    public int getCount() {
        // Calls size() directly, so the list must be non-null whenever the grid asks for its
        // count.
        return mAdapterList.size();
    }

    @Override
    public Object getItem(int arg0) {
        // No item objects are exposed, so getItemAtPosition returns null.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // All cells share id 0.
        return 0;
    }

}
