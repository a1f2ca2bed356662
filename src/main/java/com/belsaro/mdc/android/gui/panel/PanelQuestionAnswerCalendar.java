/*
 * Shows a question whose answer is an event picked on a planner calendar, and saves the planner's
 * events to the calendar-events store. onAddComponents does all the setup. It reads up to 300
 * lookup rows from the primary or alternative table and drops rows already used in answers when
 * the table definition asks for it. It then loads events defined in a separate table, configures
 * the PlannerView and restores the previous selection from a JSON or plain-key answer. The inner
 * adapter supplies each day's events, merging stored records with table-defined events, plus the
 * lookup and free item lists. Listener callbacks insert, update or soft-delete stored events,
 * while the getCurrentAnswer methods turn the selected event back into a CalendarEvent for the
 * answer value, its extensions and summary rows.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.widget.planner.CalendarAdapter;
import com.belsaro.android.lib.gui.widget.planner.PlannerView;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.CalendarEvent;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswersItems;
import com.belsaro.mdc.android.store.dao.AExtDAOCalendarEvents;
import com.belsaro.mdc.android.store.dao.DAOTabGen;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as its own OnCalendarEventListener, so the planner's create, remove, select and date
 * callbacks land in the methods below. onAddComponents must run first because it assigns
 * mPlannerView and the lists the adapter reads.
 */
public class PanelQuestionAnswerCalendar extends PanelQuestion implements OnCalendarEventListener{
		
	/**
	 * Assigned only in onAddComponents; getCurrentAnswerValue, getCurrentAnswerExtValue and
	 * getCurrentAnswerSummaryValue dereference it without a null check.
	 */
	private PlannerView mPlannerView = null;
	
	/**
	 * Lookup rows offered as item list 1 by the adapter, capped at 300 by the search. It stays
	 * null if the read fails before assignment, which getItemList1 tolerates.
	 */
	private ArrayList<TabGen> listOfData = null;
	/**
	 * Definition of the primary lookup table, or null when none is found. It builds item
	 * definitions, fills summary tables and is passed to the detail click.
	 */
	private TabGenDef tgDef = null;
	
	/**
	 * Created only when the question's idri is greater than zero, so getItemList2 returns null
	 * otherwise.
	 */
	private ArrayList<ItemDetail> mListOfAnswerItems = null;
	
	/**
	 * Events built from the question's calendar-events table. It stays null when no such table is
	 * configured, and the adapter then uses stored records alone.
	 */
	private ArrayList<CalendarViewEvent> mListOfTabgenCalendarViewEvents = null;
	
	/**
	 * Wraps a TabGen so onRequestTabGenDetail can hand the record to onDetailClick.
	 */
	private class ViewTag implements Serializable {
		private static final long serialVersionUID = 1738920L;
		
		private TabGen tg = null;
		
		ViewTag(TabGen argTg){
			tg = argTg;
		}
		
		public TabGen getTg() {
			return tg;
		}
	}
	
	
	/**
	 * Records the table name and key of the row an event came from. It is attached to
	 * table-derived events and to stored events with source fields, and getCalendarEvent reads it
	 * back.
	 */
	private class CalendarViewEventTag implements Serializable {
		private static final long serialVersionUID = 17356220L;
		
		
		private String tabName = null;
		private String key = null;
		
		private CalendarViewEventTag(String argTabName, String argKey){
			tabName = argTabName;
			key = argKey;
		}
		
		
		public String getTabName() {
			return tabName;
		}
		public String getKey() {
			return key;
		}
		
	}
	
	// Class for create a JSon Answer
	private class JSonAnswerValue implements Serializable{
		/**
		 * Gson maps JSON members by field name, so these names must match the keys of stored JSON
		 * answers.
		 */
		public String eventkey;
		public String selecteddate;
	}

	// Default extra info with selection date
	private static final String Q_EXTRA_INFO_SELECTEDDATE = "selectedDate";
	/**
	 * Formats the day passed to PlannerView.setDate as a four-digit year, two-digit month and
	 * two-digit day with no separators, the same shape onDateChanged and getEventsOfDay receive.
	 */
	private static  SimpleDateFormat mSdfyyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Only forwards to the superclass; all widgets are built later in onAddComponents.
	 */
	public PanelQuestionAnswerCalendar (FrmMdcApp frmMdcApp, LayoutInflater inflater, Question q) {
		super(frmMdcApp, inflater, q);
	}
	
	

	/**
	 * Sets up in a fixed order: lookup rows, the table-defined events (which need tgDef already
	 * read), planner options, answer items, adapter and listener, then the restored selection and
	 * date.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {

		// Create layout with components
		LinearLayout layPanelBase = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_closed_planner, null);		

		// Get param
		String tabName  = mCurrentQuestion.getLookupTableName();
		// Consulted only when the primary table search returns no rows.
		String tabName2 = mCurrentQuestion.getLookupAlternativeTableName();
		// When non-empty, the search overload that also takes this reference value is used; an
		// empty value selects the overload without it.
		String minKey = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);  
		int idSearch  = mCurrentQuestion.getLookupSearchFieldIndex();
		int idOrder    = mCurrentQuestion.getLookupOrderFieldIndex();
		// Only an ASC order type maps to ASC; every other value becomes DESC.
		DAOTabGen.SearchOrderType orderInUsed = (mCurrentQuestion.getLookupOrderType()==Question.LookupOrderType.ASC)? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC ;
		
		// Lettura dati (limitati a 300)
		try {
			
			// Read TabGenDef
			tgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tabName);
			
			// Read TabGen
			if (minKey.length()>0)
				listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabName, minKey, idSearch, "", idOrder, orderInUsed, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			else
				listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabName, idSearch, "", idOrder, orderInUsed, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			
			// tabName2 is set, but tabName ha no records, search primary tabName Alternative
			if (listOfData.size()==0 && tabName2.length()>0) {
				// On the alternative table the reference value is tried first, then the search
				// without it is run when the value is empty or found nothing.
				if (minKey.length()>0)
					listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabName2, minKey, idSearch, "", idOrder, orderInUsed, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				
				if (minKey.length()==0 || listOfData.size()==0)
					listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabName2, idSearch, "", idOrder, orderInUsed, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				
			}
			
			// check if is set NotAnswerSimilar
			if (tgDef!=null && tgDef.isNotAcceptMultiAnswerAtSameRecord()) {
				// get previous tabgen key(s)
				ArrayList<String> prevTabgenKeyList = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
				
				// Remove if contains
				for (Iterator<TabGen> iterator = listOfData.listIterator(); iterator.hasNext();) {
					// Removal goes through the iterator because removing from the list inside the
					// loop would throw ConcurrentModificationException.
					TabGen tg = iterator.next();
					// Each row whose key is already in a previous answer to this question is
					// dropped, so one record cannot be answered twice.
					if (prevTabgenKeyList.contains(tg.getKey()) )
						iterator.remove();
				}
			}
			
			// Counted after the filter, so the toast appears only when exactly 300 rows remain,
			// which is the search limit.
			int countRows = listOfData.size();
			if (countRows == 300) 
				mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), countRows));

			
		} catch (Exception e) {
			// Any failure here is only logged and setup continues; listOfData may then be null or
			// only partly filtered.
			Logger.e(e);
		}
		
		// read  All event
		if (!mCurrentQuestion.getCalendarEventsTableName().isEmpty())
			loadTabgenEvents();
		
		// Check Calendar event type visibility
		if (mCurrentQuestion.getCalendarEventVisibility() == Question.CalendarEventVisibility.ALL) {
			// Makes the adapter load every stored event of a day rather than only those of the
			// current question.
			mEventVisibilityAll = true;
		}

		// Get GuI
		mPlannerView = (PlannerView) layPanelBase.findViewById(R.id.planner);
					
		// Check calendar view type
		mPlannerView.setCalendarViewType(0);
		
		// Check color
		mPlannerView.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		
		// Check event type
		if (mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.LOOKUP_ONLY)
			mPlannerView.setCalendarCreateEventType(EventType.LOOKUP_ONLY);
		else if (mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.FREE_ONLY)
			mPlannerView.setCalendarCreateEventType(EventType.FREE_ONLY);
		else if (mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.LOOKUP_AND_FREE)
			mPlannerView.setCalendarCreateEventType(EventType.LOOKUP_AND_FREE);
		else if (mCurrentQuestion.getCalendarItemDefType() == Question.CalendarItemDefType.NOTHING)
			mPlannerView.setCalendarCreateEventType(EventType.NOTHING);		
		
		// Set selectable if no modify
		if (mCurrentQuestion.isCalendarEventsUnselectable())
			mPlannerView.setEventSelectable(false);
		
		// Check read only
		if (mCurrentQuestion.isReadOnly()) {
			// Read-only comes after the event-type and selectability settings so it overrides
			// whatever they set.
			mPlannerView.setCalendarCreateEventType(EventType.NOTHING);		
			// With event creation set to NOTHING and events unselectable, the planner becomes
			// display-only.
			mPlannerView.setEventSelectable(false);
		}
		
		
		// Each available answer item becomes an ItemDetail keyed by its idi as a string, the keys
		// getCalendarEvent later joins with "|".
		if (mCurrentQuestion.getIdri() > 0) {
			mListOfAnswerItems = new ArrayList<ItemDetail>();

			// A null list leaves mListOfAnswerItems empty but not null.
			ArrayList<AnswerItem> answerItems =  mCurrentQuestion.getAvailableAnswerItems();
			if (answerItems!=null) {
				for (AnswerItem answerItem : answerItems) {
					mListOfAnswerItems.add(new ItemDetail(Integer.toString(answerItem.getIdi()), answerItem.getDesc()));
				}
			}
		}
		
		// Check if lock month
		mPlannerView.lockMonth(mCurrentQuestion.isCalendarLockMonth());
		
		// Set adapter with free user data
		MyCalendarAdapter adapter = new MyCalendarAdapter(mFrmMdcApp, Calendar.getInstance());
		// Set before the listener and before setDate so the planner can query events for the day
		// it opens on.
		mPlannerView.setCalendarAdapter(adapter);
	
		// Set event listener
		mPlannerView.setCalendarEventListener(this);
		
		// Select Date of previous stored date from answer
		Calendar selectedDate = Calendar.getInstance();

		// If an answer exists check if is a JSON or not (Old Answers)
		if (mCurrentQuestion.getAnswer()!=null && mCurrentQuestion.getAnswer().getVal().length()>0) {
			
			// The stored answer is either a JSON object with eventkey and selecteddate, or a bare
			// event key.
			String AnswerValue = mCurrentQuestion.getAnswer().getVal();
			
			JSonAnswerValue jsonAnswerValue = null;
			try {
				// A value that is not a matching JSON object throws here, and the catch leaves
				// null so the bare-key branch handles it.
				jsonAnswerValue = new Gson().fromJson(AnswerValue, JSonAnswerValue.class);
			} catch (Exception e) {
				jsonAnswerValue = null;
			}
			
			// Check Conversion
			if (jsonAnswerValue!=null) {
				// Selects the event by key; the planner resolves the key through the adapter's
				// getEvent.
				mPlannerView.setSelectedCalendarViewEvent( jsonAnswerValue.eventkey );
				Date dateSelected = DateTimeUtil.convertStringToDate(jsonAnswerValue.selecteddate, 7, new Date());
				selectedDate.setTime(dateSelected);
				
				// Set New conversion of value (no JSON)
				mCurrentQuestion.getAnswer().setVal(jsonAnswerValue.eventkey);
			}
			else {
				// Zero means no stored date was found, and selectedDate then keeps the current
				// time.
				long selectedDateAsMillis = 0l; 
				mPlannerView.setSelectedCalendarViewEvent( AnswerValue );

				// Get date by Answer Extensive if is present
				ArrayList<AnswerExt> answerExtList = mCurrentQuestion.getListOfAnswersExt();
				// Only the first answer extension is read, and only if its progressivo is 1, the
				// number getCurrentAnswerExtValue gives its first extension.
				if (answerExtList!=null && answerExtList.size()>0) {
					AnswerExt answerExt = answerExtList.get(0);
					if (answerExt.getProgressivo()==1) {
						try {
							// A missing or non-numeric value is swallowed and leaves the date at
							// zero.
							selectedDateAsMillis = Long.parseLong(answerExtList.get(0).getVal05());	
						} catch (Exception e) {}
					}
				}
				
				// check selectDate
				if(selectedDateAsMillis!=0l)
					selectedDate.setTimeInMillis(selectedDateAsMillis);
			}
		}
		
		// Add a panel for contain Panel GUI
		PanelQuestionComponent qc = new PanelQuestionComponent(null, false, false);
		qc.setFixedPanelConent(layPanelBase);
		
		// Force move at chose date
		mPlannerView.setDate(mSdfyyyyMMdd.format(selectedDate.getTime()));

		return qc;
	}

	
	
	@Override
	public boolean onValidate(){
		// No validation; any state, including no selected event, is accepted.
		return true;
	}

	
	@Override
	public String getCurrentAnswerValue() {
		
		// The answer value is the selected event's key, or an empty string when nothing is
		// selected.
		CalendarViewEvent eventSelected = mPlannerView.getSelectedCalendarViewEvent();
		return (eventSelected!=null)?eventSelected.getEventKey() : "";	
	}
	
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String answerKey) {
		// Stays empty when no event is selected.
		ArrayList<AnswerExt> answerExtList = new ArrayList<AnswerExt>();
		
		CalendarViewEvent eventSelected = mPlannerView.getSelectedCalendarViewEvent();
		
		// If is selected an event
		if (eventSelected!=null) {
			// Rebuilds the full record from the view event, including source tag, lookup item and
			// free items.
			CalendarEvent calendarEvent = getCalendarEvent(eventSelected);
			
			// ProgId = 1 --> key of ExtraInfo
			answerExtList.add(new AnswerExt(calendarEvent.getIdq(),calendarEvent.getIdd(),0, 1, calendarEvent.getEventkey(), calendarEvent.getSourcetabname(), calendarEvent.getSourcereckey(), calendarEvent.getTitle(), calendarEvent.getDescription(), calendarEvent.getStartmillis(), calendarEvent.getEndmillis(), calendarEvent.getColor(), "", "", ""));
			
			// ProgId = 2 --> TabName 
			if (!calendarEvent.getTabname().isEmpty() && !calendarEvent.getReckey().isEmpty()) {
				// Packs table name and record key into one string, e.g. table "T1" and key "K9"
				// become "|T1|-|K9|". It is written only when both are non-empty.
				answerExtList.add(new AnswerExt(calendarEvent.getIdq(),calendarEvent.getIdd(),0, 2, calendarEvent.getEventkey(), "|"+calendarEvent.getTabname()+"|-|"+calendarEvent.getReckey()+"|", "", "", "", "", "", "", "", "", ""));
			}
			
			// ProgId = 3 --> idi 
			if (calendarEvent.getIdri() > 0) {
				// Stores the pipe-joined idi list and the idri, only when free items belong to a
				// positive idri.
				answerExtList.add(new AnswerExt(calendarEvent.getIdq(),calendarEvent.getIdd(),0, 3, calendarEvent.getEventkey(), calendarEvent.getIdisString(), String.valueOf(calendarEvent.getIdri()), "", "", "", "", "", "", "", ""));
			}
		}
		
		return answerExtList;
	}
	
	
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {

		// Holds at most one summary row, built by the generator from the selected event.
		ArrayList<AppDataCollectionSummary.SummaryRow> summaryList = new ArrayList<AppDataCollectionSummary.SummaryRow>();

		AppDataCollectionSummary.SummaryRowGenerator summary = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

		CalendarViewEvent eventSelected = mPlannerView.getSelectedCalendarViewEvent();
		// Turns true only when a lookup record, title, description or free item adds a line; the
		// date line alone never causes the summary to be returned.
		boolean isOneSummary = false;
		
		// Event Selected
		if (eventSelected!=null) {
			CalendarEvent calendarEvent = getCalendarEvent(eventSelected);
			
			// Data begin date
			Calendar beginDate = Calendar.getInstance(); 
			// The millis are decimal strings written by getCalendarEvent with Long.toString; a
			// malformed value throws out of this method.
			beginDate.setTimeInMillis(Long.parseLong(calendarEvent.getStartmillis()));

			// Data end date
			Calendar endDate = Calendar.getInstance();
			endDate.setTimeInMillis(Long.parseLong(calendarEvent.getEndmillis()));
			
			// Lookup row was set
			if (!calendarEvent.getTabname().isEmpty() && !calendarEvent.getReckey().isEmpty()) {
				
				try {
					// Re-read from the store so the summary shows the record's current val01.
					TabGen tabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(calendarEvent.getTabname(), calendarEvent.getReckey());
					if (tabGen!=null) {
						try {
							if (tgDef!=null)
								summary.setValTable(tgDef, tabGen);
							
							summary.setVal1( tabGen.getVal01() );
							summary.addRow();
						} catch (Exception e) {}
						// Set once the record is found, even if setValTable or addRow threw inside
						// the inner try.
						isOneSummary = true;
					}
				} catch (Exception e) {}
			}

			// Technical Title
			if (!calendarEvent.getTitle().isEmpty()) {
				summary.setVal1(calendarEvent.getTitle());
				summary.addRow();
				isOneSummary = true;				
			}

			// Technical Description
			if (!calendarEvent.getDescription().isEmpty()) {
				summary.setVal1(calendarEvent.getDescription());
				summary.addRow();
				isOneSummary = true;				
			}

			// Free items set
			if (calendarEvent.getIdri() > 0) {
				// Each idi is looked up with the event's idri; items not found are skipped.
				ArrayList<Integer> idisList = calendarEvent.getIdisList();
				try {
					AExtDAOAnswersItems daoAnswerItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
					for (int idi : idisList) {
						AnswerItem answerItem = daoAnswerItem.getRecord(idi, calendarEvent.getIdri());
						if (answerItem!=null) {
							summary.setVal1( answerItem.getDesc() );
							summary.addRow();
							isOneSummary = true;
						}		
					}
				} catch (Exception e) {}
			}
			
			
			// Date
			String begDate = AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE_TIME, beginDate.getTime());
			// Formatted with the same DATE_TIME view format as the start.
			String eDate   = AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE_TIME, endDate.getTime());
					
			// Start and end go on one summary line, separated by a space.
			summary.setVal1(begDate + " " + eDate);
			summary.addRow();
		}

		// Add if exists
		if (isOneSummary == true) {
			// Aggiungo la sintesi
			summaryList.add( summary.getSummaryRow() );
		}
		
		return summaryList;
	}

	
	
	/**
	 * Opens the detail view of a lookup record the planner asks about. PreventDblClick guards it,
	 * a repeat call it rejects returns at once, and a record that cannot be read does nothing.
	 */
	@Override
	public void onRequestTabGenDetail(String tabName, String tabKey) {
		
		// Prevent two click
		if (!PreventDblClick.canClick("PanelQuestionAnswerCalendar.onRequestTabGenDetail") )
			return;
		
		TabGen tg = null;
		
		// Read Record
		try {
			tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName, tabKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (tg!=null)
			onDetailClick(new ViewTag( tg) );	
	}
	
	
	
	
	@Override
	public void onEventCreate(CalendarViewEvent calendarViewEvent, boolean modify) {
		
		// Without modify, the event is inserted. With modify, it is updated only if a stored
		// record with that key exists.
		AExtDAOCalendarEvents daoCalendarEvents = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
		
		// Check if Modify
		if (!modify) {
			
			// Nuovo evento inserisco
			if( calendarViewEvent!=null) {
				
				// Converts the view event, including its lookup and free-item selections, into a
				// storable record.
				CalendarEvent calendarEvent = getCalendarEvent(calendarViewEvent);
				try {
					// Passes true as the second argument, as every insert and update in this class
					// does.
					daoCalendarEvents.insertRecord(calendarEvent, true);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}
		else {
			
			if( calendarViewEvent!=null) {
				
				CalendarEvent calenderEvent = null;
				try {
					// The stored copy is needed only for its progressivo; a read failure leaves it
					// null and skips the update.
					calenderEvent = daoCalendarEvents.getRecord(calendarViewEvent.getEventKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (calenderEvent!=null) {
					// The record is rebuilt from the view, so its progressivo starts at zero and
					// is then set to the stored value plus one, e.g. stored 3 is written as 4.
					CalendarEvent calendarEvent = getCalendarEvent(calendarViewEvent);
					
					// Update Progressive
					calendarEvent.setProgressivo(calenderEvent.getProgressivo()+1);
					
					// Update evento
					try {
						daoCalendarEvents.updateRecord(calendarEvent, true);
					} catch (Exception e) { Logger.e(e); }
				}
			}
		}
	}
	
	
	@Override
	public void onEventRemove(CalendarViewEvent calendarViewEvent) {
		
		// Removal is a soft delete: the stored record is updated with a bumped progressivo and
		// deleted set to 1, not removed.
		AExtDAOCalendarEvents daoCalendarEvents = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
		
		// Remove record from Database
		if (calendarViewEvent!=null) {
			CalendarEvent calenderEvent = null;
			try {
				calenderEvent = daoCalendarEvents.getRecord(calendarViewEvent.getEventKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Events with no stored record, such as those only defined in the events table, are
			// left unchanged.
			if (calenderEvent!=null) {
				
				// Update Progressive
				calenderEvent.setProgressivo(calenderEvent.getProgressivo()+1);
				
				// Change Deleted Status
				calenderEvent.setDeleted(1);
				
				try {
					daoCalendarEvents.updateRecord(calenderEvent, true);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
	}

	
	@Override
	public void onEventSelect(CalendarViewEvent calendarViewEvent) {
		
		// Check AutoNext
		if (calendarViewEvent!=null) {
			// Auto-advance fires only when an actual event was selected and the question enables
			// it.
			if (mCurrentQuestion.isAutoNext()) {
				mFrmMdcApp.asyncNextUI();
			}
		}
	}
	

	/**
	 * Intentionally empty; clicks need no handling beyond selection.
	 */
	@Override
	public void onEventClick(CalendarViewEvent calendarViewEvent) {
	}	

	
	/**
	 * Each date change overwrites the question's extra info under Q_EXTRA_INFO_SELECTEDDATE with
	 * the new day string.
	 */
	@Override
	public void onDateChanged(String yyyyMMdd) {
		
		// Add Extra Info with date
		mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_SELECTEDDATE, yyyyMMdd);
	}
	
	
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// This panel starts no activities, so any result is accepted as handled.
		return true;
	}

	
	
	/**
	 * Forwards the record with tgDef, which may be null, to the app's lookup record click;
	 * failures are only logged.
	 */
	private void onDetailClick(ViewTag viewTag)  {
		try {
			mFrmMdcApp.onLoockupRecordClick(tgDef, viewTag.getTg(), 0, -1,  0, null);
		} catch (Exception e) {
			Logger.e(e);	
		}
	}



	/**
	 * Reads every row of the configured events table and keeps those that carry calendar event
	 * data. tgDef must already be read, as onAddComponents ensures, because it shapes the lookup
	 * item definitions.
	 */
	private void loadTabgenEvents() {
		
		mListOfTabgenCalendarViewEvents = new ArrayList<CalendarViewEvent>();

		// Get tabname
		String sourceTabname = mCurrentQuestion.getCalendarEventsTableName();
		
		try {
			
			// Load events
			ArrayList<TabGen> tabgenList = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord( sourceTabname);
			
			// Add to events
			for (int i = 0; i < tabgenList.size(); i++) {
				TabGen tg = tabgenList.get(i);
				
	            // Returns null for rows without calendar event data, which are skipped.
	            CalendarViewEvent calendarViewEvent = getCalendarViewEvent(tgDef, tg);
	            if (calendarViewEvent!=null)
	            	mListOfTabgenCalendarViewEvents.add(calendarViewEvent);
			}
		} catch (Exception e) {
			// A failure keeps the events converted so far in the list.
			e.printStackTrace();
		}
	}	
	
	
	  
	
	// Prendo il TabGen e trasformo in un CalendarViewEvent 
	private  CalendarViewEvent getCalendarViewEvent (TabGenDef dataTableDef, TabGen cd){
		
		// Converts one table row into a view event and tags it with the row's table name and key.
		// It also attaches the lookup record and free items that row names.
		TabGen.TabGenCalendarEvent calendarEvent = cd.getCalendarEvent();
		
		// calendarEvent is get
		if (calendarEvent!=null) {
			
			// Free answer item 
			String  listItemTitle = mCurrentQuestion.getCalendarAnswerItemsTitle();
			// Free-item settings come from the current question, not from the row.
			boolean listItemRequired = mCurrentQuestion.isCalendarAnswerItemsRequired();
			boolean isListItemMultiSelection = (mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI);

			// Normal Event
			CalendarViewEvent calendarViewEvent = new CalendarViewEvent(calendarEvent.getEventID(), calendarEvent.getStartTime(), calendarEvent.getEndTime());
			
			// Title
			calendarViewEvent.setTitle(calendarEvent.getTitle());
			
			// Description
			calendarViewEvent.setDescription(calendarEvent.getDescription());
			
			// Color
			try {
				// An invalid color string is ignored and leaves the view event's default color.
				calendarViewEvent.setColor( Color.parseColor(calendarEvent.getColor()) );
			} catch (Exception e) { }
			
			// Deleted
			calendarViewEvent.setDeleted(calendarEvent.getDeleted()>0);
			
			// Selectable
			calendarViewEvent.setSelectable(calendarEvent.getSelectable()>0);
			
			// Tag with original tabname and reckey
			calendarViewEvent.setTag(new CalendarViewEventTag(cd.getTabName(), cd.getKey()));
			
			// Check if Lookup Table was set ( Lookup Item)
			if (!calendarEvent.getTabName().isEmpty() && !calendarEvent.getRecKey().isEmpty()) {

				// Item Definition
				ItemDef itemDef = new ItemDef(calendarEvent.getTabName(), (dataTableDef!=null)? dataTableDef.getTabDescripion() : "",true, true,false, dataTableDef!=null && dataTableDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
				
				// Read Detail Info
				try {
					// The lookup item is attached only when the referenced record exists; read
					// errors are logged.
					TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord( calendarEvent.getTabName(), calendarEvent.getRecKey());
					if (tg!=null) {
							calendarViewEvent.setSelectedItem(itemDef, new ItemDetail(tg.getKey(), tg.getVal01()));
					}
				}catch (Exception e) {
					Logger.e(e);
				}
			}
			
			// Check if IDI List is getted
			if (calendarEvent.getIdri()>0 && calendarEvent.getIdis().size()>0) {
				
				// The FREE_DATA definition is keyed by idri as a string, which getCalendarEvent
				// parses back into an integer.
				ItemDef itemDef = new ItemDef(String.valueOf(calendarEvent.getIdri()), listItemTitle, listItemRequired,false, isListItemMultiSelection, false, ItemDef.Type.FREE_DATA);

				// Read detail Info
				try {
					AExtDAOAnswersItems daoAnswerItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
					
					ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>(); 
					for (int idi : calendarEvent.getIdis()) {
					
						AnswerItem answerItem = daoAnswerItem.getRecord(idi, calendarEvent.getIdri());
						if (answerItem!=null)
							itemDetailList.add(new ItemDetail(String.valueOf(idi), answerItem.getDesc()) );
					}
					
					// Set only when at least one item resolved, so an event never carries an empty
					// free selection.
					if (itemDetailList.size()>0)
						calendarViewEvent.setSelectedItems(itemDef, itemDetailList);
				}catch (Exception e) {
					Logger.e(e);
				}
			}
			return calendarViewEvent;
		}
		else 
			return null;
	}

	

	/**
	 * Reverse of getCalendarViewEvent: builds a CalendarEvent from the view event and current
	 * question ids. Each part read from the event is guarded, so missing parts stay empty strings
	 * or zero. The color is masked to its RGB bits, e.g. 0xFF0099CC becomes "#0099CC".
	 */
	private CalendarEvent getCalendarEvent(CalendarViewEvent event) {
		
		String tabName = "";
		String reckey  = "";
		
		// Read Original Tabname and RecKey (Only for tagged event (from tabgen table) 
		try {
			// Events without a CalendarViewEventTag fail the cast or the null dereference, leaving
			// both values empty.
			CalendarViewEventTag tag = (CalendarViewEventTag) event.getTag();
			tabName = tag.getTabName();
			reckey = tag.getKey();
		}
		catch (Exception e) {}
		
		
		// Get item if is present
		String liAgrpName = "";
		String liKey = "";
	    try {
	    	ArrayList<ItemDef> itemDefList = (ArrayList<ItemDef>) event.getItemDefByType(ItemDef.Type.TABLE_DATA);
	    	// Only the first TABLE_DATA definition and its first detail are used.
	    	liAgrpName = itemDefList.get(0).getType();
	    	ArrayList<ItemDetail> itemDetailList = (ArrayList<ItemDetail>)event.getItemsDetails(itemDefList.get(0));
	    	liKey = itemDetailList.get(0).getKey();
	    	
	    } catch (Exception e){
	    }
	    
		
		// Get Items For free
		int ri = 0;
		StringBuilder liIdis = new StringBuilder();
	    try {
	    	ArrayList<ItemDef> itemDefList = (ArrayList<ItemDef>) event.getItemDefByType(ItemDef.Type.FREE_DATA );
	    	// Reads back the idri stored as the FREE_DATA definition's type; every selected detail
	    	// key is then joined with "|", e.g. keys 4, 7 and 9 give "4|7|9".
	    	ri = NumberUtils.convertStringToInteger(itemDefList.get(0).getType());
	    	ArrayList<ItemDetail> itemDetailList = (ArrayList<ItemDetail>) event.getItemsDetails(itemDefList.get(0));
	    	
	    	// Populate List
	    	for (ItemDetail itemDetail  : itemDetailList)
	    		liIdis.append( (liIdis.length()==0)? itemDetail.getKey() : "|"+itemDetail.getKey());
	    	
	    } catch (Exception e){
	    	
	    }
	    

	    // Color without alpha channel
	    return new CalendarEvent(
    					String.format("#%06X",  (0xFFFFFF & event.getColor())),
						"",
						"",
						"",
						"", 
						"",
						event.getDescription(), 
						Long.toString(event.getEndInMillis()), 
						event.getEventKey(), 
						liIdis.toString(),
						liKey,
						reckey,
						tabName,
						Long.toString(event.getStartInMillis()), 
						liAgrpName, 
						event.getTitle(),
						0,
						0,
						0,
						0,
						mCurrentQuestion.getIdd(),
						mCurrentQuestion.getIdq(),
						ri,
						0);		
	}
	
	
	
	
	/**
	 * Converts a stored record into a view event, with the same free-item settings as the
	 * table-row version. Errors from parsing the millis or the color are not caught here and reach
	 * the caller.
	 */
	private CalendarViewEvent getCalendarViewEvent (CalendarEvent customObject){
	
		String  listItemTitle = mCurrentQuestion.getCalendarAnswerItemsTitle();
		boolean listItemRequired = mCurrentQuestion.isCalendarAnswerItemsRequired();
		boolean isListItemMultiSelection = (mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI);
		
		// Normal event
		CalendarViewEvent calendarViewEvent = new CalendarViewEvent(customObject.getEventkey(), Long.parseLong(customObject.getStartmillis()), Long.parseLong(customObject.getEndmillis()));
		
		// Title
		calendarViewEvent.setTitle(customObject.getTitle());
		
		// Description
		calendarViewEvent.setDescription(customObject.getDescription());
		
		// Color
		calendarViewEvent.setColor( Color.parseColor(customObject.getColor()) );
				
		// Deleted
		calendarViewEvent.setDeleted(customObject.getDeleted()>0);
		
		// Original Tabname and RecKey (for tabgen event)
		if (!customObject.getSourcetabname().isEmpty() && !customObject.getSourcereckey().isEmpty()) {
			// Tagged only when both source fields are set, so getCalendarEvent otherwise leaves
			// its table name and record key empty.
			calendarViewEvent.setTag(new CalendarViewEventTag(customObject.getSourcetabname(), customObject.getSourcereckey()));
		}
		
		// Check if Lookup Table was set ( Lookup Item)
		if (!customObject.getTabname().isEmpty() && !customObject.getReckey().isEmpty()) {

			// Item Definition
			ItemDef itemDef = new ItemDef(customObject.getTabname(), (tgDef!=null)? tgDef.getTabDescripion() : "",true, true,false, tgDef!=null && tgDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
			
			// Read detail Info
			try {
				// Read errors are logged and the event is returned without its lookup item.
				TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(customObject.getTabname(), customObject.getReckey());
				if (tg!=null)
					calendarViewEvent.setSelectedItem(itemDef, new ItemDetail(tg.getKey(), tg.getVal01()));
				
			}catch (Exception e) {
				Logger.e(e);
			}
		}
				
		// Check if IDI List is getted
		if (customObject.getIdri()>0 && customObject.getIdisList().size()>0) {
			// Same FREE_DATA definition as the table-row version, so both kinds of event
			// round-trip through getCalendarEvent alike.
			ItemDef itemDef = new ItemDef(String.valueOf(customObject.getIdri()), listItemTitle, listItemRequired,false, isListItemMultiSelection, false, ItemDef.Type.FREE_DATA);

			// Read detail info
			try {
				AExtDAOAnswersItems daoAnswerItem = AppDb.getInstance().getDAOFactory().getDAOAnswersItems();
				
				ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>(); 
				for (int idi : customObject.getIdisList()) {
				
					AnswerItem answerItem = daoAnswerItem.getRecord(idi, customObject.getIdri());
					if (answerItem!=null)
						itemDetailList.add(new ItemDetail(String.valueOf(idi), answerItem.getDesc()) );
				}
				
				if (itemDetailList.size()>0)
					calendarViewEvent.setSelectedItems(itemDef, itemDetailList);
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		
		return calendarViewEvent;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Set in onAddComponents when the question shows ALL events, and read by getEventsOfDay.
	 */
	private boolean mEventVisibilityAll = false;


	
	
	
	
	
	
	
	/**
	 * Supplies the planner with per-day events, event lookup by key, the two item lists and the
	 * color choices, reading the outer panel's fields.
	 */
	private class MyCalendarAdapter extends CalendarAdapter {
		
		
		MyCalendarAdapter(Context context, Calendar calendar) {
			super(context, calendar);
		}
		
		

		@Override
		public CalendarViewEvent getEvent(String eventKey) {
			try {
				// Any failure during lookup returns null, so the planner sees the event as absent.
				return getCalendarViewEventByEventKey(eventKey);
			}catch (Exception e){
				return null;
			}
		}
	
		/**
		 * HashMap iteration order is unspecified, so the order of a day's events is not stable.
		 */
		private ArrayList<CalendarViewEvent> toArrayList(HashMap<String, CalendarViewEvent> events) {
			
			ArrayList<CalendarViewEvent> inner = new ArrayList<CalendarViewEvent>();
			for (String key : events.keySet() ){
				inner.add(events.get(key));
			}
			return inner;
		}
		
		

		/**
		 * A table-defined event wins over a stored record with the same key; the store is read
		 * only when no such event matches.
		 */
		private  CalendarViewEvent getCalendarViewEventByEventKey (String eventKey) {
			
			CalendarViewEvent event = null;
			
			// Check if a tabgen event calendar exists
			if (mListOfTabgenCalendarViewEvents!=null) {
				for (int i = 0; i < mListOfTabgenCalendarViewEvents.size(); i++) {
					if  (mListOfTabgenCalendarViewEvents.get(i).getEventKey().equals(eventKey))
						return mListOfTabgenCalendarViewEvents.get(i);	
				}
			}
			
			// Read Event from database
			try {
				CalendarEvent calendarEvent = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().getRecord(eventKey);
				if (calendarEvent!=null)
					event = getCalendarViewEvent( calendarEvent);
			}
			catch (Exception e) {}
			
			return event;
		}
		
		
		
		/**
		 * Stored events are added first, then table-defined events on that day replace entries
		 * with the same key. Deleted ones remove the entry instead, e.g. stored A and B plus
		 * deleted A and active C give B and C.
		 */
		@Override
		public ArrayList<CalendarViewEvent> getEventsOfDay(String yyyyMMdd) {

			ArrayList<CalendarEvent> events = null;
			HashMap<String, CalendarViewEvent>  tempList = new  HashMap<String, CalendarViewEvent>();

			// Read Event from database
			AExtDAOCalendarEvents daoCalendarEvents =  AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
			
				try {
					if (mEventVisibilityAll)
						events = (ArrayList<CalendarEvent>) daoCalendarEvents.getRecordOfDay(yyyyMMdd);
					else
						events = (ArrayList<CalendarEvent>) daoCalendarEvents.getRecordOfDay(yyyyMMdd, AppDataCollection.getInstance().getCurrentQuestion().getIdq(), AppDataCollection.getInstance().getCurrentQuestion().getIdd() );
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (events!=null) {
					for (int i = 0; i < events.size(); i++) {
						CalendarEvent customObject = events.get(i);
						CalendarViewEvent mCalendarViewEvent = getCalendarViewEvent(customObject);
						// Keyed by event key, so a later record with the same key replaces an
						// earlier one.
						tempList.put(mCalendarViewEvent.getEventKey(), mCalendarViewEvent);
					}					
				}
			

			// check if event associated to current tabgen 
			if (mListOfTabgenCalendarViewEvents!=null) {
				for (CalendarViewEvent event : mListOfTabgenCalendarViewEvents ) {
					if (event.isInDay(yyyyMMdd)){
						
						if (event.isDeleted()){
							// evet was deleted, remove from temlist if contains (it was an ovrride)
							if (tempList.containsKey(event.getEventKey()))
								tempList.remove(event.getEventKey());
						}
						else {
							tempList.put(event.getEventKey(), event);	
						}
					}
				}
			}
			
			// Return Events
			return toArrayList(tempList);
		}


		@Override
		public boolean isReadOnly() {
			// Mirrors the question's read-only flag, which onAddComponents also uses to block
			// creation and selection.
			return mCurrentQuestion.isReadOnly();
		}
		
		
		@Override
		public ItemDef getItemDef1() {
			ItemDef itemDef1 = null;

			// Without a table definition no lookup definition is offered, so the planner gets
			// null.
			if (tgDef!=null)
				itemDef1 = new ItemDef(tgDef.getTabName(), tgDef.getTabDescripion(), true, true, false, tgDef.hasMoreOneFields(), ItemDef.Type.TABLE_DATA);
			
			return itemDef1;
		}
		
		
		@Override
		public ArrayList<ItemDetail> getItemList1() {
			
			ArrayList<ItemDetail> list = new ArrayList<ItemDetail>();
			
			// Rows filtered out in onAddComponents never reach this list.
			if (listOfData!=null) {
				for (TabGen tg : listOfData){
					list.add(new ItemDetail(tg.getKey(), tg.getVal01()));	
				}
			}
			return list;
		}
	
		
		@Override
		public ArrayList<ColorListItem> getCalendarEventColors() {
			
			// A fixed set of five named colors; getCalendarEvent stores whichever is picked as an
			// RGB hex string.
			ArrayList<ColorListItem> listColors = new ArrayList<ColorListItem>();
			listColors.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameRed), Color.parseColor("#CC0000")));
			listColors.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameGreen), Color.parseColor("#669900")));
			listColors.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameAzure), Color.parseColor("#0099CC")));
			listColors.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNameOrange), Color.parseColor("#FF8800")));
			listColors.add(new ColorListItem(mFrmMdcApp.getString(R.string.colorNamePurple), Color.parseColor("#9933CC")));
			
			return listColors;
		}

		@Override
		public ItemDef getItemDef2() {

		  	// Offered only when idri is positive, matching the condition under which
		  	// mListOfAnswerItems is built.
		  	if (mCurrentQuestion.getIdri()>0) {
		  		return new ItemDef(Integer.toString(mCurrentQuestion.getIdri()),
		  					  mCurrentQuestion.getCalendarAnswerItemsTitle(),
		  					  mCurrentQuestion.isCalendarAnswerItemsRequired(),
		  					  false,
		  					  (mCurrentQuestion.getCalendarAnswerItemsType() == Question.CalendarAnswerItemsType.MULTI),
		  					  false,
		  					  ItemDef.Type.FREE_DATA);
		  	}
			return null;
		}
		
		
		@Override
		public ArrayList<ItemDetail> getItemList2() {
			
			// Returns the list built in onAddComponents, null when idri is not positive.
			return mListOfAnswerItems;
		}
		
		
	}
	
	
	
	
}
