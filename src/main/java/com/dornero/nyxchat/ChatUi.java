/*
 * An abstract activity base that builds its whole interface in code. onCreate loads three fonts
 * and installs a black root frame that pads itself by the window insets, and clearPage swaps the
 * single page shown inside that frame. The dp, layout, text, icon and field helpers build views
 * that subclasses assemble. showSheet opens one modal dialog at a time and exposes its scrollable
 * body as sheet, which sheetAction and note fill afterwards. The settingsStyle flag, set by
 * showSheet and cleared on close or dismiss, changes how action() styles buttons, so sheet actions
 * must be added after showSheet.
 */
package com.dornero.nyxchat;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.util.Locale;
import java.util.function.Consumer;

abstract class ChatUi extends ComponentActivity {
  /**
   * Colours are ARGB ints; FILL and WRAP equal the platform MATCH_PARENT and WRAP_CONTENT values,
   * which is why dim leaves negatives unscaled.
   */
  static final int BLACK=0xff000000, WHITE=0xfff4f4f5, QUIET=0xffa9a9ad,
      PANEL=0xff09090b, RED=0xfffa080d, VIOLET=0xffbc13fe, FILL=-1, WRAP=-2;
  Typeface mono, wordmark, barlow;
  Dialog dialog;
  LinearLayout sheet;
  FrameLayout frame;
  /**
   * True only while a sheet opened with a caption is showing; action() reads it at build time.
   */
  boolean settingsStyle;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    mono=getResources().getFont(R.font.mono);
    wordmark=getResources().getFont(R.font.wordmark);
    barlow=getResources().getFont(R.font.barlow);
    frame=new FrameLayout(this); frame.setBackgroundColor(BLACK);
    // From API 30 on, the IME inset is included, so the open keyboard pads the frame up instead of
    // covering content; older releases use the system-window insets. The insets are returned
    // unconsumed.
    frame.setOnApplyWindowInsetsListener((v,i)->{
      if(Build.VERSION.SDK_INT>=30){Insets n=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());v.setPadding(n.left,n.top,n.right,n.bottom);}
      else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());
      return i;});
    setContentView(frame);
  }
  /**
   * Rounds to the nearest pixel, for example 16dp at density 2.75 gives 44px.
   */
  int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }
  // Negative values are layout constants (FILL/WRAP) and pass through unscaled.
  int dim(int v){ return v<0 ? v : dp(v); }
  int screenWidth(){ return getResources().getConfiguration().screenWidthDp; }
  LinearLayout col(){ LinearLayout x=new LinearLayout(this); x.setOrientation(LinearLayout.VERTICAL); return x; }
  LinearLayout row(){ LinearLayout x=new LinearLayout(this); x.setGravity(Gravity.CENTER_VERTICAL); return x; }
  LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(dim(w),dim(h));}
  void add(LinearLayout p,View c,int w,int h){p.addView(c,lp(w,h));}
  /**
   * Gives the child weight 1 along the parent's axis: in a vertical parent it fills the width with
   * height 0, in a horizontal one it wraps height with width 0.
   */
  void grow(LinearLayout p,View c){boolean v=p.getOrientation()==LinearLayout.VERTICAL;p.addView(c,new LinearLayout.LayoutParams(v?FILL:0,v?0:WRAP,1f));}
  void pad(View v,int a,int b,int c,int d){v.setPadding(dp(a),dp(b),dp(c),dp(d));}
  /**
   * The gap is n dp along the parent's axis and 1dp across it.
   */
  void space(LinearLayout p,int n){add(p,new Space(this),p.getOrientation()==LinearLayout.VERTICAL?1:n,p.getOrientation()==LinearLayout.VERTICAL?n:1);}
  /**
   * Draws black, then two soft elliptical glows placed and sized as fractions of the bounds, so
   * the backdrop scales with any view; one Paint is reused across draws.
   */
  void backdrop(View v){v.setBackground(new Drawable(){ final Paint s=new Paint(Paint.ANTI_ALIAS_FLAG);
    @Override public void draw(Canvas c){ Rect b=getBounds(); c.drawColor(BLACK); circle(c,b,.50f,.28f,.67f,.47f,0x25b0060a); circle(c,b,.68f,.57f,.40f,.32f,0x125e0e7e); }
    // Scales a unit circle into the ellipse, clamped to at least 1px so the scale is never zero;
    // the gradient fades from the colour at the centre to transparent at radius 1.
    void circle(Canvas c,Rect b,float x,float y,float rx,float ry,int color){ c.save(); c.translate(b.width()*x,b.height()*y); c.scale(Math.max(b.width()*rx,1),Math.max(b.height()*ry,1)); s.setShader(new RadialGradient(0,0,1,color,0,Shader.TileMode.CLAMP)); c.drawCircle(0,0,1,s); c.restore(); }
    @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} });}
  GradientDrawable bg(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
  TextView txt(CharSequence s,float sp,int color,Typeface f){TextView t=new TextView(this);t.setIncludeFontPadding(false);t.setTextSize(sp);t.setTextColor(color);if(f!=null)t.setTypeface(f);t.setText(s);return t;}
  /**
   * Tracking is picked from four width tiers in dp and converted to ems by dividing by the text
   * size in pixels; for example, a 400dp screen gives 1.0496, and at density 3 with a 60px size
   * the spacing is about 0.052 em.
   */
  TextView titleMark(int size){ TextView t=txt("NYX-CHAT",size,RED,wordmark); int width=screenWidth(); float tracking=width<=360?.72f:width<=600?1.0496f:width<=720?2.2080f:2.6880f; t.setLetterSpacing(tracking*getResources().getDisplayMetrics().density/t.getTextSize()); t.setShadowLayer(dp(4),0,0,0x99fa080d); return t; }
  ImageView pic(int id){ImageView i=new ImageView(this);i.setImageResource(id);i.setScaleType(ImageView.ScaleType.FIT_CENTER);i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);return i;}
  ImageView logo(){return pic(R.drawable.chat_emblem);} 
  /**
   * The label doubles as the content description, so every clickable helper is announced by screen
   * readers.
   */
  void click(View v,String label,Runnable r){v.setContentDescription(label);v.setFocusable(true);v.setOnClickListener(x->r.run());}
  /**
   * Re-enables accessibility that pic turns off, tints the image and pads it 11dp so the touch
   * area exceeds the glyph.
   */
  ImageView icon(int id,String label,int color,Runnable r){ImageView i=pic(id);i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);i.setColorFilter(color);pad(i,11,11,11,11);click(i,label,r);return i;}
  TextView link(String s,Runnable r){TextView t=txt(s,12,QUIET,mono);pad(t,7,10,7,10);t.setGravity(Gravity.CENTER);click(t,s,r);return t;}
  /**
   * In settings style the text is uppercased mono red on a panel with 9dp top-left and
   * bottom-right corners and 3dp at the other two; the description keeps the original-case label.
   * Both styles keep a 44dp minimum height.
   */
  TextView action(String s,Runnable r){String text=settingsStyle?s.toUpperCase(Locale.ROOT):s;TextView t=txt(text,settingsStyle?12:15,settingsStyle?RED:WHITE,settingsStyle?mono:barlow);t.setMinHeight(dp(44));pad(t,12,9,12,9);t.setGravity(Gravity.CENTER_VERTICAL);GradientDrawable d=bg(settingsStyle?PANEL:0xff19191c,10);if(settingsStyle){float large=dp(9),small=dp(3);d.setCornerRadii(new float[]{large,large,small,small,large,large,small,small});t.setLetterSpacing(.05f);}t.setBackground(d);click(t,s,r);return t;}
  EditText field(String hint,boolean singleLine){EditText e=new EditText(this);e.setSingleLine(singleLine);e.setTextColor(WHITE);e.setHintTextColor(QUIET);e.setTextSize(16);e.setHint(hint);e.setContentDescription(hint);e.setBackground(bg(0xff171719,12));pad(e,12,10,12,10);return e;}
  /**
   * The consumer receives the field's full text on every change.
   */
  void changed(EditText e,Consumer<String>c){e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){c.accept(s.toString());}public void afterTextChanged(Editable s){}});}
  /**
   * The red scrollbar thumb is applied only from API 29, where the setter exists.
   */
  ScrollView scroll(){ScrollView s=new ScrollView(this);if(Build.VERSION.SDK_INT>=29)s.setVerticalScrollbarThumbDrawable(bg(RED,3));return s;}

  /**
   * Any open sheet is closed first, so at most one dialog exists; a non-null caption alone selects
   * settings style.
   */
  void showSheet(String title,String caption){closeSheet();settingsStyle=caption!=null;dialog=new Dialog(this);LinearLayout root=col();root.setBackground(bg(PANEL,settingsStyle?12:20));
    // The settings seal is a red polygon with its top-left and bottom-right corners cut, drawn
    // under a black-tinted icon.
    LinearLayout header=row();pad(header,16,15,12,10);if(settingsStyle){ImageView seal=pic(R.drawable.ui_settings);seal.setColorFilter(BLACK);pad(seal,11,8,11,8);seal.setBackground(new Drawable(){ @Override public void draw(Canvas c){Rect b=getBounds();float w=b.width(),h=b.height();Path p=new Path();p.moveTo(w*.14f,0);p.lineTo(w,0);p.lineTo(w,h*.72f);p.lineTo(w*.84f,h);p.lineTo(0,h);p.lineTo(0,h*.28f);p.close();Paint s=new Paint(Paint.ANTI_ALIAS_FLAG);s.setColor(RED);c.drawPath(p,s);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){}});add(header,seal,50,44);space(header,13);}
    // The dismiss listener resets state only if d is still the current dialog, so dismissing a
    // replaced dialog cannot clear a newer sheet's state.
    LinearLayout titles=col();if(settingsStyle)add(titles,txt(caption,10,QUIET,mono),FILL,WRAP);add(titles,txt(settingsStyle?title.toUpperCase(Locale.ROOT):title,settingsStyle?18:23,WHITE,settingsStyle?mono:barlow),FILL,WRAP);grow(header,titles);add(header,icon(R.drawable.ui_close,"Close",settingsStyle?RED:WHITE,this::closeSheet),38,38);add(root,header,FILL,WRAP);ScrollView s=scroll();sheet=col();pad(sheet,16,6,16,16);s.addView(sheet);add(root,s,FILL,WRAP);dialog.setContentView(root);dialog.setOnDismissListener(d->{if(dialog==d){dialog=null;settingsStyle=false;}});dialog.show();
    // Window sizing runs after show(). The transparent background lets the rounded root show,
    // width is min(405, screen-28)dp (332dp on a 360dp screen), and each layout pass caps height
    // at 82% of the frame, e.g. 1640px for a 2000px frame.
    Window w=dialog.getWindow();w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(dp(Math.min(405,screenWidth()-28)),WRAP);WindowManager.LayoutParams a=w.getAttributes();a.dimAmount=settingsStyle?.90f:.78f;w.setAttributes(a);root.getViewTreeObserver().addOnGlobalLayoutListener(()->{int maximum=(int)(frame.getHeight()*.82f);if(maximum>0&&root.getHeight()>maximum)w.setLayout(w.getAttributes().width,maximum);});}
  /**
   * Needs showSheet to have run, since sheet is null before the first sheet; each action is
   * followed by a 7dp gap.
   */
  void sheetAction(String label,Runnable r){add(sheet,action(label,r),FILL,WRAP);space(sheet,7);} 
  void note(LinearLayout p,String s){TextView t=txt(s,14,QUIET,null);t.setLineSpacing(dp(3),1);pad(t,0,6,0,10);add(p,t,FILL,WRAP);}
  /**
   * Nulls the field before dismissing so the dismiss listener's identity check fails and leaves
   * the reset to this method.
   */
  void closeSheet(){if(dialog!=null){Dialog d=dialog;dialog=null;d.dismiss();}settingsStyle=false;}
  /**
   * Empty messages show nothing.
   */
  void notice(String s){if(!s.isEmpty())Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
  /**
   * Only http or https URIs with a host are opened, as browsable views; when no app handles them,
   * a toast is shown instead.
   */
  void external(Uri uri){if(uri==null||(!"https".equalsIgnoreCase(uri.getScheme())&&!"http".equalsIgnoreCase(uri.getScheme()))||uri.getHost()==null)return;try{startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException ignored){notice("No app can open this link.");}}
  /**
   * Removes every child, so the new page fully replaces the previous one.
   */
  void clearPage(View v){frame.removeAllViews();frame.addView(v,new FrameLayout.LayoutParams(FILL,FILL));}
}
