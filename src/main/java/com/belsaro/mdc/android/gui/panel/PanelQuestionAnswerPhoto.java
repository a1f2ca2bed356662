/*
 * Keeps an ordered list of photo files as the answer to one question, shown as a strip of
 * thumbnails above a large preview of the selected photo. On build, the stored answer (absolute
 * paths joined by "|") is parsed, and only files that still exist are kept before the gallery is
 * drawn. Captures go through the host form, which calls back onPhoto with a bitmap. The bitmap is
 * resized and saved as a JPEG, then either appended or swapped in for the selected photo,
 * depending on lastAction. The selection is the thumbnail ImageView stored in imgPhoto's tag, and
 * that thumbnail's own tag holds its file. The answer is written back as "|"-joined paths, with
 * one AnswerExt per photo.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelTakeOrPickPhotoCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class PanelQuestionAnswerPhoto extends PanelQuestion implements AppConfig.ParamsKeys, FrmModelTakeOrPickPhotoCallback {

	private static final String PHOTO_SUB_FOLDER_NAME = "camera";
	private static final int CAMERA_PICK_REQUEST = 1337;
	private static final int GALLERY_PICK_REQUEST = 33647;
	private static final int REQUEST_PERMISSION_CAMERA = 253;

	private LinearLayout llTopBar = null;
	private ImageButton btnEditPhoto = null;
	private ImageButton btnDeletePhoto = null;
	private LinearLayout llThumbBar = null;
	private LinearLayout llThumbContainer = null;
	private ImageView imgPhoto = null;
	private ImageButton btnTakeOrPickPhoto = null;
	private ImageButton btnAddPhoto = null;

	private File cameraTempPhotoFile = null;

	/**
	 * Source of truth for the answer and its order; thumbnails are always rebuilt from this list
	 * by refreshGallery.
	 */
	private ArrayList<File> listOfPhotoFile = null;
	private ArrayList<ImageView> listOfThumbImageView = null;
	
	/**
	 * Written by takePhoto before the capture is requested and read later in onPhoto, so it
	 * decides whether the incoming bitmap is added or replaces the selection; null until the first
	 * request.
	 */
	private PhotoAction lastAction;
	private enum PhotoAction {
		ADD,EDIT;
	}
	
	public PanelQuestionAnswerPhoto(FrmMdcApp mdcApp, LayoutInflater inflater, Question question) {
		super(mdcApp, inflater, question);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		listOfPhotoFile = new ArrayList<File>();
		listOfThumbImageView = new ArrayList<ImageView>();
		
		boolean containsPhotosOk = false;
		if (mCurrentQuestion.getAnswer()!=null) {
			String temp = mCurrentQuestion.getAnswer().getVal();
			// An empty stored value yields no photos. Paths whose files no longer exist are
			// dropped, so "a.jpg|b.jpg" with b.jpg missing loads only a.jpg, and the next saved
			// answer omits b.jpg.
			if (temp.length()>0) {
				StringTokenizerUtils st = new StringTokenizerUtils( temp, "|"); 
				while (st.hasMoreElements()) {
					File photo = new File(st.nextString());
					if (photo.exists()){
						listOfPhotoFile.add(photo);
						containsPhotosOk = true;
					}
				}
			}
		} 

		LinearLayout panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_photo, null);
		
		llTopBar = (LinearLayout) panelContent.findViewById(R.id.llTopBar);
		llTopBar.setVisibility(View.GONE);
		btnEditPhoto = (ImageButton) panelContent.findViewById(R.id.btnEditPhoto);
		btnEditPhoto.setImageResource(mCurrentQuestion.isPhotoPickFromGallery()?R.drawable.big_ic_camera_or_pick_grey:R.drawable.big_ic_camera_grey);
		btnEditPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto(PhotoAction.EDIT);
			}
		});
		btnDeletePhoto = (ImageButton) panelContent.findViewById(R.id.btnDeletePhoto);
		btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteCurrentPhoto();
			}
		});
		llThumbBar = (LinearLayout) panelContent.findViewById(R.id.llThumbBar);
		llThumbContainer = (LinearLayout) panelContent.findViewById(R.id.llThumbContainer);
		// Clears the container so that it holds only thumbnails created by addPhotoGui.
		llThumbContainer.removeAllViews();
		
		btnAddPhoto = (ImageButton) panelContent.findViewById(R.id.btnAddPhoto);
		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto(PhotoAction.ADD);
			}
		});
		btnTakeOrPickPhoto = (ImageButton) panelContent.findViewById(R.id.btnTakeOrPickPhoto);
		btnTakeOrPickPhoto.setImageResource(mCurrentQuestion.isPhotoPickFromGallery()?R.drawable.big_ic_camera_or_pick_grey:R.drawable.big_ic_camera_grey);
		btnTakeOrPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto(PhotoAction.ADD);
			}
		});
		imgPhoto = (ImageView) panelContent.findViewById(R.id.imgPhoto);
		imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Must run after every view field is bound, because refreshGallery and addPhotoGui touch
		// all of them.
		refreshGallery();
		
		// Autostart opens the camera directly, skipping the gallery chooser, and only when no
		// existing photo was found.
		if ((!containsPhotosOk) && (mCurrentQuestion.isAcquireAutostart())) {
			takePhoto(PhotoAction.ADD,true);
		}
		
		return new PanelQuestionComponent(panelContent, false, false);
	}
	
	@Override
	public String getCurrentAnswerValue() {
		// absolute paths of the photos, separated by "|"
		StringBuffer filesBuffer = new StringBuffer();
		// Separator goes only between entries: two files give "/x/a.jpg|/x/b.jpg", and an empty
		// list gives "".
		for (File currentFile : listOfPhotoFile) {
			if (filesBuffer.length()>0) filesBuffer.append("|");
			filesBuffer.append(currentFile.getAbsolutePath());
		}
		return filesBuffer.toString();
	}

	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {
		ArrayList<AnswerExt> answerExts = new ArrayList<AnswerExt>();
		int counter = 0;
		// Photos are numbered from 1 in list order, so the second file gets counter 2.
		for (File currentFile : listOfPhotoFile) {
			answerExts.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, "", currentFile.getAbsolutePath(), "", "","","","","","","",""));
		}
		return answerExts;
	}
	
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		ArrayList<AppDataCollectionSummary.SummaryRow> summaryParts = new ArrayList<AppDataCollectionSummary.SummaryRow>();
		AppDataCollectionSummary.SummaryRowGenerator generator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		// All photos become rows of the same generator, so the result is always a single
		// SummaryRow, even when the list is empty.
		for (File imageFile: listOfPhotoFile) {
			generator.setVal1(imageFile.getAbsolutePath());
			generator.addRow();
		}
		summaryParts.add(generator.getSummaryRow());
		return summaryParts;
	}
	
	@Override
	public boolean onValidate() {
		return true;
	}
	
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	
	private void refreshGallery(){
		// Resets the bars, the thumbnails and the selection before rebuilding. Each addPhotoGui
		// call selects its own thumbnail, so after the loop the last photo is the one shown.
		llTopBar.setVisibility(View.GONE);
		llThumbBar.setVisibility(View.GONE);
		llThumbContainer.removeAllViews();
		imgPhoto.setTag(null);
		listOfThumbImageView.clear();
		boolean containsPhotos = false;
		for (File currentFile : listOfPhotoFile) {
			addPhotoGui(currentFile);
			containsPhotos = true;
		}
		if (containsPhotos==false) {
			btnTakeOrPickPhoto.setVisibility(View.VISIBLE);
			imgPhoto.setVisibility(View.GONE);
		}else {
			btnTakeOrPickPhoto.setVisibility(View.GONE);
			imgPhoto.setVisibility(View.VISIBLE);
		}
	}
	
	private void deleteCurrentPhoto(){
		// With no selection, nothing is removed and the gallery is only redrawn.
		if (imgPhoto.getTag()!=null) {
			File photoFile = ((ImgThumbViewTag)((ImageView)imgPhoto.getTag()).getTag()).getPhotoFile();
			// The file is deleted from disk only when gallery picking is off; otherwise it is only
			// removed from the answer list.
			if (!mCurrentQuestion.isPhotoPickFromGallery()) {
				photoFile.delete();
			}
			// Matches by absolute path and removes only the first match; the later refreshGallery
			// then selects whichever photo is now last.
			int size = listOfPhotoFile.size();
			for (int i = 0; i < size; i++) {
				File currentFile = listOfPhotoFile.get(i);
				String currentFileAbsolutePath = currentFile.getAbsolutePath();
				String photoFileAbsolutePath = photoFile.getAbsolutePath();
				if (currentFileAbsolutePath.equals(photoFileAbsolutePath)) {
					listOfPhotoFile.remove(i);
					break;
				}
			}
		}
		refreshGallery();
	}
	
	@SuppressWarnings("deprecation")
	private void takePhoto(PhotoAction action){
		takePhoto(action,false);
	}
	@SuppressWarnings("deprecation")
	private void takePhoto(PhotoAction action, boolean forceCamera){
		lastAction = action;
		// The limit applies to ADD only, because EDIT replaces a photo and keeps the count. With a
		// maximum of 3 and 3 photos, ADD shows the toast while EDIT proceeds.
		if (action!=PhotoAction.EDIT && listOfPhotoFile.size() >= mCurrentQuestion.getMaxPhotoCount()) {
			mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgMaxPhotoCount));
		}else {
			// Questions that allow gallery picking let the user choose the source unless
			// forceCamera is set, as it is for autostart.
			if (mCurrentQuestion.isPhotoPickFromGallery() && !forceCamera) {
				mFrmMdcApp.takeOrPickPhoto(false, this);
			}else {
				mFrmMdcApp.takePhoto(this);
			}
		}
	}

	@Override
	@SuppressWarnings({ "deprecation", "resource" }) 
	public void onPhoto(Bitmap photo) {
		boolean photoOK=true;
		// Named after question ids and the current date and time, and stored in the app's private
		// files directory.
		File photoFile = new File(mFrmMdcApp.getFilesDir(), getPhotoFileName(true));
		if (photo!=null) {
			try {
				// Any failure in resizing, writing or closing is logged, and the photo is
				// discarded without touching the list or views.
				Bitmap resizedPhoto = AppImage.resize(photo, AppConfig.getInstance().getStringValue("mediacaptureurispecs"), 800, 600);
				FileOutputStream out = new FileOutputStream(photoFile);
				resizedPhoto.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (Throwable e) {
				Logger.e(e);	
				photoOK=false;
			}
		}else {
			photoOK=false;
		}
		// A null bitmap or a failed save leaves all state unchanged; a null lastAction also
		// changes nothing.
		if (photoOK) {
			if (lastAction==PhotoAction.EDIT) {
				setPhoto(photoFile);
			}else if (lastAction==PhotoAction.ADD) {
				addPhoto(photoFile);
			}
		}
		
	}
	
	private void addPhoto(File photoFile){
		// Appends first, so the list order matches the order of the thumbnails.
		listOfPhotoFile.add(photoFile);
		addPhotoGui(photoFile);
	}

	
	private void addPhotoGui(final File photoFile){
		
		ImageView imgThumbView = new ImageView(mFrmMdcApp);
		
		// The tag carries the file so that the click handler, deleteCurrentPhoto and setPhoto can
		// find it from the view alone.
		imgThumbView.setTag(new ImgThumbViewTag(photoFile));
		imgThumbView.setImageURI(Uri.fromFile(photoFile));
		imgThumbView.setScaleType(ImageView.ScaleType.FIT_XY);
		int thumbSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_size);
		int thumbBorderSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_border_size);
		int thumbMarginSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_margin_size);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
		layoutParams.setMargins(0, 0, thumbMarginSize, 0);
		// The padding over a black background acts as a border; selecting a thumbnail recolours
		// that background.
		imgThumbView.setPadding(thumbBorderSize, thumbBorderSize, thumbBorderSize, thumbBorderSize);
		imgThumbView.setLayoutParams(layoutParams);
		imgThumbView.setBackgroundColor(Color.BLACK);
		imgThumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView currentThumb = (ImageView) v;
				ImgThumbViewTag imgThumbViewtag = (ImgThumbViewTag) currentThumb.getTag();

				imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				imgPhoto.setImageURI(Uri.fromFile(imgThumbViewtag.getPhotoFile()));
				// The thumbnail itself becomes the selection that deleteCurrentPhoto and setPhoto
				// read.
				imgPhoto.setTag(currentThumb);
				imgPhoto.setVisibility(View.VISIBLE);
				btnTakeOrPickPhoto.setVisibility(View.GONE);
				
				// highlight the selected thumbnail
				for (ImageView thumbView : listOfThumbImageView) {
					if (thumbView==currentThumb) {
						currentThumb.setBackgroundColor(AppGuiCustomization.getInstance().getPrimaryColor());
					}else {
						thumbView.setBackgroundColor(Color.BLACK);
					}
				}
			}
		});

		listOfThumbImageView.add(imgThumbView);
		llTopBar.setVisibility(View.VISIBLE);
		llThumbBar.setVisibility(View.VISIBLE);
		llThumbContainer.addView(imgThumbView);
		
		// Selects the new thumbnail at once, showing it in the preview and highlighting it.
		imgThumbView.callOnClick();
	}

	
	private void setPhoto(File photoFile) {
		imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		imgPhoto.setImageURI(Uri.fromFile(photoFile));
		imgPhoto.setVisibility(View.VISIBLE);
		btnTakeOrPickPhoto.setVisibility(View.GONE);
		
		// replace the selected photo with the new one
		if (imgPhoto.getTag()!=null) {
			ImageView thumbView = (ImageView) imgPhoto.getTag();
			thumbView.setImageURI(Uri.fromFile(photoFile));
			File oldPhotoFile = ((ImgThumbViewTag)thumbView.getTag()).getPhotoFile();
			// Same rule as in deleteCurrentPhoto: the old file is removed from disk only when
			// gallery picking is off.
			if (!mCurrentQuestion.isPhotoPickFromGallery()) {
				oldPhotoFile.delete();
			}
			int size = listOfPhotoFile.size();
			for (int i = 0; i < size; i++) {
				File currentFile = listOfPhotoFile.get(i);
				String currentFileAbsolutePath = currentFile.getAbsolutePath();
				String photoFileAbsolutePath = oldPhotoFile.getAbsolutePath();
				if (currentFileAbsolutePath.equals(photoFileAbsolutePath)) {
					listOfPhotoFile.set(i, photoFile);
					break;
				}
			}
			thumbView.setTag(new ImgThumbViewTag(photoFile));
		}
	}
	
	private String getPhotoFileName(final boolean withExtension) {
		Date now = new Date();
		// Gives names such as "<idq>-<idd>-<idgr>_<date>-<time>.jpg", with the date and time
		// formats chosen by DateTimeUtil.
		String outletId = String.valueOf(mCurrentQuestion.getIdq()) + "-" + String.valueOf(mCurrentQuestion.getIdd())+"-"+AppDataCollection.getInstance().getCurrentIdgr();
		String dateTime = DateTimeUtil.convertDateToString( now, 7) + "-" + DateTimeUtil.convertTimeToString( now, 22);
		String fileName =  outletId +"_"+  dateTime + (withExtension ? getPhotoFileNameExtension() : "");
		return fileName;
	}

	private String getPhotoFileNameExtension() {
		return ".jpg";
	}

	
	/**
	 * Ties a thumbnail view to its photo file; a new tag replaces the old one when the file
	 * changes.
	 */
	private class ImgThumbViewTag {

		private File photoFile = null;

		public ImgThumbViewTag(File photoFile) {
			super();
			this.photoFile = photoFile;
		}

		public File getPhotoFile() {
			return photoFile;
		}

	}
	
}
