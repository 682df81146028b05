// Stand-in for the vendor media engine's EngineException (a library not shipped with the project):
// a checked exception, as 003's audio.mixing.MixingCallback declares it.
package vendor.media.engine.core.exception;

public class EngineException extends Exception {
}
