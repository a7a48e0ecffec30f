/*
 * Callback through which the spot editor reports a cancel or hands back the saved Spot.
 */
package com.altetra.spotz;

public interface SpotEditListener {
    void onCancel();
    void onSave(Spot spot);
}
