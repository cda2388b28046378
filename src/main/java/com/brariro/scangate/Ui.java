/*
 * Holds the app's palette as mutable statics and builds styled Views from it. brand() runs at most
 * once per process: it reads an optional company.json asset and, if that file gives an https feed,
 * stores the company identity. It then replaces the accent colours, and also the surface and text
 * colours when the brand background is dark enough. Every factory reads the statics when it is
 * called, so views built before brand() keep the default colours. Small helpers such as dp, alpha
 * and mix feed the factories, and input() combines column, dialog and show into a validated text
 * prompt.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONObject;

/** All colours of the app's look (dark blue surfaces, cyan/violet/magenta
 *  accent gradients) plus the small View factories so the screens themselves
 *  read as one calm flow. */
final class Ui {

    // Identity, opt-in from assets/company.json — a normal ScanGate build has
    // an empty feed and keeps this palette.
    static String companyId = "";
    static String companyName = "";
    /**
     * Non-empty only after brand() accepted an https feed; company() and updateUrl() depend on
     * this field alone.
     */
    static String companyFeed = "";

    /** Read assets/company.json once (a missing file = a normal ScanGate
     *  build with the defaults) and apply the brand palette. */
    static void brand(Context context) {
        // The flag is set before anything is read, so a missing or broken file is never retried
        // and later calls return at once even when branding failed.
        if (branded) return;
        branded = true;
        // open throws when the asset is absent, which lands in the catch and leaves every default
        // in place.
        try (InputStream in = context.getAssets().open("company.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
            JSONObject doc = new JSONObject(buffer.toString("UTF-8"));
            String feed = doc.optString("feed");
            // A missing feed key comes back from optString as an empty string, so it fails this
            // test too; the whole file is then ignored and identity and colours keep their
            // defaults.
            if (!feed.startsWith("https://")) return;
            companyId = doc.optString("id");
            companyName = doc.optString("name");
            companyFeed = feed;
            JSONObject colors = doc.optJSONObject("colors");
            // Without a colors object the identity is still kept, but the palette stays unchanged.
            if (colors == null) return;
            // Accents always follow the brand; surfaces only when its background is dark.
            int background = color(colors, "bg", BG);
            // Luminance runs 0..1; e.g. the default BG 0xFF050912 gives about 0.003, mid grey
            // #808080 about 0.22 (both count as dark), white gives 1.0.
            boolean dark = luminance(background) < 0.25;
            // Each accent keeps its current value when its key is missing or is not in #RRGGBB
            // form.
            CYAN = color(colors, "accent", CYAN);
            VIOLET = color(colors, "accent2", VIOLET);
            MAGENTA = color(colors, "accent3", MAGENTA);
            if (dark) {
                BG = background;
                PANEL = color(colors, "surface", PANEL);
                // PANEL is assigned first, so the blend uses the brand surface and mixes 35% of
                // the line colour into it; with no line key, the current PANEL2 is the mix
                // partner.
                PANEL2 = mix(PANEL, color(colors, "line", PANEL2), 0.35f);
                TEXT = color(colors, "text", TEXT);
                MUTED = color(colors, "text_dim", MUTED);
            }
        } catch (Exception e) { /* no brand file = normal ScanGate */ }
    }

    /**
     * False in an unbranded build, where companyFeed stays empty.
     */
    static boolean company() { return !companyFeed.isEmpty(); }

    /** Where the own-update check looks: the manager's feed for branded
     *  builds, the ScanGate feed otherwise. */
    static String updateUrl() {
        // The path is appended to the feed with no separator added, so the feed value has to carry
        // its own trailing slash.
        return company() ? companyFeed + "download/latest.json"
                : "https://updates.example/download/latest.json";
    }
    /**
     * Set on the first brand() call, whatever that call's outcome.
     */
    private static boolean branded;

    /**
     * Accepts only # followed by exactly six hex digits and forces full alpha; e.g. "#1A2B3C"
     * gives 0xFF1A2B3C, while "#abc", "1A2B3C" or an eight-digit value return the fallback.
     */
    private static int color(JSONObject colors, String key, int fallback) {
        String hex = colors.optString(key);
        return hex.matches("#[0-9a-fA-F]{6}")
                ? 0xFF000000 | Integer.parseInt(hex.substring(1), 16) : fallback;
    }

    /**
     * Relative luminance of an ARGB int, ignoring alpha: each channel is scaled to 0..1 and
     * linearised, then weighted 0.2126/0.7152/0.0722 for red, green and blue. Small values are
     * divided by 12.92, larger ones go through the 2.4-power curve. Black gives 0 and white gives
     * 1.
     */
    static double luminance(int c) {
        double[] rgb = {((c >> 16) & 0xff) / 255.0, ((c >> 8) & 0xff) / 255.0, (c & 0xff) / 255.0};
        for (int i = 0; i < 3; i++)
            rgb[i] = rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
    }

    /**
     * BG, PANEL, PANEL2, TEXT, MUTED and the three accents are non-final so brand() can replace
     * them; LINE, LINE_STRONG, OK, WARN and BAD are fixed in every build.
     */
    static int BG = 0xFF050912;        // background
    /**
     * Both line colours carry their own alpha, so they tint whatever surface lies beneath them.
     */
    static final int LINE = 0x1F8CC8FF;    // cards, hairlines
    static final int LINE_STRONG = 0x428CC8FF; // borders, outline buttons
    static int PANEL = 0xFF0C1220;     // cards
    static int PANEL2 = 0xFF111A2C;
    static int TEXT = 0xFFE8EEF6;
    static int MUTED = 0xFF8794A8;
    static final int OK = 0xFF2BFFA3;
    static final int WARN = 0xFFFFC24D;
    static final int BAD = 0xFFFF4D6D;
    static int CYAN = 0xFF00E5FF;     // gradients, active states
    static int VIOLET = 0xFF7C4DFF;
    static int MAGENTA = 0xFFFF2BD6;

    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    private Ui() {}

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest; e.g. 16dp at
     * density 2.0 gives 32.
     */
    static int dp(Context c, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, c.getResources().getDisplayMetrics()));
    }

    /** Translucent variant of a colour. */
    static int alpha(int color, int alpha) {
        // Swaps only the alpha byte and keeps RGB; alpha is expected in 0..255, e.g. alpha(CYAN,
        // 0x26) with the default CYAN gives 0x2600E5FF.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Linear mix of two colours, t in 0..1. */
    static int mix(int a, int b, float t) {
        // Each channel is interpolated and truncated toward zero; the inputs' alpha is dropped and
        // the result is opaque. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127 per
        // channel, which is 0xFF7F7F7F.
        int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return 0xFF000000
                | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }

    static TextView text(Context c, String value, float sp, int color) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    static TextView bold(Context c, String value, float sp, int color) {
        TextView view = text(c, value, sp, color);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * Returns the same view so it can wrap text() or bold() inline; overlong text ends in an
     * ellipsis.
     */
    static TextView single(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Single-line title painted across the cyan→violet→magenta brand scale. */
    static TextView gradientTitle(Context c, String value, float sp) {
        // The shader depends on the measured text width, so it is rebuilt whenever the size
        // changes. It spans the text itself rather than the view, and it reads CYAN and MAGENTA at
        // layout time.
        TextView view = new TextView(c) {
            @Override
            protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                super.onSizeChanged(w, h, oldW, oldH);
                // The width floor of 1 keeps the gradient's start and end points apart even for an
                // empty title.
                float width = Math.max(1f, getPaint().measureText(getText().toString()));
                getPaint().setShader(new LinearGradient(0, 0, width, 0,
                        new int[]{CYAN, 0xFF8A7DFF, MAGENTA},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            }
        };
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // This solid colour applies only until the first size change installs the shader.
        view.setTextColor(TEXT);
        view.setSingleLine(true);
        return view;
    }

    static Drawable icon(Context c, int resId, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        Drawable drawable = c.getDrawable(resId).mutate();
        drawable.setTint(color);
        return drawable;
    }

    static ImageButton iconButton(Context c, int resId, String description, View.OnClickListener onClick) {
        ImageButton button = new ImageButton(c);
        button.setImageResource(resId);
        button.setImageTintList(ColorStateList.valueOf(TEXT));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(ripple(c, true));
        button.setOnClickListener(onClick);
        // A 48dp square; the params are LinearLayout ones, so the button expects a LinearLayout
        // parent.
        int side = dp(c, 48);
        button.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        return button;
    }

    /** The platform press-ripple for a control background. */
    static Drawable ripple(Context c, boolean borderless) {
        TypedValue value = new TypedValue();
        // The chosen theme attribute decides whether the press effect is clipped to the view
        // bounds; resolveAttribute writes the matching drawable resource into value.
        c.getTheme().resolveAttribute(borderless
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground, value, true);
        return c.getDrawable(value.resourceId);
    }

    static GradientDrawable rounded(int fill, float radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // With a width of 0 or less, the shape gets no outline and the stroke colour is ignored.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }

    /** Primary = gradient fill (the one confident action), false = outline. */
    static TextView button(Context c, String label, boolean primary, View.OnClickListener onClick) {
        // Primary labels are drawn in BG to contrast with the bright gradient; outline buttons use
        // TEXT over a transparent fill.
        TextView view = bold(c, label, 15, primary ? BG : TEXT);
        view.setGravity(Gravity.CENTER);
        int horizontal = dp(c, 18), vertical = dp(c, 10);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        Drawable background;
        if (primary) {
            GradientDrawable gradient =
                    new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{CYAN, VIOLET});
            gradient.setCornerRadius(dp(c, 12));
            background = gradient;
        } else {
            background = rounded(0x00000000, dp(c, 12), LINE_STRONG, dp(c, 1));
        }
        // Tonal press ripple, bounded to the pill.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), background, null));
        view.setOnClickListener(onClick);
        // The 44dp minimum keeps short labels tall enough to tap.
        view.setMinHeight(dp(c, 44));
        return view;
    }

    /** Filter pill: tinted fill + cyan outline when selected. */
    static TextView chip(Context c, String label, View.OnClickListener onClick) {
        TextView view = text(c, label, 14, TEXT);
        view.setGravity(Gravity.CENTER);
        int horizontal = dp(c, 14), vertical = dp(c, 7);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        view.setOnClickListener(onClick);
        // Starts unselected; callers later flip the look with setChip on the same view.
        setChip(view, false);
        return view;
    }

    static void setChip(TextView view, boolean selected) {
        Context c = view.getContext();
        // Builds a fresh background on every call, so the state can be toggled freely. Selected
        // gives a CYAN fill at alpha 0x26 with a CYAN stroke; unselected gives a clear fill with a
        // LINE_STRONG stroke.
        Drawable background = rounded(
                selected ? alpha(CYAN, 0x26) : 0x00000000, dp(c, 18),
                selected ? CYAN : LINE_STRONG, dp(c, 1));
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), background, null));
        view.setTextColor(selected ? CYAN : TEXT);
    }

    static View spacer(Context c) {
        View view = new View(c);
        // Zero width with weight 1 takes up the leftover space in a horizontal LinearLayout and
        // pushes later children to the far end.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        return view;
    }

    static LinearLayout row(Context c) {
        LinearLayout view = new LinearLayout(c);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static LinearLayout column(Context c) {
        LinearLayout view = new LinearLayout(c);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    static void toast(Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }

    /** An AlertDialog builder with the given title. */
    static AlertDialog.Builder dialog(Context c, String title) {
        return new AlertDialog.Builder(c).setTitle(title);
    }

    /** Shows the dialog and tints its buttons to the interface colour. */
    static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The buttons can be fetched only once the dialog is showing, so the tint is applied in
        // this listener; a button the builder never set comes back null and is skipped.
        dialog.setOnShowListener(shown -> {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null) button.setTextColor(CYAN);
            }
        });
        dialog.show();
        return dialog;
    }

    /** Keeps the view clear of the status/navigation bars and cutouts: edges
     *  flagged true grow their padding by the matching inset (current on every
     *  inset pass). Call on a multi-pixel content container, not a bare icon. */
    static void insets(View view, boolean start, boolean top, boolean end, boolean bottom) {
        // The padding is captured once, here, and each pass adds insets to these originals.
        // Repeated passes therefore never accumulate, and padding set on the view later is
        // overwritten.
        int l = view.getPaddingLeft(), t = view.getPaddingTop();
        int r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(l + (start ? insets.left : 0), t + (top ? insets.top : 0),
                    r + (end ? insets.right : 0), b + (bottom ? insets.bottom : 0));
            // Returned unconsumed, so child views still receive the insets.
            return windowInsets;
        });
        // Starts a first pass now instead of waiting for the next inset dispatch.
        view.requestApplyInsets();
    }

    /** Opts the hosting Activity into edge-to-edge with transparent status and
     *  navigation bars; content is brought in with insets() padding. */
    static void edgeToEdge(Activity activity) {
        // Content now draws under the bars, so each container must pad itself through insets().
        activity.getWindow().setDecorFitsSystemWindows(false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    static ColorDrawable color(int color) {
        return new ColorDrawable(color);
    }

    /** Name input dialog. selectStem pre-selects the name without its
     *  extension; the validator returns an error message or null (-> close). */
    static void input(Activity activity, String title, String initial,
                      boolean selectStem, String actionLabel,
                      Function<String, String> validate) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setText(initial);
        field.setTextColor(TEXT);
        field.setBackgroundTintList(ColorStateList.valueOf(CYAN));
        // Only a dot after the first character marks a stem. For example, "scan.pdf" selects
        // "scan" (0..4), while ".hidden", a name without a dot, or selectStem false selects the
        // whole text.
        int dot = selectStem ? initial.lastIndexOf('.') : -1;
        field.setSelection(0, dot > 0 ? dot : initial.length());

        LinearLayout box = column(activity); // margins around the field
        int pad = dp(activity, 20);
        box.setPadding(pad, dp(activity, 8), pad, 0);
        box.addView(field, new LinearLayout.LayoutParams(MATCH, WRAP));

        // The positive button gets a null listener here and is replaced below, so a failed
        // validation does not close the dialog the way the default handler would.
        AlertDialog dialog = Ui.show(dialog(activity, title)
                .setView(box).setPositiveButton(actionLabel, null)
                .setNegativeButton("Abbrechen", null));
        // getButton returns the button here because show() has already displayed the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The validator sees trimmed text; null closes the dialog, and any other string
            // becomes the field's error while the dialog stays open.
            String error = validate.apply(field.getText().toString().trim());
            if (error == null) dialog.dismiss();
            else field.setError(error);
        });
        field.requestFocus();
        // Asks for the keyboard together with the dialog; skipped when the dialog has no window.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /** Small-caps section label (ls 0.08em, uppercase). */
    static TextView caption(Context c, String value) {
        // Upper-casing uses German rules whatever the device locale; e.g. "maße" becomes "MASSE".
        TextView view = bold(c, value.toUpperCase(Locale.GERMANY), 12, MUTED);
        view.setLetterSpacing(0.08f);
        return view;
    }

    /** Card with 18dp radius, 1px line stroke and 16dp padding. */
    static LinearLayout card(Context c) {
        LinearLayout view = column(c);
        // PANEL fill with the translucent LINE stroke; the padding keeps children clear of the
        // rounded corners.
        view.setBackground(rounded(PANEL, dp(c, 18), LINE, dp(c, 1)));
        int pad = dp(c, 16);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Layout params with dp margins (left, top, right, bottom). */
    static LinearLayout.LayoutParams margins(Context c, int left, int top, int right, int bottom) {
        // Fills the parent's width and wraps the height; all four margins are converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.setMargins(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
        return params;
    }
}
