/*
 * Wraps an integer button code and maps it to a Type constant, so callers keep the raw code and
 * can also ask for the enum form.
 */
package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

public class QNextSaveButton implements Serializable {

  private int mTypeInt;

  /**
   * Constants are declared in code order: the switch maps each code from 1 to 9 to the constant
   * whose ordinal equals it, for example 5 to PHOTO.
   */
  public enum Type {
    STANDARD,

    SAVE,

    SEND,

    CONFIRM,

    REFRESH,

    PHOTO,

    SEARCH,

    DELETE,

    FILTER,

    SETTINGS

  }


  /**
   * Constructor of the button
   *
   * @param typeInt  an integer with a type of button
   */
  public QNextSaveButton(int typeInt) {
    this.mTypeInt = typeInt;
  }

  /**
   * Returns the code unchanged, even when getType has folded it into STANDARD.
   */
  public int getTypeInt() {
    return mTypeInt;
  }

  public Type getType() {
    Type _type;
    // Any value not listed below, 0 included, maps to STANDARD
    switch (mTypeInt) {
      case 1:
        _type = Type.SAVE;
        break;
      case 2:
        _type = Type.SEND;
        break;
      case 3:
        _type = Type.CONFIRM;
        break;
      case 4:
        _type = Type.REFRESH;
        break;
      case 5:
        _type = Type.PHOTO;
        break;
      case 6:
        _type = Type.SEARCH;
        break;
      case 7:
        _type = Type.DELETE;
        break;
      case 8:
        _type = Type.FILTER;
        break;
      case 9:
        _type = Type.SETTINGS;
        break;
      default:
        _type = Type.STANDARD;
    }
    return _type;
  }

}
