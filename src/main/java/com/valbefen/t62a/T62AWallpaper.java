/*
 * Animates a live wallpaper that draws a left and a right bitmap frame side by side on a white
 * background, stepping through drawable frames faster the more the user drags or scrolls the home
 * screen. Touch and offset callbacks only record positions; drawFrame turns the change since the
 * previous frame into a decaying step count and a scale factor, decodes the new frame pair through
 * shiftGIFResource and initializeView, paints it, and reposts itself on the shared Handler every
 * 1000 / fps ms while visible. Frame ids are found by arithmetic on resource ids, so the left
 * frames must have consecutive ids and each right frame must sit deltaRes ids after its left
 * frame.
 */
package com.valbefen.t62a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class T62AWallpaper extends WallpaperService {
    private final Handler mHandler = new Handler();

    public void onCreate() {
        super.onCreate();
    }

   public void onDestroy() {
        super.onDestroy();
    }

    public Engine onCreateEngine() {
        return new TankEngine();
    }

    class TankEngine extends Engine {
        public int gifId;
        public int fps = 24;
        private int mOffset;
        private int mOffset0;

        private int mTouchX = -1;
        private int mTouchX0 = -1;		
        public  int iWidth = 1;
        public  int iHeight = 1;
        public  int lWidth = 1;
        public  boolean touchNow = false;
        public  int maxWidth = 1;
        public  int maxHeight = 1;
        public  float scaleCoef = 1f;
        public  float scaleCoefMax = 1f;
        public  float scaleCoefMin = 0.5f;
        int xshift = 0;
        
        private Bitmap leftImage;
        private Bitmap rightImage;
        private BitmapFactory.Options itemoptions;

        private boolean mVisible;
        public int screenH = 480; 
        public int screenW = 480;
        private int mCenterX;
        private int mCenterY;

        private int minResId = R.drawable.l_t62a_0000;
        private int maxResId = R.drawable.l_t62a_0100;
        /**
         * Number of left frames, which is also the id offset from a left frame to its matching
         * right frame; ids 100 apart give 101.
         */
        private int deltaRes = maxResId - minResId + 1;
        
        public int shift = 1;
        public float shift0 = 1;
        public int shift1 = 1;       
        
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        public int Density=metrics.densityDpi; 
        
        TankEngine() {
            super();
            setGIFResource(minResId);

            itemoptions=new BitmapFactory.Options();
            itemoptions.inPurgeable=true;
            // RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory each decoded
            // frame takes.
            itemoptions.inPreferredConfig=Bitmap.Config.RGB_565;
            itemoptions.inDensity = Density;

            maxWidth = getMaxResWidth(minResId,maxResId,deltaRes);
            
            leftImage = BitmapFactory.decodeResource(getResources(), minResId, itemoptions);
            rightImage = BitmapFactory.decodeResource(getResources(), minResId + deltaRes, itemoptions);
        
		    // These come from the unscaled first pair; maxHeight stays that pair's height, while
		    // maxWidth covers every frame.
		    iWidth  = leftImage.getWidth() + rightImage.getWidth();
		    iHeight = Math.max(leftImage.getHeight(), rightImage.getHeight());
		    maxHeight = iHeight;
		    lWidth = leftImage.getWidth() ;

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this, onTouchEvent is never called and dragging cannot drive the animation.
            setTouchEventsEnabled(true); 
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any pending redraw so the loop does not keep running after the engine is gone.
            mHandler.removeCallbacks(mDrawTank);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawTank);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            screenH = height;
            screenW = width;
			mCenterX = (int) (width / 2.0f);
     		mCenterY = (int) (height / 2.0f);
     		// Fits the larger of the two reference sizes to the matching screen side; maxWidth 960
     		// on a 480-wide screen gives 0.5.
     		if (maxWidth > maxHeight){
     			scaleCoef = (float) screenW / maxWidth;
     			} else {
     				scaleCoef = (float) screenH / maxHeight;
     			} 
     		    scaleCoefMax = scaleCoef;
     		    // Motion may shrink the frames to 70% of the fitted size.
     		    scaleCoefMin = (float)(scaleCoef*0.7);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawTank);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            // Scales the home-screen scroll down so one offset unit is 50 pixels; xPixels -360
            // gives -7.
            mOffset = xPixels/50;
        }
		
        @Override
		public void onTouchEvent(MotionEvent event) {
			touchNow = true;
			if (event.getAction()==MotionEvent.ACTION_MOVE) {
				// Drag position in 15-pixel units; x = 300 gives 20. Any other action resets both
				// positions to -1, so a released finger adds no step.
				mTouchX =(int) event.getX()/15;
			} else {
				mTouchX = -1;
				mTouchX0 =-1;
		} 
			super.onTouchEvent(event);  
		}
        
		
        private final Runnable mDrawTank = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
		
		
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            
        // Step for this frame is how far the finger and the home-screen offset moved since the
        // previous frame; moving from 18 to 20 with no scroll gives 2.
        shift = (mTouchX - mTouchX0) + (mOffset - mOffset0);    
			
            if (shift != 0) {
				if (shift>=5) {
								// A shift of 5 or more adds only 5 / shift, so a shift of 5 adds 1
								// and larger shifts add less.
								shift0 += 5f/shift; 
            			} else {
            					shift0 += shift;
            			}
            	if (scaleCoef > scaleCoefMin) {
					 // Each frame with motion shrinks the frames by 5% until they reach the
					 // minimum.
					 scaleCoef = (float)(scaleCoef*0.95);
					          	}      
            } else {

				// Without motion the accumulated step decays by 10% per frame, so the animation
				// coasts to a stop.
				shift0 = (float) (shift0 * 0.9);
				// Regrowth is skipped on the frame right after a touch; the check runs before
				// growing, so scale can end up one 3% step above scaleCoefMax.
				if (scaleCoef <= scaleCoefMax  && ! touchNow) {
					scaleCoef = (float) (scaleCoef * 1.03);
				}
            }
				
			// Square root of half the accumulated step damps speed; shift0 = 8 advances 2 frames,
			// and any magnitude below 2 advances none.
			if (shift0 > 0f){shift1 =(int) Math.sqrt((Math.abs(shift0))/2 ); }
			if (shift0 == 0f){shift1 =0 ; }
		    if (shift0 < 0f){shift1 =(int)  - Math.sqrt((Math.abs(shift0))/2 ); }
			shiftGIFResource(shift1);
		
			touchNow = false;          
            	
			// Keeps the last drag position as the reference for the next frame's difference.
			if (mTouchX > 0){	mTouchX0 = mTouchX;	} 

			mOffset0 = mOffset;	    

            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawTank(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Removing first keeps at most one redraw pending, even when drawFrame is also called
            // from onVisibilityChanged.
            mHandler.removeCallbacks(mDrawTank);
            if (mVisible) {
                // With fps = 24, integer division gives a 41 ms delay.
                mHandler.postDelayed(mDrawTank, 1000 / fps);
            }
        }

        // Moves the frame id and wraps it around the drawable range
        void shiftGIFResource(int shiftId) {
        	gifId += shiftId;
        	if (gifId == maxResId){gifId = minResId;}
        	if (gifId == minResId){gifId = maxResId;}
        	// Wraps past either end back into the range; maxResId + 3 becomes minResId + 3.
        	if (gifId > maxResId){gifId = minResId + (gifId - maxResId);}
        	if (gifId < minResId){gifId = maxResId - (minResId - gifId);}
            initializeView();
        }
        
        void setGIFResource(int resId) {
			gifId = resId;			
			initializeView();
		}
		
		int getGIFResource() {
        	return gifId;
        }
        
        void initializeView() {
			// A zero id is not a resource, so the current bitmaps are kept.
			if (gifId != 0) {
				if(leftImage != null) leftImage.recycle();
				if(rightImage != null) rightImage.recycle(); 

				leftImage = BitmapFactory.decodeResource(getResources(), gifId, itemoptions);
				rightImage = BitmapFactory.decodeResource(getResources(), gifId + deltaRes, itemoptions);
						        						
				// Scaling always starts from the freshly decoded size, so scaleCoef never
				// compounds across frames.
				leftImage = Bitmap.createScaledBitmap(leftImage, (int) (leftImage.getWidth()*scaleCoef), (int) (leftImage.getHeight()*scaleCoef), true);
				rightImage = Bitmap.createScaledBitmap(rightImage, (int) (rightImage.getWidth()*scaleCoef), (int) (rightImage.getHeight()*scaleCoef), true);
				
				iWidth = leftImage.getWidth() + rightImage.getWidth();
				iHeight= Math.max(leftImage.getHeight(), rightImage.getHeight());

			}
		}
        
		
		
        void drawTank(Canvas canvas) {
            canvas.save();
            canvas.drawColor(Color.WHITE);
            canvas.translate(mCenterX, mCenterY);
            
            // Eases the seam 20% per frame toward a target that pulls the wider half into view.
            // With left 300, right 100 and screenW 480, the target is 60 + 140 / 5 = 88, so xshift
            // goes from 0 to 17.
            if (leftImage.getWidth() >= screenW/2 && leftImage.getWidth() > rightImage.getWidth()) {
			xshift =(int)(xshift*0.8 + (leftImage.getWidth()-screenW/2 + (screenW/2-rightImage.getWidth())/5)*0.2);
            } else if ( rightImage.getWidth() >= screenW/2){ 
				xshift =(int)(xshift*0.8 - (rightImage.getWidth()-screenW/2 + (screenW/2-leftImage.getWidth())/5)*0.2);
			} else {
				// When neither half is wider than half the screen, the seam drifts back toward the
				// center by 10% per frame.
				xshift =(int)(xshift*0.9);
			}
            
            if (leftImage != null && rightImage != null) {
                // Coordinates are relative to the screen center: the left frame ends at xshift,
                // the right starts there, and both are centered vertically.
                canvas.drawBitmap(leftImage , xshift-leftImage.getWidth(), -leftImage.getHeight()/2, null);
                canvas.drawBitmap(rightImage, xshift, -rightImage.getHeight()/2, null);
            }
            canvas.restore();
        }
        
        /**
         * Reads only the bounds of each left/right pair (no pixels are allocated) and returns the
         * widest combined width, which onSurfaceChanged uses to fit the pair to the screen. Like the
         * drawn bitmaps, the bounds are read at the screen density, so they are not rescaled.
         */
        int getMaxResWidth(int minResId,int maxResId,int deltaRes) {
			int 	maxWidth = 0;
        	BitmapFactory.Options options1 = new BitmapFactory.Options();
        	BitmapFactory.Options options2 = new BitmapFactory.Options();
            options1.inJustDecodeBounds = true;
            options2.inJustDecodeBounds = true;
            options1.inDensity = Density;
            options2.inDensity = Density;
            
            // Visits every left id from minResId to maxResId inclusive, paired with the right id
            // deltaRes later.
            for (int i = minResId;i <= maxResId; i++){
            	BitmapFactory.decodeResource(getResources(), i, options1);
				BitmapFactory.decodeResource(getResources(), i + deltaRes, options2);

                if ( options1.outWidth + options2.outWidth > maxWidth ){ 
                	maxWidth  = options1.outWidth + options2.outWidth;
                	}
            }
        	return maxWidth;
		}
             
	}
}
