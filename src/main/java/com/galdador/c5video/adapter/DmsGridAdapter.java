/*
 * Builds grid cells for VideoDlnaItem entries shown by DmsListFrag, picking an album-style or
 * single-video layout for each entry. getView reads each entry from the shared ImageArrayList and
 * fills in the name and either a video count or a formatted duration. It then shows the cached
 * bitmap, or a placeholder while asking the fragment to load the thumbnail. The fragment's
 * multi-select state decides how the check box is drawn. Every call inflates a new view, and
 * convertView is never reused.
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
// File description: <DMS Grid Adapter Class>
//


public class DmsGridAdapter extends BaseAdapter{
	
	private ActionBarActivity 			mActivity    = null;
	/**
	 * Held by reference, not copied, so the owner's later additions or removals are seen by the
	 * next getCount and getView.
	 */
	private ImageArrayList<VideoDlnaItem> mAdapterList = null;
	
	/**
	 * Consulted on every bind for its multi-select state and asked to load missing thumbnails.
	 */
	private DmsListFrag         		mFrag    = null;
    
	private LayoutInflater              mInflater= null;
    
    public DmsGridAdapter( ActionBarActivity a_Activity, 
				           DmsListFrag a_Frag,
				           ImageArrayList<VideoDlnaItem> a_List ){
    	mActivity    = a_Activity;
    	mFrag        = a_Frag;
    	mAdapterList = a_List;
    	// Obtained once from the activity, so the activity must be non-null here or the
    	// constructor throws.
    	mInflater    = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	
    }
    
    /**************************************************************************************
     **  getView
     **************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so each call inflates a new layout and nothing set for an
        // earlier row carries over into this one.
        View v = null;
        // A null list or a position at or past size() falls through to a blank single-video cell
        // instead of throwing.
        if ( mAdapterList != null && position < mAdapterList.size() ) {
            VideoDlnaItem objFileItem = mAdapterList.get(position);
            
            // A null entry still gets a cell, left with the layout's default text and image.
            if( objFileItem == null ){
            	v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
            }else{
                
                // Containers use the album layout and everything else uses the single-video
                // layout.
                if ( objFileItem.isContainer )
                {
                	v = mInflater.inflate(R.layout.video_grid_albumview_item, null);
                }else{
                	v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
                }
                
                // Set video name;
                TextView video_name = (TextView)v.findViewById(R.id.id_video_name);
                video_name.setText(objFileItem.title);
                
                // Set play time or video count;
                TextView video_duration = (TextView)v.findViewById(R.id.id_video_duration);
                if ( objFileItem.isContainer ){
                    int nVideoCount = objFileItem.count;
                    
                    // Count text: 1 uses the singular string, 2 or more formats the plural string
                    // with the number (for 5 the format argument is 5), and 0 or a negative count
                    // clears the text.
                    if ( nVideoCount > 0 ) {
                        if ( nVideoCount == 1 ) {
                        	video_duration.setText(R.string.video_count_single);
                        }else {
                        	
                            String countString = mActivity.getString(R.string.video_count_multiple, nVideoCount );
                           	video_duration.setText(countString);
                        }
                    }else{
                    	video_duration.setText("");
                    }
                }else{
                	// duration is multiplied by 1000 in long arithmetic before formatting, so 125
                	// becomes 125000L and large values cannot overflow int.
                	video_duration.setText( TimeFormatter.makeTimeString(objFileItem.duration*1000L) );
                }

                // Set video thumbnail;
            	objFileItem.imageThumbnail = (ImageView)v.findViewById(R.id.id_video_thumb);
            	
            	ImageView imgCheckBox = (ImageView)v.findViewById(R.id.image_item_check_box);
          		// In multi-select the icon reflects the entry's checked flag. Otherwise it is made
          		// INVISIBLE, which keeps its space in the cell. Because the view is new, its
          		// visibility in multi-select is whatever the layout declares.
          		if( mFrag.isMultiSelect() ){
        			FragItemObj.changeCheckBoxRes(imgCheckBox,objFileItem.checked);
        		}else{
        			imgCheckBox.setVisibility(View.INVISIBLE);
        		}

                // The entry now points at this cell's ImageView, replaced on every bind; a null or
                // recycled bitmap counts as absent.
                Bitmap bImage = objFileItem.bitmap;
                boolean bNeedDown = false;
                if( bImage == null || bImage.isRecycled() ){
                    bNeedDown = true;
                }

                // With no usable bitmap, show the container or single placeholder, then ask the
                // fragment to load the thumbnail for this position.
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

            }
        }else{
        	v = mInflater.inflate(R.layout.video_grid_singleview_item, null);
        }


        return v;
    }

    @Override
    public int getCount() {
        // Returns 0 when no list was supplied, matching the guard in getView.
        return (mAdapterList != null ) ? mAdapterList.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so AdapterView.getItemAtPosition yields null; entries
        // are read only through mAdapterList.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so ids do not tell cells apart.
        return 0;
    }

}
