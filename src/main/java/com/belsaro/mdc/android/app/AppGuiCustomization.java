/*
 * Reads GUI theming settings stored in AppConfig under "guicustom…" keys and applies them to an
 * activity's toolbar, status bar and tab bar. Hex strings are turned into opaque ARGB ints, and
 * bundled resource colors are used when a value is empty or cannot be parsed. A lazily created
 * singleton holds the application context used for every resource lookup. Setters store raw hex
 * strings, and reset methods store an empty string, which each color getter treats as no value.
 * Derived colors chain together: status bar and tab bar use the primary color, accent can fall
 * back to primary, and toolbar icons are tinted with the toolbar foreground color.
 */
package com.belsaro.mdc.android.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.gui.toolbar.ColorizedToolbar;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.util.StatusBarUtils;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

public class AppGuiCustomization implements AppConfig.ParamsKeys{
	
	/**
	 * Application context taken from App when the singleton is built; every getter uses it for
	 * resources, so App must already exist before the first getInstance call.
	 */
	private Context mContext = null;
	/**
	 * Created on first getInstance call, without synchronization, and kept for the process
	 * lifetime.
	 */
	private static AppGuiCustomization instance;
	
	/**
	 * Bounds for the value passed to StatusBarUtils; updateStatusBarColor clamps its input into
	 * 30..190, and setStatusBarColor always passes the lower bound.
	 */
	private static final int STATUS_BAR_MAX_ALPHA = 190;
	private static final int STATUS_BAR_MIN_ALPHA = 30;
	

	/*---------------------------------------------------------------------------*/
	/** COSTRUTTORE */
	/*---------------------------------------------------------------------------*/

	private AppGuiCustomization()
	{
		_init(true);
	}

	/**
	 * Only captures the application context; the boolean argument is not read here.
	 */
	private void  _init(boolean reloadALfromFile)
	{
		this.mContext = App.getInstance();
	}

	public static AppGuiCustomization getInstance() 
	{
		// Lazy creation: a second thread calling this during the very first call could build a
		// second instance.
		if (instance == null) instance = new AppGuiCustomization();
		return instance;
	}


	/*---------------------------------------------------------------------------*/

	private void setStatusBarColor(Activity act) {
		
		// Uses the primary color, which reflects "guicustomactionbarcolor" when it is set, with
		// the minimum value 30 as the third argument.
		StatusBarUtils.setStatusBarColor(act, getPrimaryColor(), STATUS_BAR_MIN_ALPHA);
	}
	
	
	/**
	 * Clamps the input before passing it on, for example 250 becomes 190, 10 becomes 30 and 120
	 * passes through unchanged.
	 */
	public void updateStatusBarColor(Activity act, int percentage) {
		
		int percent = percentage;
		if (percent < STATUS_BAR_MIN_ALPHA) {
			percent = STATUS_BAR_MIN_ALPHA;
		} else if (percentage > STATUS_BAR_MAX_ALPHA) {
			percent = STATUS_BAR_MAX_ALPHA;
		}
		
		StatusBarUtils.setStatusBarColor(act, getPrimaryColor(), percent);
	}
	
	
	/**
	 * Three independent try blocks so a failure in one step does not skip the others; for example
	 * an activity that is not a FrmModel throws ClassCastException in the first two blocks, yet
	 * the tab bar is still colored.
	 */
	public void applyPrimaryColor(Activity act) {
		
		try {
			((FrmModel)act).getToolbar().setBackgroundColor(getToolbarBackgroundColor());
			// Runs only if setting the toolbar background succeeded, since it shares that try
			// block.
			setStatusBarColor(act);
		} catch (Exception e) {}
		
		try {
			ColorizedToolbar.colorizeToolbar(((FrmModel)act).getToolbar(), getToolbarForegroundColor(), act);
		} catch (Exception e) {}
		
		try {
			final TabLayout tabLayout = (TabLayout) act.findViewById(R.id.tabBar);
			if (tabLayout != null) {
				tabLayout.setBackground(new ColorDrawable(getPrimaryColor()));
			}
			// An accent of 0 leaves the tab indicator color as it is.
			if (tabLayout != null && getAccentColor() != 0) {
				tabLayout.setSelectedTabIndicatorColor(getAccentColor());
			}
		} catch (Exception e) {}
	}
	
	
	public void applyAccentColor(View v) {
		
		try {
			// Throwable is caught here, not just Exception, so errors from ColorHelper are
			// swallowed as well.
			ColorHelper.applyAccentColor(v, getAccentColor());
		} catch (Throwable t) {}
	}
	
	
	/**
	 * Starts from the bundled splash bitmap and replaces it only when the configured path names an
	 * existing file; customized records whether that replacement happened.
	 */
	public BitmapCustomization getSplashImage() {
		
		boolean customized = false;
		Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mdc_splash);;
		
		try {

			String imagePath = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomsplashimage"));
			if (imagePath.length() > 0) {
				
				// Normalizzo i separatori e rimuovo lo slash iniziale
				imagePath = StringUtils.replace(imagePath, "\\", "/");	
				// Example: "\img\splash.png" becomes "img/splash.png", which resolves to the
				// download folder plus "/img/splash.png"; a lone "/" becomes an empty relative
				// path.
				if (imagePath.startsWith("/")) {		
					if (imagePath.length() > 1) {
						imagePath = imagePath.substring(1);
					} else {
						imagePath = "";
					}
				}
				
				// Apro l'immagine
				File f = new File(AppResources.getDownloadFolder() + "/" + imagePath);
				if (f.exists()) {
					image = BitmapFactory.decodeFile(f.getAbsolutePath());
					customized = true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any exception keeps the bundled bitmap and leaves customized false, unless the failure
		// came after the decode.
		return new BitmapCustomization(customized, image);
	}
	
	
	/**
	 * Same path handling as getSplashImage, but the result is then capped in width to fit the
	 * screen.
	 */
	public BitmapCustomization getIconLogoImage() {
		
		boolean customized = false;
		Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mdc_icon);;
		
		try {

			String imagePath = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomiconlogoimage"));
			if (imagePath.length() > 0) {
				
				// Normalizzo i separatori e rimuovo lo slash iniziale
				imagePath = StringUtils.replace(imagePath, "\\", "/");	
				if (imagePath.startsWith("/")) {		
					if (imagePath.length() > 1) {
						imagePath = imagePath.substring(1);
					} else {
						imagePath = "";
					}
				}
				
				// Apro l'immagine
				File f = new File(AppResources.getDownloadFolder() + "/" + imagePath);
				if (f.exists()) {
					Bitmap decoded = BitmapFactory.decodeFile(f.getAbsolutePath());
					// A file that exists but cannot be decoded keeps the bundled icon, while
					// customized is still reported as true.
					if (decoded != null) image = decoded;
					customized = true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Riduco la larghezza
		Point iconSize = UiUtils.getDisplaySize(mContext);
		// Width limit is a third of the display width; for example a 1080-pixel display gives 360,
		// so a 500-pixel logo is resized to 360 and a 300-pixel one is left unchanged; 0 is passed
		// as the height argument.
		int figureWidthResized = iconSize.x / 3;
		if (image.getWidth() > figureWidthResized) {
			image = BitmapUtils.resizeBitmap(image, figureWidthResized, 0);
		}
		
		return new BitmapCustomization(customized, image);
	}
	
	
	/**
	 * True as soon as the trimmed value is non-empty, even if it is not valid hex.
	 */
	private boolean isOverridePrimaryColor() {
		
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));
		if (strColor.isEmpty()) return false;
		return true;
	}
	
	
	/**
	 * Defaults to opaque white; a six-digit value such as "336699" gives 0x336699 plus the alpha
	 * 0xFF000000, which is 0xFF336699.
	 */
	public int getSeparatorBarColor() {
		
		int color = 0xFFFFFFFF;
		
		try {
			
			String strColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomseparatorbarcolor"));
			if (strColor.length() > 0) {
				
				// An eight-digit value starting with FF exceeds the int range, so parseInt throws
				// and the default white is kept.
				color = Integer.parseInt(strColor, 16);
				color += 0xFF000000;
			}
			
		} catch (Exception e) {}
		
		return color;
	}
	
	
	/**
	 * Shares the separator bar setting and default.
	 */
	public int getThumbnailBorderSelectedColor() {
		
		return getSeparatorBarColor();
	}
	
	
	/**
	 * Stores the string unvalidated; parsing happens only when getToolbarForegroundColor reads it
	 * back.
	 */
	public void setToolbarForegroundColor(String hexColor) {
		
		try {
			AppConfig.getInstance().setValue("guicustomtoolbarforegroundcolor", hexColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void resetToolbarForegroundColor() {
		
		setToolbarForegroundColor("");
	}
	
	
	/**
	 * Priority is an explicit hex color, then the dark resource color when
	 * "guicustomdarkactionbaricon" is greater than 0, then the light resource color.
	 */
	public int getToolbarForegroundColor() {
		
		int toolbarForegroundColor = mContext.getResources().getColor(R.color.toolbarForegroundColorLight);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomtoolbarforegroundcolor"));
		boolean isDarkTemplate = false;
		
		try {
			if (!strColor.isEmpty()) {
				
				// Se l'utente ha specificato il colore personalizzato esadecimale ad esso
				toolbarForegroundColor = Integer.parseInt(strColor, 16);
				// Adds full alpha to a six-digit RGB value, the same conversion used by all the
				// color getters here.
				toolbarForegroundColor += 0xFF000000;
				
			} else {
				
				// Se l'utente non ha specificato il colore personalizzato esadecimale ottengo il colore
				// a seconda del tema definito. Se il tema non definisce un colore allora utilizzo il
				// default (in questo caso è un colore chiaro)
				isDarkTemplate = AppConfig.getInstance().getIntValue("guicustomdarkactionbaricon", 0) > 0;
				if (isDarkTemplate) {
					toolbarForegroundColor = mContext.getResources().getColor(R.color.toolbarForegroundColorDark);
				}
			}
		} catch (Exception e) {}
		
		return toolbarForegroundColor;
	}
	
	
	/**
	 * The same key drives getPrimaryColor, getNavigationMenuSelectedItemColor,
	 * getToolbarBackgroundColor, the status bar and the accent fallback.
	 */
	public void setPrimaryColor(String hexColor) {
		
		try {
			AppConfig.getInstance().setValue("guicustomactionbarcolor", hexColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void resetPrimaryColor() {
		
		setPrimaryColor("");
	}
	
	
	/**
	 * Falls back to R.color.colorPrimary when the value is empty or not parseable.
	 */
	public int getPrimaryColor() {
		
		int primaryColor = mContext.getResources().getColor(R.color.colorPrimary);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));
		
		try {
			if (!strColor.isEmpty()) {
				
				primaryColor = Integer.parseInt(strColor, 16);
				primaryColor += 0xFF000000;
			}
		} catch (Exception e) {}
		
		return primaryColor;
	}
	
	
	/**
	 * Reads the primary color key, so a custom primary also sets this color, while its default
	 * comes from a separate resource.
	 */
	public int getNavigationMenuSelectedItemColor() {
		
		int navigationItemColor = mContext.getResources().getColor(R.color.navigationMenuSelectedItemColor);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));
		
		try {
			if (!strColor.isEmpty()) {
				
				navigationItemColor = Integer.parseInt(strColor, 16);
				navigationItemColor += 0xFF000000;
			}
		} catch (Exception e) {}
		
		return navigationItemColor;
	}
	
	
	/**
	 * Also reads the primary color key; without an override its default can differ from
	 * colorPrimary.
	 */
	public int getToolbarBackgroundColor() {
		
		int toolbarBackgroundColor = mContext.getResources().getColor(R.color.toolbarBackgroundColor);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));
		
		try {
			if (!strColor.isEmpty()) {
				
				toolbarBackgroundColor = Integer.parseInt(strColor, 16);
				toolbarBackgroundColor += 0xFF000000;
			}
		} catch (Exception e) {}
		
		return toolbarBackgroundColor;
	}

	
	public void setAccentColor(String hexColor) {
		
		try {
			AppConfig.getInstance().setValue("guicustomaccentcolor", hexColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void resetAccentColor() {
		
		setAccentColor("");
	}
	
	
	/**
	 * Priority is its own key, then the primary color when a primary override exists, then
	 * R.color.colorAccent; an invalid accent value keeps the resource accent and does not fall
	 * back to primary.
	 */
	public int getAccentColor() {
		
		int accentColor = mContext.getResources().getColor(R.color.colorAccent);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomaccentcolor"));
		
		if (!strColor.isEmpty()) {
			try {
				accentColor = Integer.parseInt(strColor, 16);
				accentColor += 0xFF000000;
			} catch (Exception e) {}
		} else if (isOverridePrimaryColor()) {
			
			// Accent Color = Primary Color (solo se e' stato modificato il default)
			accentColor = getPrimaryColor();
		}
		
		return accentColor;
	}


	/**
	 * Unlike the primary, accent and foreground setters, this one has no try block, so exceptions
	 * from setValue reach the caller; the two other app bar setters behave the same way.
	 */
	public void setAppBarBackgroundColor(String hexColor) {

		AppConfig.getInstance().setValue("guicustomappbarbackgroundcolor", hexColor);
	}


	public void resetAppBarBackgroundColor() {

		setAppBarBackgroundColor("");
	}


	/**
	 * Same empty-or-invalid fallback to the resource color as the other color getters.
	 */
	public int getAppBarBackgroundColor() {

		int appBarBackgroundColor = mContext.getResources().getColor(R.color.app_bar_background_color);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomappbarbackgroundcolor"));

		try {
			if (!strColor.isEmpty()) {

				appBarBackgroundColor = Integer.parseInt(strColor, 16);
				appBarBackgroundColor += 0xFF000000;
			}
		} catch (Exception e) {}

		return appBarBackgroundColor;
	}


	public void setAppBarSelectedButtonColor(String hexColor) {

		AppConfig.getInstance().setValue("guicustomappbarselectediconcolor", hexColor);
	}


	public void resetAppBarSelectedButtonColor() {

		setAppBarSelectedButtonColor("");
	}


	/**
	 * Value comes from "guicustomappbarselectediconcolor", even though the method speaks of button
	 * color.
	 */
	public int getAppBarSelectedButtonColor() {

		int appBarSelectedButtonColor = mContext.getResources().getColor(R.color.app_bar_selected_button_color);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomappbarselectediconcolor"));

		try {
			if (!strColor.isEmpty()) {

				appBarSelectedButtonColor = Integer.parseInt(strColor, 16);
				appBarSelectedButtonColor += 0xFF000000;
			}
		} catch (Exception e) {}

		return appBarSelectedButtonColor;
	}


	public void setAppBarUnselectedButtonColor(String hexColor) {

		AppConfig.getInstance().setValue("guicustomappbarunselectediconcolor", hexColor);
	}


	public void resetAppBarUnselectedButtonColor() {

		setAppBarUnselectedButtonColor("");
	}


	/**
	 * Paired with getAppBarSelectedButtonColor under its own key and resource default.
	 */
	public int getAppBarUnselectedButtonColor() {

		int appBarUnselectedButtonColor = mContext.getResources().getColor(R.color.app_bar_unselected_button_color);
		String strColor =  StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomappbarunselectediconcolor"));

		try {
			if (!strColor.isEmpty()) {

				appBarUnselectedButtonColor = Integer.parseInt(strColor, 16);
				appBarUnselectedButtonColor += 0xFF000000;
			}
		} catch (Exception e) {}

		return appBarUnselectedButtonColor;
	}


	/**
	 * The resource color wins unless it is 0 (fully transparent black); only then is the primary
	 * color darkened by ColorHelper with the argument 5.
	 */
	public int getNavigationDrawerHeaderBackgroundColor() {

		int leftMenuHeaderBackground = mContext.getResources().getColor(R.color.app_left_menu_header_background);

		if (leftMenuHeaderBackground != 0) return leftMenuHeaderBackground;

		return ColorHelper.getDarkerColor(getPrimaryColor(), 5);

	}

	
	/**
	 * Starts from the appName string and uses the configured title when it is non-empty after
	 * trimming; if an exception is thrown, whatever title was set so far is returned, possibly "".
	 */
	public String getActionBarTitle() {
		
		String title = "";
		
		try {
			title = mContext.getString(R.string.appName);
			String strTitle = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
			if (strTitle.length() > 0) {
				title = strTitle;
			}
		} catch (Exception e) {}

		return title;
	}

	
	/**
	 * MULTIPLY tinting multiplies each icon pixel by the foreground color, so white icon areas
	 * take that color and black areas stay black; returns null if building the filter fails.
	 */
	private PorterDuffColorFilter getToolbarButtonColorFiter() {

		PorterDuffColorFilter colorFilter = null;

		try {
			colorFilter = new PorterDuffColorFilter(getToolbarForegroundColor(), PorterDuff.Mode.MULTIPLY);
		} catch (Exception e) {
			Logger.e(e);
		}

		return colorFilter;
	}
	

	/**
	 * Loads the drawable and tints it; the result is null only if loading throws, and if setting
	 * the filter throws the drawable is returned untinted.
	 */
	public Drawable getMenuIconOpen() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_open);
			// Evaluated on each call, so a foreground color changed through
			// setToolbarForegroundColor applies to icons fetched afterwards.
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconBack() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_back);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconAbort() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_abort);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconForward() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_forward);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconCancel() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_cancel);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconAbout() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_about);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconChart() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_chart);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconImagesCrop() {

		Drawable d = null;

		try {
			// This crop getter loads R.drawable.ab_pen_color and tints it like every other toolbar
			// icon.
			d = mContext.getResources().getDrawable(R.drawable.ab_pen_color);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconPaintPalette() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_paint_palette);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconMoveZoom() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_move_size);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconDrawing() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_drawing);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconNotificationHistory() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_notification_history);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSave() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_save);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSettings() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_settings);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSettingAB() {

		Drawable d = null;

		try {
			// Uses the separate actionbar settings drawable, not the one loaded by
			// getMenuIconSettings.
			d = mContext.getResources().getDrawable(R.drawable.ab_settings_actionbar);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSync() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_sync);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSignatureErase() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_fhd_signature_erase);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconBrowser() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_browser);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSaveAsDraft() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_save_draft);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconAddPicture() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_addpicture);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSyncHistory() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_sync_history);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconDelete() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_delete);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconFilter() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_filter);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSend() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_send);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconConfirm() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_confirm);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconRefresh() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_refresh);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconPhoto() {

		Drawable d = null;

		try {
			// Backed by R.drawable.ab_camera.
			d = mContext.getResources().getDrawable(R.drawable.ab_camera);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}
	
	
	public Drawable getMenuIconSearch() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_search);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}

	/**
	 * Same load-and-tint pattern as the other toolbar icon getters; callers must handle a null
	 * return.
	 */
	public Drawable getMenuIconLookupSort() {

		Drawable d = null;

		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_lookup_sort);
			d.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception ignored) {}

		return d;
	}


	/**
	 * Inner (non-static) class, so instances are created through an AppGuiCustomization instance,
	 * as the two bitmap getters do.
	 */
	public class BitmapCustomization {
		
		/**
		 * True when the bitmap came from a file in the download folder rather than from the
		 * bundled resource.
		 */
		private boolean customizedValue		= false;
		/**
		 * May be null if the decoding call returned null.
		 */
		private Bitmap value				= null;
		
		public BitmapCustomization(boolean customizedValue, Bitmap value) {
			
			this.customizedValue = customizedValue;
			this.value = value;
		}
		
		
		public boolean isCustomizedValue() {
			return customizedValue;
		}
		

		/**
		 * Setters allow callers to change the flag or bitmap after the object is returned; nothing
		 * here keeps the two in step.
		 */
		public void setCustomizedValue(boolean customized) {
			this.customizedValue = customized;
		}
		

		public Bitmap getValue() {
			return value;
		}
		
		public void setValue(Bitmap value) {
			this.value = value;
		}
	}

}
