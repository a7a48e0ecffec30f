/*
 * Base type for fragments that handle results from activities they start.
 */
package com.altetra.spotz;

import android.support.v4.app.Fragment;

public abstract class ActivityResultFragment extends Fragment implements ActivityResultListener {
}
