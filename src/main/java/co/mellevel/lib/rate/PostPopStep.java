/*
 * Runs once the intro star pops finish, if the dialog is still visible. Template 6 fades the stars
 * out and back in; the others reset the stars and start the dot loop after 300 ms.
 */
package co.mellevel.lib.rate;

class PostPopStep implements Runnable {

    final StarPopListener listener;

    PostPopStep(StarPopListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.popAnim.dialog.isVisible()) {
            if (listener.popAnim.dialog.template == 6) listener.popAnim.dialog.animateStarsOut();
            else {
                listener.popAnim.dialog.resetStars();
                listener.popAnim.dialog.handler.postDelayed(listener.popAnim.dialog.dotAnimTask, 300L);
            }
        }
    }

}
