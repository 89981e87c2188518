/*
 * Renders a full-screen character flow in three modes, driven by binary state packets: slot
 * selection (mode 1), a six-step creator (mode 2) and a spawn-point picker with a saved-position
 * map (mode 3). show() decodes a 131-byte state block into fields and rebuilds the whole view tree
 * through build(), which hands off to selector(), creator() or spawn(). User choices leave through
 * send() as a 52-byte packet for the Listener. send() sets pending and disables every child, and
 * the UI becomes interactive again only when the next show() rebuilds it. hide() clears the mode,
 * restores the window's soft-input mode and drops all children.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The view attaches itself to the activity's content when constructed and stays GONE until show()
 * receives a nonzero mode; mode 0 also serves as the inactive flag that isActive() checks.
 */
public final class NativeCharacterView extends FrameLayout {
    /**
     * Receives each outgoing 52-byte packet built by send(); send() never calls it while pending
     * is set.
     */
    public interface Listener { void action(byte[] packet); }
    private static final String[] MEMORY_QUESTIONS={"Bạn rời bỏ điều gì?","Bạn mang theo điều gì?","Bạn mơ về điều gì?"};
    /**
     * Holds one row per memory question (creator steps 2 to 4). Column i of every row corresponds
     * to ORIGINS[i], so origin() can count the chosen answer indices directly as origin indices.
     */
    private static final String[][] MEMORY_ANSWERS={
            {"Một thời tôi chỉ biết vâng lệnh.","Một gian hàng ngoài chợ lúc 4 giờ sáng.","Một giảng đường, và một giấc mơ không vừa nó.","Một xưởng cũ, mùi dầu nhớt còn trên tay.","Một sân khấu nhỏ, vài người nghe."},
            {"Một tấm huy hiệu đã cũ.","Chiếc cân tay và vài đồng lẻ.","Cuốn sổ ghi chép dở dang.","Bộ cờ lê của cha.","Cây đàn trầy sơn."},
            {"Một đêm ngủ không giật mình.","Một cửa tiệm có tên mình.","Một nghề mình tự chọn.","Một ga-ra của riêng mình.","Một bài hát có người hát theo."},
    };
    /**
     * ORIGINS, ORIGIN_LINES and ORIGIN_PERKS are parallel arrays indexed by the value origin()
     * returns; they must keep the same length as each MEMORY_ANSWERS row.
     */
    private static final String[] ORIGINS={"Cựu quân nhân","Người bán hàng rong","Sinh viên bỏ học","Thợ máy","Nghệ sĩ lang thang"};
    private static final String[] ORIGIN_LINES={
            "Bạn đã ngủ qua quá nhiều đêm không yên. Giờ chỉ muốn một chỗ yên tĩnh để thở.",
            "Bạn thuộc từng con hẻm, từng giá cả, từng khuôn mặt hay mua. Chỉ thiếu một chỗ cho gánh hàng dừng lại.",
            "Bạn rời lớp học vì cuộc sống không chờ ai tốt nghiệp. Bạn vẫn giữ thói quen ghi chép mọi thứ.",
            "Tay bạn nhớ từng con ốc hơn nhớ tên người. Một động cơ nổ êm là đủ vui cả ngày.",
            "Bạn từng hát trong những quán không ai nhớ tên. Bạn tin thành phố nào cũng cần một bài hát."
    };
    private static final String[] ORIGIN_PERKS={
            "Chỉ là câu chuyện của bạn, không cộng điểm kỹ năng.",
            "Khởi đầu: +10 điểm kỹ năng Giao pizza.",
            "Khởi đầu: +10 điểm kỹ năng Lái xe tải.",
            "Khởi đầu: +5 điểm kỹ năng Thợ máy.",
            "Chỉ là câu chuyện của bạn, không cộng điểm kỹ năng."
    };
    /**
     * This is the exact length show() accepts: header fields through offset 17, text fields from
     * 22 to 107, the error code at 108, the pending flag at 109 and the position block from 110 to
     * 130.
     */
    public static final int STATE_BYTES=131;
    /**
     * STEPS is the creator's page count (0 name and body, 1 skin, 2 to 4 memories, 5 summary);
     * SKINS is the wrap-around modulus used by changeSkin().
     */
    private static final int STEPS=6,SKINS=8;
    private final Activity activity; private final Listener listener; private CineUi ui;
    private LinearLayout panel; private TextView status,primaryFooter; private EditText nameInput,birthInput,heightInput,weightInput;
    /**
     * These mirror the last state packet. readFields() also updates height and weight from the
     * seek bars, local taps change sex and skin, and createStep is local paging that show() resets
     * only when the mode changes.
     */
    private SeekBar heightBar,weightBar; private int token,mode,selected,ready,house,sex,height,weight,skin,createStep,positionValid,interior,world;
    private String[] names={"",""}; private String name=""; private String birth="";
    /**
     * Holds the chosen answer index per memory question, -1 while unanswered; packedWeight() packs
     * them only once all three are at least 0.
     */
    private final int[] memory={-1,-1,-1};
    /**
     * pending mirrors byte 109 of the state packet and is forced true by send(); while it is set,
     * handlers return early and new widgets are created disabled.
     */
    private float positionX,positionY,positionZ; private FrameLayout mapOverlay; private Bitmap radarBitmap; private boolean pending;
    /**
     * Captured only when the view goes from inactive to active, so hide() can restore it after
     * show() has switched the window to adjust-resize.
     */
    private int originalSoftInput;

    /**
     * Clickable so that taps on empty areas are consumed here instead of reaching views
     * underneath.
     */
    public NativeCharacterView(Activity activity,Listener listener){super(activity);this.activity=activity;this.listener=listener;setVisibility(GONE);setClickable(true);activity.addContentView(this,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps content above the keyboard by padding the bottom. On API 30+ the IME inset is used
        // directly. Older versions compare the screen height with the visible frame, and a gap of
        // 100dp or less counts as no keyboard so system bars add no padding; heightPixels 2400
        // with visible bottom 1500 gives 900 px.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(0,0,0,insets.getInsets(WindowInsets.Type.ime()).bottom);return insets;});
        else getViewTreeObserver().addOnGlobalLayoutListener(()->{if(!isActive())return;Rect r=new Rect();getWindowVisibleDisplayFrame(r);int hidden=getResources().getDisplayMetrics().heightPixels-r.bottom;setPadding(0,0,0,hidden<=dp(100)?0:hidden);});}

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private GradientDrawable bg(int color,int radius,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    private TextView text(String s,int sp,int color,boolean bold){TextView v=new TextView(activity);v.setText(s);v.setTextSize(sp);v.setTextColor(color);v.setIncludeFontPadding(false);v.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));return v;}
    private void add(LinearLayout root,View child,int topDp){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(topDp);root.addView(child,lp);}
    /**
     * Used by the map overlay. The new button is disabled while pending and is appended as root's
     * last child, which the map toggle relies on.
     */
    private TextView button(LinearLayout root,String label,boolean primary,int topDp,Runnable action){TextView b=ui.button(label,primary,action);b.setEnabled(!pending);add(root,b,topDp);return b;}

    /**
     * Reads a zero-terminated ASCII field of at most max bytes. A field filled to max with no
     * terminator still yields max characters, and a leading zero yields an empty string.
     */
    private static String string(byte[] b,int off,int max){int len=0;while(len<max&&b[off+len]!=0)len++;return new String(b,off,len,StandardCharsets.US_ASCII);}
    /**
     * Silently ignores a packet with the wrong length, the wrong magic, a version other than 2 or
     * a mode above 3; mode 0 hides the view instead. Switching mode wipes creator progress (step,
     * answers, skin). Text fields are read at absolute offsets while the ByteBuffer reads the
     * numbers, so bytes 18 to 21 are skipped, and position(110) jumps past the error and pending
     * bytes. build() receives byte 108 as its error code.
     */
    public void show(byte[] d){if(d==null||d.length!=STATE_BYTES)return;ByteBuffer b=ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);if(b.getInt()!=0x53434252||b.get()!=2)return;int m=b.get()&255;if(m==0){hide();return;}if(m>3)return;if(m!=mode){createStep=0;memory[0]=memory[1]=memory[2]=-1;skin=0;}if(!isActive())originalSoftInput=activity.getWindow().getAttributes().softInputMode;closeKeyboard();mode=m;token=b.getInt();selected=b.get()&255;ready=b.get()&255;house=b.get()&255;sex=b.get()&255;height=b.getShort()&65535;weight=b.getShort()&65535;names[0]=string(d,22,25);names[1]=string(d,47,25);name=string(d,72,25);birth=string(d,97,11);pending=d[109]!=0;b.position(110);positionValid=b.get()&255;interior=b.getInt();world=b.getInt();positionX=b.getFloat();positionY=b.getFloat();positionZ=b.getFloat();build(d[108]&255);setVisibility(VISIBLE);bringToFront();activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}

    /**
     * Picks the origin with the most matching memory answers, with ties going to the lowest index:
     * answers {1,3,3} give 3, {0,1,2} give 0, and no answers give 0.
     */
    private int origin(){int[] counts=new int[ORIGINS.length];for(int value:memory)if(value>=0&&value<ORIGINS.length)counts[value]++;int best=0;for(int i=1;i<ORIGINS.length;i++)if(counts[i]>counts[best])best=i;return best;}
    // Low byte carries the weight; on the final submit the three memory answers are packed above it in base 5.
    private int packedWeight(int action){int value=Math.max(0,Math.min(255,weight));if(action==5&&memory[0]>=0&&memory[1]>=0&&memory[2]>=0)value|=(memory[0]+1+memory[1]*5+memory[2]*25)<<8;return value;}

    private void readFields(){if(nameInput!=null){name=nameInput.getText().toString();birth=birthInput.getText().toString();}if(heightBar!=null){height=heightBar.getProgress()+140;weight=weightBar.getProgress()+35;}}
    /**
     * Inside the creator, Back first saves typed values and then pages backward locally. At step
     * 0, and in the other modes, it sends a request instead: action 7 from the selector and 4
     * otherwise.
     */
    private void goBack(){if(mode==2&&createStep>0){readFields();createStep--;build(0);}else send(mode==1?7:4,0);}
    // Error codes up to 6 concern the first creation step; the rest return to the summary step.
    private void build(int preferredStep){if(ui==null)ui=new CineUi(activity);mapOverlay=null;nameInput=birthInput=heightInput=weightInput=null;heightBar=weightBar=null;if(mode==2&&preferredStep!=0)createStep=preferredStep<=6?0:STEPS-1;primaryFooter=null;FrameLayout stage=ui.stage(this,mode==1?"Thoát ×":"← Quay lại",()->{if(!pending)goBack();});ScrollView scroller=new ScrollView(activity);scroller.setFillViewport(true);FrameLayout.LayoutParams scrollParams=new FrameLayout.LayoutParams(-1,-1);scrollParams.bottomMargin=ui.px(mode==3?30:86);stage.addView(scroller,scrollParams);panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(ui.px(64),ui.px(18),ui.px(48),ui.px(10));scroller.addView(panel,new FrameLayout.LayoutParams(-1,-2));status=ui.text(preferredStep==0?(pending?"Đang chờ máy chủ...":""):error(preferredStep),19,preferredStep==0?CineUi.SUB:CineUi.ERROR,false);FrameLayout.LayoutParams statusParams=new FrameLayout.LayoutParams(ui.px(560),-2,Gravity.BOTTOM|Gravity.LEFT);statusParams.leftMargin=ui.px(64);statusParams.bottomMargin=ui.px(mode==3?4:30);stage.addView(status,statusParams);
        // Mode 1's primary label depends on whether the selected slot's bit is set in ready. In
        // mode 2, steps 2 to 4 have no primary button because tapping an answer advances the page,
        // and the final step submits. Mode 3 has no footer, which is why its scroll area and
        // status sit lower.
        if(mode==1){ui.heading(panel,"02  ·  NHÂN VẬT","Câu chuyện của bạn.","Chọn người bạn muốn trở thành hôm nay.");selector();footer(stage,null,(ready&(1<<selected))!=0?"TIẾP TỤC CÂU CHUYỆN →":"TẠO NHÂN VẬT →",()->send(2,0));}else if(mode==2){creator();footer(stage,createStep==0?"Chọn nhân vật khác":"Quay lại",createStep>=2&&createStep<=4?null:(createStep==STEPS-1?"Bắt đầu hành trình":"Tiếp tục"),this::next);}else{ui.heading(panel,"03  ·  VÀO THÀNH PHỐ","Los Santos đang chờ.","Chọn điểm xuất hiện để tiếp tục hành trình.");spawn();}}

    /**
     * Builds a right-aligned footer row and skips either button whose label is null; primaryFooter
     * keeps the primary one. The left button goes through goBack() and is guarded by pending, like
     * the header back action.
     */
    private void footer(FrameLayout stage,String left,String right,Runnable rightAction){LinearLayout row=new LinearLayout(activity);if(left!=null){TextView back=ui.button(left,false,()->{if(!pending)goBack();});back.setEnabled(!pending);row.addView(back,new LinearLayout.LayoutParams(-2,-2));}if(right!=null){TextView primary=ui.button(right,true,rightAction);primary.setEnabled(!pending);primary.setMinWidth(ui.px(260));LinearLayout.LayoutParams primaryParams=new LinearLayout.LayoutParams(-2,-2);primaryParams.leftMargin=ui.px(16);row.addView(primary,primaryParams);primaryFooter=primary;}FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT);params.rightMargin=ui.px(48);params.bottomMargin=ui.px(12);stage.addView(row,params);}
    /**
     * Validates only step 0 locally: a non-empty name, a 10-character birth date and a chosen sex.
     * Other problems arrive as the error codes that build() maps. The last step submits with
     * action 5; any other step pages forward and rebuilds.
     */
    private void next(){if(pending)return;readFields();if(createStep==0&&(name.isEmpty()||birth.length()!=10||sex==0)){status.setTextColor(CineUi.ERROR);status.setText("Hãy nhập tên, ngày sinh dd/mm/yyyy và chọn giới tính.");return;}if(createStep==STEPS-1){send(5,0);return;}closeKeyboard();createStep++;build(0);}

    /**
     * Builds the two slot cards. Bit i of ready marks slot i as existing, so ready 0b10 shows slot
     * 0 as new and slot 1 with names[1]. Tapping a card sends action 1 with the slot index instead
     * of changing selected locally.
     */
    private void selector(){LinearLayout row=new LinearLayout(activity);add(panel,row,0);((LinearLayout.LayoutParams)row.getLayoutParams()).topMargin=ui.px(24);for(int i=0;i<2;i++){boolean exists=(ready&(1<<i))!=0;LinearLayout card=new LinearLayout(activity);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(ui.px(24),ui.px(14),ui.px(24),ui.px(14));ui.option(card,selected==i);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.px(380),ui.px(196));if(i>0)lp.leftMargin=ui.px(22);row.addView(card,lp);card.addView(ui.text("0"+(i+1),50,CineUi.GOLD,true));TextView title=ui.text(exists?names[i]:"Tạo nhân vật mới",27,CineUi.INK,false);title.setMaxLines(1);card.addView(title);card.addView(ui.text(exists?"Tiếp tục câu chuyện của bạn":"Một danh tính. Một cuộc đời.",17,CineUi.SUB,false));card.setEnabled(!pending);final int slot=i;card.setOnClickListener(v->send(1,slot));}}

    /**
     * The second filter drops any character outside printable ASCII 32 to 126 and returns null
     * when nothing was dropped, which leaves the input untouched; this keeps text encodable by
     * put(). Saved-state restore and autofill are off, so a rebuild shows only the value passed
     * in.
     */
    private EditText field(LinearLayout root,String label,String value,String hint,int max){ui.add(root,ui.text(label,18,CineUi.SUB,false),0);EditText edit=new EditText(activity);edit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,ui.px(24));edit.setSingleLine(true);edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);edit.setTextColor(CineUi.INK);edit.setHintTextColor(0xff8d897f);edit.setHint(hint);edit.setPadding(ui.px(18),0,ui.px(18),0);edit.setBackground(ui.box(0xd214161c,14,0xff77684a));edit.setMinHeight(ui.px(64));edit.setText(value);edit.setEnabled(!pending);edit.setSaveEnabled(false);edit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);InputFilter samp=(source,start,end,dest,dstart,dend)->{StringBuilder out=new StringBuilder();boolean changed=false;for(int i=start;i<end;i++){char c=source.charAt(i);if(c>=32&&c<=126)out.append(c);else changed=true;}return changed?out.toString():null;};edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max),samp});if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);ui.add(root,edit,4);return edit;}

    /**
     * Seek bar progress runs from 0 to max-min and is offset by min for display. readFields() adds
     * back 140 and 35, so those minimums must match the calls in creator(). The minus and plus
     * buttons step progress by one, relying on SeekBar to clamp at the ends.
     */
    private SeekBar measure(String label,int min,int max,int value,String unit){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);ui.add(panel,row,12);row.addView(ui.text(label,20,CineUi.SUB,false),new LinearLayout.LayoutParams(ui.px(130),-2));TextView minus=ui.button("−",false,()->{});TextView plus=ui.button("+",false,()->{});minus.setMinHeight(ui.px(54));plus.setMinHeight(ui.px(54));row.addView(minus,new LinearLayout.LayoutParams(ui.px(80),-2));SeekBar bar=new SeekBar(activity);bar.setMax(max-min);bar.setProgress(Math.max(min,Math.min(max,value))-min);bar.setEnabled(!pending);bar.setThumbTintList(ColorStateList.valueOf(CineUi.GOLD));bar.setProgressTintList(ColorStateList.valueOf(CineUi.GOLD));row.addView(bar,new LinearLayout.LayoutParams(ui.px(480),-2));row.addView(plus,new LinearLayout.LayoutParams(ui.px(80),-2));TextView amount=ui.text((min+bar.getProgress())+" "+unit,32,CineUi.INK,true);amount.setPadding(ui.px(18),0,0,0);row.addView(amount);minus.setOnClickListener(v->bar.setProgress(bar.getProgress()-1));plus.setOnClickListener(v->bar.setProgress(bar.getProgress()+1));bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar s,int p,boolean b){amount.setText((min+p)+" "+unit);}@Override public void onStartTrackingTouch(SeekBar s){}@Override public void onStopTrackingTouch(SeekBar s){}});return bar;}

    /**
     * Renders the page for createStep. Step 0 resets an out-of-range height or weight to 175 cm
     * and 70 kg before building the bars. Choosing a sex saves typed fields, resets skin and sends
     * action 6. Step 1 cycles skins, steps 2 to 4 index MEMORY_ANSWERS by createStep-2 and advance
     * on tap, and step 5 summarises using origin().
     */
    private void creator(){String[] titles={"Hãy cho tôi biết về bạn.","Bạn trông thế nào?",MEMORY_QUESTIONS[0],MEMORY_QUESTIONS[1],MEMORY_QUESTIONS[2],"Hồ sơ của bạn đã sẵn sàng."};String[] subtitles={"Tên, ngày sinh (16–80 tuổi), giới tính và vóc dáng.","Bấm hai nút để đổi diện mạo.","Chọn một câu gần nhất với bạn.","Chọn một câu gần nhất với bạn.","Chọn một câu gần nhất với bạn.","Kiểm tra lại rồi bước vào Los Santos."};ui.heading(panel,"HỒ SƠ NHẬP CẢNH  ·  "+(createStep+1)+" / "+STEPS,titles[createStep],subtitles[createStep]);if(createStep==0){if(height<140||height>210)height=175;if(weight<35||weight>200)weight=70;LinearLayout top=new LinearLayout(activity);ui.add(panel,top,10);LinearLayout left=new LinearLayout(activity);LinearLayout right=new LinearLayout(activity);LinearLayout gender=new LinearLayout(activity);left.setOrientation(LinearLayout.VERTICAL);right.setOrientation(LinearLayout.VERTICAL);gender.setGravity(Gravity.BOTTOM);top.addView(left,new LinearLayout.LayoutParams(ui.px(430),-2));LinearLayout.LayoutParams rightParams=new LinearLayout.LayoutParams(ui.px(280),-2);rightParams.leftMargin=ui.px(16);top.addView(right,rightParams);nameInput=field(left,"Họ và tên (Ten_Ho)",name,"Ten_Ho",24);birthInput=field(right,"Ngày sinh",birth,"dd/mm/yyyy",10);top.addView(gender,new LinearLayout.LayoutParams(-2,-1));for(int i=1;i<=2;i++){TextView option=ui.text(i==1?"Nam":"Nữ",24,CineUi.INK,true);option.setGravity(Gravity.CENTER);ui.option(option,sex==i);option.setEnabled(!pending);final int choice=i;option.setOnClickListener(v->{if(pending)return;readFields();sex=choice;skin=0;send(6,0);});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.px(150),ui.px(64));lp.leftMargin=ui.px(16);gender.addView(option,lp);}heightBar=measure("Chiều cao",140,210,height,"cm");weightBar=measure("Cân nặng",35,200,weight,"kg");}else if(createStep==1){LinearLayout skins=new LinearLayout(activity);skins.setGravity(Gravity.CENTER_VERTICAL);ui.add(panel,skins,60);TextView prev=ui.button("‹",true,()->changeSkin(SKINS-1)),next=ui.button("›",true,()->changeSkin(1));prev.setEnabled(!pending);next.setEnabled(!pending);skins.addView(prev,new LinearLayout.LayoutParams(ui.px(110),-2));TextView skinName=ui.text("Diện mạo  "+(skin+1)+" / "+SKINS,34,CineUi.INK,true);skinName.setGravity(Gravity.CENTER);skins.addView(skinName,new LinearLayout.LayoutParams(ui.px(340),-2));skins.addView(next,new LinearLayout.LayoutParams(ui.px(110),-2));}else if(createStep<STEPS-1){int question=createStep-2;for(int i=0;i<MEMORY_ANSWERS[question].length;i++){TextView answer=ui.text(MEMORY_ANSWERS[question][i],21,CineUi.INK,false);answer.setGravity(Gravity.CENTER_VERTICAL);answer.setPadding(ui.px(20),0,ui.px(20),0);ui.option(answer,memory[question]==i);answer.setEnabled(!pending);final int choice=i;answer.setOnClickListener(v->{if(pending)return;memory[question]=choice;createStep++;build(0);});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.px(760),ui.px(52));lp.topMargin=ui.px(i==0?12:8);panel.addView(answer,lp);}}else{int origin=origin();ui.add(panel,ui.text("Tên: "+name+"   ·   "+(sex==1?"Nam":"Nữ"),25,CineUi.INK,false),10);ui.add(panel,ui.text("Ngày sinh: "+birth+"   ·   "+height+" cm   ·   "+weight+" kg",25,CineUi.INK,false),2);ui.add(panel,ui.text("Xuất thân: "+ORIGINS[origin],25,CineUi.GOLD,true),14);ui.add(panel,ui.text(ORIGIN_LINES[origin],19,CineUi.SUB,false),2);ui.add(panel,ui.text(ORIGIN_PERKS[origin],18,CineUi.GOLD,false),4);}}

    /**
     * Adding SKINS-1 steps back one modulo SKINS: from skin 0 the previous button gives (0+7)%8 =
     * 7. The new skin goes out with action 6.
     */
    private void changeSkin(int delta){if(pending)return;skin=(skin+delta)%SKINS;send(6,skin);}

    /**
     * Spawn points are sent as 1 to 3 with action 3. The third card is dimmed and its button
     * disabled when house is 0, and send() repeats that check. Only the first card offers the
     * saved-position map.
     */
    private void spawn(){String[] titles={"Vị trí gần nhất","Khu người mới","Nhà của bạn"};String[] desc={"Trở lại nơi bạn đã rời đi.","Bắt đầu tại khu hướng dẫn.",house!=0?"Thức dậy trong căn nhà của bạn.":"Nhân vật chưa sở hữu căn nhà nào."};LinearLayout row=new LinearLayout(activity);ui.add(panel,row,24);for(int i=0;i<3;i++){boolean valid=i!=2||house!=0;LinearLayout card=new LinearLayout(activity);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(ui.px(20),ui.px(16),ui.px(20),ui.px(16));ui.option(card,false);card.setAlpha(valid?1f:.55f);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ui.px(250),1);if(i>0)lp.leftMargin=ui.px(20);row.addView(card,lp);card.addView(ui.text(titles[i],30,CineUi.INK,true));card.addView(ui.text(desc[i],19,CineUi.SUB,false),new LinearLayout.LayoutParams(-1,0,1));if(i==0){TextView mapChoice=ui.text("Xem vị trí lưu ↗",19,CineUi.GOLD,false);mapChoice.setPadding(0,0,0,ui.px(10));mapChoice.setEnabled(!pending);mapChoice.setOnClickListener(v->showMap());card.addView(mapChoice);}final int spawnPoint=i+1;TextView begin=ui.button(valid?"BẮT ĐẦU →":"CHƯA CÓ NHÀ",valid,()->send(3,spawnPoint));begin.setEnabled(valid&&!pending);card.addView(begin,new LinearLayout.LayoutParams(-1,-2));}}

    /**
     * A marker is drawn only for a valid exterior position (interior 0) whose X and Y are finite
     * and within ±3000, the square the map bitmap spans; Z is checked only for being finite.
     */
    private boolean mapped(){return positionValid==1&&interior==0&&Float.isFinite(positionX)&&Float.isFinite(positionY)&&Float.isFinite(positionZ)&&positionX>=-3000&&positionX<=3000&&positionY>=-3000&&positionY<=3000;}
    /**
     * Clearing the reference matters because showMap() refuses to open while one exists.
     */
    private void closeMap(){if(mapOverlay!=null){removeView(mapOverlay);mapOverlay=null;}}
    /**
     * Draws the map bitmap in a centred square with a pin at the saved position, or a text notice
     * when no position can be mapped or the bitmap is missing.
     */
    private final class SavedMap extends View{
        /**
         * True shows the whole map; false shows a zoomed window around the pin.
         */
        boolean whole;
        SavedMap(){super(activity);}
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            p.setColor(0xff102c42);canvas.drawRect(0,0,getWidth(),getHeight(),p);
            if(!mapped()||radarBitmap==null){
                p.setColor(0xffc8dcec);p.setTextSize(dp(17));
                canvas.drawText(interior!=0?"Vị trí trong nội thất":"Không có điểm hợp lệ",dp(12),dp(32),p);
                return;
            }
            // Maps world coordinates to 0..1 across the bitmap. Y is flipped because the canvas
            // grows downward; the point (0, 1500) gives (0.5, 0.25).
            float normalizedX=(positionX+3000f)/6000f;float normalizedY=(3000f-positionY)/6000f;
            // The zoomed window covers 0.26666668 of each side (1600 of 6000 world units), centred
            // on the pin but clamped inside the map. For normalizedX 0.9833 the centred left would
            // be 0.85, clamped to 0.7333, so the pin sits right of centre.
            float scale=whole?1f:.26666668f;float left=whole?0:Math.max(0,Math.min(1-scale,normalizedX-scale/2));float top=whole?0:Math.max(0,Math.min(1-scale,normalizedY-scale/2));
            // Uses the largest centred square so the map keeps its aspect ratio; the clip stops
            // the scaled bitmap from spilling outside it.
            float size=Math.min(getWidth(),getHeight());float ox=(getWidth()-size)/2f;float oy=(getHeight()-size)/2f;canvas.save();canvas.clipRect(ox,oy,ox+size,oy+size);
            p.setColorFilter(new PorterDuffColorFilter(0xffa7c5da,PorterDuff.Mode.MULTIPLY));
            // Scales the bitmap so the visible fraction fills size pixels, then shifts it so the
            // window's top-left corner lands at (ox, oy).
            Matrix matrix=new Matrix();matrix.setScale(size/(radarBitmap.getWidth()*scale),size/(radarBitmap.getHeight()*scale));matrix.postTranslate(ox-left*size/scale,oy-top*size/scale);
            canvas.drawBitmap(radarBitmap,matrix,p);p.setColorFilter(null);
            // The pin uses the same transform as the bitmap, so it stays aligned at either zoom.
            float x=ox+(normalizedX-left)*size/scale;float y=oy+(normalizedY-top)*size/scale;
            p.setColor(0x5561d8ea);canvas.drawCircle(x,y,dp(15),p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2));p.setColor(0xff24c5e5);canvas.drawCircle(x,y,dp(12),p);p.setStyle(Paint.Style.FILL);
            // Draws the teardrop pin: a triangle from the head circle down to the exact point,
            // which the white dot marks.
            Path needle=new Path();needle.moveTo(x-dp(10),y-dp(21));needle.lineTo(x+dp(10),y-dp(21));needle.lineTo(x,y);needle.close();canvas.drawPath(needle,p);
            canvas.drawCircle(x,y-dp(24),dp(13),p);p.setColor(0xff102c42);canvas.drawCircle(x,y-dp(24),dp(5),p);p.setColor(0xffffffff);canvas.drawCircle(x,y,dp(4),p);
            // The N label sits in the square's top-right corner, matching the flipped Y that puts
            // positive world Y at the top.
            p.setTextSize(dp(16));canvas.drawText("N",ox+size-dp(23),oy+dp(24),p);
            canvas.restore();
        }
    }
    /**
     * Opens only in mode 3, when not pending and not already open. The bitmap is decoded lazily in
     * RGB_565 and cached. A failed load leaves it null, so SavedMap shows its notice and the next
     * opening tries again.
     */
    private void showMap(){if(pending||mode!=3||mapOverlay!=null)return;if(radarBitmap==null){try(InputStream input=activity.getAssets().open("reborn-radar-map.png")){BitmapFactory.Options options=new BitmapFactory.Options();options.inPreferredConfig=Bitmap.Config.RGB_565;radarBitmap=BitmapFactory.decodeStream(input,null,options);}catch(Exception ignored){}}
        // The overlay is raised and clickable, so it stays above the stage and swallows touches
        // meant for it; back() closes it before anything else.
        mapOverlay=new FrameLayout(activity);mapOverlay.setClickable(true);mapOverlay.setElevation(dp(32));mapOverlay.setBackgroundColor(0xee061426);addView(mapOverlay,new LayoutParams(-1,-1));
        // Sizes come from this view's current dimensions at tap time, with the panel capped at
        // 980dp wide.
        int panelWidth=Math.min(getWidth()-dp(24),dp(980)),panelHeight=getHeight()-dp(24);LinearLayout wrapper=new LinearLayout(activity);wrapper.setOrientation(LinearLayout.VERTICAL);wrapper.setPadding(dp(14),dp(10),dp(14),dp(10));wrapper.setBackground(bg(0xf20f131b,14,0xff77684a));mapOverlay.addView(wrapper,new FrameLayout.LayoutParams(panelWidth,panelHeight,Gravity.CENTER));
        LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);header.addView(text("VỊ TRÍ ĐÃ LƯU / "+names[selected],18,CineUi.INK,true),new LinearLayout.LayoutParams(0,-2,1));TextView close=text("Đóng ×",16,CineUi.GOLD,true);close.setPadding(dp(12),dp(12),dp(12),dp(12));close.setOnClickListener(v->closeMap());header.addView(close);add(wrapper,header,0);
        // The map side leaves 75dp for the header and padding and 280dp for the info column, and
        // takes the smaller of the two results.
        LinearLayout body=new LinearLayout(activity);wrapper.addView(body,new LinearLayout.LayoutParams(-1,0,1));SavedMap savedMap=new SavedMap();int mapSide=Math.min(panelHeight-dp(75),panelWidth-dp(280));body.addView(savedMap,new LinearLayout.LayoutParams(mapSide,-1));
        ScrollView side=new ScrollView(activity);LinearLayout.LayoutParams sideParams=new LinearLayout.LayoutParams(0,-1,1);sideParams.leftMargin=dp(14);body.addView(side,sideParams);LinearLayout info=new LinearLayout(activity);info.setOrientation(LinearLayout.VERTICAL);side.addView(info);add(info,text("Điểm lưu gần nhất",18,CineUi.INK,true),0);add(info,text(String.format(Locale.ROOT,"X: %.2f\nY: %.2f\nZ: %.2f\nInterior: %d\nWorld: %d",positionX,positionY,positionZ,interior,world),15,CineUi.SUB,false),12);
        add(info,text(positionValid!=1?"Chưa có tọa độ lưu cho nhân vật này.":(interior!=0?"Vị trí trong nội thất. Không đặt dấu lên bản đồ ngoài trời.":(mapped()?"Dấu trắng là tọa độ server đã lưu khi rời game, không phải vị trí camera chọn nhân vật.":"Tọa độ nằm ngoài bản đồ San Andreas.")),15,CineUi.SUB,false),12);
        // The toggle relabels info's last child, which is the button just appended by button();
        // adding views to info after it would relabel the wrong view.
        if(mapped()){button(info,"Toàn bản đồ",false,12,()->{savedMap.whole=!savedMap.whole;savedMap.invalidate();((TextView)info.getChildAt(info.getChildCount()-1)).setText(savedMap.whole?"Xem gần":"Toàn bản đồ");});}}

    /**
     * Writes a fixed-size ASCII field: at most field-1 bytes of text, then zeros up to field, so
     * every field ends with at least one zero. "Ten_Ho" in 25 bytes becomes 6 characters plus 19
     * zeros.
     */
    private void put(ByteBuffer b,String s,int field){byte[] text=s.getBytes(StandardCharsets.US_ASCII);b.put(text,0,Math.min(text.length,field-1));for(int i=Math.min(text.length,field-1);i<field;i++)b.put((byte)0);}
    private int number(EditText edit){try{return Math.max(0,Math.min(65535,Integer.parseInt(edit.getText().toString())));}catch(Exception e){return 0;}}
    /**
     * Refuses while pending or inactive, and refuses a home spawn without a house. The packet
     * holds magic, version 1, token, action, value (the skin on final submit), sex, height, packed
     * weight, name (25 bytes) and birth (11 bytes), 52 bytes in all. Weight 70 with answers
     * {2,1,4} packs to (3+5+100)<<8 | 70 = 27718. The whole tree then stays disabled until the
     * next show() rebuilds it.
     */
    private void send(int action,int value){if(pending||!isActive())return;if(action==3&&value==3&&house==0)return;readFields();ByteBuffer b=ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);b.putInt(0x53434252).put((byte)1).putInt(token).put((byte)action).put((byte)(action==5?skin:value)).put((byte)sex).putShort((short)height).putShort((short)packedWeight(action));put(b,name,25);put(b,birth,11);pending=true;closeKeyboard();disable(this);status.setText("Đang chờ máy chủ...");listener.action(b.array());}
    /**
     * Recursively disables this view and every descendant, including an open map overlay.
     */
    private void disable(View v){v.setEnabled(false);if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)disable(g.getChildAt(i));}}
    private void closeKeyboard(){InputMethodManager m=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);m.hideSoftInputFromWindow(getWindowToken(),0);}
    public boolean isActive(){return mode!=0;}
    /**
     * Returns false only when inactive with no map open, letting the caller handle back itself.
     * While pending, back is consumed but ignored.
     */
    public boolean back(){if(mapOverlay!=null){closeMap();return true;}if(!isActive())return false;if(!pending)goBack();return true;}
    /**
     * Hides or reshows the view without touching mode or other state, so an uncovered view comes
     * back exactly as it was built.
     */
    public void setCovered(boolean covered){if(!isActive())return;if(covered)closeKeyboard();setVisibility(covered?GONE:VISIBLE);if(!covered)bringToFront();}
    /**
     * Maps the error code from byte 108 to a message; 0 and unknown codes give an empty status.
     */
    private static String error(int code){switch(code){case 1:return"Tên cần dạng Ten_Ho, chỉ gồm chữ cái và dấu _.";case 2:return"Vui lòng chọn giới tính.";case 3:return"Chiều cao cần từ 140 đến 210 cm.";case 4:return"Cân nặng cần từ 35 đến 200 kg.";case 5:return"Ngày sinh cần dạng dd/mm/yyyy, từ 16 đến 80 tuổi.";case 6:return"Tên nhân vật đã có người sử dụng.";case 7:return"Không thể tạo nhân vật. Hãy thử lại.";case 8:return"Nhân vật đang được sử dụng.";case 9:return"Nhân vật chưa sở hữu nhà.";default:return"";}}
    /**
     * Restores the soft-input mode only when active, because originalSoftInput is captured on
     * activation. Resetting mode to 0 makes the next show() treat any mode as new, which wipes
     * creator progress; ui is kept for reuse.
     */
    public void hide(){closeKeyboard();if(isActive())activity.getWindow().setSoftInputMode(originalSoftInput);mapOverlay=null;mode=0;pending=false;setPadding(0,0,0,0);setVisibility(GONE);removeAllViews();}
}
