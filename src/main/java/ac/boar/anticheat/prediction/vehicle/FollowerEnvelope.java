/*
 * Tracks the set of positions and yaws that a remotely interpolated follower could be showing,
 * when each update's arrival time is known only within a window. Moves and motion updates are
 * stored as timed entries in arrival order. Each tick copies the shown set into the render set and
 * moves the shown set toward the target for every remaining step count that is still possible. It
 * then picks a new target from the entries that fall inside a delay window, which is derived from
 * the smoothed spacing between moves. Positions are PositionSet sets and yaws are YawRange
 * intervals, and uncertain outcomes are merged with hulls. reset, resync and resumeRemoteTick
 * rebuild this state when the regular tick flow is broken.
 */
package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public final class FollowerEnvelope {
    /**
     * Delay bounds in milliseconds: delayMs clamps twice the move period into this range.
     */
    private static final long BASE_DELAY_MS = 100L;
    private static final long MAX_DELAY_MS = 800L;
    /**
     * When no lower bound for now is given, the query window reaches back this far before nowNs.
     */
    private static final long ASSUMED_NOW_SPAN_NS = 1_000_000_000L;

    /**
     * Yaw interval in degrees that is kept unwrapped, so a range never splits at the seam. When
     * full is set, any yaw is possible and lo and hi carry no meaning.
     */
    public record YawRange(float lo, float hi, boolean full) {
        static final YawRange FULL = new YawRange(0.0F, 0.0F, true);

        static YawRange point(final float yaw) {
            return new YawRange(yaw, yaw, false);
        }

        /**
         * Unwraps by adding each wrapped step to a running value, so 170 then -170 walks to 190
         * and gives [170,190] rather than a span of 340. Reads index 3 of each point and needs at
         * least one point.
         */
        static YawRange path(final List<float[]> points) {
            float value = points.get(0)[3];
            float lo = value;
            float hi = value;

            for (int i = 1; i < points.size(); i++) {
                value += MathUtil.wrapYaw(points.get(i)[3] - points.get(i - 1)[3]);
                lo = Math.min(lo, value);
                hi = Math.max(hi, value);
            }

            return checked(lo, hi);
        }

        private static YawRange checked(final float lo, final float hi) {
            // A span of 180 degrees or more collapses to FULL, as does any non-finite bound; the
            // negated compare also sends a NaN span there.
            return !(hi - lo >= 180.0F) && Float.isFinite(lo) && Float.isFinite(hi)
                    ? new YawRange(lo, hi, false)
                    : FULL;
        }

        /**
         * Shifts other by whole turns so that its center lies within half a turn of this one:
         * centers 10 and 350 give round(-340/360) = -1, which moves other down by 360 to center
         * -10.
         */
        private YawRange near(final YawRange other) {
            float oldCenter = (this.lo + this.hi) * 0.5F;
            float otherCenter = (other.lo + other.hi) * 0.5F;
            float shift = 360.0F * Math.round((oldCenter - otherCenter) / 360.0F);
            return new YawRange(other.lo + shift, other.hi + shift, false);
        }

        public YawRange hull(final YawRange other) {
            if (this.full || other.full) {
                return FULL;
            }
            YawRange adjusted = this.near(other);
            return checked(Math.min(this.lo, adjusted.lo), Math.max(this.hi, adjusted.hi));
        }

        /**
         * Blends each bound linearly, with weight w on the turn-aligned other. When the hull of
         * the two is already full, the result is FULL.
         */
        public YawRange mix(final YawRange other, final float w) {
            if (this.full || other.full || this.hull(other).full) {
                return FULL;
            }
            YawRange adjusted = this.near(other);
            float keep = 1.0F - w;
            return checked(this.lo * keep + adjusted.lo * w, this.hi * keep + adjusted.hi * w);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Increasing id given to each entry; ranges of entries are compared by this id, not by list
     * index, because the index shifts when the oldest entries are dropped.
     */
    private long nextSequence;
    private Entry latestMove;
    /**
     * Arrival window of the last period-updating move, used to bound the gap to the next move.
     */
    private long lastMoveLoNs;
    private long lastMoveHiNs;

    /**
     * The old and target bounds are the previous and latest move-spacing bounds in ms; counter
     * counts ticks since the latest change, capped at SMOOTH_STEPS.
     */
    private long oldLoMs;
    private long oldHiMs;
    private long targetLoMs;
    private long targetHiMs;
    private int counter = FollowerHistory.SMOOTH_STEPS;
    private boolean havePeriod;

    /**
     * target is where interpolation heads, shown is where it has got to, and render is the shown
     * set from before the last advance.
     */
    private PositionSet target;
    private PositionSet shown;
    private PositionSet render;
    private YawRange targetYaw;
    private YawRange shownYaw;
    /**
     * Bit i set means interpolation may have i steps left; bit 0 means it has arrived.
     */
    private int remainingMask = 1;
    private boolean assumedNow;
    /**
     * Lower entries of the last earliest and latest picks; pick never queries before their early
     * stamps, so picks only move forward.
     */
    private Entry earliestFrom;
    private Entry latestFrom;
    /**
     * The two-entry fallback in pick is allowed only until some pick succeeds after a reset.
     */
    private boolean pickedSinceReset;
    /**
     * nextSequence at the last tick, reset or resync; resync gathers entries from here on.
     */
    private long tickedSequence;

    public FollowerEnvelope(final long nowNs, final float x, final float y, final float z, final float yaw) {
        this.reset(nowNs, nowNs, x, y, z, yaw);
    }

    /**
     * Clears history and period data and collapses every set to the given point with nothing left
     * to interpolate.
     */
    public void reset(final long nowLowerNs, final long nowNs, final float x, final float y, final float z, final float yaw) {
        this.entries.clear();
        this.latestMove = null;
        this.lastMoveLoNs = nowLowerNs;
        this.lastMoveHiNs = nowNs;
        this.havePeriod = false;
        this.targetLoMs = this.targetHiMs = 0L;
        this.oldLoMs = this.oldHiMs = 0L;
        this.counter = FollowerHistory.SMOOTH_STEPS;
        this.setPoint(x, y, z, yaw);
        this.remainingMask = 1;
        this.latestFrom = this.earliestFrom = null;
        this.pickedSinceReset = false;
        this.tickedSequence = this.nextSequence;
    }

    private void setPoint(final float x, final float y, final float z, final float yaw) {
        this.target = PositionSet.point(x, y, z);
        this.shown = PositionSet.point(x, y, z);
        this.render = PositionSet.point(x, y, z);
        this.targetYaw = this.shownYaw = YawRange.point(yaw);
    }

    /**
     * Snaps every set to the point and treats it as arrived; the entry counts as a move but leaves
     * the period bounds unchanged.
     */
    private void addControlEndEntry(
            final long nowLowerNs,
            final long nowNs,
            final float x,
            final float y,
            final float z,
            final float yaw,
            final boolean onGround
    ) {
        this.setPoint(x, y, z, yaw);
        this.remainingMask = 1;
        this.addEntry(nowLowerNs, nowNs, x, y, z, yaw, true, onGround, false);
    }

    /**
     * Records a move received within [sentNs, replyNs]; this updates the period bounds.
     */
    public void addMove(
            final long sentNs,
            final long replyNs,
            final float x,
            final float y,
            final float z,
            final float yaw,
            final boolean onGround
    ) {
        this.addEntry(sentNs, replyNs, x, y, z, yaw, true, onGround, true);
    }

    /**
     * Repeats the latest move's position and yaw with new timing and ground state; it needs a move
     * since the last reset, because latestMove is read directly.
     */
    public void addMotion(final long sentNs, final long replyNs, final boolean onGround) {
        Entry move = this.latestMove;
        this.addEntry(sentNs, replyNs, move.x, move.y, move.z, move.yaw, false, onGround, false);
    }

    private void addEntry(
            final long loNs,
            final long hiNs,
            final float x,
            final float y,
            final float z,
            final float yaw,
            final boolean move,
            final boolean onGround,
            final boolean updatePeriod
    ) {
        Entry entry = new Entry();
        entry.sequence = this.nextSequence++;
        entry.loNs = loNs;
        // A reply stamp earlier than the send stamp is raised to it, so the window is never
        // inverted.
        entry.hiNs = Math.max(loNs, hiNs);
        entry.x = x;
        entry.y = y;
        entry.z = z;
        entry.yaw = yaw;
        entry.onGround = onGround;
        // Marks the entries that pick may use as a lower end: moves, and any entry recorded while
        // a move is known.
        entry.validStart = move || this.latestMove != null;

        if (move) {
            if (updatePeriod) {
                // Period bounds take the shortest and longest gap that the two windows allow: a
                // previous move at [1000,1040] ms and a new one at [1100,1130] ms give 60 to 130
                // ms. Negative gaps clamp to 0.
                this.setPeriod(Math.max(0L, (loNs - this.lastMoveHiNs) / FollowerHistory.NANOS_PER_MS), Math.max(0L, (hiNs - this.lastMoveLoNs) / FollowerHistory.NANOS_PER_MS));
                this.lastMoveLoNs = loNs;
                this.lastMoveHiNs = entry.hiNs;
            }
            this.latestMove = entry;
        }

        this.entries.add(entry);
        // Keeps at most MAX_ENTRIES entries and drops the oldest first.
        while (this.entries.size() > FollowerHistory.MAX_ENTRIES) {
            this.entries.remove(0);
        }
    }

    private void setPeriod(final long loMs, final long hiMs) {
        // The previous target becomes the start of the new smoothing ramp, or 0 before the first
        // period; counter 0 restarts the ramp.
        this.oldLoMs = this.havePeriod ? this.targetLoMs : 0L;
        this.oldHiMs = this.havePeriod ? this.targetHiMs : 0L;
        this.targetLoMs = loMs;
        this.targetHiMs = hiMs;
        this.counter = 0;
        this.havePeriod = true;
    }

    /**
     * Twice the period, clamped to 100..800 ms: 30 gives 100, 200 gives 400, and 500 gives 800.
     */
    private static long delayMs(final long periodMs) {
        return Math.max(BASE_DELAY_MS, Math.min(MAX_DELAY_MS, 2 * periodMs));
    }

    /**
     * Order matters: render keeps the set from before this advance, and the target chosen here is
     * only approached from the next tick onward.
     */
    public void tick(final long nowLowerNs, final long nowNs) {
        this.render = this.shown.copy();
        this.advance();
        this.selectTarget(nowLowerNs, nowNs);
        this.tickedSequence = this.nextSequence;
    }

    /**
     * Builds the next shown set as the hull of every outcome that remainingMask allows, then
     * shifts each set bit down by one, with bit 0 staying at 0.
     */
    private void advance() {
        PositionSet result = null;
        YawRange resultYaw = null;
        int mask = 0;

        for (int remaining = 0; remaining <= FollowerHistory.LERP_STEPS; remaining++) {
            if ((this.remainingMask & 1 << remaining) == 0) {
                continue;
            }
            PositionSet next;
            YawRange nextYaw;
            // Zero remaining steps stay put, one lands on the target, and n greater than one moves
            // 1/n of the way, so three remaining steps cover a third of the gap.
            if (remaining == 0) {
                next = this.shown.copy();
                nextYaw = this.shownYaw;
            } else if (remaining == 1) {
                next = this.target.copy();
                nextYaw = this.targetYaw;
            } else {
                next = this.shown.copy();
                next.mixInPlace(this.target, 1.0F / remaining);
                nextYaw = this.shownYaw.mix(this.targetYaw, 1.0F / remaining);
            }

            result = result == null ? next : result.hull(next);
            resultYaw = resultYaw == null ? nextYaw : resultYaw.hull(nextYaw);
            mask |= 1 << Math.max(0, remaining - 1);
        }

        this.shown = result;
        this.shownYaw = resultYaw;
        this.remainingMask = mask;
    }

    private void selectTarget(final long nowLowerNs, final long nowNs) {
        // With a period, the delay bounds are the smallest and largest delay over smoothing steps
        // from counter through SMOOTH_STEPS; without one, both stay at 100 ms.
        this.counter = Math.min(this.counter + 1, FollowerHistory.SMOOTH_STEPS);
        long delayLo = BASE_DELAY_MS;
        long delayHi = BASE_DELAY_MS;

        if (this.havePeriod) {
            delayLo = Long.MAX_VALUE;
            delayHi = Long.MIN_VALUE;
            for (int count = this.counter; count <= FollowerHistory.SMOOTH_STEPS; count++) {
                delayLo = Math.min(delayLo, delayMs(FollowerHistory.smoothed(count, this.oldLoMs, this.targetLoMs)));
                delayHi = Math.max(delayHi, delayMs(FollowerHistory.smoothed(count, this.oldHiMs, this.targetHiMs)));
            }
        }

        // A lower bound of Long.MIN_VALUE means it is unknown.
        this.assumedNow = nowLowerNs == Long.MIN_VALUE;
        long lowNs = this.assumedNow ? nowNs - ASSUMED_NOW_SPAN_NS : nowLowerNs;
        // The earliest query pairs the lowest now with the longest delay, and the latest query
        // pairs the highest now with the shortest delay: now in [5000,5020] ms with delays of
        // 100..200 gives queries at 4800 and 4920.
        long queryLoNs = lowNs - delayHi * FollowerHistory.NANOS_PER_MS;
        long queryHiNs = nowNs - delayLo * FollowerHistory.NANOS_PER_MS;

        Pick earliest = this.pick(queryLoNs, true, this.earliestFrom);
        Pick latest = this.pick(queryHiNs, false, this.latestFrom);

        if (earliest != null) {
            this.earliestFrom = earliest.lower();
        }
        if (latest != null) {
            this.latestFrom = latest.lower();
        }

        if (earliest != null || latest != null) {
            this.pickedSinceReset = true;
        }
        // When neither end is found, target and mask stay as they were.
        if (earliest == null && latest == null) {
            return;
        }

        List<float[]> points = new ArrayList<>();
        Entry first = this.firstValidStart();
        // The path starts at the earliest point and continues through the later entries, beginning
        // at its upper entry, or at its lower entry when a negative alpha puts the point before
        // lower. Without an earliest pick it starts at the first valid-start entry.
        long fromSequence = earliest != null
                ? (earliest.alpha() < 0.0F ? earliest.lower() : earliest.upper()).sequence
                : first.sequence;
        // Entries run up to the latest pick's lower entry, and the latest point then closes the
        // path; without a latest pick, the last collected point is repeated.
        long toSequence = latest != null ? latest.lower().sequence : Long.MAX_VALUE;

        points.add(earliest != null
                ? earliest.point()
                : new float[]{first.x, first.y, first.z, first.yaw});

        for (Entry entry : this.entries) {
            if (entry.sequence >= fromSequence && entry.sequence <= toSequence) {
                points.add(new float[]{entry.x, entry.y, entry.z, entry.yaw});
            }
        }

        points.add(latest != null ? latest.point() : points.get(points.size() - 1));

        PositionSet next = PositionSet.path(points);
        YawRange nextYaw = YawRange.path(points);
        // Without an earliest end, the old target and the existing step counts are kept alongside
        // the new path, with a full LERP_STEPS count added; with one, only a full count remains.
        if (earliest == null) {
            next = next.hull(this.target);
            nextYaw = nextYaw.hull(this.targetYaw);
            this.remainingMask |= 1 << FollowerHistory.LERP_STEPS;
        } else {
            this.remainingMask = 1 << FollowerHistory.LERP_STEPS;
        }

        this.target = next;
        this.targetYaw = nextYaw;
    }

    /**
     * Returns null when no entry is a valid start.
     */
    private Entry firstValidStart() {
        for (Entry entry : this.entries) {
            if (entry.validStart) {
                return entry;
            }
        }
        return null;
    }

    /**
     * early is a running maximum of send stamps, so stamps never decrease along the list. Late
     * stamps take, from the end, a running minimum of reply stamps that is raised to at least
     * early.
     */
    private Pick pick(final long rawQueryNs, final boolean lateStamps, final Entry prevFrom) {
        int size = this.entries.size();
        long[] early = new long[size];
        long runningEarly = Long.MIN_VALUE;

        for (int i = 0; i < size; i++) {
            runningEarly = Math.max(runningEarly, this.entries.get(i).loNs);
            early[i] = runningEarly;
        }

        long[] stamps;
        if (lateStamps) {
            stamps = new long[size];
            long runningLate = Long.MAX_VALUE;
            for (int i = size - 1; i >= 0; i--) {
                runningLate = Math.min(runningLate, this.entries.get(i).hiNs);
                stamps[i] = Math.max(runningLate, early[i]);
            }
        } else {
            stamps = early;
        }

        long queryNs = rawQueryNs;
        // Raises the query to the early stamp of the previous lower entry; if that entry has been
        // dropped from the list, no raise happens.
        if (prevFrom != null) {
            int index = this.entries.indexOf(prevFrom);
            if (index >= 0) {
                queryNs = Math.max(queryNs, early[index]);
            }
        }

        int lowerIndex = -1;
        // Lower is the last valid start whose stamp is at or before the query.
        for (int i = 0; i < size; i++) {
            if (this.entries.get(i).validStart && stamps[i] <= queryNs) {
                lowerIndex = i;
            }
        }

        int upperIndex = -1;
        if (lowerIndex >= 0) {
            // Upper is the first later entry whose stamp reaches the query, or the final entry if
            // none does.
            for (int i = lowerIndex + 1; i < size; i++) {
                upperIndex = i;
                if (stamps[i] >= queryNs) {
                    break;
                }
            }
        } else if (!this.pickedSinceReset && size == 2 && this.entries.get(0).validStart) {
            lowerIndex = 0;
            upperIndex = 1;
        } else {
            return null;
        }

        // When lower is the final entry, the pick sits exactly on it with alpha 1.
        if (upperIndex < 0) {
            Entry last = this.entries.get(lowerIndex);
            return new Pick(last, last, new float[]{last.x, last.y, last.z, last.yaw}, 1.0F);
        }

        Entry lower = this.entries.get(lowerIndex);
        Entry upper = this.entries.get(upperIndex);
        // Divides in whole milliseconds: stamps of 1000 and 1050 ms with a query at 1020 give
        // alpha 20/50 = 0.4. A gap under 1 ms, a query past upper, or an upper on ground leave
        // alpha at 1.
        long denominatorMs = (stamps[upperIndex] - stamps[lowerIndex]) / FollowerHistory.NANOS_PER_MS;
        long numeratorMs = (queryNs - stamps[lowerIndex]) / FollowerHistory.NANOS_PER_MS;
        float alpha = 1.0F;

        if (!upper.onGround && denominatorMs >= 1L && numeratorMs <= denominatorMs) {
            alpha = (float) numeratorMs / denominatorMs;
        }

        // An upper on ground snaps to upper. Yaw moves by the wrapped difference, so 170 to -170
        // passes through 180.
        float[] point = upper.onGround
                ? new float[]{upper.x, upper.y, upper.z, upper.yaw}
                : new float[]{
                lower.x + (upper.x - lower.x) * alpha,
                lower.y + (upper.y - lower.y) * alpha,
                lower.z + (upper.z - lower.z) * alpha,
                lower.yaw + MathUtil.wrapYaw(upper.yaw - lower.yaw) * alpha
        };
        return new Pick(lower, upper, point, alpha);
    }

    /**
     * Widens the shown set to cover the old shown set, the old target, the path of entries since
     * the last tick (or since the earliest lower entry, if older), and the new target. Mask 15
     * allows 0 to 3 remaining steps.
     */
    public void resync(final long nowLowerNs, final long nowNs) {
        PositionSet box = this.shown.hull(this.target);
        YawRange yaw = this.shownYaw.hull(this.targetYaw);
        long fromSequence = Math.min(this.tickedSequence, this.earliestFrom == null ? Long.MAX_VALUE : this.earliestFrom.sequence);
        List<float[]> points = new ArrayList<>();

        for (Entry entry : this.entries) {
            if (entry.sequence >= fromSequence) {
                points.add(new float[]{entry.x, entry.y, entry.z, entry.yaw});
            }
        }
        if (points.size() == 1) {
            box = box.hull(PositionSet.point(points.get(0)[0], points.get(0)[1], points.get(0)[2]));
            yaw = yaw.hull(YawRange.point(points.get(0)[3]));
        } else if (points.size() > 1) {
            box = box.hull(PositionSet.path(points));
            yaw = yaw.hull(YawRange.path(points));
        }

        this.selectTarget(nowLowerNs, nowNs);
        this.shown = box.hull(this.target);
        this.shownYaw = yaw.hull(this.targetYaw);
        this.render = this.shown.copy();
        this.remainingMask = 15;
        this.tickedSequence = this.nextSequence;
    }

    /**
     * Shown and target snap to after, while render is set to before. A pending target with
     * positive steps restores an interpolation in progress, with steps clamped to LERP_STEPS; the
     * following target pick may replace it.
     */
    public void resumeRemoteTick(
            final long nowLowerNs,
            final long nowNs,
            final float[] before,
            final float[] after,
            final boolean afterOnGround,
            final float[] pendingTarget,
            final int pendingSteps
    ) {
        this.addControlEndEntry(nowLowerNs, nowNs, after[0], after[1], after[2], after[3], afterOnGround);
        this.render = PositionSet.point(before[0], before[1], before[2]);
        if (pendingTarget != null && pendingSteps > 0) {
            this.target = PositionSet.point(pendingTarget[0], pendingTarget[1], pendingTarget[2]);
            this.targetYaw = YawRange.point(pendingTarget[3]);
            this.remainingMask = 1 << Math.min(FollowerHistory.LERP_STEPS, pendingSteps);
        }
        this.selectTarget(nowLowerNs, nowNs);
    }

    /**
     * Advances interpolation without choosing a new target.
     */
    public void advanceForControl() {
        this.render = this.shown.copy();
        this.advance();
    }

    public boolean assumedNow() {
        return this.assumedNow;
    }

    public PositionSet renderSet() {
        return this.render;
    }

    public PositionSet shownSet() {
        return this.shown;
    }

    public YawRange shownYaw() {
        return this.shownYaw;
    }

    private static final class Entry {
        long sequence;
        long loNs;
        long hiNs;
        float x;
        float y;
        float z;
        float yaw;
        boolean onGround;
        boolean validStart;
    }

    private record Pick(Entry lower, Entry upper, float[] point, float alpha) {
    }
}
