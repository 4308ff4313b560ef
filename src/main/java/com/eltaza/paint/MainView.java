/*
 * A custom View that shows a loaded image entity and lets one finger paint brush strokes, each
 * clipped to the smallest coloured shape under the finger; two or more fingers move, scale and
 * rotate the image through MultiTouchController. createNewSVG builds the image, and touches are
 * ignored until stopLoading sets fg_loaded. A stroke starts in touch_start, which builds finger_el
 * with brush-specific paint or a brush bitmap. It continues in touch_move, which draws into the
 * image's hot bitmap through mHotCanvas, and ends in touch_up, which calls the image's
 * getNewBuffer. makeFullPicture combines the painted bitmap and the outline path for output,
 * snapping the rotation to a right angle.
 */
package com.eltaza.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eltaza.paint.MultiTouchController.MultiTouchObjectCanvas;
import com.eltaza.paint.MultiTouchController.PointInfo;
import com.eltaza.paint.MultiTouchController.PositionAndScale;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as its own MultiTouchObjectCanvas, so the controller always manipulates mainImage as the
 * one draggable object.
 */
public class MainView extends View implements MultiTouchObjectCanvas<MultiTouchEntity>{
    
	MainActivity act;
	ImageEntity mainImage;
	PaintFragment fragment;
	/**
	 * Canvas over mainImage.mHotBmp, created afresh in touch_start and reset to null by
	 * createNewSVG.
	 */
	Canvas mHotCanvas;
	int mWidth, mHeight;
	Paint line_paint;
	/**
	 * isScaling turns true once any multi-pointer event arrives and is cleared only by the next
	 * single-finger ACTION_DOWN, so the rest of that gesture is never treated as drawing.
	 */
	boolean fg_clip, isTouching, isScaling;
	/**
	 * Rectangle covering the whole view, rebuilt on every size change.
	 */
	Path clip_screen;
	ExecutorService executorService;
	
	private MultiTouchController<MultiTouchEntity> multiTouchController = new MultiTouchController<MultiTouchEntity>(this);
	private PointInfo currTouchPoint = new PointInfo();
	/** Constants for UI mode */
	private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;
	/** Current UI mode bit mask specifying which manipulations are turned on */
	private int mUIMode = UI_MODE_ROTATE;
	/**
	 * Touches return false while this is false; createNewSVG clears it and stopLoading sets it.
	 */
	boolean fg_loaded = false;
	/**
	 * Image-space point of the last ACTION_DOWN, used as the gradient anchor, as the reference for
	 * the stroke angle and as the start point of a tap stroke.
	 */
	PointF pt_touch = new PointF();
	
	//paint
	int mPaintColor = 0xFF009900, mPaintColor_sample = mPaintColor;
	float stroke_width; 
	int stroke_opacity; 
	int brush_type, brush_type_last;
	Shader sh_pencil; 
	/**
	 * Minimum movement along x or y, in image coordinates, before touch_move adds a curve segment;
	 * init sets it to 2 dp.
	 */
	float TOUCH_TOLERANCE = 2; 
	/**
	 * The stroke in progress; null between strokes and when the stroke began outside every
	 * coloured shape.
	 */
	DrawElement finger_el;
	int currentPattern = 0;
	boolean fg_color_pick = false;
	// Set when the stroke under way began outside every colourable shape.
	boolean fg_outside = false;
	

    public MainView(Context context) {
        this(context, null);
    }

    public MainView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public MainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Defaults are a 25 dp stroke, full opacity and brush 2, the tinted pencil texture built from
     * sh_pencil.
     */
    private void init(Context context) {
        isTouching = false;
        executorService = Executors.newFixedThreadPool(5);
        util.c = getContext();
        TOUCH_TOLERANCE = util.convertDpToPixel(2);
        sh_pencil  = new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.tx_pencil), TileMode.REPEAT, TileMode.REPEAT);
        stroke_width = util.convertDpToPixel(25);
        stroke_opacity = 255;
        brush_type = 2;
    }
    
    /**
     * Releases any previous image before loading the new one; centring happens here only once the
     * view has a size, otherwise onSizeChanged does it. Any exception shows the load error, and
     * the view is invalidated either way.
     */
    public void createNewSVG(String fname) {
		try {
			mHotCanvas = null;
			fg_color_pick = false;
			fragment.closeAllBars();
			fg_loaded = false;
			fragment.pbLoading.setVisibility(VISIBLE);
			fragment.pbLoading.bringToFront();
			if (mainImage != null) mainImage.release();
			mainImage = new ImageEntity(act, MainView.this, fname);
			mainImage.fragment = fragment;
			mainImage.load();	
			line_paint = new Paint();
			line_paint.setAntiAlias(true);
			line_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			line_paint.setColor(Color.BLACK);
			if (mWidth != 0)
				mainImage.setCenter(mWidth, mHeight);
		} catch (Exception e) {
			fragment.showError(R.string.str_error_load_pic);
			e.printStackTrace();
		}
			
		invalidate();
		
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until createNewSVG has built both the image and line_paint.
		if (mainImage == null || line_paint == null) return;
		mainImage.draw(canvas);
		mainImage.setDrawCanvas(canvas);
		drawLines(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {

		if (!fg_loaded) return false;
		int cnt = event.getPointerCount();
		int action = event.getAction();
		
		
		// One pointer paints or picks a colour; more pointers are passed to the multi-touch
		// controller.
		if (cnt == 1) {
			
			if (action == MotionEvent.ACTION_UP) {
				isTouching = false;
				if (fg_color_pick) { // color pick
					fg_color_pick = false;
					PointF pt = mainImage.getTransformedPoint(event.getX(), event.getY());
					// The bounds check keeps getPixel from being called with a point outside the
					// bitmap when the tap lands off the image.
					if (pt.x >= 0 && pt.x < mainImage.mWidth && pt.y >= 0 && pt.y < mainImage.mHeight) {
						// Alpha is forced to opaque, so a stored pixel 0x00336699 is reported as
						// 0xFF336699.
						int color = 0xFF000000 | mainImage.mPaintBmp.getPixel((int)pt.x, (int)pt.y);
						fragment.setSelectedColor(-1, color);
					}
					return true;
				}
				
				if (!isScaling) {
					//user is drawing
					if (brush_type == 1 || brush_type == 8) {
						PointF pt = mainImage.getTransformedPoint(event.getX(), event.getY());
						if (finger_el == null) {
							touch_start(pt_touch.x, pt_touch.y);
						} 
						touch_move(pt.x + 1 , pt.y, 0);
					}
					touch_up();
				} else {
					try {
						if (finger_el != null) finger_el.release();
						finger_el = null; 
						if (mHotCanvas != null) mHotCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					} catch (Exception e) {e.printStackTrace();} 
				}
				
				System.gc();
				invalidate();
				return true;
			} else
				if (action == MotionEvent.ACTION_DOWN) {
					fragment.checkBars();
					isTouching = true;
					// Each new touch clears the outside flag and records the down point in image
					// coordinates.
					fg_outside = false;
					pt_touch = mainImage.getTransformedPoint(event.getX(), event.getY());
					isScaling = false;
					return true;
				} else 
					if (isScaling == false && action == MotionEvent.ACTION_MOVE ) {
						//user is drawing
						if (fg_color_pick || fg_outside) return true;
						PointF pt = mainImage.getTransformedPoint(event.getX(), event.getY());
						if (finger_el == null) {
							// The first move, not the down point, starts the stroke; pt_touch
							// still gives the angle from down point to this point.
							touch_start(pt.x, pt.y);
						} else {
							touch_move(pt.x, pt.y, TOUCH_TOLERANCE);
						}
					}
		} else {
			// When a second finger lands, the hot bitmap is cleared so the partial stroke
			// disappears.
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && mHotCanvas != null) mHotCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			isScaling = true;
			multiTouchController.onTouchEvent(event);
		}

		return true;
    }
	
	//--------------------------------------scaling
    
	@Override
	public MultiTouchEntity getDraggableObjectAtPoint(PointInfo pt) {
		return mainImage;
	}

	@Override
	public void selectObject(MultiTouchEntity img, PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
        invalidate();
		
	}

	@Override
	public void getPositionAndScale(MultiTouchEntity img,
			PositionAndScale objPosAndScaleOut) {
		
		// With mUIMode equal to UI_MODE_ROTATE (1), 1 & 2 is 0, so uniform scaling and rotation
		// are on and per-axis scaling is off; the uniform scale reported is the mean of the x and
		// y scales.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
				(img.getScaleX() + img.getScaleY()) / 2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
				img.getScaleX(),
				img.getScaleY(),
				(mUIMode & UI_MODE_ROTATE) != 0,
				img.getAngle());
		
	}

	@Override
	public boolean setPositionAndScale(MultiTouchEntity img,
			PositionAndScale newPosAndScale, PointInfo touchPoint) {
		
        boolean ok = false;
        // Only multi-touch updates are applied, so one finger never drags the image.
        if (touchPoint.isMultiTouch()) {
        	currTouchPoint.set(touchPoint);
        	ok = img.setPos(newPosAndScale);
            if (ok) {
            	invalidate();
            }
        } 
        return ok;
	}

	@Override
	public boolean pointInObjectGrabArea(PointInfo pt, MultiTouchEntity img) {
		return false;
	}

	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		mWidth = w;
		mHeight = h;
		clip_screen = new Path();
		clip_screen.addRect(0, 0, w, h, Path.Direction.CCW);
		// The layout preview has no image to centre, so this is skipped in edit mode; with no image
		// yet, createNewSVG centres it instead.
		if (!isInEditMode() && mainImage != null) mainImage.setCenter(w, h);
		
	}
	

	
    //---------------------- paint
    
	int getTouchElement(float x, float y) {
		  
		  // Returns the index of the coloured shape containing the point whose bounding box has
		  // the smallest area, or -1 if none does; shapes with color 0 are skipped.
		  int clip_i;
		  int curX = (int)x;
		  int curY = (int)y;
		  
		  RectF rc = new RectF();
		  clip_i = -1;
		  // A shape is picked only if its box area is below this start value of 0xFFFFFF pixels.
		  int min_p = 0xFFFFFF;
		  for (int i = 0; i < mainImage.shape.size(); i++) {
			  DrawElement el = mainImage.shape.get(i);
			  if (el.color == 0) continue;
			  int cur_p;
			  el.path.computeBounds(rc, false);
			  
			  Region r = new Region();
			  // Clipping the region to the path's own bounds gives exactly the pixels the path
			  // covers, which are then tested against the truncated point.
			  r.setPath(el.path, new Region((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom));

			  if (r.contains(curX, curY)) {
				  // Every shape under the finger is measured, so the one with the smallest
				  // bounding area is picked.
                    cur_p = (int) Math.abs((rc.right - rc.left) * (rc.bottom - rc.top));
                    if (min_p > cur_p) {min_p = cur_p; clip_i = i;}
			  }
		  }
		
		  return clip_i;
	}
	
	void touch_start(float x, float y) {
		
		// A start outside every shape sets fg_outside, so the rest of this touch is ignored.
		int clip_i = getTouchElement(x, y);
		if (clip_i == -1) {
			finger_el = null;
			fg_outside = true;
			return;
		}
		
		mHotCanvas = new Canvas(mainImage.mHotBmp);
		finger_el = new DrawElement(new Path());
		finger_el.img = mainImage; 
		
        DrawElement clip_el = mainImage.shape.get(clip_i);
        // A copy of the shape's outline, used by touch_move to clip every draw of this stroke.
        finger_el.clip_path = new Path(clip_el.path);
        finger_el.clip_path_ind = clip_i;
		
		
		finger_el.path.moveTo(x, y);
		finger_el.stroke_width = (int)stroke_width;
		finger_el.paint.setStyle(Style.STROKE);
		finger_el.paint.setStrokeWidth(finger_el.stroke_width);
		
		finger_el.color = 0;
		finger_el.path_pos = 0;
		finger_el.pt1 = new PointF(x, y);
		// Angle from the down point to the start point; the oil brushes rotate their bitmap by it,
		// for example (0,0) to (10,10) gives 45 degrees.
		finger_el.ang = (float)Math.atan2(y - pt_touch.y, x - pt_touch.x);
		finger_el.angDegree = (float) Math.toDegrees(finger_el.ang); 
		finger_el.brush_type = brush_type;
		finger_el.paint.setFilterBitmap(true);
		finger_el.paint.setDither(true);
		finger_el.paint.setAntiAlias(true);
		
		
		//******** select brush
		if (brush_type == 1) {
			// Brush 1 is a solid fill in the chosen colour and opacity.
			finger_el.paint.setColor(mPaintColor);
			finger_el.paint.setAlpha(stroke_opacity);
			finger_el.paint.setStyle(Style.FILL);
		}  else
		if (brush_type == 6) {
			finger_el.paint.setAlpha(stroke_opacity);
			finger_el.paint.setStyle(Style.FILL);
			// The radius-1 gradient is only a starting value; touch_move replaces it on each move
			// with one centred on pt_touch.
			finger_el.grad = new RadialGradient(x, y, 1, Color.WHITE, mPaintColor, Shader.TileMode.CLAMP);
		} else 
		if (brush_type == 7) {
			finger_el.paint.setAlpha(stroke_opacity);
			finger_el.paint.setStyle(Style.FILL);
			// Masking with 0xFFFFFF clears the alpha byte, so the gradient fades from 0xFF009900
			// to 0x00009900.
			finger_el.grad = new LinearGradient(pt_touch.x, pt_touch.y, x, y, mPaintColor, mPaintColor & 0xFFFFFF, Shader.TileMode.CLAMP);
			
		} else
		if (brush_type == 5) {
			finger_el.bmp = createOilBrush(mPaintColor, stroke_opacity, finger_el.stroke_width, true, finger_el.ang);
		} else
		if (brush_type == 3) {
			finger_el.paint.setColor(mPaintColor);
			finger_el.paint.setStyle(Style.FILL);
			// For a 75 px stroke, pH is 22 + 1 = 23 and pW is 6 + 1 = 7; opacity is halved.
			finger_el.pH = (int)(finger_el.stroke_width * 0.3f) + 1;
			finger_el.pW = (int)(finger_el.pH * 0.3f) + 1;
			finger_el.paint.setAlpha(stroke_opacity/2);
		} else
		if (brush_type == 2) {
			// The pencil texture is tinted by a colour filter built from a third of the opacity.
			finger_el.paint.setColorFilter(getColorFilter(mPaintColor, stroke_opacity/3, false));
			finger_el.paint.setShader(sh_pencil);
			finger_el.paint.setStyle(Style.FILL);
			// For a 75 px stroke, pH is 15 and pW is 4.
			finger_el.pH = (int)(finger_el.stroke_width * 0.2f);
			finger_el.pW = (int)(finger_el.pH * 0.3f);
		} else
		if (brush_type == 4) {
			finger_el.bmp = createOilBrush(mPaintColor, stroke_opacity, finger_el.stroke_width, false, finger_el.ang);
		} else
        	if (brush_type == 8) {
                // The pattern brush doubles the width, scales the pattern path to fit it and
                // stamps it every stroke_width pixels along the path.
                finger_el.stroke_width *= 2;
        		finger_el.pattern = SVGParser.parsePath(util.getPatternString(currentPattern)); 
        		finger_el.pattern = getFormattedPath(finger_el.pattern, finger_el.stroke_width);
        		finger_el.paint.setPathEffect(new PathDashPathEffect(finger_el.pattern, finger_el.stroke_width, 0, PathDashPathEffect.Style.TRANSLATE)); 
        		finger_el.paint.setColor(mPaintColor);
        		finger_el.paint.setAlpha(stroke_opacity);
        } else
        if (brush_type == 0) {
        	// Brush 0 paints opaque white.
        	finger_el.paint.setColor(Color.WHITE);
        	finger_el.paint.setAlpha(0xFF);
        	finger_el.paint.setStyle(Style.FILL);
			finger_el.pH = (int)(finger_el.stroke_width * 0.25f);
			finger_el.pW = finger_el.pH;
        } else
        if (brush_type == 9 || brush_type == 10) {
        	finger_el.path_pos = 0;
			// Brushes 9 and 10 double the width and tint a drawable brush bitmap to that size.
			finger_el.stroke_width =(int)(stroke_width * 2);
            if (brush_type == 9) finger_el.bmp = createBrushSize(R.drawable.brush_watercolor, mPaintColor, stroke_opacity, finger_el.stroke_width);
            if (brush_type == 10) finger_el.bmp = createBrushSize(R.drawable.brush_splatter, mPaintColor, stroke_opacity, finger_el.stroke_width);
        } else {
			// Any other brush value paints the plain colour at full alpha, ignoring the opacity
			// setting.
			finger_el.paint.setColor(mPaintColor);
			finger_el.paint.setAlpha(255);
		}
		
		// Raises pW and pH to at least 1 dp, covering branches that leave them at 0 or truncate
		// small widths to 0.
		int TEXTURE_MIN_SIZE = (int)util.convertDpToPixel(1);
		if (finger_el.pW < TEXTURE_MIN_SIZE) finger_el.pW = TEXTURE_MIN_SIZE;
		if (finger_el.pH < TEXTURE_MIN_SIZE) finger_el.pH = TEXTURE_MIN_SIZE;
		
		mX = x; mY = y;
	}
	
	
	/**
	 * Last point accepted into the path, used as the control point of the next curve.
	 */
	float mX, mY;
	void touch_move(float x, float y, float tolerance) {
			if (finger_el == null) return;

			// Each accepted move adds a quadratic curve to the midpoint: from (0,0) to (10,4) with
			// tolerance 2 adds quadTo(0,0,5,2). Moves under the tolerance on both axes leave the
			// path unchanged but still update pt2 and redraw.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= tolerance || dy >= tolerance) {
				finger_el.path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
			
			finger_el.pt2 = new PointF(x, y);
			
			mHotCanvas.save();
			mHotCanvas.clipPath(finger_el.clip_path);
			
			// Gradient and pattern brushes wipe the hot bitmap inside the clip before drawing, so
			// only their latest rendering remains; other brushes add onto what is already there.
			if (brush_type == 6 || brush_type == 7 || brush_type == 8) mHotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (brush_type == 6) {
				 dx = x - pt_touch.x;
				 dy = y - pt_touch.y;
				 // Adding 1 keeps the radius above zero, which RadialGradient requires; an offset
				 // of (3,4) gives 6.
				 float r = 1 + (float)Math.sqrt(dx*dx + dy*dy);
				 finger_el.grad =  new RadialGradient(pt_touch.x, pt_touch.y, r, mPaintColor, mPaintColor & 0xFFFFFF, Shader.TileMode.CLAMP);
			}
			if (brush_type == 7) finger_el.grad =  new LinearGradient(pt_touch.x, pt_touch.y, x, y, mPaintColor, mPaintColor & 0xFFFFFF, Shader.TileMode.CLAMP);
			
			finger_el.drawBrush(mHotCanvas);
			
			mHotCanvas.restore();
			
			invalidate();
	}

	void touch_up() {
		// Ends the stroke and calls getNewBuffer(false) on the image; does nothing if no stroke
		// began.
		if (finger_el == null) return;
			
		finger_el = null;
		mainImage.getNewBuffer(false);
		
		invalidate();
	}

	
	 
	 Path getFormattedPath(Path path, float stroke) {
	     // Centres the path on the origin, then scales it in place so its larger side equals
	     // stroke. Bounds 20 by 10 with stroke 40 give factors 2 and 4; the smaller, 2, is used,
	     // giving 40 by 20.
	     Matrix mx = new Matrix();
	     RectF rc = new RectF();
	     path.computeBounds(rc, false);
	     float w = rc.right - rc.left;
	     float h = rc.bottom - rc.top;
	     
	     mx.setTranslate(-rc.left - w/2, -rc.top - h/2);
	     path.transform(mx);
	     mx.reset();
	     path.computeBounds(rc, false);
	     float scw = stroke / w;
	     float sch = stroke / h;
	     if (sch > scw) mx.setScale(scw, scw); else mx.setScale(sch, sch);
	     path.transform(mx);
	     return path;
	  }
	 
	    ColorMatrixColorFilter getColorFilter(int color, int opacity, boolean fg) {
	    	  // Desaturates the texture, then outputs the given RGB with alpha from the grey
	    	  // level. With opacity 85 the factor is 0.11, so a white pixel gets about 3 × 255 ×
	    	  // 0.11 + 4 ≈ 88.
	    	  float alpha = (0.33f * opacity) / 255;

	    	  float[] src = {
	    	            0, 0, 0, 0, 	Color.red(color),
	    	            0, 0, 0, 0, 	Color.green(color),
	    	            0, 0, 0, 0, 	Color.blue(color),
	    	            alpha, alpha, alpha,0,		4,
	    	    };
	    	    
	    	    ColorMatrix colorMatrix = new ColorMatrix();
	    	    colorMatrix.setSaturation(0);
	    	    colorMatrix.postConcat(new ColorMatrix(src));

	    	    return new ColorMatrixColorFilter(colorMatrix);
	     }

	    ColorMatrixColorFilter getFilter(int color, int opacity) {
	    	  // Replaces each pixel's RGB with the given colour and scales its alpha by
	    	  // opacity/255; opacity 128 about halves it.
	    	  float alpha = opacity / 255f;

	    	  float[] src = {
	    	            0, 0, 0, 0, 	Color.red(color),
	    	            0, 0, 0, 0, 	Color.green(color),
	    	            0, 0, 0, 0, 	Color.blue(color),
	    	            0, 0, 0,alpha, 	0,
	    	    };
	    	    
	    	    return new ColorMatrixColorFilter(src);
	     }

	    
	    Bitmap createOilBrush(int color, int opacity, int sz, boolean fg_oil, double ang) {
	    	
	    	 Bitmap bmp_src;
	   	  	 if (fg_oil)
	   	  		 bmp_src = BitmapFactory.decodeResource(getResources(), R.drawable.brush_oil_25);
	   	  	 else
	   	  		 bmp_src = BitmapFactory.decodeResource(getResources(), R.drawable.brush_paint50);
	    	 
	    	 Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
	    	 Canvas canvas = new Canvas(bmp);
	    	 Paint paint = new Paint();
	    	 paint.setAntiAlias(true);
	    	 paint.setFilterBitmap(true);
	    	 paint.setDither(true);
	    	 int i = 0;
	    	 
	    	 if (!fg_oil) {
	    		 // For the paint texture, at density 1 with a 25 px stroke, f = 2 and i = 255 / 8
	    		 // + 5 = 36; capping f at 9 keeps the divisor at 1 or more.
	    		 int f = (int)((util.convertDpToPixel(50) - stroke_width) / 10f);
	    		 if (f >= 10) f = 9;
	    		 i = opacity / (10 - f) + 5;
	    	 } else
	    		 i = (int)(opacity * 0.5f); 
	    	 
	    	 paint.setColorFilter(getFilter(color, i));
	    	 canvas.rotate((float)Math.toDegrees(ang), sz / 2, sz / 2);
	    	 canvas.drawBitmap(bmp_src, null, new Rect(0, 0, sz, sz), paint);
	    	 // The oil texture is drawn again in white at half that alpha, shifted 2 px up and
	    	 // left.
	    	 if (fg_oil) {
	    		  float shift = 2;
	    		  canvas.translate(-shift, -shift);
		    	  paint.setColorFilter(getFilter(Color.WHITE, i/2));
		    	  canvas.drawBitmap(bmp_src, null, new Rect(0, 0, sz, sz), paint);
	    	 }
	    	 bmp_src.recycle();
	    	 
	    	 return bmp;
	    }
	    
	    Bitmap createBrushSize(int brush_id, int color, int opacity, int sz) {
	    	
	    	 Bitmap bmp_src = BitmapFactory.decodeResource(getResources(), brush_id);
	    	 Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
	    	 Canvas canvas = new Canvas(bmp);
	    	 Paint paint = new Paint();
	    	 paint.setAntiAlias(true);
	    	 paint.setFilterBitmap(true); 
	    	 paint.setDither(true);
	    	 paint.setColorFilter(getFilter(color, opacity));
	    	 canvas.drawBitmap(bmp_src, null, new Rect(0, 0, sz, sz), paint);
	    	 bmp_src.recycle();
	    	 
	    	 return bmp;
	    }
	    
	    void drawLines(Canvas canvas) {
	    	
	    	// Fills the image's outline path in black on top of the painting.
	    	line_paint.setColor(Color.BLACK);
			line_paint.setAntiAlias(true);
			line_paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(mainImage.line_path, line_paint);
	    	canvas.drawPath(mainImage.line_path, line_paint);
	    	
	    }
		
		
		void addLogo(Canvas canvas) {
			
	 
		}

		Bitmap makeFullPicture(boolean fg_rotate) {
			// Uses the hot bitmap as scratch space: it copies the painting, overlays the outlines
			// and makes a rotated copy, then erases the hot bitmap for the next stroke. Returns
			// null after showing an error on any failure.
			try {
				Canvas canvas = new Canvas(mainImage.mHotBmp);	
				canvas.drawBitmap(mainImage.mPaintBmp, 0, 0, null);
				drawLines(canvas);
				Bitmap bmp = getRotatedBitmap(mainImage.mHotBmp, fg_rotate);
				mainImage.mHotBmp.eraseColor(Color.TRANSPARENT);
				return bmp;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				fragment.showError(R.string.str_error_memory);
			} catch (Exception e) {
				e.printStackTrace();
				fragment.showError(R.string.str_error_unknown);
			}
			return null;
		}
		
		Bitmap getRotatedBitmap(Bitmap bmp, boolean fg_rotate) {
			// Snaps the image angle to the nearest quarter turn: -100 becomes 260 and then 270,
			// and 320 becomes 0.
			int ang = (int)mainImage.mAngleDegree;
			if (ang < 0) ang += 360;
			if (ang >= 315) ang = 0;
			
			if (ang >= 0 && ang < 45) ang = 0;
			if (ang >= 45 && ang < 135) ang = 90;
			if (ang >= 135 && ang < 225) ang = 180;
			if (ang >= 225 && ang < 315) ang = 270;
			
			// Unless rotation is forced, the snapped angle is applied only if the image allows
			// rotation.
			if (!fg_rotate) if (!mainImage.fg_allow_rotate) ang = 0;
			Matrix matrix = new Matrix();
			matrix.postRotate(ang);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			return rotatedBitmap;
		}
		
		void stopLoading() {
			// Called when loading ends; it enables touches and hides the progress bar.
			fg_loaded = true;
			fragment.pbLoading.setVisibility(View.INVISIBLE);
			invalidate();
		}

}
