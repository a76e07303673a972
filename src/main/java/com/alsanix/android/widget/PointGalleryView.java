/*
 * A gallery view for a tour point's image attachments. It shows one decoded image at a time, with
 * previous and next buttons, a position-of-total label, and a button that opens the full image
 * gallery activity. addImage records each attachment and the local display file path built from
 * the tour id, so setTourId must be called before images are added. Navigation moves a 1-based
 * position through the path list, decoding the file for each step after recycling the bitmap shown
 * before it.
 */
package com.alsanix.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsanix.android.activity.ImageGalleryActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Attachment;
import com.alsanix.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PointGalleryView extends RelativeLayout {

	private ViewHolder	mViewHolder;
	private List<Attachment> mItems = null;
	private List<Uri> mImageUris = null;
	private long mTourId;
	/**
	 * True only while imagesContainer shows a bitmap decoded by setImage, which clean may then
	 * recycle.
	 */
	boolean hasDrawnImage = false;
	
	public PointGalleryView(Context context) {
		super(context);
		initView();
	}

	public PointGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PointGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void setTourId(long tourId) {
		mTourId = tourId;
	}
	
    private class ViewHolder {
    	ImageButton fullImageView;
    	ImageButton previous;
    	ImageButton next;
    	ImageView  imagesContainer;
    	TextView imagePosition;
    	/**
    	 * 1-based index into mImageUris of the image on screen.
    	 */
    	int  position = 1;
    }	

    private void initView() {
		mItems = new ArrayList<Attachment>();
		mImageUris = new ArrayList<Uri>();
        mViewHolder = new ViewHolder();

        final Context context = getContext();
        
		LayoutInflater.from(context).inflate(R.layout.point_image_gallery, this, true);
		
		mViewHolder.next = (ImageButton)findViewById(R.id.point_images_next);
		mViewHolder.previous = (ImageButton)findViewById(R.id.point_images_previous);
		mViewHolder.fullImageView = (ImageButton)findViewById(R.id.point_images_full);
		mViewHolder.imagePosition = (TextView)findViewById(R.id.point_images_total);
		mViewHolder.imagesContainer  = (ImageView)findViewById(R.id.point_images);
		
		// The label starts at position 1 of total 1 before any image is added.
		mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d", 1, getContext().getString(R.string.of), 1));

		mViewHolder.next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps forward only while a further path exists. With 3 paths at position 2, it
				// moves to 3 and hides next, because 4 exceeds 3.
				if (mViewHolder.position + 1 <= mImageUris.size()) {
					mViewHolder.previous.setVisibility(View.VISIBLE);
					mViewHolder.position++;
					setImage(mViewHolder.position);
		        	mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d", mViewHolder.position, getContext().getString(R.string.of), mImageUris.size()));

					if (mViewHolder.position + 1 > mImageUris.size()) {
						mViewHolder.next.setVisibility(View.INVISIBLE);
					}
				}
				
			}
		});
		
		mViewHolder.previous.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mirrors next: reaching position 1 hides previous.
				if (mViewHolder.position > 1) {
					mViewHolder.next.setVisibility(View.VISIBLE);
					mViewHolder.position--;
					setImage(mViewHolder.position);
		        	mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d", mViewHolder.position, getContext().getString(R.string.of), mImageUris.size()));
					if (mViewHolder.position - 1 < 1) {
						mViewHolder.previous.setVisibility(View.INVISIBLE);
					}
				}
			}
		});		
		
		mViewHolder.fullImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Passes every attachment and the tour id; the cast relies on mItems being the
                // ArrayList made in initView.
                Intent intent = new Intent((Activity)context, ImageGalleryActivity.class);
                intent.putParcelableArrayListExtra("images", (ArrayList<Attachment>)mItems);
                intent.putExtra("tour_id", mTourId);            
                ((Activity)getContext()).startActivity(intent);
			}
		});
	}

    /**
     * Frees the shown bitmap, then decodes the file at the 1-based position. A file that fails to
     * decode sets hasDrawnImage to false, so the next clean skips recycling.
     */
    private void setImage(final int position) {
    	clean();
    	Bitmap bmp = BitmapFactory.decodeFile(mImageUris.get(position - 1).getPath());
    	
    	if (bmp == null) {
    		hasDrawnImage = false;
    	}
    	else {
	    	mViewHolder.imagesContainer.setImageBitmap(bmp);
	    	hasDrawnImage = true;
    	}
    }
	
    /**
     * Detaches and recycles the shown bitmap to free its memory. Any failure, such as a drawable
     * that is not a BitmapDrawable, is ignored.
     */
    public void clean() {
    	if (hasDrawnImage) {
	    	try {
	    		BitmapDrawable bd = (BitmapDrawable)mViewHolder.imagesContainer.getDrawable();
	    		Bitmap bitmap = bd.getBitmap();
	    		mViewHolder.imagesContainer.setImageBitmap(null);
	    		bitmap.recycle();
	    	}
	    	catch (Exception e) {}
    	}
    }
    

	public void addImage(Attachment item) {
		mItems.add(item);	
		
		// Next appears once a second attachment exists.
		if (mItems.size() > 1) {
			mViewHolder.next.setVisibility(View.VISIBLE);
		}
		
		Uri imageUri = null;
		try {
			// Builds the path as tour storage folder, tour id, attachments, version group id, then
			// the file name passed through FileUtils.stripFileExtension with _display.jpg
			// appended.
			imageUri = Uri.parse(FileUtils.getTourStorageFolder() + File.separator + mTourId + File.separator + "attachments"  + File.separator + item.getVersionGroupId() + File.separator + String.format("%s_display.jpg", FileUtils.stripFileExtension(item.getFilename())));
			mImageUris.add(imageUri);		
        	mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d", 1, getContext().getString(R.string.of), mImageUris.size()));

		} catch (IOException e) {
			// On failure the attachment stays in mItems but gets no path, so navigation and the
			// label count only resolved paths.
			Log.e(PointGalleryView.class.getSimpleName(), "Error while adding image to point gallery. " + e.getMessage());
		}
		
		
		// Only the first added image is drawn immediately, if its path was found. Later ones load
		// on navigation.
		if (mItems.size() == 1 && mImageUris.size() == 1) {
			setImage(mViewHolder.position);
		}
	}

	
	

}
