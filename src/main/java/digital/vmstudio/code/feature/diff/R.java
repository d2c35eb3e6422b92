package digital.vmstudio.code.feature.diff;

public final class R {
  private R() {}
}
