/*
 * Both directions split hue into six sectors: h is scaled by 6, and the integer part picks which
 * channels rise or fall. HSLtoColor always returns an opaque color and truncates each channel to
 * 0..255, while colorToHsl ignores the alpha byte. Both sides treat hue 1 as 0, which keeps the
 * sector index within 0..5.
 */
package com.allarix.lightgridpro;

/**
 * Converts between RGB and HSL (hue, saturation, lightness), each component 0..1.
 */
public class ColorUtil {

		
	
    /**
     * Unpacks an array ordered hue, saturation, lightness, as filled by colorToHsl.
     */
    public static int HSLtoColor(float[] hsl) {
        return HSLtoColor(hsl[0], hsl[1], hsl[2]);
    }

    //hue, saturation, lightness --> ARGB color
    public static int HSLtoColor(float h, float sl, float l) {

        // Without this, h*6 = 6 would match no case below and the result would be gray.
        if (h == 1) //added extra check if hue is 1
            h = 0;

        float red = l;
        float green = l;
        float blue = l;

        // v is the largest channel and m the smallest. For example, h=0, s=1, l=0.5 gives v=1,
        // m=0, sextant 0 and fract 0, so the result is 0xFFFF0000.
        float v = (l <= 0.5f) ? (l * (1.0f + sl)) : (l + sl - l * sl);

        // For inputs in 0..1, v is 0 only when l is 0, and the gray default then stays.
        if (v > 0) {
            float m = l + l - v;

            float sv = (v - m) / v;
            h *= 6.0f;
            int sextant = (int) h;
            float fract = h - sextant;
            float vsf = sv * v * fract;
            float mid1 = m + vsf;
            float mid2 = v - vsf;
            // A hue outside 0..1 gives a sextant that no case matches, leaving the gray value l in
            // all three channels.
            switch (sextant) {
                case 0:
                    red = v;
                    green = mid1;
                    blue = m;
                    break;
                case 1:
                    red = mid2;
                    green = v;
                    blue = m;
                    break;
                case 2:
                    red = m;
                    green = v;
                    blue = mid1;
                    break;
                case 3:
                    red = m;
                    green = mid2;
                    blue = v;
                    break;
                case 4:
                    red = mid1;
                    green = m;
                    blue = v;
                    break;
                case 5:
                    red = v;
                    green = m;
                    blue = mid2;
                    break;
            }
        }

        // Each channel is truncated, not rounded, and the alpha byte is always 0xff.
        return ((0xff << 24) | (((int) (red * 255)) << 16) | (((int) (green * 255)) << 8) | ((int) (blue * 255)));
    }

    public static void colorToHsl(int color, float[] hsl) {

        //extract float
        float red = ((color >> 16) & 0xff) / 255.F;
        float green = ((color >> 8) & 0xff) / 255.F;
        float blue = (color & 0xff) / 255.F;


        float h = 0f;
        float s = 1f;

        //Max of the rgb
        float l = Math.max(red, green);
        // Here l holds max(red, green) before it becomes lightness.
        float v = Math.max(l, blue);  //value

        //min of the rgb
        float m = Math.min(red, green);
        m = Math.min(m, blue);


        //l becomes lightness
        l = (m + v) / 2;
        // Black returns hue 0 with saturation 1, not 0.
        if (l <= 0.0) {
            hsl[0] = h;
            hsl[1] = s;
            hsl[2] = l;
        } else {
            float vm = v - m;

            s = vm;
            // vm of 0 means a gray, so hue 0 and saturation 0 are returned.
            if (s > 0.0) {
                s /= (l <= 0.5) ? (v + m) : (2.0 - v - m);
            } else {
                hsl[0] = h;
                hsl[1] = s;
                hsl[2] = l;

                return;
            }
            float r2 = (v - red) / vm;
            float g2 = (v - green) / vm;
            float b2 = (v - blue) / vm;

            // Pure red gives v=1, m=0 and green==m, so h=5+b2=6, which becomes 1 after dividing by
            // 6 and is then wrapped to 0. Cyan 0xFF00FFFF takes the green==v branch with b2=0, so
            // h=3, which becomes 0.5.
            if (red == v)
                h = (green == m ? 5.0f + b2 : 1.0f - g2);
            else if (green == v)
                h = (blue == m ? 1.0f + r2 : 3.0f - b2);
            else
                h = (red == m ? 3.0f + g2 : 5.0f - r2);

            h /= 6.0;

            // Keeps hue in [0,1) so it round-trips with HSLtoColor.
            if (h == 1)
                h = 0;

            hsl[0] = h;
            hsl[1] = s;
            hsl[2] = l;
        }
    }
}
