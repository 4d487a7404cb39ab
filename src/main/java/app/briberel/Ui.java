/*
 * Stateless static helpers for an Android app whose screens are built in code rather than from
 * layouts. The helpers cover a fixed dark palette, factories for rounded, oval, gradient and
 * ripple drawables, and builders that return configured framework widgets. Other helpers map raw
 * source, direction and role strings to colors, icons and localized labels, and format durations,
 * file sizes and dates. Widget builders compose the drawable helpers, and `iconButton` and `pill`
 * store their inner view as the tag so callers can update it later. Date helpers use `locale(c)`
 * and the default-time-zone `Calendar`, and `startOfDay` and `sameDay` back both `dayLabel` and
 * `dayKey` grouping.
 */
package app.briberel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.LocaleList;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * UI primitives + formatting helpers.
 * Everything here is pure view/format code built from framework widgets and
 * programmatically built drawables.
 */
final class Ui {
  /**
   * The private constructor blocks instantiation, so every member is used statically.
   */
  private Ui() {
  }

  // Palette.
  static final int BG = 0xFF070C17;
  static final int SURFACE = 0xFF0F1828;
  static final int SURFACE_2 = 0xFF162136;
  static final int SURFACE_3 = 0xFF1E2B45;
  static final int STROKE = 0xFF1F2C47;
  static final int INK = 0xFFEEF3FF;
  static final int INK_2 = 0xFFC5CFE4;
  static final int MUTED = 0xFF8592AF;
  static final int FAINT = 0xFF56627E;
  static final int ACCENT = 0xFF3DDCB0;
  /** Foreground ink sitting on a solid ACCENT fill (primary buttons). */
  static final int ACCENT_INK = 0xFF03251C;
  static final int SIGNAL = 0xFF5A8DFF;
  static final int AMBER = 0xFFFFC266;
  static final int DANGER = 0xFFFF6B7D;
  static final int OUTGOING = 0xFF7AA7FF;
  static final int RECORD = 0xFFFF4D5E;

  // Messenger brand colors.
  static final int VIBER = 0xFF8F7CFF;
  static final int WHATSAPP = 0xFF2BD46F;
  static final int TELEGRAM = 0xFF3BB0E8;
  static final int MESSENGER = 0xFF4C8DFF;

  // Font weights for text().
  static final int REGULAR = 0;
  static final int MEDIUM = 1;
  static final int BOLD = 2;

  /** Avatar fill palette — stable per contact so rows stay recognizable. */
  private static final int[] AVATARS = {
      0xFF3B5BA9, 0xFF6A4BB0, 0xFF0F7F73, 0xFF9C4A6A,
      0xFF8A6A1F, 0xFF2F7DA6, 0xFF7A3F9E, 0xFF3F8C4E,
  };

  // ── Metrics / drawables ───────────────────────────────────────────────

  static int dp(Context c, float v) {
    // Scales by display density and rounds to the nearest pixel; for example, 16dp at density 2.75
    // gives 44px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  static int alpha(int color, float a) {
    // Clamps the fraction to 0..1, scales it to 0..255 and replaces only the top byte; for
    // example, alpha(ACCENT, 0.16f) gives round(40.8)=41=0x29, so 0x293DDCB0.
    int alpha = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
    return (color & 0x00FFFFFF) | (alpha << 24);
  }

  static GradientDrawable rect(int color, float radiusPx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radiusPx);
    return d;
  }

  static GradientDrawable rect(int color, float radiusPx, int stroke, int width) {
    GradientDrawable d = rect(color, radiusPx);
    // A width of zero or less skips the stroke, so callers can pass 0 to get a borderless shape.
    if (width > 0) {
      d.setStroke(width, stroke);
    }
    return d;
  }

  /** Rounded only on the top corners — for bottom sheets. */
  static GradientDrawable topRounded(int color, float radiusPx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    // The array holds four x/y radius pairs in the order top-left, top-right, bottom-right,
    // bottom-left, so only the top two corners are rounded.
    d.setCornerRadii(new float[] {radiusPx, radiusPx, radiusPx, radiusPx, 0, 0, 0, 0});
    return d;
  }

  static GradientDrawable oval(int color) {
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    d.setColor(color);
    return d;
  }

  static GradientDrawable gradient(int topLeft, int bottomRight, float radiusPx) {
    // TL_BR runs the two colors diagonally from the top-left corner to the bottom-right corner.
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] {topLeft, bottomRight});
    d.setCornerRadius(radiusPx);
    return d;
  }

  /** Ripple over content drawable; mask is a solid shape of the same size. */
  static Drawable ripple(Drawable content, float radiusPx) {
    // The mask only limits where the ripple may draw, so its white fill is never shown; it keeps
    // the translucent ripple inside the same rounded corners as the content.
    return new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF), content, rect(Color.WHITE, radiusPx));
  }

  static Drawable rippleOval(int color) {
    // Both the content and the mask are ovals, so the press ripple stays inside the circle.
    return new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), oval(color), oval(Color.WHITE));
  }

  // ── Widget factories ──────────────────────────────────────────────────

  /** Plain themed text (font weight 0=regular 1=medium 2=bold). */
  static TextView text(Context c, CharSequence value, float sp, int color, int weight) {
    TextView t = new TextView(c);
    t.setText(value);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setIncludeFontPadding(true);
    // Any weight other than BOLD or MEDIUM, including unexpected values, falls back to regular
    // sans-serif.
    if (weight == BOLD) {
      t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    } else if (weight == MEDIUM) {
      t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    } else {
      t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
    return t;
  }

  static TextView singleLine(TextView t) {
    t.setSingleLine(true);
    // Long text is cut to one line and ends with an ellipsis instead of wrapping.
    t.setEllipsize(TextUtils.TruncateAt.END);
    return t;
  }

  /** A tinted icon, fitted to its view instead of clipped. */
  static ImageView icon(Context c, int drawableRes, int color) {
    ImageView v = new ImageView(c);
    v.setImageResource(drawableRes);
    v.setImageTintList(ColorStateList.valueOf(color));
    // FIT_CENTER scales the drawable to fit while keeping its aspect ratio.
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    return v;
  }

  /** Round icon button with ripple; the icon view is stored as the tag. */
  static FrameLayout iconButton(Context c, int drawableRes, int iconColor, int bg, int sizeDp, int iconDp, String desc) {
    FrameLayout b = new FrameLayout(c);
    b.setBackground(rippleOval(bg));
    b.setClickable(true);
    b.setFocusable(true);
    b.setContentDescription(desc);
    ImageView icon = icon(c, drawableRes, iconColor);
    // The icon is centered at a fixed iconDp square, independent of the outer button size.
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp), Gravity.CENTER);
    b.addView(icon, ip);
    // Callers can get the ImageView back through getTag() to swap or retint the icon.
    b.setTag(icon);
    // The outer size is set with LinearLayout params, which suits the row and column containers
    // built by this class.
    b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
    return b;
  }

  /** Pill button: optional leading icon + label; the label view is stored as the tag. */
  static LinearLayout pill(Context c, int drawableRes, String label, int fg, int bg, float heightDp) {
    LinearLayout p = new LinearLayout(c);
    p.setOrientation(LinearLayout.HORIZONTAL);
    p.setGravity(Gravity.CENTER);
    p.setPadding(dp(c, 16), 0, dp(c, 16), 0);
    // The corner radius equals the full height value, which is at least half the height, so the
    // ends come out fully rounded; the pill's actual height still comes from the caller's layout
    // params.
    p.setBackground(ripple(rect(bg, dp(c, heightDp)), dp(c, heightDp)));
    p.setClickable(true);
    p.setFocusable(true);
    // Passing 0 as the resource means the pill has a label only.
    if (drawableRes != 0) {
      ImageView icon = icon(c, drawableRes, fg);
      LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18));
      ip.rightMargin = dp(c, 8);
      p.addView(icon, ip);
    }
    TextView t = text(c, label, 14.5f, fg, MEDIUM);
    t.setSingleLine(true);
    p.addView(t);
    // The label TextView is the tag, so callers can change the text later.
    p.setTag(t);
    return p;
  }

  /** Horizontal LinearLayout helper. */
  static LinearLayout row(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    // Children are vertically centered, so icons and text of different heights line up.
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  static LinearLayout column(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  static LinearLayout.LayoutParams lp(int w, int h) {
    return new LinearLayout.LayoutParams(w, h);
  }

  static LinearLayout.LayoutParams weight(float w) {
    // A zero width with a weight makes children share the leftover width in proportion to their
    // weights.
    return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
  }

  static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
    p.setMargins(l, t, r, b);
    return p;
  }

  static View spacer(Context c, int wDp, int hDp) {
    View v = new View(c);
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, wDp), dp(c, hDp)));
    return v;
  }

  // ── Source / call branding ────────────────────────────────────────────

  /** Accent color for a recording source. */
  static int sourceColor(String source) {
    // Lowercasing with Locale.ROOT keeps matching independent of the device language. Null and
    // empty sources are treated like "sim".
    String s = source == null ? "" : source.toLowerCase(Locale.ROOT);
    if (s.isEmpty() || s.equals("sim")) {
      return ACCENT;
    }
    // The checks use contains and the first match wins, so "Facebook Messenger" maps to MESSENGER
    // and a string containing both "viber" and "whatsapp" maps to VIBER. Unmatched names get the
    // fixed fallback color.
    if (s.contains("viber")) {
      return VIBER;
    }
    if (s.contains("whatsapp")) {
      return WHATSAPP;
    }
    if (s.contains("telegram")) {
      return TELEGRAM;
    }
    if (s.contains("signal")) {
      return SIGNAL;
    }
    if (s.contains("messenger")) {
      return MESSENGER;
    }
    return 0xFFB58CFF;
  }

  /** Icon for a recording source: messenger bubble for a named source, otherwise SIM. */
  static int sourceIcon(String source) {
    // Unlike sourceColor, only null, empty or a case-insensitive "SIM" gives the SIM icon. Every
    // other value gets the bubble, including generic labels such as "Online call".
    boolean messenger = source != null && !source.isEmpty() && !"SIM".equalsIgnoreCase(source);
    return messenger ? R.drawable.ic_bubble : R.drawable.ic_sim;
  }

  /** Icon vector for a call direction. */
  static int directionIcon(String direction) {
    // Matching is exact and case-sensitive, so "Missed" and unknown values get the generic call
    // icon.
    if ("Outgoing".equals(direction)) {
      return R.drawable.ic_call_out;
    }
    if ("Incoming".equals(direction)) {
      return R.drawable.ic_call_in;
    }
    return R.drawable.ic_call;
  }

  /** Tint for a call direction badge. */
  static int directionColor(String direction) {
    // "Incoming" and any unrecognized direction share the ACCENT tint.
    if ("Outgoing".equals(direction)) {
      return OUTGOING;
    }
    if ("Missed".equals(direction)) {
      return DANGER;
    }
    return ACCENT;
  }

  /** Leading icon for a role (0 = none). */
  static int roleIcon(String role) {
    // Roles match exactly and are case-sensitive; 0 tells roleChip to add no icon.
    if ("superadmin".equals(role)) {
      return R.drawable.ic_crown;
    }
    if ("admin".equals(role)) {
      return R.drawable.ic_admin;
    }
    if ("vip".equals(role)) {
      return R.drawable.ic_vip;
    }
    return 0;
  }

  /** Chip color for a role. */
  static int roleColor(String role) {
    // Unknown or null roles get the MUTED chip color.
    if ("superadmin".equals(role)) {
      return 0xFFFFC94D;
    }
    if ("admin".equals(role)) {
      return ACCENT;
    }
    if ("vip".equals(role)) {
      return 0xFFB79CFF;
    }
    return MUTED;
  }

  /** Role pill — an optional leading icon plus a small bold label. */
  static LinearLayout roleChip(Context c, String role, String label) {
    LinearLayout row = row(c);
    int color = roleColor(role);
    row.setPadding(dp(c, 7), dp(c, 2), dp(c, 8), dp(c, 2));
    // The background is the role color at 16% alpha behind the full-strength icon and label.
    row.setBackground(rect(alpha(color, 0.16f), dp(c, 10)));
    int res = roleIcon(role);
    if (res != 0) {
      row.addView(icon(c, res, color), lp(dp(c, 12), dp(c, 12)));
    }
    TextView chip = text(c, label, 10.5f, color, BOLD);
    chip.setLetterSpacing(0.04f);
    // -2 is WRAP_CONTENT for both sizes. The 4dp left margin separates the label from the icon and
    // is applied even when there is no icon.
    row.addView(chip, margins(lp(-2, -2), dp(c, 4), 0, 0, 0));
    return row;
  }

  /** Stable avatar color derived from a name/number. */
  static int avatarColor(String seed) {
    int hash = seed == null ? 0 : seed.hashCode();
    // hashCode can be negative, so the remainder falls in -7..7 and abs maps it to a valid index;
    // for example, hash -13 gives -5, then index 5. A null seed always gets index 0.
    return AVATARS[Math.abs(hash % AVATARS.length)];
  }

  /** Initials: first letter of up to two words, phone-number-like text → '#'. */
  static String initials(String name) {
    if (name == null) {
      return "?";
    }
    String trimmed = name.trim();
    if (trimmed.isEmpty()) {
      return "?";
    }
    // Text made only of digits, plus signs, spaces, parentheses and hyphens counts as a phone
    // number and shows "#".
    if (trimmed.matches("^[+0-9 ()\\-]+$")) {
      return "#";
    }
    String[] parts = trimmed.split("\\s+");
    StringBuilder sb = new StringBuilder();
    // A single-word name yields one letter; otherwise the loop stops at two chars, so "anna maria
    // lee" gives "AM". Reading code points keeps surrogate pairs whole.
    for (String p : parts) {
      if (!p.isEmpty()) {
        sb.appendCodePoint(Character.toUpperCase(p.codePointAt(0)));
        if (sb.length() >= 2 || parts.length == 1) {
          break;
        }
      }
    }
    if (sb.length() == 0) {
      return "?";
    }
    return sb.toString();
  }

  // ── Formatting ────────────────────────────────────────────────────────

  static Locale locale(Context c) {
    LocaleList list = c.getResources().getConfiguration().getLocales();
    // An empty locale list falls back to the JVM default locale.
    return list.isEmpty() ? Locale.getDefault() : list.get(0);
  }

  /** mm:ss or h:mm:ss from seconds (tabular). */
  static String clock(long seconds) {
    // Negative input clamps to zero. Locale.US keeps the digits ASCII; for example, 3725 gives
    // "1:02:05" and 125 gives "2:05".
    long s = Math.max(0, seconds);
    long h = s / 3600;
    long m = (s % 3600) / 60;
    long ss = s % 60;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, ss) : String.format(Locale.US, "%d:%02d", m, ss);
  }

  /** Human duration in hours and minutes, minutes, or seconds. */
  static String talkTime(Context c, long seconds) {
    long s = Math.max(0, seconds);
    // Only the largest unit pair is shown and the remainder is truncated; for example, 3725 passes
    // 1 and 2 to talk_hm, and 125 passes just 2 to talk_m.
    if (s >= 3600) {
      return c.getString(R.string.talk_hm, (int) (s / 3600), (int) ((s % 3600) / 60));
    }
    if (s >= 60) {
      return c.getString(R.string.talk_m, (int) (s / 60));
    }
    return c.getString(R.string.talk_s, (int) s);
  }

  /** Locale-aware file size ("1.4 MB", "1,4 MB"). */
  static String size(Context c, long bytes) {
    // Negative sizes clamp to zero; Formatter picks the unit and the locale's decimal separator.
    return Formatter.formatShortFileSize(c, Math.max(0, bytes));
  }

  /** Time-of-day in the device preference. */
  static String time(Context c, long millis) {
    // This follows the device's 12/24-hour setting through the context.
    return DateFormat.getTimeFormat(c).format(new Date(millis));
  }

  /** Full date with weekday and year, followed by the time of day. */
  static String fullDate(Context c, long millis) {
    // getBestDateTimePattern reorders the skeleton's fields to suit the locale before the time of
    // day is appended after a middle dot.
    String best = DateFormat.getBestDateTimePattern(locale(c), "EEEdMMMyyyy");
    return new SimpleDateFormat(best, locale(c)).format(new Date(millis)) + " · " + time(c, millis);
  }

  /** "Today"/"Yesterday"/weekday/date — locale-aware date grouping label. */
  static String dayLabel(Context c, long millis) {
    // All comparisons use Calendar.getInstance, that is, the default time zone and the current
    // moment.
    Calendar now = Calendar.getInstance();
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(millis);
    if (sameDay(now, then)) {
      return c.getString(R.string.today);
    }
    Calendar yesterday = Calendar.getInstance();
    // Adding -1 on DAY_OF_YEAR rolls across month and year boundaries, so 1 January still finds 31
    // December.
    yesterday.add(Calendar.DAY_OF_YEAR, -1);
    if (sameDay(yesterday, then)) {
      return c.getString(R.string.yesterday);
    }
    boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    String skeleton;
    // The day count is taken between local midnights and rounded, as a daylight-saving change
    // makes one day 23 or 25 hours, so 2 to 6 days back shows the weekday name.
    // Future dates and older dates fall through to a full date, which omits the year when it is
    // the current year.
    long days = Math.round((startOfDay(now) - startOfDay(then)) / 86_400_000d);
    if (days > 0 && days < 7) {
      skeleton = "EEEE";
    } else {
      skeleton = sameYear ? "EEEdMMMM" : "dMMMMyyyy";
    }
    Locale loc = locale(c);
    String best = DateFormat.getBestDateTimePattern(loc, skeleton);
    String out = new SimpleDateFormat(best, loc).format(new Date(millis));
    // The first character is uppercased with the locale because some locales format weekday and
    // month names in lowercase.
    return out.isEmpty() ? out : out.substring(0, 1).toUpperCase(loc) + out.substring(1);
  }

  /** Short date with weekday, day and month, e.g. "Mon, May 30". */
  static String shortDate(Context c, long millis) {
    Locale loc = locale(c);
    String best = DateFormat.getBestDateTimePattern(loc, "EEEdMMM");
    return new SimpleDateFormat(best, loc).format(new Date(millis));
  }

  /** Unabridged weekday name, localized. */
  static String weekdayName(Context c, long millis) {
    // The fixed "EEEE" pattern always gives the full weekday name in the chosen locale.
    return new SimpleDateFormat("EEEE", locale(c)).format(new Date(millis));
  }

  /** Date range for a week starting at weekStartMs — e.g. "18 May – 24 May", using the device locale. */
  static String weekRange(Context c, long weekStartMs) {
    Locale loc = locale(c);
    // Both ends use the same locale-ordered day-and-month pattern.
    SimpleDateFormat fmt = new SimpleDateFormat(DateFormat.getBestDateTimePattern(loc, "dMMM"), loc);
    Calendar end = Calendar.getInstance();
    end.setTimeInMillis(weekStartMs);
    //noinspection MagicConstant
    end.add(Calendar.DAY_OF_YEAR, 6);
    return fmt.format(new Date(weekStartMs)) + " – " + fmt.format(end.getTime());
  }

  /** Midnight of a calendar day (stable grouping key). */
  static long startOfDay(Calendar cal) {
    // Cloning leaves the caller's Calendar untouched while keeping its time zone for the midnight
    // reset.
    Calendar d = (Calendar) cal.clone();
    d.set(Calendar.HOUR_OF_DAY, 0);
    d.set(Calendar.MINUTE, 0);
    d.set(Calendar.SECOND, 0);
    d.set(Calendar.MILLISECOND, 0);
    return d.getTimeInMillis();
  }

  static long dayKey(long millis) {
    // Any two timestamps on the same local day in the default zone get the same key.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    return startOfDay(cal);
  }

  private static boolean sameDay(Calendar a, Calendar b) {
    // Year plus day-of-year identifies a calendar day without comparing clock times.
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }

  /** Relative age: never, today, yesterday, days, or months ago. */
  static String relativeAge(Context c, long millis) {
    // Zero or negative timestamps mean there is no date to show.
    if (millis <= 0) {
      return c.getString(R.string.age_never);
    }
    // Days are elapsed 24-hour blocks, not calendar days, and a future time gives zero or less and
    // reads as today. For example, 45 days reports 45 days, and 75 days reports 75/30 = 2 months.
    long days = (System.currentTimeMillis() - millis) / 86_400_000L;
    if (days <= 0) {
      return c.getString(R.string.age_today);
    }
    if (days == 1) {
      return c.getString(R.string.age_yesterday);
    }
    if (days < 60) {
      return c.getString(R.string.age_days, (int) days);
    }
    return c.getString(R.string.age_months, (int) (days / 30));
  }

  /** True for a missing source or a generic "Online call" label. */
  static boolean isGenericOnlineSource(String source) {
    // The comparisons are case-insensitive exact matches against three generic labels, plus null
    // or empty.
    return source == null || source.isEmpty() || "Online call".equalsIgnoreCase(source)
        || "Online call app".equalsIgnoreCase(source) || "Online".equalsIgnoreCase(source);
  }

  /** Localized label for a raw source: SIM, Online, or a named messenger. */
  static String sourceLabel(Context c, String source) {
    // SIM is checked before the generic test. Any named messenger is returned unchanged rather
    // than localized.
    if (source != null && "SIM".equalsIgnoreCase(source)) {
      return "SIM";
    }
    if (isGenericOnlineSource(source)) {
      return c.getString(R.string.source_online);
    }
    return source;
  }

  /** Headline/title for a recording or call row. */
  static String callTitle(Context c, String source) {
    // The order matches sourceLabel; a named source is inserted into the call_title_source format
    // string.
    if (source != null && "SIM".equalsIgnoreCase(source)) {
      return c.getString(R.string.call_title_sim);
    }
    if (isGenericOnlineSource(source)) {
      return c.getString(R.string.source_online);
    }
    return c.getString(R.string.call_title_source, source);
  }

  /** Localized direction label. */
  static String directionLabel(Context c, String direction) {
    // Matching is case-sensitive, and any unrecognized value, including null, gets the neutral
    // direction_call label.
    if ("Incoming".equals(direction)) {
      return c.getString(R.string.direction_incoming);
    }
    if ("Outgoing".equals(direction)) {
      return c.getString(R.string.direction_outgoing);
    }
    if ("Missed".equals(direction)) {
      return c.getString(R.string.direction_missed);
    }
    return c.getString(R.string.direction_call);
  }
}
