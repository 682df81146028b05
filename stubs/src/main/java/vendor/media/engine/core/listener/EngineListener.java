// Stand-in for the vendor media engine's EngineListener (a library not shipped with the project):
// only the type, as 003's audio.mixing.MixingManager names it.
package vendor.media.engine.core.listener;

public interface EngineListener {
}
