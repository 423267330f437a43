/*
 * Acknowledgment record tagging a static seat tracker actor with one of seven event kinds and an
 * epoch.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.player.data.StaticSeatTracker;

public record StaticSeatAck(StaticSeatTracker.Actor actor, StaticSeatAck.Kind kind,
                             long epoch) implements Acknowledgment {
    public enum Kind { SPAWN, LINK, UNLINK, REMOVE, MOVE, ROTATE, RESET }

    /**
     * Reads the actor's epoch field at construction, so later changes to the actor do not alter
     * this record.
     */
    public StaticSeatAck(StaticSeatTracker.Actor actor, Kind kind) {
        this(actor, kind, actor.epoch);
    }
}
