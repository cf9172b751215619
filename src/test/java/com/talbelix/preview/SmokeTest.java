package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    @Test public void starts() {
        ActivityController<PreviewActivity> c = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("lang", "en")).setup();
        ShadowLooper.idleMainLooper();
        StringBuilder b = new StringBuilder(); texts(c.get().stage, b);
        System.out.println(b);
    }
}
