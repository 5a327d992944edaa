/*
 * Static wrappers that create an Android picture-in-picture params builder and set its aspect
 * ratio.
 */
package app.config;

import android.app.PictureInPictureParams;
import android.util.Rational;

public abstract class PipParams {
    public static PictureInPictureParams.Builder newPipBuilder(){
        return new PictureInPictureParams.Builder();
    }

    public static void applyAspectRatio(PictureInPictureParams.Builder builder, Rational ratio) {
        builder.setAspectRatio(ratio);
    }
}
