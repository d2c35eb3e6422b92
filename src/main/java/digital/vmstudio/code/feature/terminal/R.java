package digital.vmstudio.code.feature.terminal;

public final class R {
  private R() {
  }
}
