/*
 * Backs a list of call recordings by flattening records into one item list, with a day header
 * before each run of same-day records. It draws two row types: a header with the day's call count
 * and talk time, and a call card with caller, source badge, direction, metadata and a play button.
 * A card whose id equals the single expanded id also shows a detail table, notes and six action
 * buttons. Clicks go to the Listener, which also supplies export permission and retention text;
 * playback and expansion state live in adapter fields and redraw through notifyDataSetChanged.
 */
package app.briberel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CallListAdapter extends BaseAdapter {

    /**
     * Callbacks that hand user actions to the host; retentionLabel is queried on every card bind,
     * canExport only when a card is bound expanded.
     */
    interface Listener {
        void onPlay(CallRecord record);
        void onShare(CallRecord record);
        void onSave(CallRecord record);
        void onStar(CallRecord record);
        void onEdit(CallRecord record);
        void onDelete(CallRecord record);
        void onExpandChanged();

        boolean canExport(CallRecord record);

        /**
         * The result is checked with isEmpty, so it must not be null; an empty string leaves the
         * retention segment out of the meta line.
         */
        String retentionLabel(CallRecord record);
    }

    /**
     * Returned by getItemViewType and must stay within 0..getViewTypeCount()-1, so with two types
     * only 0 and 1 are valid.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_CALL = 1;

    private final Context context;
    private final Listener listener;
    /**
     * Mixed DayHeader and CallRecord objects in display order; each position's row type is decided
     * with instanceof.
     */
    private final ArrayList<Object> items = new ArrayList<>();

    /**
     * Id of the one card showing its expanded section, or -1 for none, so at most one card is
     * expanded at a time.
     */
    private long expandedId = -1;
    /**
     * A card is drawn as active only when its id matches playingId and playing is true, so a
     * paused track shows a play icon on its own card.
     */
    private long playingId = -1;
    private boolean playing;

    CallListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Walks records in the given order and starts a new header whenever the day key differs from
     * the previous record's, so records must arrive grouped by day or a day gets several headers.
     * Example: records on days A, A, B give [header A (count 2), r1, r2, header B (count 1), r3].
     * An empty list yields no items.
     */
    void setRecords(List<CallRecord> records) {
        items.clear();
        DayHeader current = null;
        long currentDay = Long.MIN_VALUE;
        for (CallRecord record : records) {
            long day = Ui.dayKey(record.timestamp);
            if (current == null || day != currentDay) {
                current = new DayHeader(Ui.dayLabel(context, record.timestamp));
                items.add(current);
                currentDay = day;
            }
            // Totals accumulate on the header object already placed in items, and the header row
            // reads them when drawn.
            current.count++;
            current.seconds += record.durationSeconds;
            items.add(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns early when neither the id nor the flag changed, so repeated calls do not refresh the
     * whole list.
     */
    void setPlayback(long id, boolean isPlaying) {
        if (playingId == id && playing == isPlaying) return;
        playingId = id;
        playing = isPlaying;
        notifyDataSetChanged();
    }

    /**
     * Only clears the state and does not notify, so rows keep their expanded look until the next
     * refresh such as setRecords.
     */
    void collapse() {
        expandedId = -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        // Records use their own id; headers get a negative id from their position, -1 for position
        // 0 and -4 for position 3.
        return item instanceof CallRecord ? ((CallRecord) item).id : -position - 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two TYPE constants so a recycled convertView is always of the type the
        // position needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof DayHeader ? TYPE_DAY : TYPE_CALL;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable through the list itself; taps reach only the card and button
        // listeners set in bindCall.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof DayHeader) return bindDay((DayHeader) item, convertView);
        return bindCall((CallRecord) item, convertView);
    }

    /**
     * Builds the header row once per recycled view and keeps its TextViews in the tag, so reuse
     * only refreshes text.
     */
    private View bindDay(DayHeader day, View convertView) {
        DayHolder holder;
        View root;
        if (convertView == null) {
            holder = new DayHolder();
            LinearLayout row = Ui.row(context);
            root = row;
            row.setPadding(dp(22), dp(18), dp(22), dp(8));
            holder.label = Ui.text(context, "", 13, Ui.INK_2, Ui.BOLD);
            holder.label.setLetterSpacing(0.02f);
            row.addView(holder.label, Ui.weight(1));
            holder.summary = Ui.text(context, "", 12, Ui.FAINT, Ui.MEDIUM);
            row.addView(holder.summary);
            row.setTag(holder);
        } else {
            root = convertView;
            holder = (DayHolder) convertView.getTag();
        }
        holder.label.setText(day.label);
        // Summary joins a plural call count with Ui.talkTime of the summed seconds by a middle
        // dot.
        holder.summary.setText(context.getResources().getQuantityString(R.plurals.calls_count, day.count, day.count) + " · " + Ui.talkTime(context, day.seconds));
        return root;
    }

    /**
     * Builds a fresh card when there is no reusable holder, else rebinds the recycled one. Because
     * views move between records, every property and listener touched below is set in both
     * branches of each condition, or an earlier record's state would remain.
     */
    private View bindCall(CallRecord record, View convertView) {
        // A null convertView or a view without a tag both lead to building a new card.
        CallHolder holder = convertView == null ? null : (CallHolder) convertView.getTag();
        View root;
        if (holder == null) {
            root = buildCall();
            holder = (CallHolder) root.getTag();
        } else {
            root = convertView;
        }

        // Audio counts as present only when the path is non-empty and a regular file exists there
        // at bind time, so a deleted file turns the card into the no-audio state on the next bind.
        boolean hasAudio = record.audioPath != null && !record.audioPath.isEmpty() && new File(record.audioPath).isFile();
        boolean active = playingId == record.id && playing;
        boolean expanded = expandedId == record.id;
        String title = record.displayName(context);
        int sourceColor = Ui.sourceColor(record.source);

        holder.avatar.setText(Ui.initials(title));
        holder.avatar.setBackground(Ui.oval(Ui.avatarColor(title)));
        GradientDrawable badge = Ui.oval(sourceColor);
        badge.setStroke(dp(2), Ui.SURFACE);
        holder.badge.setBackground(badge);
        holder.badgeIcon.setImageResource(Ui.sourceIcon(record.source));

        holder.name.setText(title);
        holder.star.setVisibility(record.starred ? View.VISIBLE : View.GONE);
        holder.direction.setImageResource(Ui.directionIcon(record.direction));
        holder.direction.setImageTintList(ColorStateList.valueOf(Ui.directionColor(record.direction)));
        StringBuilder meta = new StringBuilder()
                .append(record.isOnline() ? Ui.sourceLabel(context, record.source) : "SIM")
                .append("  ·  ").append(Ui.time(context, record.timestamp))
                .append("  ·  ").append(Ui.clock(record.durationSeconds));
        String retention = listener.retentionLabel(record);
        if (!retention.isEmpty()) meta.append("  ·  ").append(retention);
        holder.meta.setText(meta.toString());

        // With audio the button styles itself as pause or play by active; without it clicks are
        // disabled and the listener cleared, since a recycled view may still hold another record's
        // listener.
        if (hasAudio) {
            holder.play.setBackground(Ui.rippleOval(active ? Ui.ACCENT : Ui.SURFACE_3));
            holder.playIcon.setImageResource(active ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.playIcon.setImageTintList(ColorStateList.valueOf(active ? Ui.ACCENT_INK : Ui.INK));
            holder.play.setClickable(true);
            holder.play.setContentDescription(getLocalizedString(active ? R.string.action_pause : R.string.cd_play_recording));
            holder.play.setOnClickListener(v -> listener.onPlay(record));
        } else {
            holder.play.setBackground(Ui.oval(Ui.alpha(Ui.DANGER, 0.10f)));
            holder.playIcon.setImageResource(R.drawable.ic_mic_off);
            holder.playIcon.setImageTintList(ColorStateList.valueOf(Ui.alpha(Ui.DANGER, 0.85f)));
            holder.play.setClickable(false);
            holder.play.setOnClickListener(null);
            holder.play.setContentDescription(getLocalizedString(R.string.cd_no_audio));
        }

        holder.card.setBackground(Ui.ripple(expanded
                ? Ui.rect(Ui.SURFACE_2, dp(22), Ui.alpha(sourceColor, 0.35f), dp(1))
                : Ui.rect(Ui.SURFACE, dp(22)), dp(22)));
        holder.card.setOnClickListener(v -> {
            // Tapping the expanded card collapses it to -1; tapping any other card makes it the
            // only expanded one, closing the previous one on redraw.
            expandedId = expandedId == record.id ? -1 : record.id;
            notifyDataSetChanged();
            listener.onExpandChanged();
        });

        // Collapsed cards return here, leaving old expanded content hidden until the card is
        // expanded again and rebuilt below.
        if (!expanded) {
            holder.expanded.setVisibility(View.GONE);
            return root;
        }

        holder.expanded.setVisibility(View.VISIBLE);
        // Detail rows are recreated on every expanded bind, so earlier rows are removed first
        // instead of being appended to.
        holder.details.removeAllViews();
        addDetail(holder.details, getLocalizedString(R.string.detail_when), Ui.fullDate(context, record.timestamp));
        addDetail(holder.details, getLocalizedString(R.string.detail_call),
                (record.isOnline() ? Ui.sourceLabel(context, record.source) + " · " : "SIM · ")
                        + Ui.directionLabel(context, record.direction) + " · " + Ui.clock(record.durationSeconds));
        // The number is skipped when empty or when it already serves as the title, which happens
        // when the name is blank.
        if (!record.number.isEmpty() && !record.number.equals(title)) {
            addDetail(holder.details, getLocalizedString(R.string.detail_number), record.number);
        }
        if (!record.callerId.isEmpty()) addDetail(holder.details, getLocalizedString(R.string.detail_label), record.callerId);
        if (!record.location.isEmpty()) addDetail(holder.details, getLocalizedString(R.string.detail_region), record.location);
        if (!record.countryIso.isEmpty()) addDetail(holder.details, getLocalizedString(R.string.detail_country), record.countryIso.toUpperCase(Locale.ROOT));
        if (!record.simAccountId.isEmpty()) addDetail(holder.details, "SIM", record.simAccountId);
        if (hasAudio) {
            addDetail(holder.details, getLocalizedString(R.string.detail_audio),
                    "MP3 · " + Ui.size(context, new File(record.audioPath).length()));
            // The phone copy line depends only on publicUri being non-empty.
            addDetail(holder.details, getLocalizedString(R.string.detail_phone_copy),
                    record.publicUri != null && !record.publicUri.isEmpty()
                            ? getLocalizedString(R.string.detail_saved_in, PhoneStorageArchive.baseFolderLabel())
                            : getLocalizedString(R.string.detail_not_saved));
        } else {
            addDetail(holder.details, getLocalizedString(R.string.detail_audio), getLocalizedString(R.string.detail_no_audio));
        }

        if (record.userNote != null && !record.userNote.isEmpty()) {
            holder.userNote.setVisibility(View.VISIBLE);
            holder.userNote.setText("“" + record.userNote + "”");
        } else {
            holder.userNote.setVisibility(View.GONE);
        }
        if (record.notes != null && !record.notes.isEmpty()) {
            // Notes turn amber when they contain a known problem phrase or when no audio file
            // exists; otherwise they are muted.
            boolean problem = isProblem(record.notes) || !hasAudio;
            int noteColor = problem ? Ui.AMBER : Ui.MUTED;
            holder.diagnostics.setVisibility(View.VISIBLE);
            holder.diagnostics.setText(record.notes);
            holder.diagnostics.setTextColor(problem ? Ui.alpha(Ui.AMBER, 0.95f) : Ui.MUTED);
            holder.diagnostics.setBackground(Ui.rect(Ui.alpha(noteColor, 0.08f), dp(14)));
        } else {
            holder.diagnostics.setVisibility(View.GONE);
        }

        // Play, share and save are enabled only with audio, while star, edit and delete are always
        // enabled.
        bindAction(holder.playAction, active ? R.drawable.ic_pause : R.drawable.ic_play,
                getLocalizedString(active ? R.string.action_pause : R.string.action_play), Ui.ACCENT, hasAudio,
                v -> listener.onPlay(record));
        // canExport only swaps share and save to a lock icon in amber; with audio they stay
        // clickable either way.
        boolean export = listener.canExport(record);
        bindAction(holder.shareAction, export ? R.drawable.ic_share : R.drawable.ic_lock,
                getLocalizedString(R.string.action_share), export ? Ui.INK : Ui.AMBER,
                hasAudio, v -> listener.onShare(record));
        bindAction(holder.saveAction, export ? R.drawable.ic_download : R.drawable.ic_lock,
                getLocalizedString(R.string.action_save), export ? Ui.INK : Ui.AMBER,
                hasAudio, v -> listener.onSave(record));
        bindAction(holder.starAction, record.starred ? R.drawable.ic_star : R.drawable.ic_star_outline,
                getLocalizedString(record.starred ? R.string.action_starred : R.string.action_star), Ui.AMBER, true,
                v -> listener.onStar(record));
        bindAction(holder.editAction, R.drawable.ic_edit, getLocalizedString(R.string.action_edit), Ui.INK, true,
                v -> listener.onEdit(record));
        bindAction(holder.deleteAction, R.drawable.ic_delete, getLocalizedString(R.string.action_delete), Ui.DANGER, true,
                v -> listener.onDelete(record));
        return root;
    }

    /**
     * Builds the card's view tree once and stores every reference in a CallHolder on the root tag,
     * which bindCall reads back on reuse. Sizes -1 and -2 are the platform's MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private View buildCall() {
        CallHolder holder = new CallHolder();
        FrameLayout root = new FrameLayout(context);
        root.setPadding(dp(14), dp(4), dp(14), dp(4));

        LinearLayout card = Ui.column(context);
        holder.card = card;
        card.setPadding(dp(14), dp(13), dp(12), dp(13));
        card.setClickable(true);
        root.addView(card, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout top = Ui.row(context);
        card.addView(top, Ui.lp(-1, -2));

        FrameLayout avatarFrame = new FrameLayout(context);
        holder.avatar = Ui.text(context, "", 16, Color.WHITE, Ui.BOLD);
        holder.avatar.setGravity(Gravity.CENTER);
        avatarFrame.addView(holder.avatar, new FrameLayout.LayoutParams(dp(46), dp(46)));
        holder.badge = new FrameLayout(context);
        holder.badgeIcon = Ui.icon(context, R.drawable.ic_sim, Color.WHITE);
        holder.badge.addView(holder.badgeIcon, new FrameLayout.LayoutParams(dp(11), dp(11), Gravity.CENTER));
        // The source badge overlaps the avatar at its bottom end corner, inside the slightly
        // larger avatar frame.
        avatarFrame.addView(holder.badge, new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.END | Gravity.BOTTOM));
        top.addView(avatarFrame, Ui.lp(dp(50), dp(50)));

        LinearLayout body = Ui.column(context);
        body.setPadding(dp(12), 0, dp(8), 0);
        LinearLayout nameRow = Ui.row(context);
        holder.name = Ui.singleLine(Ui.text(context, "", 15.5f, Ui.INK, Ui.MEDIUM));
        nameRow.addView(holder.name, new LinearLayout.LayoutParams(0, -2, 1));
        holder.star = Ui.icon(context, R.drawable.ic_star, Ui.AMBER);
        nameRow.addView(holder.star, Ui.margins(Ui.lp(dp(15), dp(15)), dp(6), 0, 0, 0));
        body.addView(nameRow, Ui.lp(-1, -2));

        LinearLayout metaRow = Ui.row(context);
        holder.direction = Ui.icon(context, R.drawable.ic_call_in, Ui.ACCENT);
        metaRow.addView(holder.direction, Ui.lp(dp(14), dp(14)));
        holder.meta = Ui.singleLine(Ui.text(context, "", 12.5f, Ui.MUTED, Ui.REGULAR));
        metaRow.addView(holder.meta, Ui.margins(Ui.lp(-2, -2), dp(5), 0, 0, 0));
        body.addView(metaRow, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, 0));
        top.addView(body, new LinearLayout.LayoutParams(0, -2, 1));

        holder.play = new FrameLayout(context);
        holder.playIcon = Ui.icon(context, R.drawable.ic_play, Ui.INK);
        holder.play.addView(holder.playIcon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        top.addView(holder.play, Ui.lp(dp(42), dp(42)));

        holder.expanded = Ui.column(context);
        // Starts hidden; bindCall shows it only for the expanded record.
        holder.expanded.setVisibility(View.GONE);
        card.addView(holder.expanded, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        View divider = new View(context);
        divider.setBackgroundColor(Ui.STROKE);
        // Math.max keeps the divider at least one pixel tall even if dp(1) returns zero.
        holder.expanded.addView(divider, Ui.lp(-1, Math.max(1, dp(1))));

        holder.details = Ui.column(context);
        holder.expanded.addView(holder.details, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));

        holder.userNote = Ui.text(context, "", 13.5f, Ui.INK_2, Ui.REGULAR);
        holder.userNote.setLineSpacing(dp(2), 1f);
        holder.expanded.addView(holder.userNote, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));

        holder.diagnostics = Ui.text(context, "", 12, Ui.MUTED, Ui.REGULAR);
        holder.diagnostics.setLineSpacing(dp(2), 1f);
        holder.diagnostics.setPadding(dp(12), dp(10), dp(12), dp(10));
        holder.expanded.addView(holder.diagnostics, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));

        LinearLayout actions = Ui.row(context);
        actions.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        holder.expanded.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
        // Each cell gets weight 1 in the row, so all six have equal width, and this order is their
        // order on screen.
        holder.playAction = actionCell(actions);
        holder.shareAction = actionCell(actions);
        holder.saveAction = actionCell(actions);
        holder.starAction = actionCell(actions);
        holder.editAction = actionCell(actions);
        holder.deleteAction = actionCell(actions);

        root.setTag(holder);
        return root;
    }

    /**
     * Places an icon circle above a label in a new column appended to parent; the placeholder icon
     * and empty label are replaced by bindAction.
     */
    private ActionCell actionCell(LinearLayout parent) {
        ActionCell cell = new ActionCell();
        cell.root = Ui.column(context);
        cell.root.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.circle = new FrameLayout(context);
        cell.icon = Ui.icon(context, R.drawable.ic_play, Ui.INK);
        cell.circle.addView(cell.icon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        cell.root.addView(cell.circle, Ui.lp(dp(42), dp(42)));
        cell.label = Ui.singleLine(Ui.text(context, "", 11, Ui.MUTED, Ui.MEDIUM));
        cell.label.setGravity(Gravity.CENTER);
        cell.root.addView(cell.label, Ui.margins(Ui.lp(-2, -2), 0, dp(5), 0, 0));
        parent.addView(cell.root, new LinearLayout.LayoutParams(0, -2, 1));
        return cell;
    }

    /**
     * Disabled cells get faint colors and a null click listener, which also clears any listener
     * left from a recycled view. The label doubles as the circle's content description.
     */
    private void bindAction(ActionCell cell, int icon, String label, int color, boolean enabled, View.OnClickListener click) {
        cell.icon.setImageResource(icon);
        cell.icon.setImageTintList(ColorStateList.valueOf(enabled ? color : Ui.FAINT));
        cell.circle.setBackground(Ui.rippleOval(enabled ? Ui.alpha(color, 0.12f) : Ui.alpha(Ui.FAINT, 0.10f)));
        cell.label.setText(label);
        cell.label.setTextColor(enabled ? Ui.INK_2 : Ui.FAINT);
        cell.circle.setClickable(enabled);
        cell.circle.setContentDescription(label);
        cell.circle.setOnClickListener(enabled ? click : null);
    }

    /**
     * Appends a two-column row: a fixed 92dp label column and a value column that takes the
     * remaining width.
     */
    private void addDetail(LinearLayout parent, String label, String value) {
        LinearLayout row = Ui.row(context);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.text(context, label, 12.5f, Ui.FAINT, Ui.MEDIUM), Ui.lp(dp(92), -2));
        TextView content = Ui.text(context, value, 13, Ui.INK_2, Ui.REGULAR);
        content.setTextIsSelectable(false);
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row, Ui.margins(Ui.lp(-1, -2), 0, dp(5), 0, 0));
    }

    /**
     * Case-insensitive substring match against a fixed list of problem phrases in two languages;
     * any one match flags the note. Lowercasing uses a fixed locale, so the result does not depend
     * on the device's default locale.
     */
    static boolean isProblem(String notes) {
        String value = notes.toLowerCase(Locale.US);
        return value.contains("no audible") || value.contains("very low") || value.contains("unavailable")
                || value.contains("could not") || value.contains("may be incomplete")
                || value.contains("blocked") || value.contains("silenced") || value.contains("failed")
                || value.contains("чуваем") || value.contains("много нисък") || value.contains("не можа")
                || value.contains("не успя") || value.contains("непълен") || value.contains("блокира")
                || value.contains("липсва") || value.contains("не е записан");
    }

    /**
     * Uses the formatting overload only when arguments are passed; a call without them reaches the
     * plain getString.
     */
    private String getLocalizedString(int resId, Object... formatArgs) {
        if (formatArgs != null && formatArgs.length > 0) {
            return context.getString(resId, formatArgs);
        }
        return context.getString(resId);
    }

    private int dp(float value) {
        // Converts density-independent units to pixels through Ui.dp for this adapter's context.
        return Ui.dp(context, value);
    }

    /**
     * Per-day header whose count and seconds are filled in by setRecords while it walks that day's
     * records.
     */
    private static final class DayHeader {
        final String label;
        int count;
        long seconds;

        DayHeader(String label) {
            this.label = label;
        }
    }

    private static final class DayHolder {
        TextView label;
        TextView summary;
    }

    private static final class ActionCell {
        LinearLayout root;
        FrameLayout circle;
        ImageView icon;
        TextView label;
    }

    /**
     * Holds every view of a call card that bindCall changes, so rebinding never searches the view
     * tree.
     */
    private static final class CallHolder {
        LinearLayout card;
        LinearLayout expanded;
        LinearLayout details;
        TextView avatar;
        FrameLayout badge;
        ImageView badgeIcon;
        TextView name;
        ImageView star;
        ImageView direction;
        TextView meta;
        FrameLayout play;
        ImageView playIcon;
        TextView userNote;
        TextView diagnostics;
        ActionCell playAction;
        ActionCell shareAction;
        ActionCell saveAction;
        ActionCell starAction;
        ActionCell editAction;
        ActionCell deleteAction;
    }
}
