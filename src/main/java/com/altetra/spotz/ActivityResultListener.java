/*
 * Callback that lets a fragment receive results forwarded by the activity.
 */
package com.altetra.spotz;

import android.content.Intent;

interface ActivityResultListener {
    /**
     * Gets the same request code, result code and data that the activity received; the return
     * value is ignored by the caller shown here.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
