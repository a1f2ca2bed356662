/*
 * Holds per-button overrides for an action button, parsed from JSON with Gson. Colors resolve the
 * same way as in the global settings, and flags tell which values were set. A blank or unparsable
 * string yields an instance whose fields keep their empty defaults.
 */
package com.belsaro.mdc.android.model.specs;

import android.graphics.Color;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ActionButtonSpecs implements Serializable {

  private String bg_color = "";
  private String fg_color = "";
  /**
   * Zero is the default when the JSON omits width.
   */
  private int width = 0;
  private String rightarrowicon = "";

  private ActionButtonSpecs() {
  }

  public static ActionButtonSpecs getActionButtonSpecs(String jsonString) {
    ActionButtonSpecs userSpecs = new ActionButtonSpecs();
    if (!StringUtils.trim(jsonString).isEmpty()) {
      try {
        userSpecs = new Gson().fromJson(jsonString, ActionButtonSpecs.class);
      } catch (Exception e) {
        Logger.e(e);
      }
    }
    return userSpecs;
  }

  /**
   * Unlike getBgColor, this check does not trim, so a whitespace-only value counts as set here.
   */
  public boolean isBgColor() {
    return !bg_color.isEmpty();
  }

  public int getBgColor() {
    int color = 0;
    try {
      color = !StringUtils.trim(bg_color).isEmpty() ? ColorHelper.getFromHex(bg_color, AppGuiCustomization.getInstance().getAccentColor()) : AppGuiCustomization.getInstance().getAccentColor();
    } catch (Exception e) {
      // do nothing
    }
    return color;
  }

  public boolean isFgColor() {
    return !fg_color.isEmpty();
  }

  public int getFgColor() {
    int color = 0;
    try {
      // A blank fg_color gives white; on an exception the method returns 0 rather than white.
      color = StringUtils.trim(fg_color).isEmpty() ? Color.WHITE : ColorHelper.getFromHex(fg_color, Color.WHITE);
    } catch (Exception e) {
      // do nothing
    }
    return color;
  }

  public int getWidth() {
    return width;
  }

  public boolean isRightArrowIcon() {
    return !rightarrowicon.isEmpty();
  }

  /**
   * Returned as stored, not trimmed.
   */
  public String getRightArrowIcon() {
    return rightarrowicon;
  }

}
