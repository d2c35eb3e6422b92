package digital.vmstudio.code.feature.editor;

public final class R {
    private R() {}
}
