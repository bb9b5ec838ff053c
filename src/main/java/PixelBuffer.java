// PixelBuffer
//  Pixel buffer manipulation utilities

public class PixelBuffer
{

  /**
   * Packed colours in row-major order; after configure, layer k's sprite colours are read from the
   * spriteArea values starting at spriteArea * k.
   */
  public int[] pixels;
  int width, height, pixelCount;
  double angle = 0.0;
  double centerX = 0.0;
  double centerY = 0.0;

  /**
   * Scratch channel sums written by addPixel and addRgb, then clamped and packed by clampAndStore.
   */
  int red, green, blue;

  int widthShift;
  PixelBuffer scaled;
  /**
   * Sprite coverage laid out like pixels; zero bytes are skipped when drawing and when measuring
   * extents.
   */
  byte[] coverage;
  /**
   * Summed coverage per 2x2 block of the target, built over all passes and layers of
   * renderSprites.
   */
  int[] accumulator;

  int spriteWidth;
  int spriteHeight;
  int spriteArea;
  int[] extent;
  int targetWidth;
  int targetHeight;
  int targetArea;
  int halfWidth;
  int halfHeight;

  int col, row, offset, index, px, py;

  int clipX0, clipY0, clipX1, clipY1;

  boolean visible;

  int passIndex, steps, layerCount, layerCursor;
  /**
   * Exactly 100.0 skips a layer, exactly 1000.0 places it from a time-driven sine, and any other
   * value is its starting pointAt parameter.
   */
  double[] scales;
  Vec3[] points;
  Cylinder[] waves;

  double[] offsetsX;
  double[] offsetsY;

  PixelBuffer(int pixelWidth, int pixelHeight)
  {
    width = pixelWidth;
    height = pixelHeight;
    pixelCount = width * height;
    pixels = new int[width * height];
  }

  public void configure(int targetWidth, int targetHeight, int spriteWidth, int spriteHeight, int layerCount, int waveSize)
  {
    // Coverage is this buffer's size, so layerCount * spriteArea may not exceed pixelCount.
    coverage = new byte[pixelCount];

    this.layerCount = layerCount;
    this.spriteWidth = spriteWidth;
    this.spriteHeight = spriteHeight;
    spriteArea = spriteWidth * spriteHeight;

    this.targetWidth = targetWidth;
    this.targetHeight = targetHeight;
    targetArea = targetWidth * targetHeight;
    halfWidth = targetWidth>>1;
    halfHeight = targetHeight>>1;

    accumulator = new int[halfWidth * halfHeight];

    scaled = new PixelBuffer(halfWidth, halfHeight);

    points = new Vec3[layerCount];

    offsetsX = new double[layerCount];
    offsetsY = new double[layerCount];

    for (layerCursor = 0; layerCursor < layerCount; ++layerCursor)
    {
      points[layerCursor] = new Vec3();
    }

    waves = new Cylinder[layerCount];

    for (layerCursor = 0; layerCursor < layerCount; ++layerCursor)
    {
      waves[layerCursor] = new Cylinder(waveSize, 0.0, 0.0);
    }

    scales = new double[layerCount];
    extent = new int[layerCount];
  }

  public void clear()
  {
    for (int idx = 0; idx < pixelCount; ++idx)
    {
      pixels[idx] = PixelDemoApplet.opaqueAlpha;
    }
  }

  public void fill(int color)
  {
    for (int idx = 0; idx < pixelCount; ++idx)
    {
      pixels[idx] = color;
    }
  }

  public void clearAccumulator()
  {
    int limit = targetArea>>2;
    for (int idx = 0; idx < limit; ++idx)
    {
      accumulator[idx] = 0;
    }

    // renderSprites only adds into accumulator and scaled, so this must run before each call or
    // earlier sums carry over.
    scaled.clear();
  }

  // stores, per layer, the width up to the rightmost column that has coverage
  public void computeExtents()
  {
    for (layerCursor = 0; layerCursor < layerCount; ++layerCursor)
    {
      for (col = 0; col < spriteWidth; ++col)
      {
        // col counts from the right: with spriteWidth 64, col 0 starts at the top of column 63.
        index = spriteArea * layerCursor + spriteWidth - col - 1;
        for (row = 0; row < spriteHeight; ++row)
        {
          // Setting col to spriteWidth ends the scan after the remaining rows, and the guard keeps
          // those rows from writing extent 0. Width 64 with rightmost covered column 49 is found
          // at col 14, giving extent 50; an empty layer keeps its earlier extent.
          if (coverage[index] != 0 && col != spriteWidth)
          {
            extent[layerCursor] = spriteWidth - col;
            col = spriteWidth;
          }
          index += spriteWidth;
        }
      }
    }
  }


  public void renderSprites(PixelBuffer target, double time, double zoom)
  {
    steps = 8;

    int[] sampleIdx = new int[2100];

    int scaledHeight, scaledWidth, sampleCount, i, colOffset;

    //accumulate
    for (passIndex = 0; passIndex < steps; ++passIndex)
    {
      // Reset each pass; each 1000.0 layer then adds 350, phase-shifting the next such layer.
      double t2 = time + 700.0;

      for (layerCursor = 0; layerCursor < layerCount; ++layerCursor)
      {
        if (scales[layerCursor] != 100.0)
        {
          if (scales[layerCursor] == 1000.0)
          {
            points[layerCursor].set(waves[layerCursor].pointAt(0.5 + 0.5 * Math.sin((t2 - 4.0 + 0.8 * passIndex) * 0.006)));
            t2 += 350.0;
          }
          else
          {
            // zoom - 4.0 * zoom is -3 * zoom per pass: scale 0.5, zoom 0.01 and pass 3 give 0.41.
            points[layerCursor].set(waves[layerCursor].pointAt(scales[layerCursor] + (zoom - 4.0 * zoom) * passIndex));
          }

          // Perspective scale about the target centre: z = 256 draws at full size, z = 512 at half
          // size.
          double depthScale = 256.0 / points[layerCursor].z;
          px = (int)((points[layerCursor].x - halfWidth - offsetsX[layerCursor]) * depthScale) + halfWidth;
          py = (int)((points[layerCursor].y - halfHeight - offsetsY[layerCursor]) * depthScale) + halfHeight;
          double invScale = 1.0 / depthScale;
          scaledHeight = (int)(spriteHeight * depthScale);
          scaledWidth = (int)(extent[layerCursor] * depthScale);
          sampleCount = Math.max(scaledHeight, scaledWidth);

          if (sampleCount > sampleIdx.length)
          {
            sampleIdx = new int[sampleCount];
          }

          for (i = 0; i < sampleCount; ++i)
          {
            // Truncating map from destination step to source row or column; at z = 512,
            // sampleIdx[i] is 2 * i.
            sampleIdx[i] = (int)(invScale * i);
          }

          // Clip limits are in scaled-sprite coordinates, e.g. px = -10 gives clipX0 = 10.
          if (px < 0)
          {
            clipX0 = -px;
          }
          else
          {
            clipX0 = 0;
          }

          if (px > targetWidth - scaledWidth)
          {
            clipX1 = targetWidth - px;
          }
          else
          {
            clipX1 = scaledWidth;
          }

          if (py < 0)
          {
            clipY0 = -py;
          }
          else
          {
            clipY0 = 0;
          }

          if (py > targetHeight - scaledHeight)
          {
            clipY1 = targetHeight - py;
          }
          else
          {
            clipY1 = scaledHeight;
          }


          visible = true;

          if (px < -scaledWidth)
          {
            visible = false;
          }
          if (px > targetWidth)
          {
            visible = false;
          }
          if (py < -scaledHeight)
          {
            visible = false;
          }
          if (py > targetHeight)
          {
            visible = false;
          }

          // Clamped only after clipping, so drawing starts at the edge while the source is offset
          // by clipX0 and clipY0.
          if (px < 0)
          {
            px = 0;
          }
          if (py < 0)
          {
            py = 0;
          }

          if (visible)
          {
            // Steps of two, because each accumulator cell covers a 2x2 target block; the - 1 bound
            // keeps a whole pair.
            for (row = clipY0; row < clipY1 - 1; row += 2)
            {
              offset = sampleIdx[row] * spriteWidth + sampleIdx[clipX0] + spriteArea * layerCursor;

              colOffset = 0;
              // + binds before >>, so row - clipY0 = 4 and py = 7 give half-resolution row 11 >> 1
              // = 5.
              index = (row - clipY0 + py>>1) * halfWidth + (px>>1);

              for (col = clipX0; col < clipX1 - 1; col += 2)
              {
                byte cov = coverage[sampleIdx[colOffset] + offset];
                if (cov != 0)
                {
                  accumulator[index] += cov;
                  scaled.addPixel(index, pixels[sampleIdx[colOffset] + offset]);
                }
                ++index;
                // The clipped left edge is already in offset through sampleIdx[clipX0], so
                // colOffset counts from zero.
                colOffset += 2;
              }
            }
          }
        }
      }
    }

    //resolve
    int pixel;

    pixel = 0;
    index = 0;

    for (row = 0; row < targetHeight - 1; row += 2)
    {
      for (col = 0; col < targetWidth - 1; col += 2)
      {
        if (accumulator[index] != 0)
        {
          // Below 256 the sum is a blend weight: 64 takes 64/256 of the sprite and 191/256 of the
          // target.
          if (accumulator[index] < 256)
          {
            target.pixels[pixel] = scaled.blendPixel(target, index, pixel, accumulator[index]);
            target.pixels[pixel + 1] = scaled.blendPixel(target, index, pixel + 1, accumulator[index]);
            target.pixels[pixel + targetWidth] = scaled.blendPixel(target, index, pixel + targetWidth, accumulator[index]);
            target.pixels[pixel + targetWidth + 1] = scaled.blendPixel(target, index, pixel + targetWidth + 1, accumulator[index]);
          }
          else
          {
            target.pixels[pixel] = scaled.pixels[index];
            target.pixels[pixel + 1] = scaled.pixels[index];
            target.pixels[pixel + targetWidth] = scaled.pixels[index];
            target.pixels[pixel + targetWidth + 1] = scaled.pixels[index];
          }
        }

        ++index;
        pixel += 2;
      }

      // Skips the second row of each block, already written via pixel + targetWidth.
      pixel += targetWidth;
    }
  }

  public static void blurInto(PixelBuffer src, PixelBuffer dst, int shift)
  {
    // dst.width indexes both arrays, so src must match dst's size; the range skips only the first
    // and last rows, so pixels in the edge columns take a horizontal neighbour from the adjacent
    // row.
    int[] srcPixels = src.pixels;
    int[] dstPixels = dst.pixels;

    // each inner pixel gets the sum of its four neighbours, shifted down

    for (int idx = dst.width + 1; idx < (dst.height - 1) * dst.width; ++idx)
    {
      // Red and blue share one add in the 0xff00ff lanes, green gets its own, and each four-value
      // sum (at most 1020) fits its lane. With shift 2, red 100, 100, 200, 200 gives 600 >> 2 =
      // 150.
      dstPixels[idx] = PixelDemoApplet.opaqueAlpha |
             (((srcPixels[idx - 1]        & 0xff00ff) +
               (srcPixels[idx + 1]        & 0xff00ff) +
               (srcPixels[idx - dst.width]& 0xff00ff) +
               (srcPixels[idx + dst.width]& 0xff00ff)>>shift & 0xff00ff) |
              (((srcPixels[idx - 1]       & 0xff00) +
                (srcPixels[idx + 1]       & 0xff00) +
                (srcPixels[idx - dst.width]& 0xff00) +
                (srcPixels[idx + dst.width]& 0xff00)>>shift) & 0xff00));
    }
  }

  public void blend(PixelBuffer first, PixelBuffer second)
  {
    for (int idx = 0; idx < first.width * first.height; ++idx)
    {
      int c1 = first.pixels[idx], c2 = second.pixels[idx];

      // Same lane trick, halved: red 100 and 201 give 301 >> 1 = 150.
      pixels[idx] = PixelDemoApplet.opaqueAlpha +
                      ((((c1 & 0xff00ff) + (c2 & 0xff00ff)>>1) & 0xff00ff) +
                      (((c1 & 0x00ff00) + (c2 & 0x00ff00)>>1) & 0x00ff00));
    }
  }

  public void copyFrom(PixelBuffer src)
  {
    int copyWidth = src.width, copyHeight = src.height;

    if (width < copyWidth)
    {
      copyWidth = width;
    }
    if (height < copyHeight)
    {
      copyHeight = height;
    }

    int srcIndex = 0, dstIndex = 0;
    // A 256-wide source in this 512-wide buffer copies 256 per row, then skips 256 here and 0 in
    // the source.
    int dstSkip = width-copyWidth;
    int srcSkip = src.width-copyWidth;

    for (int rowIdx = 0; rowIdx < copyHeight; ++rowIdx)
    {
      for (int colIdx = 0; colIdx < copyWidth; ++colIdx)
      {
        pixels[dstIndex]=src.pixels[srcIndex];
        ++dstIndex;
        ++srcIndex;
      }

      dstIndex+=dstSkip;
      srcIndex+=srcSkip;
    }
  }

  public void rotateTexture(PixelBuffer tex, int mode, double divisor)
  {
    double cos = Math.cos(angle), sin = Math.sin(angle);
    int dstIndex = 0, x, y;
    int halfW = width>>1, halfH = height>>1;
    // Each sample fills a 2x2 block; the += width after each row skips the block's second row.
    for (double ry = -halfH; ry < halfH; ry+=2.0)
    {
      for (double rx = -halfW; rx < halfW; rx+=2.0)
      {
        double x0 = rx*cos - ry*sin;
        double y0 = rx*sin + ry*cos;
        double f;

        // Mode 0 divides by 1 + r / 512 and mode 1 by r squared / divisor, both around the doubled
        // centre; mode 2 multiplies by r squared / divisor around the plain centre.
        if (mode == 0)
        {
          f = 1.0 + Math.sqrt(y0 * y0 + x0 * x0) / 512.0;
        }
        else
        {
          f = (y0 * y0  + x0 * x0) / divisor;
        }

        if (mode == 2)
        {
          x = (int)(centerX + f * x0);
          y = (int)(centerY + f * y0);
        }
        else
        {
          x = (int)(centerX * 2.0 + x0 / f);
          y = (int)(centerY * 2.0 + y0 / f);
        }
        // Both axes are wrapped with tex.width - 1, which acts as a modulo only for a power-of-two
        // width.
        int texel = tex.pixels[((y & (tex.width - 1)) * tex.width + (x & (tex.width - 1)))];
        pixels[dstIndex + 0] = texel;
        pixels[dstIndex + 1] = texel;
        pixels[dstIndex + width] = texel;
        pixels[dstIndex + width +1] = texel;
        dstIndex += 2;
      }

      dstIndex+=width;
    }
  }

  public int scaleColor(int pixelIndex, int factor)
  {
	    // Scales each channel by factor / 256: blue 200 at factor 128 gives 25600 >> 8 = 100.
	    return PixelDemoApplet.opaqueAlpha |
		  (((pixels[pixelIndex] & 0xff00ff) * factor & 0xff00ff00 |
            (pixels[pixelIndex] & 0x00ff00) * factor & 0xff0000)>>8);
  }


  public int blendPixel(PixelBuffer other, int idx, int otherIdx, int alpha)
  {
    // Per channel (this * alpha + other * (255 - alpha)) >> 8: alpha 128, red 200 over 0 gives
    // 100.
    return ((pixels[idx] & 0xff) * alpha + (other.pixels[otherIdx] & 0xff) * (255 - alpha)>>8) +
    (((pixels[idx] >> 8) & 0xff) * alpha + ((other.pixels[otherIdx] >> 8) & 0xff) * (255 - alpha)>>8<<8) +
    (((pixels[idx] >> 16) & 0xff) * alpha + ((other.pixels[otherIdx] >> 16) & 0xff) * (255 - alpha)>>8<<16) +
    PixelDemoApplet.opaqueAlpha;
  }

  public int multiplyPixel(PixelBuffer other, int idx, int otherIdx)
  {
    // Product over 256 per channel: 255 * 255 >> 8 is 254.
    return ((pixels[idx] & 0xff) * (other.pixels[otherIdx] & 0xff)>>8) +
    (((pixels[idx] >> 8) & 0xff) * ((other.pixels[otherIdx] >> 8) & 0xff)>>8<<8) +
    (((pixels[idx] >> 16) & 0xff) * ((other.pixels[otherIdx] >> 16) & 0xff)>>8<<16) +
    PixelDemoApplet.opaqueAlpha;
  }

  public int shadePixel(int idx, int factor)
  {
    // Factors up to 256 keep each channel in 8 bits; larger results carry into the next channel.
    return ((pixels[idx]&0xff) * factor>>8) +
      (((pixels[idx] >> 8) &0xff) * factor>>8<<8) +
      (((pixels[idx] >> 16) &0xff) * factor>>8<<16) +
         PixelDemoApplet.opaqueAlpha;
  }

  public void clampAndStore(int idx)
  {
    // Only the upper bound is applied, so channels must not be negative here.
    if (red > 255)
    {
      red = 255;
    }

    if (green > 255)
    {
      green = 255;
    }

    if (blue > 255)
    {
      blue = 255;
    }

    pixels[idx] = PixelDemoApplet.opaqueAlpha + (red << 16) + (green << 8) + (blue);
 }

  public void addPixel(int idx, int src)
  {
    // Saturating add: red 200 plus 100 stores 255.
    red = ((pixels[idx] >> 16) & 255) + ((src >> 16) & 255);
    green = ((pixels[idx] >> 8) & 255) + ((src >> 8) & 255);
    blue = (pixels[idx] & 255) + (src & 255);
    clampAndStore(idx);
 }

  public void addRgb(int idx, int dr, int dg, int db)
  {
    red = ((pixels[idx] >> 16) & 255) + dr;
    green = ((pixels[idx] >> 8) & 255) + dg;
    blue = (pixels[idx] & 255) + db;
    clampAndStore(idx);
  }

}
