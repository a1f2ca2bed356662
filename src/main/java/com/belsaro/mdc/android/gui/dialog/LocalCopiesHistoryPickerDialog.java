/*
 * Shows a dialog with a read-only calendar whose events are the PDF files in the app's private
 * files directory whose names start with the questionnaire id and a day, and opens a tapped PDF in
 * the PDF viewer form. The inner adapter builds each day's events on demand: it filters file names
 * by the prefix "<idq>_<yyyyMMdd>_" and turns the last underscore-separated part into a date
 * title. It gives each file a random colour, cached in hsEventColor so the colour stays stable
 * while this object lives. The OK button hands the draft tagged on the first checked radio button
 * in listOfRb to the listener, if one is set, and onClick keeps those radio buttons mutually
 * exclusive.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.planner.CalendarAdapter;
import com.belsaro.android.lib.gui.widget.planner.PlannerView;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.FrmPdfView;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.QuestionnaireDraftsPickerDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class LocalCopiesHistoryPickerDialog implements View.OnClickListener, OnCalendarEventListener {

    // =================================================================
    // Attributi
    // =================================================================
    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * Maps a PDF file name (not its path) to its event colour; it is filled lazily by
     * getEventsOfDay, so redrawing the same day reuses the colours already picked.
     */
    private HashMap<String,Integer> hsEventColor;

    /**
     * Radio buttons read by onBtnOkClick and onClick; each tag must be a QuestionnaireDraft,
     * because onBtnOkClick casts it without checking.
     */
    private ArrayList<RadioButton> listOfRb = null;
    private QuestionnaireDraftsPickerDialogCallback listener = null;

    /**
     * Questionnaire id used as the first segment of the file name prefix, e.g. idq 7 matches only
     * files named "7_<yyyyMMdd>_...pdf".
     */
    private int idq;


    // =================================================================
    // Costruttore
    // =================================================================
    public LocalCopiesHistoryPickerDialog(Context context, int idq) {
        this.context = context;
        this.idq = idq;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listOfRb = new ArrayList<RadioButton>();
        this.hsEventColor = new HashMap<String,Integer>();
    }


    // =================================================================
    // Public
    // =================================================================

    public void show() {
        // Definisco il layout del dialog
        View layout = inflater.inflate(R.layout.dialog_local_copies_history_picker, null);

        // The calendar is read-only: the adapter reports isReadOnly true, creation type is NOTHING
        // and events are not selectable, so of the listener callbacks only onEventClick does
        // anything here.
        PlannerView calendar = (PlannerView)layout.findViewById(R.id.localcopiescalendar);
        calendar.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
        calendar.setCalendarEventListener(this);
        // The adapter starts from the current date and is asked for each day's events through
        // getEventsOfDay.
        calendar.setCalendarAdapter(new MyCalendarAdapter(context, Calendar.getInstance()));
        calendar.setCalendarCreateEventType(EventType.NOTHING);
        calendar.setEventSelectable(false);

        // If building or showing fails, the exception is only logged and no dialog appears.
        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(context);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setView(layout);
            builder.setCancelable(true);
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idOnClick) {
                    onBtnOkClick();
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idOnClick) {
                    onBtnAbortClick();
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            builder.show();

        } catch (Exception e) {
            Logger.e(e);
        }
    }


    // =================================================================
    // Private
    // =================================================================
    private void onBtnOkClick() {
        // Only the first checked button is reported; the loop stops there even if the listener is
        // null.
        for (RadioButton rb : listOfRb) {
            if (rb.isChecked()) {
                if (listener != null) {
                    listener.onDraftSelected((QuestionnaireDraft)rb.getTag());
                }
                break;
            }
        }
    }


    private void onBtnAbortClick() {
        // Nulla da fare
    }


    @Override
    public void onClick(View v) {

        // Clicking a radio button unchecks the first other checked one and stops, which keeps at
        // most one checked as long as no more than one was checked before.
        if (v instanceof RadioButton) {
            RadioButton rb = (RadioButton)v;
            int count = listOfRb.size();
            for (int i = 0; i < count; ++i) {
                RadioButton tmpRb = listOfRb.get(i);
                if (tmpRb != rb) {
                    if (tmpRb.isChecked()) {
                        tmpRb.setChecked(false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onEventSelect(CalendarViewEvent selectedCalendarViewEvent) {

    }

    @Override
    public void onEventCreate(CalendarViewEvent selectedCalendarViewEvent,	boolean isModified) {

    }

    @Override
    public void onEventRemove(CalendarViewEvent calendarViewEvent) {

    }

    /**
     * Casts the context to FrmModel, so the dialog must be created with a FrmModel as context or a
     * tap throws ClassCastException.
     */
    @Override
    public void onEventClick(CalendarViewEvent calendarViewEvent) {
        // Lancia l'apertura del PDF
        FrmModel frmModel = (FrmModel)context;
        Bundle savedValues = new Bundle();
        // The event key is the absolute path without extension, so appending ".pdf" rebuilds the
        // full path of the file.
        savedValues.putSerializable("pdffilepath", calendarViewEvent.getEventKey() + ".pdf");
        frmModel.showForm(FrmPdfView.class, 0, savedValues, true, false);
    }

    @Override
    public void onDateChanged(String newDate) {

    }

    @Override
    public void onRequestTabGenDetail(String tabGenPk, String tabGenKey) {

    }

    // =================================================================
    // Class
    // =================================================================
    private class MyCalendarAdapter extends CalendarAdapter {

        public MyCalendarAdapter(Context context, Calendar fromDate) {
            super(context, fromDate);
        }

        @Override
        public ArrayList<ItemDetail> getItemList1() {
            return null;
        }

        @Override
        public ArrayList<ItemDetail> getItemList2() {
            return null;
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public ItemDef getItemDef1() {
            return null;
        }

        @Override
        public ItemDef getItemDef2() {
            return null;
        }

        @Override
        public CalendarViewEvent getEvent(String eventKey) {
            return null;
        }

        @Override
        public ArrayList<CalendarViewEvent> getEventsOfDay(String yyyyMMdd) {

            ArrayList<CalendarViewEvent> result = new ArrayList<CalendarViewEvent>();

            // Prefix for the requested day; the trailing underscore stops idq 7 from also matching
            // files of idq 70.
            final String prefix = idq +"_"+ yyyyMMdd + "_";
            File[] listFiles =  context.getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The suffix test is "pdf" without a dot, so any name ending in those three
                    // letters passes.
                    return filename.startsWith(prefix) && filename.endsWith("pdf");
                }
            });

            for (File f : listFiles) {

                final String pdf = f.getName();
                // Strips the extension from the absolute path, e.g. ".../7_D_12345.pdf" becomes
                // ".../7_D_12345"; this key identifies the event and is reused by onEventClick.
                final String key = f.getAbsolutePath().substring(0,f.getAbsolutePath().lastIndexOf('.'));

                // The part after the last underscore, "12345" in that example, is read as
                // milliseconds for the Date shown as the title.
                String sTsDataCollection = key.substring(key.lastIndexOf('_')+1);
                Logger.d("sTsDataCollection: " + sTsDataCollection);
                long tsDataCollection = NumberUtils.convertStringToLong(sTsDataCollection);
                final String sTime = AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, new Date(tsDataCollection));
                final String title = sTime;

                // Per tenere uguale lo stesso colore all'interno della stessa sessione
                // mi salvo in memoria il colore random generato e lo riutilizzo.

                int color;

                // The lookup uses the bare file name, so the same PDF keeps its colour across
                // calls for as long as this dialog object exists.
                if (hsEventColor.containsKey(pdf)) {
                    color = hsEventColor.get(pdf);
                }
                else {
                    Random rnd = new Random();
                    // Fully opaque colour with each RGB channel drawn from 0 to 255.
                    color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                    hsEventColor.put(pdf, color);
                }

                // The key is the extension-less path, which becomes the event key that
                // onEventClick receives.
                CalendarViewEvent cve = new CalendarViewEvent(key);
                cve.setTitle(title);
                cve.setColor(color);

                result.add(cve);
            }

            return result;
        }

        @Override
        public ArrayList<ColorListItem> getCalendarEventColors() {
            return null;
        }

    }
}
