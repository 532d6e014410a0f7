/*
 * Loads the editor's typefaces and works out text size and side margins from the physical screen.
 * ScreenInfo measures the display in pixels, dp, sp and centimetres, using the full panel size on
 * older API levels. getFontSizeSp takes either a fixed dimension chosen in preferences or an
 * automatic line height that grows with the screen diagonal. getMarginPx widens the margins so a
 * column of about 66 characters is centred, which needs setCharWidth first. The two spans change a
 * run's typeface or draw it right-aligned.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

public class TypographyMetrics
{
    public Typeface boldFont;
    public Typeface boldItalicFont;
    public Typeface mediumFont;
    public Typeface mediumItalicFont;
    public Typeface semiLightFont;
    public Typeface semiLightItalicFont;
    /**
     * Stays zero until setCharWidth is called; while it is zero, getMarginPx uses only the
     * percentage margins.
     */
    public int charWidth = 0;
    private WriterApplication app;

    public static class TypefaceSpan extends MetricAffectingSpan implements MarkdownSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    public static class RightAlignedSpan extends ReplacementSpan implements MarkdownSpan {
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Draws the text so that it ends at x, extending to the left of its position.
            canvas.drawText(text, start, end, x - Math.round(paint.measureText(text, start, end)), y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Reports zero width, so the span takes no room in the line layout.
            return 0;
        }
    }

    public TypographyMetrics(WriterApplication app)
    {
        this.app = app;

        // A missing font asset makes createFromAsset throw, and construction fails with it.
        boldFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-BoldSlim.ttf");
        boldItalicFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-BoldItalicSlim.ttf");
        mediumFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-MediumSlim.ttf");
        mediumItalicFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-MediumItalicSlim.ttf");
        semiLightFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-SemiLightSlim.ttf");
        semiLightItalicFont = Typeface.createFromAsset(WriterApplication.getContext().getAssets(), "NittiPro-SemiLightItalicSlim.ttf");
    }

    private boolean isPortrait()
    {
        // Reads orientation from the application context, not from the context given to
        // ScreenInfo.
        return WriterApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public class ScreenInfo {
        public int widthPx;
        public int heightPx;
        public int widthDp;
        public int heightDp;
        public int widthSp;
        public int heightSp;
        public double widthCm;
        public double heightCm;
        public double diagonalCm;
        public double cmPerPxX;
        public double cmPerPxY;
        public double density;
        public double scaledDensity;
        public int smallestWidthDp;

        ScreenInfo(Context context) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
            scaledDensity = metrics.scaledDensity;
            widthPx = metrics.widthPixels;
            heightPx = metrics.heightPixels;
            // In this API range the raw size methods are called by reflection, so the size
            // includes the system bars; a failure keeps the metrics size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    widthPx = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    heightPx = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ex) {
                    // ignore
                }
            }
            // getRealSize does the same for the next range; from N on, the metrics values are used
            // as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                try {
                    Point point = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
                    widthPx = point.x;
                    heightPx = point.y;
                } catch (Exception ex) {
                    // ignore
                }
            }
            widthDp = (int)(widthPx / metrics.density);
            heightDp = (int)(heightPx / metrics.density);
            widthSp = (int)(widthPx / metrics.scaledDensity);
            heightSp = (int)(heightPx / metrics.scaledDensity);
            // Dividing by 0.393700787 inches per cm turns inches into cm; e.g. 1080 px at 432 dpi
            // is 2.5 in, about 6.35 cm.
            widthCm = widthPx / metrics.xdpi / 0.393700787;
            heightCm = heightPx / metrics.ydpi / 0.393700787;
            diagonalCm = Math.sqrt(Math.pow(widthCm, 2) + Math.pow(heightCm, 2));
            cmPerPxX = widthCm / widthPx;
            cmPerPxY = heightCm / heightPx;
            // The shorter side in dp, whatever the orientation; e.g. 1080x1920 px at density 3
            // gives 360.
            smallestWidthDp = (int) Math.min(heightPx / metrics.density, widthPx / metrics.density);

            // Fixed physical screen dimensions for the Nexus 4
            if (Build.MODEL.equals("Nexus 4")) {
                // These override the measured sizes. The per-pixel factors are recomputed from
                // them, while diagonalCm is set directly.
                widthCm = 6.1;
                heightCm = 11.16;
                diagonalCm = 11.85;
                cmPerPxX = widthCm / widthPx;
                cmPerPxY = heightCm / heightPx;
            }
        }

    }

    public int getFontSizeSp() {
        Context context = app.getActiveEditor();
        if (context == null) {
            context = app;
        }

        ScreenInfo screenInfo = new ScreenInfo(context);
        // "0" means automatic and "1", "3", "4" and "5" pick fixed dimensions. Any other value,
        // including "2", falls to medium.
        String fontSize = WriterApplication.getContext().preferences.getString("setting.fontSize", "0");
        switch (fontSize) {
            case "0":
                break;

            case "1":
                // A pixel dimension divided by scaledDensity gives sp.
                return (int)(context.getResources().getDimension(R.dimen.font_size_small) / screenInfo.scaledDensity);

            case "3":
                return (int)(context.getResources().getDimension(R.dimen.font_size_large) / screenInfo.scaledDensity);

            case "4":
                return (int)(context.getResources().getDimension(R.dimen.font_size_xlarge) / screenInfo.scaledDensity);

            case "5":
                return (int)(context.getResources().getDimension(R.dimen.font_size_xxlarge) / screenInfo.scaledDensity);

            default:
                // medium font size is the default size
                return (int)(context.getResources().getDimension(R.dimen.font_size_medium) / screenInfo.scaledDensity);
        }

        // Automatic size: the line height grows with the screen diagonal
        double diagonalCm = screenInfo.diagonalCm;
        // Linear in the diagonal: 17.84 cm gives 0.3348 cm, and each extra cm adds about 0.0063
        // cm.
        double lineHeightCm = (0.3348 + (diagonalCm - 17.84) * 0.00631776);

        // The line height goes to pixels through cmPerPxY, then to dp through density; e.g. 0.3348
        // cm at 0.005 cm/px is about 67 px, or 22 at density 3.
        return (int) Math.round(lineHeightCm / screenInfo.cmPerPxY / screenInfo.density);
    }
    public void setCharWidth(int charWidth) {
        this.charWidth = charWidth;
    }

    public int getMarginPx()
    {

        ScreenInfo screenInfo;

        Context context = app.getActiveEditor();
        if (context == null) {
            context = app;
        }

        screenInfo = new ScreenInfo(context);

        double width;
        // Portrait takes the shorter side and landscape the longer, whichever order the raw sizes
        // came in.
        if (isPortrait()) {
            width = Math.min(screenInfo.widthPx, screenInfo.heightPx);
        } else {
            width = Math.max(screenInfo.widthPx, screenInfo.heightPx);
        }
        double windowWidth = 66;    // ~66 characters
        double windowRatio = windowWidth * charWidth;
        double margin;

        // When the short side is 600 dp or more, each margin is about 5.3% of the width; otherwise
        // it is about 4.4%.
        if (screenInfo.smallestWidthDp >= 600) {
            margin = width * 0.053333;
        } else {
            margin = width * 0.044444;
        }

        // if our text content window is larger than specified, enlarge the margins
        if (windowRatio > 0 && (width - 2 * margin) > windowRatio){
            // Centres the text column. E.g. with width 1080 and charWidth 10, windowRatio is 660;
            // the default margin of 48 leaves 984, which exceeds 660, so the margin becomes 210.
            margin = (width - windowRatio) / 2.0;
        }

        // | m | txt | m |

        return (int) margin;
    }

}
