/*
 * Static hook whose body is empty; calling onExit has no effect and needs no setup.
 */
package com.fentelin;

/**
 * Stands in for the end-of-session hook of the map's Back key. The app's analytics are gone
 * (RadarMapActivity builds its event params and drops them), so there is nothing left to end.
 */
public final class AppShutdown {

    public static void onExit() {
    }
}
