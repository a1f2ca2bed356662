/*
 * Reads the global action-button settings from a JSON string with Gson and turns the stored
 * strings into values the UI can use, such as resolved colors and a trimmed icon name. Blank or
 * unparsable input leaves a default instance, so every getter can be called without a null check.
 */
package com.belsaro.mdc.android.model.specs;

import android.graphics.Color;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

public class ActionButtonGlobalSpecs implements Serializable {

  //
  // Style of the ActionButton
  //
  public static final int STYLE_CLASSIC = 0;
  public static final int STYLE_BAR = 1;

  /**
   * Holds STYLE_CLASSIC or STYLE_BAR; Gson keeps this default when the key is absent because the
   * no-arg constructor runs first.
   */
  private int style = STYLE_CLASSIC;
  private int icon_position = 1;

  private String bg_color = "";
  private String fg_color = "";
  private String right_arrow_icon = "";
  private int height = 0;

  private ActionButtonGlobalSpecs() {
  }

  public static ActionButtonGlobalSpecs getGlobalActionButtonSpecs(String jsonString) {
    ActionButtonGlobalSpecs userSpecs = new ActionButtonGlobalSpecs();
    if (!StringUtils.trim(jsonString).isEmpty()) {
      try {
        userSpecs = new Gson().fromJson(jsonString, ActionButtonGlobalSpecs.class);
      } catch (Exception e) {
        Logger.e(e);
      }
    }
    return userSpecs;
  }

  public int getStyle() {
    return style;
  }

  public int getIcon_position() {
    return icon_position;
  }

  /**
   * Zero or a negative height means no explicit height was given.
   */
  public boolean isHeight() {
    return height > 0;
  }

  public int getHeight() {
    return height;
  }

  public int getBgColor() {
    int color = 0;
    try {
      // A blank bg_color falls back to the accent color; a parsing exception leaves 0, which
      // Android reads as transparent.
      color = !StringUtils.trim(bg_color).isEmpty() ? ColorHelper.getFromHex(bg_color, AppGuiCustomization.getInstance().getAccentColor()) : AppGuiCustomization.getInstance().getAccentColor();
    } catch (Exception e) {
      // do nothing
    }
    return color;
  }

  public int getFgColor() {
    int color = 0;
    try {
      color = StringUtils.trim(fg_color).isEmpty() ? Color.WHITE : ColorHelper.getFromHex(fg_color, Color.WHITE);
    } catch (Exception e) {
      // do nothing
    }
    return color;
  }

  public String getRightArrowIcon() {
    return StringUtils.trim(right_arrow_icon);
  }

}
