/*
 * Shows one question of the current data collection as a dialog, either modal or full screen,
 * hosted by FrmMdcApp. show looks the question up by idd, records it as the data collection's
 * single-form question, clears its answer and asks the script engine to enter it. Only inside that
 * script callback does it build the question panel with getQuestionPanel, create and show the
 * dialog, and send the script its entered event. closeDialog is the way out: it validates and
 * stores the answer, runs the script exit event, resets the single-form state held by
 * AppDataCollection and FrmMdcApp, fires the caller's callback and dismisses. In full-screen mode
 * a global-layout listener on the form's root view keeps a bottom spacer sized, and dismiss
 * removes that listener.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerAcq;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerCalendar;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerClosed;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerDraw;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerFileUpload;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupAcq;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupClosedSearch;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPhoto;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerSignature;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerText;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.specs.QImageHeader;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.ArrayList;

/**
 * mMainView is inflated once per instance and reused by createDialog and refresh, so buildMainView
 * empties and refills its containers rather than inflating a new view.
 */
public class DlgMdcApp {

    private static final String TAG = "DLG_MDCAPP";

    /**
     * Codes for closeDialog. Any value other than 1 or 2, including NONE, takes the branch that
     * closes without validation, without the script exit event and without calling
     * mDialogCallback.
     */
    public static final int CLOSE_FORM_DIALOG_BUTTON_CLICK_NONE              = 0;
    public static final int CLOSE_FORM_DIALOG_BUTTON_CLICK_POSITIVE_BUTTON   = 1;
    public static final int CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON   = 2;

    /**
     * The hosting form. It is used as the Context for views and resources, as an Activity when
     * asking for the action bar, and as the holder of the current single-form panel question.
     */
    private FrmMdcApp mFrmMdcApp = null;
    private LayoutInflater mInflater = null;
    private AppDataCollection mCurrentDataCollection = null;
    /**
     * Resolved from idd in show. It is null when the data collection has no such question, and
     * show then only reports the error.
     */
    private Question mCurrentSingleFormQuestion = null;

    /**
     * Trimmed in show. An empty string means the button is absent. The negative value also decides
     * whether back presses close the dialog.
     */
    private String mPositiveButton = "";
    private String mNegativeButton = "";
    private boolean mFullScreen = false;
    private boolean mNoButtons = false;
    /**
     * Called from closeDialog on the positive and negative outcomes only. It is not called for the
     * NONE close.
     */
    private MessageDialog.CompleteDialogCallback mDialogCallback = null;

    /**
     * Created in show's enter callback and set back to null in dismiss's main-thread block.
     */
    private CustomDialog mDialog = null;
    private View mMainView = null;
    /**
     * The panel that show built. closeDialog calls onExit on this one even after refresh has built
     * newer panels.
     */
    private PanelQuestion mPanelQuestion = null;
    /**
     * A title given through setTitle takes precedence over the question text in getTitle, and it
     * persists for later refresh calls.
     */
    private String mSetTitle = "";
    /**
     * Computed once in the constructor. When true, the full-screen toolbar shows the logo image
     * instead of a title, and setTitle and refresh leave the dialog title untouched.
     */
    private boolean mUsingLogo = false;
    /**
     * Created in the constructor and registered on the root view only by full-screen show. dismiss
     * removes it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
    private LinearLayout mMainContainer;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public DlgMdcApp(FrmMdcApp frmMdcApp){

        mFrmMdcApp = frmMdcApp;
        mInflater = (LayoutInflater) frmMdcApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null parent, so the layout params of its root are not
        // applied until the dialog hosts the view.
        mMainView = mInflater.inflate(R.layout.dialog_form, null);
        mMainContainer = mMainView.findViewById(R.id.mainLLQuestionContainer);
        // checkToolbarLogo casts the logo drawable to BitmapDrawable, so constructing this class
        // requires that resource to be a bitmap.
        mUsingLogo = checkToolbarLogo();
        
        LinearLayout bottomSpacer = mMainView.findViewById(R.id.llBottomSpacer);
        // The listener runs on every layout pass of the root view and posts the resize 100 ms
        // later. The spacer height is the difference of the two height helpers. Example: content
        // measured 2000, status bar 60, action bar 150, navigation bar 120 gives 1670. A visible
        // frame of 1940 gives 1940-150-120 = 1670, so the spacer is 0. A visible frame of 1100
        // gives 830, so the spacer grows to 840.
        mGlobalLayoutListener = () -> MHandler.uPostDelayed(() -> {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomSpacer.getLayoutParams();
            params.height = getContentHeight() - getMainViewContentHeight();
            bottomSpacer.setLayoutParams(params);
        }, 100);
    }

    /**
     * idd identifies the question in AppDataCollection. Blank button labels are trimmed to empty
     * and mean no button. noButtons only suppresses the default OK button when both labels are
     * empty.
     */
    public void show(final int idd, final String positiveButton, final String negativeButton, boolean fullScreen, boolean noButtons, final MessageDialog.CompleteDialogCallback dialogCallback) {

        mCurrentDataCollection = AppDataCollection.getInstance();
        mCurrentSingleFormQuestion = mCurrentDataCollection.getQuestion(idd);
        mPositiveButton = StringUtils.trim(positiveButton);
        mNegativeButton = StringUtils.trim(negativeButton);
        mFullScreen = fullScreen;
        mNoButtons = noButtons;
        mDialogCallback = dialogCallback;

        // Full screen sizes the container to the form's content area minus the system bars and the
        // action bar. The registered listener then keeps the bottom spacer in step with later
        // changes to the visible window frame.
        if (fullScreen) {

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainContainer.getLayoutParams();
            params.height = getContentHeight();
            mMainContainer.setLayoutParams(params);
            View rootView = mFrmMdcApp.getRootView();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainContainer.getLayoutParams();
            // The modal variant uses a fixed height taken from a dimension resource and registers
            // no layout listener.
            params.height = (int) mFrmMdcApp.getResources().getDimension(R.dimen.modal_frm_main_container_height);
            mMainContainer.setLayoutParams(params);
        }

        int defaultBg = mFrmMdcApp.getResources().getColor(R.color.defaultQuestionContentBackground);
        // A background colour of 0 counts as unset and falls back to the default. As a result, a
        // question cannot select a fully transparent black (0x00000000) background.
        int bg = (mCurrentSingleFormQuestion != null && mCurrentSingleFormQuestion.getBackgroundColor() != 0) ? mCurrentSingleFormQuestion.getBackgroundColor() : defaultBg;
        mMainContainer.setBackground(new ColorDrawable(bg));

        // Check single form flag
        if (mCurrentSingleFormQuestion!=null && mCurrentSingleFormQuestion.isASingleForm()) {

            // Set the datacollection single form question before entering the question
            setDatacollectionSingleFormQuestion(mCurrentSingleFormQuestion);

            // Clear the answer value
            mCurrentSingleFormQuestion.clearAnswerValue(mCurrentDataCollection.getCurrentIdgr(), true);

            // Enter the question
            AppDataCollectionScript.getInstance().enterQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {

                // Runs after the script's enter event returns. The panel is built only after this
                // point, so it reflects whatever the enter event did to the question. countAnswers
                // and visible are ignored.
                @Override
                public void onReturn(int countAnswers, boolean visible) {

                    // getQuestionPanel returns a PQC holding nulls for macro type and type
                    // combinations it does not handle. That case lands in the else branch below,
                    // which resets the state and reports the question as invalid.
                    PQC pqc = getQuestionPanel();
                    mPanelQuestion = pqc.getPanelQuestion();

                    if (pqc.getPanelQuestionComponent() != null && pqc.getPanelQuestion()!=null) {

                        // createDialog returns null when building the dialog throws, in which case
                        // the state is reset and the error is reported.
                        mDialog = createDialog(pqc.getPanelQuestionComponent());

                        if (mDialog != null) {

                            // Set the datacollection single form panel question
                            setDatacollectionSingleFormPanelQuestion(pqc.getPanelQuestion());

                            // Notify the question entered
                            try {
                                // The dialog is shown before enteredQuestion, so the script's
                                // entered event runs while the form is already on screen.
                                mDialog.show();
                                AppDataCollectionScript.getInstance().enteredQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {

                                    @Override
                                    public void onReturn(int countAnswers, boolean visible) {
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // An error from the entered event is only reported. The
                                        // dialog stays open and the single-form state is kept.
                                        JSUtils.catchJsError(mFrmMdcApp , message);
                                    }
                                });
                            } catch (Exception e) {

                                // If showing the dialog or notifying the script throws, dismiss
                                // removes the layout listener and closes the dialog.
                                dismiss();
                                Logger.e(e);
                            }

                        } else {

                            // Clears both the data collection's and the form's single-form
                            // references before reporting, so neither keeps a question that never
                            // got a dialog.
                            resetDatacollectionSingleForm();
                            showJsError(idd);
                        }
                    } else {
                        resetDatacollectionSingleForm();
                        showJsError(idd);
                    }
                }

                @Override
                public void onError(String message) {

                    // The enter event failed, so no panel or dialog exists yet. Only the
                    // single-form state is undone before the script error is reported.
                    resetDatacollectionSingleForm();
                    JSUtils.catchJsError(mFrmMdcApp , message);
                }
            });
        } else {
            // Reached when idd matches no question or the question is not flagged as a single
            // form.
            showJsError(idd);
        }
    }

    /**
     * Builds a fresh panel for the same question and refills the existing mMainView, so the open
     * dialog shows the new content without being recreated. Any exception in the process is caught
     * and dropped.
     */
    public void refresh() {

        try {

            // A new PanelQuestion is built on every call and handed to the form. mPanelQuestion
            // keeps the one created in show.
            PQC pqc = getQuestionPanel();
            PanelQuestionComponent panelQuestionComponent = pqc.getPanelQuestionComponent();

            // Set the datacollection single form panel question
            setDatacollectionSingleFormPanelQuestion(pqc.getPanelQuestion());
            buildMainView(panelQuestionComponent);
            String title = getTitle();
            // With the logo in use, the dialog title is not touched. The title computed above is
            // only used for the log message.
            if (!mUsingLogo) {
                mDialog.setTitle(title);
                Logger.d("TITLE", "refresh: " + title);
            } else {
                Logger.d("TITLE", "refresh using logo");
            }
        } catch (Exception e) {
        }
    }

    /**
     * The title is stored first, so getTitle returns it on later refresh calls even while the logo
     * hides it. This method requires mDialog to exist.
     */
    public void setTitle(String title) {

        mSetTitle = title;
        if (!mUsingLogo) {
            mDialog.setTitle(title);
        }
    }

    public void activityBackPressed() {

        // The back button only closes the dialog when a negative button label was given. Otherwise
        // the press is ignored, matching the dialog's key listener.
        if (!mNegativeButton.isEmpty()) {
            closeDialog(CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private String getTitle() {

        AppGuiCustomization instance = AppGuiCustomization.getInstance();
        // Precedence is: a title set through setTitle, then the question description when the
        // question shows its text, then the customised action bar title. An empty description
        // yields an empty title, and createDialog then sets no title at all.
        return !mSetTitle.isEmpty() ? mSetTitle :
                mCurrentSingleFormQuestion.isShowQuestionText() ? (!mCurrentSingleFormQuestion.getDesc().isEmpty() ? mCurrentSingleFormQuestion.getDesc() : "") :
                (instance.getActionBarTitle());
    }

    private void showJsError(int idd) {

        // The same message is used whether the question is missing, is not a single form, or its
        // panel or dialog could not be built.
        JSUtils.catchJsError(mFrmMdcApp, "Unable to create single form\n" + idd + " is invalid or is not defined as a single form");
    }

    private void setDatacollectionSingleFormQuestion(Question question) {
        // Marks the question in AppDataCollection as the active single form.
        // resetDatacollectionSingleForm undoes this.
        mCurrentDataCollection.setCurrentSingleFormQuestion(question);
    }

    private void setDatacollectionSingleFormPanelQuestion(PanelQuestion panelQuestion) {
        // Hands the built panel to the form. storeCurrentQuestionAnswerValue and closeDialog read
        // their panel back through mFrmMdcApp.getCurrentPanelQuestion().
        mFrmMdcApp.setCurrentSingleFormPanelQuestion(panelQuestion);
    }

    private void resetDatacollectionSingleForm() {

        // Both sides are cleared together, so the data collection and the form never disagree
        // about an active single form.
        mCurrentDataCollection.resetCurrentSingleFormQuestion();
        mFrmMdcApp.resetCurrentSingleFormPanelQuestion();
    }

    private int getContentHeight() {

        int statusBarHeight = getStatusBarHeight();
        int toolbarHeight = getParentToolbarHeight();
        int navigationBarHeight = getNavigationBarHeight();

        // Starts from the measured height of the activity's android.R.id.content view and
        // subtracts the status bar, action bar and navigation bar. Example: 2000 - 60 - 150 - 120
        // = 1670.
        int mainViewHeight = mFrmMdcApp.findViewById(android.R.id.content).getMeasuredHeight() - statusBarHeight - toolbarHeight - navigationBarHeight;
        return mainViewHeight;
    }

    private int getMainViewContentHeight() {

        Rect rectgle = new Rect();
        // The visible frame is the window area left uncovered. Only the action bar and navigation
        // bar are subtracted here, so the difference from getContentHeight comes from the base
        // height and the status bar term.
        mMainView.getWindowVisibleDisplayFrame(rectgle);
        int parentToolbarHeight = getParentToolbarHeight();
        int navigationBarHeight = getNavigationBarHeight();
        int mainViewHeight = rectgle.height() - parentToolbarHeight - navigationBarHeight;
        return mainViewHeight;
    }

    private int getParentToolbarHeight() {

        // Stays 0 when the form is not an Activity, when it has no action bar, or when reading the
        // action bar throws.
        int toolbarHeight = 0;

        try {
            if (mFrmMdcApp instanceof Activity) {
                Activity activity = (Activity)mFrmMdcApp;
                ActionBar ab = activity.getActionBar();
                if (ab != null) {
                    toolbarHeight = ab.getHeight();
                }
            }
        } catch (Exception e) {
        }

        return toolbarHeight;
    }

    private int getStatusBarHeight() {

        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when the name is not found, which leaves the result at 0.
        int resourceId = mFrmMdcApp.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mFrmMdcApp.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight() {

        int result = 0;
        // Same lookup as getStatusBarHeight but for navigation_bar_height, also falling back to 0.
        int resourceId = mFrmMdcApp.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mFrmMdcApp.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void storeCurrentQuestionAnswerValue() {

        // Read the UI and apply actions
        try { if (mFrmMdcApp.getCurrentPanelQuestion()!= null)  {

            // The answer text and its extended values come from the panel the form currently
            // holds, not from mPanelQuestion.
            String answerValue = mFrmMdcApp.getCurrentPanelQuestion().getCurrentAnswerValue();
            ArrayList<AnswerExt> listOfAnswersExt = mFrmMdcApp.getCurrentPanelQuestion().getCurrentAnswerExtValue(answerValue);
            // The Answer is built from the question's idq and idd, a fixed 0 as its second
            // argument, the panel's value, and the current timestamp turned into a String by
            // concatenation.
            Answer tempAnswr = new Answer(mCurrentSingleFormQuestion.getIdq(), 0, mCurrentSingleFormQuestion.getIdd(), answerValue, "" + DateTimeUtil.getCurrentTimeStamp());
            mCurrentSingleFormQuestion.setAnswer(tempAnswr);
            mCurrentSingleFormQuestion.setListOfAnswersExt(listOfAnswersExt);
            // Also records the lookup reference value that the data collection reports for this
            // question. If anything above throws, the exception is logged and whatever fields were
            // already set remain set.
            mCurrentSingleFormQuestion.setLastRefereceValueUsed(mCurrentDataCollection.getReferenceValueOfLookup(mCurrentSingleFormQuestion));

        }} catch (Exception e) {
            Logger.e(e);
        }
    }

    private void setQuestionHeaderUI() {

        // Get the container of the header
        final LinearLayout headerContainer = mMainView.findViewById(R.id.llHeaderQuestionContainer);
        // Everything is hidden first, so a header shown by an earlier build is cleared when
        // refresh rebuilds a question that has no header.
        headerContainer.setVisibility(View.GONE);

        // Get the question header
        final RelativeLayout imgHeaderContainer = mMainView.findViewById(R.id.rlImgQuestionHeader);
        final ImageView imgHeader = mMainView.findViewById(R.id.imgQuestionHeader);
        final ProgressBar prgImage = mMainView.findViewById(R.id.prgImgQuestionHeader);
        imgHeaderContainer.setVisibility(View.GONE);
        prgImage.setVisibility(View.GONE);
        imgHeader.setVisibility(View.GONE);

        // Show header
        boolean imgHeaderVisibility = false;
        // The header is shown only when the question asks for an image header and actually has
        // one. AppImage loads the header path into the image view and drives the progress bar.
        if (mCurrentSingleFormQuestion.isShowQuestionImageHeader()) {
            QImageHeader questionImageHeader = mCurrentSingleFormQuestion.getQuestionImageHeader();
            if (questionImageHeader != null) {
                imgHeaderVisibility = true;
                imgHeaderContainer.setVisibility(View.VISIBLE);
                prgImage.setVisibility(View.VISIBLE);

                AppImage appImage = AppImage.with(mFrmMdcApp);
                appImage.loadDefault(questionImageHeader.getPath());
                appImage.progress(prgImage);
                appImage.into(imgHeader);
            }
        }

        // Set the header container visibility
        if (imgHeaderVisibility) {
            headerContainer.setVisibility(View.VISIBLE);
            // When shown, the container gets full width and wrap-content height regardless of its
            // inflated params.
            headerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            headerContainer.setVisibility(View.GONE);
        }
    }

    private void buildMainView(PanelQuestionComponent panelQuestionComponent) {

        // The header is rebuilt each time, and both panels are emptied below, because mMainView is
        // reused by createDialog and every refresh. Without clearing, the content of older panels
        // would pile up.
        setQuestionHeaderUI();
        final LinearLayout fixedQuestionPanel = mMainView.findViewById(R.id.fixedLLQuestionContainer);
        fixedQuestionPanel.removeAllViews();

        final LinearLayout scrollQuestionPanel = mMainView.findViewById(R.id.scrollLLQuestionContainer);
        scrollQuestionPanel.removeAllViews();

        LinearLayout scrollPanelConent = panelQuestionComponent.getScrollPanelConent();
        LinearLayout fixedPanelConent = panelQuestionComponent.getFixedPanelConent();

        if (fixedPanelConent != null) {

            // Set the margin
            int bottomMargin = 0;
            // The fixed panel gets an 8 dp bottom margin only when the component asks for the
            // fixed spacer. Otherwise the margin is set to 0, replacing any margin from the
            // layout.
            if (panelQuestionComponent.isShowFixedBottomSpacer()) {
                bottomMargin = UiUtils.dipToPixel(mFrmMdcApp, 8);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)fixedQuestionPanel.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
            // When the fixed panel must fill its parent, both the container and the content added
            // to it are set to match the parent. Otherwise the container wraps its content.
            if (panelQuestionComponent.isFixedMatchAllParent()) {
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                fixedPanelConent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            fixedQuestionPanel.setLayoutParams(params);

            // Show the fixed panel (and add it)
            fixedQuestionPanel.setVisibility(View.VISIBLE);
            fixedQuestionPanel.addView(fixedPanelConent);

        } else {

            // Hide the fixed panel
            fixedQuestionPanel.setVisibility(View.GONE);
        }

        // The scroll panel needs no visibility toggle. It is simply left empty when the component
        // has no scroll content.
        if (scrollPanelConent!=null)  {

            // Show the scroll panel (and add it)
            scrollQuestionPanel.addView(scrollPanelConent);

            // Add spacer at the bottom of the scroll panel
            if (panelQuestionComponent.isShowScrollBottomSpacer()) {
                // A 100 dp empty view is appended after the scroll content when the component
                // requests it.
                LinearLayout scrollSpancer = new LinearLayout(mFrmMdcApp);
                scrollSpancer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dipToPixel(mFrmMdcApp, 100)));
                scrollQuestionPanel.addView(scrollSpancer);
            }
        }
    }

    /**
     * A bitmap larger than 1 px in both height and width counts as a real logo. For example, 1x1
     * gives false and 200x48 gives true.
     */
    private boolean checkToolbarLogo() {
        BitmapDrawable bitMapLogo = (BitmapDrawable) mFrmMdcApp.getResources().getDrawable(R.drawable.mdc_logo_toolbar);
        double h = bitMapLogo.getBitmap().getHeight();
        double w = bitMapLogo.getBitmap().getWidth();
        boolean result = h > 1 && w > 1;
        return result;
    }

    private CustomDialog createDialog(PanelQuestionComponent panelQuestionComponent){

        // The view is filled and accent-coloured before the builder receives it. If the builder
        // then throws, the view has still been rebuilt.
        buildMainView(panelQuestionComponent);
        AppGuiCustomization.getInstance().applyAccentColor(mMainView);

        String title = getTitle();
        CustomDialog dialog = null;
        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(mFrmMdcApp);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());

            if (!title.isEmpty()){
                builder.setTitle(title);
            }
            builder.setView(mMainView);
            // Not cancelable and not auto-dismissed, so every button routes through closeDialog.
            // That method can keep the dialog open when validation fails or the script's exit
            // event returns a next idd below 1.
            builder.setCancelable(false);
            builder.setAutoDismiss(false);

            if (mFullScreen) {
                builder.setFullscreen(true);
                builder.setShowToolbar(true);
                if (mUsingLogo) {
                    builder.setToolbarImage(R.drawable.mdc_logo_toolbar);
                    // In full screen with a logo, the title set above is cleared again so the
                    // toolbar shows only the image.
                    builder.setTitle(null);
                }
                builder.setToolbarBackgroundColor(AppGuiCustomization.getInstance().getPrimaryColor());
                builder.setToolbarForegroundColor(AppGuiCustomization.getInstance().getToolbarForegroundColor());
            }

            if (!mPositiveButton.isEmpty()) {
                // The button closes through closeDialog with the positive code, which validates,
                // stores the answer and runs the exit event.
                builder.setPositiveButton(mPositiveButton, (dialog1, which) -> closeDialog(CLOSE_FORM_DIALOG_BUTTON_CLICK_POSITIVE_BUTTON));
            }

            if (!mNegativeButton.isEmpty()) {
                builder.setNegativeButton(mNegativeButton, (dialog1, which) -> closeDialog(CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON));
            }

            // If no buttons are given and they are not explicitly disabled, add a default OK button
            // Back is handled only when a negative button is present
            if (mPositiveButton.isEmpty() && mNegativeButton.isEmpty() && !mNoButtons) {
                // The default OK button behaves exactly like a caller-supplied positive button.
                builder.setPositiveButton(mFrmMdcApp.getResources().getString(R.string.ok), (dialog12, which) -> closeDialog(CLOSE_FORM_DIALOG_BUTTON_CLICK_POSITIVE_BUTTON));
            }

            dialog = builder.create();
            // Hardware back maps to the negative close only when a negative label exists, matching
            // activityBackPressed.
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!mNegativeButton.isEmpty()) {
                        closeDialog(CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON);
                    }
                }
            });

        } catch (Exception e) {
            // On failure the method returns null, and show then resets the single-form state and
            // reports the idd as invalid.
            Logger.e(e);
        }

        return dialog;
    }

    private void dismiss() {

        // The listener is removed on the calling thread. Removing it when it was never added, as
        // in the modal case, changes nothing.
        if (mGlobalLayoutListener != null) {
            View rootView = mFrmMdcApp.getRootView();
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // The dialog teardown runs on the main thread. Clearing mDialog inside that block makes a
        // second dismiss do nothing.
        MUiThread.runOnMainThread(() -> {
            if (mDialog != null) {
                mDialog.cancel();
                mDialog.dismiss();
                mDialog = null;
            }
        });
    }

    /**
     * Closes the single form with UI confirmation by user
     * @param closeDialogOption one of the CLOSE_FORM_DIALOG_BUTTON_CLICK_* values
     */
    public void closeDialog(final int closeDialogOption) {

        // Exactly one of the two flags can be true. If neither is, the final branch is taken.
        final boolean positive = (closeDialogOption==CLOSE_FORM_DIALOG_BUTTON_CLICK_POSITIVE_BUTTON) ? true : false;
        final boolean negative = (closeDialogOption==CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON) ? true : false;

        // Confirm question OK
        if (positive) {

            // Get the current question
            PanelQuestion currentQuestionPanel = mFrmMdcApp.getCurrentPanelQuestion();

            // Validate the question answer
            if (!currentQuestionPanel.validate()) {
                // An invalid answer keeps the dialog open. Nothing is stored, onExit is not run
                // and the caller is not notified.
                return;
            }

            // Store the current answer value
            storeCurrentQuestionAnswerValue();

            // Trigger the on exit panel question
            mPanelQuestion.onExit(false, false);

            // ***************************************************************************************

            // Exit the question
            AppDataCollectionScript.getInstance().exitQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {

                // A nextIdd below 1 leaves the dialog open. By then the answer has already been
                // stored and onExit has already run.
                @Override
                public void onReturn(int nextIdd, boolean visible) {

                    // Close the dialog only if the exit event returned a valid next question,
                    // otherwise stay on the current question
                    if (nextIdd>=1) {

                        // Reset the datacollection single form before triggering the callback
                        resetDatacollectionSingleForm();

                        // Fire the callback method
                        if (mDialogCallback != null) {
                            if (positive) {
                                mDialogCallback.onPositiveButton("");
                            } else {
                                mDialogCallback.onNegativeButton();
                            }
                        }

                        // Dismiss the dialog
                        dismiss();
                    }
                }

                @Override
                public void onError(String message) {

                    // Unlike a nextIdd below 1, a script error still closes the form: the state is
                    // reset, the caller is notified and the dialog is dismissed.
                    resetDatacollectionSingleForm();
                    JSUtils.catchJsError(mFrmMdcApp, message);

                    // Fire the callback method
                    if (mDialogCallback != null) {
                        if (positive) {
                            mDialogCallback.onPositiveButton("");
                        } else {
                            mDialogCallback.onNegativeButton();
                        }
                    }

                    // Dismiss the dialog
                    dismiss();
                }
            });
        }

        // Confirm question NOT-OK
        else if (negative) {

            // Reset the datacollection single form
            resetDatacollectionSingleForm();

            // Trigger the on exit panel question
            mPanelQuestion.onExit(true, false);

            // Fire the callback method
            if (mDialogCallback != null) {
                // The negative close skips validation, answer storage and the script exit event.
                // onExit receives true as its first argument, unlike the positive path.
                mDialogCallback.onNegativeButton();
            }

            // Dismiss the dialog
            dismiss();

        // Close without question check or script event reference
        } else {

            // Reset the datacollection single form
            resetDatacollectionSingleForm();

            // Trigger the on exit panel question
            mPanelQuestion.onExit(true, false);

            // Dismiss the dialog
            dismiss();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Builds the panel for the current single form question according to its macro type and type
    private PQC getQuestionPanel() {

        // Chooses a panel class from the question's macro type and, for some macro types, its
        // type, then calls addComponents. Combinations with no matching branch, such as macro
        // 10004 with a type other than 13 or 14, macro 10012, or an unlisted macro type, leave
        // both values null.
        PanelQuestionComponent panelQuestionComponent = null;
        PanelQuestion panelQuestion = null;

        // Simple question
        if (mCurrentSingleFormQuestion.getMacroTipo()==10001) {
            panelQuestion = new PanelQuestionAnswerClosed(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10003) {
            panelQuestion = new PanelQuestionAnswerGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10002) {

            // Under macro type 10002, type 63 selects the payment panel and every other type falls
            // back to the text panel.
            if (mCurrentSingleFormQuestion.getTipo()==63) {
                panelQuestion = new PanelQuestionAnswerPayment(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
            else {
                panelQuestion = new PanelQuestionAnswerText(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10004) {
            if (mCurrentSingleFormQuestion.getTipo()==13){
                panelQuestion = new PanelQuestionAnswerSignature(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
            else if (mCurrentSingleFormQuestion.getTipo()==14){
                panelQuestion = new PanelQuestionAnswerDraw(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10006) {
            // The same search panel class is used for macro 10006 with true and as the fallback
            // for 10007 with false.
            panelQuestion = new PanelQuestionAnswerLookupClosedSearch(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion,true);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10007) {

            if (mCurrentSingleFormQuestion.getTipo()==134) {
                panelQuestion = new PanelQuestionAnswerLookupPayment(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
            else if (mCurrentSingleFormQuestion.getTipo()==18) {
                panelQuestion = new PanelQuestionAnswerCalendar(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
            else {
                panelQuestion = new PanelQuestionAnswerLookupClosedSearch(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion,false);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10009) {
            // Both lookup grid macro types share one panel class, with false for 10009 and true
            // for 10008.
            panelQuestion = new PanelQuestionAnswerLookupGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, false);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10008) {
            panelQuestion = new PanelQuestionAnswerLookupGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, true);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10010) {
            panelQuestion = new PanelQuestionAnswerLookupAcq(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10013) {
            panelQuestion = new PanelQuestionAnswerAcq(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10005) {
            if (mCurrentSingleFormQuestion.getTipo()==17) {
                panelQuestion = new PanelQuestionAnswerFileUpload(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
            else {
                panelQuestion = new PanelQuestionAnswerPhoto(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10012) {
            // Nothing to do
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10015) {

            // The HTML panels receive an event listener bound to the form JS context. Their web
            // view height is forced to match the parent after addComponents has run.
            MdcAppJSMEventListenerImpl handler = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
            panelQuestion = new PanelQuestionAnswerLookupHtml(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, handler);
            panelQuestionComponent = panelQuestion.addComponents();
            ((PanelQuestionAnswerLookupHtml)panelQuestion).getWebView().getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        else if (mCurrentSingleFormQuestion.getMacroTipo()==10016) {

            MdcAppJSMEventListenerImpl handler = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
            panelQuestion = new PanelQuestionAnswerHtml(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, handler);
            panelQuestionComponent = panelQuestion.addComponents();
            ((PanelQuestionAnswerHtml)panelQuestion).getWebView().getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        // Both values are wrapped even when null. show checks them before use, but refresh passes
        // the component straight to buildMainView.
        return new PQC(panelQuestionComponent, panelQuestion);
    }

    /**
     * An immutable pair returned by getQuestionPanel. Both parts are null when no panel was built.
     */
    private class PQC {

        private PanelQuestionComponent panelQuestionComponent = null;
        private PanelQuestion panelQuestion = null;

        public PQC(PanelQuestionComponent panelQuestionComponent, PanelQuestion panelQuestion){
            this.panelQuestionComponent = panelQuestionComponent;
            this.panelQuestion = panelQuestion;
        }

        public PanelQuestionComponent getPanelQuestionComponent() {
            return panelQuestionComponent;
        }

        public PanelQuestion getPanelQuestion() {
            return panelQuestion;
        }
    }
}
