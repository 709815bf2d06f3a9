package com.bravevel.effect;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** What an EffectCallback reported: "success" or the error text. */
public final class Outcome {
    private Outcome() {
    }

    /** Runs call and the main looper until its callback has reported. */
    public static String of(Consumer<BravevelEffects.EffectCallback> call) {
        AtomicReference<String> outcome = new AtomicReference<>();
        call.accept(into(outcome));
        MainLooper.idleUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    public static BravevelEffects.EffectCallback into(AtomicReference<String> outcome) {
        return new BravevelEffects.EffectCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        };
    }
}
