/*
 * Records the description view's on-screen bottom edge into the dialog, where it later sets how
 * far templates 4 and 5 slide the stars.
 */
package co.mellevel.lib.rate;

import android.graphics.Rect;

class DescBottomMeasure implements Runnable {
    final StarPopListener listener;

    DescBottomMeasure(StarPopListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Rect rect = new Rect();
        listener.popAnim.dialog.descView.getGlobalVisibleRect(rect);
        listener.popAnim.dialog.descBottomY = rect.bottom;
    }
}
