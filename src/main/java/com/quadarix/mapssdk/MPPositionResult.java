package com.quadarix.mapssdk;

import java.util.Locale;

/**
 * Object to hold the properties received from positioning source
 */
public class MPPositionResult implements PositionResult {
  private final Point point;
  private boolean hasBearingFlag;
  private boolean hasAccuracyFlag;
  private boolean hasFloorFlag;

  private float bearing;
  private float accuracy;
  private int floor;

  private android.location.Location androidLocation;
  private PositionProvider provider;

  public MPPositionResult() {
      // Without a point, setFloor only records the value; the four-argument constructor, however,
      // calls setZ on its point and throws on null.
      this.point = null;

      hasBearingFlag = false;
      hasAccuracyFlag = false;
      hasFloorFlag = false;

      bearing = 0.0f;
      accuracy = 0.0f;
      floor = 0;

      androidLocation = null;
    }

  public MPPositionResult(Point point) {
        this.point = point;

        hasBearingFlag = false;
        hasAccuracyFlag = false;
        hasFloorFlag = false;

        bearing = 0.0f;
        accuracy = 0.0f;
        floor = 0;

        androidLocation = null;
      }

  public MPPositionResult(Point point, float accuracy) {
   this(point);

       this.accuracy = accuracy;
       hasAccuracyFlag = true;
     }

  /**
   * Floor stays unset here; only the four-argument constructor or setFloor sets hasFloorFlag.
   */
  public MPPositionResult(Point point, float accuracy, float bearing) {
    this(point);

    this.accuracy = accuracy;
    this.bearing = bearing;
    hasBearingFlag = true;
    hasAccuracyFlag = true;
      }

  public MPPositionResult(Point point, float accuracy, float bearing, int floor) {
        this(point);

      // The floor is written into the point's Z coordinate too, which changes the passed Point
      // object.
      this.point.setZ(floor);
        this.floor = floor;
        this.accuracy = accuracy;
        this.bearing = bearing;
        hasFloorFlag = true;
        hasBearingFlag = true;
        hasAccuracyFlag = true;
      }

 /**
     * @return Gets the point of the position
   */
   @Override
   public Point getPoint() {
      return point;
  }

    /**
     * Does this position result hold a floor value
     *
     * @return true if the floor value is set
     */
   @Override
    public boolean hasFloor() {
      return hasFloorFlag;
    }

      /**
     * Gets the floor Z coordinate of the point.
     *
     * @return the Z coordinate as integer
    */
      @Override
      public int getFloor() {
      return floor;
    }

    /**
     * Sets the Z coordinateFloor for the point.
     *
     * @param value int, the z coordinate of the floor the Point is on
     */
    @Override
    public void setFloor(int value) {
      if (point != null) {
          point.setZ(value);
      }

      floor = value;
      hasFloorFlag = true;
    }

    /**
     * Does this position result hold a bearing value.
     *
    * @return boolean, true if bearing has been set.
    */
      @Override
      public boolean hasBearing() {
          return hasBearingFlag;
      }

/**
     * Gets the bearing measured in degrees of the point.
    *
     * @return float, the bearing coordinate
   */
     @Override
     public float getBearing() {
    return bearing;
  }

   /**
     * Sets the bearing measured in degrees for the point.
    *
     * @param value float, the bearing coordinate
   */
   @Override
  public void setBearing(float value) {
    bearing = value;
     hasBearingFlag = true;
   }

    /**
     * Does this position result hold an accuracy value.
     *
    * @return true if accuracy has been set.
    */
     @Override
     public boolean hasAccuracy() {
          return hasAccuracyFlag;
       }

      /**
     * Gets the estimated accuracy measured in meters of the point.
    *
     * @return float, the accuracy
   */
      @Override
     public float getAccuracy() {
         return accuracy;
     }

   /**
     * Sets the estimated accuracy measured in meters of the point.
    *
     * @param value float, the accuracy
   */
    @Override
   public void setAccuracy(float value) {
     // Like the other setters, this also sets hasAccuracyFlag, so hasAccuracy returns true.
     accuracy = value;
     hasAccuracyFlag = true;
   }

    /**
 * Returns the PositionProvider of which this is a result, or null.
 *
 * @return PositionProvider or null.
 */
    @Override
    public PositionProvider getProvider() {
    return provider;
     }

/**
  * Sets the PositionProvider that provides this result.
   * @param positionProvider PositionProvider
    */
  @Override
    public void setProvider(PositionProvider positionProvider) {
   provider = positionProvider;
        }

/**
     * Gets the 'raw' Android Location, if available.
   *
     * @return the 'raw' Android Location if available, null otherwise.
    */
    @Override
   public android.location.Location getAndroidLocation() {
        return androidLocation;
     }

  /**
    * Sets the 'raw' Android Location.
      *
     * @param androidLocation the 'raw' Android Location if available, null otherwise.
     */
   @Override
    public void setAndroidLocation(android.location.Location androidLocation) {
        this.androidLocation = androidLocation;
     }

    @Override
     public String toString() {
        if (dbglog.isDeveloperMode()) {
           // Accuracy is shown to one decimal with Locale.ROOT so the separator does not depend on
           // the device locale.
           return getPoint() + String.format(Locale.ROOT, ", prob/accuracy: %.1f / %s / %s", getAccuracy(), getAndroidLocation(), getProvider());
       }
        else {
            return super.toString();
         }
      }
 }
