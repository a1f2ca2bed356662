/*
 * Collects per-question summary rows and renders them either as an HTML page with inline CSS and
 * script links, or as an A4 PDF built with iText. Callers fill a SummaryRowGenerator (set values,
 * addRow, repeat), turn it into a SummaryRow with getSummaryRow, and pass that to addContent. They
 * then call getSummary, whose Summary writes the HTML or PDF file. Header and footer images are
 * looked up by lower-cased name in the download folder and used only if that file exists. The
 * outer object, its Summary and each generator's SummaryRow all share their lists by reference
 * rather than copying them.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * The Android context is used for localized strings, for reading assets and for the app's private
 * files folder.
 */
public class AppDataCollectionSummary implements AppConfig.ParamsKeys {

    /**
     * Placeholder that getHtmlFileContent writes into the page; getHtmlSummaryFile later swaps it
     * for the footer block, or for nothing.
     */
    private static final String FOOTER_MARKER = "%FOOTER%";
    /**
     * Placeholder written just after the opening body tag and later replaced by the header block,
     * or removed.
     */
    private static final String HEADER_MARKER = "%HEADER%";
    private static final String HTML_FILE_NAME = "summary.html";
    private static final String CSS_FILE_NAME = "summary.css";
    private static final String PDF_FILE_NAME = "summary.pdf";
    /**
     * Height in points of the header and footer rows; their images are scaled to exactly this
     * height.
     */
    private static final int PDF_HEADER_HEIGHT = 40;

    // Page margins
    private static final int PDF_LEFT_MARGIN = 20;
    /**
     * Margins in points, passed straight to the iText Document. The 80-point top and 70-point
     * bottom margins leave room for the 40-point header and footer tables, which onEndPage draws
     * outside the normal flow.
     */
    private static final int PDF_RIGHT_MARGIN = 50;
    private static final int PDF_BOTTOM_MARGIN = 70;
    private static final int PDF_TOP_MARGIN = 80;

    // Fonts
    private static final Font PDF_TAB_TITLE_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 14, Font.NORMAL);
    /**
     * Both fonts are static and shared, and pdfAddRowTable changes their color and size in place.
     * Every later PDF built in the process therefore starts from whatever values the previous
     * build left on them.
     */
    private static final Font PDF_TAB_CONTENT_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);

    // Colors
    private static final int PDF_CELL_BORDER_COLOR = Color.parseColor("#EEEEEE");
    /**
     * Android ARGB ints; getBaseColor converts them to iText colors when a cell border or
     * background is set.
     */
    private static final int PDF_IMG_CELL_BORDER_COLOR = Color.parseColor("#EEEEEE");
    /**
     * Set on every second emitted text row in pdfAddRowTable to give alternating shading.
     */
    private static final int PDF_CELL_ODD_BACKGROUND_COLOR = Color.parseColor("#EEEEEE");

    /**
     * iText page-event listener registered on the writer. After each page it draws the header
     * image with a page label and the footer image at fixed positions, if those images were found.
     */
    private class TableHeader extends PdfPageEventHelper {

        private PdfTemplate total;
        private String headerImgFileName = "";
        private String footerImgFileName = "";
        private String header;

        /**
         * Each name is resolved to download folder + "/" + lower-cased name, e.g. "Logo.PNG"
         * becomes "<download>/logo.png". The field stays empty when the name is null or empty, or
         * when the file is missing, and an empty field switches that drawing off in onEndPage.
         */
        public TableHeader(String headeImgFileName, String footerImgFileName) {
            if (headeImgFileName != null)
                if (headeImgFileName.length() > 0) {
                    String f = AppResources.getDownloadFolder() + "/" + headeImgFileName.toLowerCase();
                    if (new File(f).exists())
                        this.headerImgFileName = f;
                }
            if (footerImgFileName != null)
                if (footerImgFileName.length() > 0) {
                    String f = AppResources.getDownloadFolder() + "/" + footerImgFileName.toLowerCase();
                    if (new File(f).exists())
                        this.footerImgFileName = f;
                }
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public void onOpenDocument(PdfWriter writer, Document document) {
            total = writer.getDirectContent().createTemplate(30, 16);
        }

        /**
         * iText calls this once per finished page, including the last page during
         * document.close(). The tables are written to the direct content at absolute coordinates,
         * so they never push body content down.
         */
        public void onEndPage(PdfWriter writer, Document document) {
            if (headerImgFileName.length() > 0) {
                try {
                    // Table
                    PdfPTable table = new PdfPTable(2);
                    // Width is the A4 width (595 points) minus the document's right and left
                    // margins: 595 - 50 - 20 = 525 points. The int cast drops any fraction.
                    table.setTotalWidth((int) (PageSize.A4.getWidth() - document.rightMargin() - document.leftMargin()));
                    table.setLockedWidth(true);
                    table.getDefaultCell().setFixedHeight(PDF_HEADER_HEIGHT);

                    // Image
                    Image img = Image.getInstance(headerImgFileName);
                    // Scales the image so its height becomes PDF_HEADER_HEIGHT. For example, a
                    // 200-unit-tall image gets 40 / 200 * 100 = 20 percent.
                    img.scalePercent((float) PDF_HEADER_HEIGHT / img.getHeight() * 100f);
                    PdfPCell cell = new PdfPCell(img);
                    cell.setPadding(2f);
                    cell.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
                    cell.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell);

                    // Number Of Page
                    cell = new PdfPCell(new Phrase(String.format("Pagina %d", writer.getPageNumber()), PDF_TAB_CONTENT_FONT));
                    cell.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell);

                    // Rows 0 to -1 means all rows. The y value is the table's top edge: the A4
                    // height 842 minus PDF_LEFT_MARGIN, i.e. 822 points, 20 points below the top
                    // of the page.
                    table.writeSelectedRows(0, -1, PDF_LEFT_MARGIN, PageSize.A4.getHeight() - PDF_LEFT_MARGIN, writer.getDirectContent());
                } catch (Exception e) {
                    // onEndPage cannot throw checked exceptions, so image or table errors are
                    // wrapped as unchecked. They surface from document.add or close and are caught
                    // in getPdfSummaryFile, which then returns null.
                    throw new ExceptionConverter(e);
                }
            }

            if (footerImgFileName.length() > 0) {
                try {
                    // table
                    PdfPTable table = new PdfPTable(1);
                    table.setTotalWidth((int) (PageSize.A4.getWidth() - document.rightMargin() - document.leftMargin()));
                    table.setLockedWidth(true);
                    table.getDefaultCell().setFixedHeight(PDF_HEADER_HEIGHT);

                    // Image
                    Image img = Image.getInstance(footerImgFileName);
                    img.scalePercent((float) PDF_HEADER_HEIGHT / img.getHeight() * 100f);
                    PdfPCell cell = new PdfPCell(img);
                    cell.setPadding(2f);
                    cell.setBorderColor(getBaseColor(PDF_IMG_CELL_BORDER_COLOR));
                    cell.setBorder(PdfPCell.TOP);
                    table.addCell(cell);

                    // Write footer image
                    table.writeSelectedRows(0, -1, PDF_LEFT_MARGIN, 65f, writer.getDirectContent());
                } catch (Exception e) {
                    throw new ExceptionConverter(e);
                }
            }
        }
    }

    private Context context = null;
    /**
     * The same list object is handed to every Summary that getSummary creates, so rows added later
     * also appear in summaries already returned.
     */
    private ArrayList<SummaryRow> summaryRows = null;
    /**
     * Becomes true with the first accepted row and never goes back to false.
     */
    private boolean hasContent = false;


    public AppDataCollectionSummary(Context context) {
        this.context = context;
        summaryRows = new ArrayList<>();
        hasContent = false;
    }

    public boolean hasContent() {
        return hasContent;
    }

    /**
     * Only rows with some non-blank val1 or val2 text are kept, so a row whose values are all
     * empty or whitespace is silently dropped.
     */
    public void addContent(SummaryRow summaryRow) {
        if (summaryRow.hasConten()) {
            hasContent = true;
            summaryRows.add(summaryRow);
        }
    }

    /**
     * Inserts at pos via ArrayList.add(int, E), which throws IndexOutOfBoundsException unless 0 <=
     * pos <= current size.
     */
    public void addContent(SummaryRow summaryRow, int pos) {
        if (summaryRow.hasConten()) {
            hasContent = true;
            summaryRows.add(pos, summaryRow);
        }
    }

    /**
     * When no row was accepted, a placeholder row is built around an empty Question with its
     * header hidden, carrying the localized not-found message as val1. Because that row sets
     * hasContent, a second call adds no second placeholder.
     */
    public Summary getSummary() {
        // If summary does not contain content, we must create
        // an SummaryRow with message not found
        if (!hasContent) {
            Question q = new Question();
            SummaryRowGenerator sg = new SummaryRowGenerator(q, true);
            sg.setVal1(context.getString(R.string.msgSummaryDataNotFound));
            sg.addRow();
            SummaryRow sr = sg.getSummaryRow();
            addContent(sr);
        }
        return new Summary(summaryRows);
    }

    public static SummaryRowGenerator getSummaryRowGenerator(Question q, boolean hideQuestionHeader) {
        return new SummaryRowGenerator(q, hideQuestionHeader);
    }

    /*
    LOCAL FUNCTIONS
    */
    private static boolean containsImageFileName(String s) {
        // Case-sensitive substring test. The extension may appear anywhere except at index 0:
        // "a.jpg.txt" matches, while "photo.JPG" and ".png" do not.
        return s.indexOf(".jpg") > 0 || s.indexOf(".png") > 0 || s.indexOf(".bmp") > 0 || s.indexOf(".gif") > 0;
    }

    /*
    STATIC FUNCTIONS
    */
    public static String getValContent(String s, boolean isHtml, boolean isBTPrint) {
        if (containsImageFileName(s))
            if (isHtml)
                s = String.format("<img class='valimg' src='file://%s'/>", s);
            else if (!isBTPrint) {
                s = "Acquisita sul dispositivo";
            }

        return s;
    }

    /**
     * Joins the non-empty values of the table fields the question lists for its summary, separated
     * by ", ". For fields [2, 5] holding "Rossi" and "" the result is "Rossi". The result is empty
     * when the question has no summary, tg is null, or every listed field is empty; callers then
     * fall back to val1.
     */
    private static String getValTabGen(Question q, TabGen tg) {
        String val = "";

        if (q.isSummaryPresent())
            if (tg != null) {
                ArrayList<Integer> summFieldsIdx = q.getSummaryTabGenFields();
                int i = 0;
                int max = summFieldsIdx.size();
                while (i < max) {
                    int fIdx = summFieldsIdx.get(i);
                    String fieldVal = tg.getVal(fIdx);
                    if (fieldVal.length() > 0)
                        val = String.format("%s%s%s", val, val.length() == 0 ? "" : ", ", fieldVal);
                    i++;
                }
            }

        Logger.d("GetValTabGen OF: " + q.getDesc() + "  " + val);

        return val;
    }

    private static BaseColor getBaseColor(int color) {
        // Fallback used when the conversion throws: a BaseColor built from the int 0.
        BaseColor baseColor = new BaseColor(0);

        try {
            baseColor = new BaseColor(color);
        } catch (Exception e) {
            Logger.d("Unable to return BaseColor of: " + color);
        }

        return baseColor;
    }

    /**
     * The color is expected as hex digits without '#', because one is prefixed here: "336699"
     * parses as "#336699". A value that already starts with '#', or is null, fails to parse, and
     * the defaultColor result is returned instead.
     */
    private static BaseColor getBaseColor(String color, int defaultColor) {
        BaseColor baseColor = getBaseColor(defaultColor);

        try {
            baseColor = new BaseColor(Color.parseColor("#" + color));
        } catch (Exception e) {
            Logger.d("Unable to return BaseColor of: #" + color);
        }

        return baseColor;
    }

    /**
     * Inner class, so it reads the outer context for the files folder and assets. It wraps the
     * outer object's row list itself, not a copy.
     */
    public class Summary implements Serializable {

        private static final long serialVersionUID = 2348711687629668345L;

        private ArrayList<SummaryRow> summaryRows = null;

        private Summary(ArrayList<SummaryRow> summaryRows) {
            this.summaryRows = summaryRows;
        }

        /**
         * The title colors are inserted right after a '#', so callers must pass bare hex digits.
         * The selectors (title, icon, text, content, val1, val2, val3, valimg) match the markup
         * built in getHtmlFileContent and getHtmlSummaryFile.
         */
        private StringBuilder getCssContent(String titleFontColor, String titleBackgroundColor, String titleBorderColor) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n * {");
            sb.append("\n    -webkit-tap-highlight-color: rgba(0, 0, 0, 0);");
            sb.append("\n }");
            sb.append("\n html, body {");
            sb.append("\n \tmargin:0;");
            sb.append("\n \tpadding-top:8px;");
            sb.append("\n \tpadding-bottom:0px;");
            sb.append("\n \tpadding-left:4px;");
            sb.append("\n \tpadding-right:0px;");
            sb.append("\n }");
            sb.append("\n body {");
            sb.append("\n \tcolor:#757575;");
            sb.append("\n }");
            sb.append("\n a {");
            sb.append("\n \toutline:0;");
            sb.append("\n }");
            sb.append("\n div.title {");
            sb.append("\n \tcolor:#" + titleFontColor + ";");
            sb.append("\n \tbackground-color:#" + titleBackgroundColor + ";");
            sb.append("\n }");
            sb.append("\n div.title > div.text {");
            sb.append("\n \tmin-height:32px;");
            sb.append("\n \tborder-bottom:1px #" + titleBorderColor + " solid;");
            sb.append("\n \tmargin-bottom:5px;");
            sb.append("\n \tfont-size:14px;");
            sb.append("\n \tfont-weight:bold;");
            sb.append("\n }");
            sb.append("\n div.title > div.icon {");
            sb.append("\n \tfloat:left;");
            sb.append("\n \twidth:24px;");
            sb.append("\n \theight:24px;");
            sb.append("\n }");
            sb.append("\n div.title > div.icon > img {");
            sb.append("\n \twidth:24px;");
            sb.append("\n \theight:24px;");
            sb.append("\n }");
            sb.append("\n div.content {");
            sb.append("\n \tfont-size:14px;");
            sb.append("\n \tmargin-bottom:10px;");
            sb.append("\n }");
            sb.append("\n div.title > div.text, div.content {");
            sb.append("\n \tmargin-right:10px;");
            sb.append("\n \tmargin-left:40px;");
            sb.append("\n \tline-height:25px;");
            sb.append("\n }");
            sb.append("\n table {");
            sb.append("\n \twidth:100%;");
            sb.append("\n \tborder-spacing: 0;");
            sb.append("\n \tborder-collapse: collapse;");
            sb.append("\n }");
            sb.append("\n table td {");
            sb.append("\n \tvertical-align:middle;");
            sb.append("\n }");
            sb.append("\n table tr:nth-child(even) td {");
            sb.append("\n \t border-bottom-style: solid;");
            sb.append("\n \t border-width: 1px;");
            sb.append("\n \t border-color: #F6F6F6;");
            sb.append("\n }");
            sb.append("\n table td.val1 {");
            sb.append("\n \tvertical-align:middle;");
            sb.append("\n }");
            sb.append("\n table td.val2 {");
            sb.append("\n \tpadding-left:40px;");
            sb.append("\n \tvertical-align:middle;");
            sb.append("\n }");
            sb.append("\n table td.val3 {");
            sb.append("\n \twidth:1%;");
            sb.append("\n }");
            sb.append("\n table td.val3 img {");
            sb.append("\n \twidth:32px;");
            sb.append("\n \theight:32px;");
            sb.append("\n \tvertical-align:middle;");
            sb.append("\n }");
            sb.append("\n table img.valimg {");
            sb.append("\n \twidth:100%;");
            sb.append("\n \tmargin-top:7px;");
            sb.append("\n }");

            return sb;
        }

        /**
         * Writes the same CSS to summary.css in the app's files folder. A failed write is only
         * logged, and the File is still returned.
         */
        private File createCssContent(String fontColor, String titleBackgroundColor, String borderColor) {
            StringBuilder sb = getCssContent(fontColor, titleBackgroundColor, borderColor);

            File f = new File(context.getFilesDir(), CSS_FILE_NAME);
            try (FileOutputStream fileOut = new FileOutputStream(f)) {
                fileOut.write(sb.toString().getBytes());
            } catch (Exception e) {
                Logger.e(e);
            }

            return f;
        }

        /**
         * Returns a WebView asset path. A question with idd > 0 gets the icon for its type, e.g.
         * type 3 gives ab_type_3.png; a null question or one with idd <= 0 gets the spacer image.
         */
        private String getQuestionImageName(Question q) {
            String imageName;
            if (q != null)
                if (q.getIdd() > 0)
                    imageName = "/android_asset/summary/ab_type_" + q.getTipo() + ".png";
                else
                    imageName = "/android_asset/summary/ab_type_spacer.png";
            else
                imageName = "/android_asset/summary/ab_type_spacer.png";

            return imageName;
        }

        /**
         * Reads the type icon from assets as bytes for the PDF. On any failure, including a null
         * question, it logs and returns an empty array. Image.getInstance then throws in
         * pdfAddRowTable, which catches it and adds no icon cell.
         */
        private byte[] getQuestionImageBytes(Question q) {
            byte bytes[] = new byte[0];
            String openAssetFile = "";

            try {
                openAssetFile = "summary/ab_type_" + q.getTipo() + ".png";
                InputStream mIn = context.getAssets().open(openAssetFile);
                bytes = IOUtils.toByteArray(mIn);
            } catch (Exception e) {
                Logger.w("AppDatacollectionSummary.getQuestionImageBytes unable to retrieve bytes from file " + openAssetFile);
            }

            return bytes;
        }

        /**
         * Builds the whole page in memory: inline CSS, then the header marker, then for each row
         * an optional title block followed by a value table, then the footer marker. The markers
         * are resolved later by getHtmlSummaryFile.
         */
        private String getHtmlFileContent() {
            StringBuilder buffer = new StringBuilder();

            // Get values from configuration
            AppConfig appConfig = AppConfig.getInstance();
            String titleBackgroundColor = appConfig.getStringValue("guicustomsummarytitlebackgroundcolor");
            String titleBorderColor = appConfig.getStringValue("guicustomsummarytitlebordercolor");
            String titleFontColor = appConfig.getStringValue("guicustomsummarytitletextcolor");
            // Tolgo il carattere # all'inizio del colore
            titleBackgroundColor = titleBackgroundColor.startsWith("#") ? titleBackgroundColor.substring(1) : titleBackgroundColor;
            titleBorderColor = titleBorderColor.startsWith("#") ? titleBorderColor.substring(1) : titleBorderColor;
            titleFontColor = titleFontColor.startsWith("#") ? titleFontColor.substring(1) : titleFontColor;

            buffer.append("\n   <!DOCTYPE html>");
            buffer.append("\n   <html>");
            buffer.append("\n   <head>");
            buffer.append("\n       <meta charset='UTF-8'/>");
            buffer.append("\n       <style type='text/css'>");
            // Output some meta and inline style elements
            buffer.append(getCssContent(titleFontColor, titleBackgroundColor, titleBorderColor).toString());
            buffer.append("\n\t\t</style>");
            buffer.append("\n   </head>");
            buffer.append("\n   <body>");
            // Aggiungo un'area destinata all'immagine di header.
            buffer.append(HEADER_MARKER);
            for (SummaryRow sr : summaryRows) {
                Question q = sr.getQ();

                if (!sr.isHideQuestionHeader()) {
                    // Titolo della pagina
                    if (sr.getQ().getIdd() > 0 && !sr.getQ().isHideGotoInSummary()) {
                        // Con link per posizionarsi sulla domanda
                        buffer.append("\n   <div class='title' onClick='htmlsummary.goToQuestion(" + sr.getQ().getIdd() + ")'>");
                        buffer.append("\n       <div class='icon'><img src='" + getQuestionImageName(q) + "' alt=''/></div>");
                        buffer.append("\n       <div class='text'>" + q.getDesc() + "</div>");
                        buffer.append("\n   </div>");
                    } else {
                        // Senza link
                        buffer.append("\n   <div class='title'>");
                        buffer.append("\n       <div class='icon'><img src='" + getQuestionImageName(q) + "' alt=''/></div>");
                        buffer.append("\n       <div class='text'>" + q.getDesc() + "</div>");
                        buffer.append("\n   </div>");
                    }
                }

                // Contenuto del riepilogo
                buffer.append("\n\t\t<div class='content'>");
                buffer.append("\n\t\t\t<table>");
                ArrayList<SummaryRowValue> summaryRowValueList = sr.getSummaryRowValueList();
                for (SummaryRowValue summaryRowValue : summaryRowValueList) {
                    boolean hasVal1 = summaryRowValue.getVal1().length() > 0;
                    boolean hasVal2 = summaryRowValue.getVal2().length() > 0;
                    // The detail icon is shown only when both the table definition and the record
                    // exist, and the definition has more than one field.
                    boolean hasTg = summaryRowValue.getTgDef() != null && summaryRowValue.getTg() != null && summaryRowValue.getTgDef().hasMoreOneFields();
                    buffer.append("\n\t\t\t\t<tr>");
                    if (hasVal1) {
                        String valTabGen = getValTabGen(sr.getQ(), summaryRowValue.getTg());
                        // A non-empty table-field summary replaces val1. Otherwise val1 is passed
                        // through getValContent, so an image path becomes an inline img.
                        buffer.append("\n\t\t\t\t\t<td class='val1'>" + (valTabGen.length() == 0 ? getValContent(summaryRowValue.getVal1(), true, false) : valTabGen) + "</td>");
                        // Cella vuota in corrispondenza della colonna dell'icona di dettaglio
                        if (hasVal2 && hasTg) buffer.append("\n\t\t\t\t\t<td></td>");
                    }
                    if (hasVal2) {
                        // val2 always gets its own table row. When val1 is empty, this closes the
                        // row that was just opened, leaving an empty tr before the val2 row.
                        buffer.append("\n\t\t\t\t</tr>");
                        buffer.append("\n\t\t\t\t<tr>");
                        buffer.append("\n\t\t\t\t\t<td class='val2'>" + getValContent(summaryRowValue.getVal2(), true, false) + "</td>");
                        if (hasTg)
                            buffer.append("\n\t\t\t\t\t<td class='val3'><a href='javascript:htmlsummary.showRecordDetail(\"" +
                                                  summaryRowValue.getTg().getTabName() + "\",\"" + summaryRowValue.getTg().getKey() + "\");'>" +
                                                  "<img src='/android_asset/summary/record_detail.png' alt=''/></a></td>");
                    } else if (hasTg)
                        buffer.append("\n\t\t\t\t\t<td class='val3'><a href='javascript:htmlsummary.showRecordDetail(\"" +
                                              summaryRowValue.getTg().getTabName() + "\",\"" + summaryRowValue.getTg().getKey() + "\");'>" +
                                              "<img src='/android_asset/summary/record_detail.png' alt=''/></a></td>");

                    buffer.append("\n\t\t\t\t</tr>");
                }
                buffer.append("\n\t\t\t</table>");
                buffer.append("\n\t\t</div>");

            }
            // Aggiungo un'area destinata all'immagine di footer.
            buffer.append(FOOTER_MARKER);
            buffer.append("\n   </body>");
            buffer.append("\n</html>");

            // Sostituisco ?? con il carattere accentato corretto.
            String html = buffer.toString();
            html = StringUtils.replace(html, "??", "&agrave;");
            html = StringUtils.replace(html, "??", "&egrave;");
            html = StringUtils.replace(html, "??", "&egrave;");
            html = StringUtils.replace(html, "??", "&igrave;");
            html = StringUtils.replace(html, "??", "&ograve;");
            html = StringUtils.replace(html, "??", "&ugrave;");

            return html;
        }

        /**
         * These overloads pass empty image names, which leave no header or footer image, and a
         * null destination, which selects summary.html in the download folder.
         */
        public File getHtmlSummaryFile() {
            return getHtmlSummaryFile("", "", null);
        }

        public File getHtmlSummaryFile(File destinationFile) {
            return getHtmlSummaryFile("", "", destinationFile);
        }

        public File getHtmlSummaryFile(String headerFileName, String footerFileName) {
            return getHtmlSummaryFile(headerFileName, footerFileName, null);
        }

        /**
         * Builds the page, then resolves the markers. A header image found in the download folder
         * becomes a full-width image table followed by an empty title bar with the spacer icon;
         * the footer uses the same parts in reverse order. Any marker left unresolved is removed.
         * Write errors are only logged, and the destination File is returned either way.
         */
        public File getHtmlSummaryFile(String headerFileName, String footerFileName, File destinationFile) {
            String html = getHtmlFileContent();

            // Gestisco l'immagine di header
            String folder = AppResources.getDownloadFolder();
            if (headerFileName != null)
                if (headerFileName.length() > 0) {
                    String f = folder + "/" + headerFileName.toLowerCase();
                    File file = new File(f);
                    if (file.exists()) {
                        // "%" is passed as an argument because a literal percent sign in the
                        // format string would be read as a format specifier; the output is
                        // "width:100%".
                        String img = String.format("<img src='%s' style='width:100%s'/>", f, "%");
                        String imgType = String.format("    <div class='icon'><img src='%s' alt=''/></div>", getQuestionImageName(null));
                        html = StringUtils.replace(html, HEADER_MARKER, String.format("<table class='mainTable' border='0' cellpadding='3' cellspacing='0'><tr><td>%s</td></tr></table><br/><div class='title'>%s    <div class='text'></div></div><br/>", img, imgType));
                    }
                }

            // Gestisco l'immagine di footer
            if (footerFileName != null)
                if (footerFileName.length() > 0) {
                    String f = folder + "/" + footerFileName.toLowerCase();
                    File file = new File(f);
                    if (file.exists()) {
                        String imgType = String.format("    <div class='icon'><img src='%s' alt=''/></div>", getQuestionImageName(null));
                        String img = String.format("<img src='%s' style='width:100%s'/>", f, "%");
                        html = StringUtils.replace(html, FOOTER_MARKER, String.format("<br/><div class='title'>%s    <div class='text'></div></div><br/><table class='mainTable' border='0' cellpadding='3' cellspacing='0'><tr><td>%s</td></tr></table><br/>", imgType, img));
                    }
                }

            // Removes any marker whose image was not requested or not found, so none reaches the
            // saved page.
            html = StringUtils.replace(html, HEADER_MARKER, "");
            html = StringUtils.replace(html, FOOTER_MARKER, "");

            // Save in a file
            File destFile = destinationFile == null ? new File(AppResources.getDownloadFolder(), HTML_FILE_NAME) : destinationFile;
            try (FileOutputStream fileOut = new FileOutputStream(destFile)) {
                fileOut.write(html.getBytes());
            } catch (Exception e) {
                Logger.e(e);
            }

            return destFile;
        }

        private PdfPTable pdfGetMainTable(Document document) {
            // Single-column table spanning the full text width; each of its rows holds one cell,
            // which may contain several question tables.
            PdfPTable mainTable = new PdfPTable(1);
            mainTable.setWidthPercentage(100);
            return mainTable;
        }

        private PdfPCell pdfGetMainTableCell() {
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            // Cells have no border, so only the nested question tables' own borders and shading
            // are visible.
            cell.setPadding(8); // Padding between question's table
            return cell;
        }

        private void pdfMainTableAddRow(PdfPTable mainTable, PdfPCell cell) {
            mainTable.addCell(cell);
            // completeRow closes the row; with one column, each call yields one row for the given
            // cell.
            mainTable.completeRow();
        }

        /**
         * Appends a two-column table (10% icon column, 90% text column) to mainCell. The first row
         * is an optional title; then each raw data string adds one or two text rows with
         * alternating shading. An image path that cannot be loaded throws out of this method,
         * which aborts the whole PDF.
         */
        private void pdfAddRowTable(PdfPCell mainCell, SummaryRow sr) throws Exception {
            PdfPTable rowTable = new PdfPTable(2);
            rowTable.setWidthPercentage(100);
            rowTable.setWidths(new float[]{0.10f, 0.90f});

            // Html.fromHtml strips markup so the PDF shows plain text.
            String title = Html.fromHtml(sr.getQ().getDesc()).toString();

            ArrayList<String> summaryRawRowData = sr.getSummaryRawDataStringList();

            // Title
            AppConfig appConfig = AppConfig.getInstance();
            String bgColor = appConfig.getStringValue("guicustomsummarytitlebackgroundcolor");
            String brdColor = appConfig.getStringValue("guicustomsummarytitlebordercolor");
            String fontColor = appConfig.getStringValue("guicustomsummarytitletextcolor");
            if (!sr.isHideQuestionHeader()) {
                // Sets the color on the shared static title font. The config value goes to
                // getBaseColor unchanged, so only a bare hex value is applied; anything else falls
                // back to black.
                PDF_TAB_TITLE_FONT.setColor(getBaseColor(fontColor, Color.BLACK));
                PdfPCell cell;

                // Colonna dell'icona
                try {
                    byte[] imgBtyes = getQuestionImageBytes(sr.getQ());
                    Image img = Image.getInstance(imgBtyes);
                    img.scaleToFit(22, 22);
                    img.setAlignment(Image.MIDDLE);
                    cell = new PdfPCell(img);
                    cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                    cell.setBorder(Rectangle.NO_BORDER);
                    rowTable.addCell(cell);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Colonna del testo
                cell = new PdfPCell(new Phrase(title, PDF_TAB_TITLE_FONT));
                cell.setPaddingBottom(10);
                cell.setUseAscender(true);
                cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                cell.setBorderWidthBottom(1);
                cell.setBorder(PdfPCell.BOTTOM);
                cell.setBackgroundColor(getBaseColor(bgColor, Color.LTGRAY));
                cell.setBorderColor(getBaseColor(brdColor, Color.DKGRAY));
                rowTable.addCell(cell);
            }

            Image img;
            PdfPCell cell;
            // Content text color is set on the shared font once per question table.
            PDF_TAB_CONTENT_FONT.setColor(getBaseColor(Color.DKGRAY));
            boolean rowColor = true;
            boolean previousRowWasSingleLine = false;
            for (String variable : summaryRawRowData) {
                // Each raw string holds val1 and, optionally, "\n" plus val2; tokens are read here
                // with indices 1 and 2.
                StringTokenizerUtils st = new StringTokenizerUtils(variable, "\n");
                int stSize = st.size();
                String val1 = "";
                String val2 = "";

                if (stSize > 0) {
                    val1 = st.getString(1);
                    val1 = Html.fromHtml(val1).toString();
                    PDF_TAB_CONTENT_FONT.setSize(12);
                }

                if (stSize > 1) {
                    val2 = st.getString(2);
                    val2 = Html.fromHtml(val2).toString();
                    // The size is set on the shared font before either phrase is built, so when a
                    // second line exists the font is already at 10 when val1's phrase is created.
                    PDF_TAB_CONTENT_FONT.setSize(10);
                }

                // Icon cell
                cell = new PdfPCell(new Phrase(""));
                cell.setBorder(Rectangle.NO_BORDER);
                rowTable.addCell(cell);

                // Text cell
                if (containsImageFileName(val1)) {
                    img = Image.getInstance(val1);
                    img.scaleToFit(300, 300);
                    img.setAlignment(Image.MIDDLE);
                    cell = new PdfPCell(img);
                    cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                    cell.setPadding(4);
                } else {
                    cell = new PdfPCell(new Phrase(val1, PDF_TAB_CONTENT_FONT));
                    cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                    cell.setPaddingBottom(6);
                    // A two-line entry's first line is indented by 20 only when an earlier entry
                    // in this table was single-line.
                    if (stSize > 1) cell.setPaddingLeft(previousRowWasSingleLine ? 20 : 0);
                }
                cell.setBorder(Rectangle.NO_BORDER);
                // The flag flips before each emitted row and starts true, so the first row is
                // unshaded, the second shaded, the third unshaded, and so on across val1 and val2
                // rows.
                rowColor = !rowColor;
                if (rowColor) cell.setBackgroundColor(getBaseColor(PDF_CELL_ODD_BACKGROUND_COLOR));
                rowTable.addCell(cell);
                rowTable.completeRow();

                if (stSize > 1) {
                    // Icon cell
                    cell = new PdfPCell(new Phrase(""));
                    cell.setBorder(Rectangle.NO_BORDER);
                    rowTable.addCell(cell);

                    // Text cell
                    cell = new PdfPCell(new Phrase(val2, PDF_TAB_CONTENT_FONT));
                    // Indent secondary description if strings are separate lines
                    cell.setPaddingLeft(previousRowWasSingleLine ? 40 : 20);
                    cell.setPaddingBottom(6);
                    cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                    cell.setBorder(Rectangle.NO_BORDER);
                    rowColor = !rowColor;
                    if (rowColor) cell.setBackgroundColor(getBaseColor(PDF_CELL_ODD_BACKGROUND_COLOR));
                    rowTable.addCell(cell);
                    rowTable.completeRow();

                }

                // Once set, the flag stays true for the rest of this question's entries.
                if (stSize == 1) previousRowWasSingleLine = true;
            }

            // The question table is added inside the shared main cell, so rows with a hidden
            // header join the previous question's cell.
            mainCell.addElement(rowTable);
        }

        public File getPdfSummaryFile() {
            return getPdfSummaryFile("", "", null);
        }

        public File getPdfSummaryFile(File destinationFile) {
            return getPdfSummaryFile("", "", destinationFile);
        }

        public File getPdfSummaryFile(String headerFileName, String footerFileName) {
            return getPdfSummaryFile(headerFileName, footerFileName, null);
        }

        /**
         * Writes the PDF to destinationFile, or to summary.pdf in the download folder when it is
         * null. Each row with a visible header first closes the current main cell as a row and
         * starts a new one, while rows with a hidden header go into the current cell; the first
         * visible header therefore closes an empty initial cell. Any exception is logged and null
         * is returned.
         */
        public File getPdfSummaryFile(String headerFileName, String footerFileName, File destinationFile) {
            File destFile = null;

            destFile = destinationFile == null ? new File(AppResources.getDownloadFolder(), PDF_FILE_NAME) : destinationFile;
            try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                // Instantiate PDF document
                Document document = new Document(PageSize.A4, PDF_LEFT_MARGIN, PDF_RIGHT_MARGIN, PDF_TOP_MARGIN, PDF_BOTTOM_MARGIN);
                PdfWriter writer = PdfWriter.getInstance(document, fileOutputStream);
                // The page event must be registered before document.open(), so that onOpenDocument
                // and every onEndPage call reach it.
                writer.setPageEvent(new TableHeader(headerFileName, footerFileName));

                document.open();

                PdfPTable mainTable = pdfGetMainTable(document);
                PdfPCell mainTableCell = pdfGetMainTableCell();
                for (SummaryRow sr : summaryRows) {
                    if (!sr.isHideQuestionHeader()) {
                        pdfMainTableAddRow(mainTable, mainTableCell);
                        mainTableCell = pdfGetMainTableCell();
                    }
                    pdfAddRowTable(mainTableCell, sr);
                }

                // Add the last table previously created
                pdfMainTableAddRow(mainTable, mainTableCell);

                document.add(mainTable);

                // Closing finishes the last page, firing onEndPage for it, and writes the file
                // before the stream closes.
                document.close();

            } catch (Exception e) {
                Logger.e(e);
                destFile = null;
            }

            return destFile;
        }

        public ArrayList<SummaryRow> getSummaryRows() {
            // Returns the live list shared with the outer object.
            return summaryRows;
        }
    }

    /**
     * Built only through SummaryRowGenerator. It holds the question, whether the title block is
     * hidden, the generator's value list and a free-form tag.
     */
    public static class SummaryRow implements Serializable {

        private static final long serialVersionUID = -4325990170729554816L;

        private String tag = "";
        private Question q = null;
        private ArrayList<SummaryRowValue> listOfSummaryRowValue = null;
        private boolean hideQuestionHeader = false;

        /**
         * Keeps the generator's list object itself, so values added to the generator afterwards
         * also appear in this row.
         */
        private SummaryRow(Question mCurrentQuestion, boolean hideQuestionHeader, ArrayList listOfSummaryRowValue) {
            this.q = mCurrentQuestion;
            this.hideQuestionHeader = hideQuestionHeader;
            this.listOfSummaryRowValue = listOfSummaryRowValue;
        }

        public Question getQ() {
            return q;
        }

        /**
         * Each value becomes one string: val1 (or, when val1 is non-empty, the table-field summary
         * if that is non-empty), plus "\n" and val2 when present. For val1 "Yes" and val2 "note"
         * the result is "Yes\nnote". A value with both parts empty still adds "", which
         * pdfAddRowTable renders as one empty row.
         */
        public ArrayList<String> getSummaryRawDataStringList() {

            ArrayList<String> mStringList = new ArrayList<>();

            for (SummaryRowValue value : listOfSummaryRowValue) {
                String vals = "";
                String val1OrTabGen = getValTabGen(q, value.getTg());
                if (value.getVal1().length() > 0) {
                    vals = val1OrTabGen.length() == 0 ? value.getVal1() : val1OrTabGen;
                }
                if (value.getVal2().length() > 0) {
                    vals += (vals.length() > 0 ? "\n" : "") + value.getVal2();
                }
                mStringList.add(vals);
            }

            return mStringList;
        }

        public ArrayList<SummaryRowValue> getSummaryRowValueList() {
            return listOfSummaryRowValue;
        }

        /**
         * The builder accumulates across values, so this returns true as soon as any value has
         * non-blank val1 or val2; an empty list returns false.
         */
        public boolean hasConten() {
            StringBuilder stringBuilder = new StringBuilder();
            for (SummaryRowValue value : listOfSummaryRowValue) {
                stringBuilder.append(StringUtils.trim(value.getVal1()));
                stringBuilder.append(StringUtils.trim(value.getVal2()));
                if (stringBuilder.length() > 0)
                    return true;
            }
            return false;
        }

        public boolean isHideQuestionHeader() {
            return hideQuestionHeader;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public String toString() {
            return "SummaryRow{" +
                   "mCurrentQuestion=" + q +
                   ", tag='" + tag + '\'' +
                   ", listOfSummaryRowValue=" + listOfSummaryRowValue +
                   '}';
        }
    }

    /**
     * One line pair of a summary row, optionally tied to a table record. All fields are set once
     * in the private constructor.
     */
    public static class SummaryRowValue implements Serializable {

        private static final long serialVersionUID = -6225990170729556486L;

        private String val1 = "";
        private String val2 = "";
        private TabGenDef tgDef = null;
        private TabGen tg = null;

        private SummaryRowValue(String val1, String val2, TabGenDef tgDef, TabGen tg) {
            this.val1 = val1;
            this.val2 = val2;
            this.tgDef = tgDef;
            this.tg = tg;
        }

        public String getVal1() {
            return val1;
        }

        public String getVal2() {
            return val2;
        }

        public TabGenDef getTgDef() {
            return tgDef;
        }

        public TabGen getTg() {
            return tg;
        }
    }

    /**
     * Use it in this order: set val1, val2 and optionally a table record, then call addRow; repeat
     * for each value, and call getSummaryRow last.
     */
    public static class SummaryRowGenerator {

        private String val1, val2;
        private TabGenDef tabgendef;
        private TabGen tabgen;
        private Question q = null;
        private ArrayList<SummaryRowValue> listOfSummaryRowValue = null;
        private boolean hideQuestionHeader = false;

        private SummaryRowGenerator(Question q, boolean hideQuestionHeader) {
            this.q = q;
            this.hideQuestionHeader = hideQuestionHeader;
            listOfSummaryRowValue = new ArrayList<>();
            resetSubValuesFields();
        }

        /**
         * The table definition is not cleared here, so one set through setValTable carries into
         * every later value, while the record is cleared after each addRow.
         */
        private void resetSubValuesFields() {
            val1 = "";
            val2 = "";
            tabgen = null;
        }

        public void setVal1(String val1) {
            this.val1 = val1;
        }

        public void setVal2(String val2) {
            this.val2 = val2;
        }

        public void setValTable(TabGenDef tabgendef, TabGen tg) {
            this.tabgendef = tabgendef;
            tabgen = tg;
        }

        public void addRow() {
            SummaryRowValue value = new SummaryRowValue(val1, val2, tabgendef, tabgen);
            // The current fields are captured into an immutable value, then cleared for the next
            // one.
            listOfSummaryRowValue.add(value);
            // reset
            resetSubValuesFields();
        }

        public SummaryRow getSummaryRow() {
            // Passes the generator's own list, so rows added after this call also show up in the
            // returned SummaryRow.
            return new SummaryRow(q, hideQuestionHeader, listOfSummaryRowValue);
        }
    }
}
