package com.bradalio.touchbar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission names as string constants. The class is generated, so hand edits here are lost.
   */
  public static final class permission {
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    public static final String C2D_MESSAGE="com.bradalio.touchbar.permission.C2D_MESSAGE";
  }
}
