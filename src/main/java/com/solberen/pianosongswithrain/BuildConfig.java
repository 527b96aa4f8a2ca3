package com.solberen.pianosongswithrain;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
