package digital.vmstudio.code.feature.servers;

public final class R {
    private R() {}
}
