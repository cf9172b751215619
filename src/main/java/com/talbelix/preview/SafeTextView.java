package com.talbelix.preview;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView that PreviewActivity.text builds for every label.
 */
final class SafeTextView extends TextView {
    SafeTextView(Context context) { super(context); }
}
