package pt.ixravel.tugapro;

import android.app.Activity;

/** Abstract base activity. */
public abstract class BaseActivity extends Activity {}
