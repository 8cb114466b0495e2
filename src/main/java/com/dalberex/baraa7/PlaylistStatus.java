package com.dalberex.baraa7;

/**
 * Where the playlist manager stands with the current playlist.
 */
public enum PlaylistStatus {
  /**
   * Readers parse the status from its stored name, so renaming a constant changes what they find.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  CANCELLED_EXPANDING,
  ERROR_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
