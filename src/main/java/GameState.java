/**
 * Marker interface giving implementers GameData's members without adding any of its own.
 */
public interface GameState extends GameData {
}
