/*
 * Base of every check, tied to the one player it is made for.
 */
package ac.boar.anticheat.check;

import ac.boar.anticheat.player.BoarPlayer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class Check {
    protected final BoarPlayer player;
}
