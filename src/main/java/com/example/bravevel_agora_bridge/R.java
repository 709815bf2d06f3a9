package com.example.bravevel_agora_bridge;

public final class R {
  private R() {}
}
