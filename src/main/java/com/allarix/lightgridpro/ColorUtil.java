package com.allarix.lightgridpro;

/**
 * Despite the HSB names, these convert between RGB and HSL (hue, saturation, lightness), each
 * component 0..1.
 */
public class ColorUtil {

		
	
    public static int HSBtoColor(float[] hsb) {
        return HSBtoColor(hsb[0], hsb[1], hsb[2]);
    }

    //hue, saturation, lightness --> ARGB color
    public static int HSBtoColor(float h, float sl, float l) {

        // Hue 1 equals hue 0; without this, sextant would be 6 and match no case, leaving gray.
        if (h == 1) //added extra check if hue is 1
            h = 0;

        float red = l;
        float green = l;
        float b = l;

        // v is the largest channel: e.g. l=0.5, s=1 gives v=1 and m=0.
        float v = (l <= 0.5f) ? (l * (1.0f + sl)) : (l + sl - l * sl);

        if (v > 0) {
            float m = l + l - v;

            float sv = (v - m) / v;
            h *= 6.0f;
            int sextant = (int) h;
            float fract = h - sextant;
            float vsf = sv * v * fract;
            float mid1 = m + vsf;
            float mid2 = v - vsf;
            switch (sextant) {
                case 0:
                    red = v;
                    green = mid1;
                    b = m;
                    break;
                case 1:
                    red = mid2;
                    green = v;
                    b = m;
                    break;
                case 2:
                    red = m;
                    green = v;
                    b = mid1;
                    break;
                case 3:
                    red = m;
                    green = mid2;
                    b = v;
                    break;
                case 4:
                    red = mid1;
                    green = m;
                    b = v;
                    break;
                case 5:
                    red = v;
                    green = m;
                    b = mid2;
                    break;
            }
        }

        // Alpha is always forced to opaque; channels are truncated, so 0.999 becomes 254.
        int color = ((0xff << 24) | (((int) (red * 255)) << 16) | (((int) (green * 255)) << 8) | ((int) (b * 255)));
        return color;
    }

    public static void colorToHsb(int color, float[] hsb) {

        //extract float
        float red = ((color >> 16) & 0xff) / 255.F;
        float green = ((color >> 8) & 0xff) / 255.F;
        float b = (color & 0xff) / 255.F;


        float h = 0f;
        float s = 1f;

        //Max of the rgb
        float l = Math.max(red, green);
        float v = Math.max(l, b);  //value

        //min of the rgb
        float m = Math.min(red, green);
        m = Math.min(m, b);


        //l becomes lightness
        l = (m + v) / 2;
        // Black has no hue; saturation is reported as 1, not 0.
        if (l <= 0.0) {
            hsb[0] = h;
            hsb[1] = s;
            hsb[2] = l;
        } else {
            float vm = v - m;

            s = vm;
            // Gray (max equals min) returns hue 0 early, which also avoids dividing by zero below.
            if (s > 0.0) {
                s /= (l <= 0.5) ? (v + m) : (2.0 - v - m);
            } else {
                hsb[0] = h;
                hsb[1] = s;
                hsb[2] = l;

                return;
            }
            float r2 = (v - red) / vm;
            float g2 = (v - green) / vm;
            float b2 = (v - b) / vm;

            if (red == v)
                h = (green == m ? 5.0f + b2 : 1.0f - g2);
            else if (green == v)
                h = (b == m ? 1.0f + r2 : 3.0f - b2);
            else
                h = (red == m ? 3.0f + g2 : 5.0f - r2);

            h /= 6.0;

            // Keeps hue in [0,1) so it round-trips with HSBtoColor.
            if (h == 1)
                h = 0;

            hsb[0] = h;
            hsb[1] = s;
            hsb[2] = l;
        }
    }
}
