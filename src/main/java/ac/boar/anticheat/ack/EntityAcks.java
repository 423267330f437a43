package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.AddEntityAck;
import ac.boar.anticheat.ack.types.EntityInterpolateAck;
import ac.boar.anticheat.ack.types.EntityRemoveAck;
import ac.boar.anticheat.ack.types.FollowerMotionAck;
import ac.boar.anticheat.ack.types.FollowerMoveAck;
import ac.boar.anticheat.ack.types.MobEffectAck;
import ac.boar.anticheat.ack.types.PassengerLinkAck;
import ac.boar.anticheat.player.BoarPlayer;

// Placeholder until the entity issue lands: applies the entity acks to the entity cache.
public final class EntityAcks {
    private EntityAcks() {
    }

    public static void add(BoarPlayer player, AddEntityAck ack) { }
    public static void mobEffect(BoarPlayer player, MobEffectAck ack) { }
    public static void interpolate(BoarPlayer player, EntityInterpolateAck ack) { }
    public static void followerMove(BoarPlayer player, FollowerMoveAck ack, long group, long replyNs) { }
    public static void followerMotion(BoarPlayer player, FollowerMotionAck ack, long group, long replyNs) { }
    public static void passengerLink(BoarPlayer player, PassengerLinkAck ack) { }
    public static void remove(BoarPlayer player, EntityRemoveAck ack) { }
    public static void other(BoarPlayer player, Acknowledgment ack) { }
}
