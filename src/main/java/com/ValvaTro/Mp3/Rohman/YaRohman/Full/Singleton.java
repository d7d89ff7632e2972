/*
 * One instance is created lazily when InstanceHolder is first loaded.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

public final class Singleton {

    private Singleton() {

    }

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }
}
