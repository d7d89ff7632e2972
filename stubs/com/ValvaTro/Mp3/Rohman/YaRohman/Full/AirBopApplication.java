/*
 * Stand-in for the push-messaging SDK's base application, which no registry serves: a plain
 * Application, so that AndromoApplication runs without push messaging.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Application;

public class AirBopApplication extends Application {
}
