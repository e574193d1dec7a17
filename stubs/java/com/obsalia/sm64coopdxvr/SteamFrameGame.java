package com.obsalia.sm64coopdxvr;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the native game, which cannot be had here. It only checks the ROM's first four
 * bytes, accepting a big-endian .z64 image (80 37 12 40), and answers on the main looper, never
 * inside the call, as the game does.
 */
final class SteamFrameGame {
  interface Answer {
    void onRomChecked(int generation, boolean accepted);
  }

  static void submitRom(String romPath, String dataRoot, int generation, Answer answer) {
    boolean accepted;
    try (DataInputStream rom = new DataInputStream(new FileInputStream(romPath))) {
      accepted = rom.readInt() == 0x80371240;
    } catch (IOException unreadable) {
      accepted = false;
    }
    boolean result = accepted;
    new Handler(Looper.getMainLooper()).post(() -> answer.onRomChecked(generation, result));
  }
}
