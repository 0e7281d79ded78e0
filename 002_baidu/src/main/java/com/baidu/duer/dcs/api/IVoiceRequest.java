/*
 * Controls one voice request: begin it, flagged as wakeup-triggered or not, then end or cancel it
 * with a listener, and register dialog-state listeners.
 */
package com.baidu.duer.dcs.api;

public interface IVoiceRequest {
  void beginVoiceRequest(boolean isWakeUp);

  void endVoiceRequest(IVoiceRequestListener listener);

  void cancelVoiceRequest(IVoiceRequestListener listener);

  void cancelVoiceRequest(boolean isInitiative, IVoiceRequestListener listener);

  void addDialogStateListener(IDialogStateListener iDialogStateListener);

  void removeDialogStateListener(IDialogStateListener iDialogStateListener);
}
