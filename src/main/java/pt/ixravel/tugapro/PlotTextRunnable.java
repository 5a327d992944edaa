/*
 * Sets the plot view of the DetailLoader's activity to a fallback message. Mode 0 writes the
 * longer no-information text, and any other mode writes the shorter no-details text. It changes a
 * view, so it must run on the UI thread.
 */
package pt.ixravel.tugapro;

final class PlotTextRunnable implements Runnable {
    public final int mode;
    final DetailLoader owner;

    public PlotTextRunnable(DetailLoader detailLoader, int i) {
        mode = i;
        owner = detailLoader;
    }

    public final void run() {
        switch (mode) {
            case 0:
                owner.activity.plotView.setText("Sem informa\u00e7\u00e3o dispon\u00edvel para este t\u00edtulo.");
                return;
            default:
                owner.activity.plotView.setText("Sem detalhes disponiveis.");
                return;
        }
    }
}
