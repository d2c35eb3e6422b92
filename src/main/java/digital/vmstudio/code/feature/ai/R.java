package digital.vmstudio.code.feature.ai;

public final class R {
    private R() {}
}
