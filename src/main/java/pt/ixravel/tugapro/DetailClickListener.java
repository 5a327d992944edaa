/*
 * Routes a click on a detail-screen view to the DetailActivity. Mode 0 calls playSelf, and any
 * other mode value calls toggleFav, so one class serves both buttons.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class DetailClickListener implements View.OnClickListener {
        public final int mode;
        final DetailActivity activity;

        public DetailClickListener(DetailActivity detailActivity, int mode) {
            this.mode = mode;
            this.activity = detailActivity;
        }

        @Override
        public final void onClick(View v) {
            switch (this.mode) {
                case 0: {
                    activity.playSelf();
                    return;
                }
                default: {
                    this.activity.toggleFav();
                    return;
                }
            }
        }
    }
