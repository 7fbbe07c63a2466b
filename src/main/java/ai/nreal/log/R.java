package ai.nreal.log;

public final class R {
    private R() {
    }
}
