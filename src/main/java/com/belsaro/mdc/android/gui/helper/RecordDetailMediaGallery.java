package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.belsaro.android.lib.gui.helper.imageview.PhotoViewAttacher;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.ArrayList;

/**
 * Thumbnail strip plus a detail area showing one image or video, filled from up to ten media names
 * held in a TabGenSegment.
 */
public class RecordDetailMediaGallery {
	
	private static final int MEDIA_TYPE_UNDEFINED = 0;
	private static final int MEDIA_TYPE_IMG = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	 
	private static final int THUMB_WIDTH = 100;
	private static final int THUMB_HEIGHT = 100; 
	
	private boolean forceDownload;
	private Context context;
	private LayoutInflater mInflater;
	private LinearLayout linearLayoutThumbnailContent;
	private ProgressBar progressBar;
	private ImageView detailImage;
	private PhotoViewAttacher detailImageAttacher;
	private FrameLayout detailVideoContainer;
	private VideoView detailVideo;
	private ImageView lastSelectedImgThumb;
	private ArrayList<LinearLayout> thumbBorderLayout;
	private ArrayList<String> remoteMediaNames;
	private ArrayList<Uri> localMediaNames;
	private TabGenSegment tgS1DetailImages;
	
	// Just to manage the progress bar to be hidden at the end of the gallery load
	private int mediaToShow;
	
	public RecordDetailMediaGallery(
			Context context, 
			LinearLayout linearLayoutThumbnailContent, 
			ProgressBar progressBar,
			ImageView detailImage,
			FrameLayout detailVideoContainer,
			VideoView detailVideo,
			TabGenSegment tgS1DetailImages) {
				
		this.context = context;
		this.linearLayoutThumbnailContent = linearLayoutThumbnailContent;
		this.progressBar = progressBar;
		this.detailImage = detailImage;
		this.detailVideoContainer = detailVideoContainer;
		this.detailVideo = detailVideo;
		this.tgS1DetailImages = tgS1DetailImages;
		// Any positive update marker forces every media file to download again; the marker is
		// cleared once a download succeeds.
		this.forceDownload = tgS1DetailImages.getIsUpdated()>0 ? true : false; 
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.thumbBorderLayout = new ArrayList<LinearLayout>();
	    this.localMediaNames =  new ArrayList<Uri>();
	    this.remoteMediaNames =  new ArrayList<String>();
	    this.detailImageAttacher = new PhotoViewAttacher(this.detailImage);
	    
	    // Get gallery data
		for (int idx=0; idx<10; idx++) {
			String media = tgS1DetailImages.getVal(idx); 
			if (media.length()<=0) break;
			remoteMediaNames.add(tgS1DetailImages.getRectype()+"/"+media);
			localMediaNames.add(Uri.EMPTY);
		}
		
		// Counts down once per download callback; the progress bar hides when it reaches zero.
		mediaToShow = remoteMediaNames.size();
		
	}
	
	/**
	 * Populate the gallery downloading images and video 
	 */
	public void populateGallery(){
		progressBar.setVisibility(remoteMediaNames.isEmpty() ? View.GONE : View.VISIBLE);
		for (int i=0, nMedia=remoteMediaNames.size(); i<nMedia; i++)
			addThumbnail(remoteMediaNames.get(i), i);
	}
	
	/**
	 * Runs for failed downloads too, so the bar still hides when some media are missing.
	 */
	private void notifyImageShowed() {
		mediaToShow--;
		if (mediaToShow<=0) 
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Click on a single thumbnail
	 */
	private void thumbnailClick(final LinearLayout borderLayout, final ImageView imgThumb, final int idx){
		// Store the last selected thumbnail. 			
		lastSelectedImgThumb = imgThumb;
	    
	    // Change the selected border color for the selected tumbnail, reset the other backgrounds
		for (int i=0, nrThumb=thumbBorderLayout.size(); i<nrThumb; i++) {
			thumbBorderLayout.get(i).setBackgroundColor(context.getResources().getColor(R.color.gray));
		}
		borderLayout.setBackgroundColor(AppGuiCustomization.getInstance().getThumbnailBorderSelectedColor());
		
		// Load the main image depending on the media type
		int mediaType = getMediaType(localMediaNames.get(idx));
		// A thumbnail whose download has not finished still holds Uri.EMPTY, which is UNDEFINED,
		// so a click on it changes only the border.
		switch (mediaType) {
		case MEDIA_TYPE_IMG: 
			detailVideoContainer.setVisibility(View.GONE);
			detailVideo.setVisibility(View.GONE);
			// Stops any video that is playing before an image takes the detail area.
			detailVideo.stopPlayback();
			detailImage.setVisibility(View.VISIBLE);
			detailImage.setImageURI(localMediaNames.get(idx));
			detailImageAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
			detailImageAttacher.update();
			break;
			
		case MEDIA_TYPE_VIDEO:
			detailImage.setVisibility(View.GONE);
			detailVideoContainer.setVisibility(View.VISIBLE);
			detailVideo.setVisibility(View.VISIBLE);
			detailVideo.setVideoURI(localMediaNames.get(idx));
			detailVideo.start();
			break;
		}
	}
	
	/**
	 * Add a thumbnail with image/video
	 * @param remoteMediaName the path to the remote file (Media Storage)
	 * @param idx the position of the media in the gallery
	 */
	private void addThumbnail(final String remoteMediaName, final int idx){
	
		// Get the layout, border, image thumbnail
		View thumbLayout = mInflater.inflate(R.layout.panel_record_detail_thumbnail, null);
		final LinearLayout borderLayout = (LinearLayout) thumbLayout.findViewById(R.id.thumbBorderLayout);
		final ImageView imgThumb = (ImageView) thumbLayout.findViewById(R.id.thumbImage);
		borderLayout.setBackgroundColor(context.getResources().getColor(R.color.gray));
		
		// Click on a single thumbnail
		imgThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {thumbnailClick(borderLayout, imgThumb, idx);}
		});
		
		// Create the downloader (the listener is called when the download is executed)
		AppResources.build()
				.loadDefault(remoteMediaName)
				.forceDownload(forceDownload)
				.listener((code, uri, params) -> {
					
					// Counted before the null check so an unavailable resource still finishes the
					// progress countdown.
					notifyImageShowed();
					
					// The resource is not available locally
					if (uri==null)
						return;
					
					try	{
						tgS1DetailImages.setIsUpdated(0);
						AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().updateRecord(tgS1DetailImages, true);
					} catch (Exception e) {
						Logger.e(e);
					}
					
					// Set the icon for preview
					int mediaType = getMediaType(uri);
					switch (mediaType) {
					case MEDIA_TYPE_IMG: 
						// Decodes a sampled bitmap of about 100x100 rather than loading the full
						// image into the thumbnail.
						imgThumb.setImageBitmap(BitmapUtils.decodeSampledBitmapFromPath(uri.getEncodedPath(), THUMB_WIDTH, THUMB_HEIGHT));
						break;
						
					case MEDIA_TYPE_VIDEO: 
						imgThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.thumb_play));
						break;
					}
					
					// Set the local resource media
					localMediaNames.set(idx, uri);
					
					// Simulate a click on the thumbnail for the first file in the list					
					if (idx==0) 
						thumbnailClick(borderLayout, imgThumb, idx);
					
				})
				.getResource();
		
		// Add the thumbnail to the gallery panel
		thumbBorderLayout.add(borderLayout);
		linearLayoutThumbnailContent.addView(thumbLayout);
	}
	
	/**
	 * Classifies media by extension found anywhere in the path. Image extensions must appear after
	 * position 0, while ".mp4" may match at 0. A null URI yields UNDEFINED.
	 */
	private int getMediaType(Uri mediaName) {
		String media = "";
		try {media = mediaName.getEncodedPath();} catch (Exception e) {}
		Logger.d("MEDIA TYPE NAME : "+media);
		if (media.indexOf(".jpg")>0 
			|| media.indexOf(".jpeg")>0 
			|| media.indexOf(".png")>0 
			|| media.indexOf(".gif")>0 
			|| media.indexOf(".bmp")>0)
				return MEDIA_TYPE_IMG;
		if (media.indexOf(".mp4")>=0) return MEDIA_TYPE_VIDEO;
		return MEDIA_TYPE_UNDEFINED;
	}
}
