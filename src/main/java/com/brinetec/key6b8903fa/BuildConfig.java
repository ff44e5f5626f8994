package com.brinetec.key6b8903fa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
