/*
 * Pairs a theme name with a raw JSON string and parses that string on demand into the layout
 * settings of theme B or theme C. Each getter builds a new Gson and parses again on every call, so
 * callers that need the values repeatedly should keep the returned object. Parsing never throws to
 * the caller. Failures are logged as warnings and, like null or empty JSON, give a default-filled
 * instance.
 */
package com.belsaro.mdc.android.model.specs;

import com.google.gson.Gson;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

public class QUiTheme implements Serializable {

  private static final String TAG = "Q_UI_THEME";

  public enum UiThemeName {
    STANDARD,
    A, B, C, D, E, F
  }

  /**
   * These are the accepted alignment values; the spec classes compare them case-insensitively, so
   * "Top" also matches ALIGN_TOP.
   */
  public static final String ALIGN_RIGHT = "right";
  public static final String ALIGN_CENTER = "center";
  public static final String ALIGN_LEFT = "left";
  public static final String ALIGN_TOP = "top";
  public static final String ALIGN_BOTTOM = "bottom";

  private UiThemeName uiThemeName;
  /**
   * Kept unparsed. The theme name does not pick which getter applies, so a caller choosing
   * getUiThemeBSpecs or getUiThemeCSpecs must match it to the theme itself.
   */
  private String jsonUiThemeSpecs;

  public QUiTheme(UiThemeName uiThemeName, String jsonUiThemeSpecs) {
    this.uiThemeName = uiThemeName;;
    this.jsonUiThemeSpecs = jsonUiThemeSpecs;
  }

  public UiThemeName getUiThemeName() {
    return uiThemeName;
  }

  public UiThemeBSpecs getUiThemeBSpecs() {
    UiThemeBSpecs uiThemeSpecs = null;
    try {
      uiThemeSpecs = new Gson().fromJson(jsonUiThemeSpecs, UiThemeBSpecs.class);
    } catch (Exception ex) {
      Logger.w(TAG, "Unable to parse UiThemeBSpecs: " + ex.getMessage());
    }
    // Gson returns null for null or empty JSON, so this fallback covers that case as well as a
    // parse error.
    return uiThemeSpecs != null ? uiThemeSpecs : new UiThemeBSpecs();
  }

  public UiThemeCSpecs getUiThemeCSpecs() {
    UiThemeCSpecs uiThemeSpecs = null;
    try {
      uiThemeSpecs = new Gson().fromJson(jsonUiThemeSpecs, UiThemeCSpecs.class);
    } catch (Exception ex) {
      Logger.w(TAG, "Unable to parse UiThemeCSpecs: " + ex.getMessage());
    }
    return uiThemeSpecs != null ? uiThemeSpecs : new UiThemeCSpecs();
  }

  /**
   * Field names are the JSON keys. Gson runs the public no-arg constructor, so absent keys keep
   * these defaults: two columns, text size 0, bottom-left alignment and margins of 8.
   */
  public static class UiThemeBSpecs {

    private int colCount = 2;
    private int textSize = 0;
    private String vAlign = ALIGN_BOTTOM;
    private String hAlign = ALIGN_LEFT;

    private int topMargin = 8;
    private int bottomMargin = 8;
    private int leftMargin = 8;
    private int rightMargin = 8;

    public UiThemeBSpecs() {
    }

    public int getColCount() {
      return colCount;
    }

    public int getTextSize() {
      return textSize;
    }

    /**
     * A vAlign that matches none of top, center or bottom makes all three vertical checks false.
     */
    public boolean isVerticalAlignTop() {
      return vAlign.equalsIgnoreCase(ALIGN_TOP);
    }

    public boolean isVerticalAlignCenter() {
      return vAlign.equalsIgnoreCase(ALIGN_CENTER);
    }

    public boolean isVerticalAlignBottom() {
      return vAlign.equalsIgnoreCase(ALIGN_BOTTOM);
    }

    public boolean isHorizontaAlignLeft() {
      return hAlign.equalsIgnoreCase(ALIGN_LEFT);
    }

    public boolean isHorizontaAlignCenter() {
      return hAlign.equalsIgnoreCase(ALIGN_CENTER);
    }

    public boolean isHorizontaAlignRight() {
      return hAlign.equalsIgnoreCase(ALIGN_RIGHT);
    }

    public int getTopMargin() {
      return topMargin;
    }

    public int getBottomMargin() {
      return bottomMargin;
    }

    public int getLeftMargin() {
      return leftMargin;
    }

    public int getRightMargin() {
      return rightMargin;
    }
  }

  /**
   * Uses the same layout keys and defaults as UiThemeBSpecs, without colCount.
   */
  public static class UiThemeCSpecs {

    private int textSize = 0;
    private String vAlign = ALIGN_BOTTOM;
    private String hAlign = ALIGN_LEFT;

    private int topMargin = 8;
    private int bottomMargin = 8;
    private int leftMargin = 8;
    private int rightMargin = 8;

    public UiThemeCSpecs() {
    }

    public int getTextSize() {
      return textSize;
    }

    public boolean isVerticalAlignTop() {
      return vAlign.equalsIgnoreCase(ALIGN_TOP);
    }

    public boolean isVerticalAlignCenter() {
      return vAlign.equalsIgnoreCase(ALIGN_CENTER);
    }

    public boolean isVerticalAlignBottom() {
      return vAlign.equalsIgnoreCase(ALIGN_BOTTOM);
    }

    public boolean isHorizontaAlignLeft() {
      return hAlign.equalsIgnoreCase(ALIGN_LEFT);
    }

    public boolean isHorizontaAlignCenter() {
      return hAlign.equalsIgnoreCase(ALIGN_CENTER);
    }

    public boolean isHorizontaAlignRight() {
      return hAlign.equalsIgnoreCase(ALIGN_RIGHT);
    }

    public int getTopMargin() {
      return topMargin;
    }

    public int getBottomMargin() {
      return bottomMargin;
    }

    public int getLeftMargin() {
      return leftMargin;
    }

    public int getRightMargin() {
      return rightMargin;
    }
  }

}
