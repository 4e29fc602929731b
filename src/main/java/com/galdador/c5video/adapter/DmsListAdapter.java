/*
 * Builds list rows for VideoDlnaItem entries shown by DmsListFrag, choosing an album or
 * single-video row layout for each entry. For each position getView inflates a fresh row and fills
 * in the title and a count or duration line. It sets the cached thumbnail, or a placeholder plus a
 * load request to the fragment. It then shows or removes the check box based on the fragment's
 * multi-select mode. The entry list is shared with the caller and read directly at each bind.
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
import com.galdador.c5video.comm.FragItemObj.VideoDlnaItem;
import com.galdador.c5video.frag.DmsListFrag;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

//
// File description: <DMS List Adapter Class>
//


public class DmsListAdapter extends BaseAdapter{
	
	private ActionBarActivity 			mActivity = null;
	private DmsListFrag         		mFrag = null;
	/**
	 * Held by reference, so the caller's later changes are seen on the next bind.
	 */
	private ImageArrayList<VideoDlnaItem> 	mAdapterList = null;
    
	private LayoutInflater              mInflater= null;
    
    public DmsListAdapter( ActionBarActivity a_Activity, 
				           DmsListFrag a_Frag,
				           ImageArrayList<VideoDlnaItem> a_List ){
    	mActivity    = a_Activity;
    	mFrag        = a_Frag;
    	mAdapterList = a_List;
    	// Taken from the activity, which must be non-null or the constructor throws.
    	mInflater    = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    
    }
    
    /**************************************************************************************
     **  getView
     **************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // No view recycling: convertView is never read, so each row is built from scratch.
        View v = null;
        // A null list or a position at or past size() yields a plain single-video row.
        if ( mAdapterList != null && position < mAdapterList.size() ) {
            VideoDlnaItem objFileItem = mAdapterList.get(position);
            
            if ( objFileItem == null )
            {
            	v = mInflater.inflate(R.layout.video_list_singleview_item, null);
            }else{

                // count matters only for containers, where it selects the text shown below the
                // title.
                int nVideoCount = objFileItem.count;
                
                if ( objFileItem.isContainer ) {
                	v = mInflater.inflate(R.layout.video_list_albumview_item, null);
                }else {
                	v = mInflater.inflate(R.layout.video_list_singleview_item, null);
                }
                
                // Set video name;
                TextView video_name = (TextView)v.findViewById(R.id.id_video_name);
                video_name.setText(objFileItem.title);
                
                // Set play time or video count;
                TextView video_duration = (TextView)v.findViewById(R.id.id_video_duration);
                if ( objFileItem.isContainer ){
                    
                    // Example: count 1 shows the singular string, count 12 formats the plural
                    // string with 12, and count 0 leaves the line empty.
                    if ( nVideoCount > 0 ) {
                        if ( nVideoCount == 1 ) {
                        	video_duration.setText(R.string.video_count_single);
                        }else {
                        	String countString = mActivity.getString(R.string.video_count_multiple, nVideoCount);
                        	video_duration.setText(countString);
                        }
                    }else{
                    	video_duration.setText("");
                    }
                }else{
                	// duration is scaled by 1000 in long arithmetic before formatting, so 3600 is
                	// passed as 3600000L.
                	video_duration.setText( TimeFormatter.makeTimeString(objFileItem.duration*1000L) );
                }

                // Set video thumbnail;
            	objFileItem.imageThumbnail = (ImageView)v.findViewById(R.id.id_video_thumb);
            	
                // The entry keeps the ImageView of its newest row; a null or recycled bitmap means
                // the thumbnail must be fetched again.
                Bitmap bImage = objFileItem.bitmap;
                boolean bNeedDown = false;
                if( bImage == null || bImage.isRecycled() ){
                    bNeedDown = true;
                }

                // The placeholder goes in first so the row has a default image meanwhile, then a
                // load request is made for this position.
                if ( bNeedDown ) {
                    if ( objFileItem.isContainer ){
                    	objFileItem.imageThumbnail.setImageResource(R.drawable.ic_video_albumview_default);
                    }else{
                    	objFileItem.imageThumbnail.setImageResource(R.drawable.ic_video_singleview_default);
                    }
                    
                    mFrag.triggerDownload(position, false);

                }else{
                	objFileItem.imageThumbnail.setImageBitmap(bImage);
                }   	
 
          		ImageView imgCheckBox = (ImageView)v.findViewById(R.id.image_item_check_box);
        
        		// VISIBLE is set explicitly before the checked state is drawn; outside
        		// multi-select, GONE removes the box from the row layout entirely.
        		if( mFrag.isMultiSelect() ){
        			imgCheckBox.setVisibility(View.VISIBLE);
        			FragItemObj.changeListCheckBoxRes(imgCheckBox,objFileItem.checked);
        		}else{
        			imgCheckBox.setVisibility(View.GONE);
        		}

            }
        }else{
        	v = mInflater.inflate(R.layout.video_list_singleview_item, null);
        }

        return v;
    }

    @Override
    public int getCount() {
        // Returns zero when the list is null, matching the guard in getView.
        return (mAdapterList != null) ? mAdapterList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed through the adapter, so lookups return null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns a constant id of 0 for all rows.
        return 0;
    }

}
