/*
 * Controls a music mixer that loops a file and exchanges raw PCM byte buffers with its caller,
 * reporting through an engine listener and an engine callback.
 */
package audio.mixing;

import vendor.media.engine.core.EngineCallback;
import vendor.media.engine.core.listener.EngineListener;

public interface MixingManager {
  void pause();

  void resume();

  void mixFrame(byte[] frame, boolean last);

  void readPcm(byte[] buffer);

  void start(int loopTimes, String musicPath);

  void stop();

  void setListener(EngineListener listener);

  void setCallback(EngineCallback callback);

  void setMusicPath(String musicPath);

  void feedPcm(byte[] buffer);
}
