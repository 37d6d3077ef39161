/*
 * Builds every screen element in code from one set of color tokens, converting all sizes from dp
 * to pixels through dp. Most tappable pieces (chips, actions, icon buttons and setting rows) get
 * their pressed state from press, which puts a ripple over a rounded color shape. Icons are line
 * drawings in the nested Icon view, which scales a 24-unit grid to the view's shorter side. glyph
 * paints such a view into a bitmap so Buttons can use it as a compound drawable. Skeleton is a
 * rounded gradient placeholder. The helpers keep no state, and each call builds fresh views and
 * drawables from the given Context.
 */
package tv.welrerio.movies;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class Ui {
    /**
     * Icon kinds passed to icon, glyph, iconButton and setting. Icon.onDraw switches on them:
     * VOLUME/AUDIO, SPEED/QUALITY and DANMU/SUBTITLE share a drawing, and SETTINGS has no case of
     * its own, so it falls to the default pair of concentric circles, as does any unknown value.
     */
    static final int
            HOME = 0, GRID = 1, SAVED = 2, USER = 3, SEARCH = 4, BACK = 5,
            PLAY = 6, HISTORY = 7, ARROW = 8, REFRESH = 9, CLOSE = 10,
            SETTINGS = 11, PAUSE = 12, EXPAND = 13, BRIGHTNESS = 14,
            VOLUME = 15, SPEED = 16, QUALITY = 17, DANMU = 18,
            SUBTITLE = 19, AUDIO = 20, LOCK = 21, NEXT = 22, REWIND = 23,
            FORWARD = 24, SEND = 25, LIKE = 26, COMMENT = 27;

    // Theme interface tokens. All interface colors are defined here so screens never scatter raw values.
    static final int BG = 0xFF090909;
    static final int SURFACE = 0xFF191919;
    static final int RAISED = 0xFF262626;
    static final int ACCENT = 0xFFE50914;
    static final int TEXT = 0xFFFAFAFA;
    static final int MUTED = 0xFFA6A6A6;
    static final int LINE = 0xFF363636;
    static final int CAPTION = 0xFFE8E8E8;

    /**
     * Multiplies by the display density and rounds to whole pixels. For example, 15dp at density
     * 1.5 is 22.5, which rounds up to 23px, and 24dp at density 2.75 gives 66px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp. Each call returns a new drawable, so views never share one instance and
     * changing one background does not change another.
     */
    static GradientDrawable shape(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    // Ripple feedback over a rounded background; the opaque mask keeps the ripple inside the rounded shape.
    static Drawable press(Context c, int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape(c, color, radius), shape(c, 0xFFFFFFFF, radius));
    }

    /**
     * The size is in sp, the default unit of setTextSize. Turning off font padding makes the
     * view's height follow the glyphs, so the fixed-height chips and buttons built on this center
     * their labels evenly.
     */
    static TextView text(Context c, String s, int sp, int color, boolean medium) {
        TextView x = new TextView(c);
        x.setText(s);
        x.setTextSize(sp);
        x.setTextColor(color);
        x.setIncludeFontPadding(false);
        x.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        x.setGravity(Gravity.CENTER_VERTICAL);
        return x;
    }

    static LinearLayout row(Context c) {
        LinearLayout x = new LinearLayout(c);
        x.setOrientation(LinearLayout.HORIZONTAL);
        x.setGravity(Gravity.CENTER_VERTICAL);
        return x;
    }

    static LinearLayout column(Context c) {
        LinearLayout x = new LinearLayout(c);
        x.setOrientation(LinearLayout.VERTICAL);
        return x;
    }

    static TextView chip(Context c, String label, boolean selected, View.OnClickListener listener) {
        // The selected flag drives three things together: the bright or muted text color, the
        // medium or regular weight, and the accent or surface background. Height is left to the
        // caller's layout params.
        TextView x = text(c, label, 13, selected ? TEXT : MUTED, selected);
        x.setGravity(Gravity.CENTER);
        x.setPadding(dp(c, 15), 0, dp(c, 15), 0);
        x.setBackground(press(c, selected ? ACCENT : SURFACE, 18));
        x.setOnClickListener(listener);
        return x;
    }

    static TextView action(Context c, String label, boolean primary, View.OnClickListener listener) {
        TextView x = text(c, label, 14, TEXT, true);
        x.setGravity(Gravity.CENTER);
        x.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        // Primary actions use the accent fill and the others use the raised gray, with a tighter
        // 8dp corner than chips.
        x.setBackground(press(c, primary ? ACCENT : RAISED, 8));
        x.setOnClickListener(listener);
        return x;
    }

    /**
     * Negative sizes pass through unconverted, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) still
     * work, while zero and positive values are dp. For example, lp(c, 0, 40, 8) at density 2 gives
     * width 0, height 80px and a right margin of 16px.
     */
    static LinearLayout.LayoutParams lp(Context c, int w, int h, int right) {
        int width = w >= 0 ? dp(c, w) : w;
        int height = h >= 0 ? dp(c, h) : h;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        p.setMargins(0, 0, dp(c, right), 0);
        return p;
    }

    // Line icons drawn in code on a 24-unit grid.
    static Icon icon(Context c, int kind, int color) {
        return new Icon(c, kind, color);
    }

    static Drawable glyph(Context c, int kind, int color, int dp) {
        // The int parameter dp shadows the method name, but Java looks up methods and variables
        // separately, so dp(c, dp) still calls the conversion.
        int size = dp(c, dp);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Icon i = icon(c, kind, color);
        // The view is never attached, so layout must set its size by hand; otherwise getWidth and
        // getHeight stay 0 and onDraw scales to nothing.
        i.layout(0, 0, size, size);
        i.draw(new Canvas(b));
        BitmapDrawable d = new BitmapDrawable(c.getResources(), b);
        // setCompoundDrawables draws only drawables whose bounds are already set, so the bitmap's
        // full size is assigned here.
        d.setBounds(0, 0, size, size);
        return d;
    }

    // Icon-only button; the label is used as content description and shown on long press.
    static Button iconButton(Context c, int kind, String label, View.OnClickListener listener) {
        Button b = new Button(c);
        b.setText("");
        b.setAllCaps(false);
        // TextView and View each keep their own minimum, so both pairs are cleared; otherwise the
        // Button's default minimum size would stretch the icon-only button.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10));
        b.setBackground(press(c, 0x55363636, 22));
        b.setCompoundDrawables(glyph(c, kind, TEXT, 23), null, null, null);
        b.setContentDescription(label);
        b.setOnClickListener(listener);
        // Returning true consumes the long press, so the click listener does not also fire after
        // the toast.
        b.setOnLongClickListener(v -> {
            Toast.makeText(c, label, Toast.LENGTH_SHORT).show();
            return true;
        });
        return b;
    }

    /**
     * Lays out a 24dp icon, a text column weighted to fill the remaining width, and a 16dp
     * trailing arrow. The whole row is the click target, and the detail line is left out when it
     * is null or empty.
     */
    static LinearLayout setting(Context c, int kind, String title, String detail, View.OnClickListener listener) {
        LinearLayout r = row(c);
        r.setPadding(dp(c, 16), dp(c, 12), dp(c, 14), dp(c, 12));
        r.setBackground(press(c, SURFACE, 12));
        r.addView(icon(c, kind, TEXT), new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        LinearLayout body = column(c);
        body.setPadding(dp(c, 14), 0, dp(c, 10), 0);
        body.addView(text(c, title, 14, TEXT, true));
        if (detail != null && !detail.isEmpty()) {
            TextView d = text(c, detail, 11, MUTED, false);
            d.setPadding(0, dp(c, 6), 0, 0);
            body.addView(d);
        }
        // Width 0 with weight 1 gives the body all the space the two fixed-size icons leave.
        r.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(icon(c, ARROW, MUTED), new LinearLayout.LayoutParams(dp(c, 16), dp(c, 16)));
        r.setOnClickListener(listener);
        return r;
    }

    /**
     * kind is fixed at construction. color is read on each draw, so a changed value shows up on
     * the next redraw.
     */
    static final class Icon extends View {
        final int kind;
        int color;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context c, int kind, int color) {
            super(c);
            this.kind = kind;
            this.color = color;
            // Decorative only, so accessibility services skip it and the label comes from the
            // surrounding control.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The save count is restored at the end, so the translate and scale below do not leak
            // into the parent's drawing.
            int save = canvas.save();
            // Centers a square drawing area. For example, a 48x32 view gets size 32, a shift of
            // (8, 0) and a scale of 32/24, about 1.33.
            float size = Math.min(getWidth(), getHeight());
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            float s = size / 24f;
            canvas.scale(s, s);
            p.setColor(color);
            // Stroke width is in grid units, so it thickens in step with the icon's size.
            p.setStrokeWidth(1.7f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // The style is reset to STROKE on every draw, because the filled cases (PLAY, PAUSE,
            // NEXT and the "10" text) switch the shared paint to FILL.
            p.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            switch (kind) {
                case HOME:
                    path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10);
                    path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21); path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 9);
                    canvas.drawPath(path, p);
                    break;
                case GRID:
                    // A 2x2 grid of 6-unit squares starting at 4 and 14 on each axis.
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 2; j++) {
                            canvas.drawRoundRect(4 + i * 10, 4 + j * 10, 10 + i * 10, 10 + j * 10, 1.7f, 1.7f, p);
                        }
                    }
                    break;
                case SAVED:
                    path.moveTo(6, 4); path.lineTo(18, 4); path.lineTo(18, 21); path.lineTo(12, 17); path.lineTo(6, 21); path.close();
                    canvas.drawPath(path, p);
                    break;
                case USER:
                    canvas.drawCircle(12, 8, 4, p);
                    // Android angles run clockwise from three o'clock, so starting at 180 and
                    // sweeping 180 draws the oval's upper half as shoulders.
                    canvas.drawArc(4, 13, 20, 26, 180, 180, false, p);
                    break;
                case SEARCH:
                    canvas.drawCircle(10, 10, 6, p); canvas.drawLine(14.5f, 14.5f, 21, 21, p);
                    break;
                case BACK:
                    path.moveTo(15, 4); path.lineTo(7, 12); path.lineTo(15, 20);
                    canvas.drawPath(path, p);
                    break;
                case PLAY:
                    p.setStyle(Paint.Style.FILL); path.moveTo(8, 4); path.lineTo(20, 12); path.lineTo(8, 20); path.close(); canvas.drawPath(path, p);
                    break;
                case HISTORY:
                    canvas.drawArc(4, 4, 20, 20, 220, 300, false, p);
                    canvas.drawLine(3, 8, 3, 13, p); canvas.drawLine(3, 13, 8, 13, p);
                    canvas.drawLine(12, 7, 12, 12, p); canvas.drawLine(12, 12, 16, 14, p);
                    break;
                case ARROW:
                    canvas.drawLine(9, 5, 16, 12, p); canvas.drawLine(16, 12, 9, 19, p);
                    break;
                case REFRESH:
                    canvas.drawArc(4, 4, 20, 20, 30, 300, false, p); canvas.drawLine(20, 5, 20, 10, p); canvas.drawLine(20, 10, 15, 10, p);
                    break;
                case CLOSE:
                    canvas.drawLine(6, 6, 18, 18, p); canvas.drawLine(18, 6, 6, 18, p);
                    break;
                case PAUSE:
                    p.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6, 4, 10, 20, 1, 1, p); canvas.drawRoundRect(14, 4, 18, 20, 1, 1, p);
                    break;
                case EXPAND:
                    canvas.drawLine(4, 9, 4, 4, p); canvas.drawLine(4, 4, 9, 4, p); canvas.drawLine(15, 4, 20, 4, p); canvas.drawLine(20, 4, 20, 9, p);
                    canvas.drawLine(20, 15, 20, 20, p); canvas.drawLine(20, 20, 15, 20, p); canvas.drawLine(9, 20, 4, 20, p); canvas.drawLine(4, 20, 4, 15, p);
                    break;
                case BRIGHTNESS:
                    canvas.drawCircle(12, 12, 4, p);
                    for (int i = 0; i < 8; i++) {
                        // Steps of pi/4 give eight evenly spaced rays running from radius 7 to
                        // radius 10 around the circle.
                        double a = Math.PI * i / 4;
                        canvas.drawLine(12 + (float) Math.cos(a) * 7, 12 + (float) Math.sin(a) * 7, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, p);
                    }
                    break;
                case VOLUME:
                case AUDIO:
                    path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19); path.lineTo(7, 15); path.lineTo(3, 15); path.close();
                    canvas.drawPath(path, p); canvas.drawArc(10, 5, 20, 19, -70, 140, false, p); canvas.drawArc(12, 1, 24, 23, -60, 120, false, p);
                    break;
                case SPEED:
                case QUALITY:
                    canvas.drawCircle(12, 12, 9, p); canvas.drawLine(12, 12, 17, 7, p); canvas.drawCircle(12, 12, 1, p);
                    break;
                case DANMU:
                case SUBTITLE:
                    canvas.drawRoundRect(3, 5, 21, 19, 3, 3, p); canvas.drawLine(6, 10, 18, 10, p); canvas.drawLine(6, 14, 12, 14, p);
                    break;
                case LOCK:
                    canvas.drawRoundRect(5, 10, 19, 21, 2, 2, p); canvas.drawArc(7, 1, 17, 15, 180, 180, false, p);
                    break;
                case NEXT:
                    p.setStyle(Paint.Style.FILL); path.moveTo(5, 5); path.lineTo(16, 12); path.lineTo(5, 19); path.close(); canvas.drawPath(path, p); canvas.drawRect(18, 5, 20, 19, p);
                    break;
                case REWIND:
                case FORWARD:
                    // Both draw a 300-degree ring, starting at 210 or 30 degrees, so the 60-degree
                    // gap sits on opposite sides for the two directions.
                    canvas.drawArc(3, 3, 21, 21, kind == REWIND ? 210 : 30, 300, false, p);
                    // Text size 8 is in grid units because the canvas is already scaled. Center
                    // alignment places "10" around x = 12.
                    p.setStyle(Paint.Style.FILL); p.setTextSize(8); p.setTextAlign(Paint.Align.CENTER); canvas.drawText("10", 12, 15, p);
                    break;
                case SEND:
                    path.moveTo(3, 3); path.lineTo(21, 12); path.lineTo(3, 21); path.lineTo(7, 12); path.close(); canvas.drawPath(path, p);
                    canvas.drawLine(7, 12, 21, 12, p);
                    break;
                case LIKE:
                    path.moveTo(12, 21); path.cubicTo(3, 15, 1, 9, 5, 5); path.cubicTo(8, 2, 11, 4, 12, 7); path.cubicTo(13, 4, 16, 2, 19, 5); path.cubicTo(23, 9, 21, 15, 12, 21);
                    canvas.drawPath(path, p);
                    break;
                case COMMENT:
                    canvas.drawRoundRect(3, 4, 21, 18, 3, 3, p); path.moveTo(8, 18); path.lineTo(6, 22); path.lineTo(13, 18); canvas.drawPath(path, p);
                    canvas.drawLine(7, 9, 17, 9, p); canvas.drawLine(7, 13, 14, 13, p);
                    break;
                default:
                    canvas.drawCircle(12, 12, 7, p); canvas.drawCircle(12, 12, 2, p);
                    break;
            }
            canvas.restoreToCount(save);
        }
    }

    // Placeholder shown while content is loading.
    static final class Skeleton extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Skeleton(Context c) {
            super(c);
            // Clipping to the outline of the rounded background keeps the rectangle painted in
            // onDraw inside its corners.
            setBackground(shape(c, SURFACE, 12));
            setClipToOutline(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The shader is rebuilt on each draw from the current size. Passing null positions
            // spaces the three colors evenly along the diagonal from the top-left corner to the
            // bottom-right.
            p.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{SURFACE, RAISED, SURFACE}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
    }
}
