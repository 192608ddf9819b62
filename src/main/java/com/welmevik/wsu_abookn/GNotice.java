package com.welmevik.wsu_abookn;

import android.app.Activity;

/**
 * A notification target of CustomFirebaseMessagingService. Its screen lies outside this code; this
 * bare activity only lets the notification open.
 */
public class GNotice extends Activity {
}
