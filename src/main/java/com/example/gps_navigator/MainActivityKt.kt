package com.example.gps_navigator

/**
 * Private to this file, so it doesn't clash with the same-named TAG in other files of the package.
 */
private const val TAG = "GPSBR_AA"
