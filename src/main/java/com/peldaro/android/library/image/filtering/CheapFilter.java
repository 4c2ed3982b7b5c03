/*
 * Wraps a mutable ARGB_8888 bitmap and a row-major int array of its pixels (index y*w+x), which
 * Core filters and Blend modes rewrite in place. Core.apply and Blend.apply walk every pixel, hand
 * its channels to a callback, and pack the callback's RGB back into the array. Each callback fills
 * the one RGB that getRGBData keeps per thread, so a result must be read before the next callback
 * runs; both loops pack it straight away. Convolution-based filters build a new array and swap it
 * in. Core methods return the Core, so calls can be chained.
 */
package com.peldaro.android.library.image.filtering;

import android.graphics.Bitmap;
import android.graphics.Color;

import junit.framework.Assert;

public class CheapFilter {
    private Bitmap mBitmap;
	private int[] mPixels;
	private int w, h;
    /**
     * One reusable RGB per thread, so per-pixel callbacks allocate nothing for their result and
     * separate threads never share one.
     */
    private static ThreadLocal<RGB> shareStore = new ThreadLocal<RGB>();

    public static RGB getRGBData() {
        RGB data = shareStore.get();
        if (data == null) {
            data = new RGB();
            shareStore.set(data);
        }

        return data;
    }

	/**
	 * Clamps to the channel range 0..255, so that sums and products that overflow a byte do not
	 * wrap when packed with Color.argb.
	 */
	public int safe(int value) {
		return Math.min(255,Math.max(0,value));
	}
	
	/**
	 * Truncates toward zero before clamping, e.g. 255.9 gives 255 and -0.5 gives 0.
	 */
	public int safe(double value) {
		int val = (int) value;
		return Math.min(255,Math.max(0,val));
	}
	
	public CheapFilter(Bitmap b) {
		// The copy is mutable and always ARGB_8888, so the caller's bitmap is never altered. The
		// size assertion below rejects an empty bitmap before the array is sized.
		mBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
		w = mBitmap.getWidth();
		h = mBitmap.getHeight();
		Assert.assertTrue(w>0 && h>0);
		mPixels = new int[w*h];
		// Reads the rows with stride w, which produces the row-major layout that every loop here
		// indexes with y*w+x.
		mBitmap.getPixels(mPixels, 0, w, 0, 0, w, h);
	}
	
	public CheapFilter(int[] pixels, int width, int height) {
		w = width;
		h = height;
		// The caller's array is copied, so later writes to it do not reach this filter. The width
		// and height are taken as given; the array is expected to hold at least width*height
		// pixels.
		mPixels = new int[pixels.length];
		System.arraycopy(pixels, 0, mPixels, 0, pixels.length);
		mBitmap = Bitmap.createBitmap(mPixels, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public CheapFilter duplicate() {
		// Goes through the bitmap constructor, so the duplicate gets its own bitmap copy and its
		// own pixel array.
		return new CheapFilter(mBitmap);
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Returns the live working array rather than a copy, so writes by the caller change this
	 * filter's state directly.
	 */
	public int[] getCurrentImageData() {
		return mPixels;
	}
	
	/**
	 * Both inner instances share this filter's pixel array, width and height. Replacing mPixels
	 * inside one of them is therefore seen by the other.
	 */
	public Core core = new Core();
	public Blend blend = new Blend();
	public class Blend {
		// Blends the target's pixels (first argument) with this filter's pixels (second argument)
		public void apply(CheapFilter target, BlendApplyAction action) {
			// The target is indexed with this filter's w and h, so it needs at least as many
			// pixels. Results are written only into this filter's array; the target is only read.
			int[] pix = target.getCurrentImageData();
			int[] pix2 = mPixels;
			int index = 0;
			for(int y = 0; y < h; y++) 
				for(int x = 0; x < w; x++) {
					index = y*w+x;
					// Two fresh RGB objects are built per pixel for the inputs, while the output
					// comes from the shared per-thread RGB.
					RGB rgb = action.apply(
							new RGB(Color.red(pix[index]), Color.green(pix[index]), Color.blue(pix[index]), Color.alpha(pix[index])),
							new RGB(Color.red(pix2[index]),Color.green(pix2[index]),Color.blue(pix2[index]),Color.alpha(pix2[index]))
					);

					pix2[index] = Color.argb(rgb.a, rgb.r, rgb.g, rgb.b);
		
				}
		}
		
		public void addition(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();
					// Channels add and then clamp, e.g. 200+100 gives 255. In every blend mode the
					// result keeps this filter's alpha.
					data.r = safe(color.r+control.r);
					data.g = safe(color.g+control.g);
					data.b = safe(color.b+control.b);
					data.a = control.a;
					return data;
				}
			});
		}
		
		public void difference(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();

					data.r = safe(Math.abs(color.r-control.r));
					data.g = safe(Math.abs(color.g-control.g));
					data.b = safe(Math.abs(color.b-control.b));
					data.a = control.a;
					return data;
				}
			});
		}
		
		public void exclusion(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();

					// Channels close to 128 on either side give results close to 128. Two full
					// channels give 128 - 2*127*127/255, which is 128 - 126 = 2 in integer
					// arithmetic.
					data.r = safe(128 - 2*(control.r-128)*(color.r-128)/255);
					data.g = safe(128 - 2*(control.g-128)*(color.g-128)/255);
					data.b = safe(128 - 2*(control.b-128)*(color.b-128)/255);
					data.a = control.a;
					return data;
				}
			});
		}
		
		public void multiply(CheapFilter apply) {
			apply(apply, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();
					// Integer product scaled back to 0..255, e.g. 128*128/255 gives 64. Black
					// stays black and white leaves the other value unchanged.
					data.r = safe(color.r*control.r / 255);
					data.g = safe(color.g*control.g / 255);
					data.b = safe(color.b*control.b / 255);
					data.a = control.a;
					return data;
				}
			});
		}
		
		public void overlay(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();

					data.r = safe(_overlay_calc(control.r,color.r));
					data.g = safe(_overlay_calc(control.g,color.g));
					data.b = safe(_overlay_calc(control.b,color.b));
					data.a = control.a;
					return data;
					
				}
			});
		}
		
		private int _overlay_calc(int a, int b) {
			// The first argument is this filter's channel and picks the branch. Above 128 a
			// screen-like curve is used; otherwise the channels are multiplied and doubled, e.g.
			// a=64, b=200 gives 25600/255 = 100.
			return a > 128 ? 255 - (255-b)*2*(255-a) / 255 : (a*b*2) / 255;
		}
		
		public void screen(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();

					// Inverts both channels, multiplies them and inverts the result, so the output
					// is never darker than either input, e.g. 128 and 128 give 255 - 16129/255 =
					// 192.
					data.r = safe(255 - ((255-color.r)*(255-control.r)/255));
					data.g = safe(255 - ((255-color.g)*(255-control.g)/255));
					data.b = safe(255 - ((255-color.b)*(255-control.b)/255));
					data.a = control.a;
					return data;

				}
			});
		}
		
		public void softLight(CheapFilter target) {
			apply(target, new BlendApplyAction() {
				@SuppressWarnings("unused")
				@Override
				public RGB apply(RGB color, RGB control) {
					RGB data = getRGBData();

					data.r = safe(_softLight_calc(control.r,color.r));
					data.g = safe(_softLight_calc(control.g,color.g));
					data.b = safe(_softLight_calc(control.b,color.b));
					data.a = control.a;
					return data;
				}
			});
		}
		
		/**
		 * The first argument is this filter's channel. When it is above 128 the result is pushed
		 * toward white, e.g. a=200, b=100 gives 255 - 55*283/255 = 194. Otherwise it is scaled by
		 * (b+128)/255, e.g. a=100, b=100 gives 89.
		 */
		public int _softLight_calc(int a, int b) {
			if(a > 128) {
				return 255 - (255-a)*(255-(b-128))/255;
			} else {
				return a * (b+128)/255;
			}
		}
	}
	
	public class Core {
		
		public void apply(PixelApplyAction action) {
			// Visits pixels row by row and overwrites each one with the packed callback result.
			// Values passed to the PixelApplyAction constructor are read back inside the callbacks
			// as parm1..parm3 or parmObj1/parmObj2.
			int[] pixels = mPixels;
            int index = 0;
			for(int y = 0; y < h; y++)
				for(int x = 0; x < w; x++) {
					index = y*w+x;
                    final RGB rgb = action.rgb(Color.alpha(pixels[index]), Color.red(pixels[index]), Color.green(pixels[index]), Color.blue(pixels[index]));
					pixels[index] = Color.argb(rgb.a, rgb.r, rgb.g, rgb.b);
					
				}
		}
		
		/**
		 * Returns a new opaque array and leaves mPixels unchanged; the filters that call it decide
		 * whether to swap the result in.
		 */
		public int[] convolve(float[][] kernel) {
			Assert.assertTrue(kernel != null && kernel.length != 0);
			
			int[] nPix = new int[w*h];
			int[] pixels = mPixels;

			// Half-sizes centre the kernel: rows span -left..left and columns span -right..right.
			// This matches the kernel only when both dimensions are odd and every row has the same
			// length.
			int left = kernel.length/2;
			int right = kernel[0].length/2;

			int r = 0, g = 0, b = 0;

            for(int y = 0; y < h; y++) {
                for(int x = 0; x < w; x++) {
                    r = 0;
                    g = 0;
                    b = 0;

                    for(int ky = -left; ky <= left; ky++)
                        for(int kx = -right; kx <= right; kx++) {
                            // Neighbours outside the image are skipped instead of padded or
                            // wrapped. Border pixels therefore sum fewer weights; a blur corner
                            // uses only 4 of the 9 weights and comes out darker.
                            if(y + ky < 0 || y + ky >= h)
                                continue;

                            if(x + kx < 0 || x + kx >= w)
                                continue;

                            float val = kernel[ky + left][kx + right];

                            if(val == 0)
                                continue;

                            int index = ((y + ky) * w) + x + kx;

                            // Each product is truncated to int before it is added, and the sum is
                            // clamped only once, at the end.
                            r += (int) (Color.red(pixels[index]) * val);
                            g += (int) (Color.green(pixels[index]) * val);
                            b += (int) (Color.blue(pixels[index]) * val);
                        }

                    nPix[y * w + x] = Color.argb(255, safe(r), safe(g), safe(b));
                }
            }
            return nPix;
		}

		public void edgeDetection(String mode) {
			int[] p = mPixels;
			// The mode name is matched case-insensitively. A name that matches none of the
			// branches leaves the pixels unchanged.
			if(mode.toLowerCase().equals("simple")) {
				int[] p2 = new int[w*h];

				for(int y = 0; y < h; y++) {
					// Each pixel becomes the absolute difference from its left neighbour. Column 0
					// is never written, so it stays 0 in the new array.
					for(int x = 1; x < w; x++) {
						int index = y*w + x;
						int prev = y*w + (x - 1);
						p2[index] = Color.argb(255,safe(Math.abs(Color.red(p[index])-Color.red(p[prev]))),
								safe(Math.abs(Color.green(p[index])-Color.green(p[prev]))),
								safe(Math.abs(Color.blue(p[index])-Color.blue(p[prev]))));
					}
				}

				mPixels = p2;
			}else if(mode.toLowerCase().equals("sobel")) {
				// Each convolution result is already clamped per channel to 0..255, so negative
				// responses reach the magnitude as 0.
				int[] sobelX = convolve(new float[][]{{-1,-2,-1},{0,0,0},{1,2,1}});
				int[] sobelY = convolve(new float[][]{{-1,0,1},{-2,0,2},{-1,0,1}});
				for(int y = 0; y < h; y++) {
					for(int x = 0; x < w; x++) {
						int index = y*w + x;
						int rx = Color.red(sobelX[index]);
						int ry = Color.red(sobelY[index]);
						int gx = Color.green(sobelX[index]);
						int gy = Color.green(sobelY[index]);
						int bx = Color.blue(sobelX[index]);
						int by = Color.blue(sobelY[index]);
						// The gradient magnitude can reach about 360 (255*sqrt(2)) before
						// clamping. It is written in place and the original alpha is kept.
						p[index] = Color.argb(Color.alpha(p[index]), safe(Math.sqrt(rx*rx+ry*ry)),safe(Math.sqrt(gx*gx+gy*gy)),safe(Math.sqrt(bx*bx+by*by)));
					}
				}
				mPixels = p;
			}else if(mode.toLowerCase().equals("canny")) {
				// canny edge detection is not implemented
			}
		}
		
		public Core bump() {
			mPixels = convolve(new float[][]{{-1,-1,0},{-1,1,1},{0,1,1}});
			return this;
		}
		
		public Core blur() {
			// The weights sum to 14/14, so flat areas keep their brightness away from the borders.
			mPixels = convolve(new float[][]{{1/14f,2/14f,1/14f},{2/14f,2/14f,2/14f},{1/14f,2/14f,1/14f}});
			return this;
		}
		
		public Core gaussianBlur() {
			// Binomial 5x5 weights summing to 256/256.
			mPixels = convolve(new float[][]{{1/256f,4/256f,6/256f,4/256f,1/256f},{4/256f,16/256f,24/256f,16/256f,4/256f},{6/256f,24/256f,36/256f,24/256f,6/256f},{4/256f,16/256f,24/256f,16/256f,4/256f},{1/256f,4/256f,6/256f,4/256f,1/256f}});
			return this;
		}
		
		public Core sharpen() {
			// The centre weight of 1.8 minus four weights of 0.2 sums to 1, so flat regions are
			// unchanged and only differences are amplified.
			mPixels = convolve(new float[][]{{0,-0.2f,0},{-0.2f,1.8f,-0.2f},{0,-0.2f,0}});
			return this;
		}
		
		public Core bias(float amount) {
			apply(new PixelApplyAction(amount) {
                @Override
                public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // Multiplies the channel by the bias curve. With amount 0.5, 255 is scaled by
                    // about 1.01 and clamps to 255, while 128 is scaled by about 0.48 and gives
                    // 61.
                    data.r = safe(r * _calc_bias(r / 255f, (float) parm1));
                    data.g = safe(g * _calc_bias(g / 255f, (float) parm1));
                    data.b = safe(b * _calc_bias(b / 255f, (float) parm1));
                    data.a = a;
                    return data;
                }
			});
			return this;
		}
		
		private double _calc_bias(float a, float b) {
			return a / (((1.0/b)-1.9)*(0.9-a) + 1);
		}
		
		public Core brightness(int amount) {
			apply(new PixelApplyAction(amount) {
				
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    data.r = safe(r + parm1);
                    data.g = safe(g + parm1);
                    data.b = safe(b + parm1);
                    data.a = a;
                    return data;
                }
			});
			return this;
		}
		
		public Core contrast(float a) {
			apply(new PixelApplyAction(a) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // Stretches each channel around mid-grey by the factor, e.g. factor 2 maps 192
                    // to about 256.5, which clamps to 255. The callback's own parameter named a
                    // shadows the method argument, so the factor is read from parm1.
                    data.r = safe(255.0 * _calc_contrast(r / 255f, (float) parm1));
                    data.g = safe(255.0 * _calc_contrast(g / 255f, (float) parm1));
                    data.b = safe(255.0 * _calc_contrast(b / 255f, (float) parm1));
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		private double _calc_contrast(float rgb, float la) {
			return (rgb - 0.5) * la + 0.5;
		}
		
		public Core fill(final int r, final int g, final int b) {
			apply(new PixelApplyAction() {
                @Override
                public RGB rgb(int a, int pixelR, int pixelG, int pixelB) {
                    // Keeps each pixel's alpha and ignores its colour.
                    RGB data = getRGBData();
                    data.r = safe(r);
                    data.g = safe(g);
                    data.b = safe(b);
                    data.a = a;
                    return data;
                }
			});
			return this;
		}
		
		public Core grayScale() {
			apply(new PixelApplyAction() {
				
				@Override
				public RGB rgb(int a, int r, int g, int b) {
					RGB data = getRGBData();
					// Integer mean of the three channels, with equal weights.
					int col = (r + g + b) / 3;
                    data.r = safe(col);
                    data.g = safe(col);
                    data.b = safe(col);
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		public Core gamma(final float gamma) {
			apply(new PixelApplyAction(gamma) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // Raises the value normalised to 0..1 and scales it back: gamma 1 leaves it
                    // unchanged, and gamma 2 darkens the mid-tones (128 gives 64).
                    data.r = safe(255.0 * Math.pow(r / 255f, parm1));
                    data.g = safe(255.0 * Math.pow(g / 255f, parm1));
                    data.b = safe(255.0 * Math.pow(b / 255f, parm1));
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		public Core negative() {
			apply(new PixelApplyAction() {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    data.r = safe(255 - r);
                    data.g = safe(255 - g);
                    data.b = safe(255 - b);
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		public Core mask(int r, int g, int b) {
			apply(new PixelApplyAction(r, g, b) {

				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // Bitwise AND with the mask, e.g. a red mask of 0xF0 turns 0xAB into 0xA0. The
                    // callback's parameters shadow the method's arguments, so the mask comes from
                    // parm1..parm3.
                    data.r = safe(r & (int) parm1);
                    data.g = safe(g & (int) parm2);
                    data.b = safe((int) parm3 & b);
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		public Core opacity(final float o) {
			apply(new PixelApplyAction(o) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    data.r = r;
                    data.g = g;
                    data.b = b;
                    // Only alpha is scaled, e.g. 0.5 turns 255 into 127 after truncation.
                    data.a = safe(parm1 * a);
                    return data;
				}
			});
			return this;
		}
		
		public Core posterize(float c) {
            apply(new PixelApplyAction(c) {
                @Override
                public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // levels is the step size, not a count. For c=4 the step is 63, so 200 maps to
                    // 3*63 = 189.
                    double levels = Math.floor(255.0 / parm1);
                    data.r = safe((int) (levels * Math.floor(r / levels)));
                    data.g = safe((int) (levels * Math.floor(g / levels)));
                    data.b = safe((int) (levels * Math.floor(b / levels)));
                    data.a = a;
                    return data;
                }
            });
            return this;
		}
		
		public Core sepia() {
			apply(new PixelApplyAction() {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    data.r = safe(0.393 * r + 0.769 * g + 0.189 * b);
                    data.g = safe(0.349 * r + 0.686 * g + 0.168 * b);
                    data.b = safe(0.272 * r + 0.534 * g + 0.131 * b);
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
		
		public Core threshold(int t) {
            apply(new PixelApplyAction(t) {
                @Override
                public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // A pixel turns white only when all three channels are at least the threshold;
                    // any one channel below it gives black.
                    int o = r < parm1 || g < parm1 || b < parm1 ? 0 : 255;

                    data.r = o;
                    data.g = o;
                    data.b = o;
                    data.a = a;

                    return data;
                }
            });
            return this;
		}
		
		public Core adjust(final float r, final float g, final float b) {
			apply(new PixelApplyAction(r, g, b) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    // Each factor is added to 1, so 0 keeps a channel, -0.5 halves it and 1
                    // doubles it.
                    data.r = safe(r * (parm1 + 1.0));
                    data.g = safe(g * (parm2 + 1.0));
                    data.b = safe(b * (parm3 + 1.0));
                    data.a = a;
                    return data;
                }
            });
			return this;
		}
		
		public Core tint(final int[] low, final int[] high) {
			apply(new PixelApplyAction(low, high) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
                    RGB data = getRGBData();
                    int[] lo = (int[]) parmObj1;
                    int[] hi = (int[]) parmObj2;

                    // 255/(hi-lo) is integer division done before the multiply, e.g. lo 0, hi 100
                    // gives a scale of 2, so 60 maps to 120.
                    data.r = safe((r - lo[0]) * (255 / (hi[0] - lo[0])));
                    data.g = safe((g - lo[1]) * (255 / (hi[1] - lo[1])));
                    data.b = safe((b - lo[2]) * (255 / (hi[2] - lo[2])));
                    data.a = a;

                    return data;
                }
            });
			return this;
		}
		
		public Core saturation(float s) {
			apply(new PixelApplyAction(s) {
				@Override
				public RGB rgb(int a, int r, int g, int b) {
					RGB data = getRGBData();
					int c = (r+g+b) / 3;
                    // Moves each channel away from the integer mean by the factor. 0 gives grey
                    // and 1 leaves the pixel unchanged; 2 turns (150,100,50) into (200,100,0).
                    data.r = safe(c + parm1 * (r - c));
                    data.g = safe(c + parm1*(g - c));
                    data.b = safe(c + parm1*(b - c));
                    data.a = a;
                    return data;
				}
			});
			return this;
		}
	}
	
}
