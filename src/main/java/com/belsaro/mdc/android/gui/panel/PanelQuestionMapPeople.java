/*
 * Shows a Google map in a fixed panel and contributes no answer: the value is empty, there are no
 * extra values or summary rows, and validation and activity results always succeed.
 * onAddComponents inflates the layout and calls setupView. setupView adds a SupportMapFragment
 * into R.id.llMapFragment through the host's fragment manager. When the map becomes ready
 * asynchronously, the camera moves to LAT_LNG at zoom 20 and setupQuadaRix runs.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.util.ArrayList;

public class PanelQuestionMapPeople extends PanelQuestion {

	private final static LatLng LAT_LNG = new LatLng(45.52838856436124, 10.189374759793283);
	private final static String TAG = "PANEL_QUESTION_MAP_PEOPLE";

	private SupportMapFragment mMapFragment;
	private GoogleMap mGoogleMap;

	public PanelQuestionMapPeople(FrmMdcApp mdcApp, LayoutInflater inflater, Question question) {
		super(mdcApp, inflater, question);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {

		LinearLayout panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_map_people, null);

		setupView();

		// The inflated layout is passed through setFixedPanelConent, with null as the component's
		// main content.
		PanelQuestionComponent panelComponent = new PanelQuestionComponent(null, false, false);
		panelComponent.setFixedPanelConent(panelContent);
		return panelComponent;
	}

	@Override
	public String getCurrentAnswerValue() {
		return "";
	}

	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {
		ArrayList<AnswerExt> answerExts = new ArrayList<AnswerExt>();
		return answerExts;
	}

	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		ArrayList<AppDataCollectionSummary.SummaryRow> summaryParts = new ArrayList<AppDataCollectionSummary.SummaryRow>();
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


	private void setupView() {
		mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());

		FragmentManager fm = mFrmMdcApp.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is added under the tag "map_people_fragment"; the commit is asynchronous,
		// so the map arrives later in the getMapAsync callback.
		ft.add(R.id.llMapFragment, mMapFragment, "map_people_fragment");
		ft.commit();
		Logger.d(TAG, "Created fragment");

		mMapFragment.getMapAsync(gmap -> {
			mGoogleMap = gmap;
			// Moves the camera instantly, without animation, to the fixed coordinates at zoom
			// level 20.
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LAT_LNG, 20f));
			setupQuadaRix();
		});
	}


	private void setupQuadaRix() {
		// Returns early while the host, the fragment or the fragment's view is not available yet.
		if (mFrmMdcApp == null || mMapFragment == null || mMapFragment.getView() == null) {
			return;
		}
		Logger.d(TAG, "setupQuadaRix");

		View mapView = mMapFragment.getView();
	}

	private void queryLocation() {
	}
}
