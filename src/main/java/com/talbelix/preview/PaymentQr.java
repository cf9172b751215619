/*
 * Shows a payment QR image inside a panel: a status line and a fixed-height image slot are added
 * at once, then the bytes are fetched through features.api.image and decoded in its callback. The
 * status text reports loading, failure or a tap hint, and tapping a loaded image opens it in a
 * dialog.
 */
package com.talbelix.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PaymentQr {
    static void show(LiveFeatures features, LinearLayout panel, String uri, String label) {
        PreviewActivity a = features.a;
        TextView status = a.text(label + " · " + features.t("جارٍ تحميل الصورة…", "Loading image…"), 13, a.muted, false);
        a.add(panel, status, -2); a.gap(panel,8);
        ImageView view = new ImageView(a); view.setTag("payment-qr"); view.setContentDescription(label);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(a.shape(Color.WHITE,16,a.line)); view.setPadding(a.dp(12),a.dp(12),a.dp(12),a.dp(12));
        a.add(panel,view,220); a.gap(panel,10);
        features.api.image(uri, bytes -> {
            Bitmap bitmap=null;
            // Read the bounds first, then downsample so neither side exceeds 1200 px.
            if(bytes!=null){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
                BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
                // For a 3000×2000 image the loop tries 1, then 2, then 4, stopping at 750×500; a
                // small image keeps sample 1 and decodes at full size. Zero bounds mean the bytes
                // could not be read as an image and leave bitmap null.
                if(bounds.outWidth>0&&bounds.outHeight>0){int sample=1;while(bounds.outWidth/sample>1200||bounds.outHeight/sample>1200)sample*=2;BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sample;bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);} }
            // Null bytes and undecodable data both end here, leaving the image slot empty beside a
            // failure message.
            if(bitmap==null){status.setText(label+" · "+features.t("تعذّر تحميل الصورة","Could not load image"));return;}
            status.setText(label+" · "+features.t("اضغط للتكبير","Tap to enlarge")); view.setImageBitmap(bitmap); view.setClickable(true); view.setFocusable(true);
            // The dialog reuses the decoded bitmap, so enlarging needs no second fetch or decode.
            Bitmap enlarged=bitmap;
            view.setOnClickListener(v->{ImageView full=new ImageView(a);full.setScaleType(ImageView.ScaleType.FIT_CENTER);full.setBackgroundColor(Color.WHITE);full.setPadding(a.dp(16),a.dp(16),a.dp(16),a.dp(16));full.setImageBitmap(enlarged);features.dialog().setTitle(label).setView(full).setPositiveButton(features.t("رجوع","Back"),null).show();});
        });
    }
}
