package digital.vmstudio.code.feature.projects;

public final class R {
    private R() {}
}
