/*
 * Shows the summary step of a data collection form in one of two modes, chosen by whether the
 * current question has a summary PDF. In PDF mode a template is resolved or downloaded, a mapping
 * script fills in its fields, and the filled copy is shown in a MuPDF viewer where signature
 * fields open a signature form. In HTML mode the summary rows of every visualized question are
 * written to an HTML file that a WebView loads. Both modes share the flag set in onAddComponents,
 * which later decides validation, the stored answer and what the share menu sends. While the PDF
 * is being prepared the form's next and previous buttons stay disabled until it is shown or a step
 * fails.
 */
package com.belsaro.mdc.android.gui.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfMapper;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.FrmSignature;
import com.belsaro.mdc.android.gui.FrmSignatureAdvanced;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileDownloadDialogCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.WebViewSettings;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.panel.support.WebviewJsInterface;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.js.JSMSummaryPdf;
import com.belsaro.mdc.android.util.DateTimeUtil;
import com.belsaro.mupdf.LinkInfoExternal;
import com.belsaro.mupdf.LinkInfoInternal;
import com.belsaro.mupdf.LinkInfoRemote;
import com.belsaro.mupdf.MuPDFCore;
import com.belsaro.mupdf.MuPDFPageAdapter;
import com.belsaro.mupdf.MuPDFReaderView;
import com.belsaro.mupdf.OnClickFieldListener;
import com.belsaro.mupdf.OnClickLinkListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class PanelQuestionAnswerSummary extends PanelQuestion implements View.OnClickListener {

	/**
	 * Cache file in the download folder that the HTML summary is written to; it is overwritten
	 * each time the panel is built.
	 */
	private static final String HTML_FILE_NAME = "panel_summary.html";
	/**
	 * Checked with <=, and the counter starts at 0, so a failed fill can trigger re-downloads
	 * while the counter is 0, 1, 2 and 3: up to four extra attempts before giving up.
	 */
	private static final int MAX_DOWNLOAD_PDF_RETRY_COUNT = 3;

	private MuPDFCore mCore;
	private MuPDFReaderView mDocView;

	private TextView txtPage;
	private SeekBar sbPages;

	private LinearLayout panelContent = null;
	private FrameLayout mainPdfContentLLayout = null;
	private LinearLayout pdfContentLLayout = null;
	private LinearLayout bottomBar = null;
	private WebView webViewSummary = null;
	private WebviewJsInterface webviewJsInterface = null;

	private AppDataCollectionSummary summary = null;

	/**
	 * Stack of page indexes saved before an internal link jumps elsewhere; onKeyBack pops it to
	 * return to the page the link was clicked on.
	 */
	private ArrayList<Integer> mListOfLinkPdfPage;

	private String summaryHeaderRelativeFileName = "";
	private String summaryFooterRelativeFileName = "";

	/**
	 * Set in onAddComponents and read by onValidate, the answer getters and onShareMenuClick to
	 * tell PDF mode from HTML mode.
	 */
	private boolean isPDFTemplate = false;

	/**
	 * Output file of the filled PDF; stays null in HTML mode and until the show handler first
	 * runs, and the answer getters then return nothing.
	 */
	private File pdfFile = null;
	private int mDownloadPdfRetryCount = 0;

	//--------------------------------------------------------
	// Method for Default Layout
	//--------------------------------------------------------

	public PanelQuestionAnswerSummary(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion, WebviewJsInterface webviewJsInterface) {
		// Only stores collaborators; no view is built until onAddComponents runs, so the PDF and
		// view fields stay null until then.
		super(frmMdcApp, inflater, currentQuestion);

		this.webviewJsInterface = webviewJsInterface;
		this.summary = new AppDataCollectionSummary(frmMdcApp);
		this.mListOfLinkPdfPage = new ArrayList<Integer>();
	}

	//--Activity Life Cycle--//
	@Override
	public void onActivityScreenRotation(int newScreenOrientation) {
		// The viewer exists only in PDF mode after showPdf succeeds, so rotation is ignored
		// otherwise.
		if (mDocView != null) {
			mDocView.refresh(false);
		}
	}

	@Override
	public boolean onKeyBack() {
		// Returns false after jumping back to the last saved link origin, and true only when no
		// link jump is pending.
		if(mListOfLinkPdfPage.size() > 0) {

			int page = mListOfLinkPdfPage.get(mListOfLinkPdfPage.size() - 1);
			mListOfLinkPdfPage.remove(mListOfLinkPdfPage.size() - 1);

			mDocView.setDisplayedViewIndex(page);
			return false;

		} else {
			return true;
		}
	}

    @Override
    public void onClick(View view) {
    	// No click action occurs
    }

	/**
	 * Builds both layouts from one inflated view and hides the one not used. PDF mode returns at
	 * once and finishes asynchronously through the handlers, while HTML mode completes
	 * synchronously.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		// conterrà una webview che verrà utilizzata per mostrare il riepilogo in formato HTML
		// oppure un pdf (firmabile) nel caso in cui ci sia un template PDF

		// Set webView to show summary
		panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_summary, null);
		webViewSummary = (WebView) panelContent.findViewById(R.id.webViewSummary);
		WebViewSettings.applyDefaults(webViewSummary);

		mainPdfContentLLayout = (FrameLayout) panelContent.findViewById(R.id.mainPdfContentLLayout);
		pdfContentLLayout = (LinearLayout) panelContent.findViewById(R.id.pdfContentLLayout);
		bottomBar = (LinearLayout) panelContent.findViewById(R.id.bottomBar);
		txtPage = (TextView) panelContent.findViewById(R.id.txtPage);
		sbPages = (SeekBar) panelContent.findViewById(R.id.sbPages);

		// Summary PDF: il template viene compilato con i campi forniti dallo script e mostrato come documento firmabile
		if(mCurrentQuestion.isSummaryPDF()) {

			isPDFTemplate = true;

			webViewSummary.setVisibility(View.GONE);
			mainPdfContentLLayout.setBackgroundColor(Color.BLACK);
			txtPage.setText("");
			showBottomBar();

			// Navigation stays blocked until the PDF is shown or a step fails; each failure path
			// below re-enables the buttons, while the gesture comes back only in onRemoved.
			mFrmMdcApp.disableNextAndPrevGesture();
			mFrmMdcApp.disableNextAndPrevButtons();

			String pdfTemplateFileName = mCurrentQuestion.getSummaryPDF();
			// A leading slash marks an absolute path used as is and never downloaded; any other
			// name is resolved under the download folder, e.g. "a.pdf" becomes the download folder
			// plus "/a.pdf".
			boolean pdfTemplateFileIsExternal = StringUtils.startsWith(pdfTemplateFileName, "/");
			final String pdfTemplateFilePath = pdfTemplateFileIsExternal ? pdfTemplateFileName : AppResources.getDownloadFolder() + "/" + pdfTemplateFileName;

			// One dialog instance serves both the first download and every retry, so the listener
			// set below handles all of them.
			final FileDownloadDialog fdd = new FileDownloadDialog(mFrmMdcApp, pdfTemplateFileName, true);

			// generico handler esterno da utilizzare in caso di download del file avvenuto oppure file già scaricato precedentemente
			final MHandler showPdfHandler = new MHandler() {
				@Override
				public void handleMessage(Message msg) {

					// Recupero valore da JavaScript
					JSMSummaryPdf jsmSummaryPdf = AppDataCollectionScript.getInstance().getJSMSummaryPdf();
					// These values exist only after the mapping script has run through
					// downloadHandler, which is why this handler is reached only from its success
					// callback.
					ArrayList<PdfField> fieldsList = jsmSummaryPdf.getFieldList();
					String showPages = jsmSummaryPdf.getShowPages();
					boolean processAnnotationLink = jsmSummaryPdf.isProcessAnnotationLink();

					// filename da utilizzare per il PDF finale
					pdfFile = new File(mFrmMdcApp.getFilesDir(), getPdfFileName());

					// Put PDF fields into the file and show it
					PdfMapper pdfMapper = new PdfMapper(mFrmMdcApp, pdfTemplateFilePath, pdfFile.getAbsolutePath(), showPages, processAnnotationLink);

					// Any failure in filling or opening lands in the catch, which either retries
					// the download or gives up with a toast.
					try {
						// Fill PDF if necessary
						pdfMapper.fillPdfIfNecessary(fieldsList);

						mainPdfContentLLayout.setVisibility(View.VISIBLE);
						showPdf(pdfFile.getAbsolutePath());
						ProgressDialog.dismissWaitingDialog(1000);
						mFrmMdcApp.enableNextAndPrevButtons(1000);

					} catch (Exception e) {
						ProgressDialog.dismissWaitingDialog();
						Logger.e(e);

						// scarico di nuovo il file ...
						if(!pdfTemplateFileIsExternal && mDownloadPdfRetryCount <= MAX_DOWNLOAD_PDF_RETRY_COUNT) {
							++mDownloadPdfRetryCount;
							fdd.startDownload(false);
							// Script results are cleared before the retry so the rerun starts from
							// an empty field list.
							AppDataCollectionScript.getInstance().getJSMSummaryPdf().clear();

						} else {
							mFrmMdcApp.enableNextAndPrevButtons(0);
							mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName);
						}
					}

					// Cleared on every pass, success or failure, so the next mapping run does not
					// see stale fields.
					jsmSummaryPdf.clear();
				}
			};

			// generico handler esterno: esegue lo script di mapping e poi mostra il PDF
			final MHandler downloadHandler = new MHandler() {

				@Override
				public void handleMessage(Message msg) {
					// Runs the summary PDF mapping script for this question id; its results are
					// read back from the shared script instance in showPdfHandler.
					AppDataCollectionScript.getInstance().summaryPdfMappingQuestion(mCurrentQuestion.getIdd(), new JSReturnCallBack() {

						@Override
						public void onReturn(int jsInjectionTechnique, boolean status) {
							ProgressDialog.showWaitingDialog(mFrmMdcApp);
							// The fill step is posted 500 ms after the waiting dialog is shown
							// instead of running inside the callback.
							showPdfHandler.sendEmptyMessageDelayed(0, 500);
						}

						@Override
						public void onError(String description) {
							mFrmMdcApp.enableNextAndPrevButtons(0);
							mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName + " message " + description);
						}
					});
				}
			};

			// the template is downloaded only if it is not an absolute path
			if(!pdfTemplateFileIsExternal) {

				// set file listener
				fdd.setFileDownloadDialogListener(new FileDownloadDialogCallback() {

					// A template already on disk follows the same path as a finished download.
					@Override
					public boolean onFileDownloadAlreadyExist(File localFile) {
						downloadHandler.sendEmptyMessage(0);
						return false;
					}

					@Override
					public void onFileDownloadAbort() {
						mFrmMdcApp.enableNextAndPrevButtons(0);
					}

					@Override
					public void onFileDownloadError(String url, File localFile) {
						mFrmMdcApp.enableNextAndPrevButtons(0);
						mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgUnableToDownloadFile) + " " + pdfTemplateFileName);
					}

					@Override
					public void onFileDownloadCreateFolderError(File downloadFolder) {
						mFrmMdcApp.enableNextAndPrevButtons(0);
					}

					@Override
					public void onFileDownloadCompleted(File localFile) {
						downloadHandler.sendEmptyMessage(0);
					}
				});

				// start download
				fdd.startDownload(true);

			} else {

				// faccio partire l'handler per la visualizzazione/firma del PDF specificato
				downloadHandler.sendEmptyMessage(0);
			}

			// In PDF mode the inflated layout is attached as fixed content with a dark card
			// background instead of being passed as the regular component view.
			PanelQuestionComponent ret = new PanelQuestionComponent(null, false, false);
			ret.setFixedPanelConent(panelContent, false, true);
			ret.setSingleCardDarkBackground(true);

			return ret;

		} else {

			// init webview
			isPDFTemplate = false;
			webViewSummary.setVisibility(View.VISIBLE);
			mainPdfContentLLayout.setVisibility(View.GONE);

			// load question on summary container
			ArrayList<Question> mQuestionsList = AppDataCollection.getInstance().getVisualizedQuestion();
			// Each question's summary rows are appended in visualized order, after the optional
			// unique-id row added first.
			int totalQuestions = mQuestionsList.size();

			// Aggiungo eventuale riga per l'identificativo univoco della compilazione
			if (mCurrentQuestion.isSummaryUniqueID()) {
				String summaryUniqueIDLabel = mCurrentQuestion.getSummaryUniqueIDLabel();

				AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(new Question(summaryUniqueIDLabel), false);
				// The unique-id value combines the current idgr with the logged-in user's id.
				summaryRowGenerator.setVal1(AppDataCollection.getInstance().getCurrentIdgr() + AppLogin.getInstance().getUserParams().getUserId());
				summaryRowGenerator.addRow();
				summary.addContent(summaryRowGenerator.getSummaryRow());
			}

			for (int i = 0; i < totalQuestions; i++) {
				Question q = mQuestionsList.get(i);

				if (q.isSummaryPresent()) {
					for (AppDataCollectionSummary.SummaryRow row : q.getSummaryRow()) {
						// Null rows are skipped so the HTML builder only receives real rows.
						if (row != null) {
							summary.addContent(row);
						}
					}
				}
			}

			// Header and footer names feed both this HTML build and the PDF export in
			// onShareMenuClick, so they are kept in fields.
			summaryHeaderRelativeFileName = mCurrentQuestion.getSummaryHeader();
			summaryFooterRelativeFileName = mCurrentQuestion.getSummaryFooter();

			// download custom summary header if necessary
			downloadMediaIfNecessary(summaryHeaderRelativeFileName, null);

			// download custom summary footer if necessary
			downloadMediaIfNecessary(summaryFooterRelativeFileName, null);

			Logger.d("PanelQuestionAnswerSummary: " + webviewJsInterface);
			if (webviewJsInterface != null) {
				webViewSummary.addJavascriptInterface(webviewJsInterface, webviewJsInterface.getJsInterfaceNameSpace());
			}

			// The WebView loads only if the builder returned a file; on null the WebView stays
			// empty.
			File cacheFile = new File(AppResources.getDownloadFolder(), HTML_FILE_NAME);
			File outputFile = summary.getSummary().getHtmlSummaryFile(summaryHeaderRelativeFileName, summaryFooterRelativeFileName, cacheFile);
			if (outputFile != null) {
				webViewSummary.loadUrl("file://" + outputFile.getAbsolutePath());
			}

			return new PanelQuestionComponent(panelContent, false, false);
		}
	}

	@Override
	public void onRemoved() {
		// Remove reference
		try {
			// The viewer is destroyed before the core it renders from; any exception is swallowed
			// so the gesture below is re-enabled regardless.
			if (mDocView != null) {
				mDocView.destroy();
				mDocView = null;
			}

			if (mCore != null) {
				mCore.destroy();
				mCore = null;
			}

			System.gc();

		} catch (Exception e) {
			// Empty
		}

		// activate default next form button gesture
		mFrmMdcApp.enableNextAndPrevGesture();
	}

	/**
	 * Returns true whatever the request code.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// 8758: FrmSignatureAdvanced, 6759: FrmSignature
		if ((requestCode == 8758 ||  requestCode == 6759) && resultCode == Activity.RESULT_OK) {
			// Refresh e repaint del pdf
			try {
				// Reloads the PDF so a signature written by the signature form becomes visible;
				// errors are ignored, e.g. when the viewer was never created.
				refreshPdf();
			} catch (Exception e) {
				// Empty
			}
		}

		return true;
	}

	@Override
	public boolean onValidate() {

		// Only required PDF questions check signatures; HTML summaries always pass.
		if(isPDFTemplate && mCurrentQuestion.getRequired() > 0) {

			try {
				// Any unsigned required signature field blocks moving on. If the PDF never opened,
				// mCore is null, the call throws, and validation fails through the catch.
				if(mCore.validateRequiredSignatureFields().size() > 0) {
					mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgSignatureRequired), mFrmMdcApp.getString(R.string.ok));
					return false;
				}

			} catch (Exception e) {
				Logger.e(e);
				return false;
			}
		}

		return true;
	}

	@Override
	public String getCurrentAnswerValue() {

		// The stored answer is the local path of the filled PDF, or an empty string in HTML mode.
		if(isPDFTemplate && pdfFile != null) {
			return pdfFile.getAbsolutePath();
		}

		return "";
	}

	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {
		ArrayList<AnswerExt> list = new ArrayList<>();

		if(isPDFTemplate && pdfFile != null) {
			// Produces a single extended answer that carries the filled PDF path along with this
			// question's idq and idd.
			list.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, 1, "", pdfFile.getAbsolutePath(), "", "", "", "", "", "", "", "", ""));
		}

		return list;
	}

	/**
	 * Returns an empty list, never null, so this panel adds no rows of its own.
	 */
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		// No Summary
		return new ArrayList<AppDataCollectionSummary.SummaryRow>();
	}

	@Override
	public void onShareMenuClick(int jsReturnCallBackCode) {

		// Both modes write to this same fixed file name, so each share overwrites the previous
		// export.
		File toShareFile = new File(AppResources.getDownloadFolder(), "attachment.pdf");

		if(isPDFTemplate) {

			// copia del file da condividere
			if(pdfFile != null) {
				try {
					// A failed copy is only logged; sharing still proceeds with whatever file is
					// already at the target path.
					FileUtils.copyFile(pdfFile, toShareFile);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

		} else {

			// HTML mode renders a PDF from the same rows and header/footer used for the WebView.
			summary.getSummary().getPdfSummaryFile(summaryHeaderRelativeFileName, summaryFooterRelativeFileName, toShareFile);
		}

		try {

			// 1: share, 2: open with external app, otherwise let the user choose
			if (jsReturnCallBackCode == 1) {
				UiUtils.shareContent(mFrmMdcApp, "", "", toShareFile, "application/pdf");

			} else if (jsReturnCallBackCode == 2) {
				UiUtils.openLocalContentWithExternalApp(mFrmMdcApp, toShareFile, "application/pdf");

			} else {
				String[] items = new String[] {mFrmMdcApp.getString(R.string.lblItemOpenDocument), mFrmMdcApp.getString(R.string.lblItemShareDocument)};

				CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(mFrmMdcApp);
				dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
				dialogBuilder.setTitle(mFrmMdcApp.getString(R.string.select));
				// Item indexes follow the items array: 0 opens the document, 1 shares it.
				dialogBuilder.setItems(items, 0, (dialog, which, text) -> {
					switch (which) {
						case 0: UiUtils.openLocalContentWithExternalApp(mFrmMdcApp, toShareFile, "application/pdf");break;
						case 1: UiUtils.shareContent(mFrmMdcApp, "", "", toShareFile, "application/pdf");break;
					}
				});
				dialogBuilder.setNegativeButton(mFrmMdcApp.getString(R.string.cancel), null);
				// Both buttons have null listeners; the action runs only from the item callback.
				dialogBuilder.setPositiveButton(mFrmMdcApp.getString(R.string.lblChoose), null);
				dialogBuilder.show();
			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// utility

	/**
	 * idq-idd-idgr_date-time-summary.pdf
	 */
	private String getPdfFileName() {
		// One Date instance feeds both the date and the time parts, so they describe the same
		// instant.
		Date date = new Date();

		return mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() + "-" + AppDataCollection.getInstance().getCurrentIdgr()
				+ "_"
				+ DateTimeUtil.convertDateToString(date, 7)
				+ "-" + DateTimeUtil.convertTimeToString(date, 22)
				+ "-summary.pdf";
	}

	private void downloadMediaIfNecessary(String relativeResourcePath, final AppResources.Callback listener) {
		// Null or empty names mean no custom header or footer, and nothing is loaded.
		if(relativeResourcePath != null && relativeResourcePath.length() > 0) {
			AppResources.build().loadDefault(relativeResourcePath).visibility(AppResources.ResourceVisibility.PUBLIC).listener(listener).getResource();
		}
	}

	//--------------------------------------------------------
	//	Private methods for Pdf Manipulation
	//--------------------------------------------------------
	private void showBottomBar() {
 		// Only animates when the bar is not already visible, so repeated calls do not restart the
 		// animation.
 		if (bottomBar.getVisibility() != View.VISIBLE) {
 			bottomBar.setAnimation(AnimationFactory.inFromBottomAnimation(0, null));
 			bottomBar.setVisibility(View.VISIBLE);
 		}
 	}

	private void hideBottomBar(boolean withAnimation) {
 		if (bottomBar.getVisibility() == View.VISIBLE) {
 			if (withAnimation) {
 	 			bottomBar.setAnimation(AnimationFactory.outToBottomAnimation(500, null));
 			} else {
 				// Clearing the animation makes the bar disappear immediately instead of replaying
 				// an earlier one.
 				bottomBar.setAnimation(null);
 			}
 			bottomBar.setVisibility(View.GONE);
 		}
 	}

	/**
	 * Called on taps outside any PDF field, so a tap on the page shows or hides the page bar.
	 */
	private void togleBottomBar() {
		if(bottomBar.getVisibility() == View.VISIBLE) {
			hideBottomBar(true);
		} else {
			showBottomBar();
		}
 	}

	/**
	 * Writes the tapped field's background to a PNG, then opens one of two signature forms whose
	 * request codes setDataFromActivityResult listens for.
	 */
	private void showSignatureActivity(String filePath, String fieldExportValue, Bitmap bitmap) {

		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);

		// save the field background as PNG for the signature form
		FileOutputStream out = null;
		File imageBackground = null;
		String pathBackgroundBitmap = "";

		try {
			imageBackground = new File(mFrmMdcApp.getCacheDir(), "signbackground.png");
			// The previous background is deleted first so a failed write cannot leave an old image
			// behind.
			FileUtils.deleteQuietly(imageBackground);
			out = new FileOutputStream(imageBackground);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			// Reached only when the PNG was written; on failure the path stays empty and the
			// signature form still opens.
			pathBackgroundBitmap = imageBackground.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(e);
			Logger.d("Background Bitmap Not Found.");
		} finally {
			IOUtils.closeSilently(out);
		}

		try {
			Bundle extras = new Bundle();
			extras.putString("KEY_PDF", filePath);
			extras.putString("KEY_BACKGROUND_PNG", pathBackgroundBitmap);
			extras.putString("KEY_SIGN_FIELD_NAME", fieldExportValue);
			extras.putString("KEY_BACKGROUND_TEXT", mFrmMdcApp.getSignatureBackgroundText());

			// An empty config value selects the basic signature form with code 6759; any other
			// value selects the advanced form with code 8758.
			if(AppConfig.getInstance().getStringValue("namirialpromocodefromstring").isEmpty()) {
				mFrmMdcApp.showForm(FrmSignature.class, 6759, extras, true, false);
			} else {
				mFrmMdcApp.showForm(FrmSignatureAdvanced.class, 8758, extras, true, false);
			}

		} catch (Exception e) {
			Logger.e(e);
		}

		ProgressDialog.dismissWaitingDialog(500);
	}

	/**
	 * The core reloads the file from disk before the views update and redraw, so they render the
	 * new content.
	 */
	private void refreshPdf() {
		mCore.reload();
		mDocView.update();
		mDocView.refresh(true);
	}

	private void showPdf(final String pdfFileName) {

		// Handler per forzare il refresh del file pdf all'avvio dello stesso
		final MHandler refreshPdfHandler = new MHandler() {

			public void handleMessage(Message msg) {
				mDocView.refresh(true);
                mDocView.setVisibility(View.VISIBLE);
			}
		};

		// Mostro il File PDF
		try {
			// The core is created before the viewer because the page label, page count and adapter
			// below all read from it.
			mCore = new MuPDFCore(mFrmMdcApp, pdfFileName);
			// Field type 7 is the same type the click listener treats as a signature field, so
			// those fields get a translucent highlight.
			mCore.addHighlightFileType(7, Color.parseColor("#55F80000"));
			txtPage.setText(String.format("%d/%d", 1, mCore.countPages()));

			mDocView = new MuPDFReaderView(mFrmMdcApp) {

				@Override
				protected void onMoveToChild(int i) {
					super.onMoveToChild(i);
					// Child indexes are zero-based while the label is one-based; e.g. child 0 of 5
					// pages shows "1/5" and sets the seek bar to 0.
					i++;
					txtPage.setText(String.format("%d/%d", i, mCore.countPages()));
					sbPages.setProgress(i - 1);
				}
			};
			// The viewer starts hidden and is made visible by refreshPdfHandler after its first
			// refresh.
			mDocView.setVisibility(View.GONE);
            mDocView.setLinksEnabled(true, true);

			// link listener click
			mDocView.setOnClickLinkListener(new OnClickLinkListener() {

				@Override
				public void onClickInLinkRemote(LinkInfoRemote linkRemote) {}

				@Override
				public void onClickInLinkInternal(LinkInfoInternal linkInternal) {
					// Saves the current page before an internal link moves away, so Back can
					// return to it.
					mListOfLinkPdfPage.add(mDocView.getDisplayedViewIndex());
				}

				@Override
				public void onClickInLinkExternal(LinkInfoExternal linkExternal) {}
			});

			// field listener click
            OnClickFieldListener onClickFieldListener = new OnClickFieldListener() {

				@Override
				public void onClickInField(int currentPageIndex, String fieldExportValue, int fieldType, String fieldValue, Bitmap backgoundBitmap) {

					// 7: signature field
					if(fieldType == 7) {
						// An empty value means the field is unsigned and opens the signature form;
						// a signed field only shows a message.
						if(fieldValue.isEmpty()) {
							showSignatureActivity(pdfFileName, fieldExportValue, backgoundBitmap);
						} else {
							mFrmMdcApp.showDialog("Firma già apposta", mFrmMdcApp.getString(R.string.ok));
						}
					}
				}

				@Override
				public void onClickOutOfField() {
					togleBottomBar();
				}
			};

			mDocView.setAdapter(new MuPDFPageAdapter(mFrmMdcApp, mCore, onClickFieldListener));
			// The seek bar range is zero-based; e.g. a 5-page PDF gives a range of 0 to 4.
			sbPages.setMax(mCore.countPages() - 1);
			sbPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { /* Empty */ }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { /* Empty */ }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mDocView.moveTo(progress + 1);
				}
			});

			// Any earlier viewer is removed so only the current one is attached.
			pdfContentLLayout.removeAllViews();
			pdfContentLLayout.addView(mDocView);

			// All'avvio della pagina mando il refresh al PDF
			mDocView.setFitWidth(true);
			// The first refresh is posted 10 ms later instead of running immediately, after the
			// viewer has been added to the layout.
			refreshPdfHandler.sendEmptyMessageDelayed(0, 10);

		} catch (Throwable e) {
			Logger.e(e);
		}
	}
}
