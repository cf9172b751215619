/*
 * Builds a two-step withdrawal screen: a list of enabled payout methods, then a form for the
 * chosen one, ending in a confirmed request sent through features.mutate. Methods come from the
 * live state's withdrawalMethods array, or from the built-in METHODS table when that array is
 * absent. The chosen method id and the paymentMethodsVersion seen when it was chosen are kept as
 * the other-kind and other-version values. Every form input is stored under an other-<kind>-<field
 * id> key, so render and submit read the same keys. submit relies on the field list and version
 * that render captured when it drew the form.
 */
package com.talbelix.preview;

import android.text.InputType;
import android.widget.LinearLayout;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OtherWithdrawals {
    final LiveFeatures features;
    final PreviewActivity a;
    /**
     * Each row is id, Arabic label, English label; the id also picks the field set in fields() and
     * the withdraw-<id> button tag.
     */
    static final String[][] METHODS = {
        {"shamcash","شام كاش","Sham Cash"},
        {"bank","حوالة بنكية","Bank transfer"},
        {"personal","حوالة شخصية","Personal transfer"},
        {"office","حوالة مكتبية","Office transfer"},
        {"western","ويسترن يونيون","Western Union"}
    };
    OtherWithdrawals(LiveFeatures features){this.features=features;a=features.a;}
    /**
     * Rows are field id, Arabic label, English label; an unknown kind gets an empty array, so such
     * a fallback method would have no fields.
     */
    static String[][] fields(String kind){
        switch(kind){
            case "shamcash": return new String[][]{{"recipient","اسم صاحب حساب شام كاش","Sham Cash account holder"},{"qr-code","صورة QR code","QR code image"},{"wallet-link","رابط المحفظة","Wallet link"}};
            case "bank": return new String[][]{{"bank","اسم البنك","Bank name"},{"currency","عملة الاستلام","Payout currency"},{"recipient","اسم صاحب الحساب","Account holder"},{"iban","IBAN صاحب الحساب","Account holder IBAN"}};
            case "personal": return new String[][]{{"recipient","اسم المستلم","Recipient name"},{"address","عنوان المستلم","Recipient address"},{"phone","الهاتف مع رمز البلد","Phone including country code"}};
            case "office": return new String[][]{{"company","اسم شركة الحوالات","Transfer company"},{"box","رقم الصندوق","Box number"},{"recipient","اسم صاحب الصندوق","Box holder"}};
            case "western": return new String[][]{{"recipient","اسم المستلم","Recipient name"},{"phone","الهاتف مع رمز البلد","Phone including country code"},{"country","بلد المستلم","Recipient country"}};
            default: return new String[0][];
        }
    }
    /**
     * Live data wins whenever present, even when empty, so an empty array there leaves no method
     * to pick. The fallback marks all fields required except the Sham Cash ones, and derives the
     * input type from the field id: qr-code is image, wallet-link url, phone tel, box number,
     * anything else text.
     */
    JSONArray methods(){
        JSONArray live=features.state().optJSONArray("withdrawalMethods");
        if(live!=null) return live;
        JSONArray rows=new JSONArray();
        for(String[] m:METHODS){
            JSONArray fields=new JSONArray();
            for(String[] f:fields(m[0])) fields.put(LiveModel.json("id",f[0],"ar",f[1],"en",f[2],"required",!m[0].equals("shamcash"),"type",f[0].equals("qr-code")?"image":f[0].equals("wallet-link")?"url":f[0].equals("phone")?"tel":f[0].equals("box")?"number":"text"));
            rows.put(LiveModel.json("id",m[0],"ar",m[1],"en",m[2],"enabled",true,"fields",fields));
        }
        return rows;
    }
    /**
     * Returns the first row with this id that is not disabled; a missing enabled flag counts as
     * enabled. Null makes render show the method list instead of a form.
     */
    JSONObject method(String id){
        JSONArray rows=methods();
        for(int i=0;i<rows.length();i++){
            JSONObject m=rows.optJSONObject(i);
            if(m!=null&&m.optString("id").equals(id)&&m.optBoolean("enabled",true)) return m;
        }
        return null;
    }
    void render(){
        a.title(features.t("طرق أخرى للسحب","Other withdrawal methods"),features.t("المتاح: ","Available: ")+a.money(LiveFeatures.walletAvailable(features.state())));
        String kind=features.v("other-kind","");
        JSONObject method=method(kind);
        // No usable method is chosen, so the picker is drawn; a.body points at the scroll
        // container while it is filled and is restored before returning.
        if(method==null){
            LinearLayout old=a.body; LinearLayout list=features.parity.scroll("withdrawal-methods"); a.body=list;
            JSONArray rows=methods(); int enabled=0;
            for(int i=0;i<rows.length();i++){
                final JSONObject m=rows.optJSONObject(i); if(m==null||!m.optBoolean("enabled",true)) continue; enabled++;
                // Selecting stores the id and the version current at that moment; the form later
                // compares this version to detect a change.
                features.button(m.optString("ar"),m.optString("en",m.optString("ar")),"withdraw-"+m.optString("id"),()->{features.put("other-kind",m.optString("id"));features.put("other-version",String.valueOf(features.state().optInt("paymentMethodsVersion")));features.redraw();});
            }
            if(enabled==0) features.parity.note(list,features.t("لا توجد وسائل سحب إضافية مفعّلة حاليًا.","No additional withdrawal methods are currently enabled."));
            a.body=old; return;
        }
        features.button("العودة إلى طرق السحب","Back to withdrawal methods","other-back",()->{features.put("other-kind","");features.redraw();});
        // The stored version defaults to the current one, so a missing other-version passes; a
        // mismatch, e.g. stored 3 while the state now says 4, hides the form and leaves only the
        // back button.
        if(!features.v("other-version",String.valueOf(features.state().optInt("paymentMethodsVersion"))).equals(String.valueOf(features.state().optInt("paymentMethodsVersion")))){
            features.parity.note(a.body,features.t("تغيّرت وسائل السحب. ارجع واختر الوسيلة مجددًا قبل الإرسال.","Withdrawal methods changed. Go back and select the method again before submitting."));return;
        }
        // The version is captured here and handed to submit, so a change after the form was drawn
        // is still caught when submitting.
        int version=features.state().optInt("paymentMethodsVersion"); JSONArray fields=method.optJSONArray("fields"); if(fields==null) return;
        LinearLayout old=a.body; LinearLayout panel=features.parity.scroll("other-withdrawal-"+kind); a.body=panel;
        features.parity.note(panel,features.t(method.optString("ar"),method.optString("en",method.optString("ar"))));
        if(!method.optString("instructions").isEmpty())features.parity.note(panel,method.optString("instructions"));
        for(int i=0;i<fields.length();i++){
            // A field counts as required unless it sets required to false, and optional ones get a
            // suffix on their label.
            JSONObject f=fields.optJSONObject(i); if(f==null)continue; String key="other-"+kind+"-"+f.optString("id"); String label=features.t(f.optString("ar"),f.optString("en",f.optString("ar")))+(f.optBoolean("required",true)?"":features.t(" (اختياري)"," (optional)"));
            if(f.optString("type").equals("image")){
                // An image field holds a picked uri; when one is set it is previewed and can be
                // cleared, and the upload button stays so another image can be picked.
                features.parity.note(panel,label); String uri=features.v(key,""); if(!uri.isEmpty()){PaymentQr.show(features,panel,uri,label);features.button("إزالة الصورة","Remove image","remove-"+key,()->{features.put(key,"");features.redraw();});}
                features.button("رفع صورة QR","Upload QR image","upload-"+key,()->features.pick(key,"withdrawal"));
            } else features.field(key,label,f.optString("type").equals("url")?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI:f.optString("type").equals("tel")?InputType.TYPE_CLASS_PHONE:f.optString("type").equals("number")?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT,"");
        }
        features.field("other-amount",features.t("المبلغ من المحفظة · USD","Wallet amount · USD"),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,""); if(kind.equals("bank"))features.parity.note(panel,features.t("المبلغ بالدولار. عملة الاستلام طلب للإدارة؛ يُؤكَّد سعر التحويل قبل التنفيذ.","The amount is USD. Administration confirms any exchange rate before payout."));
        features.field("other-note",features.t("ملاحظات (اختياري)","Notes (optional)"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,""); a.body=old;
        features.button("مراجعة وإرسال طلب السحب","Review & submit withdrawal","other-submit",()->submit(kind,fields,version));
    }
    /**
     * Checks run in order and the first failure shows an error and stops: busy state, method
     * version, amount format, balance, then required fields. Nothing is sent until the user
     * accepts the confirm dialog.
     */
    void submit(String kind,JSONArray fields,int version){
        if(features.busy||features.imageBusy)return; if(version!=features.state().optInt("paymentMethodsVersion")||method(kind)==null){features.showError("PAYMENT_METHOD_CHANGED");return;}
        // The amount allows 1 to 7 integer digits and up to two decimals, e.g. 12.5 passes while
        // 12.345 or .5 fail; it is then scaled to hundredths (12.5 becomes 1250) and compared with
        // walletAvailable.
        String amount=features.cleanNumber(features.v("other-amount","")).trim(); if(!amount.matches("[0-9]{1,7}(\\.[0-9]{1,2})?")||Double.parseDouble(amount)<=0){features.showError("INVALID_AMOUNT");return;} if(Math.round(Double.parseDouble(amount)*100)>LiveFeatures.walletAvailable(features.state())){features.showError("INSUFFICIENT_FUNDS");return;}
        JSONObject details=new JSONObject(); StringBuilder summary=new StringBuilder(amount+" USD\n");
        // Each value is trimmed and an empty required one aborts the whole submit. The summary
        // shows image fields as an attachment note rather than their uri.
        for(int i=0;i<fields.length();i++){JSONObject f=fields.optJSONObject(i);if(f==null)continue;String value=features.v("other-"+kind+"-"+f.optString("id"),"").trim();if(f.optBoolean("required",true)&&value.isEmpty()){features.showError("INVALID_WITHDRAWAL_DETAILS");return;}try{details.put(f.optString("id"),value);}catch(Exception ignored){}summary.append(features.t(f.optString("ar"),f.optString("en",f.optString("ar")))).append(": ").append(f.optString("type").equals("image")&&!value.isEmpty()?features.t("صورة QR مرفقة","QR image attached"):value).append('\n');}
        // A fresh random operationId is made on every submit tap; the note is sent untrimmed.
        JSONObject request=LiveModel.json("type","withdrawal","operationId",UUID.randomUUID().toString(),"amount",amount,"paymentMethodsVersion",version,"otherWithdrawal",LiveModel.json("kind",kind,"fields",details,"note",features.v("other-note","")));
        features.confirm(features.t("تأكيد طلب السحب","Confirm withdrawal request"),summary+"\n"+features.t("يخضع الطلب لمراجعة الإدارة.","Administration reviews this request."),()->features.mutate("/api/lab",request,"requests"));
    }
}
