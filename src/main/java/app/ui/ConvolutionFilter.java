/*
 * Applies a 3x3 convolution to an Android Bitmap: a ConvolutionFilter holds the kernel weights, a
 * divisor and an offset, fillKernel sets all nine weights to one value, and applyFilter weights
 * each pixel's 3x3 neighbourhood per colour channel and writes the clamped result into a new
 * bitmap of the same size and config.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionFilter {
	public double[][] kernel;
	public double offset = 1;
	public double divisor = 1;
	
	/**
	 * Only the top-left 3x3 cells are read or filled, so size must be at least 3.
	 */
	public ConvolutionFilter(int size){
		this.kernel = new double[size][size];
	}
	
	public static Bitmap applyFilter(Bitmap bitmap, ConvolutionFilter filter){
		int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap pic = Bitmap.createBitmap(w, h, bitmap.getConfig());
        
        int[][] pixels = new int[3][3];
        int alpha, red, green, blue;
		
        // The loops stop two short of each edge so x+2 and y+2 stay in range; the result's
        // one-pixel border is never written, and images under 3 pixels wide or high come back
        // unwritten.
        int redS = 0, greenS = 0, blueS = 0;
        //go through the indexes
        for (int y = 0; y < h - 2; ++y)
            for (int x = 0; x < w - 2; ++x) {
                //go through the mask
                for (int i = 0; i < 3; ++i)
                    for (int j = 0; j < 3; ++j) {
                        //read the pixel from the bitmap
                    	pixels[i][j] = bitmap.getPixel(x + i, y + j);                        
                    }
                
                // Alpha comes from the centre pixel only; kernel rows index x offsets and columns
                // y offsets, because pixels[i][j] is read at (x+i, y+j).
                alpha  = Color.alpha(pixels[1][1]);
                redS   = 0;
                greenS = 0;
                blueS  = 0;
                
                for(int i = 0; i < 3; i++){
                	for(int j = 0; j < 3; j++){
                		redS   += Color.red(pixels[i][j])  * filter.kernel[i][j];
                		greenS += Color.green(pixels[i][j])* filter.kernel[i][j];
                		blueS  += Color.blue(pixels[i][j]) * filter.kernel[i][j];
                	}
                }
                
                // Example: kernel all 1, divisor 9, offset 1 and nine reds of 90 give 810/9+1 =
                // 91; values outside 0..255 are clamped below.
                red   = (int) ((redS   / filter.divisor) + filter.offset);
                green = (int) ((greenS / filter.divisor) + filter.offset);
                blue  = (int) ((blueS  / filter.divisor) + filter.offset);
                
                if(red < 0x0){
                	red = 0;
                }else if(red > 255){
                	red = 255;
                }
                if(green < 0x0){
                	green = 0;
                }else if(green > 255){
                	green = 255;
                }
                if(blue < 0x0){
                	blue = 0;
                }else if(blue > 255){
                	blue = 255;
                }
                
                //set the new pixel
                pic.setPixel(x + 1, y + 1, Color.argb(alpha, red, green, blue));
            }
            
        return pic;
	}
	
	public void fillKernel(double defaultVal){
		for(int i = 0; i < 3; i++){            	
        	for (int j = 0; j < 3; j++) {
        		this.kernel[i][j] = defaultVal;
        	}
        }
	}
}
