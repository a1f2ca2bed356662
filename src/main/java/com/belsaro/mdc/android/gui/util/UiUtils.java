/*
 * Static helpers for the UI layer. They cover screen size and unit conversion, and handing files
 * to other apps through a FileProvider once a storage permission is granted. They also launch
 * companion apps with the logged-in user's server credentials or offer a store download, build
 * tinted, greyscale, faded or letter-icon images, and provide an input filter that rejects certain
 * characters. The sharing and opening helpers cast the context to FrmModel, so they need a context
 * of that type. Their real work runs later, in the permission callback, not at call time.
 */
package com.belsaro.mdc.android.gui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.amulyakhare.textdrawable.TextDrawable;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class UiUtils implements AppConfig.ParamsKeys {

    /**
     * Private, so the class is used only through its static methods.
     */
    private UiUtils() {

    }

    /**
     * Get the size of android display
     *
     * @return Point.x = display width, Point.y = display height
     */
    public static Point getDisplaySize(final Context ctx) {
        Point displaySize = new Point();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize fills the given Point in place, which is why a fresh Point is created just
        // before the call.
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Converts dp to px value
     *
     * @param context the context
     * @param dip     the dp value
     * @return the px value
     */
    public static int dipToPixel(final Context context, float dip) {
        // applyDimension scales by display density and returns a float, and the cast truncates it.
        // At density 1.5, 10dp gives 15px, but 7dp gives 10.5, which becomes 10px.
        int pixel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                context.getResources().getDisplayMetrics());

        return pixel;
    }

    /**
     * Converts sp to px value
     *
     * @param context the context
     * @param sp      the sp value
     * @return the px value
     */
    public static int spToPixel(final Context context, float sp) {
        // Scales by the scaled density, which also follows the user's font-size setting. At a
        // scaled density of 2.0, 14sp gives 28px; fractions are truncated as in dipToPixel.
        int pixel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics());


        return pixel;
    }

    /**
     * Wraps the single file in a list and delegates. A null attachment becomes a one-element list
     * holding null, which the list version skips.
     */
    public static void shareContent(final Context context, String subject, String text, File attachment, String mimetype) {
        try {
            ArrayList<File> listAttachment = new ArrayList<File>();
            listAttachment.add(attachment);
            shareContent(context, subject, text, listAttachment, mimetype);
        } catch (Exception e) {
            // Only failures raised before the permission request reach this handler, such as a
            // context that is not a FrmModel. Errors inside the later callback are logged there.
            Logger.e(e);
        }
    }

    /**
     * Requests write storage permission. Only once it is granted does it build one
     * ACTION_SEND_MULTIPLE intent carrying the subject, the HTML-parsed text and every non-null
     * attachment as a content URI. On denial nothing happens and nothing is reported. The cast to
     * FrmModel sits outside any try block, so a context of another type throws to the caller.
     */
    public static void shareContent(final Context context, String subject, String text, ArrayList<File> attachments, String mimetype) {
        // Request permission to read/write shared content
        ((FrmModel) context).getPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new FrmModelRequestPermissionCallback() {
                    @Override
                    public void onPermissionDenied(int requestCode) {

                    }

                    @Override
                    public void onPermissionGranted(int requestCode) {
                        try {

                            // Is there some attachment?
                            boolean withAttachment = false;

                            // Attachment uri
                            ArrayList<Uri> uris = new ArrayList<>();

                            // A null list still sends the intent, carrying text only and no
                            // stream.
                            if (attachments != null) {
                                // Parse attachment list
                                for (File attach : attachments) {
                                    // Attachment is null?
                                    if (attach != null) {

                                        // Get attachment info
                                        String absoluteFilename = attach.getAbsolutePath();
                                        String filename = FileNameUtils.getBaseName(absoluteFilename);
                                        // The extension is lowercased before the copy's name is
                                        // rebuilt, so a file ending in .PDF is copied with .pdf.
                                        String extension = FileNameUtils.getExtension(absoluteFilename).toLowerCase();

                                        // File is private that not sharabale
                                        if (AppResources.isPrivateFile(absoluteFilename)) {

                                            // Copy it into public download folder
                                            File publicAttach = new File(AppResources.getPublicDownloadFolder(), filename + "." + extension);
                                            // Private files are copied into the public download
                                            // folder under their base name, replacing any earlier
                                            // copy there. Two attachments with the same name from
                                            // different folders therefore end up as a single file.
                                            FileUtils.copyFile(attach, publicAttach);

                                            // Create uri for shared content
                                            uris.add(FileProvider.getUriForFile(context, "com.belsaro.mdc.android.gui.gapps_gtransport.provider", publicAttach));

                                        } else {

                                            // Create file for shared content
                                            uris.add(FileProvider.getUriForFile(context, "com.belsaro.mdc.android.gui.gapps_gtransport.provider", attach));

                                        }

                                        // We have at least one shared file
                                        withAttachment = true;

                                    }
                                }
                            }

                            // New ACTION_SEND_MULTIPLE intent
                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            // One mimetype covers every attachment in the intent.
                            intent.setType(mimetype);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

                            // We have at least one shared file
                            if (withAttachment) {
                                // The read grant is added only when URIs are present. It lets the
                                // receiving app open the provider files without holding storage
                                // permission itself.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_STREAM, uris);
                            }

                            // If no activity accepts the intent, startActivity throws, and the
                            // error is only logged, so the user sees no feedback.
                            context.startActivity(intent);


                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                }
        );
    }

    /**
     * Works like shareContent and defers everything to the permission callback. Here the cast is
     * inside the try, so a wrong context type is logged rather than thrown.
     */
    public static void openLocalContentWithExternalApp(final Context context, final File content, final String mimetype) {
        try {
            // Request permission to read/write shared content
            ((FrmModel) context).getPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new FrmModelRequestPermissionCallback() {
                        @Override
                        public void onPermissionDenied(int requestCode) {

                        }

                        @Override
                        public void onPermissionGranted(int requestCode) {
                            try {

                                // Starts as the given file and is replaced by a public copy when
                                // the original is private.
                                File fileToOpen = content;

                                String absoluteFilename = fileToOpen.getAbsolutePath();
                                String extension = FileNameUtils.getExtension(absoluteFilename).toLowerCase();

                                // Uri to localcontent
                                Uri uri = null;

                                // File is private that not sharabale
                                if (AppResources.isPrivateFile(absoluteFilename)) {

                                    // Copy it into public download folder
                                    File publicTmpFile = new File(AppResources.getPublicDownloadFolder(), "toshare." + extension);
                                    // Every private file is copied to the same name, toshare plus
                                    // the extension. Opening a second private file with the same
                                    // extension overwrites the earlier copy.
                                    FileUtils.copyFile(content, publicTmpFile);

                                    // Change file to open
                                    fileToOpen = publicTmpFile;

                                }

                                // Create uri for shared content
                                uri = FileProvider.getUriForFile(context, "com.belsaro.mdc.android.gui.gapps_gtransport.provider", fileToOpen);

                                // Create new intent
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Both read and write grants are given, so the viewing app may
                                // change the provider file. For a private file, that is the public
                                // copy, not the original.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // setData and setDataAndType each reset the other field, so
                                // exactly one is called. Without a usable mimetype, the receiving
                                // app is resolved from the URI alone.
                                if ((mimetype != null) && !mimetype.isEmpty()) {
                                    intent.setDataAndType(uri, mimetype);
                                } else {
                                    intent.setData(uri);
                                }

                                context.startActivity(intent);

                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }

                    }
            );
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Returns true only when a launch intent was found and started. When the dialog is shown
     * instead, false is returned at once, before the user answers.
     */
    public static boolean openMdcMessenger(final Context ctx, String room) {
        // Esito
        boolean esito = false;
        try {
            // Recupero l'intent
            String MDC_MESSENGER_PACKAGE = "";
            Intent intentToStart = ctx.getPackageManager().getLaunchIntentForPackage(MDC_MESSENGER_PACKAGE);
            if (intentToStart != null) {
                // lancio l'activity
                AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
                // The extras pass a mode flag, the trimmed room name, and the logged-in server
                // user and password to the launched app.
                intentToStart.putExtra("mdmc_mdode", 1);
                intentToStart.putExtra("mdmc_room_name", StringUtils.trim(room));
                intentToStart.putExtra("mdmc_login_username", userParams.getServerUser());
                intentToStart.putExtra("mdmc_login_password", userParams.getServerPwd());
                ctx.startActivity(intentToStart);
                esito = true;
            } else {
                // Chiedo conferma per aprire GooglePlay Store
                MessageDialog.showDialog(ctx, "",
                        ctx.getResources().getString(R.string.msgMessengerNotFoundDownloadIt),
                        ctx.getResources().getString(R.string.yes),
                        ctx.getResources().getString(R.string.no),
                        "",
                        0,
                        0,
                        new MessageDialog.DialogCallback() {

                            // On confirmation, the market: scheme is tried first, with the web
                            // store URL as the fallback when no app handles it. An error from the
                            // fallback call is not caught inside this callback, and the outer try
                            // has already exited by then.
                            @Override
                            public void onPositiveButton(String inputExtra) {
                                // Apro google paly store
                                try {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "")));
                                } catch (ActivityNotFoundException anfe) {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "")));
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return esito;
    }

    /**
     * appName is lowercased to form the package suffix, so Foo and foo target the same package. A
     * null appName throws before the try block.
     */
    public static boolean openMdcApp(final Context ctx, String appName, boolean showDowloadMessage, final String privateStoreUrl) {
        // Esito
        boolean esito = false;
        String packageToStart = "com.belsaro.mdc.android.gui." + appName.toLowerCase(); // Force package name in lowercase
        try {
            // Recupero l'intent
            Intent intentToStart = ctx.getPackageManager().getLaunchIntentForPackage(packageToStart);
            if (intentToStart != null) {
                // lancio l'activity
                AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
                intentToStart.putExtra("mdcintentextrauser", userParams.getServerUser());
                intentToStart.putExtra("mdcintentextrapwd", userParams.getServerPwd());
                // The session timeout is sent as a String rather than a long, so the receiver has
                // to read it as a string extra.
                intentToStart.putExtra("mdcintentextratimeout", String.valueOf(userParams.getSessionTimeoutMillis()));
                ctx.startActivity(intentToStart);
                esito = true;
            } else {
                // With showDowloadMessage false, a missing app simply returns false without any
                // message.
                if (showDowloadMessage) {
                    // Chiedo conferma per aprire GooglePlay Store

                    MessageDialog.showDialog(ctx, "",
                            ctx.getResources().getString(R.string.msgMdcAppNotFoundDownloadIt),
                            ctx.getResources().getString(R.string.yes),
                            ctx.getResources().getString(R.string.no),
                            "",
                            0,
                            0,
                            new MessageDialog.DialogCallback() {

                                @Override
                                public void onPositiveButton(String inputExtra) {
                                    // An empty privateStoreUrl selects the market URL for the
                                    // computed package; any other value is opened as given. A null
                                    // privateStoreUrl would throw here, inside the dialog
                                    // callback.
                                    if (privateStoreUrl.isEmpty()) {
                                        // Apro google paly store
                                        try {
                                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageToStart)));
                                        } catch (ActivityNotFoundException anfe) {
                                            // Unlike openMdcMessenger there is no web fallback; a
                                            // missing store app only prints the stack trace.
                                            anfe.printStackTrace();
                                        }
                                    } else {
                                        // Apro lo store privato
                                        try {
                                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privateStoreUrl)));
                                        } catch (ActivityNotFoundException anfe) {
                                            anfe.printStackTrace();
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return esito;
    }


    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colours with color, so an icon
     * becomes a solid silhouette in that colour. Any failure, such as an unknown resId, is
     * swallowed and null is returned.
     */
    public static Drawable getColorizedDrawable(final Context context, int resId, int color) {
        Drawable myDrawable = null;
        try {
            PorterDuffColorFilter test = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            myDrawable = context.getResources().getDrawable(resId);
            myDrawable.setColorFilter(test);
        } catch (Exception e) {

        }
        return myDrawable;
    }

    /**
     * Applies the filter to the passed drawable itself and returns that same instance. A null
     * drawable makes setColorFilter throw, which is swallowed, so null is returned.
     */
    public static Drawable getColorizedDrawable(Drawable drawable, int color) {
        try {
            PorterDuffColorFilter test = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.setColorFilter(test);
        } catch (Exception e) {

        }
        return drawable;
    }


    /**
     * Draws the source through an SRC_IN paint onto a new bitmap of the same size, leaving the
     * source unchanged. Returns null on any failure, including a null source.
     */
    public static Bitmap getColorizedBitmap(Bitmap srcBitmap, int color) {
        Bitmap myBitmap = null;
        try {
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);
            // ARGB_8888 keeps a full alpha channel, so the tinted silhouette keeps the source's
            // transparent areas.
            myBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(myBitmap);
            canvas.drawBitmap(srcBitmap, 0, 0, paint);
        } catch (Exception e) {
            return null;
        }
        return myBitmap;
    }

    public static Bitmap getGreyScaleBitmap(Bitmap srcBitmap) {
        Bitmap myBitmap = null;
        try {
            Paint paint = new Paint();

            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns each pixel into a weighted grey of its red, green and blue while
            // keeping its alpha.
            matrix.setSaturation(0);

            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(matrix);
            paint.setColorFilter(colorMatrixFilter);

            // Draw on a new mutable bitmap
            myBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(myBitmap);

            canvas.drawBitmap(srcBitmap, 0, 0, paint);
        } catch (Exception e) {
            return null;
        }
        return myBitmap;
    }

    public static Bitmap getAlphaBitmap(Bitmap srcBitmap, int alpha) {
        Bitmap myBitmap = null;
        try {
            Paint paint = new Paint();
            // 255 keeps the source opacity, 128 draws it at about half, and 0 makes it fully
            // transparent. The value is combined with each pixel's own alpha.
            paint.setAlpha(alpha);

            // Draw on a new mutable bitmap
            myBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(myBitmap);
            canvas.drawBitmap(srcBitmap, 0, 0, paint);
        } catch (Exception e) {
            return null;
        }
        return myBitmap;
    }

    /**
     * Retrieve the background color of a view
     */
    public static Integer getBackgroundColor(View view) {
        Integer bkgcolor = null;
        try {
            // Only a plain ColorDrawable background yields a colour. Any other drawable, or a null
            // background, makes the cast or the call fail, and null is returned.
            bkgcolor = ((ColorDrawable) view.getBackground()).getColor();
        } catch (Exception e) {

        }

        return bkgcolor;
    }

    /**
     * Any first character with a code above 255 counts as an icon glyph. For example 'A' (65)
     * gives false and '€' (8364) gives true. An empty string gives false; a null value throws.
     */
    public static boolean isFirstCharUnicode(String value) {
        boolean esito = false;

        String firstChar = (value.length() > 0) ? value.substring(0, 1) : "";
        esito = firstChar.length() > 0 && ((int) firstChar.charAt(0) > 255);
        return esito;
    }

    public static Drawable getFirstCharAsDrawable(final Context ctx, String value, int size) {
        // Colour 0 means the builder's default text colour is kept.
        return getFirstCharAsDrawable(ctx, value, size, 0);
    }

    /**
     * The value is trimmed first so leading spaces don't become the letter. An empty or blank
     * value draws a round drawable with no text.
     */
    public static Drawable getFirstCharAsDrawable(final Context ctx, String value, int size, int color) {
        // Trim the value
        value = StringUtils.trim(value);

        // Check if first char is a special icon
        boolean isFirstCharUnicode = isFirstCharUnicode(value);

        // Get the first char
        String firstChar = (value.length() > 0) ? value.substring(0, 1) : "";

        // Create text drawable builder
        TextDrawable.IConfigBuilder textDrawableBuilder = TextDrawable.builder().beginConfig();

        // Set font
        if (isFirstCharUnicode) {
            // Set font with special icon
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/segmdl2.ttf");
            // Characters above 255 use the bundled font, loaded from assets on every call.
            // Ordinary characters keep the default font and are uppercased instead.
            textDrawableBuilder.useFont(font);
        } else {
            // Make uppercase the standard char
            firstChar = firstChar.toUpperCase();
        }

        // Set font size
        textDrawableBuilder.fontSize(size);

        // Set text color
        if (color != 0) {
            // A colour of 0 is skipped, so fully transparent text can't be requested; the
            // builder's default colour is used.
            textDrawableBuilder.textColor(color);
        }

        // Create the drawable
        return textDrawableBuilder
                .endConfig()
                .buildRound(firstChar, 0);
    }

    public static InputFilter getEmojiFilter() {
        // Returning "" drops the whole inserted chunk, while null accepts the edit unchanged. One
        // rejected character therefore discards the entire paste, not just that character.
        return (source, start, end, dest, dstart, dend) -> {

            // Rejecting surrogate halves blocks every character outside the Basic Multilingual
            // Plane, which includes most emoji. Combining marks such as an accent typed after a
            // letter are blocked too, as are other-symbol characters such as ©.
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));

                if (type == Character.NON_SPACING_MARK ||
                        type == Character.SURROGATE ||
                        type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        };
    }
}
