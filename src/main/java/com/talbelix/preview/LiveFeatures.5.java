package com.talbelix.preview;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
 final PreviewActivity a;
 final PreviewState s;
 final PortalApi api;
 final SessionVault vault;
 final CustomerVolume customerVolume;
 final PhoneParity parity;

 boolean busy;
 AlertDialog inputDialog;
 int marketFirst;
 TextView marketStatus;
 LinearLayout searchResults;

 final Map<String, JSONObject> cache=new HashMap<>();
 final Map<String, String> failures=new HashMap<>();
 final Set<String> loading=new HashSet<>();

 String accountId="";
 int receiptSequence;

 final Handler timer=new Handler(Looper.getMainLooper());

 void tour() {
 a.title(t("أهلًا بك في ALS", "Welcome to ALS"),
 t("كل ما تحتاجه في متناول يدك", "Everything within reach"));
 String[] arabic={"الرئيسية تجمع أرصدتك وحالة التوثيق.",
 "الأسواق: اختر أدواتك المفضلة ثم تداول.",
 "المحفظة للإيداع والسحب والنقل.",
 "الجرس يعرض الردود وتحديثات الطلبات."};
 String[] english={"Home brings together balances and verification.",
 "Markets: choose your favourites, then trade.",
 "Wallet handles deposits, withdrawals and transfers.",
 "The bell shows replies and request updates."};
 a.add(a.body, new BrandArt(a, false, a.gold), 110);
 for (int i=0;i<4;i++) label(s.arabic ? arabic[i] : english[i]);
 a.fill(a.body);
 button("فهمت، ابدأ", "Got it, continue", "tour-done", () -> go("home"));
 }

 void receipt() {
 a.title(t("حالة الطلب", "Request status"), "");
 TextView lead=a.text(s.receipt, 19, a.ink, true);
 lead.setGravity(Gravity.CENTER);
 a.body.addView(lead, new LinearLayout.LayoutParams(-1,0,1));
 button("طلباتي", "My requests", "requests", () -> go("requests"));
 button("العودة للقسم", "Back to section", "return", () -> go(v("returnTo", "home")));
 }

 void mutate(String path, JSONObject body, String returnTo) {
 if (busy) return;
 // A stored mutation means an earlier request still has no confirmed result
 if (!vault.get("mutation").isEmpty()) {showError("RESULT_UNCONFIRMED");return;}
 // The record is stored before the call, so that after a restart checkPending can resume it and
 // mutate refuses new requests until the result is known.
 busy=true;vault.put("mutation",LiveModel.json("path",path,"body",body,"returnTo",returnTo).toString());redraw();
 api.call(path,body,(data,error,status)->{
 busy=false;
 if (error!=null) {
 // Only a 4xx response drops the stored record; any other error keeps it, so the outcome still
 // counts as unconfirmed.
 if (status>=400&&status<500) vault.put("mutation",null);
 showError(error);return;
 }
 handleMutation(path,data,returnTo);
 });
 }

 void handleMutation(String path, JSONObject data, String returnTo) {
 JSONObject operation=LiveModel.obj(data,"operation");
 JSONObject transfer=LiveModel.obj(data,"transfer");
 String status=operation.optString("status",transfer.optString("status",""));
 // These statuses keep the stored record, so later mutations stay blocked until checkPending
 // resolves them.
 boolean pending=Arrays.asList("created","sending","reserved","unknown","processing","deducting").contains(status);
 if (!pending) vault.put("mutation",null);
 // Every cached endpoint is dropped so balances and lists are fetched again after the change.
 cache.clear();failures.clear();
 if (path.equals("/api/trading")&&status.equals("completed")&&customerVolume.requested) customerVolume.refresh();
 put("returnTo",returnTo);
 if (status.equals("failed")) s.receipt=t("لم يتم تنفيذ العملية. ","The operation did not complete. ")+message(operation.length()>0 ? TradeRejections.code(LiveModel.obj(operation,"result")) : transfer.optString("error"));
 else if (pending) s.receipt=t("الطلب بانتظار تأكيد النتيجة. لا تكرّر الإرسال؛ راجع طلباتي.","Your request awaits confirmation. Do not resubmit; check My requests.");
 else if (status.equals("completed")) s.receipt=t("اكتملت العملية بنجاح.","The operation completed successfully.");
 else s.receipt=t("تم استلام طلبك. تابع حالته من طلباتي.","Your request was received. Follow its status in My requests.");
 if (path.equals("/api/ib/defaults")||path.equals("/api/ib/tier")) s.receipt=t("تم حفظ العمولة الجديدة.","New commission saved.");
 if (path.equals("/api/ib/posts")) s.receipt=t("تم حفظ المنشور.","Publication saved.");
 s.screen="receipt";s.navigation.clear();redraw();
 // Each receipt gets a new token, so an older delayed return is ignored once another receipt has
 // been shown.
 int token=++receiptSequence;
 // A completed trade returns automatically unless its result has retcode 10010. A non-failed,
 // non-pending IB save also returns automatically.
 boolean returnsAutomatically=("trade".equals(operation.optString("kind"))&&status.equals("completed")&&LiveModel.obj(operation,"result").optInt("retcode")!=10010)
 || (!pending&&!status.equals("failed")&&(path.equals("/api/ib/posts")||path.equals("/api/ib/defaults")||path.equals("/api/ib/tier")));
 // The return runs after 2 s, and only if this is still the latest receipt and the user has not
 // left the receipt screen.
 if (returnsAutomatically) timer.postDelayed(() -> {if (token==receiptSequence&&s.screen.equals("receipt")) go(returnTo);},2000);
 }

 void checkPending() {
 String raw=vault.get("mutation");
 if (raw.isEmpty()) return;
 try {
 JSONObject record=new JSONObject(raw);JSONObject body=LiveModel.obj(record,"body");
 String path=record.getString("path");
 // The stored body may carry the identifier as either "id" or "operationId".
 String operation=body.optString("id",body.optString("operationId"));
 // Trades are never resent. Their status is read by operation id, with no body.
 if (path.equals("/api/trading")) {
 busy=true;
 api.call("/api/trading?operation="+Uri.encode(operation),null,(data,error,status)->{
 busy=false;
 if (error!=null) showError(error);else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 } else if (path.equals("/api/ib/funds")) {
 busy=true;
 // Funds requests are checked with action "check" instead of being resubmitted.
 api.call(path,LiveModel.json("id",operation,"action","check"),(data,error,status)->{
 busy=false;
 if (error!=null) showError(error);else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 } else {
 confirm(t("متابعة الطلب السابق","Resume previous request"),
 t("سنعيد التحقق بنفس معرف الطلب الأصلي لمنع التكرار.","We will use the original request identifier to prevent duplication."),
 () -> {
 busy=true;
 // Other paths resend the same stored body after the user confirms, and only a 4xx clears it.
 api.call(path,body,(data,error,status)->{
 busy=false;
 if (error!=null) {
 if (status>=400&&status<500) vault.put("mutation",null);
 showError(error);
 } else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 });
 }
 } catch (Exception e) {showError("INVALID_REQUEST");}
 }

 // Maps Arabic-Indic and Persian digits to ASCII and decimal separators to '.'
 String cleanNumber(String value) {
 StringBuilder b=new StringBuilder();
 for (char ch:value.trim().toCharArray()) {
 if (ch>=0x0660&&ch<=0x0669) ch=(char)('0'+ch-0x0660);
 else if (ch>=0x06F0&&ch<=0x06F9) ch=(char)('0'+ch-0x06F0);
 else if (ch==0x066B||ch==',') ch='.';
 b.append(ch);
 }
 return b.toString();
 }

 double number(String key, double fallback) {
 // The fallback is only the default passed to v. Text that cannot be parsed yields NaN, not the
 // fallback.
 try {return Double.parseDouble(cleanNumber(v(key,String.valueOf(fallback))));}
 catch (Exception e){return Double.NaN;}
 }

 JSONArray instruments() {
 if (selectedAccount().length()==0) return new JSONArray();
 return LiveModel.arr(get("symbols","/api/terminal?kind=symbols&accountId="+Uri.encode(accountId)),"symbols");
 }

 void seedFavorites(JSONArray symbols) {parity.seedWatchlist(symbols);}

 void saveFavorites() {parity.saveWatchlist();}

 int marketPageSize() {
 int favorites=MarketData.favourites(LiveModel.arr(cache.getOrDefault("symbols",new JSONObject()),"symbols"),s.favorites).length();
 int row=a.compact() ? 67 : 71;
 // If every favourite fits (135 px plus one row each), the page holds exactly the favourites.
 // Otherwise it is clamped to 1–7 rows, e.g. height 600, row 71 gives (600-190)/71 = 5.
 if (favorites>0&&favorites<=7&&a.bodyHeight>=135+row*favorites) return favorites;
 return Math.max(1,Math.min(7,(a.bodyHeight-190)/row));
 }

 JSONObject snapshot() {
 if (selectedAccount().length()==0) return new JSONObject();
 StringBuilder endpoint=new StringBuilder("/api/terminal?kind=state&accountId=").append(Uri.encode(accountId));
 List<String> symbols=new ArrayList<>();
 if (s.screen.equals("markets")) {
 JSONArray favorites=MarketData.favourites(instruments(),s.favorites);
 // Quotes are requested for at most 12 favourites, starting at marketFirst.
 for (int i=Math.max(0,marketFirst),end=Math.min(favorites.length(),marketFirst+12);i<end;i++) {
 symbols.add(favorites.optJSONObject(i).optString("symbol"));
 }
 } else symbols.add(instrument().optString("symbol"));
 for (String symbol:symbols) if (!symbol.isEmpty()) endpoint.append("&symbol=").append(Uri.encode(symbol));
 return get("terminal",endpoint.toString());
 }

 JSONObject quote(String symbol) {return MarketData.quote(snapshot(),symbol);}
 JSONObject instrument() {
 JSONArray symbols=instruments();JSONObject found=MarketData.find(symbols,s.symbol);
 if (found.length()>0) return found;
 List<String> defaults=MarketData.defaults(symbols);
 // This changes s.symbol to the first default, or else to the first instrument.
 if (!defaults.isEmpty()) {s.symbol=defaults.get(0);return MarketData.find(symbols,s.symbol);}
 if (symbols.length()>0) {s.symbol=symbols.optJSONObject(0).optString("symbol");return symbols.optJSONObject(0);}
 return new JSONObject();
 }

 String price(JSONObject quote,String key,int digits) {
 // A missing, zero, negative or non-finite price shows a dash. Digits are clamped to 0–8, and
 // Locale.US keeps '.' as the separator.
 if (!quote.has(key)||quote.optDouble(key)<=0||!Double.isFinite(quote.optDouble(key))) return "—";
 return String.format(Locale.US,"%."+Math.min(8,Math.max(0,digits))+"f",quote.optDouble(key));
 }

 final LinkedHashMap<String, ArrayList<Double>> priceSamples=new LinkedHashMap<>();
 final Map<String, MarketSparkline> marketCharts=new HashMap<>();
 long quoteReceivedAt;

 void rememberQuotes(JSONObject state) {
 JSONArray quotes=LiveModel.arr(state,"quotes");
 for (int i=0;i<quotes.length();i++) {
 JSONObject quote=quotes.optJSONObject(i);
 // A quote without a "stale" flag counts as stale and is not sampled.
 if (quote==null||!MarketData.hasPrice(quote)||quote.optBoolean("stale",true)) continue;
 String symbol=quote.optString("symbol");
 ArrayList<Double> samples=priceSamples.get(symbol);
 if (samples==null) {samples=new ArrayList<>();priceSamples.put(symbol,samples);}
 samples.add(quote.optDouble("bid"));
 // Each symbol keeps its 24 most recent bids.
 if (samples.size()>24) samples.remove(0);
 }
 while (priceSamples.size()>64) priceSamples.remove(priceSamples.keySet().iterator().next());
 quoteReceivedAt=System.currentTimeMillis();
 }

 void dataChanged(String endpoint) {
 if (s.screen.equals("trade")&&endpoint.equals("terminal")&&parity.updateTrade()) return;
 if (s.screen.equals("trade")&&endpoint.equals("price-bars")&&parity.chart!=null) {
  parity.chart.update(LiveModel.arr(cache.getOrDefault(endpoint,new JSONObject()),"bars"),failures.containsKey(endpoint));
  return;
 }
 // No full redraw happens while an input dialog is open or, below, while an EditText has focus.
 if (inputDialog!=null&&inputDialog.isShowing()) return;
 // The parent check makes sure the results view still belongs to the current screen.
 if (s.screen.equals("symbol-search")&&searchResults!=null&&searchResults.getParent()==a.body) {updateSearchResults();return;}
 if (s.screen.equals("markets")&&endpoint.equals("terminal")&&marketStatus!=null&&marketStatus.getParent()==a.body) {updateMarketPrices();return;}
 if (a.stage.findFocus() instanceof EditText) return;
 redraw();
 }

 final Map<String, TextView[]> marketLabels=new HashMap<>();

 void updateMarketPrices() {
 JSONObject state=cache.getOrDefault("terminal",new JSONObject());
 // Prices count as fresh only within 30 s of the last state with no recorded terminal failure.
 boolean fresh=!failures.containsKey("terminal")&&quoteReceivedAt!=0&&System.currentTimeMillis()-quoteReceivedAt<=30000;
 boolean hasAny=false,usable=false;
 for (String symbol:marketLabels.keySet()) {
 JSONObject quote=MarketData.quote(state,symbol);
 JSONObject item=MarketData.find(instruments(),symbol);
 TextView[] labels=marketLabels.get(symbol);
 boolean hasPrice=MarketData.hasPrice(quote);
 boolean stale=!fresh||quote.optBoolean("stale",true);
 hasAny|=hasPrice;usable|=hasPrice&&!stale;
 labels[0].setText(price(quote,"bid",item.optInt("digits",2)));
 labels[1].setText("ASK  "+price(quote,"ask",item.optInt("digits",2)));
 ArrayList<Double> samples=priceSamples.get(symbol);
 // Gold means stale, red means the last bid fell, and green covers a rise, no change or a single
 // sample.
 int tone=stale ? a.gold : samples!=null&&samples.size()>1&&samples.get(samples.size()-1)<samples.get(samples.size()-2) ? a.red : a.green;
 labels[0].setTextColor(a.ink);labels[1].setTextColor(tone);
 // Every symbol in marketLabels needs a matching chart entry.
 marketCharts.get(symbol).update(samples,tone);
 }
 if (marketStatus!=null) {
  marketStatus.setText(t("الحساب ","Account ")+selectedAccount().optString("login","—")+" · "
      +(usable ? t("أسعار مباشرة · بيع / شراء","Live quotes · Bid / Ask") : hasAny ? t("آخر أسعار متاحة","Last available quotes") : loading.contains("terminal") ? t("جارٍ جلب الأسعار…","Fetching quotes…") : t("الأسعار غير متاحة · اضغط لإعادة المحاولة","Quotes unavailable · Tap to retry")));
  marketStatus.setTextColor(usable ? a.green : a.gold);
 }
 }
}
