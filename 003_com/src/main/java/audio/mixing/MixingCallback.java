/*
 * Callback contract for a mixer: toggled state paired with its manager, playback failures, and
 * completion.
 */
package audio.mixing;

import vendor.media.engine.core.exception.EngineException;

public interface MixingCallback {
  void onStateChanged(String source, MixingManager manager, boolean enabled) throws EngineException;

  void onPlayFailed(String message);

  void onComplete();
}
