package com.selvolio.android.ui

/**
 * The app's launcher activity.
 */
class MainActivity : AbstractMainActivity()
