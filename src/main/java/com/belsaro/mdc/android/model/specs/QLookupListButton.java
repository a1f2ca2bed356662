package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * Class that represents a lookup button
 */
public class QLookupListButton implements Serializable {

  // Row button style
  public enum RowButtonStyle {
    ROUND,
    RECT,
    ROUNDRECT
  }

  /**
   * Stored style codes; getStyle maps them to RowButtonStyle, and any other value maps to null.
   */
  private static final int STYLE_ROUND = 1;
  private static final int STYLE_RECT = 2;
  private static final int STYLE_ROUNDRECT = 3;

  // icon name
  private String icon;

  // type button
  private int type;

  // button style
  private int style;

  // radius for round rect button
  private int radius;

  // button background color
  private String backgroundColor;

  // button foreground color
  private String foregroundColor;

  // Dialog message
  private String dialogMessage;

  // Dialog button labels
  private String positiveButtonLabel, negativeButtonLabel, alternativeButtonLabel;


  /**
   * Constructor of the lookup button
   *
   * @param icon  a string with the name of icon
   * @param type  an integer with a type of row button
   */
  public QLookupListButton(String icon, int type) {
    this.icon = icon;
    this.type = type;
    // This constructor always uses the round style; foregroundColor is not set here and stays
    // null.
    this.style = STYLE_ROUND;
    this.radius = 0;
    this.backgroundColor = "";
    this.dialogMessage = "";
    this.positiveButtonLabel = "";
    this.negativeButtonLabel = "";
    this.alternativeButtonLabel = "";
  }

  /**
   * Constructor of the lookup button
   *
   * @param icon                  a string with the name of icon
   * @param type                  an integer with a type of row button
   * @param style                 an integer with the style - round, rect or round rect
   * @param radius                an integer for round rect button
   * @param backgroundColor       a string with color in hexadecimal format for background color
   * @param foregroundColor       a string with color in hexadecimal format for foreground color
   * @param dialogMessage         a string with the dialog message
   * @param positiveButtonTitle   a string with the label for positive button dialog
   * @param negativeButtonTitle   a string with the label for negative button dialog
   * @param alternativeButtonTitle a string with the label for neutral/alternative button dialog
   */
  public QLookupListButton(String icon, int type, int style, int radius, String backgroundColor, String foregroundColor, String dialogMessage, String positiveButtonTitle, String negativeButtonTitle, String alternativeButtonTitle) {
    this.icon = icon;
    this.type = type;
    // Not checked; a value other than 1 to 3 makes getStyle return null.
    this.style = style;
    this.radius = radius;
    this.backgroundColor = backgroundColor;
    this.foregroundColor = foregroundColor;
    this.dialogMessage = dialogMessage;
    this.positiveButtonLabel = positiveButtonTitle;
    this.negativeButtonLabel = negativeButtonTitle;
    this.alternativeButtonLabel = alternativeButtonTitle;
  }

  /**
   * Method that returns the icon name
   *
   * @return the icon name
   */
  public String getIcon() {
    return icon;
  }

  /**
   * Method that returns the type button
   *
   * @return the type button
   */
  public int getType() {
    return type;
  }

  /**
   * Method that returns the button style (round, rect or round rect)
   *
   * @return the button style, or null for an unknown style
   */
  public RowButtonStyle getStyle() {
    // Callers must handle null here, since the stored style can be any integer.
    RowButtonStyle _style;
    switch (style) {
      case STYLE_ROUND:
        _style = RowButtonStyle.ROUND;
        break;
      case STYLE_RECT:
        _style = RowButtonStyle.RECT;
        break;
      case STYLE_ROUNDRECT:
        _style = RowButtonStyle.ROUNDRECT;
        break;
      default:
        _style = null;
    }
    return _style;
  }

  /**
   * Method that returns the radius for round rect button
   *
   * @return the radius for round rect button
   */
  public int getRadius() {
    return radius;
  }

  /**
   * Method that returns the button background color
   *
   * @return the button background color
   */
  public String getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Method that returns the button foreground color
   *
   * @return the button foreground color
   */
  public String getForegroundColor() {
    return foregroundColor;
  }

  /**
   * Method that returns the Dialog message
   *
   * @return the Dialog message
   */
  public String getDialogMessage() {
    return dialogMessage;
  }

  /**
   * Method that returns the Positive Button label
   *
   * @return the Positive Button label
   */
  public String getPositiveButtonLabel() {
    return positiveButtonLabel;
  }

  /**
   * Method that returns the Negative Button label
   *
   * @return the Negative Button label
   */
  public String getNegativeButtonLabel() {
    return negativeButtonLabel;
  }

  /**
   * Method that returns the Alternative/Neutral Button label
   *
   * @return the Alternative/Neutral Button label
   */
  public String getAlternativeButtonLabel() {
    return alternativeButtonLabel;
  }
  @Override
  public String toString() {
    return "QLookupListButton{" +
      "icon='" + icon + '\'' +
      ", type=" + type +
      ", style=" + style +
      ", radius=" + radius +
      ", backgroundColor='" + backgroundColor + '\'' +
      ", foregroundColor='" + foregroundColor + '\'' +
      ", dialogMessage='" + dialogMessage + '\'' +
      ", positiveButtonLabel='" + positiveButtonLabel + '\'' +
      ", negativeButtonLabel='" + negativeButtonLabel + '\'' +
      ", alternativeButtonLabel='" + alternativeButtonLabel + '\'' +
      '}';
  }
}
