/*
 * Holds the custom push message permission name as a constant.
 */
package com.priratia.yingyu;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.priratia.yingyu.permission.JPUSH_MESSAGE";
  }
}
