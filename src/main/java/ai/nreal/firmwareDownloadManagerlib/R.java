package ai.nreal.firmwareDownloadManagerlib;

/**
 * Place holder class, makes IDE happy, does nothing.
 */
public final class R {

    private R() {
    }
}
