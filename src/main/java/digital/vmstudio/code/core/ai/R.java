package digital.vmstudio.code.core.ai;

public final class R {
    private R() {}
}
