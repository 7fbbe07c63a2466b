/*
 * Maps a glasses type code to its IGlasses implementation: 1 builds EllaGlasses, and every other
 * value, unknown codes included, falls back to AirGlasses.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

/**
 * get instance
 */
public class GlassesFactory {

    public static IGlasses create(int glassesType, IGlasses.IPermissionResult iPermissionResult) {
        switch (glassesType) {
            case 1:
                return new EllaGlasses(iPermissionResult);
            default:
                return new AirGlasses(iPermissionResult);
        }
    }
}
