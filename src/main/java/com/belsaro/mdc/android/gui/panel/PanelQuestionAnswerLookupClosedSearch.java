/*
 * Presents a lookup question as a pickable list of table records or as markers on a Google map,
 * and turns the picks into the answer. The constructor fixes map or list mode. onAddComponents
 * inflates the views and calls refresh, which rebuilds the selected keys from the stored answer or
 * the table defaults and calls addRecord to query the table and hand the results to addRecordList
 * or addRecordMap. The ordered key list mListOfAnswerTgKey is the shared selection: taps, barcode
 * input and script calls change it, and the answer getters read it. Map markers come from a
 * background thread, and zoom and position are remembered per idd.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belsaro.android.lib.location.LocationTracker;
import com.belsaro.android.lib.location.TrackerSettings;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.TabGenSegment.RecType;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.model.specs.QUiTheme.UiThemeName;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles its own button, radio and check box clicks as well as four map callbacks. The map
 * listeners are registered only when the map fragment reports ready inside addRecordMap.
 */
public class PanelQuestionAnswerLookupClosedSearch extends PanelQuestion implements	OnClickListener, OnInfoWindowClickListener, OnMapClickListener, OnMarkerClickListener, OnCameraIdleListener {

	/**
	 * Counted in FillMapThread.run over every processed record, not only those that get a marker.
	 * When a reference position exists, the distance filter decides instead and this cap does not
	 * apply.
	 */
	private static final int MAX_MARKER_ON_MAP = 50; // max markers shown when no reference position is set
	/**
	 * A marker bitmap no taller than this many pixels is treated as a placeholder, so
	 * getMarkerIcon falls back to the tinted default pin.
	 */
	private static final int DUMMY_CUSTOM_MARKER_SIZE = 10;
	
	/**
	 * Search bar shown above the list results. It is inflated only in list mode with the search
	 * panel enabled.
	 */
	private LinearLayout panelContentSearchBar     = null;
	/**
	 * Holds listLayoutResult. refresh and search hide it whenever no record is found.
	 */
	private LinearLayout panelContentSearchResultList = null;
	/**
	 * Map mode root holding the selected-record bar, the position text, the address field and the
	 * map container.
	 */
	private LinearLayout panelContentSearchResultMaps = null;
	
	/**
	 * Set once by the constructor from the question. It decides the layout, the query limit and
	 * the record type read for the rest of the panel's life.
	 */
	private boolean mIsMap = false;

	/**
	 * Container that addRecordList empties and refills with one row per record in listOfData.
	 */
	private LinearLayout listLayoutResult          = null;
	private ImageButton btnSearch                  = null;
	private ImageButton btnSearchBarcode           = null;
	private ImageButton btnSearchKdc               = null;
	/**
	 * Text passed to the query by getFindValue. Camera barcode capture also writes into this
	 * field.
	 */
	private EditText txtSearch                     = null;
	
	// radio button
	private RadioButton lastCheckedRadioButton = null;

	// maps
	private GoogleMap mMapView                     = null;

	// maps select record
	private LinearLayout llSelectedRecord          = null;
	/**
	 * Text of the bar that shows the record picked on the map or taken from the stored answer.
	 */
	private TextView txtSelectedRecord             = null;

	
	// maps
	private TextView txtInfo                       = null;
	/**
	 * fillMap fills this with the reverse-geocoded address of the reference point. Typing into it
	 * and pressing the address button geocodes the text back into a point.
	 */
	private EditText txtAddress                    = null;
	private ImageView btnSearchAddress             = null;

	/**
	 * Keys of the selected records, in selection order, kept free of duplicates by addTgToAnswer.
	 * After a radio tap it holds at most one key; check boxes allow any number.
	 * getCurrentAnswerValue joins these keys with pipes.
	 */
	private ArrayList<String> mListOfAnswerTgKey       = null;
	/**
	 * Row views in build order. Each is tagged with its record so getRowPanel can find a row by
	 * key.
	 */
	private ArrayList<LinearLayout> mListOfRowPanel      = null;
	/**
	 * Radio buttons or check boxes of the current list, each tagged with a ViewTag of its record.
	 * The bulk select and unselect methods walk this list.
	 */
	private ArrayList<CompoundButton> mListOfCb          = null;
	/**
	 * Definition of the lookup table. refresh loads it for the main table, and addRecord swaps in
	 * the alternate table's definition when results come from there.
	 */
	private TabGenDef mTgDef                    = null;
	/**
	 * Created only in map mode. It converts addresses to points and points to addresses.
	 */
	private Geocoder mGeoCoder				    = null;

	/**
	 * The constructor forces this to false for read-only questions, so those never get a search
	 * bar.
	 */
	private boolean mShowSearchPanel = false;
	/**
	 * Set when a KDC or IP integrated barcode source is configured. onBarcodeData runs a search
	 * only when this is true.
	 */
	private boolean mCanUseBarcode = false;
	/**
	 * Current query results, shown by the list builder or handed to the map filler. addRecord may
	 * replace the instance with a DAO result instead of refilling it.
	 */
	private ArrayList<TabGen> listOfData = null;
	/**
	 * Last background map filler. fillMap checks it so that a running fill is stopped before
	 * another one starts.
	 */
	private FillMapThread mFillMapThread = null;
	/**
	 * Static, so the remembered zoom and position for each idd survive while panels for other
	 * questions are built. The first map-mode constructor creates it.
	 */
	private static StoreMapCamera mStoreMapCamera = null;
	/**
	 * Size of the info window thumbnail in pixels. Zero means images are not resized.
	 */
	private int mThumbSizeMapsInfoWindowInPixel = 0;
	/**
	 * Green marker for the reference point. placeImHereMarker removes the previous one before
	 * adding a new one, so at most one is tracked here.
	 */
	private Marker mImHereMarker = null;

	/**
	 * Sets the mode and starts empty selection and view lists. In map mode it also reads the
	 * thumbnail size from config and converts dip to pixels; a missing or failing config value is
	 * logged and leaves the size at zero.
	 */
	public PanelQuestionAnswerLookupClosedSearch(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question, boolean showSearchPanel) {
		super(frmMdcApp, inflater, question);
		mIsMap = question.isSingleLookupMapsPresentation();
		mShowSearchPanel = showSearchPanel;
		// A read-only question overrides a caller who asked for a search bar.
		if (question.isReadOnly()){
			mShowSearchPanel = false;
		}
		listOfData = new ArrayList<TabGen>();
		mListOfAnswerTgKey = new ArrayList<String>();
		mListOfRowPanel = new ArrayList<LinearLayout>();
		mListOfCb = new ArrayList<CompoundButton>();
		if (mIsMap){
			mGeoCoder = new Geocoder(mFrmMdcApp);
			try {
				// A configured 64, for example, becomes 64 dip converted to this device's pixels.
				// Zero or negative values keep images unresized.
				int theThumbSizeMapsInfoWindow = AppConfig.getInstance().getIntValue("guicustomlookupthumbsize");
				if (theThumbSizeMapsInfoWindow > 0){
					mThumbSizeMapsInfoWindowInPixel = UiUtils.dipToPixel(frmMdcApp, theThumbSizeMapsInfoWindow);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
			
			// Only the first map panel creates the store; later panels share it.
			if (mStoreMapCamera == null){
				mStoreMapCamera =  new StoreMapCamera();
			}
		}
		
	}


	/**
	 * Builds either the map panel or the list panel with its optional search bar. It then calls
	 * refresh to load the data and wraps the views in a PanelQuestionComponent.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		// create searchPanel
		if (mIsMap == true) {
			// maps: create search & result panel
			panelContentSearchResultMaps = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_maps_result, null);

			// maps: selected record panel
			llSelectedRecord = (LinearLayout) panelContentSearchResultMaps.findViewById(R.id.llSelectedRecord);
			txtSelectedRecord = (TextView) panelContentSearchResultMaps.findViewById(R.id.txtSelectedRecord);
			// Starts with the placeholder text and stays hidden until a marker or the stored
			// answer selects a record.
			txtSelectedRecord.setText( mFrmMdcApp.getResources().getString(R.string.noSelected));
			hideSelectedRecord();
			
			// maps: position info
			txtInfo        = (TextView) 		panelContentSearchResultMaps.findViewById(R.id.txtPositionInfo);
			txtAddress     = (EditText)   		panelContentSearchResultMaps.findViewById(R.id.txtAddress);
			btnSearchAddress = (ImageButton)   	panelContentSearchResultMaps.findViewById(R.id.btnSearchAddress);
			// Geocodes the typed address to one point and refills the map around it.
			btnSearchAddress.setOnClickListener(
					new OnClickListener() {					
						@Override
						public void onClick(View v) {
							String theText = txtAddress.getText().toString();
							theText = StringUtils.trim(theText);
							// calculate position from address
							if (mMapView != null && theText.isEmpty() == false) {
								// The selection is dropped first because the markers it points to
								// are about to be cleared. The handler does nothing until the map
								// is ready, or when the trimmed text is empty.
								clearTgAnswer();
								hideSelectedRecord();
								try {
									// Asks for at most one match. No match leaves the map
									// unchanged, and geocoder errors are swallowed.
									ArrayList<Address> theListOfAddress = (ArrayList<Address>) mGeoCoder.getFromLocationName(theText, 1);
									if (theListOfAddress.isEmpty() == false) {
										Address theAddress = theListOfAddress.get(0);
										LatLng theLatLng = new LatLng(theAddress.getLatitude(),theAddress.getLongitude());
										// The markers are requested for the new point and then the
										// camera is moved there, using the zoom stored for this
										// idd.
										fillMap(theLatLng);
										setCameraPosition(theLatLng);
									}
								} catch (Exception e) { /*  ignore and continue */ }
							}
						}
					});
		}
		else {
			// list: create search & result panel
			panelContentSearchResultList = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_list_result, null);
			listLayoutResult = (LinearLayout) panelContentSearchResultList.findViewById(R.id.listLayoutResult);
			// Only the standard theme puts a card background behind the whole result list; themed
			// rows get their own card backgrounds in addRecordList.
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == UiThemeName.STANDARD){
				// in standard theme set background
				listLayoutResult.setBackgroundResource(R.drawable.bg_card);
			}

			// list: create search bar
			if (mShowSearchPanel == true) {
				panelContentSearchBar = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_bar, null);
				txtSearch = (EditText) 	 panelContentSearchBar.findViewById(R.id.txtSearch);
				txtSearch.requestFocus();
				// Enter, on key-up, triggers the same search as the search button. Returning false
				// lets the key event keep its normal handling.
				txtSearch.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							onClick(btnSearch);
						}
						return false;
					}
				});
				InputFilter[] filter = {UiUtils.getEmojiFilter()};
				// Defaults to free text; numeric lookups switch to signed numbers under the
				// condition below.
				int theInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
				if (mCurrentQuestion.isLookupNumberInputType() && !mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()){
					// Integrated barcode acquires alphanumeric chars in mandatory mode
					theInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				}

				txtSearch.setFilters(filter);			
				txtSearch.setInputType(theInputType);			

				
				btnSearch = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(this);
				
				btnSearchBarcode = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchBarcode);
				btnSearchBarcode.setOnClickListener(this);
				// Hidden by default; the camera barcode settings below decide whether to show it.
				btnSearchBarcode.setVisibility(View.GONE);
				// btnSearchBarcode is visible only if mandatory/optional barcode
				if (mCurrentQuestion.isCameraBarcodeAcquireMandatory()){
					// Mandatory camera barcode offers only the barcode button and blocks typing in
					// the field.
					btnSearch.setVisibility(View.GONE);					
					btnSearchBarcode.setVisibility(View.VISIBLE);
					// txtSearch & btnSearch not editable
					setSearchFieldEditable(false);	
				}
				else if (mCurrentQuestion.isCameraBarcodeAcquireOptional()){
					btnSearch.setVisibility(View.VISIBLE);					
					btnSearchBarcode.setVisibility(View.VISIBLE);
				}
				
				// The KDC button also serves as the acquire button for integrated barcode, so both
				// branches below show it.
				btnSearchKdc = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchKdc);
				btnSearchKdc.setOnClickListener(this);
				btnSearchKdc.setVisibility(View.GONE);
				
				// kdc / integrated barcode (order is important)
				if (mCurrentQuestion.isKdcBarcodeAcquireMandatory()){
					btnSearch.setVisibility(View.GONE);	
					btnSearchKdc.setVisibility(View.VISIBLE);
					// KDC scans reach this panel through onBarcodeData, which searches only when
					// this flag is set.
					mCanUseBarcode = true;
					setSearchFieldEditable(false);	
				}
				else if (mCurrentQuestion.isKdcBarcodeAcquireOptional()){
					btnSearch.setVisibility(View.VISIBLE);	
					btnSearchKdc.setVisibility(View.VISIBLE);
					mCanUseBarcode = true;
				}
				else if (mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()){
					btnSearch.setVisibility(View.GONE);	
					btnSearchKdc.setVisibility(View.VISIBLE);				
					setSearchFieldEditable(false);	
					// A keyboard-emulating scanner gets a manager that watches txtSearch and
					// searches from its own callback, so mCanUseBarcode stays false. The IP
					// variant instead sets the flag for onBarcodeData.
					if(BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()){
						KeyboardBarcodeManager mIntegratedBarcode = new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtSearch);
						mIntegratedBarcode.setBarcodeCallback(new KeyboardBarcodeManager.IntegratedBarcodeCallback() {
							@Override
							public void onBarcodeData(String barcodeData) {
								// search using acquired barcode
								search(null, true);
							}
						});
					}else if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
						mCanUseBarcode = true;
					}
				}

				// Masked questions display the typed search text like a password.
				if (mCurrentQuestion.isMasked()){
					txtSearch.setTransformationMethod(new PasswordTransformationMethod());
				}

				// Autostart opens camera capture immediately, but only while the search field is
				// still empty.
				if ( (mCurrentQuestion.isCameraBarcodeAcquireMandatory() || mCurrentQuestion.isCameraBarcodeAcquireOptional()) 
					 && mCurrentQuestion.isAcquireAutostart()
				   ){
					// AUTOSTART ACQUIRE MODE					
					if (txtSearch.getText().length() <= 0){
						// open the barcode reader directly
						onClick(btnSearchBarcode);
					}
				}
				
				
			}
		}
		
		// refresh must run after the views exist, because it shows or hides
		// panelContentSearchResultList and addRecord builds into listLayoutResult.
		refresh();

		PanelQuestionComponent theQuestionComponent = null;
		// Map mode passes no list view and gives the whole map panel as fixed content. List mode
		// passes the result list and adds the search bar as fixed content only when one was built.
		if (mIsMap == true) {
			theQuestionComponent = new PanelQuestionComponent(null, false, false);
			theQuestionComponent.setFixedPanelConent(panelContentSearchResultMaps);
		}
		else {
			if (mShowSearchPanel) {
				theQuestionComponent = new PanelQuestionComponent(panelContentSearchResultList, true, true);
				theQuestionComponent.setFixedPanelConent(panelContentSearchBar, true);
			}
			else {
				theQuestionComponent = new PanelQuestionComponent(panelContentSearchResultList, true, true);
			}
		}
		return theQuestionComponent;
	}
	

	/**
	 * Reloads the selection and the displayed records. A stored answer that no longer matches the
	 * reference lookup's value is dropped. The key list is then rebuilt from the answer or the
	 * table defaults, the table definition is reloaded and addRecord is called. refresh only ever
	 * adds keys, so earlier selections stay in the list. In list mode the result panel is hidden
	 * when nothing was found.
	 */
	@Override
	public void refresh() {		
		// check & clear answer if not compatible with reference
		if (mCurrentQuestion.getAnswer() != null){
			if (isCurrentAnswerOfLookupIsCompatibleWithReference(mCurrentQuestion) == false){
				// current answer is not compatibile with reference
				mCurrentQuestion.setAnswer(null);
			}
		}

		boolean theDataFound = false;
		try {
			if (mCurrentQuestion.getAnswer() != null){
				String theVal = mCurrentQuestion.getAnswer().getVal();
				// The value goes through replaceLookupSeparatorWithUtilSeparator before the pipe
				// split, and each piece goes back through the reverse conversion before it is
				// looked up.
				theVal = AppDataCollection.replaceLookupSeparatorWithUtilSeparator(theVal);
				StringTokenizerUtils st = new StringTokenizerUtils(theVal, "|");
				while (st.hasMoreElements()) {
					String theTgKey = st.nextString();
					theTgKey = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(theTgKey);
					try {
						// A failed read for one key is logged and skipped, and a null record adds
						// nothing, so the other keys still load.
						TabGen theTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), theTgKey);
						addTgToAnswer(theTg);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			}
			else {
				// answer null
				// analyze default value
				try {
					// Defaults apply only when there is no stored answer.
					ArrayList<TabGen> theListOfTgDefault = getDefault();
					for (TabGen theTgDefault : theListOfTgDefault) {
						addTgToAnswer(theTgDefault);
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			
			mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(mCurrentQuestion.getLookupTableName());
			// With keys selected, addRecord shows just those records when a search bar exists and
			// explode-on-start is off; otherwise it runs the full query anyway. With no keys,
			// records load at start only on explode-on-start or when there is no search bar to
			// type into.
			if (mListOfAnswerTgKey.size() > 0) {
				// load data
				theDataFound = addRecord(mListOfAnswerTgKey, false);
			}
			else {
				if (mCurrentQuestion.isLookupExplodeOnStart() == true || mShowSearchPanel == false) {
					// load data
					theDataFound = addRecord(null, false);
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		// Map mode has no result panel to toggle here.
		if (mIsMap == false) {
			if (theDataFound) {
				panelContentSearchResultList.setVisibility(View.VISIBLE);
			}
			else {
				panelContentSearchResultList.setVisibility(View.GONE);
			}
		}

	}
	
	
	/**
	 * Stops any running map fill without a callback, so no refill is scheduled afterwards.
	 */
	@Override
	public void onRemoved() {
		super.onRemoved();
		if (mFillMapThread != null){
			mFillMapThread.stopFill(null);
		}
	}
	
	/**
	 * The touch listener returns true when the field is not editable, which consumes every touch
	 * so tapping cannot focus or edit it. With true it returns false, and touches proceed
	 * normally.
	 */
	private void setSearchFieldEditable(final boolean canBeEditable){
		// keep the field read-only for touch while still accepting keyboard input
		txtSearch.setCursorVisible(canBeEditable);
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// disabled onTouch event if cursor not visible
				return(!canBeEditable);
			}
			
		});	
	}
	


	

	/**
	 * Opens the drag-sort view over the current results. After the user reorders, refresh reloads
	 * the panel before the caller's callback receives the sorted records and idq.
	 */
	@Override
	public void onSortButtonClick(final OnSortCallback onSortCallback){
		showLookupDragSort(listOfData, (listOfTg, idq) -> {
			refresh();
			onSortCallback.onSort(listOfTg, idq);
		});
	}
	
	
	// ==================================================================================
	
	private void clearTgAnswer(){
		// Empties only the key list. Check states on screen are untouched, so callers uncheck the
		// views separately.
		mListOfAnswerTgKey.clear();
	}

	/**
	 * Returns the record for the newest key, read as a LIST record. It returns null when nothing
	 * is selected or the read fails.
	 */
	private TabGen getLastSelectedTg(){
		TabGen theTgFinded = null;
		if (mListOfAnswerTgKey.size() > 0) {
			// load data
			try {
				String theTgKey = mListOfAnswerTgKey.get(mListOfAnswerTgKey.size()-1);
				theTgFinded = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), theTgKey, RecType.LIST);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		return theTgFinded;
	}

	/**
	 * Makes newTgSelected the only selection and, on request, returns the record that was selected
	 * last before the swap. That record must be read before the list is cleared. A null new record
	 * leaves the selection as it was.
	 */
	private TabGen replaceTgIntoAnswer(TabGen newTgSelected, boolean returnPreviousSelected){
		// get the previous selected item		
		TabGen thePreviousSelected = null;
		if (returnPreviousSelected){
			// get the previous selected Tg
			thePreviousSelected = getLastSelectedTg();
		}		
			
		if (newTgSelected != null){
			// save new tg key
			String theTgKey = newTgSelected.getKey();
			clearTgAnswer();			
			mListOfAnswerTgKey.add(theTgKey);
		}

		return thePreviousSelected;
	}
	
	/**
	 * Appends the key unless it is already present, and ignores null. Selecting A, then B, then A
	 * again leaves [A, B].
	 */
	private void addTgToAnswer(TabGen tg){
		if (tg != null) {
			String theTgKey = tg.getKey();
			if (mListOfAnswerTgKey.contains(theTgKey) == false) {
				mListOfAnswerTgKey.add(theTgKey);
			}
		}
	}
	
	/**
	 * Removes the key if present. A missing key or a null record changes nothing.
	 */
	private void removeTgFromAnswer(TabGen tg) {
		if (tg != null) {
			String theTgKey = tg.getKey();
			if (mListOfAnswerTgKey.contains(theTgKey) == true) {
				mListOfAnswerTgKey.remove(theTgKey);
			}
		}
	}

	
	/**
	 * Reads each selected key as a LIST record, in selection order. Keys whose record is missing
	 * or fails to load are left out, so the result can be shorter than the key list.
	 */
	private ArrayList<TabGen> getListOfTgFromListOfTgKey() {
		// get tg from tg key list
		ArrayList<TabGen> theList = new ArrayList<TabGen>();
		for (String theTgKey : mListOfAnswerTgKey) {
			try {
				TabGen theTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), theTgKey, RecType.LIST);
				if (theTg != null) {
					theList.add(theTg);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		return theList;
	}
	

	
	// ==================================================================================

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception is logged as a debug warning, and the method still returns false.
		try {
			// Request code 15270 runs a barcode-style search once the field holds text. Any other
			// request code is ignored.
			if (requestCode == 15270) {
				// back from barcode scanner
				if (txtSearch.getText().toString().length() > 0) {
					search(null, true);
				}
			}

		} catch (Exception e) {
			Logger.d("Warning setDataFromActivityResult: " + e.getMessage());
		}
		return false;// no change to current answer
	}

	/**
	 * Joins the selected keys with pipes in selection order. Keys K1 and K2 give "K1|K2", and no
	 * keys give an empty string. Types 130 and 1300 always give an empty value.
	 */
	@Override
	public String getCurrentAnswerValue() {

		// se più di una selezione, concatenare valori

		StringBuilder theVal = new StringBuilder();
		if (mCurrentQuestion.getTipo() != 130 && mCurrentQuestion.getTipo() != 1300) {
			int theIndex = 0;
			for (String theTgKey : mListOfAnswerTgKey) {
				if (theIndex == 0) {
					theVal.append(theTgKey);
				}
				else {
					theVal.append("|" + theTgKey);
				}
				theIndex++;
			}
		}


		return theVal.toString();
	}

	/**
	 * Builds one AnswerExt per selected record that still loads, numbering fcol from 1. Each value
	 * has the form |table|-|key|, so table T with key K gives "|T|-|K|". Types 130 and 1300 give
	 * an empty list.
	 */
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {
		// fill answer
		ArrayList<AnswerExt> theListOfAnswerExt = new ArrayList<AnswerExt>();
		if (mCurrentQuestion.getTipo() != 130 && mCurrentQuestion.getTipo() != 1300) {
			int theFcol = 1;
			for (TabGen theTg : getListOfTgFromListOfTgKey()) {
				String theTheVal = "|" + theTg.getTabName() + "|-|" + theTg.getKey() + "|";
				AnswerExt theAnswerExt = new AnswerExt(	mCurrentQuestion.getIdq(), 
														mCurrentQuestion.getIdd(), 
														0, 
														theFcol, 
														theTheVal, "", "", "", "", "", "", "", "", "", "",
														theTg);
				theListOfAnswerExt.add(theAnswerExt);
				theFcol++;
			}		
		}
		
		return theListOfAnswerExt;
	}

	/**
	 * Feeds every selected record into one summary generator. Each record adds a row with its
	 * table values (when the definition is known) and its first value. The result is a single
	 * summary entry, or an empty list when no record loads.
	 */
	@Override
	public ArrayList<SummaryRow> getCurrentAnswerSummaryValue() {
		boolean theValSet = false;
		ArrayList<SummaryRow> theListOfSummaryRow = new ArrayList<SummaryRow>();
		SummaryRowGenerator theSummaryRow = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		for (TabGen theTg : getListOfTgFromListOfTgKey()) {
			if (theTg != null) {
				theValSet = true;
				try {
					if (mTgDef != null) {
						theSummaryRow.setValTable(mTgDef, theTg);
					}
					theSummaryRow.setVal1(theTg.getVal01());
					theSummaryRow.addRow();
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}
		// return item with value set
		if (theValSet == true) {
			theListOfSummaryRow.add(theSummaryRow.getSummaryRow());
		}
		return theListOfSummaryRow;
	}
	
	

	// ==================================================================================

	
	private void uncheckAllCb() {
		// Clears every radio or check box on screen and forgets the last checked radio. The key
		// list is left as it is.
		for (CompoundButton cb : mListOfCb) {
			cb.setChecked(false);
		}
		lastCheckedRadioButton = null;
	}

	/**
	 * Only changes the views. setCheckedCbTgToAnswer must follow to copy the new states into the
	 * key list.
	 */
	private void checkAllCb() {
		for (CompoundButton cb : mListOfCb) {
			cb.setChecked(true);		
		}
	}

	/**
	 * Rebuilds the key list from the views: it is cleared first, then each checked control's
	 * record is added in list order.
	 */
	private void setCheckedCbTgToAnswer() {
		clearTgAnswer();
		for (CompoundButton cb : mListOfCb) {
			if (cb.isChecked() == true) {
				ViewTag theViewTag = (ViewTag) cb.getTag();
				TabGen theTg = theViewTag.getTg();
				addTgToAnswer(theTg);
			}
		}
	}
	

	/**
	 * Applies a radio tap with toggle behaviour. Tapping the checked radio clears the selection,
	 * and tapping another one makes it the only selection. Either way the script is told the new
	 * and the previous record. isUserTap separates user taps, which may auto-advance, from
	 * selections made by code.
	 */
	private void clickRadioButton(RadioButton srcRb, boolean isUserTap) {
		// While the app is busy the tap is undone: the tapped radio is unchecked and the
		// previously checked one is forced back on. Nothing reaches the answer or the script. If
		// the tapped radio is already the checked one, nothing needs restoring.
		if (AppStatus.isBusy("PanelQuestionAnswerLookupClosedSearch.clickRadioButton")){
			if (srcRb == lastCheckedRadioButton) {
				// nop: do not need to unckeck
				return;
			}	
			srcRb.setChecked(false);
			if (lastCheckedRadioButton != null) {
				// reinforce
				lastCheckedRadioButton.setChecked(true);
			}
			return;
		}
		
		// get tg from view tag
		TabGen theNewSelectedTg = null;
		TabGen thePreviousSelected = null;

		// A second tap on the checked radio deselects it, which a plain RadioButton does not do on
		// its own.
		if (srcRb == lastCheckedRadioButton) {
			// click on already selected: it becomes the previous selected
			ViewTag theViewTag = (ViewTag) srcRb.getTag();
			thePreviousSelected = theViewTag.getTg();			
			
			// uncheck radio button
			srcRb.setChecked(false);
			removeTgFromAnswer(thePreviousSelected);
			lastCheckedRadioButton = null;
			
		}
		else {
			
			// click on not selected
			ViewTag theViewTag = (ViewTag) srcRb.getTag();
			theNewSelectedTg = theViewTag.getTg();			
			
			// replace answer value with user clicked TG 
			// (must call replaceTgIntoAnswer method before replace lastCheckedRadioButton)
			thePreviousSelected = replaceTgIntoAnswer(theNewSelectedTg, true); // get the previous selected item
			
			// uncheck all radio button
			uncheckAllCb();
			
			// check current radio button & set last checked rb
			srcRb.setChecked(true);
			// Recorded after the uncheck loop, because uncheckAllCb resets lastCheckedRadioButton
			// to null.
			lastCheckedRadioButton = srcRb;
			
			if (isUserTap == true) {
				// auto skip only user tap (not code check)
				if (mCurrentQuestion.isAutoNext()){
					mFrmMdcApp.asyncNextUI();
				}
			}
		
		}
	
		// js-record click
		AppDataCollectionScript.getInstance().recordItemClick(	mCurrentQuestion.getIdd(),
																theNewSelectedTg, thePreviousSelected, 
																new JSReturnCallBack() {									
																	// Script return values are ignored; only errors are
																	// passed to catchJsError. The other recordItemClick
																	// calls in this panel work the same way.
																	@Override
																	public void onReturn(int what, boolean isBooleanReturn) {
																	}
																	@Override
																	public void onError(String errorMsg) {
																		JSUtils.catchJsError(mFrmMdcApp, errorMsg);
																	}
																});			
	
	}

	/**
	 * Forces the box to forceCheck, then adds its record to the key list or removes it. The script
	 * hears of the record as newly selected when checked, or as previously selected when
	 * unchecked. onClick passes the state the tap already produced; addRecordList passes true when
	 * restoring saved selections, so a restore notifies the script too.
	 */
	private void clickCheckBox(CheckBox srcChk, boolean forceCheck) {		

		// set relation with answer
		if (srcChk.isChecked() != forceCheck) {
			srcChk.setChecked(forceCheck);
		}
		ViewTag theViewTag = (ViewTag) srcChk.getTag();
		TabGen theTg = theViewTag.getTg();	
		if (srcChk.isChecked()) {
			addTgToAnswer(theTg);
		}
		else {
			removeTgFromAnswer(theTg);
		}
		TabGen theNewSelectedTg = null;
		TabGen thePreviousSelected = null;
		if (forceCheck) {
			// new selected -> previpous null
			theNewSelectedTg = theTg;
		}
		else {
			// new null -> previpous selected
			thePreviousSelected = theTg;
		}
		
		// js-record click
		AppDataCollectionScript.getInstance().recordItemClick(	mCurrentQuestion.getIdd(),
																theNewSelectedTg, thePreviousSelected, 
																new JSReturnCallBack() {									
																	@Override
																	public void onReturn(int what, boolean isBooleanReturn) {
																	}
																	@Override
																	public void onError(String errorMsg) {
																		JSUtils.catchJsError(mFrmMdcApp, errorMsg);
																	}
																});			
		
	}

	/**
	 * Routes clicks from the search, camera barcode and KDC buttons and from row radios and check
	 * boxes. Any other view is ignored.
	 */
	@Override
	public void onClick(View v) {

		if (v == btnSearch) {
			search(null, false);
		}
		else if (v == btnSearchBarcode){
			mFrmMdcApp.showBarcodeCaptureForm(txtSearch);
		}
		else if (v == btnSearchKdc){
			// The KDC button falls back to the camera only when the question allows it and no KDC
			// reader is connected.
			if(mCurrentQuestion.useCameraIfKdcIsNotAvailable() == false || KdcBarcodeManager.INSTANCE.isConnected() == true ){
				// do nothing for kdc
				return;
			}
			// else call camera barcode
			mFrmMdcApp.showBarcodeCaptureForm(txtSearch);
		}
		else if (v instanceof RadioButton) {
			// click on radio button
			clickRadioButton((RadioButton) v, true);
		}
		else if (v instanceof CheckBox) {
			// click on check box: keep the user check/uncheck intention
			final CheckBox chk = (CheckBox) v;
			// By the time onClick runs the box has already toggled, so its current state is the
			// one the user meant.
			clickCheckBox(chk,chk.isChecked()); 
		}
	}
	
	
	/**
	 * Writes the scanned value into the search field and runs a barcode search. For a radio lookup
	 * that first clears the selection, and a single result is picked automatically. The call is
	 * ignored unless mCanUseBarcode was set.
	 */
	@Override
	public void onBarcodeData(String barcodeValue) {
		if (mCanUseBarcode){
			txtSearch.setText(barcodeValue);
			search(null, true);			
		}
	}

	/**
	 * Only types 121 and 125, which use check boxes, support select all; other types ignore it.
	 */
	@Override
	public void onSelectAllCheckBox() {		
		if(mCurrentQuestion.getTipo() == 125 || mCurrentQuestion.getTipo() == 121){
			checkAllCb();
			setCheckedCbTgToAnswer();
		}
	}

	/**
	 * Both groups of types take the same action. Types 130, 1300 and any others are ignored.
	 */
	@Override
	public void onUnselectAllCheckBoxOrRadioButton() {
		// uncheck all cb or rb and clear answer
		if(mCurrentQuestion.getTipo() == 125 || mCurrentQuestion.getTipo() == 121){
			uncheckAllCb();
			clearTgAnswer();
		}
		else if (mCurrentQuestion.getTipo() == 12 || mCurrentQuestion.getTipo() == 126){
			uncheckAllCb();
			clearTgAnswer();
		}
	}

	/**
	 * Selects the first row whose key matches val, ignoring case. Check box types add it to the
	 * selection; radio types make it the only selection. No match changes nothing, and unlike a
	 * tap nothing is sent to the script.
	 */
	@Override
	public void onSelectCheckBoxOrRadioButton(String val) {
		if(mCurrentQuestion.getTipo() == 125 || mCurrentQuestion.getTipo() == 121){
			for (CompoundButton theCb : mListOfCb) {
				ViewTag theViewTag = (ViewTag) theCb.getTag();
				TabGen theTg = theViewTag.getTg();
				if (theTg.getKey().equalsIgnoreCase(val)) {
					theCb.setChecked(true);
					addTgToAnswer(theTg);
					break;
				}
			}
		}
		else if (mCurrentQuestion.getTipo() == 12 || mCurrentQuestion.getTipo() == 126){
			for (CompoundButton theCb : mListOfCb) {
				ViewTag theViewTag = (ViewTag) theCb.getTag();
				TabGen theTg = theViewTag.getTg();
				if (theTg.getKey().equalsIgnoreCase(val)) {
					uncheckAllCb();
					theCb.setChecked(true);
					clearTgAnswer();
					addTgToAnswer(theTg);
					break;
				}
			}
		}
	}

	/**
	 * Unchecks and deselects the first row whose key matches val, ignoring case. Both groups of
	 * types behave the same.
	 */
	@Override
	public void onUnselectCheckBoxOrRadioButton(String val) {
		if(mCurrentQuestion.getTipo() == 125 || mCurrentQuestion.getTipo() == 121){
			for (CompoundButton theCb : mListOfCb) {
				ViewTag theViewTag = (ViewTag) theCb.getTag();
				TabGen theTg = theViewTag.getTg();
				if (theTg.getKey().equalsIgnoreCase(val)) {
					theCb.setChecked(false);
					removeTgFromAnswer(theTg);
					break;
				}
			}
		}
		else if (mCurrentQuestion.getTipo() == 12 || mCurrentQuestion.getTipo() == 126){
			for (CompoundButton theCb : mListOfCb) {
				ViewTag theViewTag = (ViewTag) theCb.getTag();
				TabGen theTg = theViewTag.getTg();
				if (theTg.getKey().equalsIgnoreCase(val)) {
					theCb.setChecked(false);
					removeTgFromAnswer(theTg);
					break;
				}
			}
		}
	}

	// -------------------------------------


	
	// ---------------------
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Filters out double taps, then opens the record detail with fcol 0. Markers without a
		// record, such as the reference marker, do nothing.
		if (PreventDblClick.canClick("PanelQuestionAnswerLookupClosedSearch.onInfoWindowClick") == false) {
			return;
		}
		
		try {
			ViewTag theViewTag = (ViewTag) marker.getTag();
			if (theViewTag != null){
				TabGen theTg = theViewTag.getTg();
				if (theTg != null){
					mapsBtnDetailClick(theTg, 0);			
				}					
			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}


	/**
	 * Makes the tapped marker's record the only selection, shows it in the selected bar, opens its
	 * info window and stores the marker position as this idd's camera location. Returning true
	 * marks the click as handled, so the map's default behaviour is skipped. False is returned for
	 * a marker without a record, and on error, which lets the map apply its default behaviour.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// While the app is busy the click is consumed and ignored.
		if (AppStatus.isBusy("PanelQuestionAnswerLookupClosedSearch.onMarkerClick")){
			return true;
		}
		
		boolean theMarkerClicked = true;
		ViewTag theViewTag = null;
		try {
			theViewTag = (ViewTag) marker.getTag();
			if (theViewTag != null){
				TabGen theTg = theViewTag.getTg();
				if (theTg != null){
					// Read-only questions still report the click to the script, but keep their
					// answer and show no info window.
					if (mCurrentQuestion.isReadOnly() == false) {
						replaceTgIntoAnswer(theTg, true);					
						
						// The info window is opened here by hand, because returning true
						// suppresses the map's default one.
						showSelectedRecord(theTg);
						showInfoWindow(theTg, marker);
					}
					
					// js-record click
					AppDataCollectionScript.getInstance().recordItemClick(	mCurrentQuestion.getIdd(),
																			theTg, null, 
																			new JSReturnCallBack() {									
																				@Override
																				public void onReturn(int what, boolean isBooleanReturn) {
																				}
																				@Override
																				public void onError(String errorMsg) {
																					JSUtils.catchJsError(mFrmMdcApp, errorMsg);
																				}
																			});				
				}
				else {
					theMarkerClicked = false;
				}					
			}
			else {
				theMarkerClicked = false;
			}

		} catch (Exception e) {
			Logger.e(e);
			return false;
		}

		try {
			// store map camera
			mStoreMapCamera.storeLocation(mCurrentQuestion.getIdd(), marker.getPosition());
		} catch (Exception e) {
			Logger.e(e);
		}
		
		// return false to show the info window
		return theMarkerClicked;
	}

	/**
	 * A tap anywhere on the map becomes the new reference point. Markers are reloaded around it,
	 * the camera moves there and the point is remembered for this idd.
	 */
	@Override
	public void onMapClick(LatLng latLng) {	
		fillMap(latLng);
		setCameraPosition(latLng);
		// store map camera
		mStoreMapCamera.storeLocation(mCurrentQuestion.getIdd(), latLng);
	}


	/**
	 * Remembers the zoom the user settles on for this idd, so setCameraPosition reuses it. The
	 * listener is registered only after the first location fix.
	 */
	@Override
	public void onCameraIdle() {
		// store map camera
		mStoreMapCamera.storeZoom(mCurrentQuestion.getIdd(), mMapView.getCameraPosition().zoom);
	}
	
	
	
	// ----------------------------------------------

	private void showInfoWindow(final TabGen theTgSelected, final Marker marker){
		// When the record has a list image, the info window opens only after that image is in the
		// cache, so getInfoContents can lay out the window with it. If the load fails, no window
		// opens. Without an image the window opens at once, and any exception is swallowed.
		if (theTgSelected != null){
			try {
				TabGenSegment theTgSeg = theTgSelected.getTabGenSegment(RecType.LIST);
				if (theTgSeg != null && theTgSeg.getImageNameForList().length() > 0) {
					// load image into cache first, then show the info window
					MHandler callContiniueAnim = new MHandler() {
						@Override
						public void handleMessage(Message msg) {
							marker.showInfoWindow();
						}
					};

					// The image key joins the segment's rectype and val01 with a slash, so rectype
					// L and val01 pic give "L/pic". loadAndShowImage builds the same key.
					String theImageName = theTgSeg.getRectype() + "/" + theTgSeg.getVal01();
					AppImage theAppImage = AppImage.with(mFrmMdcApp);
					theAppImage.loadDefault(theImageName);
					if (mThumbSizeMapsInfoWindowInPixel > 0){
						theAppImage.resize(mThumbSizeMapsInfoWindowInPixel);
					}
					theAppImage.intoCache(new AppImage.Callback() {					
						@Override
						public void onSuccess(AppImage.ResourceDataSource resourceDataSource) {   
							callContiniueAnim.sendEmptyMessage(0);
						}
						@Override
						public void onError() {
							// do nothing
						}
					});
					
				}
				else{
					marker.showInfoWindow();
				}
					
			} catch (Exception e) {
				// nop
			}
		}
	}
	

	
	/**
	 * Prefers the app's marker drawable, scaled to a square of custom_maps_marker_size. If that
	 * bitmap is no taller than DUMMY_CUSTOM_MARKER_SIZE pixels, or loading it fails, it uses the
	 * default pin tinted to pinColor's hue, or red when pinColor is empty or cannot be parsed.
	 */
	private BitmapDescriptor getMarkerIcon(String pinColor) {
		 BitmapDescriptor theIconMarker = null;

		 boolean theDoFallBack = true;
		 // try to use custom resource
		 try {
			int theCustomMarkerSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.custom_maps_marker_size);
			Bitmap bmp = ((BitmapDrawable) mFrmMdcApp.getResources().getDrawable(R.drawable.mdc_maps_marker)).getBitmap();
			if (bmp.getHeight() > DUMMY_CUSTOM_MARKER_SIZE){ 
				// load ok via resource scaled to marker size
				theIconMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, theCustomMarkerSize, theCustomMarkerSize, false));
				theDoFallBack = false;
			}
			else {
				theDoFallBack = true;
			}
		} 
		catch (Exception e) {
			Logger.e(e);
		}
		
		
		if(theDoFallBack){
			// custom fails, set default pin color
			try {
				theIconMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
				if (pinColor != null && pinColor.length() > 0) {
					// update pin color
					try {
						float[] theHsv = new float[3];
						// Only the hue of the parsed colour is kept. For example "#0000FF" gives
						// hue 240, a blue pin; saturation and brightness are dropped.
						Color.colorToHSV(Color.parseColor(pinColor), theHsv);
						theIconMarker = BitmapDescriptorFactory.defaultMarker(theHsv[0]);
					} 
					catch (Exception e) {
						Logger.e(e);
					}

				}
			} catch (Exception e1) {
				Logger.e(e1);
			}
		}

		return theIconMarker;

	}

	/**
	 * consente di impostare la posizione della mappa
	 * @param latLng position
	 */
	private void setCameraPosition(LatLng latLng) {
		// Animates the camera to latLng at the zoom stored for this question's idd.
		try {
			// recreate postion
			float zoom = mStoreMapCamera.getZoom(mCurrentQuestion.getIdd());
			// A zoom of zero means none is stored for this idd yet, so the resource default is
			// used. A stored zoom keeps the user's last level.
			if (zoom <= 0){
				zoom = mFrmMdcApp.getResources().getInteger(R.integer.maps_default_zoom);
			}
			CameraPosition theCameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoom).build();			
			// The move is animated. Any failure, such as the map not being ready, is only logged.
			mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(theCameraPosition));			
		}
		catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/**
	 * Replaces the green reference marker. It gets no tag, which is how the click handlers and the
	 * info window adapter tell it apart from record markers.
	 */
	private void placeImHereMarker(LatLng latLng) {
		try {
			if (mImHereMarker !=  null) {
				mImHereMarker.remove();
			}
			
			MarkerOptions theMarkerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			mImHereMarker = mMapView.addMarker(theMarkerOptions);
			// The empty title makes the info window adapter show the imHere string for this
			// marker.
			mImHereMarker.setTitle(""); // important: dont't remove
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Adds one record marker with the given title and icon and tags it with its record; marker
	 * clicks and the info window adapter read that tag back.
	 */
	private void placeMarker(String title, LatLng latLng, String pinColor, ViewTag theViewTag) {
		try {
			MarkerOptions theMarkerOptions = new MarkerOptions().position(latLng);

			// set marker title
			theMarkerOptions.title(title);

			// select custom marker and color
			theMarkerOptions.icon(getMarkerIcon(pinColor));

			Marker theMarker = mMapView.addMarker(theMarkerOptions);
			theMarker.setTag(theViewTag);
		}
		catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Reverse-geocodes to the first result and joins its address lines with commas, skipping any
	 * line that contains "unnamed" in any case. Lines "12 Main St", "Unnamed Road" and
	 * "Springfield" give "12 Main St, Springfield". No result, or an error, gives an empty string.
	 */
	private String getAddressName(LatLng selectedLoc) {
		String theAddress = "";
		try {
			ArrayList<Address> theListOfAddress = (ArrayList<Address>) mGeoCoder.getFromLocation(selectedLoc.latitude, selectedLoc.longitude, 1);			
			if (theListOfAddress != null && theListOfAddress.size() > 0) {
				Address theAddressObj = theListOfAddress.get(0);
				int addressCount = theAddressObj.getMaxAddressLineIndex();
				// getMaxAddressLineIndex is an index, not a count, so the loop runs up to and
				// including it.
				for (int i = 0; i <= addressCount; i++) {
					String addressLine = StringUtils.trim(theAddressObj.getAddressLine(i));
					if (addressLine.toLowerCase().contains("unnamed") == false) {
						// aggiunge l'addressLine solo se non contiene la stringa unnamed!
						// Es. di addressline: 123, unnamed road, region
						theAddress += (theAddress.length() > 0 ? ", " : "") + addressLine;
					}
				}
			}
		} 
		catch (Exception e) {
			Logger.e(e);
		}
		return theAddress;
	}


	/**
	 * Geocodes the address to its first match. With no match or on error, the returned Location
	 * keeps latitude and longitude 0.
	 */
	private Location getLocationFromAddressName(String address) {
		Location theLocation = new Location("");
		try {
			ArrayList<Address> theListOfAddress = (ArrayList<Address>) mGeoCoder.getFromLocationName(address, 1);			
			if (theListOfAddress != null && theListOfAddress.size() > 0){
				Address theAddressObj = theListOfAddress.get(0);
				theLocation.setLatitude(theAddressObj.getLatitude());
				theLocation.setLongitude(theAddressObj.getLongitude());
			}
		} 
		catch (Exception e) {
			Logger.e(e);
		}
		return theLocation;
	}

	/**
	 * Removes every marker from the map, the reference marker included.
	 */
	private void clearMap() {
		mMapView.clear();
	}

	
	/**
	 * Redraws the map around initialLatlng: it clears the map, shows the reverse-geocoded address,
	 * places the reference marker and starts a FillMapThread. If an earlier fill is still running,
	 * it is asked to stop, and its onStopped callback calls fillMap again on the UI thread, so the
	 * new fill starts only after the old loop has ended. A null point arrives here when location
	 * permission is denied.
	 */
	private synchronized void fillMap(final LatLng initialLatlng){
		try {

			// clear must be called first and not inside the thread,
			// otherwise the callback (onStopped) of a stopped thread could reload the map after the clear
			clearMap();
						

			// update address
			String curAddress = getAddressName(initialLatlng);
			txtAddress.setText(curAddress);
			
			
			
			// place marker at current position
            placeImHereMarker(initialLatlng);
			
			// search for nearest address
			if (mFillMapThread != null){
				// there is a filling running
				if (mFillMapThread.isWorking()){
					// stop current filling before to start a new one
					mFillMapThread.stopFill(new FillMapThreadStopFillCallback() {					
						@Override
						public void onStopped() {
							// reprocess fillMap but in gui context
							mFrmMdcApp.runOnUiThread(new Runnable() {									
								@Override
								public void run() {
									// The repeat call clears the map again and starts a fresh
									// thread, because by then the old thread reports that it is no
									// longer working.
									fillMap(initialLatlng);
								}
							});							
						}
					});
				}
				else{
					// start a new thread
					mFillMapThread = new FillMapThread(initialLatlng);
					mFillMapThread.start();
				}				
			}
			else{
				// start a new thread
				mFillMapThread = new FillMapThread(initialLatlng);
				mFillMapThread.start();
			}
		} 
		catch (Exception e) {
			Logger.e(e);
		}
	}	
	

	
	/**
	 * Notified when a stopped FillMapThread has left its loop, so that a replacement fill can
	 * start.
	 */
	private interface FillMapThreadStopFillCallback{
		public void onStopped();		
	}
	
	/**
	 * Walks a copy of the results off the UI thread, resolving each record's position and deciding
	 * whether it gets a marker; the markers themselves are added on the UI thread. mWorking and
	 * mForceStop are atomic because the UI thread reads and sets them while the loop runs.
	 */
	private class FillMapThread extends Thread{
		
		private LatLng mLatLng = null;		
		private FillMapThreadStopFillCallback mCallback = null;	
		private AtomicBoolean mWorking = new AtomicBoolean(false);
		private AtomicBoolean mForceStop = new AtomicBoolean(false);
		private ArrayList<TabGen> mListOfData = null;
		
		public FillMapThread(LatLng theCurrentLocation) {
			super();
			mLatLng = theCurrentLocation;			
			// snapshot taken on the creating thread, so the filler never walks the live list
			mListOfData = new ArrayList<TabGen>(listOfData);
		}
		
		/**
		 * Only raises the flag. The loop notices it before the next record, and the callback runs
		 * once the loop has exited.
		 */
		public void stopFill(FillMapThreadStopFillCallback stopFillCallback){
			// The callback is stored before the flag is raised, so a loop that reacts to the flag
			// finds it set.
			mCallback = stopFillCallback;
			mForceStop.set(true);
		}
		
		public boolean isWorking(){
			return(mWorking.get());
		}
		
		
		/**
		 * Walks a snapshot of listOfData off the UI thread and posts each marker to the UI thread; every posted
		 * runnable re-checks the stop flag, so markers queued just before a stop are dropped.
		 */
		@Override
		public void run(){
			// Cleared only after the loop ends, so fillMap treats the thread as busy until then.
			mWorking.set(true);
			int theItemOnMap = 0;
			for (final TabGen theTgItem : mListOfData) {
				// check if force stop
				if (mForceStop.get() == true){
					break;
				}
				// count processed items
				theItemOnMap++;

				try {
					// get address position
					TabGen.TabGenAddress theTgAddress = theTgItem.getAddress();
					final Location loc = new Location("");
					final String sColor = theTgAddress.getPushpinColor();
					// A record with either coordinate exactly 0 is geocoded from its address text
					// instead, on this background thread. An address that does not resolve ends up
					// at 0,0.
					if (theTgAddress.getLatitude() == 0 || theTgAddress.getLongitude() == 0) {
						// address position not specified: determine position from address
						Location theResolvedAddress = getLocationFromAddressName(theTgAddress.getAddress());
						loc.setLatitude(theResolvedAddress.getLatitude());
						loc.setLongitude(theResolvedAddress.getLongitude());
					}
					else {
						// address position specified
						double theItemLat = theTgAddress.getLatitude();
						double theItemLng = theTgAddress.getLongitude();
						loc.setLatitude(theItemLat);
						loc.setLongitude(theItemLng);
					}

					// disegna marker
					boolean showMarkerOnMap = false;
					if (mLatLng != null){
						// filter
						Location theRefLoc = new Location("");
						theRefLoc.setLatitude(mLatLng.latitude);
						theRefLoc.setLongitude(mLatLng.longitude);
						// With a reference point, a record gets a marker only within the
						// question's maximum distance in metres. With a 500 m limit, a record 420
						// m away is shown and one 650 m away is not.
						showMarkerOnMap = ( loc.distanceTo(theRefLoc) <=  mCurrentQuestion.getMapsPresentationMaxDistanceMeters() );
					}
					else if (theItemOnMap <= MAX_MARKER_ON_MAP) {
						showMarkerOnMap = true;						
					}										
					
					if (showMarkerOnMap){
						// draw marker
						mFrmMdcApp.runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								if (mForceStop.get() == false) {
									LatLng theLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
									// The title is val01 rendered from HTML to plain text, and the
									// record travels in the marker's ViewTag.
									placeMarker(Html.fromHtml(theTgItem.getVal01()).toString(), theLatLng, sColor, new ViewTag(theTgItem));
								}
							}
						});
					}
					
				}								
				catch (Exception e) {
					Logger.e(e);
				}

			}
			
			// close
			mWorking.set(false);
			// The callback runs on this background thread, which is why fillMap's callback posts
			// its work back to the UI thread.
			if (mForceStop.get()){
				if (mCallback != null){
					mCallback.onStopped();
				}
			}
		}
	}




	// ----------------------------------------------
	private void mapsBtnDetailClick(TabGen tg, int fcol) {
		// Opening the detail is left to the host form, using the current table definition and the
		// given fcol.
		TabGenDef theTgDef = mTgDef;
		int idqForm = 0;
		mFrmMdcApp.onLoockupRecordClick(theTgDef, tg, fcol, -1, idqForm, null);
	}	
	// ----------------------------------------------

	
	// ----------------------------------------------
	
	
	
	private String getFindValue(){
		// Without a search bar there is no field to read, so the query runs with an empty find
		// value.
		String theFindValue = "";
		if(mShowSearchPanel){
			theFindValue = txtSearch.getText().toString();
		}
		return theFindValue;
	}
	
	/**
	 * Prepares the map. It shows the stored answer's record in the selected bar, then either
	 * reuses the ready map or adds a map fragment and waits for it. In both cases it asks for
	 * location permission and fills the map around the first fix; without permission the map is
	 * filled with no reference point.
	 */
	private void addRecordMap(){
		try {
			setGestureDisabled(true);
			boolean hasAnswer = (mCurrentQuestion.getAnswer() != null) ? true : false;
			if (hasAnswer) {
				String theAnswerTgVal = mCurrentQuestion.getAnswer().getVal();
				// The whole stored answer value is used as one key for this lookup.
				TabGen theAnswerTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mTgDef.getTabName(), theAnswerTgVal);
				if (theAnswerTg != null) {
					showSelectedRecord(theAnswerTg);
				}
			}

			// ===========================================
			
			// define  call fillMap from end of load map
			final MHandler callFillMap = new MHandler() {
				
				@Override
				public void handleMessage(Message msg) {
					// Hides the position message once a fix has arrived, before the markers load
					// around it.
					txtInfo.setVisibility(View.GONE);
					try {
						LatLng lastPosition = (LatLng) msg.obj;
						fillMap(lastPosition);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			};
			
			// define call: ask location permission, then get position and fill map
			final MHandler loadLastKnowCoord  = new MHandler() {
				
				@Override
				public void handleMessage(Message msg) {
					txtInfo.setVisibility(View.VISIBLE);
					// Without the fine location permission no fix is attempted, and the map falls
					// back to fillMap(null).
					mFrmMdcApp.getPermission("android.permission.ACCESS_FINE_LOCATION", new FrmModelRequestPermissionCallback() {
						
						@Override
						public void onPermissionGranted(int requestCode) {

							try {
								txtInfo.setText(mFrmMdcApp.getResources().getString(R.string.updatePosition));
								txtInfo.bringToFront();
								// Every provider is enabled, with thresholds of 1 m and 1 ms, so
								// any of them can deliver the first fix.
								TrackerSettings theTrackerSettings = new TrackerSettings();
								theTrackerSettings.setUseGPS(true);
								theTrackerSettings.setUseNetwork(true);
								theTrackerSettings.setUsePassive(true);
								theTrackerSettings.setMetersBetweenUpdates(1.0F);
								theTrackerSettings.setMinTimeBetweenUpdates(1L);
								theTrackerSettings.setMaxTimeBetweenUpdates(-1L);
								LocationTracker theLocationTracker = new LocationTracker(mFrmMdcApp, theTrackerSettings) {
									
									@Override
									public void onLocationFound(LocationTracker tracker, Location location, boolean isLastKnowLocation) {
										
										// disable listening
										stopListen();
										
										// send calculated position
										LatLng theLatLng = new LatLng(location.getLatitude(), location.getLongitude());
										// The fill goes through callFillMap, which also hides the
										// info text, while the camera is moved directly. Listening
										// stops above, so only this first fix is used.
										Message theMessage = callFillMap.obtainMessage();
										theMessage.obj = theLatLng;
										callFillMap.sendMessage(theMessage);
										setCameraPosition(theLatLng);
										
										// set listener onCamera (must be after setCameraPosition to avoid partial load call)
										mMapView.setOnCameraIdleListener(PanelQuestionAnswerLookupClosedSearch.this);
										
									}
									
									@Override
									public void onTimeout(LocationTracker tracker) {		
										Logger.d("Location timeout reached");
									}
								}; // end LocationTracker()

								// quickFix starts the lookup whose result arrives in
								// onLocationFound. A SecurityException is swallowed and leaves the
								// info text showing.
								theLocationTracker.quickFix();
								
							} catch (SecurityException e) {}
						}
						
						@Override
						public void onPermissionDenied(int requestCode) {
							// With no reference point, fillMap shows up to MAX_MARKER_ON_MAP
							// records with no distance filter.
							fillMap(null); // no location received
						}
					});
				}
			};
			
			// init
			if (mMapView != null){
				// no animation: instant refres
				loadLastKnowCoord.sendEmptyMessage(0);
			}
			else{
				// there is an animation: wait until animation completed
				SupportMapFragment supportMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
				// The fragment goes into the mapsLayoutContainer view of the map panel, and
				// getMapAsync then delivers the GoogleMap once it is ready.
				FragmentTransaction ft = mFrmMdcApp.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.mapsLayoutContainer, supportMapFragment, "map_fragment");
                ft.commit();
                
				supportMapFragment.getMapAsync(new OnMapReadyCallback() {
					
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// Kept for all later calls. Until this runs, the address button and the
						// location flow find no map.
						mMapView = googleMap;
						mMapView.setOnInfoWindowClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.setOnMapClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.setOnMarkerClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.getUiSettings().setMapToolbarEnabled(false); // to hide bottom info on marker click
						
						// set customized info window
						mMapView.setInfoWindowAdapter(new MyInfoWindowAdapter());

						
						// The position request follows half a second later. The camera idle
						// listener is attached only after the first fix.
						loadLastKnowCoord.sendEmptyMessageDelayed(0, 500L);
						
					}
				});

			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	
	/**
	 * Fills one shared inflated view for whichever marker opens its info window. Because the view
	 * is reused, every call first resets the image and the detail button and then sets them for
	 * that marker.
	 */
	private class MyInfoWindowAdapter implements InfoWindowAdapter{
		private View rootView = null;
		private ImageView img = null;
		private TextView txt = null;
		private LinearLayout llItemButtons = null;
		private ImageView btnDetailStd = null;
		private Marker mLastShowInfoMarker = null;
		
		public MyInfoWindowAdapter() {
			rootView = mInflater.inflate(R.layout.panel_question_lookup_search_maps_info_window, null);
			img = (ImageView) rootView.findViewById(R.id.itemImage);
			txt = (TextView) rootView.findViewById(R.id.itemValue);
			llItemButtons = (LinearLayout) rootView.findViewById(R.id.llItemButtons);
			// std buttons
			btnDetailStd = getLookupButton("\ue946", 0, 0, QLookupListButton.RowButtonStyle.ROUND, 0);
			llItemButtons.addView(btnDetailStd);
		}
		
		/**
		 * Record markers show their val01 as plain text, the detail button when the table has more
		 * than one field, and the list image when there is one. Markers without a record show
		 * their title, or the imHere text when the title is empty.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			img.setVisibility(View.GONE);
			btnDetailStd.setVisibility(View.GONE);
			
			ViewTag theViewTag = (ViewTag) marker.getTag();
			if (theViewTag != null){
				TabGen theTg = theViewTag.getTg();
				if (theTg != null){
					// recupero il tg di segmento
					TabGenSegment theTgSeg = theTg.getTabGenSegment(RecType.LIST);
					
					// determino se è necessario mostrare il bottone std
					// visible only if more 1 field
					if (mTgDef.hasMoreOneFields()){
						btnDetailStd.setVisibility(View.VISIBLE);
					}
	
					// set value
					txt.setText(Html.fromHtml(theTg.getVal01()).toString());
					
					// recupero l'immagine in modo da gestire il ridimensionamento dell'info window
					if (theTgSeg != null && theTgSeg.getImageNameForList().length() > 0) {
						loadAndShowImage(theTgSeg, img, marker);
					}
				}
				else{
					setImHereMarker(marker);
				}
			}
			else{
				setImHereMarker(marker);
			}
			
			
			return rootView;
		}

		/**
		 * Sets only the text. The image and the detail button stay hidden from the reset at the
		 * top of getInfoContents.
		 */
		private void setImHereMarker(Marker marker) {
			String theTxt = marker.getTitle();
			if (theTxt.isEmpty()) {
				theTxt = mFrmMdcApp.getResources().getString(R.string.imHere);
			}
			txt.setText(Html.fromHtml(theTxt));
			
		}

		/**
		 * Loads the image under the same rectype/val01 key and thumbnail size that showInfoWindow
		 * used when caching it.
		 */
		private void loadAndShowImage(final TabGenSegment tgsImage, final ImageView img, final Marker marker){
			Logger.d("PanelQuestionAnswerLookupClosedSearch - MyInfoWindowAdapter.loadAndShowImage");
			if (tgsImage != null && tgsImage.getImageNameForList().length() > 0) {
				String theImageName = tgsImage.getRectype() + "/" + tgsImage.getVal01();
				AppImage theAppImage = AppImage.with(mFrmMdcApp);
				theAppImage.loadDefault(theImageName);
				if (mThumbSizeMapsInfoWindowInPixel > 0){
					theAppImage.resize(mThumbSizeMapsInfoWindowInPixel);
				}
				theAppImage.into(img);
			}
		}
		
		
		@Override
		public View getInfoWindow(Marker marker) {
			// null: use the default window frame with getInfoContents
			return null;
		}
	}
	

	/**
	 * Enables or disables every radio or check box in the current list. After the list is built it
	 * is called with false for read-only questions.
	 */
	private void enableRecordListButton(boolean enable){	
		// disable/enable bottone record list
		if (mListOfCb != null){
			for (CompoundButton theCb : mListOfCb) {
				if (theCb != null){
					theCb.setEnabled(enable);
				}
			}
		}
	}
	


	/**
	 * Rebuilds the list view from listOfData, one row per record: a radio for types 12 and 126, a
	 * check box for 121 and 125, and a plain text row for 130 and 1300, each styled by theme. Rows
	 * whose keys are selected start checked, and a barcode search that returns exactly one radio
	 * row selects it. mListOfCb and mListOfRowPanel are rebuilt in row order.
	 */
	private void addRecordList(boolean isFromBarcodeScanner) {
		try {

			// The control list, the row list and the container are emptied together so that they
			// stay in step.
			mListOfCb.clear();
			mListOfRowPanel.clear();
			listLayoutResult.removeAllViews();

			// get theme
            QUiTheme theTheme = mCurrentQuestion.getUiTheme();
            // theme b specs
            QUiTheme.UiThemeBSpecs theThemeSpec = null;

            int theRowCount = listOfData.size();
            int colPanelCount = 0;
            LinearLayout colPanel = null;

            RadioButton firstRadioButton = null;
            SetLookupRowResult theSetLookupRowResult = null;
			for (int rowCount =0 ; rowCount < theRowCount; rowCount++) {
				TabGen theTgOfRow = listOfData.get(rowCount);
				TabGenSegment theTgOfRowSeg = theTgOfRow.getTabGenSegment(RecType.LIST);
				// ---------------------------------
				// SetLookupRowResult: init
				theSetLookupRowResult = new SetLookupRowResult();
				// ---------------------------------
				
				LinearLayout rowPanel = null;
				switch (mCurrentQuestion.getTipo()) {
					case 12:
					case 126: {
						if (theTheme.getUiThemeName() == UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_radiobutton_theme_a,null);
						}
						else{
							// std and b
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_radiobutton, null);
						}
						RadioButton radio = (RadioButton) rowPanel.findViewById(R.id.itemValue);
						radio.setTag(new ViewTag(theTgOfRow));
						// ---------------------------------------------
						radio.setText(Html.fromHtml(theTgOfRow.getVal01()));
						// ---------------------------------------------
						radio.setOnClickListener(this);
						// ---------------------------------------------
						radio.setEnabled(!mCurrentQuestion.isReadOnly());
						// ---------------------------------------------
						if (mListOfAnswerTgKey != null){
							// Restoring a saved selection only checks the radio; unlike the check
							// box branch, nothing is sent to the script.
							if (mListOfAnswerTgKey.contains(theTgOfRow.getKey())) {
								radio.setChecked(true);
								lastCheckedRadioButton = radio;
							}						
						}
						// ---------------------------------------------
						if (theTgOfRowSeg != null && theTgOfRowSeg.isNotSelectable() == true) {
							// not selectable
							TextView txtStaticValue = (TextView) rowPanel.findViewById(R.id.itemValueDescOnly);
							// Non-selectable records show their text in a static label and hide
							// the radio, but the radio still joins mListOfCb.
							txtStaticValue.setText(Html.fromHtml(theTgOfRow.getVal01()));
							txtStaticValue.setVisibility(View.VISIBLE);
							radio.setVisibility(View.GONE);
						}
						// set theTgOfRow button
						theSetLookupRowResult = setLookupRow(rowPanel, mTgDef, theTgOfRow, new PanelLookupButtonCallback() {							
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int btnIndex) {
								// Row buttons reload the record and then refresh or remove the row
								// through btnLookupClicked.
								btnLookupClicked(tg);
							}
						});					
						// remember the first radio button of the list
						if(firstRadioButton == null){
							// Only the first radio matters, for the single-result barcode pick
							// after the loop.
							firstRadioButton = radio;								
						}								
						mListOfCb.add(radio);
					}
					break;
					
					case 121:
					case 125: {
						
						if (theTheme.getUiThemeName() == UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_check_theme_a, null);
						}
						else{
							// std and b
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_check, null);
						}
						
						CheckBox chk = (CheckBox) rowPanel.findViewById(R.id.itemValue);
						// tag
						chk.setTag(new ViewTag(theTgOfRow));		
						// ---------------------------------------------
						chk.setText(Html.fromHtml(theTgOfRow.getVal01()));
						// ---------------------------------------------
						chk.setOnClickListener(this);
						// -------------------------------------
						chk.setEnabled(!mCurrentQuestion.isReadOnly());
						// -------------------------------------
						if (mListOfAnswerTgKey != null){
							if (mListOfAnswerTgKey.contains(theTgOfRow.getKey())) {
								clickCheckBox(chk, true); // check, add to answer and notify script
							}					
						}						
						// ---------------------------------------------	
						if (theTgOfRowSeg != null && theTgOfRowSeg.isNotSelectable() == true) {
							// not selectable
							TextView txtStaticValue = (TextView) rowPanel.findViewById(R.id.itemValueDescOnly);
							txtStaticValue.setText(Html.fromHtml(theTgOfRow.getVal01()));
							txtStaticValue.setVisibility(View.VISIBLE);
							chk.setVisibility(View.GONE);
						}

						// ---------------------------------------------
						// SetLookupRowResult: addRowBtn
						theSetLookupRowResult = setLookupRow(rowPanel, mTgDef, theTgOfRow, new PanelLookupButtonCallback() {							
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int btnIndex) {
								btnLookupClicked(tg);
							}
						});					
						mListOfCb.add(chk);
					}
					break;

					case 130:
					case 1300: {
						// theme specs row
						if (theTheme.getUiThemeName() == UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_textview_theme_a, null);
						} 
						else if (theTheme.getUiThemeName() == UiThemeName.B){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_textview_theme_b, null);
						} 
						else if (theTheme.getUiThemeName() == UiThemeName.C){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_textview_theme_c, null);
						} 
						else{
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_textview, null);
						}
						
						// layout value						
						String theVal = theTgOfRow.getVal01();
						TextView theRowItem = (TextView) rowPanel.findViewById(R.id.itemValue);
						theRowItem.setTag(new ViewTag(theTgOfRow));
						theRowItem.setText(Html.fromHtml(theVal));
						// Themes A and B hide the value text when val01 is empty.
						if (theTheme.getUiThemeName() == UiThemeName.A || theTheme.getUiThemeName() == UiThemeName.B) { 
							if (theVal.length() == 0) {
								theRowItem.setVisibility(View.GONE);
							}
						}
						// auto select only (and always) if code decode
						addTgToAnswer(theTgOfRow);
						// ---------------------------------------------
						// SetLookupRowResult: addRowBtn
						theSetLookupRowResult = setLookupRow(rowPanel, mTgDef, theTgOfRow, new PanelLookupButtonCallback() {							
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int btnIndex) {
								btnLookupClicked(tg);
							}
						});					
					}
					break;

					default:
						break;
				}

				// ---------------------------------------------------------------
				// DECORATIONS (draw)
				// ---------------------------------------------------------------
				
				if (theTheme.getUiThemeName() == UiThemeName.A) {										
					LayoutParams theLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// Cards after the first get a top gap of cards_spacing; the first card sits
					// flush.
					int theTopMargin = (rowCount == 0) ? 0 : (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
					theLayoutParams.setMargins(0, theTopMargin, 0, 0);
					
					// Padding is saved because setting a background resource can replace it with
					// the drawable's padding; it is restored after the card background is set.
					int paddingLeft = rowPanel.getPaddingLeft();
					int paddingTop = rowPanel.getPaddingTop();
					int paddingRight = rowPanel.getPaddingRight();
					int paddingBottom = rowPanel.getPaddingBottom();

					// save any fixed background color to be re-applied after setting the card background
					Integer initialBackgroundColor = UiUtils.getBackgroundColor(rowPanel);

					rowPanel.setBackgroundResource(R.drawable.bg_card);

					if (initialBackgroundColor != null) {
						// re-apply fixed background color if present
						rowPanel.setBackgroundColor(initialBackgroundColor);
					}
					rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					listLayoutResult.addView(rowPanel, theLayoutParams);
				}
				else if (theTheme.getUiThemeName() == UiThemeName.B)
				{
					// init colPanel new row if needed						
					if (colPanel == null){
						// Theme B lays records out as a grid, each grid row being a horizontal
						// panel of equal-weight cells.
						colPanel = new LinearLayout(mFrmMdcApp);
						colPanel.setOrientation(LinearLayout.HORIZONTAL);
						theThemeSpec = theTheme.getUiThemeBSpecs();
					}

					int theMargin = (int) mFrmMdcApp.getResources().getDimension(R.dimen.theme_b_cell_margin);					
					LayoutParams theLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					theLayoutParams.setMargins(theMargin, theMargin, theMargin, theMargin);
					theLayoutParams.weight = 1;
					
					int paddingLeft = rowPanel.getPaddingLeft();
					int paddingTop = rowPanel.getPaddingTop();
					int paddingRight = rowPanel.getPaddingRight();
					int paddingBottom = rowPanel.getPaddingBottom();

					// if no image show card background
					if (theSetLookupRowResult.hasImage() == false){
						// save any fixed background color to be re-applied after setting the card background
						Integer initialBackgroundColor = UiUtils.getBackgroundColor(rowPanel);
						
						rowPanel.setBackgroundResource(R.drawable.bg_card);

						if (initialBackgroundColor != null) {
							// re-apply fixed background color if present
							rowPanel.setBackgroundColor(initialBackgroundColor);
						}
					}
					rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					colPanel.addView(rowPanel, theLayoutParams);

				
					// add new row if need
					colPanelCount++;
					// A grid row closes when it holds getColCount cells or after the last record.
					// With 3 columns and 7 records, rows close after records 3, 6 and 7, giving 3,
					// 3 and 1 cells.
					if ( colPanelCount % theThemeSpec.getColCount() == 0 ||  colPanelCount == listOfData.size() ) {
						LayoutParams theRowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						listLayoutResult.addView(colPanel, theRowLayoutParams);
						colPanel = null;
					}
				} 
				else if (theTheme.getUiThemeName() == UiThemeName.C) {
					// row theme c
					LayoutParams theLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					int theTopMargin = (rowCount == 0) ? 0 : (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
					theLayoutParams.setMargins(0, theTopMargin, 0, 0);
					
					int paddingLeft = rowPanel.getPaddingLeft();
					int paddingTop = rowPanel.getPaddingTop();
					int paddingRight = rowPanel.getPaddingRight();
					int paddingBottom = rowPanel.getPaddingBottom();

					// if no image show card background
					if (theSetLookupRowResult.hasImage() == false){
						// save any fixed background color to be re-applied after setting the card background
						Integer initialBackgroundColor = UiUtils.getBackgroundColor(rowPanel);
						
						rowPanel.setBackgroundResource(R.drawable.bg_card);

						if (initialBackgroundColor != null) {
							// re-apply fixed background color if present
							rowPanel.setBackgroundColor(initialBackgroundColor);
						}
					}
					rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					listLayoutResult.addView(rowPanel, theLayoutParams);
				
				}
				else {
					// standard or dynamic theme
					// ---------------------------------------------------------------
					listLayoutResult.addView(rowPanel);
				}						
				
				// tag the row
				ViewTag theViewTag = new ViewTag(theTgOfRow);
				// The row tag lets getRowPanel find this row by record key when a row button is
				// pressed.
				rowPanel.setTag(theViewTag);
				
				// keep the row reference
				mListOfRowPanel.add(rowPanel);

				
			} // end loop for

			// select the radio button when the search comes from barcode and has a single result
			if (firstRadioButton != null && isFromBarcodeScanner && listOfData.size() == 1){ 
				// Counted as a user tap, so auto-next can move on right after a barcode hit.
				clickRadioButton(firstRadioButton, true);
			}

			if (mCurrentQuestion.isReadOnly() == true){
				enableRecordListButton(false);
			}
			
		} catch (Exception e) {
			Logger.e(e);
		}

		// apply application accent color customization to list layout
		AppGuiCustomization.getInstance().applyAccentColor(listLayoutResult);
	}

	// ----------------------------------------------


	/**
	 * consente di cercare un record
	 *
	 * @param preListOfTgKey
	 */

	private synchronized boolean addRecord(ArrayList<String> preListOfTgKey, boolean isFromBarcodeScanner) {
		boolean theNextActionState = false; // default false: no record found
		// Loads listOfData and builds the list or the map from it. It returns true only when at
		// least one record remains after the filter below; exceptions are logged and give false.
		try {
			// Cleared first, so a failure before the query ends with an empty list instead of the
			// previous results.
			listOfData.clear();
			// Explicit keys are used only when there is a search bar and explode-on-start is off.
			// refresh passes the saved keys and search passes null, so every search runs the table
			// query.
			if (preListOfTgKey != null && mShowSearchPanel && mCurrentQuestion.isLookupExplodeOnStart() == false){
				// get explicit tg
				for (TabGen tabGen : getListOfTgFromListOfTgKey()) {
					listOfData.add(tabGen);
				}
			}
			else{
				// get tg in relation and with data search
				String theFindValue = getFindValue();
				String theLookupTabName = mCurrentQuestion.getLookupTableName();
				String theLookupAlternateTabName = mCurrentQuestion.getLookupAlternativeTableName();
				String theReferenceKey = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
				int theSearchField = mCurrentQuestion.getLookupSearchFieldIndex();
				int theOrderField = mCurrentQuestion.getLookupOrderFieldIndex();
				DAOTabGen.SearchOrderType theOrderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC) ?
						DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;

				// eseguo ricerca
				RecType theResultRecType = RecType.LIST;
				// Theme A lists read DETAIL records for their cards; every other case reads LIST
				// records.
				if (mCurrentQuestion.getUiTheme().getUiThemeName() == UiThemeName.A && mIsMap == false) {
					theResultRecType = RecType.DETAIL; // recupero la lista completa
				}

				// set max item limit
				int theResultLimit = 300;
				// List queries stop at 300 records. The toast check below compares against the
				// same number, so the two must change together.
				if (mIsMap){
					// maps search unlimited query
					theResultLimit = 0;
				}

				// A non-empty reference value from the related lookup narrows the query to that
				// reference.
				if (theReferenceKey.length() > 0) {
					// with reference key
					listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(theLookupTabName, theReferenceKey, theSearchField, theFindValue, theOrderField, theOrderType, theResultLimit, theResultRecType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
				else{
					listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(theLookupTabName, theSearchField, theFindValue, theOrderField, theOrderType, theResultLimit, theResultRecType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}

				// The alternate table is tried only when the main table returned nothing. With a
				// reference value it is queried with the reference first and, if that is also
				// empty, without it; with no reference it is queried once without. mTgDef switches
				// to the alternate definition only when those queries found records.
				if (listOfData.size() == 0 && theLookupAlternateTabName.length() > 0) {
					// search on alternate search tab name
					if (theReferenceKey.length() > 0) {
						// with reference key
						listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(theLookupAlternateTabName, theReferenceKey, theSearchField, theFindValue, theOrderField, theOrderType, theResultLimit, theResultRecType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (theReferenceKey.length() == 0 || listOfData.size() == 0) {
						// no reference key or reference don't have result: query without reference key
						listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(theLookupAlternateTabName, theSearchField, theFindValue, theOrderField, theOrderType, theResultLimit, theResultRecType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					// check if there is data, else leave the prev list                
					if (listOfData.size() > 0) {
						// set tg def
						mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(theLookupAlternateTabName);
					}
				}
			}

			// skip records already answered when multiple answers on the same record are not accepted
			if (mTgDef != null && mTgDef.isNotAcceptMultiAnswerAtSameRecord() == true) {
				// remove already answered data
				ArrayList<String> theListOfTabGenKeyAnswered = 	AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
				// Removal goes through the iterator so the list can shrink while it is walked.
				for (final Iterator<TabGen> iterator = listOfData.listIterator(); iterator.hasNext();) {
					TabGen theTabGenOfListOfData = iterator.next();
					if ( theListOfTabGenKeyAnswered.contains(theTabGenOfListOfData.getKey()) ) {
						//  remove items already contained
						iterator.remove();
					}
				}
			}

			int theRecordFound = listOfData.size();
			// Exactly 300 list results means the cap was hit, so the user is told there may be
			// more. Map queries have no cap and no message.
			if (mIsMap == false && theRecordFound == 300) {
				//  show msg result are more than ...
				String theMsg = String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), theRecordFound);
				mFrmMdcApp.showToast(theMsg);
			}

			if (mIsMap) {
				addRecordMap();
			} else {
				addRecordList(isFromBarcodeScanner);
			}

			// theNextActionState is true only if at least one record
			if (theRecordFound > 0) {
				theNextActionState =  true;
			}

		} catch (Exception e) {
			Logger.e(e);
		}

		return theNextActionState;
	}

	/**
	 * consente di avviare la ricera
	 * @param preListOfTgKey
	 */
	private synchronized void search(final ArrayList<String> preListOfTgKey, final boolean isFromBarcodeScanner){
		// Runs addRecord while the waiting dialog is shown. Only barcode searches on radio types
		// clear the selection first, so a new scan replaces the old pick while a typed search
		// keeps it. The last radio and the control list are reset before the delayed rebuild.
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);
		
		// on a new barcode search of a radio lookup clear the existing answer
		
		int theTipo = mCurrentQuestion.getTipo();
		if (  (theTipo == 12 || theTipo == 126) &&
			  isFromBarcodeScanner == true ) {
			clearTgAnswer();
		}
		
		lastCheckedRadioButton = null;
		mListOfCb.clear();
		panelContentSearchResultList.setVisibility(View.GONE);
		


		new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The work is posted 300 ms later so the waiting dialog can appear first. The
				// result panel is shown only when records were found, and the dialog is dismissed
				// either way.
				boolean theDataFound = addRecord(preListOfTgKey, isFromBarcodeScanner);
				if (theDataFound){
					panelContentSearchResultList.setVisibility(View.VISIBLE);
				}
				ProgressDialog.dismissWaitingDialog();
			}
		}.sendEmptyMessageDelayed(0, 300L);
	}

	/**
	 * Collects default records for this idd from the TabGenExt table. With a reference value, only
	 * defaults whose key starts with it are read, so reference "IT" accepts "IT01" but not "FR01".
	 * Radio types 12 and 126 end with a single record, because the list is cleared before each
	 * add.
	 */
	private ArrayList<TabGen> getDefault() throws Exception {
		ArrayList<TabGen> theList = new ArrayList<TabGen>();
		ArrayList<TabGenExt> theListOfTgDefault = (ArrayList<TabGenExt>) AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(mCurrentQuestion.getLookupTableName(), mCurrentQuestion.getIdd());
		if (theListOfTgDefault.size() > 0) {
			// get referenced answer value
			String theReferenceKey = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
			TabGen theTabGenSelected = null;
			for (TabGenExt theTg : theListOfTgDefault) {
				String theKey = theTg.getKey();
				if (theReferenceKey.length() > 0) {
					// there is a reference relation with an other lookup question
					if (theKey.startsWith(theReferenceKey) == true) {
						theTabGenSelected = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), theKey);
					}
				}
				else{
					theTabGenSelected = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), theKey);
				}
				if (theTabGenSelected != null) {
					if (mCurrentQuestion.getTipo() == 12 || mCurrentQuestion.getTipo() == 126) {
						// clear possible default find
						theList.clear();
					}
					theList.add(theTabGenSelected);
				}
			}

		}
		return theList;
	}

	/**
	 * A referenced lookup's answer stays valid only while its value starts with the reference
	 * value, ignoring case. Reference "it" with answer "IT05" matches; answer "FR05" does not.
	 * Questions without a reference, or without an answer, always pass.
	 */
	private boolean isCurrentAnswerOfLookupIsCompatibleWithReference(Question theLookupQuestion) {
		boolean theReturn = true;
		if (theLookupQuestion.isReferenced()) {
			// get reference question
			String theReference = AppDataCollection.getInstance().getReferenceValueOfLookup(theLookupQuestion);
			theReference = theReference.toLowerCase();
			// get current answer
			Answer theCurrentAnswer = theLookupQuestion.getAnswer();
			// check for answer compatibile with reference
			if (theCurrentAnswer != null) {
				String theAnswerValue = theCurrentAnswer.getVal();
				theAnswerValue = theAnswerValue.toLowerCase();
				if (theAnswerValue.startsWith(theReference) == false) {
					theReturn = false;
				}
			}

		}
		return theReturn;
	}



	// ---------------------------------------------------------------------------

	private class ViewTag implements Serializable{
		private static final long serialVersionUID = 17381920L;
		/**
		 * The record attached to a row, a control or a marker. Lookups by record elsewhere compare
		 * keys, not these objects.
		 */
		private TabGen tg = null;

		public ViewTag(TabGen tg) {
			super();
			this.tg = tg;
		}

		public TabGen getTg() {
			return tg;
		}

	}
	// ---------------------------------------------------------------------------

	private LinearLayout getRowPanel(TabGen tg){
		// Finds the first row whose record key equals tg's key exactly, with case, unlike the val
		// matching in the select methods. Returns null when no row matches.
		LinearLayout theRowPanel = null;
		for (LinearLayout linearLayout : mListOfRowPanel) {
			ViewTag theViewTag = (ViewTag) linearLayout.getTag();
			if (tg.getKey().equals(theViewTag.getTg().getKey())){
				theRowPanel = linearLayout;
				break;
			}
		}
		return theRowPanel;
	}

	/**
	 * The same exact key search over the radio and check box list; it returns null for text rows,
	 * which have no control.
	 */
	private CompoundButton getCb(TabGen tg){
		CompoundButton theCb = null;
		for (CompoundButton chk : mListOfCb) {
			ViewTag theViewTag = (ViewTag) chk.getTag();
			if (tg.getKey().equals(theViewTag.getTg().getKey())){
				theCb = chk;
				break;
			}
		}
		return theCb;
	}

	/**
	 * Detaches a view from its parent. A null view, or one without a parent, is silently ignored.
	 */
	private void selfRemoveView(View theView){
		try {
			ViewGroup theParent = (ViewGroup) theView.getParent();
			theParent.removeView(theView);
		} catch (Exception e) {
			// nop
		}
	}

	// ---------------------------------------------------------------------------
	private void removeDataAndUIElements(TabGen tgSelected){
		// Drops a record everywhere: from the selection, its control from the screen and
		// mListOfCb, and its row from the screen and mListOfRowPanel. When no control matches,
		// getCb gives null and those removals change nothing.
		try {
			removeTgFromAnswer(tgSelected);
			
			try {
				CompoundButton theCb = getCb(tgSelected);
				selfRemoveView(theCb);
				mListOfCb.remove(theCb);			
			} catch (Exception e) {
				// nop
			}
			
			LinearLayout theRowPanel = getRowPanel(tgSelected);
			selfRemoveView(theRowPanel);
			mListOfRowPanel.remove(theRowPanel);
		} catch (Exception e) {
			Logger.e(e);
		}
	}		

	// ----------------------------------------------
	private void setMainTgRow(LinearLayout rowView, TabGen tgSelectedRefresh) {
		// Writes the reloaded val01 into the row's itemDesc text if the layout has one, and into
		// itemValue otherwise, then rebuilds the row's buttons.
		try {
			TextView theRowItem = null;
			// view value
			theRowItem = (TextView) rowView.findViewById(R.id.itemDesc);
			theRowItem = ((theRowItem == null) ? (TextView) rowView.findViewById(R.id.itemValue) : theRowItem);
			theRowItem.setText(Html.fromHtml(tgSelectedRefresh.getVal01()));
			
			// view button
			setLookupRow(rowView, mTgDef, tgSelectedRefresh, new PanelLookupButtonCallback() {
				@Override
				public void onClick(TabGenDef tgDef, TabGen tg, int btnIndex) {
					btnLookupClicked(tg);
				}
			});
			
			
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * ricarica il record di un bottone e aggiorna la riga, o la rimuove se il record non esiste più
	 * @param sourceTgBtn tg button
	 */
	private void btnLookupClicked(TabGen sourceTgBtn){
		try {
			// Theme A rows were built from DETAIL records, so the reload reads the same record
			// type to keep the row content consistent.
			RecType theListOfRecord = RecType.LIST;
			LinearLayout theRowPanel = null;
			TabGen theTg = null;

			if (mCurrentQuestion.getUiTheme().getUiThemeName() == UiThemeName.A) {
				theListOfRecord = RecType.DETAIL;
			}

			// identify panel to manage
			theRowPanel = getRowPanel(sourceTgBtn);
			
			// reload the record
			theTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(sourceTgBtn.getTabName(), sourceTgBtn.getKey(), theListOfRecord);
			if (theTg != null) {
				setMainTgRow(theRowPanel, theTg);
			}
			else {
				// tg null: item removed if no more exists
				removeDataAndUIElements(sourceTgBtn);
			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void hideSelectedRecord(){
		llSelectedRecord.setVisibility(View.GONE);
	}
	
	/**
	 * The text reads as the selected label, the record's val01 without HTML, a dash, and the
	 * string form of the record's address object.
	 */
	private void showSelectedRecord(TabGen theTg){
		// show the selected record together with its address
		String theTillAddress = mFrmMdcApp.getString(R.string.selected) + ": " + Html.fromHtml(theTg.getVal01()) + " - " + theTg.getAddress(); 
		txtSelectedRecord.setText(theTillAddress);
		llSelectedRecord.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Always valid; this panel adds no checks of its own.
	 */
	@Override
	public boolean onValidate() {
		boolean isValid = true;
		return isValid;
	}



	
	
	// ---------------------------------------------------------------------------

	private class StoreMapCamera{
		
		/**
		 * Zoom 0 and a null position mean nothing is stored yet. storeLocation and storeZoom each
		 * set one field and leave the other alone.
		 */
		private class CameraData{			
			private float zoom = 0;
			private LatLng latlng = null;			
		}
		
		/**
		 * Keyed by the question's idd, so each question's map keeps its own zoom and position for
		 * as long as the static store lives.
		 */
		private HashMap<Integer, CameraData> hsStoreMapCamera = new HashMap<Integer, CameraData>();
		
		public StoreMapCamera() { }
		
		/**
		 * Creates the entry on first use; later calls overwrite only the position.
		 */
		public void storeLocation(int idd, LatLng latLng){
			try {
				if (hsStoreMapCamera.containsKey(idd)){
					CameraData theCameraData = hsStoreMapCamera.get(idd);
					theCameraData.latlng = latLng;
				}
				else{
					CameraData theCameraData = new CameraData();
					theCameraData.latlng = latLng;
					hsStoreMapCamera.put(idd, theCameraData);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		/**
		 * Updated on each camera idle. A stored zoom above 0 overrides the default in
		 * setCameraPosition.
		 */
		public void storeZoom(int idd, float zoom){
			try {
				if (hsStoreMapCamera.containsKey(idd)){
					CameraData theCameraData = hsStoreMapCamera.get(idd);
					theCameraData.zoom = zoom;
				}
				else{
					CameraData theCameraData = new CameraData();
					theCameraData.zoom = zoom;
					hsStoreMapCamera.put(idd, theCameraData);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		/**
		 * Returns null for an idd with no entry, or with an entry that has no position yet.
		 */
		public LatLng getLocation(int idd){
			LatLng theLatLng = null;
			if (hsStoreMapCamera.containsKey(idd)){
				theLatLng = hsStoreMapCamera.get(idd).latlng;
			}
			return theLatLng;
		}
		
		/**
		 * Returns 0 for an idd without an entry, which setCameraPosition takes as the signal to
		 * use the default zoom.
		 */
		public float getZoom(int idd){
			float theZoom = 0;
			if (hsStoreMapCamera.containsKey(idd)){
				theZoom = hsStoreMapCamera.get(idd).zoom;
			}
			return theZoom;
		}
		
	}

}
