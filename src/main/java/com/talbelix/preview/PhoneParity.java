/*
 * Builds the signed-in phone screens by adding views to the activity's current body: accounts, the
 * trade ticket, profile, the menu, the agency section, articles, support, notifications and
 * positions. Each screen method reads server data through features and keeps user edits as string
 * fields via put and v. It rebuilds the screen through redraw or go. Helpers such as scroll and
 * within control which container new children go into. State that must survive a rebuild lives in
 * this object's fields: scroll offsets, the watchlist key, the volume report, the agency history
 * page and notices already marked read. Server calls run through features.api, and their callbacks
 * clear busy flags, store results and redraw.
 */
package com.talbelix.preview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Phone layouts for the signed-in screens. */
final class PhoneParity {
    /**
     * Shared screen controller; a and s are taken from it in the constructor, so all three refer
     * to the same activity and state.
     */
    final LiveFeatures features;
    final PreviewActivity a;
    final PreviewState s;
    /**
     * Last vertical offset of each scroll container, keyed by the tag passed to scroll, so a
     * rebuilt screen reopens where the user left it.
     */
    final Map<String, Integer> scrollPositions = new HashMap<>();
    /**
     * report holds the latest volume report returned while polling, and agencyHistory holds the
     * last loaded page of agency records; both replace the dashboard values while non-empty.
     */
    JSONObject report = new JSONObject(), agencyHistory = new JSONObject();
    /**
     * Ids already sent as read in this session, so later rebuilds do not send them again before
     * the list refreshes.
     */
    final Set<String> readNoticeIds = new HashSet<>();
    /**
     * Guards that allow one report poll chain and one mark-read request at a time.
     */
    boolean reportBusy, markingNotices;
    /**
     * Preference key of the watchlist now loaded into s.favorites; empty until seedWatchlist
     * succeeds, which keeps saveWatchlist from writing.
     */
    String watchlistKey = "";
    /**
     * Views of the current trade screen, kept so updateTrade can refresh the quotes and the
     * warning without a rebuild.
     */
    TextView bid, ask, quoteWarning;
    View tradeReview;
    NativePriceChart chart;
    /**
     * Time in milliseconds of the last bar request made by loadBars.
     */
    long lastBars;

    PhoneParity(LiveFeatures features) { this.features = features; a = features.a; s = features.s; }
    String t(String ar, String en) { return a.t(ar, en); }

    /**
     * Loads the watchlist once per profile and account pair. It returns early without an email, an
     * account or any instruments, and also when the key is unchanged, so the favorites already in
     * memory are kept across rebuilds.
     */
    void seedWatchlist(JSONArray instruments) {
        String email = LiveModel.obj(features.profile(), "profile").optString("email");
        // Leaves favorites untouched when there is no email, no account or an empty instrument
        // list.
        if (email.isEmpty() || features.accountId.isEmpty() || instruments.length() == 0) return;
        // Watchlists are stored per profile email hash and trading account.
        String key = "watchlist:" + Integer.toHexString(email.hashCode()) + ":" + features.accountId;
        // The same key means this list is already loaded; clearing and reloading here would drop
        // unsaved in-memory changes.
        if (key.equals(watchlistKey)) return;
        watchlistKey = key; s.favorites.clear();
        // On a key change the old favorites are cleared first, so a saved list or the defaults
        // never mix with another account's symbols.
        String raw = a.getPreferences(Context.MODE_PRIVATE).getString(key, null);
        if (raw != null) try {
            JSONArray saved = new JSONArray(raw);
            // At most the first 12 saved entries are taken, and empty strings are skipped; for
            // example, 15 saved symbols give 12 favorites.
            for (int i=0;i<Math.min(12, saved.length());i++) if (!saved.optString(i).isEmpty()) s.favorites.add(saved.optString(i));
            // A parsed list counts even if it is empty, so defaults are not reseeded over a list
            // the user emptied.
            return;
        } catch (Exception ignored) {}
        // Reached when nothing is saved or the saved JSON fails to parse; the default symbols are
        // stored at once, so the next load finds them.
        s.favorites.addAll(MarketData.defaults(instruments)); saveWatchlist();
    }
    /**
     * Writes the favorites as a JSON array under the current key; apply() saves asynchronously.
     */
    void saveWatchlist() { if (!watchlistKey.isEmpty()) a.getPreferences(Context.MODE_PRIVATE).edit().putString(watchlistKey, new JSONArray(s.favorites).toString()).apply(); }

    /**
     * Offers a market filter built from the first segment of each instrument path. For example, a
     * path like Forex\Majors\EURUSD gives the group Forex. The TreeSet sorts the groups and
     * removes duplicates.
     */
    void marketGroup() {
        TreeSet<String> groups = new TreeSet<>(); JSONArray all = features.instruments();
        // The regex matches one backslash; paths whose first segment is empty add no group.
        for (int i=0;i<all.length();i++) { JSONObject j = all.optJSONObject(i); if (j == null) continue; String g = j.optString("path").split("\\\\")[0]; if (!g.isEmpty()) groups.add(g); }
        ArrayList<String> labels = new ArrayList<>(); labels.add(t("كل الأسواق", "All markets")); labels.addAll(groups);
        // Choice 0 is the all-markets entry and stores an empty group, which matchesGroup treats
        // as no filter; other indexes map to labels in the same order.
        features.select(t("السوق", "Market"), labels.toArray(new String[0]), i -> { features.put("search-group", i==0 ? "" : labels.get(i)); features.redraw(); });
    }
    /**
     * A path matches if it equals the group or starts with the group plus a backslash; so group
     * Forex matches Forex\Majors but not ForexExotic.
     */
    boolean matchesGroup(JSONObject j) { String g = features.v("search-group", ""); return g.isEmpty() || j.optString("path").equals(g) || j.optString("path").startsWith(g + "\\"); }
    /**
     * Points a.body at target while run executes, so helpers that add to a.body fill target; the
     * finally block restores the old body even if run throws.
     */
    void within(LinearLayout target, Runnable run) { LinearLayout old = a.body; a.body = target; try { run.run(); } finally { a.body = old; } }
    /**
     * Adds a vertical scroll container that takes the remaining height of a.body (height 0, weight
     * 1) and returns its inner column for content.
     */
    LinearLayout scroll(String tag) {
        ScrollView sv = new ScrollView(a); sv.setTag(tag); sv.setFillViewport(false); sv.setClipToPadding(false); sv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout column = a.column(); sv.addView(column, new ScrollView.LayoutParams(-1, -2)); a.body.addView(sv, new LinearLayout.LayoutParams(-1,0,1f));
        // The saved offset is applied in post() because scrollTo has no effect before the child
        // has been laid out; every scroll change updates the map under this tag.
        int saved = scrollPositions.getOrDefault(tag, 0); sv.post(() -> sv.scrollTo(0, saved)); sv.setOnScrollChangeListener((v,x,y,ox,oy) -> scrollPositions.put(tag, y)); return column;
    }
    /**
     * Renders each object in values with row inside a per-screen scroll container; entries that
     * are not JSON objects are skipped.
     */
    void list(JSONArray values, Consumer<JSONObject> row) {
        within(scroll("list-" + s.screen), () -> { for (int i=0;i<values.length();i++) { JSONObject j = values.optJSONObject(i); if (j != null) row.accept(j); } });
    }
    /**
     * A panel with the home surface styling and a radius of 18.
     */
    LinearLayout card() { LinearLayout l = a.panel(); features.homeSurface(l, false, 18); return l; }
    void note(LinearLayout parent, String text) { TextView line = a.text(text, 12, a.muted, false); line.setPadding(0,a.dp(4),0,a.dp(6)); a.add(parent,line,-2); }
    /**
     * Adds a tile that is 58 tall without detail text and 76 with it, followed by an 8 gap.
     */
    void row(LinearLayout parent, String title, String detail, String icon, String key, Runnable action) { a.add(parent, a.tile(title, detail, icon, key, action), detail.isEmpty()?58:76); a.gap(parent,8); }
    /**
     * Two label and value columns of equal weight side by side.
     */
    void pair(LinearLayout parent, String firstLabel, String firstValue, String secondLabel, String secondValue) {
        LinearLayout row = a.row();
        // Values are forced left-to-right so numbers and prices keep their order in the Arabic
        // layout.
        for (String[] item : new String[][] {{firstLabel,firstValue},{secondLabel,secondValue}}) { LinearLayout c = a.column(); a.add(c,a.text(item[0],12,a.muted,false),26); TextView value=a.text(item[1],20,a.ink,true); value.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(c,value,34); row.addView(c,new LinearLayout.LayoutParams(0,-2,1f)); }
        a.add(parent,row,-2);
    }
    /**
     * Adds a label and an input under key to parent and returns the input. The one-element array
     * carries the input out of the lambda, and within makes parent the body while a.input runs.
     */
    EditText field(LinearLayout parent, String key, String label, int type, String value) { final EditText[] out = new EditText[1]; within(parent, () -> { a.add(parent,a.text(label,12,a.muted,false),28); out[0] = a.input(key, label, type, value); }); a.gap(parent,8); return out[0]; }
    /**
     * Lays out two fields in equal-weight columns with 3 dp margins on each side; both use the
     * same input type.
     */
    void twoFields(LinearLayout parent, String firstKey, String firstLabel, String firstValue, String secondKey, String secondLabel, String secondValue, int type) {
        LinearLayout row=a.row(); for (String[] item:new String[][]{{firstKey,firstLabel,firstValue},{secondKey,secondLabel,secondValue}}) { LinearLayout c=a.column(); field(c,item[0],item[1],type,item[2]); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1f); p.setMargins(a.dp(3),0,a.dp(3),0); row.addView(c,p); }
        a.add(parent,row,-2);
    }

    /**
     * Finds the balance entry whose login matches the account and formats the value with its
     * currency digits, clamped to 0..8. For example, 2 digits and 1234.5 give 1,234.50. It returns
     * a dash when there is no entry or the value is missing or not finite.
     */
    String accountValue(JSONObject account, String key) {
        for (int i=0;i<LiveModel.arr(features.trading(),"balances").length();i++) { JSONObject b=LiveModel.arr(features.trading(),"balances").optJSONObject(i); if (b!=null&&b.optString("login").equals(account.optString("login"))&&b.has(key)&&Double.isFinite(b.optDouble(key))) return String.format(Locale.US,"%,."+Math.max(0,Math.min(8,b.optInt("currencyDigits",2)))+"f",b.optDouble(key)); }
        return "—";
    }
    /**
     * Lists trading accounts as cards with balance, equity and four actions.
     */
    void accounts() {
        a.title(t("حسابات التداول","Trading accounts"),""); features.button("فتح حساب جديد +","Open account +","new-account",() -> features.go("new-account"));
        // With no accounts, an empty state is shown and no scroll list is created.
        JSONArray all=features.accounts(); if (all.length()==0) { features.empty("trading","لا توجد حسابات تداول بعد.","No trading accounts yet."); return; }
        LinearLayout list=scroll("accounts-list");
        for (int i=0;i<all.length();i++) {
            JSONObject j=all.optJSONObject(i); if(j==null) continue; LinearLayout c=card(); c.setTag("account-card-"+j.optString("id"));
            a.add(c,a.text("MT5 · #"+j.optString("login")+"    "+j.optString("currency"),18,a.ink,true),34);
            pair(c,t("الرصيد","Balance"),accountValue(j,"balance"),t("الإيكويتي","Equity"),accountValue(j,"equity"));
            a.gap(c,10); LinearLayout actions=a.row();
            // Each action stores this card's account id in features.accountId before navigating,
            // so the target screen opens on that account.
            a.weighted(actions,features.homeButton(t("تداول","Trade"),"trade","account-trade-"+j.optString("id"),true,()->{features.accountId=j.optString("id");features.go("trade");}),46);
            a.weighted(actions,features.homeButton(t("الصفقات","Positions"),"history","account-positions-"+j.optString("id"),false,()->{features.accountId=j.optString("id");features.go("positions");}),46);
            a.add(c,actions,46); a.gap(c,8); LinearLayout secondary=a.row();
            a.weighted(secondary,features.homeButton(t("معلومات الحساب","Account access"),"lock","account-access-"+j.optString("id"),false,()->{features.accountId=j.optString("id");features.accountAccess(false);}),48);
            a.weighted(secondary,features.homeButton(t("السجل","History"),"history","account-history-"+j.optString("id"),false,()->{features.accountId=j.optString("id");features.go("trade-history");}),48);
            a.add(c,secondary,48); a.add(list,c,-2); a.gap(list,12);
        }
    }

    /**
     * Builds the order ticket: symbol row, live sell and buy prices, price chart with timeframe
     * picker, order type, volume, optional price, SL and TP, and a review button. It ends by
     * calling updateTrade to set the quote state.
     */
    void trade() {
        JSONObject instrument=features.instrument();
        // Account and symbol together identify the ticket; a change resets the form and gives the
        // scroll position its own tag.
        String context=features.accountId+"/"+s.symbol;
        // Only when the instrument gives a positive minimum volume and the context changed: volume
        // becomes that minimum and SL, TP and price are cleared, so values from another symbol are
        // not reused.
        if (instrument.optDouble("volumeMin",0)>0&&!context.equals(features.v("volume-context","")))
        { features.put("volume-context",context); features.put("volume",instrument.optString("volumeMin")); for (String key:new String[]{"sl","tp","entry"}) features.put(key,""); }
        LinearLayout top=a.row(); top.addView(a.text(t("التداول","Trade"),25,a.ink,true),new LinearLayout.LayoutParams(0,-1,1)); top.addView(a.iconButton(t("الصفقات والأوامر","Positions & orders"),"history","positions",()->features.go("positions")),new LinearLayout.LayoutParams(a.dp(42),a.dp(42))); a.add(a.body,top,44); a.gap(a.body,7); features.accountSelector();
        LinearLayout scroller=scroll("trade-form-"+context); row(scroller,s.symbol,instrument.optString("description"),"instrument:"+s.symbol,"symbol-search",()->features.go("symbol-search"));
        // Index 0 is the red SELL card bound to bid, index 1 the green BUY card bound to ask; they
        // start at a dash until updateTrade fills them.
        LinearLayout quotes=a.row(); for (int i=0;i<2;i++) { LinearLayout c=card(); c.setPadding(a.dp(12),a.dp(4),a.dp(12),a.dp(4)); TextView side=a.text(i==0?"SELL":"BUY",11,i==0?a.red:a.green,true); TextView value=a.text("—",24,i==0?a.red:a.green,true); value.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(c,side,21); a.add(c,value,36); a.weighted(quotes,c,69); if(i==0)bid=value;else ask=value; }
        a.add(scroller,quotes,69);
        a.gap(scroller,8); LinearLayout chartCard=card(); chartCard.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));
        chart=new NativePriceChart(a,a.gold,a.line,a.muted,t("سجل الأسعار الفعلي","Actual price history")); chart.setTag("trade-price-chart"); a.add(chartCard,chart,100);
        // Frames are in seconds and pair with the labels by index, for example H1 is 3600, the
        // default. The stored frame decides which label is highlighted.
        String[] labels={"M1","M5","M15","H1","H4","D1"}; int[] frames={60,300,900,3600,14400,86400}; int selected=Integer.parseInt(features.v("chart-frame","3600")); LinearLayout frameRow=a.row();
        // Choosing a frame stores its seconds and rebuilds, and the rebuild calls loadBars with
        // the new frame.
        for (int i=0;i<frames.length;i++) { int frame=frames[i]; TextView f=a.text(labels[i],12,selected==frame?a.gold:a.muted,selected==frame); f.setGravity(Gravity.CENTER); f.setBackground(a.shape(selected==frame?a.surface:a.background,9,selected==frame?a.gold:0)); features.homeAction(f,"frame-"+labels[i],labels[i],()->{features.put("chart-frame",String.valueOf(frame));features.redraw();}); a.weighted(frameRow,f,34); }
        a.add(chartCard,frameRow,34); a.add(scroller,chartCard,-2); a.gap(scroller,8); loadBars();
        LinearLayout amounts=a.row(); LinearLayout orderCol=a.column(), volumeCol=a.column();
        // Order types at index 6 or higher are refused with the STOP_LIMIT_PENDING error and do
        // not change the selection.
        a.add(orderCol,a.text(t("نوع الأمر","Order type"),12,a.muted,false),28); a.add(orderCol,features.homeButton(LiveFeatures.ORDER_NAMES[features.selectedOrderType],"next","order-type",false,()->features.select(t("نوع الأمر","Order type"),LiveFeatures.ORDER_NAMES,type->{if(type>=6 ){features.showError("STOP_LIMIT_PENDING");return;} features.selectedOrderType=type;features.redraw();})),54); a.gap(orderCol,8);
        field(volumeCol,"volume",t("الحجم باللوت","Volume in lots"),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,instrument.optString("volumeMin","0.01"));
        for (LinearLayout col:new LinearLayout[]{orderCol,volumeCol}) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); p.setMargins(a.dp(3),0,a.dp(3),0); amounts.addView(col,p); } a.add(scroller,amounts,-2);
        note(scroller,t("الحد الأدنى / الخطوة: ","Minimum / step: ")+instrument.optString("volumeMin","—")+" / "+instrument.optString("volumeStep","—"));
        // Order types from index 2 upward get an extra price field.
        if (features.selectedOrderType>=2) field(scroller,"entry",t("سعر التنفيذ","Order price"),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,"");
        twoFields(scroller,"sl",t("وقف الخسارة · SL","Stop loss · SL"),"","tp",t("هدف الربح · TP","Take profit · TP"),"",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        note(scroller,t("الوقف والهدف اختياريان. يمكنك تحديد أحدهما أو كليهما.","Stop loss and take profit are optional. Set either or both."));
        quoteWarning=a.text("",12,a.red,false); quoteWarning.setTag("trade-quote-warning"); a.add(scroller,quoteWarning,-2); a.gap(a.body,8);
        // Even order type indexes get a green background and odd ones a red one. All TextView
        // children of the button are recoloured white. snapshot runs before updateTrade.
        tradeReview=a.button(t("مراجعة الأمر","Review order")+" · "+LiveFeatures.ORDER_NAMES[features.selectedOrderType],null,false,"review-order",()->features.reviewOrder(features.selectedOrderType)); tradeReview.setBackground(a.shape(features.selectedOrderType%2==0?0xFF2D695D:0xFF743849,16,features.selectedOrderType%2==0?0xFF438C7D:0xFF9E4E64)); for (int i=0;i<((LinearLayout)tradeReview).getChildCount();i++) if (((LinearLayout)tradeReview).getChildAt(i) instanceof TextView) ((TextView)((LinearLayout)tradeReview).getChildAt(i)).setTextColor(Color.WHITE); a.add(a.body,tradeReview,50); features.snapshot(); updateTrade();
    }
    /**
     * Requests bars for the current account, symbol and frame and passes them to the chart with a
     * flag telling whether the last price-bars request failed. Nothing is requested without an
     * account or a symbol.
     */
    void loadBars() {
        if(features.accountId.isEmpty()||s.symbol.isEmpty())return; JSONObject j=features.get("price-bars","/api/terminal?kind=bars&accountId="+Uri.encode(features.accountId)+"&symbol="+Uri.encode(s.symbol)+"&frame="+features.v("chart-frame","3600")); if(chart!=null)chart.update(LiveModel.arr(j,"bars"),features.failures.containsKey("price-bars"));lastBars=System.currentTimeMillis();
    }
    /**
     * Refreshes prices and the submit state. It returns false without touching views when the
     * trade screen is not current, and the stored chart must still be the one in the view tree, so
     * views from an earlier build are never updated.
     */
    boolean updateTrade() {
        if(bid==null||a.stage.findViewWithTag("trade-price-chart")!=chart||!s.screen.equals("trade"))return false;
        // Price digits come from the instrument, defaulting to 2.
        JSONObject instrument=features.instrument(), quote=MarketData.quote(features.cache.getOrDefault("terminal",new JSONObject()),s.symbol); int digits=instrument.optInt("digits",2); bid.setText(features.price(quote,"bid",digits)); ask.setText(features.price(quote,"ask",digits));
        // A quote older than six seconds counts as stale.
        boolean stale=quote.optBoolean("stale",true)||features.failures.containsKey("terminal")||System.currentTimeMillis()-features.quoteReceivedAt>6000;
        // Review is enabled only with a fresh quote, an account, a symbol and no request in
        // progress; when disabled it is drawn at half opacity.
        quoteWarning.setText(stale?t("بانتظار سعر حديث قبل إرسال الأمر.","Waiting for a current quote before submitting."):""); quoteWarning.setVisibility(stale?View.VISIBLE:View.GONE); tradeReview.setEnabled(!stale&&!features.accountId.isEmpty()&&!s.symbol.isEmpty()&&!features.busy); tradeReview.setAlpha(tradeReview.isEnabled()?1:.5f); return true;
    }

    /**
     * Shows the profile form, or a loading state while the profile object is still empty. The
     * current password field is kept out of saved view state. Save passes the response, for its
     * version, and the profile, for fallbacks.
     */
    void profile() {
        JSONObject response=features.profile(), p=LiveModel.obj(response,"profile"); a.title(t("بياناتك الشخصية","Personal details"),"");
        if(p.length()==0){features.empty("profile","جارٍ جلب بياناتك…","Fetching your profile…");return;}
        LinearLayout scroller=scroll("profile-form"); twoFields(scroller,"profile-first",t("الاسم الأول","First name"),p.optString("firstName"),"profile-last",t("اسم العائلة","Last name"),p.optString("lastName"),InputType.TYPE_CLASS_TEXT); field(scroller,"profile-email",t("البريد الإلكتروني","Email"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,p.optString("email")); field(scroller,"profile-phone",t("الهاتف مع رمز الدولة","Phone with country code"),InputType.TYPE_CLASS_PHONE,p.optString("phone")); row(scroller,t("اللغة الأساسية والرسائل","Default & message language"),features.v("profile-language",p.optString("preferredLanguage",s.arabic?"ar":"en")).equals("ar")?"العربية":"English","globe","profile-language",()->features.select(t("اللغة","Language"),new String[]{"العربية","English"},choice->{features.put("profile-language",choice==0?"ar":"en");features.redraw();})); note(scroller,t("لتغيير البريد أو الهاتف أدخل كلمة مرورك الحالية. تغيير الاسم قد يتطلب توثيق الهوية مجددًا.","Enter your current password when changing email or phone. A name change may require new verification.")); field(scroller,"profile-password",t("كلمة المرور الحالية عند الحاجة","Current password if required"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"").setSaveEnabled(false); a.gap(a.body,8); a.add(a.body,a.button(t("حفظ التغييرات","Save changes"),"check",true,"profile-save",()->saveProfile(response,p)),50);
    }
    /**
     * Builds the request from a copy of the profile made via a string round trip, so p itself is
     * not changed. Edited fields override the stored values and are trimmed. Country and avatar
     * are kept from the profile, and the response version is included.
     */
    JSONObject profileDraft(JSONObject response,JSONObject p){JSONObject draft;try{draft=new JSONObject(p.toString());}catch(Exception ignored){draft=new JSONObject();}try{draft.put("version",response.optInt("version"));draft.put("firstName",features.v("profile-first",p.optString("firstName")).trim());draft.put("lastName",features.v("profile-last",p.optString("lastName")).trim());draft.put("email",features.v("profile-email",p.optString("email")).trim());draft.put("phone",features.v("profile-phone",p.optString("phone")).trim());draft.put("country",p.optString("country"));draft.put("avatar",p.optString("avatar"));draft.put("preferredLanguage",features.v("profile-language",p.optString("preferredLanguage",s.arabic?"ar":"en")));draft.put("currentPassword",features.v("profile-password",""));}catch(JSONException ignored){}return draft;}
    /**
     * Requires names of at least 2 characters, a valid email pattern and a phone, then asks for
     * confirmation. The busy check sits inside the confirm action so a second tap during the call
     * does nothing. On success the profile- fields and the cached profile are dropped so the next
     * visit loads fresh data.
     */
    void saveProfile(JSONObject response,JSONObject p){JSONObject body=profileDraft(response,p);if(!(body.optString("firstName").length()>=2&&body.optString("lastName").length()>=2&&Patterns.EMAIL_ADDRESS.matcher(body.optString("email")).matches()&&!body.optString("phone").isEmpty())){features.showError("INVALID_PROFILE");return;}features.confirm(t("حفظ بياناتك","Save your details"),body.optString("firstName")+" "+body.optString("lastName")+"\n"+body.optString("email")+"\n"+body.optString("phone"),()->{if(features.busy)return;features.busy=true;features.api.call("/api/profile",body,(j,error,status)->{features.busy=false;if(error!=null){features.showError(error);return;}for(String key:new ArrayList<>(s.fields.keySet()))if(key.startsWith("profile-"))s.fields.remove(key);features.cache.remove("profile");features.go("home");});});}
    /**
     * Returns an empty string if the package info cannot be found.
     */
    String appVersion() { try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { return ""; } }
    /**
     * Any failure to start the view intent, such as no app able to open the URI, shows
     * UNAVAILABLE.
     */
    void openContact(String target) { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); } catch (Exception ignored) { features.showError("UNAVAILABLE"); } }
    /**
     * Menu of account screens, language switch, contact links, sign-out and the app version.
     */
    void more() {
        a.title(t("كل ما تحتاجه.","Everything you need."),t("حسابك وخدماتك في مكان واحد.","Your account and services in one place."));
        row(a.body,features.appearanceTitle(),features.appearanceDetail(),features.appearanceMode().equals("auto")?"history":(s.dark?"moon":"sun"),"appearance-toggle",features::showAppearance);
        LinearLayout scroller=scroll("my-account-list");
        // A non-empty partner object in the dashboard response marks the user as an agent, which
        // swaps one entry between the agency dashboard and the request to become one.
        boolean broker=LiveModel.obj(features.get("ib-dashboard","/api/ib/dashboard"),"partner").length()>0;
        // Each entry is route key, Arabic label, English label and icon, and tapping navigates to
        // the route key.
        for (String[] item:new String[][]{{"profile","البيانات الشخصية","Personal details","user"},{"verification","توثيق الحساب","Verification","shield"},{"accounts","حسابات التداول","Trading accounts","trade"},{"trade-history","سجل التداول","Trading history","history"},{"support","إرسال بلاغ","Support tickets","chat"},{"ib-feed","تحليلات الوكيل","Partner insights","book"},{broker?"ib-hub":"ib-request",broker?"لوحة الوكالة":"كن وكيلًا معتمدًا",broker?"Agency dashboard":"Become an IB","users"},{"store","متجر Northwind","Northwind Store","gift"},{"notifications","الإشعارات","Notifications","bell"},{"requests","طلباتي","My requests","document"},{"settings","الإعدادات والمظهر","Settings & appearance","settings"}}) row(scroller,t(item[1],item[2]),"",item[3],item[0],()->features.go(item[0]));
        // The language row shows the other language's name as its title; each contact row opens
        // its URI through openContact.
        row(scroller,s.arabic?"English":"العربية",t("تغيير لغة التطبيق","Change app language"),"globe","language",features::changeLanguage); LinearLayout contact=card(); a.add(contact,a.text(t("تواصل معنا","Contact us"),18,a.ink,true),36); for(String[] item:new String[][]{{"contact@northwind.example","mailto:contact@northwind.example"},{"+90 555 000 0000","tel:+905550000000"},{"WhatsApp","https://wa.me/905550000000"},{"Telegram","https://t.me/northwind_example"},{"Instagram","https://www.instagram.com/northwind.example/"},{"Facebook","https://www.facebook.com/northwind.example/"},{"northwind.example","https://northwind.example"}})row(contact,item[0],"","globe","contact-"+item[0],()->openContact(item[1])); a.add(scroller,contact,-2); a.gap(scroller,10); row(scroller,t("تسجيل الخروج","Sign out"),"","back","logout",features::signOut); note(scroller,"NORTHWIND · Android "+appVersion());
    }
    /**
     * Horizontal strip of agency tabs; the tab whose route equals key is drawn in gold with a
     * border.
     */
    void ibTabs(String key) { HorizontalScrollView hs=new HorizontalScrollView(a); hs.setHorizontalScrollBarEnabled(false); LinearLayout r=a.row(); for(String[] item:new String[][]{{"ib-hub","الرئيسية","Overview"},{"ib-clients","العملاء","Clients"},{"ib-analytics","اللوتات","Volume"},{"ib-posts","تحليلاتي","My insights"},{"ib-requests","طلبات الربط","Link requests"},{"ib-history","السجل","History"}}){TextView tab=a.text(t(item[1],item[2]),13,key.equals(item[0])?a.gold:a.muted,key.equals(item[0]));tab.setPadding(a.dp(12),0,a.dp(12),0);tab.setGravity(Gravity.CENTER);tab.setBackground(a.shape(a.surface,12,key.equals(item[0])?a.gold:0));features.homeAction(tab,item[0],t(item[1],item[2]),()->features.go(item[0]));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,a.dp(42));p.setMargins(a.dp(3),0,a.dp(3),0);r.addView(tab,p);}hs.addView(r);a.add(a.body,hs,44);a.gap(a.body,10);}
    /**
     * Tiers 5, 10, 15 and 20 map by choice index, so choice 2 sends tier 15. The current default's
     * version goes with the request, and mutate receives ib-clients as its key.
     */
    void ibDefault(){JSONObject d=LiveModel.obj(features.get("ib-dashboard","/api/ib/dashboard"),"defaultCommission");features.select(t("عمولة الحسابات الجديدة فقط","New accounts commission only"),new String[]{"5","10","15","20"},choice->{int tier=new int[]{5,10,15,20}[choice];features.confirm(t("حفظ العمولة الافتراضية","Save default commission"),tier+" · "+t("لن تتغير الحسابات السابقة. تعديلها يتطلب إغلاق الصفقات والأوامر المعلقة.","Existing accounts remain unchanged. Their positions and pending orders must be closed before changing them."),()->features.mutate("/api/ib/defaults",LiveModel.json("tier",tier,"version",d.optInt("version",0)),"ib-clients"));});}
    /**
     * Without a partner object it hands over to the agency request flow. Otherwise it shows the
     * default commission, the agency balance (a dash when balanceCents is absent), client and
     * account totals, transfer and access rows, and a copyable referral link with the URL-encoded
     * code.
     */
    void ibHome(){JSONObject dash=features.get("ib-dashboard","/api/ib/dashboard");JSONObject p=LiveModel.obj(dash,"partner");if(p.length()==0){features.ibRequest();return;}a.title(t("لوحة الوكالة","Agency dashboard"),p.optString("name"));ibTabs("ib-hub");LinearLayout scroller=scroll("ib-overview");LinearLayout commission=card();note(commission,t("حدد العمولة الافتراضية للحسابات الجديدة. الحسابات السابقة لا تتغير؛ تعديل عمولتها يتطلب إغلاق صفقاتها وأوامرها المعلقة.","Choose the default commission for new accounts. Existing accounts stay unchanged and must have no open positions or pending orders before changing them."));row(commission,t("اختيار العمولة الافتراضية","Choose default commission"),LiveModel.obj(dash,"defaultCommission").optString("tier","—"),"ib","ib-choose-default",this::ibDefault);a.add(scroller,commission,-2);a.gap(scroller,12);JSONObject acc=LiveModel.obj(features.get("ib-account","/api/ib/account"),"account");LinearLayout wallet=card();features.homeSurface(wallet,true,18);a.add(wallet,a.text(t("رصيد حساب الوكالة","Agency account balance"),12,a.muted,false),26);a.add(wallet,a.text(acc.has("balanceCents")?a.money(acc.optLong("balanceCents")):"—",32,a.ink,true),52);note(wallet,"#"+p.optString("agentLogin","—")+" · "+p.optString("name"));a.add(scroller,wallet,-2);a.gap(scroller,12);LinearLayout clients=card();pair(clients,t("عملاء الوكالة","Agency clients"),dash.optString("totalClients","—"),t("حسابات التداول","Trading accounts"),dash.optString("totalAccounts","—"));a.add(scroller,clients,-2);a.gap(scroller,12);row(scroller,t("نقل إلى محفظتي أو حساباتي","Transfer to my wallet or accounts"),"","transfer","ib-transfer",()->features.go("ib-transfer"));row(scroller,t("معلومات حساب الوكالة","Agency account access"),"","lock","agency-access",()->features.accountAccess(true));features.copyCard(scroller,t("رابط الإحالة لعملائك","Client referral link"),"https://portal.northwind.example/register?ib="+Uri.encode(p.optString("code")));note(scroller,t("تحسب الميتا العمولات وتضيفها إلى حساب الوكالة.","MetaTrader calculates commissions and credits your agency account."));}
    /**
     * A member's tier is shown only when commission_selected is 1. Each change request carries a
     * fresh random UUID as its id and names the member's login and the chosen tier.
     */
    void ibClients(){JSONObject dash=features.get("ib-dashboard","/api/ib/dashboard");a.title(t("عملاء الوكالة","Agency clients"),"");ibTabs("ib-clients");LinearLayout list=scroll("ib-clients-list");LinearLayout create=card();a.add(create,a.text(t("العمولة الافتراضية","Default commission"),19,a.ink,true),34);note(create,t("للحسابات الجديدة فقط. لتغيير حساب سابق يجب إغلاق صفقاته وأوامره المعلقة أولًا.","New accounts only. An existing account must have no positions or pending orders before changing its tier."));row(create,t("خيار العمولة","Commission tier"),LiveModel.obj(dash,"defaultCommission").optString("tier","—"),"settings","ib-default",this::ibDefault);a.add(list,create,-2);a.gap(list,10);JSONArray members=LiveModel.arr(dash,"members");for(int i=0;i<members.length();i++){JSONObject m=members.optJSONObject(i);if(m==null)continue;LinearLayout c=card();a.add(c,a.text(m.optString("name")+" · #"+m.optString("login"),17,a.ink,true),-2);row(c,t("العمولة","Commission"),m.optInt("commission_selected")==1?m.optString("tier"):"—","settings","ib-client-"+m.optString("login"),()->features.select(t("اختيار العمولة","Choose commission"),new String[]{"5","10","15","20"},choice->{int tier=new int[]{5,10,15,20}[choice];features.confirm(t("تأكيد تغيير العمولة","Confirm commission change"),"#"+m.optString("login")+" → "+tier+"\n"+t("يجب أن يكون الحساب خاليًا من الصفقات والأوامر المعلقة.","The account must have no open positions or pending orders."),()->features.mutate("/api/ib/tier",LiveModel.json("id",UUID.randomUUID().toString(),"login",m.optString("login"),"tier",tier),"ib-clients"));}));a.add(list,c,-2);a.gap(list,10);}if(members.length()==0)note(list,t("لا توجد حسابات مرتبطة بعد.","No linked accounts yet."));}
    /**
     * From and To buttons that default to six days ago and today, which is seven days counting
     * both ends. On tap an empty value gets its fallback first, so the picker starts at the shown
     * date.
     */
    void dateRange(LinearLayout parent, String prefix) { LinearLayout row=a.row(); for(String part:new String[]{"from","to"}){ String key=prefix+part; String fallback=(part.equals("from")?LocalDate.now().minusDays(6):LocalDate.now()).toString(); a.weighted(row,features.homeButton(t(part.equals("from")?"من":"إلى",part.equals("from")?"From":"To")+" · "+features.v(key,fallback),"history",key,false,()->{if(features.v(key,"").isEmpty())features.put(key,fallback);features.date(key);}),54);} a.add(parent,row,54);a.gap(parent,10);}
    /**
     * Converts the stored dates to epoch seconds from the start of the from day to the start of
     * the day after to, in the device zone. It throws if the range is empty or too long: 367 days
     * for agency history and 32 for other prefixes. For example, 32 days (2764800 s) passes and 33
     * fail. Unparsable dates also throw, and callers turn that into INVALID_RANGE.
     */
    long[] period(String prefix){ long from=LocalDate.parse(features.v(prefix+"from",LocalDate.now().minusDays(6).toString())).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); long to=LocalDate.parse(features.v(prefix+"to",LocalDate.now().toString())).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); if(to<=from||to-from>(prefix.equals("ib-history-")?367*86400L:32*86400L))throw new IllegalArgumentException();return new long[]{from,to};}
    /**
     * Shows the volume report: the polled report if present, else the one in the dashboard. With
     * no login chosen, bySymbol rows are listed. With a login, byAccountSymbol rows for that login
     * only. Filter option 0 means all accounts, and option i is member i-1.
     */
    void ibAnalytics(){JSONObject dash=features.get("ib-dashboard","/api/ib/dashboard");a.title(t("إحصاءات الوكالة","Agency analytics"),"");ibTabs("ib-analytics");dateRange(a.body,"ib-report-");View start=features.homeButton(reportBusy?t("جارٍ إعداد التقرير…","Preparing report…"):t("إنشاء تقرير اللوتات","Create volume report"),"markets","ib-report-start",true,this::startReport);start.setEnabled(!reportBusy);a.add(a.body,start,50);a.gap(a.body,10);JSONObject r=report.length()>0?report:LiveModel.obj(dash,"report");LinearLayout list=scroll("ib-report-results");LinearLayout total=card();a.add(total,a.text(t("إجمالي اللوتات","Total lots"),13,a.muted,false),28);a.add(total,a.text(r.optString("lots","—"),32,a.ink,true),48);note(total,features.status(r.optString("status"),s.arabic));a.add(list,total,-2);a.gap(list,8);JSONArray members=LiveModel.arr(dash,"members");String selected=features.v("ib-report-login","");row(list,t("عرض النتائج","Display results"),selected.isEmpty()?t("كل الحسابات مجتمعة","All accounts combined"):"#"+selected,"user","ib-report-filter",()->{String[]options=new String[members.length()+1];options[0]=t("كل الحسابات مجتمعة","All accounts combined");for(int i=0;i<members.length();i++)options[i+1]="#"+members.optJSONObject(i).optString("login")+" · "+members.optJSONObject(i).optString("name");features.select(t("عرض النتائج","Display results"),options,choice->{features.put("ib-report-login",choice==0?"":members.optJSONObject(choice-1).optString("login"));features.redraw();});});JSONArray rows=LiveModel.arr(r,selected.isEmpty()?"bySymbol":"byAccountSymbol");for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null||(!selected.isEmpty()&&!row.optString("login").equals(selected)))continue;LinearLayout c=card();pair(c,t("الأداة","Instrument"),row.optString("symbol"),t("اللوتات","Lots"),row.optString("lots","—"));a.add(list,c,-2);a.gap(list,8);}}
    /**
     * reportBusy is set and the screen rebuilt before the call, so the button is disabled at once.
     * The end is clamped to now. reportCall keeps polling while the status is neither completed
     * nor failed. It stops on an error, a missing report id, an inactive screen or an empty token.
     */
    void startReport(){if(reportBusy)return;try{long[]range=period("ib-report-");reportBusy=true;features.redraw();reportCall(LiveModel.json("action","start","from",range[0],"to",Math.min(range[1],System.currentTimeMillis()/1000)));}catch(Exception error){features.showError("INVALID_RANGE");}}
    // Polls the report every 1.5 s until it completes or fails.
    void reportCall(JSONObject body){features.api.call("/api/ib/dashboard",body,(j,error,status)->{if(error!=null){reportBusy=false;features.showError(error);return;}report=LiveModel.obj(j,"report");String state=report.optString("status");reportBusy=!state.equals("completed")&&!state.equals("failed");if(s.screen.equals("ib-analytics"))features.redraw();if(reportBusy){String id=report.optString("id");if(id.isEmpty()){reportBusy=false;features.redraw();return;}features.timer.postDelayed(()->{if(features.active&&!features.api.token.isEmpty())reportCall(LiveModel.json("action","advance","report",id));else reportBusy=false;},1500);}});}
    /**
     * Lists link requests with their status and, when present, a reason.
     */
    void ibRequests(){a.title(t("طلبات ربط الحسابات","Account link requests"),"");ibTabs("ib-requests");features.button("طلب ربط حساب","Request assignment","ib-transfer-request",features::requestIbTransfer);JSONArray all=LiveModel.arr(features.get("ib-transfers","/api/ib/transfers"),"requests");LinearLayout list=scroll("ib-link-requests");if(all.length()==0)note(list,t("لا توجد طلبات ربط بعد.","No assignment requests yet."));for(int i=0;i<all.length();i++){JSONObject r=all.optJSONObject(i);if(r==null)continue;LinearLayout c=card();a.add(c,a.text("#"+r.optString("login"),18,a.ink,true),32);note(c,features.status(r.optString("status"),s.arabic));if(!r.optString("reason").isEmpty())note(c,r.optString("reason"));a.add(list,c,-2);a.gap(list,8);}}
    /**
     * Shows the loaded agency page: deals if present, else records. The amount is amountText, else
     * cents as money, else profit in USD. It is green for incoming and red for outgoing. Show more
     * asks for the next 100 after the stored offset, and the new page replaces the old one.
     */
    void ibHistory(){a.title(t("سجل حساب الوكالة","Agency account history"),"");ibTabs("ib-history");features.button("الفترة: اليوم / أسبوع / شهر / مخصص","Period: today / week / month / custom","ib-history-period",this::chooseAgencyPeriod);dateRange(a.body,"ib-history-");features.button("عرض سجل الوكالة","Show agency history","ib-history-load",()->loadAgencyHistory(0));LinearLayout list=scroll("ib-history-results");JSONArray items=LiveModel.arr(agencyHistory,agencyHistory.has("deals")?"deals":"records");for(int i=0;i<items.length();i++){JSONObject r=items.optJSONObject(i);if(r==null)continue;LinearLayout c=card();JSONObject info=LiveModel.obj(r,"activity");String id=r.optString("ticket",r.optString("id"));String direction=info.optString("direction");TextView label=a.text(t(info.optString("labelAr","حركة حساب"),info.optString("labelEn","Account activity")),16,a.gold,true);label.setTag("ib-history-kind-"+id);a.add(c,label,-2);TextView value=a.text(info.optString("amountText",r.has("cents")?a.money(r.optLong("cents")):r.optString("profit","—")+" USD"),22,direction.equals("in")?a.green:direction.equals("out")?a.red:a.ink,true);value.setTextDirection(View.TEXT_DIRECTION_LTR);value.setTag("ib-history-amount-"+id);a.add(c,value,-2);note(c,"#"+id);if(r.optLong("time")>0)note(c,DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(r.optLong("time")).atZone(ZoneId.systemDefault())));note(c,r.optString("comment",r.optString("symbol")));a.add(list,c,-2);a.gap(list,8);}if(items.length()==0)note(list,t("اختر الفترة لعرض سجل الوكالة.","Choose a period to view agency history."));if(agencyHistory.optBoolean("hasMore"))row(list,t("عرض المزيد","Show more"),"","history","ib-history-more",()->loadAgencyHistory(Integer.parseInt(features.v("ib-history-offset","0"))+100));}
    /**
     * Choice 6 (Custom) changes nothing, so the user sets dates by hand. Choice 0 is today only
     * and 1 is seven days back. Choices 2 to 5 subtract 1, 3, 6 or 12 months by index, so choice 3
     * gives three months.
     */
    void chooseAgencyPeriod(){features.select(t("فترة سجل الوكالة","Agency history period"),new String[]{t("اليوم","Today"),t("آخر أسبوع","Last week"),t("آخر شهر","Last month"),t("آخر ثلاثة أشهر","Last 3 months"),t("آخر ستة أشهر","Last 6 months"),t("آخر سنة","Last year"),t("مخصص","Custom")},choice->{if(choice==6)return;LocalDate to=LocalDate.now(),from=choice==0?to:choice==1?to.minusDays(7):to.minusMonths(new int[]{0,0,1,3,6,12}[choice]);features.put("ib-history-from",from.toString());features.put("ib-history-to",to.toString());loadAgencyHistory(0);});}
    /**
     * Skipped while another request runs. The offset is stored only after a successful response,
     * so a failed Show more does not advance paging.
     */
    void loadAgencyHistory(int offset){if(features.busy)return;try{long[]range=period("ib-history-");features.busy=true;features.api.call("/api/ib/account",LiveModel.json("action","history","from",range[0],"to",Math.min(range[1],System.currentTimeMillis()/1000),"offset",offset),(j,error,status)->{features.busy=false;if(error!=null){features.showError(error);return;}agencyHistory=j;features.put("ib-history-offset",String.valueOf(offset));features.redraw();});}catch(Exception error){features.showError("INVALID_RANGE");}}
    /**
     * Lists the user's own insights with their status; tapping one edits it.
     */
    void ibPosts(){a.title(t("تحليلاتي","My insights"),"");ibTabs("ib-posts");features.button("تحليل جديد +","New insight +","ib-new-post",()->editPost(new JSONObject()));JSONArray posts=LiveModel.arr(features.get("ib-posts","/api/ib/posts"),"posts");LinearLayout list=scroll("ib-own-posts");for(int i=0;i<posts.length();i++){JSONObject p=posts.optJSONObject(i);if(p==null)continue;row(list,p.optString("title"),features.status(p.optString("status"),s.arabic),"book","ib-post-"+p.optString("id"),()->editPost(p));}if(posts.length()==0)note(list,t("لم تنشر تحليلات بعد.","You have not published insights yet."));}
    /**
     * Copies a post into the compose fields. A new post gets a random UUID id, kind defaults to
     * analysis, other fields to empty, and the version to 0.
     */
    void editPost(JSONObject p){features.postId=p.optString("id",UUID.randomUUID().toString());for(String[]f:new String[][]{{"title","post-title"},{"body","post-body"},{"symbol","post-symbol"},{"image_id","post-image"},{"kind","post-kind"}})features.put(f[1],p.optString(f[0],f[0].equals("kind")?"analysis":""));features.put("post-version",p.optString("version","0"));features.go("ib-compose");}
    /**
     * Shows a chosen item in the current language, falling back to neutral keys. An image is
     * loaded only when image_id is 1 to 100 letters, digits, underscores or hyphens. HTML is
     * turned into plain text only when the item has no body key.
     */
    void article(){JSONObject n=features.chosen;String title=n.optString(s.arabic?"titleAr":"titleEn",n.optString("title",t("تفاصيل","Details")));a.title(title,n.optString("symbol"));LinearLayout scroller=scroll("article-"+n.optString("id"));String id=n.optString("image_id");if(id.matches("[a-zA-Z0-9_-]{1,100}"))postImage(scroller,id,190);String text=n.optString(s.arabic?"bodyAr":"bodyEn",n.optString("body",n.optString("text",n.optString("html",""))));TextView body=a.text(n.has("body")?text:Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY).toString(),17,a.ink,false);body.setTextIsSelectable(true);body.setGravity(Gravity.START|Gravity.TOP);body.setPadding(0,a.dp(8),0,a.dp(12));a.add(scroller,body,-2);}
    // Downsamples the image so neither side exceeds 1200 px before decoding.
    void postImage(LinearLayout parent,String id,int height){ImageView imageView=new ImageView(a);imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);imageView.setBackground(a.shape(a.surface,16,a.line));imageView.setContentDescription(t("الصورة التوضيحية للتحليل","Insight illustration"));a.add(parent,imageView,height);features.api.image("/api/ib/post-image?image="+Uri.encode(id),bytes->{if(bytes==null)return;BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);if(options.outWidth<=0||options.outHeight<=0)return;int sample=1;while(options.outWidth/sample>1200||options.outHeight/sample>1200)sample*=2;options.inSampleSize=sample;options.inJustDecodeBounds=false;Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);if(bitmap!=null)imageView.setImageBitmap(bitmap);});}
    /**
     * Lists tickets, marking those whose reply_version is greater than
     * customer_read_reply_version. Opening one shows message and reply in a dialog. For an unread
     * reply it sends that reply version as read, then refreshes the support and notification data.
     */
    void support(){a.title(t("كيف نساعدك؟","How can we help?"),t("حتى 3 بلاغات كل ساعتين.","Up to 3 tickets every two hours."));features.button("إرسال بلاغ جديد +","New support ticket +","support-compose",()->features.go("support-compose"));JSONArray tickets=LiveModel.arr(features.get("support","/api/support"),"tickets");if(tickets.length()==0)features.empty("support","لا توجد بلاغات. نحن هنا عند الحاجة.","No tickets. We are here when you need us.");list(tickets,ticket->features.tile(ticket.optString("message"),ticket.optString("reference")+" · "+features.status(ticket.optString("status"),s.arabic)+(ticket.optInt("reply_version")>ticket.optInt("customer_read_reply_version")?" ●":""),"chat","ticket-"+ticket.optString("id"),()->{LinearLayout d=a.column();d.setPadding(a.dp(16),0,a.dp(16),a.dp(16));for(String[]m:new String[][]{{t("رسالتك","Your message"),ticket.optString("message")},{t("رد الإدارة","Team reply"),ticket.optString("reply",t("بانتظار الرد.","Awaiting a reply."))}}){LinearLayout c=card();note(c,m[0]);a.add(c,a.text(m[1],16,a.ink,false),-2);a.add(d,c,-2);a.gap(d,10);}ScrollView sv=new ScrollView(a);sv.addView(d);features.dialog().setTitle(ticket.optString("reference")).setView(sv).setPositiveButton(t("إغلاق","Close"),null).show();if(ticket.optInt("reply_version")>ticket.optInt("customer_read_reply_version"))features.api.call("/api/support/read",LiveModel.json("id",ticket.optString("id"),"replyVersion",ticket.optInt("reply_version")),(j,e,c)->{if(e!=null)features.showError(e);else{features.refreshKey("support");features.refreshKey("notifications");}});}));}
    /**
     * Pages of 50. Previous is enabled above page 0, and Next while (page+1)*50 is below total.
     * For example, with 120 items, page 1 has Next (100 < 120) but page 2 does not (150 < 120 is
     * false). Visible unread notices are marked read on display.
     */
    void notifications(){a.title(t("إشعاراتك","Your notifications"),s.unread+" "+t("غير مقروءة","unread"));features.button("تفعيل إشعارات الهاتف","Enable phone notifications","push-enable",features::enablePush);int page=Integer.parseInt(features.v("notifications-page","0"));JSONObject result=features.get("notification-list","/api/notifications?page="+page);JSONArray all=LiveModel.arr(result,"items");markVisibleNotices(all);LinearLayout list=scroll("notification-list-"+page);for(int i=0;i<all.length();i++){JSONObject n=all.optJSONObject(i);if(n==null)continue;row(list,n.optString(s.arabic?"titleAr":"titleEn",n.optString("type")),features.walletEntryTime(n.optString("at"))+(n.optBoolean("unread")?" ●":""),"bell","notification-"+n.optString("id"),()->notification(n));}if(all.length()==0)note(list,t("لا توجد إشعارات جديدة.","No new notifications."));if(page>0||(page+1)*50<result.optInt("total")){LinearLayout pager=a.row();View previous=features.homeButton(t("السابق","Previous"),"back","notification-prev",false,()->{features.put("notifications-page",String.valueOf(Math.max(0,page-1)));features.redraw();});View next=features.homeButton(t("التالي","Next"),"next","notification-next",false,()->{features.put("notifications-page",String.valueOf(page+1));features.redraw();});previous.setEnabled(page>0);next.setEnabled((page+1)*50<result.optInt("total"));a.weighted(pager,previous,48);a.weighted(pager,next,48);a.add(a.body,pager,48);} }
    /**
     * Sends the unread ids not yet recorded as read in one request. An error only sets the notice
     * text. On success the ids are recorded and both notification caches refresh.
     */
    void markVisibleNotices(JSONArray notices){if(markingNotices)return;JSONArray ids=new JSONArray();for(int i=0;i<notices.length();i++){JSONObject n=notices.optJSONObject(i);if(n!=null&&n.optBoolean("unread")&&!readNoticeIds.contains(n.optString("id"))){ids.put(n.optString("id"));}}if(ids.length()==0)return;markingNotices=true;features.api.call("/api/notifications",LiveModel.json("ids",ids),(j,error,status)->{markingNotices=false;if(error!=null){features.notice=features.message(error);return;}for(int i=0;i<ids.length();i++)readNoticeIds.add(ids.optString(i));features.refreshKey("notifications");features.refreshKey("notification-list");});}
    /**
     * Adds the amount as money when it is present and not null. View details routes by href
     * prefix; an announcement opens as an article, and any other prefix goes to requests.
     */
    void notification(JSONObject n){String title=n.optString(s.arabic?"titleAr":"titleEn",n.optString("type"));String body=n.optString(s.arabic?"bodyAr":"bodyEn",n.optString("reference"));if(n.has("amount")&&!n.isNull("amount"))body+="\n"+a.money(n.optLong("amount"));features.dialog().setTitle(title).setMessage(body).setNegativeButton(t("رجوع","Back"),null).setPositiveButton(t("عرض التفاصيل","View details"),(d,w)->{String href=n.optString("href");if(href.startsWith("/support"))features.openSupportNotification(n);else if(href.startsWith("/kyc"))features.go("verification");else if(href.startsWith("/news"))features.go("news");else if(href.startsWith("/ib"))features.go("ib-hub");else if(href.startsWith("/agency"))features.go("ib-feed");else if(href.startsWith("/announcements")){features.chosen=n;features.go("article");}else features.go("requests");}).show();
        // Marks this notice read as soon as the dialog opens, whichever button is pressed.
        features.api.call("/api/notifications",LiveModel.json("ids",new JSONArray().put(n.optString("id"))),(j,e,c)->{if(e!=null)features.showError(e);else{features.refreshKey("notifications");features.refreshKey("notification-list");}});}
    /**
     * Tabs show the counts of open positions and pending orders from the snapshot. Close all
     * appears only on the open tab when there are positions, and the account id is read when the
     * confirm runs.
     */
    void positions(boolean pending){a.title(t("الصفقات والأوامر","Positions & orders"),"");features.accountSelector();JSONObject data=features.snapshot();LinearLayout tabs=a.row();for(int i=0;i<3;i++){int tab=i;String label=i==0?t("مفتوحة","Open")+" ("+LiveModel.arr(data,"positions").length()+")":i==1?t("معلّقة","Pending")+" ("+LiveModel.arr(data,"orders").length()+")":t("السجل","History");a.weighted(tabs,features.homeButton(label,null,"positions-tab-"+i,i==0&&!pending||i==1&&pending,()->features.go(tab==0?"positions":tab==1?"pending-orders":"trade-history")),46);}a.add(a.body,tabs,46);a.gap(a.body,10);JSONArray rows=LiveModel.arr(data,pending?"orders":"positions");if(!pending&&rows.length()>0)features.button("إغلاق الجميع","Close all","close-all",()->features.confirm(t("إغلاق جميع الصفقات","Close all positions"),t("إغلاق الصفقات الحالية لهذا الحساب فقط؟","Close current positions of this account only?"),()->features.closeAll(rows,0,features.accountId)));if(rows.length()==0)features.empty("terminal","لا توجد صفقات أو أوامر مفتوحة.","No open positions or orders.");list(rows,row->features.positionRow(row,pending));}
}
