package com.bravevel.effect.core;

public final class R {
    private R() {}
}
