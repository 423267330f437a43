/*
 * Keeps a time-ordered buffer of server move and motion packets for a followed actor and turns it
 * into a display pose each tick. selectTarget picks the pair of entries around a query time that
 * trails the tick by an interpolation delay and interpolates a target between them. advance then
 * walks the current pose toward that target over three steps, while the render fields hold the
 * pose from the start of the tick. Packets that could have been handled early fork timing copies:
 * one branch files the packet at its normal time and one files it early. The copies tick alongside
 * the main history and merge when their states match. The main history also feeds a
 * FollowerEnvelope that is snapshotted at each control advance, and a shared ArrivalClock decides
 * whether stationary exit poses can be checked.
 */
package ac.boar.anticheat.prediction.vehicle;

import static ac.boar.anticheat.util.MathUtil.square;
import static ac.boar.anticheat.util.MathUtil.wrapYaw;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.cloudburstmc.math.GenericMath;

/**
 * buffers a follower's server positions and yields a smooth display position
 */
public final class FollowerHistory {
    /**
     * add drops the oldest entries past this count, so the buffer stays bounded even when ticks
     * stop consuming entries.
     */
    static final int MAX_ENTRIES = 64;
    /**
     * selectTarget sets remaining to this, so advance reaches each new target in three ticks: it
     * moves a third of the gap, then half of what is left, then snaps.
     */
    static final int LERP_STEPS = 3;
    /**
     * Number of ticks over which SmoothedPeriod ramps from the old period to a new target.
     */
    static final int SMOOTH_STEPS = 3;
    /**
     * Together with TICK_MS this gives the minimum interpolation delay of 100 ms used by
     * selectTarget.
     */
    private static final int BASE_DELAY_COUNT = 2;
    private static final float TICK_MS = 50f;
    /** cap on the move period, in ticks, used to stretch the interpolation delay */
    private static final float MAX_DELAY_FACTOR = 8f;
    static final long NANOS_PER_MS = 1_000_000L;
    /** arrival samples kept by the clock */
    private static final int JITTER_SAMPLES = 40;
    /** arrival samples needed before the clock is trusted */
    private static final int MIN_JITTER_SAMPLES = 10;
    /** most jitter, in ticks plus one, the clock may show and still be trusted */
    private static final int MAX_PHASE_TICKS = 8;
    /** the most timing copies kept at once; identical ones merge, extras are dropped */
    private static final int MAX_TIMING_COPIES = 8;

    /**
     * One buffered packet. sequence comes from a per-history counter and rises with each entry.
     * newEntry clamps timestamps so they never decrease along the list. validStart marks entries
     * whose pose may start an interpolation.
     */
    private static final class Entry {
        long timestampNs;
        long sequence;
        boolean move;
        boolean validStart;
        boolean onGround;
        boolean outOfOrder;

        float x, y, z, pitch, yaw;

        /**
         * Field-for-field duplicate, used by the fork constructor so branches never share mutable
         * entries.
         */
        Entry copy() {
            Entry e = new Entry();
            e.timestampNs = this.timestampNs;
            e.sequence = this.sequence;
            e.move = this.move;
            e.validStart = this.validStart;
            e.onGround = this.onGround;
            e.outOfOrder = this.outOfOrder;
            e.x = this.x;
            e.y = this.y;
            e.z = this.z;
            e.pitch = this.pitch;
            e.yaw = this.yaw;
            return e;
        }
    }

    /**
     * Move period in milliseconds that changes gradually. set records a new target, and each tick
     * moves current one step along the ramp from old to target.
     */
    private static final class SmoothedPeriod {
        long old;
        long target;
        long current;
        int counter;

        /**
         * Setting the same period again leaves a running ramp alone. A new value makes the
         * previous target the ramp's start, for example target 50 then set(150) gives old 50,
         * target 150 and counter 0.
         */
        void set(long period) {
            if (period != this.target) {
                this.old = this.target;
                this.target = period;
                this.counter = 0;
            }
        }

        /**
         * The counter stops at SMOOTH_STEPS. With old 50 and target 150, successive ticks give
         * current 83, then 116, then 150.
         */
        void tick() {
            this.counter = Math.min(this.counter + 1, SMOOTH_STEPS);
            this.current = smoothed(this.counter, this.old, this.target);
        }

        void reset() {
            this.current = 0L;
            this.target = 0L;
            this.old = 0L;
            this.counter = 0;
        }

        void copyFrom(SmoothedPeriod other) {
            this.old = other.old;
            this.target = other.target;
            this.current = other.current;
            this.counter = other.counter;
        }

        /**
         * Used by sameState when deciding whether two timing copies can merge.
         */
        boolean sameAs(SmoothedPeriod other) {
            return this.old == other.old && this.target == other.target
                && this.current == other.current && this.counter == other.counter;
        }
    }

    /** the current period, ramped toward the target over the counter */
    static long smoothed(int counter, long old, long target) {
        // The cast truncates toward zero, so a falling ramp from 150 to 50 passes through 117 and
        // 84 before reaching 50.
        return counter < SMOOTH_STEPS
            ? old + (long) ((counter / (float) SMOOTH_STEPS) * (target - old))
            : target;
    }

    /**
     * Entries in the order they were filed, with non-decreasing timestamps. add trims them from
     * the front, and selectTarget removes them once the bracket has moved past them.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Source of Entry.sequence. It is copied into forks so sequences stay comparable across
     * branches.
     */
    private long nextSequence;
    /**
     * Newest move entry. Motion entries copy its pose so they have a position to start from.
     */
    private Entry latestMove;
    /**
     * Bracket chosen by the last successful selectTarget. These entries may already be gone from
     * entries, so pick falls back to them.
     */
    private Entry cachedLower;
    private Entry cachedUpper;
    /**
     * Set by resetForLocalControl and cleared by addControlEndEntry.
     */
    private boolean locallyPredicted;
    /**
     * Sequence of the move filed with addedActor set, or -1 when none is pending. selectTarget
     * snaps the position once a bracket spans it.
     */
    private long addedActorSequence = -1L;

    /**
     * Timestamp of the last in-order move, used by updateMovePeriod to measure the gap to the next
     * one.
     */
    private long lastMoveNs;
    private final SmoothedPeriod movePeriod = new SmoothedPeriod();

    /**
     * Current pose, stepped toward the target by advance.
     */
    private float x, y, z, pitch, yaw;
    private float targetX, targetY, targetZ, targetPitch, targetYaw;
    /**
     * Interpolation steps left before the current pose reaches the target.
     */
    private int remaining;
    /**
     * Pose captured by beginTick before advance runs, so it trails the current pose by one step.
     */
    private float renderX, renderY, renderZ, renderYaw;
    /**
     * The fork constructor reuses this same instance, so every copy reads the same jitter
     * measurement.
     */
    private final ArrivalClock arrivalClock;
    /**
     * resync sets this to 11 and beginTick counts it down once per tick. While it is positive the
     * clock reports "resync".
     */
    private int settleTicks;
    private long lastTick = Long.MIN_VALUE;
    private long controlEndTick = Long.MIN_VALUE;

    /** Explored timeline branches. Copies differ only where choice-scheduled packets had possible routes. */
    private final List<FollowerHistory> timingCopies;

    /** Last choice group applied to this history, and whether its packets were filed early. */
    private long choiceGroup = Long.MIN_VALUE;
    private boolean choiceEarly;

    /** movement envelope; null on timing copies */
    private final FollowerEnvelope envelope;
    /** position set for this control interval, copied on each advanceForControl (see {@link #envelopeControlSet()}) */
    private PositionSet envelopeControlSet;
    /** control-interval yaw range as start/end offsets from the start yaw; null = full yaw */
    private float[] envelopeControlYawOffsets;
    /** trusted flag for this control interval, copied on each advanceForControl (see {@link #envelopeControlTrusted()}) */
    private boolean envelopeControlTrusted;

    /**
     * Current, render and envelope all start at the spawn pose. remaining is zero, so advance does
     * nothing until the first selectTarget finds a pair.
     */
    public FollowerHistory(long nowNs, float x, float y, float z, float pitch, float yaw, ArrivalClock arrivalClock) {
        this.arrivalClock = arrivalClock;
        this.timingCopies = new ArrayList<>();
        this.envelope = new FollowerEnvelope(nowNs, x, y, z, yaw);
        this.lastMoveNs = nowNs;
        this.renderX = x;
        this.x = x;
        this.renderY = y;
        this.y = y;
        this.renderZ = z;
        this.z = z;
        this.pitch = pitch;
        this.renderYaw = yaw;
        this.yaw = yaw;
    }

    /** copy for a timing-tree fork */
    private FollowerHistory(FollowerHistory other) {
        // Copies the source's entries through an identity map. As a result, latestMove and the
        // cached bracket point into the copy's own list wherever they pointed into the source's. A
        // null timingCopies list stops a copy from forking further, and a null envelope means no
        // envelope work is done.
        this.arrivalClock = other.arrivalClock;
        this.timingCopies = null;
        this.envelope = null;
        Map<Entry, Entry> map = new IdentityHashMap<>();
        for (var entry : other.entries) this.entries.add(map.computeIfAbsent(entry, Entry::copy));
        this.latestMove = other.latestMove == null ? null : map.computeIfAbsent(other.latestMove, Entry::copy);
        this.cachedLower = other.cachedLower == null ? null : map.computeIfAbsent(other.cachedLower, Entry::copy);
        this.cachedUpper = other.cachedUpper == null ? null : map.computeIfAbsent(other.cachedUpper, Entry::copy);
        this.nextSequence = other.nextSequence;
        this.locallyPredicted = other.locallyPredicted;
        this.addedActorSequence = other.addedActorSequence;
        this.lastMoveNs = other.lastMoveNs;
        this.movePeriod.copyFrom(other.movePeriod);
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.pitch = other.pitch;
        this.yaw = other.yaw;
        this.targetX = other.targetX;
        this.targetY = other.targetY;
        this.targetZ = other.targetZ;
        this.targetPitch = other.targetPitch;
        this.targetYaw = other.targetYaw;
        this.remaining = other.remaining;
        this.renderX = other.renderX;
        this.renderY = other.renderY;
        this.renderZ = other.renderZ;
        this.renderYaw = other.renderYaw;
        this.settleTicks = other.settleTicks;
        this.choiceGroup = other.choiceGroup;
        this.choiceEarly = other.choiceEarly;
    }

    /** live movement envelope feeding this history's display, or null on timing copies */
    public FollowerEnvelope envelope() {
        return this.envelope;
    }

    /** the shown position set for the actor's current control interval, or null before the first control advance */
    public PositionSet envelopeControlSet() {
        return this.envelopeControlSet;
    }

    /** the shown yaw range for the current control interval as start/end offsets from the start yaw, or null for full */
    public float[] envelopeControlYawOffsets() {
        return this.envelopeControlYawOffsets;
    }

    /** true when the current control interval was measured rather than motion-assumed */
    public boolean envelopeControlTrusted() {
        return this.envelopeControlTrusted;
    }

    /** tick at which local control last ended, or Long.MIN_VALUE when none has ended since the last reset */
    public long controlEndTick() {
        return this.controlEndTick;
    }

    public void addMove(long handleNs, long earlyHandleNs, long group, long sentNs, long replyNs, float x, float y, float z, float pitch, float yaw, boolean onGround, boolean addedActor) {
        // Forking happens first, so copies created for this packet also receive it. Each copy
        // picks its own timestamp through stamp, while the main history always files at handleNs.
        forkTimingCopies(handleNs, earlyHandleNs, group);
        for (var copy : this.timingCopies) {
            copy.addMoveEntry(copy.stamp(handleNs, earlyHandleNs, group), x, y, z, pitch, yaw, onGround, addedActor, true);
        }
        this.addMoveEntry(handleNs, x, y, z, pitch, yaw, onGround, addedActor, true);
        this.envelope.addMove(sentNs, replyNs, x, y, z, yaw, onGround);
    }

    /**
     * syncState marks the entry for the one-time position snap in selectTarget. updatePeriod is
     * false for control-end entries, so they never shift the move period.
     */
    private void addMoveEntry(long timestampNs, float x, float y, float z, float pitch, float yaw, boolean onGround, boolean syncState, boolean updatePeriod) {
        var entry = this.newEntry(timestampNs);
        entry.move = true;
        entry.validStart = true;
        entry.onGround = onGround;
        entry.x = x;
        entry.y = y;
        entry.z = z;
        entry.pitch = pitch;
        entry.yaw = yaw;
        this.latestMove = entry;
        if (syncState) {
            this.addedActorSequence = entry.sequence;
        }
        this.add(entry, updatePeriod);
    }

    /**
     * Mirrors addMove for packets that carry no position. These entries are never counted toward
     * the move period.
     */
    public void addMotion(long handleNs, long earlyHandleNs, long group, long sentNs, long replyNs, boolean onGround) {
        this.forkTimingCopies(handleNs, earlyHandleNs, group);
        for (var copy : this.timingCopies) {
            copy.addMotionEntry(copy.stamp(handleNs, earlyHandleNs, group), onGround);
        }
        this.addMotionEntry(handleNs, onGround);
        this.envelope.addMotion(sentNs, replyNs, onGround);
    }

    /**
     * A motion entry repeats the pose of the latest move. Without a prior move it keeps validStart
     * false and a zero pose, so pick's scan never selects it as a start.
     */
    private void addMotionEntry(long timestampNs, boolean onGround) {
        var entry = this.newEntry(timestampNs);
        entry.move = false;

        entry.onGround = onGround;

        var start = this.latestMove;
        entry.validStart = start != null;
        if (start != null) {
            entry.x = start.x;
            entry.y = start.y;
            entry.z = start.z;
            entry.pitch = start.pitch;
            entry.yaw = start.yaw;
        }

        this.add(entry, false);
    }

    /** the timing copies, or an empty list on a copy itself */
    private List<FollowerHistory> timingCopyList() {
        return this.timingCopies == null ? List.of() : this.timingCopies;
    }

    /** the timestamp this packet lands under in this copy: normal time, or the early one */
    private long stamp(long fallbackNs, long earlyNs, long choiceGroup) {
        // The early time is used only when this copy was tagged with this same group and took the
        // early branch.
        return this.choiceGroup == choiceGroup && this.choiceEarly ? earlyNs : fallbackNs;
    }

    /** timestamp of the newest entry, or MIN_VALUE when empty */
    private long lastTimestampNs() {
        return this.entries.isEmpty() ? Long.MIN_VALUE : this.entries.get(this.entries.size() - 1).timestampNs;
    }

    /**
     * Example: three successive ambiguous groups turn a fresh clone into 2, then 4, then 8
     * branches. A fourth group would make 16, and the list is cut back to its first eight entries
     * in order.
     */
    private void forkTimingCopies(long fallbackNs, long earlyNs, long choiceGroup) {
        // exploration only matters when the early time lies before the normal one
        if (earlyNs >= fallbackNs) return;
        // The first ambiguous packet seeds one copy as a clone of the main history. The main
        // history itself is never one of the branches.
        if (this.timingCopies.isEmpty()) {
            // no copies yet and the newest entry is already at or past the normal time: nothing to branch
            if (this.lastTimestampNs() >= fallbackNs) return;
            this.timingCopies.add(new FollowerHistory(this));
        }
        // fork every copy that has not seen this group: one keeps normal time, one files the packet early
        List<FollowerHistory> next = new ArrayList<>();
        for (var copy : this.timingCopies) {
            next.add(copy);
            // Every packet of the same group follows the choice already made in that branch, so a
            // branch is forked at most once per group.
            if (copy.choiceGroup == choiceGroup) continue;
            copy.choiceGroup = choiceGroup;
            copy.choiceEarly = false;
            // a copy already at or past the normal time gets no early branch
            if (copy.lastTimestampNs() >= fallbackNs) continue;
            var early = new FollowerHistory(copy);
            early.choiceEarly = true;
            next.add(early);
        }
        while (next.size() > MAX_TIMING_COPIES) next.remove(next.size() - 1);
        // The field is final, so the list is refilled in place.
        this.timingCopies.clear();
        this.timingCopies.addAll(next);
    }

    /**
     * When two copies match, the later one is removed and the one with the lower index is kept. j
     * runs downward so a removal does not shift indices that are still to be checked.
     */
    private void mergeTimingCopies() {
        // O(N^2) comparisons, bounded by N small and compare short-circuiting early on mismatches.
        for (int i = 0; i < this.timingCopies.size(); i++) {
            for (int j = this.timingCopies.size() - 1; j > i; j--) {
                if (this.timingCopies.get(i).sameState(this.timingCopies.get(j))) this.timingCopies.remove(j);
            }
        }
    }

    /**
     * Entries are compared only by sequence, timestamp and order flag, because every branch
     * receives the same packets and branches differ only in when those packets are filed.
     * choiceGroup and choiceEarly are not compared, so copies that differ only in those fields
     * still merge.
     */
    private boolean sameState(FollowerHistory other) {
        if (this.entries.size() != other.entries.size()) return false;
        for (int i = 0; i < this.entries.size(); i++) {
            var a = this.entries.get(i);
            var b = other.entries.get(i);
            if (a.sequence != b.sequence || a.timestampNs != b.timestampNs || a.outOfOrder != b.outOfOrder) return false;
        }
        return sameEntry(this.cachedLower, other.cachedLower) && sameEntry(this.cachedUpper, other.cachedUpper)
            && this.lastMoveNs == other.lastMoveNs && this.movePeriod.sameAs(other.movePeriod)
            && this.remaining == other.remaining && this.settleTicks == other.settleTicks
            && this.addedActorSequence == other.addedActorSequence
            && this.x == other.x && this.y == other.y && this.z == other.z
            && this.pitch == other.pitch && this.yaw == other.yaw
            && this.targetX == other.targetX && this.targetY == other.targetY && this.targetZ == other.targetZ
            && this.targetPitch == other.targetPitch && this.targetYaw == other.targetYaw
            && this.renderX == other.renderX && this.renderY == other.renderY
            && this.renderZ == other.renderZ && this.renderYaw == other.renderYaw;
    }

    private static boolean sameEntry(Entry a, Entry b) {
        // Matches when both entries are null, or when both exist with equal sequence and
        // timestamp.
        return a == null ? b == null : b != null && a.sequence == b.sequence && a.timestampNs == b.timestampNs;
    }

    /**
     * Example: if the last entry sits at 1000 ns and a packet arrives stamped 900 ns, the new
     * entry is marked outOfOrder and filed at 1000 ns. The sequence number is consumed here even
     * before add is called.
     */
    private Entry newEntry(long timestampNs) {
        var entry = new Entry();
        entry.sequence = this.nextSequence++;

        var last = this.entries.isEmpty() ? null : this.entries.get(this.entries.size() - 1);
        entry.outOfOrder = last != null && timestampNs < last.timestampNs;
        entry.timestampNs = last != null ? Math.max(timestampNs, last.timestampNs) : timestampNs;
        return entry;
    }

    private void add(Entry entry, boolean updatePeriod) {
        this.entries.add(entry);
        while (this.entries.size() > MAX_ENTRIES) {
            this.entries.remove(0);
        }
        // The period is updated after trimming, and it reads only the two newest entries, which
        // trimming leaves in place.
        if (updatePeriod) this.updateMovePeriod();

    }

    public boolean isLocallyPredicted() {
        return this.locallyPredicted;
    }

    /**
     * Drops all buffered and branched state. Current, target and render are set to the given pose
     * with no steps left, so advance does nothing while the actor is locally predicted. Recording
     * currentTick makes the actor count as ticked.
     */
    public void resetForLocalControl(long currentTickNs, long nowLowerNs, long currentTick, float x, float y, float z, float pitch, float yaw) {
        // A nowLowerNs of Long.MIN_VALUE falls back to the tick time.
        this.envelope.reset(nowLowerNs == Long.MIN_VALUE ? currentTickNs : nowLowerNs, currentTickNs, x, y, z, yaw);
        this.timingCopies.clear();
        this.locallyPredicted = true;
        this.controlEndTick = Long.MIN_VALUE;
        this.entries.clear();
        this.latestMove = null;
        this.cachedUpper = null;
        this.cachedLower = null;
        this.addedActorSequence = -1L;
        this.movePeriod.reset();
        this.lastMoveNs = currentTickNs;
        this.settleTicks = 0;
        this.remaining = 0;
        this.setShownPose(x, y, z, pitch, yaw);
        this.lastTick = currentTick;
    }

    /**
     * The shown pose keeps the exact rotation, while the buffered entry stores the rotation
     * quantized to 256 steps per turn. The entry is not counted toward the move period.
     */
    private void addControlEndEntry(long timestampNs, float x, float y, float z, float pitch, float yaw, boolean onGround) {
        this.locallyPredicted = false;
        this.setShownPose(x, y, z, pitch, yaw);
        this.addMoveEntry(timestampNs, x, y, z, quantizedRotation(pitch), quantizedRotation(yaw), onGround, false, false);
    }

    private static float quantizedRotation(float angle) {
        // Scales the wrapped angle to 256 steps per turn and casts it to byte, which truncates and
        // wraps steps above 127 to negative values. For example, 91 degrees gives 64.7, which
        // truncates to 64 and maps back to 90 degrees.
        return (byte) ((wrapYaw(angle) / 360f) * 256f) / 256f * 360f;
    }

    /**
     * Makes render, current and target equal, so no interpolation remains in progress.
     */
    private void setShownPose(float x, float y, float z, float pitch, float yaw) {
        this.renderX = this.x = this.targetX = x;
        this.renderY = this.y = this.targetY = y;
        this.renderZ = this.z = this.targetZ = z;
        this.renderYaw = this.yaw = this.targetYaw = yaw;
        this.pitch = this.targetPitch = pitch;
    }

    public record ActorPose(float x, float y, float z, float pitch, float yaw, float headYaw, boolean onGround) {}

    /**
     * stepped is whether a position step was pending before this advance ran.
     */
    public record ControlAdvance(ActorPose before, ActorPose after, boolean stepped) {}

    public ActorPose currentPose(float headYaw, boolean onGround) {
        return new ActorPose(this.x, this.y, this.z, this.pitch, this.yaw, headYaw, onGround);
    }

    public boolean hasPositionStep() {
        return this.remaining > 0;
    }

    /**
     * Takes one interpolation step and advances the envelope, then stores a copy of the envelope's
     * shown set for this interval. Yaw offsets are measured from the yaw after stepping. For
     * example, with a yaw of 10 and a shown range of 20 to 50, the offsets are 10 and 40.
     */
    public ControlAdvance advanceForControl(float headYaw, boolean onGround) {
        var before = this.currentPose(headYaw, onGround);
        var stepped = this.remaining > 0;
        this.advance();
        this.envelope.advanceForControl();
        this.envelopeControlSet = this.envelope.shownSet().copy();
        this.envelopeControlTrusted = !this.envelope.assumedNow();
        var shown = this.envelope.shownYaw();
        if (shown.full()) {
            this.envelopeControlYawOffsets = null;
        } else {
            var loOffset = wrapYaw(shown.lo() - this.yaw);
            this.envelopeControlYawOffsets = new float[]{loOffset, loOffset + (shown.hi() - shown.lo())};
        }
        return new ControlAdvance(before, this.currentPose(headYaw, onGround), stepped);
    }

    /**
     * The envelope is resumed first. beginTick then captures the pre-control pose, and the
     * control-end entry moves the shown pose to end. The render fields are then overwritten with
     * start, so this tick renders from start. A restored pending target and remaining stay only
     * when selectTarget finds no pair, because a found pair replaces them.
     */
    public void resumeRemoteTick(long currentTickNs, long nowLowerNs, long currentTick, ActorPose start, ActorPose end, ActorPose pendingTarget, int pendingRemaining) {
        var envelopeStart = new float[]{start.x(), start.y(), start.z()};
        // The end yaw is quantized the same way as the control-end entry, so the envelope and the
        // buffer agree.
        var envelopeEnd = new float[]{end.x(), end.y(), end.z(), quantizedRotation(end.yaw())};
        var envelopeTarget = pendingTarget == null
            ? null
            : new float[]{pendingTarget.x(), pendingTarget.y(), pendingTarget.z(), pendingTarget.yaw()};
        this.envelope.resumeRemoteTick(nowLowerNs, currentTickNs, envelopeStart, envelopeEnd, end.onGround(), envelopeTarget, pendingRemaining);
        this.beginTick();
        this.addControlEndEntry(currentTickNs, end.x(), end.y(), end.z(), end.pitch(), end.yaw(), end.onGround());
        this.controlEndTick = currentTick;
        this.renderX = start.x();
        this.renderY = start.y();
        this.renderZ = start.z();
        this.renderYaw = start.yaw();
        if (pendingTarget != null && pendingRemaining > 0) {
            this.targetX = pendingTarget.x();
            this.targetY = pendingTarget.y();
            this.targetZ = pendingTarget.z();
            this.targetPitch = pendingTarget.pitch();
            this.targetYaw = pendingTarget.yaw();
            this.remaining = pendingRemaining;
        }
        this.selectTarget(currentTickNs);
        this.lastTick = currentTick;
    }

    /**
     * Example: previous in-order move at 1,000 ms and a new move at 1,150 ms gives a target of 150
     * ms. Out-of-order entries and motion entries leave lastMoveNs unchanged, so the next in-order
     * move measures across them.
     */
    private void updateMovePeriod() {
        if (this.entries.size() < 2) return;
        var latest = this.entries.get(this.entries.size() - 1);
        var previous = this.entries.get(this.entries.size() - 2);
        if (latest.outOfOrder || previous.outOfOrder || !latest.move) return;
        // push the period on every move, steady flow converges via the ramp
        this.movePeriod.set((latest.timestampNs - this.lastMoveNs) / NANOS_PER_MS);
        this.lastMoveNs = latest.timestampNs;
    }

    /**
     * Copies run first and may merge before the main history moves. beginTick stores the render
     * pose before advance steps, and selectTarget then aims the following steps.
     */
    public void tick(long tickNs, long nowLowerNs, long currentTick) {
        // timing copies tick first, then identical ones merge
        for (var copy : this.timingCopyList()) {
            // Copies get Long.MIN_VALUE as nowLowerNs; they have no envelope that would use it.
            copy.tick(tickNs, Long.MIN_VALUE, currentTick);
        }
        if (this.timingCopies != null) this.mergeTimingCopies();
        if (this.envelope != null) this.envelope.tick(nowLowerNs, tickNs);
        this.beginTick();
        this.advance();
        this.selectTarget(tickNs);
        this.lastTick = currentTick;
    }

    /**
     * Render values copy the current pose before this tick's step, so they show the previous
     * tick's result.
     */
    private void beginTick() {
        if (this.settleTicks > 0) this.settleTicks--;
        this.renderX = this.x;
        this.renderY = this.y;
        this.renderZ = this.z;
        this.renderYaw = this.yaw;
    }

    public boolean tickedLast(long currentTick) {
        return this.lastTick == currentTick - 1L;
    }

    public boolean hasTicked() {
        return this.lastTick != Long.MIN_VALUE;
    }

    public boolean tickedAt(long currentTick) {
        return this.lastTick == currentTick;
    }

    /**
     * Finishes any pending interpolation immediately by snapping to the target. It then keeps the
     * clock untrusted for the next 11 ticks. The render fields are not touched here.
     */
    public void resync(long tickNs, long nowLowerNs) {
        for (var copy : this.timingCopyList()) {
            copy.resync(tickNs, Long.MIN_VALUE);
        }
        if (this.envelope != null) this.envelope.resync(nowLowerNs, tickNs);
        this.selectTarget(tickNs);
        if (this.remaining > 0) {
            this.x = this.targetX;
            this.y = this.targetY;
            this.z = this.targetZ;
            this.pitch = this.targetPitch;
            this.yaw = this.targetYaw;
            this.remaining = 0;
        }
        this.settleTicks = 11;
    }

    /**
     * Measures against the current stepped pose, not the render pose.
     */
    public float distanceSquared(float x, float y, float z) {
        return square(this.x - x) + square(this.y - y) + square(this.z - z);
    }

    public float latestMoveDistanceSquared(float x, float y, float z) {
        var move = this.latestMove;
        // Infinity makes any distance threshold test fail when no move has been seen.
        if (move == null) return Float.POSITIVE_INFINITY;
        return square(move.x - x) + square(move.y - y) + square(move.z - z);
    }

    /**
     * Example: x at 0 with target 3 and remaining 3 moves to 1, then 2, then snaps to 3. The steps
     * are even because the target stays fixed in between.
     */
    private void advance() {
        if (this.remaining <= 0) return;
        if (this.remaining == 1) {
            this.x = this.targetX;
            this.y = this.targetY;
            this.z = this.targetZ;
        } else {
            float step = 1f / this.remaining;
            this.x += (this.targetX - this.x) * step;
            this.y += (this.targetY - this.y) * step;
            this.z += (this.targetZ - this.z) * step;
        }
        this.pitch = stepAngle(this.pitch, this.targetPitch, this.remaining);
        this.yaw = stepAngle(this.yaw, this.targetYaw, this.remaining);
        this.remaining--;
    }

    // Each segment shares the interval equally, so every intermediate yaw stays between its endpoints.
    public static float stepAngle(float yaw, float targetYaw, int remaining) {
        // The last step returns the wrapped target exactly, so float error leaves no residue.
        if (remaining == 1) return wrapYaw(targetYaw);
        return wrapYaw(yaw + wrapYaw(targetYaw - yaw) * (1f / remaining));
    }

    private record Pair(Entry lower, Entry upper) {}

    /**
     * The start is the newest validStart entry at or before the query. If there is none, the
     * cached start is used when it is older than the query, or the first entry when exactly two
     * entries exist and nothing is cached. The end is the first later entry that reaches the
     * query. If no end is found, the pair restarts from the buffer's front. The method returns
     * null when either side is missing.
     */
    private Pair pick(long tickNs) {
        int lowerIndex = -1;
        for (int i = 0; i < this.entries.size(); i++) {
            var entry = this.entries.get(i);
            if (entry.validStart && entry.timestampNs <= tickNs) lowerIndex = i;
        }

        var lower = lowerIndex >= 0 ? this.entries.get(lowerIndex) : null;
        Entry upper = null;

        if (lower == null && this.cachedLower != null && this.cachedLower.timestampNs < tickNs) {
            lower = this.cachedLower;
        } else if (lower == null && this.cachedLower == null && this.cachedUpper == null
            && this.entries.size() == 2 && this.entries.get(0).validStart) {
            lower = this.entries.get(0);
        }

        if (lower != null) {
            for (var entry : this.entries) {
                // Accepts only entries strictly after the start in (timestamp, sequence) order, so
                // two entries filed at the same clamped time still form a pair.
                if (entry.timestampNs >= lower.timestampNs && (entry.timestampNs != lower.timestampNs || entry.sequence > lower.sequence)) {
                    upper = entry;
                    // Stops at the first entry at or past the query, so the pair brackets it. If
                    // no entry reaches the query, the newest later entry is used and alpha returns
                    // 1.
                    if (upper.timestampNs >= tickNs) break;
                }
            }
        }

        if (lower != null && upper == null) {
            if (this.cachedUpper != null && !this.entries.isEmpty()) {
                for (int i = 0; i < this.entries.size(); i++) {
                    var entry = this.entries.get(i);
                    // With a cached end, the pair restarts at the first entry that can start or is
                    // not older than that cached end, and pairs it with its successor.
                    if (entry.validStart || entry.sequence >= this.cachedUpper.sequence) {
                        lower = entry;
                        upper = i + 1 < this.entries.size() ? this.entries.get(i + 1) : null;
                        break;
                    }
                }
            } else if (this.cachedLower == null && this.entries.size() > 1 && this.entries.get(0).validStart) {
                lower = this.entries.get(0);
                upper = this.entries.get(1);
            }
        }

        return lower != null && upper != null ? new Pair(lower, upper) : null;
    }

    /**
     * progress toward {@code upper} in integer milliseconds.
     *
     * Returns 1 when {@code upper} is on ground, the span is under a millisecond,
     * or the query lies past {@code upper}.
 * Otherwise a query before {@code lower} gives 0.
     */
    private static float alpha(Pair pair, long tickNs) {
        // Example: start at 1000 ms, end at 1100 ms and a query at 1040 ms give 0.4, while a query
        // at 1150 ms gives 1. Sub-millisecond differences are truncated away.
        long spanMs = (pair.upper().timestampNs - pair.lower().timestampNs) / NANOS_PER_MS;
        long elapsedMs = Math.max(0L, (tickNs - pair.lower().timestampNs) / NANOS_PER_MS);
        if (pair.upper().onGround || spanMs < 1L || elapsedMs > spanMs) {
            return 1f;
        }
        return (float) elapsedMs / spanMs;
    }

    /** interpolate between the bracket entries as [x, y, z, pitch, yaw] */
    private static float[] target(Pair pair, float alpha) {
        var lower = pair.lower();
        var upper = pair.upper();

        // a grounded upper entry is taken as is
        if (upper.onGround) return new float[]{upper.x, upper.y, upper.z, upper.pitch, upper.yaw};

        // Pitch and yaw move along the wrapped difference, so they take the short way around.
        return new float[]{
            lower.x + (upper.x - lower.x) * alpha,
            lower.y + (upper.y - lower.y) * alpha,
            lower.z + (upper.z - lower.z) * alpha,
            lower.pitch + wrapYaw(upper.pitch - lower.pitch) * alpha,
            lower.yaw + wrapYaw(upper.yaw - lower.yaw) * alpha
        };
    }

    private void selectTarget(long tickNs) {
        // ramp the period toward its latest target
        this.movePeriod.tick();
        // Example delays: a 150 ms period gives a factor of 3 and a 300 ms delay, a 40 ms period
        // gives 80 ms which is raised to the 100 ms floor, and a 1000 ms period is capped at a
        // factor of 8 for 800 ms.
        long baseDelayMs = (long) (TICK_MS * BASE_DELAY_COUNT);
        long periodMs = this.movePeriod.current;
        float periodFactor = periodMs == 0L ? 0f : Math.min(MAX_DELAY_FACTOR, periodMs / TICK_MS);
        long delayMs = Math.max(baseDelayMs, (long) (periodFactor * TICK_MS * BASE_DELAY_COUNT));

        // the query time trails the tick time by the interpolation delay
        long currentNs = tickNs - delayMs * NANOS_PER_MS;
        // The query never moves back before the previous bracket's start.
        if (this.cachedLower != null) {
            currentNs = Math.max(currentNs, this.cachedLower.timestampNs);
        }

        var pair = this.pick(currentNs);
        // With no pair, the target, remaining and buffer stay as they were.
        if (pair == null) return;

        var start = pair.lower();
        var end = pair.upper();
        float alpha = alpha(pair, currentNs);

        // When the bracket spans the added-actor move, the position jumps to the start instead of
        // gliding from the old spot. Rotation is not snapped, and the marker is cleared so this
        // happens only once.
        if (this.addedActorSequence >= 0L && start.sequence <= this.addedActorSequence && this.addedActorSequence <= end.sequence) {
            this.x = start.x;
            this.y = start.y;
            this.z = start.z;
            this.addedActorSequence = -1L;
        }

        var target = target(pair, alpha);
        this.targetX = target[0];
        this.targetY = target[1];
        this.targetZ = target[2];
        this.targetPitch = target[3];
        this.targetYaw = target[4];
        this.remaining = LERP_STEPS;
        this.cachedLower = start;
        this.cachedUpper = end;

        // Entries before the start are discarded. Once alpha reaches 1 within float epsilon, the
        // start is discarded too, because the bracket has been fully consumed.
        long dropThrough = start.sequence + ((alpha + GenericMath.FLT_EPSILON) >= 1f ? 1 : 0);
        this.entries.removeIf(entry -> entry.sequence < dropThrough);
    }

    public float renderX() {
        return this.renderX;
    }

    public float renderY() {
        return this.renderY;
    }

    public float renderZ() {
        return this.renderZ;
    }

    public float renderYaw() {
        return this.renderYaw;
    }

    /** accept only the exact position this remote is displaying during stationary exit-control */
    public boolean admitsStationaryExitPose(float x, float y, float z, float yaw) {
        // When copies exist, only the copies are consulted, and a match in any one of them is
        // enough.
        if (this.locallyPredicted || !this.clockTrusted()) return false;
        if (!this.timingCopies.isEmpty()) {
            for (var copy : this.timingCopies) {
                if (copy.stationaryExitPoseMatches(x, y, z, yaw)) return true;
            }
            return false;
        }
        return this.stationaryExitPoseMatches(x, y, z, yaw);
    }

    private boolean stationaryExitPoseMatches(float x, float y, float z, float yaw) {
        // Requires exact equality across the current, target and render pose. Yaw is compared
        // after wrapping the argument.
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z) && Float.isFinite(yaw)
            && this.x == x && this.y == y && this.z == z
            && this.targetX == x && this.targetY == y && this.targetZ == z
            && this.renderX == x && this.renderY == y && this.renderZ == z
            && this.yaw == wrapYaw(yaw) && wrapYaw(this.targetYaw) == wrapYaw(yaw)
            && this.renderYaw == wrapYaw(yaw);
    }

    /** measured arrival jitter in whole ticks, plus one */
    private int phaseTicks() {
        // Example: 120 ms of jitter gives 2.4 ticks, which rounds up to 3 and becomes 4, while no
        // jitter gives 1. Values over MAX_PHASE_TICKS mean the jitter exceeds 350 ms.
        return (int) Math.ceil(this.arrivalClock.jitterNs() / (double) (TICK_MS * NANOS_PER_MS)) + 1;
    }

    private boolean clockTrusted() {
        return this.untrustedClockReason() == null;
    }

    /**
     * The checks run in order and the first reason found is returned. Null means the clock is
     * trusted.
     */
    public String untrustedClockReason() {
        if (this.settleTicks > 0) return "resync";
        if (this.arrivalClock.count < MIN_JITTER_SAMPLES) return "arrival-samples";
        if (this.phaseTicks() > MAX_PHASE_TICKS) return "arrival-jitter";
        return null;
    }

    /**
     * estimate of the server clock's tick grid, built from remote arrivals: a line fit per tick
     * absorbs the constant buffer, so residual spread is network arrival jitter alone.
     */
    public static final class ArrivalClock {
        /**
         * Ring buffer of 40 samples pairing a server tick with its arrival offset.
         */
        private final long[] offsets = new long[JITTER_SAMPLES];
        private final long[] ticks = new long[JITTER_SAMPLES];
        private int count;
        private int index;
        private long lastTick = Long.MIN_VALUE;

        /** record one arrival per tick -- later arrivals of the same tick no-op */
        public void observe(long nowNs, long tick) {
            // Only a repeat of the tick seen immediately before is ignored.
            if (this.lastTick == tick) return;
            this.lastTick = tick;
            // Subtracts the tick's place on a 50 ms grid, so each offset is the delay relative to
            // that grid.
            this.offsets[this.index] = nowNs - tick * 50_000_000L;
            this.ticks[this.index] = tick;
            // Once all 40 slots are full, new samples overwrite the oldest and count stays at 40.
            this.index = (this.index + 1) % JITTER_SAMPLES;
            this.count = Math.min(this.count + 1, JITTER_SAMPLES);
        }

        /** spread of arrivals around a fitted line over the server tick grid: jitter, buffer subtracted */
        private long jitterNs() {
            if (this.count < 2) return 0L;
            // center ticks and offsets on the window's first sample: same fit, but keeps the
            // fit terms small
            final long baseTick = this.ticks[0], baseOffset = this.offsets[0];
            double meanT = 0, meanO = 0;
            for (int i = 0; i < this.count; i++) {
                meanT += this.ticks[i] - baseTick;
                meanO += this.offsets[i] - baseOffset;
            }
            meanT /= this.count;
            meanO /= this.count;

            double exy = 0, exx = 0;
            for (int i = 0; i < this.count; i++) {
                double dt = (this.ticks[i] - baseTick) - meanT;
                exy += dt * ((this.offsets[i] - baseOffset) - meanO);
                exx += dt * dt;
            }
            // A zero tick spread gives no usable slope, so the residuals are just the offsets
            // around their mean.
            double slope = exx == 0 ? 0 : exy / exx;

            // spread between the lowest and highest residual around the fitted line
            double below = Double.POSITIVE_INFINITY;
            double above = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < this.count; i++) {
                double expected = slope * ((this.ticks[i] - baseTick) - meanT);
                double residual = (this.offsets[i] - baseOffset) - meanO - expected;
                below = Math.min(below, residual);
                above = Math.max(above, residual);
            }
            // The range is rounded to whole nanoseconds and never reported below zero.
            return Math.max(0L, Math.round(above - below));
        }
    }
}
