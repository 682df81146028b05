// Stand-in for the vendor media engine's EngineCallback (a library not shipped with the project):
// only the type, as 003's audio.mixing.MixingManager names it.
package vendor.media.engine.core;

public interface EngineCallback {
}
