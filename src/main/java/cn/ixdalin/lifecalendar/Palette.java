/*
 * Reads the saved app and widget accent colours and derives related colours from them. These are
 * linear blends and a black or white foreground, chosen by relative luminance so that text on the
 * accent stays readable.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.graphics.Color;

public final class Palette {
    public static final int DEFAULT=0xFF718696;
    public static final int[] MORANDI=new int[]{0xFF718696,0xFF82978B,0xFF94889F,0xFFB08F91,0xFFB5A38B,0xFF95918B};
    public static int accent(Context context){return context.getSharedPreferences("settings",Context.MODE_PRIVATE).getInt("accent",DEFAULT);}

    public static int widgetAccent(Context context){return context.getSharedPreferences("settings",Context.MODE_PRIVATE).getInt("widgetAccent",DEFAULT);}

    /**
     * Blends each channel linearly, so ratio 0 gives a and 1 gives b. Alpha is dropped, so the
     * result is opaque.
     */
    public static int mix(int a,int b,float ratio){
        return Color.rgb(
                Math.round(Color.red(a)*(1-ratio)+Color.red(b)*ratio),
                Math.round(Color.green(a)*(1-ratio)+Color.green(b)*ratio),
                Math.round(Color.blue(a)*(1-ratio)+Color.blue(b)*ratio));
    }

    public static int onAccent(int color){
        // 按相对亮度在黑字与白字之间选对比度更高的一种
        double luminance=0.2126*channel(Color.red(color))+0.7152*channel(Color.green(color))+0.0722*channel(Color.blue(color));
        // At luminance 0.179, contrast against black and against white is equal.
        return luminance>0.179 ? Color.BLACK : Color.WHITE;
    }

    // 浅色强调色作文字时向黑色混合 45% 以加深
    public static int textAccent(int accent){
        return onAccent(accent)==Color.WHITE?accent:mix(accent,Color.BLACK,0.45f);
    }

    /**
     * Converts an sRGB channel in 0–255 to linear light before it is weighted.
     */
    private static double channel(int value){
        double c=value/255.0;
        return c<=0.04045 ? c/12.92 : Math.pow((c+0.055)/1.055,2.4);
    }
}
