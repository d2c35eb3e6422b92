package digital.vmstudio.code.feature.settings;

public final class R {
  private R() {
  }
}
