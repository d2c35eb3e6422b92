package digital.vmstudio.code.feature.connectors;

public final class R {
    private R() {}
}
