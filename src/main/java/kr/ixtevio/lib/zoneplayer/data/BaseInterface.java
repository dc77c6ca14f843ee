package kr.ixtevio.lib.zoneplayer.data;

/**
 * Marks the player's screens and components.
 */
public interface BaseInterface {
}
