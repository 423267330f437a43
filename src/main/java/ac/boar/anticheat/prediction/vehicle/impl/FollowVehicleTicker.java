package ac.boar.anticheat.prediction.vehicle.impl;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;

// Placeholder until the riding issue lands.
public class FollowVehicleTicker extends VehicleTicker {
    public FollowVehicleTicker(BoarPlayer player, VehicleData vehicle) {
        super(player, vehicle);
    }

    @Override
    public void tick() { }

    @Override
    public String name() { return "follow"; }
}
