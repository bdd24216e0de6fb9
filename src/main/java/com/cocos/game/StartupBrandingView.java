/*
 * Draws a native startup screen from a packaged JSON layout and images. The constructor reads
 * native-startup/branding.json and decodes four bitmaps named in it. onSizeChanged derives a scale
 * and the view's size in design units. onDraw paints in those units and records tap regions for
 * the age icon and for the registration part of the publication notice. onTouchEvent maps taps
 * back into design units, then shows the age notice dialog or opens the publication link in a
 * browser. If the JSON cannot be read, branding stays null, so only the solid colour is drawn and
 * touches are ignored.
 */
package com.cocos.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartupBrandingView extends View {
    private static final String TAG = "StartupBranding";
    /**
     * Shared by drawImage and drawNotice; each sets style, colour and size before drawing, because
     * the other one leaves them changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Design-unit regions that onDraw fills and onTouchEvent reads; they stay empty until the
     * first draw, so earlier touches match neither region.
     */
    private final RectF ageBounds = new RectF();
    private final RectF recordBounds = new RectF();
    private JSONObject branding;
    private Bitmap background;
    private Bitmap logo;
    private Bitmap age;
    private Bitmap mask;
    /**
     * Defaults used until onSizeChanged runs.
     */
    private float scale = 1f;
    private float designWidth = 640f;
    private float designHeight = 1280f;

    public StartupBrandingView(Context context) {
        super(context);
        setContentDescription("游戏启动页，适龄提示及出版信息");
        // Reads the whole asset into memory before decoding it as UTF-8.
        try (InputStream input = context.getAssets().open("native-startup/branding.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            branding = new JSONObject(output.toString("UTF-8"));
            background = image("background");
            logo = image("logo");
            age = image("age");
            mask = image("mask");
        } catch (Exception e) { Log.e(TAG, "Could not read packaged login artwork", e); }
    }

    /**
     * The entry must be an object with a "file" field, otherwise this throws; a null result from
     * decodeStream is skipped by drawImage.
     */
    private Bitmap image(String name) throws IOException, JSONException {
        try (InputStream input = getContext().getAssets()
                .open("native-startup/" + branding.getJSONObject(name).getString("file"))) {
            return BitmapFactory.decodeStream(input);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        scale = sceneScale(width, height);
        // Example: for 1080x2400 the ratio is 2.22, so scale is 1.6875, giving a design size of
        // 640 by about 1422; for 1080x1620 the scale is 1.265625, giving about 853 by 1280.
        designWidth = width / scale;
        designHeight = height / scale;
    }

    public static float sceneScale(int width, int height) {
        // Below a 1.6 height-to-width ratio, the screen is wide enough that 1280 design units must
        // fit vertically, so the smaller scale is taken; otherwise the width fills 640 units.
        if (width <= 0 || height <= 0) return 1f;
        float fullWidthScale = width / 640f;
        return (float) height / (float) width < 1.6f
                ? Math.min(fullWidthScale, height / 1280f) : fullWidthScale;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill comes first so it still shows when branding is null.
        canvas.drawColor(Color.rgb(76, 58, 154));
        if (branding == null) return;
        canvas.save();
        canvas.scale(scale, scale);
        JSONObject box = branding.optJSONObject("background");
        // The background is inset by its left value on both sides and by its top value at top and
        // bottom.
        drawImage(canvas, background, new RectF((float) box.optDouble("left"), (float) box.optDouble("top"),
                designWidth - (float) box.optDouble("left"), designHeight - (float) box.optDouble("top")));
        JSONObject logoBox = branding.optJSONObject("logo");
        float logoWidth = (float) logoBox.optDouble("width");
        // Centres the logo horizontally, then shifts it by centerX; for example a width of 400 at
        // design width 640 with centerX 0 gives left 120.
        float left = (designWidth - logoWidth) / 2f + (float) logoBox.optDouble("centerX");
        float top = (float) logoBox.optDouble("top");
        drawImage(canvas, logo, new RectF(left, top, left + logoWidth, top + (float) logoBox.optDouble("height")));
        JSONObject ageBox = branding.optJSONObject("age");
        // The same rectangle is drawn into and hit-tested in onTouchEvent.
        ageBounds.set((float) ageBox.optDouble("left"), (float) ageBox.optDouble("top"),
                (float) (ageBox.optDouble("left") + ageBox.optDouble("width")),
                (float) (ageBox.optDouble("top") + ageBox.optDouble("height")));
        drawImage(canvas, age, ageBounds);
        // The mask is anchored to the bottom and spans the full design width.
        drawImage(canvas, mask, new RectF(0, designHeight - (float) branding.optJSONObject("mask").optDouble("height"),
                designWidth, designHeight));
        drawNotice(canvas, "healthTitle", false);
        drawNotice(canvas, "healthAdvice", false);
        drawNotice(canvas, "publication", true);
        canvas.restore();
    }

    private void drawImage(Canvas canvas, Bitmap bitmap, RectF target) {
        if (bitmap == null) return;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    private void drawNotice(Canvas canvas, String key, boolean publication) {
        JSONObject box = branding.optJSONObject(key);
        String[] lines = box.optString("text").split("\n");
        float fontSize = (float) box.optDouble("fontSize"), lineHeight = (float) box.optDouble("lineHeight");
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, publication ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        if (publication) {
            // Publication text may be no wider than its box and at least 16 units clear of each
            // edge.
            float maxWidth = Math.min((float) box.optDouble("width"), designWidth - 32f);
            while (fontSize > 12f && widest(lines) > maxWidth) paint.setTextSize(--fontSize);
            // Scales the line height by the shrink ratio but keeps it at least fontSize + 2; for
            // example 30 at font 24 shrunk to 20 gives max(22, 25) = 25.
            lineHeight = Math.max(fontSize + 2f, lineHeight * fontSize / (float) box.optDouble("fontSize"));
        }
        // The box is positioned from the bottom; non-publication text is centred vertically in it,
        // while publication text starts at its top.
        float top = designHeight - (float) box.optDouble("bottom") - (float) box.optDouble("height")
                + (publication ? 0f : ((float) box.optDouble("height") - lines.length * lineHeight) / 2f);
        // ascent is negative, so this places the baseline to centre the glyphs within the first
        // line slot.
        float baseline = top + (lineHeight - (paint.ascent() + paint.descent())) / 2f;
        for (int index = 0; index < lines.length; ++index) {
            // A black 2-unit stroke followed by a white fill gives outlined text.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(Color.BLACK);
            canvas.drawText(lines[index], designWidth / 2f, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(lines[index], designWidth / 2f, baseline, paint);
            if (publication && index == lines.length - 1) {
                // The tappable part runs from "备案号" to the end of the last line; since lines are
                // centred, its right edge is the centre plus half the line width.
                String numberAndOrg = lines[index].substring(lines[index].indexOf("备案号"));
                float lineEnd = designWidth / 2f + paint.measureText(lines[index]) / 2f;
                // The region extends 8 units below the descent to make the tap target larger.
                recordBounds.set(lineEnd - paint.measureText(numberAndOrg), baseline + paint.ascent(),
                        lineEnd, baseline + paint.descent() + 8f);
                paint.setStrokeWidth(1f);
                canvas.drawLine(recordBounds.left, baseline + 2f, recordBounds.right, baseline + 2f, paint);
            }
            baseline += lineHeight;
        }
    }

    private float widest(String[] lines) {
        float result = 0f;
        for (String line : lines) result = Math.max(result, paint.measureText(line));
        return result;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Divides by the same scale onDraw used, so the coordinates match the stored regions.
        float designX = event.getX() / scale, designY = event.getY() / scale;
        // Returning false outside both regions lets the touch go elsewhere, while returning true
        // on the down event inside a region is what brings the later up event here.
        if (branding == null || (!ageBounds.contains(designX, designY)
                && !recordBounds.contains(designX, designY))) return false;
        // Only the up event acts, and its position decides which region is handled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            if (ageBounds.contains(designX, designY)) {
                new AlertDialog.Builder(getContext()).setTitle("适龄提示")
                        .setMessage(branding.optString("ageNotice"))
                        .setPositiveButton("我知道了", null).show();
            } else {
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(branding.optJSONObject("publication").optString("link")));
                    getContext().startActivity(browser);
                } catch (Exception e) { Log.e(TAG, "Could not open registration page", e); }
            }
        }
        return true;
    }

    /**
     * Returns true whether or not a click listener is set.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
