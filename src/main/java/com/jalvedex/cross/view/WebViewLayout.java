/*
 * Builds an ad panel from one large feature view and four small cells, arranged by type_panel: 21
 * puts a two-by-two grid under the large view, and any other value puts the four cells in one row.
 * The constructor picks cell sizes from scale and the shadow width, creates the child views, then
 * registers a download delegate that pushes later-arriving images into the cell whose index
 * matches. Each cell reads its url and name from the JSON entry at the same index as its bitmap.
 * For type 20, onDraw paints a rounded strip along the bottom behind the children.
 */
package com.jalvedex.cross.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.internal.PanelDownloadDelegate;
import com.jalvedex.cross.utils.DownloadPanelImage;
import com.jalvedex.cross.utils.ScaleRect;
import com.jalvedex.cross.utils.Utils;

import org.json.JSONObject;

public class WebViewLayout extends RelativeLayout
{  
  /**
   * Indexes match array: 0 feeds the large view, 1 to 4 the small cells. This is the caller's own
   * array, and the delegate writes finished downloads into it.
   */
  private Bitmap[] bitmap=null;
  private float scale =1;
  int w_shadow=NewPanelActivity.w_shadow;
  /**
   * Default sizes, widened on both sides by the shadow width; the constructor replaces them per
   * panel type. If w_shadow were 4, the small cell would be 220 by 170 before scaling.
   */
  ScaleRect r_s=new ScaleRect(212+w_shadow*2, 162+w_shadow*2);  //SmallADView
  ScaleRect r_l=new ScaleRect(448+w_shadow*2, 295+w_shadow*2);  //MajorADView
  ScaleRect r_largeImage;
  
  private JSONObject[] array=null;
  /**
   * 21 selects the grid layout, and any other value selects the row layout; 20 also gets the
   * backdrop in onDraw.
   */
  private int type_panel=21;
  
  MajorADView	r_large=null;				//Main Body
  MajorADViewLandscape r_large_l=null;				//Main Body
  SmallADView[]	inner=null;
  ScaleRect r_largeButton=new ScaleRect(100,44);
  ScaleRect r_largeImageBitmap=new ScaleRect(355,245);
 
	
  /**
   * These ids serve only as RelativeLayout anchors between sibling views. ID_RELATIVE_* are used
   * among this layout's children, and the image and button ids inside getLargeLayout.
   */
  private static final int ID_IMAGE_LARGE = 2;
  private static final int ID_BUTTON_LARGE = 3;
  private static final int ID_RELATIVE_LARGE = 5;
  private static final int ID_RELATIVE_S_L=6;
  private static final int ID_RELATIVE_S_R=7;
  private static final int ID_RELATIVE_S_LT=8;
  private Context context;
  
  /**
   * array and b need at least five entries, because both layouts read indexes 0 to 4. setScale
   * must run before init, since the layouts size their children from getW and getH.
   */
  public WebViewLayout(Context context,int type_panel,JSONObject[] array,Bitmap[] b,float scale) {
    super(context);
    this.context=context;
    this.type_panel=type_panel;
    this.bitmap=b;
    this.array=array;
    this.scale=scale;
    if(type_panel==21){
	    r_s=new ScaleRect(212+w_shadow*2,162+w_shadow*2);
	    r_l=new ScaleRect(448+w_shadow*2,295+w_shadow*2);
    }else{
    	 r_s=new ScaleRect(169+w_shadow*2,130+w_shadow*2);
 	    r_l=new ScaleRect(486+w_shadow*2,251+w_shadow*2);
    }
    r_s.setScale(scale);
    r_l.setScale(scale);
    init();
    // Registered after init so that r_large or r_large_l and inner already exist. Index 0
    // refreshes whichever large view was built, 1 to 4 map to inner[index-1], and higher indexes
    // only update the bitmap array.
    DownloadPanelImage.getInstance().setDel(new PanelDownloadDelegate() {
		
		@Override
		public void notifyChange(int index) {
			bitmap[index] = DownloadPanelImage.getInstance().getBitmap()[index];
			if (index == 0) {
				if(WebViewLayout.this.type_panel == 21){
					r_large.refreshBitmap(bitmap[index]);
				}else{
					r_large_l.refreshBitmap(bitmap[index]);
				}
				
			}
			else if (index<5)
				inner[index-1].refreshBitmap(bitmap[index]);
		}
	});
  }

  private WebViewLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  private WebViewLayout(Context context, AttributeSet attrs,int defStyle) {
	    super(context, attrs, defStyle);
	  }
  private void init(){
   // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the type-20 backdrop.
   this.setWillNotDraw(false);
   if(type_panel==21)
	    setPLayout();
	    else
	    setLLayout();
    
  }
  private void setPLayout(){
	  // Gap between the large view and the first small row, reduced by one shadow width. With
	  // w_shadow 2 and scale 1.5 it is (16-2)*1.5 = 21 pixels.
	  int dp=(int) ((16-1*w_shadow)*scale);
	  String url=Utils.jsonString(array[0],"click_url",null);
	  String name=Utils.jsonString(array[0],"name",null);
	  String desc=Utils.jsonString(array[0],"desc",null);
	r_large=new  MajorADView(context,bitmap[0],url,name,desc,scale);
	r_large.setId(ID_RELATIVE_LARGE);
	LayoutParams large_l=new LayoutParams(r_l.getW(),r_l.getH());		//large layout
	large_l.addRule(CENTER_HORIZONTAL);
	large_l.addRule(ALIGN_PARENT_TOP);
	this.addView(r_large,large_l);
	inner=new  SmallADView[4];
	LayoutParams[] lp=new  LayoutParams[4];
	for(int i=0;i<inner.length;i++){
		inner[i]=new SmallADView(context,bitmap[i+1],Utils.jsonString(array[i+1],"click_url",null),Utils.jsonString(array[i+1],"name",null),scale,type_panel);
		lp[i]=new LayoutParams(r_s.getW(), r_s.getH());			//inner small cell layout
		
	}
    // Only cells 0 and 1 get ids. Cell 0 anchors below the large view and cell 1 aligns its top
    // with cell 0. Cells 2 and 3 pin to the parent's bottom corners, so the second row follows
    // this layout's height rather than the first row.
    inner[0].setId(ID_RELATIVE_S_L);
    lp[0].addRule(ALIGN_PARENT_LEFT);
    lp[0].addRule(BELOW, ID_RELATIVE_LARGE);
    lp[0].topMargin=dp;
    

    inner[1].setId(ID_RELATIVE_S_R);
    lp[1].addRule(ALIGN_PARENT_RIGHT);
    lp[1].addRule(ALIGN_TOP,ID_RELATIVE_S_L);

    
    lp[2].addRule(ALIGN_PARENT_LEFT);
    lp[2].addRule(ALIGN_PARENT_BOTTOM);

    
    lp[3].addRule(ALIGN_PARENT_RIGHT);
    lp[3].addRule(ALIGN_PARENT_BOTTOM);
    for(int i=0;i<inner.length;i++){
		this.addView(inner[i],lp[i]);
	}
  }
  
  private int i_l_toTop=23;
  private int b_toBottom=10;
  private void setLLayout(){
		 // Each cell after the first gets leftMargin -s_to_s, so neighbours overlap by that many
		 // pixels. With w_shadow 3 and scale 1, that is 21-6 = 15.
		 int s_to_s=(int) ((21-w_shadow*2)*scale);
		 int w_fromleft=(int) ((25-w_shadow)*scale);
		 int h_l_to_s=(int) ((10-w_shadow)*scale);
	  String url=Utils.jsonString(array[0],"click_url",null);
	  String name=Utils.jsonString(array[0],"name",null);
	  String desc=Utils.jsonString(array[0],"desc",null);
	r_large_l=new  MajorADViewLandscape(context,bitmap[0],url,name,desc,scale);
	r_large_l.setId(ID_RELATIVE_LARGE);
	LayoutParams large_l=new LayoutParams(r_l.getW(),r_l.getH());		//large layout
	large_l.addRule(CENTER_HORIZONTAL);
	large_l.addRule(ALIGN_PARENT_TOP);
	this.addView(r_large_l,large_l);
	inner=new  SmallADView[4];
	LayoutParams[] lp=new  LayoutParams[4];
	for(int i=0;i<inner.length;i++){
		inner[i]=new SmallADView(context,bitmap[i+1],Utils.jsonString(array[i+1],"click_url",null),Utils.jsonString(array[i+1],"name",null),scale,type_panel);
		lp[i]=new LayoutParams(r_s.getW(), r_s.getH());			//inner small cell layout
		
	}
    inner[0].setId(ID_RELATIVE_S_L);
    lp[0].addRule(ALIGN_PARENT_LEFT);
    lp[0].addRule(BELOW, ID_RELATIVE_LARGE);
    lp[0].leftMargin=w_fromleft;
    // A negative top margin pulls the row up over the large view's bottom edge by h_l_to_s.
    lp[0].topMargin=-h_l_to_s;
    

    inner[1].setId(ID_RELATIVE_S_R);
    // Each cell anchors RIGHT_OF the one before, chaining a single row. Cell 3 needs no id because
    // nothing anchors to it.
    lp[1].addRule(RIGHT_OF,ID_RELATIVE_S_L);
    lp[1].addRule(ALIGN_TOP,ID_RELATIVE_S_L);
    lp[1].leftMargin=-s_to_s;

    
    inner[2].setId(ID_RELATIVE_S_LT);
    lp[2].addRule(RIGHT_OF,ID_RELATIVE_S_R);
    lp[2].addRule(ALIGN_TOP,ID_RELATIVE_S_R);
    lp[2].leftMargin=-s_to_s;
    
    lp[3].addRule(RIGHT_OF,ID_RELATIVE_S_LT);
    lp[3].addRule(ALIGN_TOP,ID_RELATIVE_S_R);
    lp[3].leftMargin=-s_to_s;

    for(int i=0;i<inner.length;i++){
		this.addView(inner[i],lp[i]);
	}
  }
  
  /**
   * Builds a standalone grey panel with an image, a Play button and a caption, sized by
   * type_panel. It overwrites i_l_toTop and b_toBottom with scaled pixel values, so those fields
   * hold scaled values only after a call.
   */
  private RelativeLayout getLargeLayout(Context context){
	 if(type_panel==21){
		 r_largeImage=new ScaleRect(402,334);
		 i_l_toTop=(int) (23* scale);
		  b_toBottom=(int) (10*scale);
	 }else{
		 r_largeImage=new ScaleRect(720,150);
		 i_l_toTop=(int) (8* scale);
		  b_toBottom=(int) (7*scale);
		 
	 }
    r_largeImageBitmap.setScale(scale);
    r_largeImage.setScale(scale);
    r_largeButton.setScale(scale);
    Utils.e(null, "large layout is w h "+r_largeImage.getW()+"h  "+r_largeImage.getH());
    RelativeLayout r=new RelativeLayout(context);
    r.setBackgroundColor(Color.rgb(73, 73, 73));
    /*Set Image*/
    ImageView i=new ImageView(context);
    i.setImageBitmap(bitmap[0]);
    i.setId(ID_IMAGE_LARGE);
    LayoutParams i_l=new LayoutParams(r_largeImageBitmap.getW(),r_largeImageBitmap.getH());
    i_l.addRule(CENTER_HORIZONTAL);
    	i_l.topMargin=i_l_toTop;
    	r.addView(i,i_l);
    /*Button*/
    Button b=new Button(context);
    // The background comes from entry 6 of the downloader's shared bitmap array, not from this
    // view's bitmap field.
    b.setBackgroundDrawable(new BitmapDrawable(DownloadPanelImage.getInstance().getBitmap()[6]));
    b.setText("Play");
    b.setId(ID_BUTTON_LARGE);
    LayoutParams i_b=new LayoutParams(r_largeButton.getW(),r_largeButton.getH());
    i_b.addRule(ALIGN_RIGHT,ID_IMAGE_LARGE);
    i_b.addRule(BELOW,ID_IMAGE_LARGE);
    i_b.topMargin=b_toBottom;
    r.addView(b,i_b);
    /*Text*/
    TextView tv=new TextView(context);
    tv.setText("This is a MINI town");
    LayoutParams t_l=new LayoutParams(LayoutParams.WRAP_CONTENT,r_largeButton.getH());
    t_l.addRule(ALIGN_LEFT,ID_IMAGE_LARGE);
    t_l.addRule(LEFT_OF,ID_BUTTON_LARGE);
    t_l.addRule(ALIGN_TOP,ID_BUTTON_LARGE);
    t_l.addRule(ALIGN_BOTTOM,ID_BUTTON_LARGE);
    r.addView(tv,t_l);
    r.setOnClickListener(new  View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new  Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String url=Utils.jsonString(array[0], "click_url", null);
			// When Utils.isEmpty reports the url as empty, the tap starts nothing.
			if(!Utils.isEmpty(url)){
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			}
		}
	});
    return r;
  }
  @Override
  protected void onDraw(Canvas canvas) {
	  	Paint paint=new Paint();
	  	// Only type 20 draws this strip. It is a rounded rectangle sized from 722 by 131 and
	  	// anchored bottom-left, and its right and bottom edges sit one pixel inside the view so
	  	// the stroke stays visible.
	  	if(type_panel==20){
	  	ScaleRect rect=new ScaleRect(722,131);
	  	rect.setScale(scale);
	  	RectF r=new RectF(0,getHeight()-rect.getH()-1,(rect.getW()-1),getHeight()-1);
    paint.setColor(0xfff7f8fd);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(r, 3, 3, paint);					//fillrect
    
    // The same rectangle is drawn a second time as an outline, giving a filled box with a border.
    paint.setColor(0xffc2cde1);
    paint.setStyle(Paint.Style.STROKE);
    paint.clearShadowLayer();
    canvas.drawRoundRect(r, 3, 3, paint);				// rectstroke
	  	}
   // Children are drawn after onDraw returns, so the strip stays behind every cell.
   super.onDraw(canvas);
  }
/**
 * A white cell with a centred image above a small Play button whose label is "Play" + name + "!".
 * Tapping the cell opens url. It reads the enclosing view's scale, so it needs an outer instance.
 */
private class InnerLayout extends RelativeLayout{
  private static final int ID_IMAGE=1;
  private ImageView imageView=null;
  private Button playButton;
  ScaleRect r_button=new ScaleRect(180,28);
  ScaleRect r_bitmap=new ScaleRect(180,109);
	private int i_toTop=8;
	private int  i_fromLeft=10;
	private Context context;
	private String url;
	private String name;
	private Bitmap imageBitmap;
	public InnerLayout(Context con,Bitmap b,String url,String name) {
      super(con);
      context=con;
      this.url=url;
      this.name=name;
      this.setBackgroundColor(Color.WHITE);
      imageBitmap=b;
      r_button.setScale(scale);
      r_bitmap.setScale(scale);
      // Scaled before setLayout reads it; the button sits half this gap below the image.
      i_toTop=(int) (8*scale);
      setLayout();
  }
  
  private void setLayout(){
		/*Set Image*/
	    imageView=new ImageView(context);
	    imageView.setImageBitmap(imageBitmap);
	    imageView.setId(ID_IMAGE);
	    LayoutParams i_l=new LayoutParams(r_bitmap.getW(),r_bitmap.getH());
	    i_l.addRule(CENTER_HORIZONTAL);
	    i_l.addRule(ALIGN_PARENT_TOP);
	    	i_l.topMargin=i_toTop;
	    	Utils.w("image top size "+i_toTop);
	    	this.addView(imageView,i_l);
	    /*Button*/
	    playButton=new Button(context);
	    playButton.setBackgroundDrawable(new BitmapDrawable(DownloadPanelImage.getInstance().getBitmap()[6]));
	    playButton.setTextSize(5);
	    // name is concatenated directly, so a null name shows as the text "null".
	    playButton.setText("Play"+name+"!");
	    LayoutParams i_b=new LayoutParams(r_button.getW(),r_button.getH());
	    i_b.addRule(BELOW,ID_IMAGE);
	    i_b.topMargin=i_toTop/2;
	    i_b.addRule(CENTER_HORIZONTAL);
	    this.addView(playButton,i_b);
	    this.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		         Intent intent=new  Intent();
			intent.setAction(Intent.ACTION_VIEW);
			if(!Utils.isEmpty(url)){
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			}
			}
		});
	  }
  }

}
